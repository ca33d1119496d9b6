/*
 * Extends HBaseRequest with a day and a column-to-type map, plus two type-name constants that the
 * map's values can be checked against.
 */
package com.calvatro.horse.spark.hbase;

import java.util.Map;

import org.apache.spark.sql.SparkSession;
import org.joda.time.DateTime;

public class HBaseAccountRequest extends HBaseRequest {

    public static final String DOUBLE_TYPE = "double";
    public static final String INT_TYPE = "int";
    private DateTime day;
    private Map<String, String> columnTypeMap;


    public DateTime getDay() {
        return day;
    }

    public void setDay(DateTime day) {
        this.day = day;
    }

    public Map<String, String> getColumnTypeMap() {
        return columnTypeMap;
    }

    public void setColumnTypeMap(Map<String, String> columnTypeMap) {
        this.columnTypeMap = columnTypeMap;
    }

    /**
     * Goes through the Spark-session parent constructor, so companyId stays null and
     * getRowKeyPrefix yields env plus an underscore; the map is kept by reference.
     */
    public HBaseAccountRequest(String env, String tableName, SparkSession spark, String columnFamily, DateTime day, Map<String, String> columnTypeMap) {
        super(env,tableName,spark,columnFamily);
        this.day = day;
        this.columnTypeMap=columnTypeMap;
    }
}
