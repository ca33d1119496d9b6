/*
 * Triggers Griffin jobs over HTTP and submits, for each one, a Spark export job through JobService
 * carrying the Griffin job id. griffinSubmitJob fetches all active ids from
 * GriffinDataQualityMapper, runs each on a two-thread pool and blocks until all finish. triggerJob
 * does the same for one id on the caller's thread and returns the job id. The Griffin base URL and
 * the per-task pause are read from local config once, while the bean is constructed.
 */
package com.calvatro.horse.web.hive;

import com.google.gson.Gson;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.api.common.HttpClientUtil;
import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.data.dao.clusterinner.GriffinDataQualityMapper;
import com.calvatro.horse.web.service.JobService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GriffinSubmitJob {

    Logger logger = LoggerFactory.getLogger(HiveAnalyzeTable.class);
    public static final String GRIFFIN_JOBCLASS = "com.calvatro.horse.spark.sparksql.SparkExportGriffinData";
    /**
     * Two threads plus the pause after each submit limit the pace. With the default 300000 ms, 5
     * ids need ceil(5/2) = 3 rounds, so at least about 15 minutes.
     */
    static ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(2);
    /**
     * Field initializers run in declaration order, so logger above is already set when these
     * helpers log. Placed above logger, their catch blocks would hit a null logger.
     */
    private String http_url = getGriffinHttpUrl();
    private Long sleepTime = getGriffinJobInterval();
    Gson gson = new Gson();


    @Autowired
    GriffinDataQualityMapper griffinDataQualityMapper;
    @Autowired
    JobService jobService;

    /**
     * 多线程调用griffin服务接口
     */
    public void griffinSubmitJob(final String env, final Integer partitions) {
        List<Long> activeJobs = griffinDataQualityMapper.getAllActiveJob();
        if (CollectionUtils.isNotEmpty(activeJobs)) {
            // Futures are kept only so the loop below can wait for every task.
            List<Future> futures = new ArrayList<Future>(activeJobs.size());
            for (final Long id : activeJobs) {
                futures.add(threadPoolExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        JobStatus jobStatus = null;
                        try {
                            String url = http_url + "/api/v1/jobs/trigger/" + id;
                            // The Griffin trigger is posted before env is checked. A blank env
                            // still triggers Griffin but submits no Spark job.
                            HttpClientUtil.doPost(url, "");

                            if (StringUtils.isBlank(env)) {
                                logger.error(" jobClass is blank || env is blank ");
                            } else {
                                jobStatus = new JobStatus(env);
                                jobStatus.setJobClass(GRIFFIN_JOBCLASS);
                                // The Griffin job id travels to the Spark job in the password
                                // field, as a string.
                                jobStatus.setPassword(id.toString());
                                jobStatus.setSqlShufflePartitions(partitions);
                                jobService.submit(jobStatus);
                            }
                            // The pause keeps the pool thread busy, which is what spaces out the
                            // triggers.
                            Thread.sleep(sleepTime);
                        } catch (Exception e) {
                            // Errors from the POST, the submit or an interrupted sleep end here;
                            // they are marked failed and logged but not rethrown. As a result,
                            // future.get below normally returns without error.
                            if (jobStatus == null) {
                                jobStatus = new JobStatus(e.getMessage());
                            } else {
                                jobStatus.setMessage(e.getMessage());
                            }
                            jobStatus.setStatus("failed");
                            logger.error(e.getMessage(), GsonUtil.getInstance().toJson(jobStatus));
                        }
                    }
                }));
            }
            // Blocks the caller until every task, including its pause, has finished; errors from
            // get are only logged.
            for (Future future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * One-id, synchronous form of a griffinSubmitJob task without the pause. Errors are logged,
     * not thrown, and the method returns jobStatus.getJobId().
     */
    public String triggerJob(String env, final Long jobId, final Integer partitions) {
        JobStatus jobStatus = null;
        try {
            String url = http_url + "/api/v1/jobs/trigger/" + jobId;
            HttpClientUtil.doPost(url, "");
            if (StringUtils.isBlank(env)) {
                logger.error(" jobClass is blank || env is blank ");
            } else {
                jobStatus = new JobStatus(env);
                jobStatus.setJobClass(GRIFFIN_JOBCLASS);
                jobStatus.setPassword(jobId.toString());
                jobStatus.setSqlShufflePartitions(partitions);
                jobService.submit(jobStatus);
            }
        } catch (Exception e) {
            if (jobStatus == null) {
                jobStatus = new JobStatus(e.getMessage());
            } else {
                jobStatus.setMessage(e.getMessage());
            }
            jobStatus.setStatus("failed");
            logger.error(GsonUtil.getInstance().toJson(jobStatus), e);
        }
        // A blank env with no exception leaves jobStatus null, so null is returned.
        return jobStatus == null ? null : jobStatus.getJobId();
    }


    private String getGriffinHttpUrl() {
        String address = "";
        String port = "";
        try {
            address = LocalConfigUtil.get("griffin.server.host", "172.16.2.209");
            port = LocalConfigUtil.get("griffin.server.port", "8090");
        } catch (Exception e) {
            logger.error("获取GriffinHttpUrl异常", e);
        }
        return "http://" + address + ":" + port;
    }


    private Long getGriffinJobInterval() {
        Long jobInterval = 5L;
        try {
            jobInterval = LocalConfigUtil.getLong("griffin.job.interval", 5L);
        } catch (Exception e) {
            logger.error("获取GriffinJobInterval异常", e);
        }
        // The config value counts minutes. The default 5 gives 5 * 60 * 1000 = 300000 ms, which is
        // also used when the lookup throws.
        return jobInterval * 60 * 1000;
    }
}
