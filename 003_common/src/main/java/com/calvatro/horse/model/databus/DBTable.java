package com.calvatro.horse.model.databus;

/**
 * A database, table and change type to match databus messages against; a blank field matches any.
 */
public class DBTable {

    private String database;
    private String table;
    private String type;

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
}
