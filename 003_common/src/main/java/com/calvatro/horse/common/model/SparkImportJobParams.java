/*
 * Adds the import-only settings to SparkJobParams, which supplies the environment, dates, codes,
 * Hive table and JDBC connection. All fields are plain bean properties with no checks or defaults.
 */
package com.calvatro.horse.common.model;

import com.calvatro.horse.model.hue.FieldMapper;

/**
 * An import into Hive: from a JDBC query (sql, read in numPartitions parts split on splitColumn
 * between lowerBound and upperBound), from a file (filePath) or from HDFS (loadHdfs = 1);
 * fieldMapper maps the source columns to the table's.
 */
public class SparkImportJobParams extends SparkJobParams {

    private String workflowCode;
    private String database;
    private String sql;
    private String filePath;
    /**
     * An Integer, so null is distinct from 0.
     */
    private Integer loadHdfs;
    /**
     * Java serialization of this object, which SparkJobParams makes Serializable, also writes this
     * field, so the FieldMapper must itself be serializable or writing fails.
     */
    private FieldMapper fieldMapper;
    /**
     * These three are kept as text; nothing here checks that they parse as numbers or that
     * lowerBound is at most upperBound.
     */
    private String numPartitions;
    private String lowerBound;
    private String upperBound;
    private String splitColumn;

    public String getWorkflowCode() {
        return workflowCode;
    }

    public void setWorkflowCode(String workflowCode) {
        this.workflowCode = workflowCode;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Integer getLoadHdfs() {
        return loadHdfs;
    }

    public void setLoadHdfs(Integer loadHdfs) {
        this.loadHdfs = loadHdfs;
    }

    public FieldMapper getFieldMapper() {
        return fieldMapper;
    }

    public void setFieldMapper(FieldMapper fieldMapper) {
        this.fieldMapper = fieldMapper;
    }

    public String getNumPartitions() {
        return numPartitions;
    }

    public void setNumPartitions(String numPartitions) {
        this.numPartitions = numPartitions;
    }

    public String getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(String lowerBound) {
        this.lowerBound = lowerBound;
    }

    public String getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(String upperBound) {
        this.upperBound = upperBound;
    }

    public String getSplitColumn() {
        return splitColumn;
    }

    public void setSplitColumn(String splitColumn) {
        this.splitColumn = splitColumn;
    }
}
