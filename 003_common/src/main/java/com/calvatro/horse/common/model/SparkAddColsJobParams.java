/*
 * Holds the settings for a Spark job that adds columns to an existing table: a SQL that builds a
 * temporary table, the comma-separated columns to add, the existing table's name and the field
 * that joins the two. It extends DataSourceConfig, so the connection settings come from the parent
 * class. toString lists only the five fields declared here.
 */
package com.calvatro.horse.common.model;

public class SparkAddColsJobParams extends DataSourceConfig {
    /**
     * Set by default to the job class shown, so a caller only sets jobClass to run some other
     * class.
     */
    private String jobClass = "com.calvatro.horse.spark.sparksql.HiveAddFields";
    private String tmpTableCalSql;//临时表的计算逻辑sql
    private String addColumns; //需要新增的字段 以逗号分割
    private String oldTableName;//已存在的表名
    private String joinKey;//临时表与老表join的 字段名

    public String getJobClass() {
        return jobClass;
    }

    public void setJobClass(String jobClass) {
        this.jobClass = jobClass;
    }

    public String getTmpTableCalSql() {
        return tmpTableCalSql;
    }

    public void setTmpTableCalSql(String tmpTableCalSql) {
        this.tmpTableCalSql = tmpTableCalSql;
    }

    public String getAddColumns() {
        return addColumns;
    }

    public void setAddColumns(String addColumns) {
        this.addColumns = addColumns;
    }

    public String getOldTableName() {
        return oldTableName;
    }

    public void setOldTableName(String oldTableName) {
        this.oldTableName = oldTableName;
    }

    public String getJoinKey() {
        return joinKey;
    }

    public void setJoinKey(String joinKey) {
        this.joinKey = joinKey;
    }

    @Override
    public String toString() {
        return "SparkAddColsJobParams{" +
                "jobClass='" + jobClass + '\'' +
                ", tmpTableCalSql='" + tmpTableCalSql + '\'' +
                ", addColumns='" + addColumns + '\'' +
                ", oldTableName='" + oldTableName + '\'' +
                ", joinKey='" + joinKey + '\'' +
                '}';
    }
}
