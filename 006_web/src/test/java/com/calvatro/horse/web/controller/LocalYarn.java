package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.APP;
import static com.calvatro.horse.web.controller.WebServer.ENV;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.store.hdfs.HDFSUtil;
import com.calvatro.horse.stubs.yarn.YarnLocal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.apache.spark.sql.SparkSession;

/**
 * YARN for the tests that submit Spark jobs through the service: stubs' YarnLocal (Hadoop's MiniYARNCluster) in this
 * JVM once for the test run, its ResourceManager's addresses put into the settings SparkConfigBuilder reads. The
 * jobs use the Derby metastore and the /user/... file system of target/hive (core-site.xml, hive-site.xml): the
 * hive-site.xml that SparkUtil ships goes to /user/mapred/config and the event-log folder is made. The input
 * tables of the jobs the tests run are loaded here with a local SparkSession whose Derby is shut down after, so
 * that the jobs' drivers can open the metastore (one JVM at a time: jobs that use it run one after another).
 * The jobs run with the smallest resources that spark_params of env ENV allow, on the jars of one uploadJars.do.
 */
final class LocalYarn {
    static final MiniYARNCluster CLUSTER;
    static final YarnClient YARN;
    static final FileSystem FS;
    /** One company of every job's input rows, in Hive, MySQL and Redis. */
    static final long COMPANY = 9101;

    static {
        // the service first: Tomcat sets the JVM's URL stream handler factory, which Spark's session leaves alone then
        WebServer.setEnvConfig("spark_params", "driverMemory=512m|executorMemory=512m|executorNum=1|executorCores=1|shufflePartitions=2");
        CLUSTER = YarnLocal.start("127.0.0.1:0", "127.0.0.1:0", 6144);
        Properties settings = LocalConfigUtil.get();
        settings.setProperty(YarnConfiguration.RM_ADDRESS, CLUSTER.getConfig().get(YarnConfiguration.RM_ADDRESS));
        settings.setProperty(YarnConfiguration.RM_SCHEDULER_ADDRESS, CLUSTER.getConfig().get(YarnConfiguration.RM_SCHEDULER_ADDRESS));
        YARN = YarnClient.createYarnClient();
        YARN.init(CLUSTER.getConfig());
        YARN.start();
        FS = HDFSUtil.getInstance().getFileSystem();
        try {
            FS.mkdirs(new Path(LocalConfigUtil.get("spark.eventLog.dir")));
            try (InputStream in = LocalYarn.class.getResourceAsStream("/hive-site.xml");
                 OutputStream out = FS.create(new Path("/user/mapred/config/hive-site.xml"), true)) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String env = "(env='" + ENV + "')";
        sql(ddl("ods", "ods.ods_product_category", "ods.ods_ddjk_cdss_lable", "ods.ods_ouser_u_user_identity")
                + ddl("dim", "dim.dim_product_category") + ddl("dwd", "dwd.dwd_trade_user_first_pay_order_inc")
                // ProductCategory
                + "insert overwrite table ods.ods_product_category partition " + env + " values"
                + " (3, 1, 'C3', 'drugs', '1/3', 'all/drugs', 0), (4, 1, 'C4', 'food', '1/4', 'all/food', 0);"
                // DimDisease
                + "insert overwrite table ods.ods_ddjk_cdss_lable partition " + env + " (lable_code, lable_name,"
                + " lable_libary_code, delte_status) values ('D1', 'flu', '01001', 0), ('S1', 'cough', '01002', 0);"
                + "insert overwrite table ods.ods_ouser_u_user_identity partition " + env + " (user_id, company_id)"
                + " values (500, " + COMPANY + ");"
                // BIUserOrderAttributeIncRedis
                + "insert overwrite table dwd.dwd_trade_user_first_pay_order_inc partition (env='" + ENV + "', dt='2024-03-01')"
                + " (user_id, first_order_code, first_order_time, company_id, channel_code)"
                + " values (500, 'SO1', '2024-03-01 10:00:00', " + COMPANY + ", 'web')");
        post("/spark/uploadJars.do", "env", ENV);
    }

    private LocalYarn() {
    }

    /** Makes sure the cluster is up and the jobs' inputs are loaded (once). */
    static void start() {
    }

    /** Runs the statements (';'-separated) in a local SparkSession on the jobs' metastore, then closes Derby. */
    private static void sql(String statements) {
        SparkSession spark = SparkSession.builder().master("local[1]").appName("tables").config("spark.ui.enabled", "false")
                .config("spark.sql.shuffle.partitions", "1").enableHiveSupport().getOrCreate();
        try {
            for (String statement : statements.split(";")) {
                if (!statement.isBlank()) {
                    spark.sql(statement);
                }
            }
        } finally {
            spark.stop();
            try {
                DriverManager.getConnection("jdbc:derby:;shutdown=true");
            } catch (SQLException down) {
                // Derby answers a shutdown with an exception
            }
        }
    }

    /** The CREATE statements of 001_spark's hive/<file>.sql for the database and the named tables. */
    private static String ddl(String file, String... tables) {
        try (InputStream in = LocalYarn.class.getResourceAsStream("/hive/" + file + ".sql")) {
            StringBuilder wanted = new StringBuilder();
            for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
                String create = statement.trim().toLowerCase();
                boolean wantedTable = false;
                for (String name : tables) {
                    wantedTable |= create.matches("(?s)create table if not exists " + name + "\\b.*");
                }
                if (create.startsWith("create database") || wantedTable) {
                    wanted.append(statement).append(';');
                }
            }
            return wanted.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Posts a JSON body to path and returns the reply. */
    static String postJson(String path, String json) throws IOException {
        URL url = new URL("http://127.0.0.1:" + APP.getEnvironment().getProperty("local.server.port") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Polls /spark/checkJob.do until the job is no longer running (or millis pass) and returns its last state. */
    static JsonObject awaitJob(String jobId, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        JsonObject job;
        do {
            Thread.sleep(1000);
            job = JsonParser.parseString(post("/spark/checkJob.do", "env", ENV, "jobId", jobId)).getAsJsonObject();
        } while ("running".equals(job.get("status").getAsString()) && System.currentTimeMillis() < end);
        return job;
    }

    /**
     * Checks that a finished job ran on YARN as application jobName: a job reported "success" left a succeeded
     * application of that name, a "failed" one names the application, which YARN reports failed.
     */
    static void assertRanOnYarn(JsonObject job, String jobName) throws Exception {
        String status = job.get("status").getAsString();
        if ("success".equals(status)) {
            assertTrue(job.toString(), YARN.getApplications().stream().anyMatch(app -> app.getName().equals(jobName)
                    && app.getFinalApplicationStatus() == FinalApplicationStatus.SUCCEEDED));
        } else {
            assertEquals(job.toString(), "failed", status);
            Matcher id = Pattern.compile("application_\\d+_\\d+").matcher(job.get("message").getAsString());
            assertTrue(job.toString(), id.find());
            ApplicationReport app = YARN.getApplicationReport(ApplicationId.fromString(id.group()));
            assertEquals(jobName, app.getName());
            assertEquals(FinalApplicationStatus.FAILED, app.getFinalApplicationStatus());
        }
    }

    /** The lines of the text files under a folder of the jobs' file system (e.g. a table's partition), fields '|'-joined. */
    static List<String> rows(String folder) throws IOException {
        List<String> rows = new ArrayList<>();
        RemoteIterator<LocatedFileStatus> files = FS.listFiles(new Path(folder), true);
        while (files.hasNext()) {
            Path file = files.next().getPath();
            if (!file.getName().startsWith(".") && !file.getName().startsWith("_")) {
                try (InputStream in = FS.open(file)) {
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        if (!line.isEmpty()) {
                            rows.add(line.replace('\u0001', '|'));
                        }
                    }
                }
            }
        }
        rows.sort(null);
        return rows;
    }
}
