/*
 * Starts two streaming Spark jobs on YARN from this host. For each job class it builds a
 * SparkJobConf with executor cores and instances from local config and lets JobService fill in the
 * rest. It then kills every RUNNING or ACCEPTED application whose name equals the derived job
 * name, and submits without waiting. The name embeds the local IP, so a node replaces its own
 * earlier copies rather than stacking duplicates.
 */
package com.calvatro.horse.web.spark;

import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.common.util.NetUtil;
import com.calvatro.horse.web.service.JobService;

import java.util.List;

import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RealTimeJobScheduler {

    @Autowired
    JobService jobService;
    static Logger logger = LoggerFactory.getLogger(RealTimeJobScheduler.class);
    static final String REAL_TIME_PREFIX = "RealTime_";

    // 提交实时job，已在运行的同名job会先被kill再重新提交
    public synchronized void schedulerRealTimeJob() {
        // 订单流数据实时汇总
        submitRealTimeJob("com.calvatro.horse.spark.realtime.order.OrderRealTimeStreaming");
        // 用户行为流数据实时汇总
        submitRealTimeJob("com.calvatro.horse.spark.realtime.behavior.BehaviorRealTimeStreaming");
    }

    public void submitRealTimeJob(String jobClass) {
        try {

            // The JobStatus is built only to be handed to setSparkJobParam together with the conf.
            JobStatus jobStatus = new JobStatus();
            jobStatus.setEnv("real_time");
            SparkJobConf jobConf= new SparkJobConf();

            // With the keys absent this asks for 1 core per executor and 2 executors.
            jobConf.setExecCores(LocalConfigUtil.getInt("streaming.exec.cores", 1));
            jobConf.setEnv("real_time");
            jobConf.setExecInstances(LocalConfigUtil.getInt("streaming.exec.instances", 2));
            this.jobService.setSparkJobParam(jobConf, jobStatus);

            // Example: for ...order.OrderRealTimeStreaming on a host with IP <ip> the name is
            // "RealTime_<ip>_OrderRealTimeStreaming".
            String jobName = REAL_TIME_PREFIX + NetUtil.getLocalIP() + "_" + jobClass.substring(jobClass.lastIndexOf(".") + 1);
            List<ApplicationReport> runningApplications = SparkUtil.getRunningApplications();
            for (ApplicationReport application : runningApplications) {
                if (application.getName().equals(jobName)) {
                    SparkUtil.killJob(application.getApplicationId());
                    logger.info("kill job when initial, job name:" + application.getName() + ", job id:" + application.getApplicationId().toString());
                }
            }

            // false means return once YARN has the application, instead of blocking this thread
            // for the lifetime of a streaming job.
            SparkUtil.submitJob(jobName, jobClass, jobConf, false);
            logger.info("real time job start success, jobName:" + jobName);
        } catch (Exception e) {
            // Caught per job class, so a failure for the order job still lets the behavior job be
            // submitted.
            logger.error("Start real time job error!", e);
        }
    }

}
