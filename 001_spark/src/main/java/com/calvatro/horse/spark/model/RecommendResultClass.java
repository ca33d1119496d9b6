/*
 * Bundles one recommendation result as eight strings: a guid, an items string, a task id, the
 * arithmetic field, and the company, scene, channel and terminal-source codes. The only
 * constructor fills all eight at once, and each setter can later replace a single value.
 */
package com.calvatro.horse.spark.model;

public class RecommendResultClass {
    private String guid;
    /**
     * Items are held as one string, not a collection; nothing here splits or checks its contents.
     */
    private String items;
    private String task_id;
    private String arithmetic;
    private String company_id;
    private String scene_code;
    private String terminal_source;
    //渠道编码
    private String channel_code;

    /**
     * The parameters take channel_code seventh and terminal_source eighth, the reverse of their
     * field order. Both are Strings, so swapping them at a call site compiles and silently stores
     * each value in the other field.
     */
    public RecommendResultClass(String guid, String items, String task_id, String arithmetic, String company_id, String scene_code,
                                String channel_code, String terminal_source) {
        this.guid = guid;
        this.items = items;
        this.task_id = task_id;
        this.arithmetic = arithmetic;
        this.company_id = company_id;
        this.scene_code = scene_code;
        this.channel_code = channel_code;
        this.terminal_source = terminal_source;
    }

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

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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
}
