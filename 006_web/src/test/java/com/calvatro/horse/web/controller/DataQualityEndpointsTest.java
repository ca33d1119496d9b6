/*
 * Drives the Spark data-quality endpoints over HTTP against local services: YARN from LocalYarn,
 * an HBase mini cluster, a Griffin server from the stubs module, and the horse-core receiver CORE.
 * The Griffin tests seed quartz.job with one active and one deleted job, check which ids Griffin
 * was asked to trigger, then wait for the export apps on YARN. The other two tests post a
 * data-quality job as JSON, wait for the status message it sends to horse-core, and read the
 * counts it wrote to HBase. The servers are started once for the class and stopped after it.
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.LocalYarn.YARN;
import static com.calvatro.horse.web.controller.LocalYarn.assertRanOnYarn;
import static com.calvatro.horse.web.controller.LocalYarn.awaitJob;
import static com.calvatro.horse.web.controller.LocalYarn.postJson;
import static com.calvatro.horse.web.controller.WebServer.CORE;
import static com.calvatro.horse.web.controller.WebServer.ENV;
import static com.calvatro.horse.web.controller.WebServer.JDBC;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.stubs.griffin.GriffinServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data-quality endpoints over HTTP: the Griffin ones trigger Griffin's jobs at stubs' Griffin stand-in (its jobs in
 * MariaDB's quartz.job) and run SparkExportGriffinData for them on YARN; the other two run SparkExportDataQuality on
 * YARN over the categories of LocalYarn's ods.ods_product_category (env webtest: 3 C3 drugs, 4 C4 food), writing to
 * an HBase mini cluster started here, and report the job's end to the horse-core stand-in.
 */
public class DataQualityEndpointsTest {
    /**
     * Path at CORE whose received forms carry the job's status as a JSON string under "message".
     */
    private static final String STATUS = "/horse-core/quality/sendDataQualityJobStatus.do";
    private static HBaseTestingUtility hbase;
    private static GriffinServer griffin;

    @BeforeClass
    public static void start() throws Exception {
        LocalYarn.start();
        hbase = LocalHBase.start();
        // The port comes from local config with no default, so a missing griffin.server.port makes
        // parseInt fail here.
        griffin = new GriffinServer(LocalConfigUtil.get()).start(Integer.parseInt(LocalConfigUtil.get("griffin.server.port")));
        // Emptied first so that only these two jobs exist: 7701 is active, and 7702 is marked
        // deleted and must not be triggered.
        JDBC.update("DELETE FROM quartz.job");
        JDBC.update("INSERT INTO quartz.job (id, jobname, measureid, deleted) VALUES (7701, 'pages', 77010, 0), (7702, 'gone', 77020, 1)");
    }

    @AfterClass
    public static void stop() throws Exception {
        griffin.stop();
        LocalHBase.stop(hbase);
    }

    private static List<ApplicationReport> griffinApps() throws Exception {
        // Apps are matched by name, the env followed by _SparkExportGriffinData.
        return YARN.getApplications().stream().filter(app -> app.getName().equals(ENV + "_SparkExportGriffinData")).collect(Collectors.toList());
    }

    private static String dqJob(String batch) {
        String where = "from ods.ods_product_category where env = '" + ENV + "'";
        // One rule on the name field, whose SQL selects this env's categories not named drugs;
        // sourcePartition "1 = 1" takes the whole table. With this env's two rows, drugs and food,
        // the rule finds 1 and the total is 2, the pair counts() is checked against. The batch id
        // keeps each test's HBase row and status message apart.
        return "{\"env\":\"" + ENV + "\",\"companyId\":9101,\"dataQualityJobId\":88,\"dataQualityJobName\":\"categories\","
                + "\"dataQualityBatchId\":\"" + batch + "\",\"dataQualityRule\":[{\"field\":\"name\",\"ruleTypeId\":11,"
                + "\"ruleTypes\":[\"in_enum\"],\"sql\":\"select id, name " + where + " and name not in ('drugs')\"}],"
                + "\"dataQualityTableInfo\":{\"sourceDatabase\":\"ods\",\"sourceTable\":\"ods_product_category\",\"sourcePartition\":\"1 = 1\",\"isMultilist\":0}}";
    }

    /** The status message the job of the batch sent to horse-core, waited for up to millis. */
    private static JsonObject statusOf(String batch, long millis) throws InterruptedException {
        // Polls every two seconds until the deadline, rescanning all forms received so far.
        // Messages of other batches are passed over by batchId.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (Map<String, String> form : CORE.received(STATUS)) {
                JsonObject message = JsonParser.parseString(form.get("message")).getAsJsonObject();
                if (batch.equals(message.get("batchId").getAsString())) {
                    return message;
                }
            }
            Thread.sleep(2000);
        }
        throw new AssertionError("no status of " + batch);
    }

    /** The counts SparkExportDataQuality wrote for the batch: the rule's miss count and the table's total. */
    private static List<Long> counts(String batch) throws Exception {
        try (Table table = hbase.getConnection().getTable(TableName.valueOf("data_quality"))) {
            // Row key: env, company 9101, job 88 and the batch, joined by underscores, matching
            // the ids in dqJob.
            Result row = table.get(new Get(Bytes.toBytes(ENV + "_9101_88_" + batch)));
            // Both cells are in family f. The rule's cell is named field###ruleType###ruleTypeId
            // (name###in_enum###11), and the total is in total_count; each is read as an 8-byte
            // long.
            return List.of(Bytes.toLong(row.getValue(Bytes.toBytes("f"), Bytes.toBytes("name###in_enum###11"))),
                    Bytes.toLong(row.getValue(Bytes.toBytes("f"), Bytes.toBytes("total_count"))));
        }
    }

    @Test
    public void triggerDataqualityJobsTriggersGriffinAndRunsTheExport() throws Exception {
        // Griffin's trigger list grows across tests, so only the entries this call adds are
        // compared.
        int before = griffin.triggered().size();
        String jobId = post("/spark/triggerDataqualityJobs.do", "env", ENV, "jobId", "7701", "partitionNum", "2");
        assertEquals(List.of(7701L), griffin.triggered().subList(before, griffin.triggered().size()));
        // Waits up to five minutes for the job whose id the endpoint answered with.
        JsonObject job = awaitJob(jobId, 300_000);
        assertEquals(job.toString(), "success", job.get("status").getAsString());
        assertRanOnYarn(job, ENV + "_SparkExportGriffinData");
    }

    @Test
    public void submitDataqualityJobsTriggersEveryActiveGriffinJob() throws Exception {
        int before = griffin.triggered().size();
        // Apps of the same name from earlier tests are counted first, so only the new one is
        // looked for.
        int apps = griffinApps().size();
        post("/spark/submitDataqualityJobs.do", "env", ENV, "partitionNum", "2");
        // Only 7701 is triggered, because 7702 has deleted = 1.
        assertEquals(List.of(7701L), griffin.triggered().subList(before, griffin.triggered().size()));
        long end = System.currentTimeMillis() + 300_000;
        // Waits until a new app appears and no app still has an UNDEFINED final status, or until
        // five minutes pass.
        while ((griffinApps().size() == apps || griffinApps().stream().anyMatch(app -> app.getFinalApplicationStatus()
                == FinalApplicationStatus.UNDEFINED)) && System.currentTimeMillis() < end) {
            Thread.sleep(2000);
        }
        assertEquals(apps + 1, griffinApps().size());
        assertTrue(griffinApps().stream().allMatch(app -> app.getFinalApplicationStatus() == FinalApplicationStatus.SUCCEEDED));
    }

    @Test
    public void triggerDataQualityRunsTheRulesAndReportsTheEnd() throws Exception {
        String jobId = postJson("/spark/triggerDataQuality.do", dqJob("2024-03-01_1"));
        JsonObject job = awaitJob(jobId, 300_000);
        assertRanOnYarn(job, ENV + "_SparkExportDataQuality");
        // The status message is polled for up to a minute more once the job is seen finished.
        JsonObject message = statusOf("2024-03-01_1", 60_000);
        assertEquals(1, message.get("status").getAsInt());
        // This endpoint reports jobType 0; the submit endpoint below reports 1.
        assertEquals(0, message.get("jobType").getAsInt());
        assertEquals(List.of(1L, 2L), counts("2024-03-01_1"));
    }

    @Test
    public void submitDataQualityRunsTheRulesAndReportsTheEnd() throws Exception {
        postJson("/spark/submitDataQuality.do", dqJob("2024-03-01_2"));
        // The response is not used, so this wait alone covers the whole run, hence six minutes.
        JsonObject message = statusOf("2024-03-01_2", 360_000);
        assertEquals(message.toString(), 1, message.get("status").getAsInt());
        assertEquals(1, message.get("jobType").getAsInt());
        assertEquals("categories", message.get("jobName").getAsString());
        // Same rule and rows as the trigger test, so the same counts under this batch's row.
        assertEquals(List.of(1L, 2L), counts("2024-03-01_2"));
    }
}
