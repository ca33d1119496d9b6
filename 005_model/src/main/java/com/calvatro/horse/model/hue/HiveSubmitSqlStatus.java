/*
 * Holds the reply to a statement submission: an integer status, a history id and uuid, and the
 * nested HiveSubmitHandle for the statement. All four are wrapper or reference types and stay null
 * until set.
 */
package com.calvatro.horse.model.hue;

public class HiveSubmitSqlStatus {

    private Integer status;
    private Integer history_id;
    private String history_uuid;
    /**
     * Stored by reference; the handle and this status object share it.
     */
    private HiveSubmitHandle handle;

    @Override
    public String toString() {
        // The handle prints through HiveSubmitHandle.toString, so this one line carries every
        // handle field, including the nested RowInfo values.
        return "HiveSubmitSqlStatus{" +
                "status=" + status +
                ", history_id=" + history_id +
                ", history_uuid='" + history_uuid + '\'' +
                ", handle=" + handle +
                '}';
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getHistory_id() {
        return history_id;
    }

    public void setHistory_id(Integer history_id) {
        this.history_id = history_id;
    }

    public String getHistory_uuid() {
        return history_uuid;
    }

    public void setHistory_uuid(String history_uuid) {
        this.history_uuid = history_uuid;
    }

    public HiveSubmitHandle getHandle() {
        return handle;
    }

    public void setHandle(HiveSubmitHandle handle) {
        this.handle = handle;
    }
}
