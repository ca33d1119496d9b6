/*
 * Pairs a status string with a HiveSession object; toString nests the session's own string form.
 */
package com.calvatro.horse.model.hue;

/**
 * @Description:hive session返回状态
 **/
public class HIveSessionStatus {

    private String status;
    private HiveSession session;
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public HiveSession getSession() {
        return session;
    }

    public void setSession(HiveSession session) {
        this.session = session;
    }
    @Override
    public String toString() {
        // The session is turned into text by its own toString; a null session prints as
        // "session=null".
        return "HIveSessionStatus{" +
                "status='" + status + '\'' +
                ", session=" + session +
                '}';
    }

}
