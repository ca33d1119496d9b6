package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.LocalYarn.COMPANY;
import static com.calvatro.horse.web.controller.LocalYarn.assertRanOnYarn;
import static com.calvatro.horse.web.controller.LocalYarn.awaitJob;
import static com.calvatro.horse.web.controller.LocalYarn.postJson;
import static com.calvatro.horse.web.controller.WebServer.CORE;
import static com.calvatro.horse.web.controller.WebServer.ENV;
import static com.calvatro.horse.web.controller.WebServer.JDBC;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;

import com.calvatro.horse.stubs.mongo.MongoLocal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.bwaldvogel.mongo.MongoServer;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The submit endpoints of the import, export, add-columns, product-matching and CRM jobs, each called once over
 * HTTP; the jobs run on YARN side by side (their Hive tables are made up, so none of them touches the other tests'
 * tables) and each test checks the state /spark/checkJob.do gives against the YARN application. The product matching
 * and the CRM search run to success on rows made here (an HBase mini cluster, MariaDB, a MongoDB) and the tests read
 * what they wrote.
 */
public class SparkJobEndpointsTest {
    private static final String CRM_STATUS = "/horse-core/CRMNode/sendMarketSaleSearchJobStatus.do";
    /**
     * JSON fragment spliced into the import and export messages. The AutoConf variants leave it
     * out and rely on the spark_SubJob_Parmeters setting made in submitAll.
     */
    private static final String DB = "\"jdbcUrl\":\"jdbc:mysql://127.0.0.1:3306/bi\",\"username\":\"horse_jobs\",\"password\":\"horse_jobs\"";
    /**
     * One-day window that every message taking startDt/endDt uses; it is the same day as the HBase
     * row keys and the manual import's range.
     */
    private static final String DAY = "\"startDt\":\"2024-03-01\",\"endDt\":\"2024-03-01\"";
    /**
     * Maps an endpoint name to its job id. It is filled in submitAll and read by done, and a name
     * missing here would hand null to awaitJob.
     */
    private static final Map<String, String> JOB_IDS = new HashMap<>();
    /**
     * Status messages horse-core had received before the CRM job was submitted, so the CRM test
     * can expect exactly one more.
     */
    private static int crmStatusesBefore;
    /**
     * The mini cluster and the Mongo server are started in submitAll and shut down in stop.
     */
    private static HBaseTestingUtility hbase;
    private static MongoServer mongo;

    /**
     * Fails unless the reply's status is running, then records the reply's jobId under endpoint.
     * The raw reply is the assertion message, so a refusal shows what the service answered.
     */
    private static void submitted(String endpoint, String reply) {
        JsonObject job = JsonParser.parseString(reply).getAsJsonObject();
        assertEquals(reply, "running", job.get("status").getAsString());
        JOB_IDS.put(endpoint, job.get("jobId").getAsString());
    }

    @BeforeClass
    public static void submitAll() throws Exception {
        // Started first so that the jobs sent at the end of this method have a cluster to run on.
        LocalYarn.start();
        // Database settings for the submissions whose messages carry no jdbcUrl: the AutoConf
        // endpoints and the manual import.
        WebServer.setEnvConfig("spark_SubJob_Parmeters", "jdbc_url=jdbc:mysql://127.0.0.1:3306/bi|username=horse_jobs|password=horse_jobs");
        // Any earlier wf_web row of this env is removed first, so the manual import replays
        // exactly the request inserted next.
        JDBC.update("DELETE FROM bi.data_source_mapping_log WHERE env = ? AND workflow_code = 'wf_web'", ENV);
        JDBC.update("INSERT INTO bi.data_source_mapping_log (workflow_code, env, request_type, request_data) VALUES ('wf_web', ?, 'add', ?)",
                ENV, "{\"sql\":\"select id, name from web.customers\",\"hiveTable\":\"ods.ods_web_import\"}");
        crmStatusesBefore = CORE.received(CRM_STATUS).size();
        hbase = LocalHBase.start();
        // ProductMatch: crawl batch b1 of company and job COMPANY (a shampoo of the merchant's brand and one of another),
        // the merchant's shampoo and milk in MariaDB
        try (Table crawled = hbase.getConnection().getTable(TableName.valueOf("crawler_store_mp"))) {
            for (String[] mp : new String[][] {{"9001", "海飞丝 去屑洗发水750ml", "49.9", "海飞丝"}, {"9003", "清扬男士去屑洗发露750ml", "59", "清扬"}}) {
                // The row key joins env, the data date, COMPANY, 1, COMPANY again, b1, s1 and the
                // product id. These match the crawlerCompanyId, crawlerJobId, batchId and dataDate
                // of the productMatch message.
                Put put = new Put(Bytes.toBytes(ENV + "_2024-03-01_" + COMPANY + "_1_" + COMPANY + "_b1_s1_" + mp[0]));
                String[][] cells = {{"mp_spu_name", mp[1]}, {"mp_current_price", mp[2]}, {"mp_origin_price", "99"}, {"brand_name", mp[3]},
                        {"store_name", "jd"}, {"category_name", "shampoo"}, {"mp_month_sale_volume", "2.5万"}, {"mp_image_url", "img/" + mp[0]}};
                for (String[] cell : cells) {
                    put.addColumn(Bytes.toBytes("f"), Bytes.toBytes(cell[0]), Bytes.toBytes(cell[1]));
                }
                crawled.put(put);
            }
        }
        // Two merchant product ids derived from COMPANY; for example, COMPANY 7 gives 70 for the
        // shampoo and 71 for the milk.
        long[] products = {COMPANY * 10, COMPANY * 10 + 1};
        // Each table is cleared for these ids before its insert, so a rerun against the same
        // MariaDB starts from the same rows.
        JDBC.update("DELETE FROM bi.crawler_job WHERE job_id = ?", COMPANY);
        JDBC.update("INSERT INTO bi.crawler_job (job_id, merchant_id) VALUES (?, ?)", COMPANY, COMPANY);
        JDBC.update("DELETE FROM product.product WHERE merchant_id = ?", COMPANY);
        JDBC.update("INSERT INTO product.product (code, ref_id, merchant_id) VALUES ('P1', ?, ?), ('P2', ?, ?)", products[0], COMPANY, products[1], COMPANY);
        JDBC.update("DELETE FROM product.product_info WHERE id IN (?, ?)", products[0], products[1]);
        JDBC.update("INSERT INTO product.product_info (id, chinese_name, place_origin_name, category_id) VALUES (?, '海飞丝去屑洗发水750ml', 'cn', 20), "
                + "(?, '特仑苏纯牛奶250ml*12盒', 'cn', 21)", products[0], products[1]);
        JDBC.update("DELETE FROM product.merchant_product_price WHERE merchant_product_id IN (?, ?)", products[0], products[1]);
        JDBC.update("INSERT INTO product.merchant_product_price (merchant_product_id, market_price) VALUES (?, 50.00), (?, 60.00)", products[0], products[1]);
        JDBC.update("DELETE FROM oms.so_item WHERE mp_id = ?", products[0]);
        JDBC.update("INSERT INTO oms.so_item (product_id, mp_id, product_item_num, update_time, brand_name) VALUES (1, ?, 3, '2024-02-01 10:00:00', '海飞丝')", products[0]);
        // The insert runs only when the keyword is absent, because this table is never cleared; a
        // rerun therefore adds no duplicate words.
        for (String[] word : new String[][] {{"洗发水", "nm"}, {"海飞丝", "nt"}}) {
            JDBC.update("INSERT INTO proxy.t_base_keyword (keyword, pos) SELECT ?, ? FROM dual WHERE NOT EXISTS "
                    + "(SELECT 1 FROM proxy.t_base_keyword WHERE keyword = ?)", word[0], word[1], word[0]);
        }
        // Earlier results of this job id are cleared, so the match test can expect exactly one
        // row.
        JDBC.update("DELETE FROM bi.product_match_result_message WHERE jobid = ?", String.valueOf(COMPANY));
        // MarketUserSearchCalcMain: node 30 of run 31 reached users 501 and 502 (status 2), not 503
        mongo = MongoLocal.start(0);
        // The URL is built from the port the Mongo server actually bound, read back from its local
        // address.
        String mongoUrl = "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort();
        try (MongoClient client = MongoClients.create(mongoUrl)) {
            List<Document> records = new ArrayList<>();
            for (int[] user : new int[][] {{501, 2}, {502, 2}, {503, 1}}) {
                // Ids are stored as doubles, for example runId 31.0, while the search request
                // below sends the integers 31 and 30.
                records.add(Document.parse("{\"nodeCode\": \"user\", \"runId\": 31.0, \"nodeId\": 30.0, \"companyId\": " + COMPANY
                        + ".0, \"userId\": " + user[0] + ".0, \"status\": " + user[1] + "}"));
            }
            client.getDatabase("crm").getCollection("mkt_task_node_record").insertMany(records);
        }
        // The Mongo URL has to be in crm_calc_params before the marketSaleSearch submission below.
        WebServer.setEnvConfig("crm_calc_params", "es_nodes=127.0.0.1|es_port=9200|mongodb_url=" + mongoUrl);

        // This message carries its own database user. Its company and job ids are both COMPANY,
        // matching the HBase row keys and the bi.crawler_job row.
        submitted("productMatch", post("/spark/submitProductMatchJob.do", "jobClass", "com.calvatro.horse.spark.hbase.ProductMatch",
                "env", ENV, "message", "{\"jdbcUrl\":\"jdbc:mysql://127.0.0.1:3306/bi\",\"username\":\"root\",\"password\":\"\",\"crawlerCompanyId\":"
                + COMPANY + ",\"crawlerJobId\":" + COMPANY + ",\"batchId\":\"b1\",\"dataDate\":\"2024-03-01\",\"targetPlatform\":\"1\"}"));
        // Asks for the users of current node 32 who follow node 30 of run 31; the job's output
        // rows carry 32 and 31 in their keys, as the test's prefix shows.
        submitted("marketSaleSearch", postJson("/spark/submitMarketSaleSearchJob.do", "{\"env\":\"" + ENV + "\",\"companyId\":" + COMPANY
                + ",\"marketUserProfileSearchCondition\":{\"runId\":31,\"preMarketSaleNodes\":[{\"nodeId\":30}],"
                + "\"curMarketSaleNode\":{\"nodeId\":32,\"nodeCodeEnum\":\"USER\",\"dataType\":2}}}"));
        submitted("import", post("/spark/submitSparkImportJob.do", "jsonData", "{\"env\":\"" + ENV + "\",\"hiveTable\":\"ods.ods_web_import\","
                + DAY + "," + DB + ",\"sql\":\"select id, name from web.customers\"}"));
        submitted("importAutoConf", post("/spark/submitSparkImportJobAutoConf.do", "jsonData", "{\"env\":\"" + ENV
                + "\",\"hiveTable\":\"ods.ods_web_import\"," + DAY + ",\"sql\":\"select id, name from web.customers\"}"));
        // This endpoint's reply is stored as the job id as it stands, not parsed as JSON like the
        // other replies.
        String manual = postJson("/spark/manuallySubmitImportJob.do", "{\"env\":\"" + ENV + "\",\"workflowCode\":\"wf_web\","
                + "\"startTime\":\"2024-03-01\",\"endTime\":\"2024-03-01\"}");
        JOB_IDS.put("manualImport", manual);
        submitted("export", post("/spark/submitSparkExportJob.do", "jsonData", "{\"env\":\"" + ENV + "\",\"hiveTable\":\"dim.dim_web_export\","
                + DAY + "," + DB + "}"));
        submitted("exportAutoConf", post("/spark/submitSparkExportJobAutoConf.do", "jsonData", "{\"env\":\"" + ENV
                + "\",\"hiveTable\":\"dim.dim_web_export\"," + DAY + "}"));
        // addColumns names the score column that tmpTableCalSql computes; joinKey id ties it to
        // dim.dim_web_cols.
        submitted("addCols", post("/spark/submitSparkAddColsJob.do", "jsonData", "{\"env\":\"" + ENV + "\",\"oldTableName\":\"dim.dim_web_cols\","
                + "\"addColumns\":\"score\",\"tmpTableCalSql\":\"select 1 as id, 2 as score\",\"joinKey\":\"id\"," + DAY + "}"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only Mongo and HBase are stopped here; YARN is left running.
        mongo.shutdown();
        LocalHBase.stop(hbase);
    }

    /**
     * Waits up to 300,000 ms, five minutes, on the job recorded under endpoint and returns what
     * awaitJob reports.
     */
    private static JsonObject done(String endpoint) throws InterruptedException {
        return awaitJob(JOB_IDS.get(endpoint), 300_000);
    }

    @Test
    public void submitProductMatchJobRunsTheMatchingJobOnTheBatchOfItsMessage() throws Exception {
        // The final query must return exactly one map: product COMPANY*10 paired with crawled
        // 9001. A second row, such as 9003 or the milk product, fails the equality.
        JsonObject job = done("productMatch");
        assertEquals(job.toString(), "success", job.get("status").getAsString());
        assertRanOnYarn(job, ENV + "_ProductMatch");
        // the shampoo matches the crawled one of its brand and size
        assertEquals(List.of(Map.of("productId", String.valueOf(COMPANY * 10), "opponProductCode", "9001", "batchId", "b1")),
                JDBC.queryForList("SELECT productId, opponProductCode, batchId FROM bi.product_match_result_message WHERE jobid = ?", String.valueOf(COMPANY)));
    }

    @Test
    public void submitMarketSaleSearchJobWritesTheNodesUsersAndTellsHorseCore() throws Exception {
        JsonObject job = done("marketSaleSearch");
        assertEquals(job.toString(), "success", job.get("status").getAsString());
        assertRanOnYarn(job, ENV + "_MarketUserSearchCalcMain");
        // Exactly one message more than before submitAll shows that this job reported its status
        // once.
        assertEquals(crmStatusesBefore + 1, CORE.received(CRM_STATUS).size());
        List<String> users = new ArrayList<>();
        // Keys start with env_COMPANY_32_31_ and end with the user id. HBase scans return rows in
        // key order, so 501 comes before 502.
        try (Table table = hbase.getConnection().getTable(TableName.valueOf("crm_task_node_user"));
             ResultScanner rows = table.getScanner(new Scan().setRowPrefixFilter(Bytes.toBytes(ENV + "_" + COMPANY + "_32_31_")))) {
            for (Result row : rows) {
                users.add(Bytes.toString(row.getRow()));
            }
        }
        assertEquals(List.of(ENV + "_" + COMPANY + "_32_31_501", ENV + "_" + COMPANY + "_32_31_502"), users);
    }

    @Test
    public void submitSparkImportJobRunsTheJdbcImport() throws Exception {
        // Both import endpoints run SparkLoadData; only assertRanOnYarn is checked here, and no
        // imported rows are read.
        assertRanOnYarn(done("import"), ENV + "_SparkLoadData");
    }

    @Test
    public void submitSparkImportJobAutoConfRunsTheJdbcImport() throws Exception {
        assertRanOnYarn(done("importAutoConf"), ENV + "_SparkLoadData");
    }

    @Test
    public void manuallySubmitImportJobReplaysTheLastMappingRequest() throws Exception {
        // The job replays the wf_web row inserted in submitAll, so it runs SparkLoadData like the
        // direct imports.
        assertRanOnYarn(done("manualImport"), ENV + "_SparkLoadData");
    }

    @Test
    public void submitSparkExportJobRunsTheExport() throws Exception {
        assertRanOnYarn(done("export"), ENV + "_SparkExportHiveData");
    }

    @Test
    public void submitSparkExportJobAutoConfRunsTheExport() throws Exception {
        assertRanOnYarn(done("exportAutoConf"), ENV + "_SparkExportHiveData");
    }

    @Test
    public void submitSparkAddColsJobRunsTheJobOfItsParams() throws Exception {
        // As with every job here, the expected YARN name is ENV joined by an underscore to the job
        // class's name.
        assertRanOnYarn(done("addCols"), ENV + "_HiveAddFields");
    }
}
