/*
 * Carries one change record as plain mutable state. It holds the source (database, table,
 * position, server and thread ids), the change itself (type, primary-key values with their column
 * names, JSON data and old objects, sql text) and a DatabusTable def. Every field is reached only
 * through a get/set pair with no checks, and toString renders all of them, so any field may be
 * null until it is set.
 */
package com.calvatro.horse.model.messageBus;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

/**
 * Accessor names keep the underscores of the fields, so bean-style tools read properties such as
 * server_id, thread_id and primary_key_columns. Renaming a field or an accessor changes the key
 * those tools use.
 */
public class DatabusMessage {
    private String database;
    private String table;
    private String type;
    private Long ts;
    private Long xid;
    private Boolean commit;
    private String position;
    private Long server_id;
    private Long thread_id;
    /**
     * No check ties the length or order of this array to primary_key_columns, so code that reads
     * the two together must check both.
     */
    private Object[] primary_key;
    private String[] primary_key_columns;
    private JSONObject data;
    private JSONObject old;
    private DatabusTable def;
    private String sql;


    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public Long getXid() {
        return xid;
    }

    public void setXid(Long xid) {
        this.xid = xid;
    }

    public Boolean getCommit() {
        return commit;
    }

    public void setCommit(Boolean commit) {
        this.commit = commit;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Long getServer_id() {
        return server_id;
    }

    public void setServer_id(Long server_id) {
        this.server_id = server_id;
    }

    public Long getThread_id() {
        return thread_id;
    }

    public void setThread_id(Long thread_id) {
        this.thread_id = thread_id;
    }

    /**
     * Returns the stored array itself, so writes into it by the caller change this message.
     */
    public Object[] getPrimary_key() {
        return primary_key;
    }

    public void setPrimary_key(Object[] primary_key) {
        this.primary_key = primary_key;
    }

    public String[] getPrimary_key_columns() {
        return primary_key_columns;
    }

    public void setPrimary_key_columns(String[] primary_key_columns) {
        this.primary_key_columns = primary_key_columns;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public JSONObject getOld() {
        return old;
    }

    public void setOld(JSONObject old) {
        this.old = old;
    }

    public DatabusTable getDef() {
        return def;
    }

    public void setDef(DatabusTable def) {
        this.def = def;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }


    /**
     * Uses Arrays.toString for the two arrays so their elements print instead of an identity hash.
     * A null array prints as null, and Long or Boolean fields not yet set print as null as well.
     */
    @Override
    public String toString() {
        return "DatabusMessage{" +
                "database='" + database + '\'' +
                ", table='" + table + '\'' +
                ", type='" + type + '\'' +
                ", ts=" + ts +
                ", xid=" + xid +
                ", commit=" + commit +
                ", position='" + position + '\'' +
                ", server_id=" + server_id +
                ", thread_id=" + thread_id +
                ", primary_key=" + Arrays.toString(primary_key) +
                ", primary_key_columns=" + Arrays.toString(primary_key_columns) +
                ", data=" + data +
                ", old=" + old +
                ", def=" + def +
                ", sql='" + sql + '\'' +
                '}';
    }
}
