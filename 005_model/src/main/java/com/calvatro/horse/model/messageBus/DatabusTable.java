/*
 * Holds the database, table and character set of a table definition, with a setter per field for
 * filling it step by step and a toString for logging.
 */
package com.calvatro.horse.model.messageBus;

/**
 * Table definition sent with a schema change message (its "def").
 */
public class DatabusTable {

    private String database;
    private String table;
    private String charset;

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

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Values are printed without quotes, so an unset field appears as the word null.
     */
    @Override
    public String toString() {
        return "DatabusTable{" +
                "database=" + database +
                ", table=" + table +
                ", charset=" + charset +
                '}';
    }
}
