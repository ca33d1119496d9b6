/*
 * Drives JobService directly, with an in-memory EnvConfigService stub assigned to its
 * envConfigService field. The params helper runs setSparkJobParam on a fresh SparkJobConf so tests
 * can read the resources it settles on. The later tests call init before submit and check. The
 * pool test uses the stub's latch to hold four runner threads inside get while 500 more jobs sit
 * in the queue.
 */
package com.calvatro.horse.web.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.common.model.SparkImportJobParams;
import com.calvatro.horse.data.service.EnvConfigService;
import com.calvatro.horse.web.model.SparkImportJobStatus;
import com.calvatro.horse.web.spark.SparkJobConf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * JobService's rules: the Spark resources of a job from env_config's spark_params and spark_class_params, the
 * job map that checkJob reads, and the pool of four runners with a 500-job queue, beyond which the caller runs
 * the job itself. Jobs of an env without uploaded jars fail before they reach YARN, so no YARN is needed here.
 */
public class JobServiceTest {

    /** env_config in memory; get() for env "busy" waits until release counts down. */
    private static class Settings implements EnvConfigService {
        /**
         * Keys take the form env_-1_-1_key, which is the form get looks up.
         */
        final Map<String, String> values = new HashMap<>();
        /**
         * Counted down once by the pool test; until then, each get for env busy blocks for up to
         * two minutes.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Threads that entered get for env busy, meaning runners waiting on the latch.
         * Copy-on-write lists let runner threads add while the test thread reads.
         */
        final List<Thread> busy = new CopyOnWriteArrayList<>();
        /**
         * Threads that read a setting of any other env; the pool test checks that the first of
         * them is the test thread.
         */
        final List<Thread> free = new CopyOnWriteArrayList<>();

        @Override
        public String get(String key, String env) {
            if ("busy".equals(env)) {
                busy.add(Thread.currentThread());
                try {
                    // The wait is timed, so runners left blocked by a failed test resume after two
                    // minutes at most.
                    release.await(2, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                free.add(Thread.currentThread());
            }
            // Returns null when the test put nothing under that key, as the defaults test relies
            // on.
            return values.get(env + "_-1_-1_" + key);
        }

        @Override
        public Map<String, String> getConfigs() {
            return values;
        }

        @Override
        public void reload() {
        }
    }

    /**
     * Stores both settings for env test and, for an import job, hands its params to the conf first
     * so its hive table can serve as the key. Returns the conf as setSparkJobParam left it.
     */
    private static SparkJobConf params(String sparkParams, String classParams, JobStatus job) {
        JobService service = new JobService();
        Settings settings = new Settings();
        settings.values.put("test_-1_-1_spark_params", sparkParams);
        settings.values.put("test_-1_-1_spark_class_params", classParams);
        service.envConfigService = settings;
        job.setEnv("test");
        SparkJobConf conf = new SparkJobConf();
        if (job instanceof SparkImportJobStatus) {
            conf.setParams(((SparkImportJobStatus) job).getParams());
        }
        service.setSparkJobParam(conf, job);
        return conf;
    }

    private static JobStatus job(String jobClass) {
        JobStatus job = new JobStatus("test");
        job.setJobClass(jobClass);
        return job;
    }

    @Test
    public void aClassValueWinsOverTheGlobalOneAndMalformedEntriesAreSkipped() {
        // Trace: executorMemory 5g and executorNum 6 come from the ProductCategory_ entries over
        // the global 3g and 3; driverMemory 2g and cores 3 come from the global list. junk and
        // a=b=c are skipped, and Other_driverMemory=9g belongs to another class.
        SparkJobConf conf = params("executorMemory=3g|driverMemory=2g|executorNum=3|executorCores=3|shufflePartitions=50|junk|a=b=c",
                "ProductCategory_executorMemory=5g|ProductCategory_executorNum=6|ProductCategory_executorMemoryOverhead=1g|Other_driverMemory=9g",
                job("com.calvatro.horse.spark.dim.ProductCategory"));
        assertEquals("5g", conf.getExecutorMemory());
        assertEquals("2g", conf.getDriverMemory());
        assertEquals(6, conf.getExecInstances());
        assertEquals(3, conf.getExecCores());
        assertEquals(Integer.valueOf(50), conf.getSqlShufflePartitions());
        assertEquals("1g", conf.getExecutorMemoryOverhead());
    }

    @Test
    public void withoutSettingsAJobKeepsItsDefaults() {
        SparkJobConf conf = params(null, null, job("com.calvatro.horse.spark.dim.ProductCategory"));
        assertEquals("2g", conf.getExecutorMemory());
        assertEquals("1g", conf.getDriverMemory());
        assertEquals(4, conf.getExecInstances());
        assertEquals(2, conf.getExecCores());
        assertEquals(Integer.valueOf(200), conf.getSqlShufflePartitions());
        assertNull(conf.getExecutorMemoryOverhead());
    }

    @Test
    public void coresOutsideOneToSixAndExecutorsOutsideOneToTenFallBack() {
        // 8 cores and 0 executors are out of range, so both keep the defaults, 2 and 4.
        SparkJobConf conf = params("executorCores=8|executorNum=0", "", job("a.B"));
        assertEquals(2, conf.getExecCores());
        assertEquals(4, conf.getExecInstances());
        // 6 cores and the global 10 executors are at the upper bounds and would be kept.
        // B_executorNum=12 wins as the class value, and being over 10 it falls back to the default
        // 4, not to the global 10.
        conf = params("executorCores=6|executorNum=10", "B_executorNum=12", job("a.B"));
        assertEquals(6, conf.getExecCores());
        assertEquals(4, conf.getExecInstances());
    }

    @Test
    public void anImportIsKeyedByItsHiveTable() {
        SparkImportJobParams importParams = new SparkImportJobParams();
        importParams.setHiveTable("ods.ods_orders");
        SparkImportJobStatus job = new SparkImportJobStatus("test");
        job.setJobClass("com.calvatro.horse.spark.sparksql.SparkLoadData");
        job.setParams(importParams);
        // The import's hive table name outranks its class name, so 7g is used and SparkLoadData's
        // 1g is not.
        SparkJobConf conf = params("", "ods.ods_orders_executorMemory=7g|SparkLoadData_executorMemory=1g", job);
        assertEquals("7g", conf.getExecutorMemory());
    }

    @Test
    public void checkReadsTheJobMapUntilTheJobIsRemoved() throws Exception {
        JobService service = new JobService();
        service.envConfigService = new Settings();
        service.init();
        JobStatus job = job("com.calvatro.horse.spark.dim.ProductCategory");

        // submit returns the same object it was given and keeps it in the map, and check finds it
        // there by env and id.
        assertSame(job, service.submit(job));
        assertSame(job, service.check("test", job.getJobId()));
        service.remove(job.getJobId());
        // After remove, check answers with a new status that carries only the message, with a null
        // status.
        JobStatus unknown = service.check("test", job.getJobId());
        assertEquals(" there is no jobStatus match this id ", unknown.getMessage());
        assertNull(unknown.getStatus());
    }

    @Test
    public void withFourJobsRunningAndFiveHundredQueuedTheCallerRunsTheNextJob() throws Exception {
        JobService service = new JobService();
        Settings settings = new Settings();
        service.envConfigService = settings;
        service.init();
        JobStatus first = null;
        // 504 busy jobs: four are taken by the runners, which block in get, and 500 fill the
        // queue. Each submit still answers running.
        for (int i = 0; i < 504; i++) {
            JobStatus queued = job("com.calvatro.horse.spark.dim.ProductCategory");
            queued.setEnv("busy");
            assertEquals("running", service.submit(queued).getStatus());
            first = first == null ? queued : first;
        }
        long end = System.currentTimeMillis() + 30_000;
        // Polls for up to 30 seconds until all four runners are inside get.
        while (settings.busy.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(4, settings.busy.size());

        // pool and queue full: this job runs here, and it has ended (failed: env "free" has no jars) when submit returns
        JobStatus last = job("com.calvatro.horse.spark.dim.ProductCategory");
        last.setEnv("free");
        // The stub's free list shows which thread read this job's setting, and it must be the test
        // thread itself.
        JobStatus returned = service.submit(last);
        assertSame(Thread.currentThread(), settings.free.get(0));
        assertEquals("failed", returned.getStatus());
        assertTrue(returned.getMessage(), returned.getMessage().contains("NullPointerException"));
        assertNotNull(returned.getEndTime());

        // Releases the blocked runners; they and then the queued jobs run on, so within a minute
        // the first busy job leaves running and ends failed.
        settings.release.countDown();
        end = System.currentTimeMillis() + 60_000;
        while ("running".equals(service.check("busy", first.getJobId()).getStatus()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("failed", service.check("busy", first.getJobId()).getStatus());
    }
}
