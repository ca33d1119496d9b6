/*
 * Plain holder of a data-quality run's source and target database, table and partition names, plus
 * two int flags. It stores and returns values as given and checks none of them. Nothing here
 * requires the target fields to be set when isMultilist is 1.
 */
package com.calvatro.horse.model.dataQuality;

/**
 * The table a data quality run checks, with its partition filter; when isMultilist is 1 the
 * run compares it with a target table. isIncr 1 counts only the source partition.
 */
public class DataQualityTableInfoDto {

    private String sourceDatabase;
    private String sourceTable;
    /**
     * The partition filter is kept as text, and no format is checked here.
     */
    private String sourcePartition;
    private String targetDatabase;
    private String targetTable;
    private String targetPartition;
    /**
     * An int, not an Integer, so it defaults to 0 when unset and a missing flag reads as no
     * comparison with a target table.
     */
    private int isMultilist;
    /**
     * Also defaults to 0, so only an explicit 1 limits the count to the source partition.
     */
    private int isIncr;

    public String getSourceDatabase() {
        return sourceDatabase;
    }

    public void setSourceDatabase(String sourceDatabase) {
        this.sourceDatabase = sourceDatabase;
    }

    public String getSourceTable() {
        return sourceTable;
    }

    public void setSourceTable(String sourceTable) {
        this.sourceTable = sourceTable;
    }

    public String getSourcePartition() {
        return sourcePartition;
    }

    public void setSourcePartition(String sourcePartition) {
        this.sourcePartition = sourcePartition;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public void setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public String getTargetPartition() {
        return targetPartition;
    }

    public void setTargetPartition(String targetPartition) {
        this.targetPartition = targetPartition;
    }

    public int getIsMultilist() {
        return isMultilist;
    }

    public void setIsMultilist(int isMultilist) {
        this.isMultilist = isMultilist;
    }

    public int getIsIncr() {
        return isIncr;
    }

    public void setIsIncr(int isIncr) {
        this.isIncr = isIncr;
    }
}
