package com.calvatro.horse.model.hue;

/**
 * The session part of Hue's create-session answer: Hue's own session id, its type and the
 * Hive session id.
 */
public class HiveSession {

    private Integer id;
    private String type;
    private String session_id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    @Override
    public String toString() {
        return "HiveSession{" +
                "id=" + id +
                ", type=" + type +
                ", session_id=" + session_id +
                '}';
    }
}
