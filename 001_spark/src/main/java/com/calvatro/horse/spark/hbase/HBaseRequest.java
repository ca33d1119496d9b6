/*
 * Holds the parameters shared by HBase requests: env, table, optional company id, column list,
 * version, Spark session and column family. Subclasses pick one of the two constructors and add
 * their own fields, and getRowKeyPrefix derives a row-key prefix from env and companyId.
 */
package com.calvatro.horse.spark.hbase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.sql.SparkSession;

public class HBaseRequest implements Serializable {

    private String env;
    private String tableName;
    private Long companyId;
    /**
     * Starts empty rather than null; getColumns hands out this same list, so a caller that adds to
     * it changes the request.
     */
    private List<String> columns = new ArrayList<>();
    private Long version;
    private SparkSession sparkSession;
    private String columnFamily;

    public String getColumnFamily() {
        return columnFamily;
    }

    public void setColumnFamily(String columnFamily) {
        this.columnFamily = columnFamily;
    }

    /**
     * Leaves sparkSession and columnFamily null, while the constructor below leaves companyId
     * null.
     */
    public HBaseRequest(String env, Long companyId, String tableName) {
        this.env = env;
        this.companyId = companyId;
        this.tableName = tableName;
    }


    public HBaseRequest(String env, String tableName, SparkSession sparkSession, String columnFamily) {
        this.env = env;
        this.tableName = tableName;
        this.sparkSession = sparkSession;
        this.columnFamily = columnFamily;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }


    /**
     * A blank env wins over companyId: env "prod" with companyId 42 gives "prod_42_", with a null
     * companyId it gives "prod_", and a blank env gives "" whatever companyId is.
     */
    public String getRowKeyPrefix() {
        if (StringUtils.isBlank(env)) {
            return "";
        }
        if (companyId == null) {
            return env + "_";
        }
        return env + "_" + companyId + "_";
    }

    public SparkSession getSparkSession() {
        return sparkSession;
    }

    public void setSparkSession(SparkSession sparkSession) {
        this.sparkSession = sparkSession;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

}
