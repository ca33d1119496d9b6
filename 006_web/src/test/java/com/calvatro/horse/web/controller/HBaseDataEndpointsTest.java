/*
 * Tests the /hbase endpoints against a local HBase mini cluster that the class starts on a free
 * port and fills with the tables listed in tables.txt. The cluster's quorum address is written
 * into LocalConfigUtil's zookeeper property so the service connects to the same cluster. Tests
 * seed rows directly through HBaseStoreManager, then read, delete or save them through the
 * endpoints. Replies are JSON lists of HBaseRecords whose cells arrive as base64 bytes, which keys
 * and cell unpack. The tests share one cluster and its tables, so each uses its own row-key prefix
 * (q_, b_, c_, t_, r_, s_, m_) to keep its rows apart.
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.CORE;
import static com.calvatro.horse.web.controller.WebServer.ENV;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.store.hbasestore.HBaseRecord;
import com.calvatro.horse.store.hbasestore.HBaseStore;
import com.calvatro.horse.store.hbasestore.HBaseStoreManager;
import com.calvatro.horse.stubs.hbase.HBaseLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The /hbase endpoints on the HBase at the zookeeper setting: stubs' HBaseLocal started here on a free port with
 * the tables of tables.txt, that port made the service's zookeeper setting.
 */
public class HBaseDataEndpointsTest {
    /**
     * Held so the cluster can be shut down after the class.
     */
    private static HBaseTestingUtility hbase;
    private static String quorum;

    @BeforeClass
    public static void startHBase() throws Exception {
        int port;
        // A ServerSocket on port 0 gets a free port from the OS. It is closed again before HBase
        // binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        hbase = HBaseLocal.start(port, Files.createTempDirectory("hbase").toString());
        try (InputStream tables = HBaseDataEndpointsTest.class.getResourceAsStream("/hbase/tables.txt")) {
            // The resource is read as UTF-8 and split on newlines, and each line goes to
            // createTables.
            HBaseLocal.createTables(hbase, List.of(new String(tables.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
        }
        quorum = "127.0.0.1:" + port;
        // Set before any test calls the service, so the service's HBase client reaches this
        // cluster and not a configured one.
        LocalConfigUtil.get().setProperty("zookeeper", quorum);
    }

    @AfterClass
    public static void stopHBase() throws Exception {
        hbase.shutdownMiniCluster();
    }

    private static HBaseStore store(String table) {
        // Uses the same quorum the service was given, so rows put here are the ones the endpoints
        // read.
        return HBaseStoreManager.getInstance(quorum).getStore(table);
    }

    /**
     * Builds a record in family f from alternating name/value arguments. A Long is stored as 8
     * bytes and an Integer as 4; anything else is cast to String, so other types throw. For
     * example, row("c_1", "cnt_a", 3) stores cnt_a as the 4-byte encoding of 3. The outer Map.of
     * is immutable, but the inner HashMap accepts these puts.
     */
    private static HBaseRecord row(String key, Object... columnValues) {
        HBaseRecord record = new HBaseRecord(key, null, Map.of("f", new java.util.HashMap<>()));
        for (int i = 0; i < columnValues.length; i += 2) {
            Object value = columnValues[i + 1];
            record.getQualifierDatas().get("f").put((String) columnValues[i],
                    value instanceof Long ? Bytes.toBytes((Long) value) : value instanceof Integer ? Bytes.toBytes((Integer) value) : Bytes.toBytes((String) value));
        }
        return record;
    }

    /** The row keys of a JSON list of HBaseRecords. */
    private static List<String> keys(String json) {
        List<String> keys = new ArrayList<>();
        for (Object record : JSON.parseArray(json)) {
            keys.add(((JSONObject) record).getString("key"));
        }
        return keys;
    }

    /** Column f:name of the n-th record of a JSON list of HBaseRecords (Jackson writes bytes in base64). */
    private static byte[] cell(String json, int n, String name) {
        // The qualifier bytes come as base64 strings, so decoding gives back the raw HBase bytes
        // for Bytes.toString or number decoding.
        return Base64.getDecoder().decode(JSON.parseArray(json).getJSONObject(n).getJSONObject("qualifierDatas").getJSONObject("f").getString(name));
    }

    /** Posts body as JSON to path and returns the reply. */
    private static String postJson(String path, String body) throws IOException {
        // The port is the one the web server was given at startup. These save endpoints take a
        // JSON body rather than the name/value pairs WebServer.post sends.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServer.APP.getEnvironment().getProperty("local.server.port") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For a status of 400 or above getInputStream throws, so the error stream is read instead
        // and failure bodies can still be asserted on.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rowsAreReadByKeysOrByRange() throws Exception {
        store("user_profile").put(List.of(row("q_1", "name", "ann"), row("q_2", "name", "bob"), row("q_3", "name", "cy")));

        String byKeys = post("/hbase/queryHBaseData.do", "tableName", "user_profile", "rowKeys", "q_3", "rowKeys", "q_1", "rowKeys", "q_9");
        // Records come back in the order the keys were asked for. The absent key q_9 is simply
        // left out.
        assertEquals(List.of("q_3", "q_1"), keys(byKeys));
        assertEquals("cy", Bytes.toString(cell(byKeys, 0, "name")));

        // The start row is inclusive. "q_~" sorts after every q_ key ending in a digit because '~'
        // is above digits and letters, so q_2 and q_3 are returned.
        String range = post("/hbase/queryHBaseData.do", "tableName", "user_profile", "startRow", "q_2", "stopRow", "q_~");
        assertEquals(List.of("q_2", "q_3"), keys(range));
        // Starting at "q_" covers every q_ key, and batchNum 2 caps the reply at the first two in
        // key order.
        assertEquals(List.of("q_1", "q_2"), keys(post("/hbase/queryHBaseData.do", "tableName", "user_profile", "startRow", "q_", "stopRow", "q_~", "batchNum", "2")));
    }

    @Test
    public void rowsAreReadAsBeansOfTheNamedClass() throws Exception {
        store("user_profile").put(List.of(row("b_1", "env", ENV, "minutePv", 5L, "dayUv", 7L)));

        // The named class is filled from the row's columns by name: env from its string bytes, and
        // minutePv and dayUv from their 8-byte longs.
        JSONArray beans = JSON.parseArray(post("/hbase/queryHBaseDataToBean.do", "tableName", "user_profile", "rowKeys", "b_1",
                "className", "com.calvatro.horse.model.message.BehaviorUpdate"));
        assertEquals(1, beans.size());
        assertEquals(ENV, beans.getJSONObject(0).getString("env"));
        assertEquals(5L, (long) beans.getJSONObject(0).getLong("minutePv"));
        assertEquals(7L, (long) beans.getJSONObject(0).getLong("dayUv"));
        // a class of the service outside its model packages is not built
        assertEquals(false, post("/hbase/queryHBaseDataToBean.do", "tableName", "user_profile", "rowKeys", "b_1",
                "className", "com.calvatro.horse.spark.hbase.HBaseReadRequest").startsWith("["));
    }

    @Test
    public void columnsOfAPrefixAreShownAsTheirType() throws Exception {
        store("user_profile").put(List.of(row("c_1", "cnt_a", 3, "cnt_b", 4, "other", 9), row("c_2", "sum_a", 12L)));

        // The reply is plain text with one "name : value" line per column, compared as a set so
        // column order is not assumed. Only columns starting with cnt_ are listed, so "other" is
        // dropped, and each 4-byte value is read as an int.
        assertEquals(Set.of("cnt_a : 3", "cnt_b : 4"), Set.of(post("/hbase/queryHBaseColumnData.do", "tableName", "user_profile",
                "rowKeys", "c_1", "columnNamePrefix", "cnt_", "columnType", "int").split("\n")));
        // The stop row is exclusive, so only c_2 is scanned. Its sum_a is read as an 8-byte long
        // and ends with a newline.
        assertEquals("sum_a : 12\n", post("/hbase/queryHBaseColumnData.do", "tableName", "user_profile", "startRow", "c_2", "stopRow", "c_3",
                "columnNamePrefix", "sum", "columnType", "long"));
    }

    @Test
    public void missRecordsAreReadByJobBatchFieldAndRule() throws Exception {
        // The request's env, companyId, dataQualityJobId, dataQualityBatchId, field and ruleTypeId
        // match the key prefix t_5_7_b1_age_r1_. So the r2 row and the b2 row are left out of the
        // reply.
        store("data_quality_miss_record").put(List.of(row("t_5_7_b1_age_r1_0001", "value", "-1"), row("t_5_7_b1_age_r1_0002", "value", "200"),
                row("t_5_7_b1_age_r2_0001", "value", "x"), row("t_5_7_b2_age_r1_0001", "value", "y")));

        String records = post("/hbase/dataQualityMissRecord.do", "env", "t", "companyId", "5", "dataQualityJobId", "7",
                "dataQualityBatchId", "b1", "field", "age", "ruleTypeId", "r1");
        assertEquals(List.of("t_5_7_b1_age_r1_0001", "t_5_7_b1_age_r1_0002"), keys(records));
        // The second record is ..._0002, whose value was stored as the string "200".
        assertEquals("200", Bytes.toString(cell(records, 1, "value")));
    }

    @Test
    public void resultsAreReadByDateRangeForOneJobOrAllAndByKeysThenDeleted() throws Exception {
        // With job 7 the scan covers r_5_7_ keys dated 01-01 to 01-02, both ends inclusive, giving
        // b1 and b2. b3 on 01-04 falls outside.
        store("data_quality").put(List.of(row("r_5_7_2024-01-01_b1", "score", "90"), row("r_5_7_2024-01-02_b2", "score", "80"),
                row("r_5_7_2024-01-04_b3", "score", "70"), row("r_5_2024-01-02_b4", "score", "60")));

        assertEquals(List.of("r_5_7_2024-01-01_b1", "r_5_7_2024-01-02_b2"), keys(post("/hbase/dataQualityResult.do", "env", "r",
                "companyId", "5", "dataQualityJobId", "7", "startDate", "2024-01-01", "endDate", "2024-01-02")));
        // without a job, the dates follow the company prefix
        assertEquals(List.of("r_5_2024-01-02_b4"), keys(post("/hbase/dataQualityResult.do", "env", "r", "companyId", "5",
                "startDate", "2024-01-01", "endDate", "2024-01-03")));

        // Looks up exact row keys, not a range.
        assertEquals(List.of("r_5_7_2024-01-04_b3"), keys(post("/hbase/dataQualityResultRowKeys.do", "rowKeys", "r_5_7_2024-01-04_b3")));
        assertEquals("success", post("/hbase/deleteDataQualityResult.do", "rowKeys", "r_5_7_2024-01-04_b3", "rowKeys", "r_5_7_2024-01-01_b1"));
        // Of the three keys asked for, only b2 survived the delete above.
        assertEquals(List.of("r_5_7_2024-01-02_b2"), keys(post("/hbase/dataQualityResultRowKeys.do",
                "rowKeys", "r_5_7_2024-01-04_b3", "rowKeys", "r_5_7_2024-01-01_b1", "rowKeys", "r_5_7_2024-01-02_b2")));
    }

    @Test
    public void savedResultsAreStoredAndTheJobStateSentToHorseCore() throws Exception {
        String path = "/horse-core/quality/sendDataQualityJobStatus.do";
        int before = CORE.received(path).size();
        // Cells in the JSON body are base64 of the raw bytes, the same form the read endpoints
        // return.
        String cell = Base64.getEncoder().encodeToString(Bytes.toBytes("95"));
        String request = "{\"env\":\"" + ENV + "\",\"companyId\":5,\"dataQualityJobName\":\"ages\",\"dataQualityBatchId\":\"s1\","
                + "\"dataQualityJobId\":8,\"jobType\":1,\"startTime\":1704067200000,\"endTime\":1704070800000,"
                + "\"qualityData\":[{\"key\":\"s_5_8_2024-01-01_s1\",\"qualifierDatas\":{\"f\":{\"score\":\"" + cell + "\"}}}]}";
        assertEquals("success", postJson("/hbase/saveDataQualityResult.do", request));

        assertEquals("95", Bytes.toString(store("data_quality").get(List.of("s_5_8_2024-01-01_s1")).get(0).getQualifierDatas().get("f").get("score")));
        // A successful result save sends exactly one status message to horse-core.
        assertEquals(before + 1, CORE.received(path).size());
        // CORE keeps each request's parameters as a map; the "message" parameter holds the status
        // as JSON.
        JSONObject message = JSON.parseObject(CORE.received(path).get(before).get("message"));
        assertEquals("ages", message.getString("jobName"));
        assertEquals("s1", message.getString("batchId"));
        assertEquals(8L, (long) message.getLong("jobId"));
        // Status 1 reports a successful save; the failed save in the next test sends 0.
        assertEquals(1, (int) message.getInteger("status"));
        assertEquals(5L, (long) message.getLong("companyId"));
    }

    @Test
    public void savedMissRecordsAreStoredAndAFailedSaveIsSentToHorseCore() throws Exception {
        String path = "/horse-core/quality/sendDataQualityJobStatus.do";
        int before = CORE.received(path).size();
        String cell = Base64.getEncoder().encodeToString(Bytes.toBytes("-3"));
        String head = "{\"env\":\"" + ENV + "\",\"companyId\":5,\"dataQualityJobName\":\"ages\",\"dataQualityBatchId\":\"m1\",\"dataQualityJobId\":9,\"jobType\":1,";
        assertEquals("success", postJson("/hbase/saveDataQualityMissRecord.do",
                head + "\"qualityData\":[{\"key\":\"m_5_9_m1_age_r1_1\",\"qualifierDatas\":{\"f\":{\"value\":\"" + cell + "\"}}}]}"));
        assertEquals("-3", Bytes.toString(store("data_quality_miss_record").get(List.of("m_5_9_m1_age_r1_1")).get(0).getQualifierDatas().get("f").get("value")));
        // A successful miss-record save sends nothing to horse-core, unlike the result save above.
        assertEquals(before, CORE.received(path).size());

        // a row without cells cannot be put: the save fails and horse-core hears of it
        assertEquals("failed", postJson("/hbase/saveDataQualityMissRecord.do",
                head + "\"qualityData\":[{\"key\":\"m_5_9_m1_age_r1_2\",\"qualifierDatas\":{\"f\":{}}}]}"));
        assertEquals(before + 1, CORE.received(path).size());
        JSONObject message = JSON.parseObject(CORE.received(path).get(before).get("message"));
        assertEquals(9L, (long) message.getLong("jobId"));
        // Status 0 reports the failed save for job 9.
        assertEquals(0, (int) message.getInteger("status"));
    }
}
