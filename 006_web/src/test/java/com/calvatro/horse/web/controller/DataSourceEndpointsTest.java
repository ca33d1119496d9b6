/*
 * Exercises the /spark data-source endpoints end to end. Each request carries a JSON config with a
 * JDBC URL, user, password and table, and the service runs its statement on that database. Class
 * setup creates the webtest schema, table and user once through the shared JDBC template. Before
 * each test the table is reset to four rows, so every test starts from ids 1 to 4 with is_deleted
 * 0 and is_available 1. Tests post through WebServer.post, then read one column back ordered by id
 * to see which rows changed.
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.JDBC;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The /spark endpoints that run SQL on a database given in the request (a MariaDB table
 * webtest.sales, reached as a user with a password), through BaseDaoService.
 */
public class DataSourceEndpointsTest {
    /**
     * The JSON is left without its closing brace so each test can append its own fields and then
     * "}".
     */
    private static final String CONFIG = "{\"env\":\"webtest\",\"jdbcUrl\":\"jdbc:mysql://127.0.0.1:3306/webtest\","
            + "\"username\":\"horse_web\",\"password\":\"horse_web\",\"table\":\"webtest.sales\"";

    @BeforeClass
    public static void createDatabase() {
        JDBC.execute("CREATE DATABASE IF NOT EXISTS webtest");
        // is_deleted is a bigint so it can hold a millisecond time, which the isDeleted -1 test
        // expects. The defaults give every inserted row 0 and 1.
        JDBC.execute("CREATE TABLE IF NOT EXISTS webtest.sales (id int PRIMARY KEY, data_dt varchar(10), predict_dt varchar(10),"
                + " is_deleted bigint NOT NULL DEFAULT 0, is_available int NOT NULL DEFAULT 1)");
        for (String host : new String[] {"127.0.0.1", "localhost"}) {
            JDBC.execute("CREATE USER IF NOT EXISTS 'horse_web'@'" + host + "' IDENTIFIED BY 'horse_web'");
            JDBC.execute("GRANT ALL ON webtest.* TO 'horse_web'@'" + host + "'");
        }
    }

    @Before
    public void addRows() {
        // Clearing first stops rows left by an earlier test from clashing with the primary keys or
        // upsetting the expected column lists.
        JDBC.execute("DELETE FROM webtest.sales");
        // predict_dt values sit around the 30-day window of availableData: 01-01 is startDt
        // itself, 01-02 and 01-31 are days 1 and 30 after it, and 02-01 is day 31.
        Object[][] rows = {{1, "2024-01-01", "2024-01-01"}, {2, "2024-01-02", "2024-01-02"},
                {3, "2024-01-03", "2024-01-31"}, {4, "2024-01-04", "2024-02-01"}};
        for (Object[] row : rows) {
            JDBC.update("INSERT INTO webtest.sales (id, data_dt, predict_dt) VALUES (?, ?, ?)", row);
        }
    }

    private static String status(String reply) {
        return JsonParser.parseString(reply).getAsJsonObject().get("status").getAsString();
    }

    /**
     * Reads every value as a Long in id order, so assertions compare lists position by position.
     * The argument is spliced into the SQL and must be a column name.
     */
    private static List<Long> column(String column) {
        return JDBC.queryForList("SELECT " + column + " FROM webtest.sales ORDER BY id", Long.class);
    }

    @Test
    public void deleteDataMarksTheRowsOfTheDateRange() {
        // The range matches data_dt of rows 2 and 3, with both ends inclusive, so only those rows
        // become 1.
        String reply = post("/spark/deleteData.do", "jsonData", CONFIG + ",\"startDt\":\"2024-01-02\",\"endDt\":\"2024-01-03\"}");
        assertEquals("success", status(reply));
        assertEquals(List.of(0L, 1L, 1L, 0L), column("is_deleted"));
    }

    @Test
    public void deleteDataWithIsDeletedMinusOneAddsTheTime() {
        long before = System.currentTimeMillis();
        post("/spark/deleteData.do", "jsonData", CONFIG + ",\"startDt\":\"2024-01-01\",\"endDt\":\"2024-01-01\",\"isDeleted\":-1}");
        // With isDeleted -1 the row gets the current time in milliseconds rather than a flag. The
        // check brackets it between the time read before the post and the time read after it.
        long marked = column("is_deleted").get(0);
        assertTrue(marked >= before && marked <= System.currentTimeMillis());
        assertEquals(List.of(0L, 0L, 0L), column("is_deleted").subList(1, 4));
    }

    @Test
    public void physicalDeleteDataDeletesTheRowsOfTheDateRange() {
        assertEquals("success", status(post("/spark/physicalDeleteData.do", "jsonData",
                CONFIG + ",\"startDt\":\"2024-01-01\",\"endDt\":\"2024-01-02\"}")));
        // Rows 1 and 2, with data_dt 01-01 and 01-02, are removed, and rows 3 and 4 remain.
        assertEquals(List.of(3L, 4L), column("id"));
    }

    @Test
    public void truncateTableEmptiesTheTable() {
        assertEquals("success", status(post("/spark/truncateTable.do", "jsonData", CONFIG + "}")));
        assertEquals(List.of(), column("id"));
    }

    @Test
    public void deleteDataTotalTabMarksEveryLiveRow() {
        // Giving row 4 the value 5 shows that only rows still at 0 are marked, and a row already
        // marked keeps its value.
        JDBC.update("UPDATE webtest.sales SET is_deleted = ? WHERE id = ?", 5, 4);
        assertEquals("success", status(post("/spark/deleteDataTotalTab.do", "jsonData", CONFIG + "}")));
        assertEquals(List.of(1L, 1L, 1L, 5L), column("is_deleted"));
    }

    @Test
    public void availableDataRetiresThePredictionsOfTheNext30Days() {
        // predictions from the day after startDt to 30 days after it
        assertEquals("success", status(post("/spark/availableData.do", "jsonData", CONFIG + ",\"startDt\":\"2024-01-01\"}")));
        // Row 1's prediction is on startDt itself and stays 1. Rows 2 and 3, on days 1 and 30,
        // become 0. Row 4, on day 31, stays 1.
        assertEquals(List.of(1L, 0L, 0L, 1L), column("is_available"));
    }

    @Test
    public void executeSqlRunsTheGivenSql() {
        assertEquals("success", status(post("/spark/executeSql.do", "jsonData",
                CONFIG + ",\"sql\":\"UPDATE webtest.sales SET is_available = 7 WHERE id = 2\"}")));
        assertEquals(List.of(1L, 7L, 1L, 1L), column("is_available"));
    }

    @Test
    public void aFailingStatementAnswersFailedWithTheError() {
        JsonObject reply = JsonParser.parseString(post("/spark/executeSql.do", "jsonData",
                CONFIG + ",\"sql\":\"UPDATE webtest.no_such_table SET a = 1\"}")).getAsJsonObject();
        assertEquals("failed", reply.get("status").getAsString());
        // The message carries the database's error text, which names the missing table.
        assertTrue(reply.get("message").getAsString().contains("no_such_table"));
    }

    @Test
    public void aRequestWithoutPasswordIsRefused() {
        // No password is given, so the request is refused before any SQL runs.
        String reply = post("/spark/executeSql.do", "jsonData", "{\"env\":\"webtest\",\"jdbcUrl\":\"jdbc:mysql://127.0.0.1:3306/webtest\","
                + "\"username\":\"root\",\"sql\":\"DELETE FROM webtest.sales\"}");
        assertTrue(reply.contains("illegalConfig"));
        // All four rows still being there shows the DELETE never ran.
        assertEquals(4, column("id").size());
    }

    @Test
    public void cleanDataBaseDropsTheCachedConnectionsOfTheEnv() {
        // the env's connections are made with the first request's database and kept by env
        post("/spark/executeSql.do", "jsonData", CONFIG + ",\"sql\":\"SELECT 1\"}");
        // This endpoint answers a bare "success" string rather than a JSON status.
        assertEquals("success", post("/spark/cleanDataBase.do", "env", "webtest"));
        String other = "{\"env\":\"webtest\",\"jdbcUrl\":\"jdbc:mysql://127.0.0.1:3306/no_such_db\","
                + "\"username\":\"horse_web\",\"password\":\"horse_web\",\"sql\":\"SELECT 1\"}";
        // After the clean, this request's URL builds the env's connections, so the statement runs
        // against no_such_db and fails.
        assertEquals("failed", status(post("/spark/executeSql.do", "jsonData", other)));
        // Cleaning again drops the no_such_db connections, so the last request rebuilds them on
        // webtest and succeeds.
        post("/spark/cleanDataBase.do", "env", "webtest");
        assertEquals("success", status(post("/spark/executeSql.do", "jsonData", CONFIG + ",\"sql\":\"SELECT 1\"}")));
    }
}
