// Stands in for the Hive server behind Hue (HueServer runs it as a process of its own): one call on the local Spark
// metastore, with Spark's Hive support (the metastore and warehouse of the JVM's settings: hive-site.xml or
// spark.hadoop.* properties), printed as one line "hive-result <JSON>". Calls: databases; tables <db> (name, type,
// comment); columns <db> <table> (name, type, comment); sql <db> <statement>. An error prints {"error": message}.
package com.calvatro.horse.stubs.hue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalog.Column;
import org.apache.spark.sql.catalog.Database;
import org.apache.spark.sql.catalog.Table;

public class HiveCatalog {

    public static void main(String[] args) {
        Object result;
        SparkSession spark = SparkSession.builder().appName("hue-hive").enableHiveSupport().getOrCreate();
        try {
            JSONArray rows = new JSONArray();
            switch (args[0]) {
                case "databases":
                    for (Database db : spark.catalog().listDatabases().collectAsList()) {
                        rows.add(db.name());
                    }
                    break;
                case "tables":
                    for (Table table : spark.catalog().listTables(args[1]).collectAsList()) {
                        if (!table.isTemporary()) {
                            rows.add(meta(table.name(), "VIEW".equals(table.tableType()) ? "View" : "Table", table.description()));
                        }
                    }
                    break;
                case "columns":
                    for (Column column : spark.catalog().listColumns(args[1], args[2]).collectAsList()) {
                        rows.add(meta(column.name(), column.dataType(), column.description()));
                    }
                    break;
                case "sql":
                    spark.catalog().setCurrentDatabase(args[1]);
                    spark.sql(args[2]).collectAsList();
                    break;
                default:
                    throw new IllegalArgumentException("no call " + args[0]);
            }
            result = rows;
        } catch (Exception e) {
            result = new JSONObject().fluentPut("error", String.valueOf(e.getMessage()).trim());
        } finally {
            spark.stop();
        }
        System.out.println("hive-result " + JSONObject.toJSONString(result));
    }

    private static JSONObject meta(String name, String type, String comment) {
        return new JSONObject(true).fluentPut("name", name).fluentPut("type", type).fluentPut("comment", comment == null ? "" : comment);
    }
}
