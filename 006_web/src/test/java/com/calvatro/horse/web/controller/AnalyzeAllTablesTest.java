package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.JDBC;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * /spark/analyzerALLTable.do: HiveAnalyzeTable lists the tables of the metastore through HiveUtil (a local Spark
 * session in the service's JVM, its master given here as bin/web gives it) and replaces the day's rows of
 * bi.bi_hive_table_info with the table sizes of the MySQL metastore tables (hive.DBS, TBLS, TABLE_PARAMS).
 */
public class AnalyzeAllTablesTest {

    /**
     * The jobs of the later tests open the Derby metastore in their own JVMs: LocalYarn, which loads their tables with
     * the session of this JVM (HiveUtil's, still open) and then shuts Derby down, is started here when no test has
     * started it yet (Derby does not come back in the same JVM once shut down, so HiveUtil's session must be first).
     */
    @AfterClass
    public static void closeMetastore() {
        LocalYarn.start();
    }

    @Test
    public void theDaysTableSizesReplaceTheOldRows() throws Exception {
        JDBC.update("DELETE FROM hive.TABLE_PARAMS WHERE TBL_ID = 9101");
        JDBC.update("DELETE FROM hive.TBLS WHERE TBL_ID = 9101");
        JDBC.update("DELETE FROM hive.DBS WHERE DB_ID = 9101");
        JDBC.update("INSERT INTO hive.DBS (DB_ID, NAME) VALUES (9101, 'analyze_db')");
        JDBC.update("INSERT INTO hive.TBLS (TBL_ID, DB_ID, TBL_NAME) VALUES (9101, 9101, 'visits')");
        JDBC.update("INSERT INTO hive.TABLE_PARAMS VALUES (9101, 'numRows', '12'), (9101, 'totalSize', '3400'), (9101, 'numFiles', '2')");
        JDBC.update("DELETE FROM bi.bi_hive_table_info WHERE data_dt = '2024-03-01'");
        JDBC.update("INSERT INTO bi.bi_hive_table_info VALUES ('2024-03-01', 'analyze_db', 'visits', 1, 1, 1)");
        System.setProperty("spark.master", "local[1]");
        System.setProperty("spark.ui.enabled", "false");
        try {
            post("/spark/analyzerALLTable.do", "data_dt", "2024-03-01");
        } finally {
            System.clearProperty("spark.master");
            System.clearProperty("spark.ui.enabled");
        }
        List<Map<String, Object>> rows = JDBC.queryForList("SELECT num_rows, total_size, num_files FROM bi.bi_hive_table_info"
                + " WHERE data_dt = '2024-03-01' AND db_name = 'analyze_db' AND table_name = 'visits'");
        assertEquals(List.of(Map.of("num_rows", 12L, "total_size", 3400L, "num_files", 2L)), rows);
    }
}
