package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.LocalYarn.COMPANY;
import static com.calvatro.horse.web.controller.LocalYarn.assertRanOnYarn;
import static com.calvatro.horse.web.controller.LocalYarn.awaitJob;
import static com.calvatro.horse.web.controller.LocalYarn.rows;
import static com.calvatro.horse.web.controller.WebServer.APP;
import static com.calvatro.horse.web.controller.WebServer.CORE;
import static com.calvatro.horse.web.controller.WebServer.ENV;
import static com.calvatro.horse.web.controller.WebServer.JDBC;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;

import com.calvatro.horse.model.crm.MarketSaleNodeDTO;
import com.calvatro.horse.model.crm.MarketUserProfileSearchCondition;
import com.calvatro.horse.model.crm.MarketUserProfileSearchRequest;
import com.calvatro.horse.web.model.SparkCRMJobStatus;
import com.calvatro.horse.web.service.JobService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Jobs of the project submitted over HTTP run to the end on YARN (one after another: they share the Derby
 * metastore) and write their output: the warehouse, MySQL, Redis. A job's state is read with /spark/checkJob.do.
 */
public class SparkJobSubmitTest {

    /**
     * Posts the form pairs to path and fails unless the reply's status is running. The reply
     * carries the jobId and is returned for await.
     */
    private static JsonObject submit(String path, String... form) {
        JsonObject submitted = JsonParser.parseString(post(path, form)).getAsJsonObject();
        assertEquals(submitted.toString(), "running", submitted.get("status").getAsString());
        return submitted;
    }

    @BeforeClass
    public static void startYarn() {
        LocalYarn.start();
    }

    private static JsonObject await(JsonObject submitted) throws InterruptedException {
        return await(submitted.get("jobId").getAsString());
    }

    /**
     * Waits up to 300,000 ms and fails, showing the job JSON, unless the status is success; the
     * final state is returned for further checks.
     */
    private static JsonObject await(String jobId) throws InterruptedException {
        JsonObject done = awaitJob(jobId, 300_000);
        assertEquals(done.toString(), "success", done.get("status").getAsString());
        return done;
    }

    @Test
    public void submitJobRunsADimJobThatWritesTheWarehouse() throws Exception {
        // a job not to run is named whole: ProductCategory still runs when only ProductCategoryDaily is listed
        WebServer.setEnvConfig("noRunJob", "com.calvatro.horse.spark.dim.ProductCategoryDaily");
        JsonObject done = await(submit("/spark/submitJob.do", "jobClass", "com.calvatro.horse.spark.dim.ProductCategory", "env", ENV));
        assertRanOnYarn(done, ENV + "_ProductCategory");
        // The expected rows are read from the env partition of the warehouse table, one string per
        // row.
        assertEquals(List.of("3|1|C3|drugs|1/3|all/drugs", "4|1|C4|food|1/4|all/food"),
                rows("/user/hive/warehouse/dim.db/dim_product_category/env=" + ENV));
    }

    @Test
    public void submitJobAutoConfGivesTheJobTheEnvsDatabase() throws Exception {
        for (String host : new String[] {"127.0.0.1", "localhost"}) {
            JDBC.execute("CREATE USER IF NOT EXISTS 'horse_jobs'@'" + host + "' IDENTIFIED BY 'horse_jobs'");
            JDBC.execute("GRANT SELECT, INSERT, DELETE ON bi.label TO 'horse_jobs'@'" + host + "'");
        }
        WebServer.setEnvConfig("spark_SubJob_Parmeters", "jdbc_url=jdbc:mysql://127.0.0.1:3306/bi|username=horse_jobs|password=horse_jobs");
        // This company's labels are cleared first, so the ordered result holds only what the job
        // wrote.
        JDBC.update("DELETE FROM bi.label WHERE company_id = ?", COMPANY);

        await(submit("/spark/submitJobAutoConf.do", "jobClass", "com.calvatro.horse.spark.dim.DimDisease", "env", ENV));
        // CONCAT_WS joins code, name and type with |; for example, D1, flu and 2 give D1|flu|2.
        assertEquals(List.of("D1|flu|2", "S1|cough|3"), JDBC.queryForList("SELECT CONCAT_WS('|', label_classify_code, label_name,"
                + " label_type) FROM bi.label WHERE company_id = ? ORDER BY 1", String.class, COMPANY));
    }

    @Test
    public void submitJobWithRedisGivesTheJobTheRedis() throws Exception {
        try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
            // Earlier keys of this company are removed so the count after the run reflects this
            // job alone. del is skipped on an empty set, because Redis DEL needs at least one key.
            Set<String> keys = redis.keys("new_user_*" + COMPANY + "*");
            if (!keys.isEmpty()) {
                redis.del(keys.toArray(new String[0]));
            }
            await(submit("/spark/submitJobWithRedis.do", "jobClass", "com.calvatro.horse.spark.dw.order.BIUserOrderAttributeIncRedis",
                    "env", ENV, "startDate", "2024-03-01", "endDate", "2024-03-01", "redisUrl", "127.0.0.1", "redisPort", "6379"));
            keys = redis.keys("new_user_*" + COMPANY + "*");
            // Exactly one matching key must exist after the run, and its value is checked next.
            assertEquals(keys.toString(), 1, keys.size());
            assertEquals("SO1", redis.get(keys.iterator().next()));
        }
    }

    @Test
    public void aCrmJobThatSucceedsTellsHorseCore() throws Exception {
        // Builds the request a CRM job carries: run 11, current node 22, COMPANY and ENV. The same
        // values must come back in the status message checked at the end.
        MarketUserProfileSearchCondition condition = new MarketUserProfileSearchCondition();
        condition.setRunId(11L);
        MarketSaleNodeDTO node = new MarketSaleNodeDTO();
        node.setNodeId(22L);
        condition.setCurMarketSaleNode(node);
        MarketUserProfileSearchRequest request = new MarketUserProfileSearchRequest();
        request.setMarketUserProfileSearchCondition(condition);
        request.setCompanyId(COMPANY);
        request.setEnv(ENV);
        // a CRM job's state as JobService keeps it, run with a small job of the project
        SparkCRMJobStatus crm = new SparkCRMJobStatus(ENV);
        crm.setJobClass("com.calvatro.horse.spark.dim.ProductCategory");
        crm.setRequest(request);
        int before = CORE.received("/horse-core/CRMNode/sendMarketSaleSearchJobStatus.do").size();

        // Submitted on the bean without HTTP; the job id read next is the one await polls.
        APP.getBean(JobService.class).submit(crm);
        await(crm.getJobId());
        List<Map<String, String>> received = CORE.received("/horse-core/CRMNode/sendMarketSaleSearchJobStatus.do");
        assertEquals(before + 1, received.size());
        // The messages are compared as parsed JSON, so key order and spacing do not matter. The
        // entry at index before is the first one to arrive after the count was taken.
        assertEquals(JsonParser.parseString("{\"runId\":11,\"nodeId\":22,\"companyId\":" + COMPANY + ",\"status\":1}"),
                JsonParser.parseString(received.get(before).get("message")));
    }

    @Test
    public void checkJobAnswersAnUnknownIdWithAMessage() {
        // An unknown id still gets a JSON reply with the env and the message; the message keeps
        // its leading and trailing spaces.
        JsonObject job = JsonParser.parseString(post("/spark/checkJob.do", "env", ENV, "jobId", "no-such-job")).getAsJsonObject();
        assertEquals(" there is no jobStatus match this id ", job.get("message").getAsString());
        assertEquals(ENV, job.get("env").getAsString());
    }
}
