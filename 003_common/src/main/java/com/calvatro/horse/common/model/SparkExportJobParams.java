package com.calvatro.horse.common.model;

/**
 * An export of Hive tables to a JDBC database: columns is the select list, saveMode one of
 * overwrite (the default), append, ignore or errorifexists.
 */
public class SparkExportJobParams extends SparkJobParams {

    private String columns;
    private String saveMode;

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getSaveMode() {
        return saveMode;
    }

    public void setSaveMode(String saveMode) {
        this.saveMode = saveMode;
    }
}
