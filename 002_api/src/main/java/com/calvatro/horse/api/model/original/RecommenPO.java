/*
 * Serializable record of one recommendation result: a user guid, the recommended items as one
 * String, and the task, algorithm, company, scene, channel and terminal source that go with it.
 * Every field is a String, including company_id and terminal_source, which GuidUserInfoPO holds as
 * a Long and an Integer. The accessors keep the snake_case names, so bean mapping sees properties
 * such as task_id and scene_code.
 */
package com.calvatro.horse.api.model.original;

import java.io.Serializable;

public class RecommenPO implements Serializable {
    private String guid;
    /**
     * The items are held as a single String; this class neither splits nor checks it.
     */
    private String items;
    private String task_id;
    private String arithmetic;
    private String company_id;
    //场景编码
    private String scene_code;
    //渠道编码
    private String channel_code;
    private String terminal_source;

    public String getScene_code() {
        return scene_code;
    }

    public void setScene_code(String scene_code) {
        this.scene_code = scene_code;
    }

    public String getChannel_code() {
        return channel_code;
    }

    public void setChannel_code(String channel_code) {
        this.channel_code = channel_code;
    }

    public String getTerminal_source() {
        return terminal_source;
    }

    public void setTerminal_source(String terminal_source) {
        this.terminal_source = terminal_source;
    }

    public String getArithmetic() {
        return arithmetic;
    }

    public void setArithmetic(String arithmetic) {
        this.arithmetic = arithmetic;
    }

    public String getCompany_id() {
        return company_id;
    }

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
