/*
 * Submits data-quality Spark jobs through JobService and reports each job's outcome to the core
 * service over HTTP. Both entry points build the job with setJobStatus and poll JobService.check
 * every ten seconds while the status is "running". They then post a QualityJobMessage through
 * sendQualityJobMessage. submitJob does submission and polling on a two-thread pool and returns at
 * once. triggerJob submits on the caller's thread so it can return the job id, then polls on a
 * cached pool. The static pools and Gson are shared by every instance of the bean.
 */
package com.calvatro.horse.web.dataQuality;

import com.google.gson.Gson;
import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.common.util.HttpClientUtil;
import com.calvatro.horse.data.service.EnvConfigService;
import com.calvatro.horse.model.dataQuality.DataQualityDTO;
import com.calvatro.horse.model.dataQuality.QualityJobMessage;
import com.calvatro.horse.web.hive.HiveAnalyzeTable;
import com.calvatro.horse.web.service.JobService;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataQualitySubmitJob {

    Logger logger = LoggerFactory.getLogger(HiveAnalyzeTable.class);
    /**
     * Job class set on every JobStatus built by setJobStatus, naming the Spark class JobService is
     * asked to run.
     */
    public static final String DATA_QUALITY_JOBCLASS = "com.calvatro.horse.spark.sparksql.SparkExportDataQuality";
    /**
     * At most two submitJob tasks run at once and later ones queue. Each task holds its thread for
     * the whole polling time, so two long jobs delay all others.
     */
    static ExecutorService submitPoolExecutor = Executors.newFixedThreadPool(2);
    /**
     * A cached pool adds threads as needed, so triggerJob pollers never wait behind one another.
     */
    static ExecutorService triggerPoolExecutor = Executors.newCachedThreadPool();
    static Gson gson = new Gson();

    @Autowired
    JobService jobService;
    @Autowired
    EnvConfigService envConfigService;

    /**
     * 提交执行数据质量作业
     *
     * @param dataQualityDTO
     */
    public void submitJob(final DataQualityDTO dataQualityDTO) {

        // All work runs on the pool, so the caller gets no result or exception. The outcome is
        // visible only through the message posted at the end.
        submitPoolExecutor.submit(new Runnable() {
            @Override
            public void run() {
                String env = dataQualityDTO.getEnv();
                Long companyId = dataQualityDTO.getCompanyId();
                // Taken when the task starts, not when submitJob was called, so time spent queued
                // in the pool is not counted.
                Date startTime = new Date();
                JobStatus jobStatus = null;
                try {
                    if (StringUtils.isBlank(env)) {
                        logger.error(" jobClass is blank || env is blank ");
                    } else {
                        // Serializing rule and table info can throw UnsupportedEncodingException,
                        // which lands in the catch below with jobStatus still null.
                        jobStatus = setJobStatus(dataQualityDTO);
                        jobService.submit(jobStatus);
                    }
                    // 轮询作业状态直到不再运行
                    while (jobStatus.getStatus().equals("running")) {
                        // 10 * 1000 ms gives ten seconds between checks. Each check replaces
                        // jobStatus, and its jobId feeds the next check.
                        Thread.sleep(10 * 1000);
                        jobStatus = jobService.check(env, jobStatus.getJobId());
                    }
                } catch (Exception e) {
                    // A failure before setJobStatus returns leaves jobStatus null, so one is built
                    // around the exception message. Either way the status is forced to "failed" so
                    // the branch below reports a failure.
                    if (jobStatus == null) {
                        jobStatus = new JobStatus(e.getMessage());
                    } else {
                        jobStatus.setMessage(e.getMessage());
                    }
                    jobStatus.setStatus("failed");
                    logger.error("{} {}", e.getMessage(), GsonUtil.getInstance().toJson(jobStatus), e);
                }
                Date endTime = new Date();
                // Only the exact status "failed" is reported with status 0; any other final status
                // is sent as 1. The fifth argument is 1 here, while triggerJob always passes 0.
                if (jobStatus.getStatus().equals("failed")) {
                    sendQualityJobMessage(dataQualityDTO.getDataQualityJobName(),
                            dataQualityDTO.getDataQualityBatchId(),dataQualityDTO.getDataQualityJobId(), 0, 1, startTime, endTime, env,companyId);
                } else {
                    sendQualityJobMessage(dataQualityDTO.getDataQualityJobName(), dataQualityDTO.getDataQualityBatchId(),dataQualityDTO.getDataQualityJobId(),1, 1, startTime, endTime, env,companyId);
                }
            }
        });
    }

    /**
     * @Description: 通过接口触发数据质量作业, 返回值为 JobId,
     */
    public String triggerJob(final DataQualityDTO dataQualityDTO) {
        String env = dataQualityDTO.getEnv();
        Long companyId = dataQualityDTO.getCompanyId();
        Date startTime = new Date();
        JobStatus jobStatus = null;
        try {
            // Blank env returns null after a log line; no job is submitted and no message is sent.
            if (StringUtils.isBlank(env)) {
                logger.error(" jobClass is blank || env is blank ");
                return null;
            } else {
                // Submitting on the caller's thread means a submit failure is known here. It
                // returns null without starting a poller or posting a message.
                jobStatus = setJobStatus(dataQualityDTO);
                jobService.submit(jobStatus);
            }
        } catch (Exception e) {
            if (jobStatus == null) {
                jobStatus = new JobStatus(e.getMessage());
            } else {
                jobStatus.setMessage(e.getMessage());
            }
            jobStatus.setStatus("failed");
            logger.error(" 触发数据质量任务提交失败 " + GsonUtil.getInstance().toJson(jobStatus), e);
            return null;
        }
        // Final copy so the anonymous Runnable can read it. env, companyId and startTime are
        // effectively final for the same reason.
        final String jobId = jobStatus.getJobId();
        triggerPoolExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The first check is made immediately. submitJob instead starts from the
                    // status object it submitted.
                    JobStatus check = jobService.check(env, jobId);
                    while (check.getStatus().equals("running")) {
                        Thread.sleep(10 * 1000);
                        check = jobService.check(env, jobId);
                    }
                    Date endTime = new Date();
                     if (check.getStatus().equals("failed")) {
                        sendQualityJobMessage(dataQualityDTO.getDataQualityJobName(), dataQualityDTO.getDataQualityBatchId(), dataQualityDTO.getDataQualityJobId(), 0, 0, startTime, endTime, env,companyId);
                    } else {
                        sendQualityJobMessage(dataQualityDTO.getDataQualityJobName(), dataQualityDTO.getDataQualityBatchId(), dataQualityDTO.getDataQualityJobId(), 1, 0, startTime, endTime, env,companyId);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends polling with only this log line, and no status message is
                    // posted.
                    logger.error(" 触发数据质量任务OMQ消息发送失败 ");
                } catch (RuntimeException e) {
                    // A RuntimeException from check or from posting is reported as failed (status
                    // 0), with the current time as end time.
                    logger.error(" 触发数据质量任务状态轮询失败 ", e);
                    sendQualityJobMessage(dataQualityDTO.getDataQualityJobName(), dataQualityDTO.getDataQualityBatchId(), dataQualityDTO.getDataQualityJobId(), 0, 0, startTime, new Date(), env,companyId);
                }

            }
        });
        return jobId;
    }


    /**
     * @Description 作业执行结果发送
     */
    private void sendQualityJobMessage(String jobName, String batchId, Long jobId, Integer status, Integer jobType, Date startTime, Date endTime, String env, Long companyId) {
        //直连url
        String horseCoreUrl = envConfigService.get("horse_core_url", env);
        // The target is the env's horse_core_url plus a fixed path. The body is "message="
        // followed directly by the Gson JSON of the message.
        QualityJobMessage qualityJobMessage = new QualityJobMessage(jobName, batchId,jobId, status, jobType, startTime, endTime, companyId);
        HttpClientUtil.getInstance().post(horseCoreUrl +"/horse-core/quality/sendDataQualityJobStatus.do",
                "message=" + GsonUtil.getInstance().toJson(qualityJobMessage));
    }


    /**
     * 根据数据质量参数构建待提交的作业
     */
    private JobStatus setJobStatus(DataQualityDTO dataQualityDTO) throws UnsupportedEncodingException {
        // Rule and table info travel on the job as UTF-8 bytes of their Gson JSON, not as objects.
        byte[] ruleBytes = gson.toJson(dataQualityDTO.getDataQualityRule()).getBytes("UTF-8");
        byte[] tableInfoBytes = gson.toJson(dataQualityDTO.getDataQualityTableInfo()).getBytes("UTF-8");
        JobStatus jobStatus = new JobStatus(dataQualityDTO.getEnv());
        jobStatus.setJobClass(DATA_QUALITY_JOBCLASS);
        jobStatus.setDataQualityRule(ruleBytes);
        jobStatus.setDataQualityTableInfo(tableInfoBytes);
        jobStatus.setDataQualityJobId(dataQualityDTO.getDataQualityJobId());
        jobStatus.setDataQualityJobName(dataQualityDTO.getDataQualityJobName());
        jobStatus.setDataQualityBatchId(dataQualityDTO.getDataQualityBatchId());
        jobStatus.setCompanyId(dataQualityDTO.getCompanyId());
        return jobStatus;
    }

}
