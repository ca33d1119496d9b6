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

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The submit endpoints of the import, export, add-columns, product-matching and CRM jobs, each called once over
 * HTTP; the jobs run on YARN side by side (their classes come with later issues, and their Hive tables are made up,
 * so none of them touches the other tests' tables) and each test checks the state /spark/checkJob.do gives against
 * the YARN application.
 */
public class SparkJobEndpointsTest {
    private static final String CRM_STATUS = "/horse-core/CRMNode/sendMarketSaleSearchJobStatus.do";
    private static final String DB = "\"jdbcUrl\":\"jdbc:mysql://127.0.0.1:3306/bi\",\"username\":\"horse_jobs\",\"password\":\"horse_jobs\"";
    private static final String DAY = "\"startDt\":\"2024-03-01\",\"endDt\":\"2024-03-01\"";
    private static final Map<String, String> JOB_IDS = new HashMap<>();
    private static int crmStatusesBefore;

    private static void submitted(String endpoint, String reply) {
        JsonObject job = JsonParser.parseString(reply).getAsJsonObject();
        assertEquals(reply, "running", job.get("status").getAsString());
        JOB_IDS.put(endpoint, job.get("jobId").getAsString());
    }

    @BeforeClass
    public static void submitAll() throws Exception {
        LocalYarn.start();
        WebServer.setEnvConfig("spark_SubJob_Parmeters", "jdbc_url=jdbc:mysql://127.0.0.1:3306/bi|username=horse_jobs|password=horse_jobs");
        JDBC.update("DELETE FROM bi.data_source_mapping_log WHERE env = ? AND workflow_code = 'wf_web'", ENV);
        JDBC.update("INSERT INTO bi.data_source_mapping_log (workflow_code, env, request_type, request_data) VALUES ('wf_web', ?, 'add', ?)",
                ENV, "{\"sql\":\"select id, name from web.customers\",\"hiveTable\":\"ods.ods_web_import\"}");
        crmStatusesBefore = CORE.received(CRM_STATUS).size();

        submitted("productMatch", post("/spark/submitProductMatchJob.do", "jobClass", "com.calvatro.horse.spark.hbase.ProductMatch",
                "env", ENV, "message", "{\"crawlerJobId\":1}"));
        submitted("marketSaleSearch", postJson("/spark/submitMarketSaleSearchJob.do", "{\"env\":\"" + ENV + "\",\"companyId\":" + COMPANY
                + ",\"marketUserProfileSearchCondition\":{\"runId\":31,\"curMarketSaleNode\":{\"nodeId\":32}}}"));
        submitted("import", post("/spark/submitSparkImportJob.do", "jsonData", "{\"env\":\"" + ENV + "\",\"hiveTable\":\"ods.ods_web_import\","
                + DAY + "," + DB + ",\"sql\":\"select id, name from web.customers\"}"));
        submitted("importAutoConf", post("/spark/submitSparkImportJobAutoConf.do", "jsonData", "{\"env\":\"" + ENV
                + "\",\"hiveTable\":\"ods.ods_web_import\"," + DAY + ",\"sql\":\"select id, name from web.customers\"}"));
        String manual = postJson("/spark/manuallySubmitImportJob.do", "{\"env\":\"" + ENV + "\",\"workflowCode\":\"wf_web\","
                + "\"startTime\":\"2024-03-01\",\"endTime\":\"2024-03-01\"}");
        JOB_IDS.put("manualImport", manual);
        submitted("export", post("/spark/submitSparkExportJob.do", "jsonData", "{\"env\":\"" + ENV + "\",\"hiveTable\":\"dim.dim_web_export\","
                + DAY + "," + DB + "}"));
        submitted("exportAutoConf", post("/spark/submitSparkExportJobAutoConf.do", "jsonData", "{\"env\":\"" + ENV
                + "\",\"hiveTable\":\"dim.dim_web_export\"," + DAY + "}"));
        submitted("addCols", post("/spark/submitSparkAddColsJob.do", "jsonData", "{\"env\":\"" + ENV + "\",\"oldTableName\":\"dim.dim_web_cols\","
                + "\"addColumns\":\"score\",\"tmpTableCalSql\":\"select 1 as id, 2 as score\",\"joinKey\":\"id\"," + DAY + "}"));
    }

    private static JsonObject done(String endpoint) throws InterruptedException {
        return awaitJob(JOB_IDS.get(endpoint), 300_000);
    }

    @Test
    public void submitProductMatchJobRunsTheMatchingJob() throws Exception {
        assertRanOnYarn(done("productMatch"), ENV + "_ProductMatch");
    }

    @Test
    public void submitMarketSaleSearchJobRunsTheSearchAndTellsHorseCoreOnlyOfASuccess() throws Exception {
        JsonObject job = done("marketSaleSearch");
        assertRanOnYarn(job, ENV + "_MarketUserSearchCalcMain");
        assertEquals(crmStatusesBefore + ("success".equals(job.get("status").getAsString()) ? 1 : 0), CORE.received(CRM_STATUS).size());
    }

    @Test
    public void submitSparkImportJobRunsTheJdbcImport() throws Exception {
        assertRanOnYarn(done("import"), ENV + "_SparkLoadData");
    }

    @Test
    public void submitSparkImportJobAutoConfRunsTheJdbcImport() throws Exception {
        assertRanOnYarn(done("importAutoConf"), ENV + "_SparkLoadData");
    }

    @Test
    public void manuallySubmitImportJobReplaysTheLastMappingRequest() throws Exception {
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
        assertRanOnYarn(done("addCols"), ENV + "_HiveAddFields");
    }
}
