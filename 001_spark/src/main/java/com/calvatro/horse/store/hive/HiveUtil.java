package com.calvatro.horse.store.hive;

import com.calvatro.horse.spark.common.SparkSessionBuilder;
import org.apache.spark.sql.AnalysisException;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalog.Column;
import org.apache.spark.sql.catalog.Database;
import org.apache.spark.sql.catalog.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * The Hive metastore's tables and partition columns, read through the catalog of the Hive-enabled Spark session
 * (the running one, or one started from the spark.* settings).
 */
public class HiveUtil {

    private static HiveUtil instance;

    private final SparkSession spark;

    private HiveUtil(SparkSession spark) {
        this.spark = spark;
    }

    public static synchronized HiveUtil getInstance() {
        if (instance == null) {
            instance = new HiveUtil(SparkSessionBuilder.build(HiveUtil.class.getSimpleName()));
        }
        return instance;
    }

    /**
     * Every table of every database, as db.table; temporary views are left out.
     */
    public List<String> getAllTables() throws AnalysisException {
        List<String> tables = new ArrayList<>();
        for (Database db : spark.catalog().listDatabases().collectAsList()) {
            for (Table table : spark.catalog().listTables(db.name()).collectAsList()) {
                if (!table.isTemporary()) {
                    tables.add(db.name() + "." + table.name());
                }
            }
        }
        return tables;
    }

    /**
     * The partition columns of a table (db.table), in their order; none for an unpartitioned table.
     */
    public List<String> getPartitionColumns(String table) throws AnalysisException {
        List<String> columns = new ArrayList<>();
        for (Column column : spark.catalog().listColumns(table).collectAsList()) {
            if (column.isPartition()) {
                columns.add(column.name());
            }
        }
        return columns;
    }
}
