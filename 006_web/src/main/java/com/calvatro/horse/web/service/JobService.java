/*
 * Runs Spark jobs in the background on a fixed pool of four threads and keeps each job's status
 * object in an in-memory map keyed by job id. submit() registers the status, marks it running and
 * hands a JobRunner to the pool. The runner builds a SparkJobConf from the status and its subtype
 * fields, applies per-environment Spark tuning through setSparkJobParam, adds local and
 * environment configs and submits the job. It then writes the final status, message and end time
 * onto the same object that check() returns. init() must run first, because it creates the pool
 * and the Redis helper that cleanRedisKey uses; successful CRM jobs also post a status message to
 * horse-core.
 */
package com.calvatro.horse.web.service;

import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.common.util.HttpClientUtil;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.common.util.RedisUtil;
import com.calvatro.horse.data.service.EnvConfigService;
import com.calvatro.horse.model.crm.MarketUserProfileSearchRequest;
import com.calvatro.horse.model.realTime.MKTMessage;
import com.calvatro.horse.spark.common.DateUtil;
import com.calvatro.horse.store.hdfs.HDFSUtil;
import com.calvatro.horse.web.model.SparkAddColsJobStatus;
import com.calvatro.horse.web.model.SparkCRMJobStatus;
import com.calvatro.horse.web.model.SparkExportJobStatus;
import com.calvatro.horse.web.model.SparkImportJobStatus;
import com.calvatro.horse.web.model.SparkProductMatchStatus;
import com.calvatro.horse.web.model.SparkRedisJobStatus;
import com.calvatro.horse.web.spark.SparkJobConf;
import com.calvatro.horse.web.spark.SparkUtil;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPoolConfig;

@Service
public class JobService {

    static Logger logger = LoggerFactory.getLogger(JobService.class);
    /**
     * Synchronized because submit, check and remove run on request threads while runners hold
     * their own references; the runners never remove entries, so finished jobs stay visible to
     * check() until remove() is called.
     */
    Map<String,JobStatus> jobMap = Collections.synchronizedMap(new HashMap<String,JobStatus>());
    /**
     * Read and written only inside synchronized init(), so a second init() call returns at once
     * and no second pool is built.
     */
    private volatile boolean hasInit = false;
    /**
     * Core and max sizes are equal, so the pool stays at four threads; with default
     * ThreadPoolExecutor settings, KEEP_ALIVE does not retire core threads.
     */
    private static final int CORE_POOL = 4;
    private static final int MAX_POOL = 4;
    private static final int KEEP_ALIVE = 60;
    /**
     * Bounds the executor's work queue to 500 waiting jobs.
     */
    private static final int QUEUE_SIZE = 500;

    LinkedBlockingQueue<JobStatus> jobQueue;
    private ExecutorService jobPool;
    final static String REDIS_CONFIG_FILE = "redis.properties";

    private RedisUtil redisUtil;

    @Autowired
    EnvConfigService envConfigService;

    @PostConstruct
    public synchronized void init() {
        if (hasInit) {
            return;
        }

        jobQueue = new LinkedBlockingQueue<JobStatus>(QUEUE_SIZE);
        // When all four threads are busy and 500 jobs are waiting, CallerRunsPolicy runs the next
        // job on the thread that called submit(), so that call blocks until the Spark job ends
        // instead of being rejected.
        jobPool = new ThreadPoolExecutor(CORE_POOL, MAX_POOL, KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue(QUEUE_SIZE), new ThreadPoolExecutor.CallerRunsPolicy());
        hasInit = true;
        // redisUtil stays null until this line, so cleanRedisKey and getRedisUtil depend on init()
        // having run.
        initRedis();
    }

    private void initRedis() {
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        // Pool limits come from local config with defaults: up to 100 connections, 30 idle and a
        // 200 ms wait to borrow one.
        jedisPoolConfig.setMaxTotal(LocalConfigUtil.getInt("redis_max",100));
        jedisPoolConfig.setMaxIdle(LocalConfigUtil.getInt("redis_idle",30));
        jedisPoolConfig.setMaxWaitMillis(LocalConfigUtil.getInt("redis_maxWait",200));
        // Each connection is checked when it is borrowed, so a dropped connection is not handed to
        // a caller.
        jedisPoolConfig.setTestOnBorrow(true);
        String ip = LocalConfigUtil.get("redis_ip","192.168.10.113");
        int port = LocalConfigUtil.getInt("redis_port",6379);
        // Defaults are 2000 ms to connect and 10000 ms for socket reads.
        int connection_timeout = LocalConfigUtil.getInt("redis_connection_timeout",2000);
        int so_timeout = LocalConfigUtil.getInt("redis_socket_timeout",10000);
        String password = LocalConfigUtil.get("redis_password","");
        redisUtil = new RedisUtil(jedisPoolConfig, ip, port, connection_timeout,so_timeout,password);
        logger.info("end init redis ---------------------------------------------------");
    }


    /**
     * Returns the caller's own object, which the runner later updates in place, so polling it or
     * check() shows the outcome.
     */
    public JobStatus submit(JobStatus status) throws Exception {

        // The job is registered before it is queued so that check() can find it by id; a duplicate
        // id replaces the earlier entry.
        jobMap.put(status.getJobId(), status);
        // Set before queuing, so the runner's final status stands, also when CallerRunsPolicy runs
        // the job on the calling thread.
        status.setStatus("running");
        // The returned Future is not kept, because the runner records any failure on the status
        // object itself.
        jobPool.submit(new JobRunner(status));

        return status;
    }

    /**
     * For an unknown id it builds a JobStatus from env and a fixed text; this object is never
     * stored in jobMap.
     */
    public JobStatus check(String env, String id) {
        JobStatus jobStatus = jobMap.get(id);
        if( jobStatus == null ) {
            jobStatus = new JobStatus(env, " there is no jobStatus match this id ");
        }
        return jobStatus;
    }

    /**
     * Only drops the map entry; a job that is still running continues and updates its own object.
     */
    public void remove(String id) {
        jobMap.remove(id);
    }

    /**
     * Runs synchronously on the caller's thread, not through the pool. It copies the local jar set
     * into a new directory named by env and DateUtil.now(), then calls deleteChildrenPath on the
     * env directory with 3. Synchronized so that two uploads do not interleave; any exception
     * reaches the caller and leaves the status unchanged.
     */
    public synchronized void uploadJars(JobStatus jobStatus) throws Exception{
        String pathStr = "/user/mapred/spark-lib/horse-core/" + jobStatus.getEnv() + "/" + DateUtil.now();
        Path path = new Path(pathStr);
        // mkdirs only when the directory is missing, so a repeat upload in the same time slot
        // reuses it.
        if(!HDFSUtil.getInstance().getFileSystem().exists(path)){
            HDFSUtil.getInstance().getFileSystem().mkdirs(path);
        }
        // An empty array is passed, so only the jars SparkUtil gathers on its own are uploaded.
        Set<String> jars = SparkUtil.getJarPathSet(new String[0]);
        for(String jar : jars){
            HDFSUtil.getInstance().copyFromLocal(false,jar,pathStr);
        }
        HDFSUtil.getInstance().deleteChildrenPath("/user/mapred/spark-lib/horse-core/" + jobStatus.getEnv(),3);
        jobStatus.setStatus("success");
        jobStatus.setEndTime(new Date());
    }

    /**
     * 清库
     * @param jobStatus
     */
    public void cleanRedisKey(JobStatus jobStatus) {
        // Here the env field holds a comma-separated list of Redis keys or patterns, not an
        // environment name.
        String key = jobStatus.getEnv();
        String[] keyStr = key.split(",");
        if(null == keyStr || keyStr.length<=0){

        }else {
            Set<String> keySet = new HashSet<String>();
            // Example: "a,b*, ,c" cleans "b*" by itself as a pattern, skips the blank entry, then
            // cleans "a" and "c" together in one batch call.
            for(String k:keyStr) {
                if(StringUtils.isNotBlank(k)) {
                    if(k.contains("*")) {
                        redisUtil.batchClean(k);
                    }else {
                        // The set merges duplicates, so "a,a" cleans "a" once.
                        keySet.add(k);
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(keySet)) {
                redisUtil.batchClean(keySet);
            }
        }
        // Reached only when both batch calls return; a Redis exception propagates and leaves the
        // status untouched.
        jobStatus.setStatus("success");
        jobStatus.setEndTime(new Date());
    }

    /**
     * Inner class, so it uses the outer envConfigService, setCRMParams, setSparkJobParam and
     * sendMKTMessage.
     */
    private class JobRunner implements Runnable {

        private final JobStatus jobStatus;

        public JobRunner(JobStatus jobStatus) {
            this.jobStatus = jobStatus;
        }

        @Override
        public void run() {
            // Stays "success" unless the catch below runs; message stays empty on success.
            String status = "success";
            String message ="";
            try {
                // Fields shared by all job types are copied first, whatever the subtype.
                SparkJobConf jobConf = new SparkJobConf();
                jobConf.setEnv(jobStatus.getEnv());
                jobConf.setStartDate(jobStatus.getStartDate());
                jobConf.setEndDate(jobStatus.getEndDate());
                jobConf.setJdbcUrl(jobStatus.getJdbcUrl());
                jobConf.setUsername(jobStatus.getUsername());
                jobConf.setPassword(jobStatus.getPassword());
                jobConf.setMongoUrl(jobStatus.getMongoUrl());
                jobConf.setEsNodes(jobStatus.getEsNodes());
                jobConf.setEsPort(jobStatus.getEsPort());
                jobConf.setEsUser(jobStatus.getEsUser());
                jobConf.setEsPass(jobStatus.getEsPass());
                jobConf.setDataQualityRule(jobStatus.getDataQualityRule());
                jobConf.setDataQualityTableInfo(jobStatus.getDataQualityTableInfo());
                jobConf.setDataQualityJobId(jobStatus.getDataQualityJobId());
                jobConf.setDataQualityJobName(jobStatus.getDataQualityJobName());
                jobConf.setDataQualityBatchId(jobStatus.getDataQualityBatchId());
                // companyId is a nullable Long, so it is unboxed only when present, which avoids a
                // NullPointerException.
                if(null!=jobStatus.getCompanyId()) {
                    jobConf.setCompanyId(jobStatus.getCompanyId().intValue());
                }
                // The subtype checks are separate ifs, not else-ifs. Import params set here are
                // read later by setSparkJobParam for SparkLoadData jobs, so they must be set
                // before that call.
                if (jobStatus instanceof SparkImportJobStatus) {
                    jobConf.setParams(((SparkImportJobStatus)jobStatus).getParams());
                }
                if (jobStatus instanceof SparkExportJobStatus) {
                    jobConf.setExportParams(((SparkExportJobStatus)jobStatus).getParams());
                }
                if(jobStatus instanceof SparkRedisJobStatus) {
                    jobConf.setRedisUrl(((SparkRedisJobStatus)jobStatus).getRedisUrl());
                    jobConf.setRedisPort(((SparkRedisJobStatus)jobStatus).getRedisPort());
                    jobConf.setRedisPassword(((SparkRedisJobStatus)jobStatus).getRedisPassword());
                }
                if(jobStatus instanceof SparkAddColsJobStatus) {
                    jobConf.setAddColsParams(((SparkAddColsJobStatus)jobStatus).getParams());

                }
                if(jobStatus instanceof SparkCRMJobStatus){
                    // Runs after the ES and Mongo fields were copied from the status, so non-blank
                    // crm_calc_params values for the env replace them.
                    setCRMParams(jobConf,jobStatus);
                    jobConf.setMarketUserProfileSearchRequest(((SparkCRMJobStatus)jobStatus).getRequest());
                }

                if(jobStatus instanceof SparkProductMatchStatus){
                    jobConf.setProductJobMessage(((SparkProductMatchStatus)jobStatus).getProductJobMessage());
                }

                //动态设置spark作业的配置参数
                setSparkJobParam(jobConf,jobStatus);

                jobConf.addConfigs(LocalConfigUtil.getMap());

                jobConf.addConfigs(envConfigService.getConfigs());

                // Any Throwable from building the config or submitting the job is caught below and
                // marks the job failed.
                SparkUtil.submitJob(jobStatus.getJobName(), jobStatus.getJobClass(), jobConf, true);

            } catch(Throwable e) {
                // Catching Throwable means even Errors mark the job failed and put the exception
                // text in message, not only Exceptions.
                status = "failed";
                logger.error("ExecuteException job:" + jobStatus.getJobId(), e);
                message = (e.getMessage() == null) ? e.toString() : e.toString();
            }finally {
                if (jobStatus == null) {
                    logger.error("Job Fetcher caught null ");
                } else {
                    // Updates this runner's own status object, which stays valid even if remove()
                    // ran for this id or the id was submitted again.
                    jobStatus.setStatus(status);
                    jobStatus.setMessage(message);
                    jobStatus.setEndTime(new Date());

                    //CRM作业成功后通知horse-core
                    if(jobStatus instanceof SparkCRMJobStatus && status.equalsIgnoreCase("success")) {
                        MarketUserProfileSearchRequest request =  ((SparkCRMJobStatus) jobStatus).getRequest();
                        // Ids and env come from the CRM request, not from the status, so the
                        // request must be set on a SparkCRMJobStatus.
                        Long runId = request.getRunId();
                        Long nodeId = request.getNodeId();
                        Long companyId = request.getCompanyId();
                        String env = request.getEnv();
                        sendMKTMessage(runId, nodeId,companyId,1,env);
                    }


                }
            }
        }
    }

    /**
     * 向horse-core发送营销作业状态消息
     * @param runId
     * @param nodeId
     * @param companyId
     * @param status
     * @param env
     */
    private void sendMKTMessage(Long runId, Long nodeId, Long companyId, Integer status,String env) {
        // horse-core's base URL is looked up per environment under horse_core_url.
        String horseCoreUrl = envConfigService.get("horse_core_url",env);
        MKTMessage mktMessage = new MKTMessage(runId,nodeId,companyId,status);
        // The message is sent as a form-style body, "message=" followed by the MKTMessage as JSON.
        HttpClientUtil.getInstance().post(horseCoreUrl+"/horse-core/CRMNode/sendMarketSaleSearchJobStatus.do","message="+GsonUtil.getInstance().toJson(mktMessage));

    }

    /**
     * 将String参数转换为键值对
     */
    private HashMap<String,String> paramsToMap(String spark_params){
        // Example: "driverMemory=4g|SumClass_executorNum=6|bad|a=b=c" gives {driverMemory=4g,
        // SumClass_executorNum=6}. "bad" and "a=b=c" are dropped because they split into one and
        // three parts. A repeated key keeps its last value, and null gives an empty map.
        HashMap<String,String> paramsMap = new HashMap<>();
        if(spark_params == null)
            return paramsMap;
        String[] split = spark_params.split("\\|");
        for(String s : split){
            String[] strArr = s.split("=");
            if(strArr.length == 2){
                paramsMap.put(strArr[0],strArr[1]);
            }
        }
        return paramsMap;
    }

    /**
     * 将CRM计算需要的参数加入到SparkJobConf对象中
     */
    public void setCRMParams(SparkJobConf jobConf,JobStatus jobStatus){
        //crm支持的外部参数，es和mongo
        String crm_calc_params = envConfigService.get("crm_calc_params",jobStatus.getEnv());
        // A missing crm_calc_params gives an empty map, so every check below fails and jobConf
        // keeps the values copied from the status.
        HashMap<String,String> crmCalcParamsMap = paramsToMap(crm_calc_params);
        String es_nodes_key = "es_nodes";
        String es_port_key = "es_port";
        String es_user_key = "es_user";
        String es_pass_key = "es_pass";
        String mongodb_url_key = "mongodb_url";
        // Only non-blank values override, so "es_nodes=" or a missing key leaves the existing
        // value.
        if(StringUtils.isNotBlank(crmCalcParamsMap.get(es_nodes_key))){
            jobConf.setEsNodes(crmCalcParamsMap.get(es_nodes_key));
        }
        if(StringUtils.isNotBlank(crmCalcParamsMap.get(es_port_key))){
            jobConf.setEsPort(crmCalcParamsMap.get(es_port_key));
        }
        if(StringUtils.isNotBlank(crmCalcParamsMap.get(es_user_key))){
            jobConf.setEsUser(crmCalcParamsMap.get(es_user_key));
        }
        if(StringUtils.isNotBlank(crmCalcParamsMap.get(es_pass_key))){
            jobConf.setEsPass(crmCalcParamsMap.get(es_pass_key));
        }
        if(StringUtils.isNotBlank(crmCalcParamsMap.get(mongodb_url_key))){
            jobConf.setMongoUrl(crmCalcParamsMap.get(mongodb_url_key));
        }
    }

    /**
     * 动态设置spark作业的参数，具体由jobClass决定
     * @param jobConf
     * @param jobStatus
     */
    public void setSparkJobParam(SparkJobConf jobConf,JobStatus jobStatus){
        //spark_params类型：  全局默认配置   spark_class_params类型：  确定作业默认配置（只对确定作业有作用，例如只对SumClass有影响）
        String spark_params = envConfigService.get("spark_params",jobStatus.getEnv());
        // Both strings use paramsToMap's "key=value|key=value" format; class-level keys carry the
        // job's short class name as a prefix.
        String spark_class_params = envConfigService.get("spark_class_params",jobStatus.getEnv());
        //例子：driverMemory=**(默认所有spark作业都是该配置)  SumClass_driverMemory=**(只对SumClass作业有作用)，多个参数以|分隔
        HashMap<String,String> sparkParamsMap = paramsToMap(spark_params);
        HashMap<String,String> sparkClassParamsMap = paramsToMap(spark_class_params);

        //得到当前作业的简要名称
        String className = "";
        // Takes the last dotted segment, for example "com.x.SumClass" becomes "SumClass". A blank
        // jobClass leaves className empty, so class keys read "_executorMemory" and so on.
        if(StringUtils.isNotBlank(jobStatus.getJobClass())){
            String[] classSplit = jobStatus.getJobClass().split("\\.");
            className = classSplit[classSplit.length-1];
        }
        // SparkLoadData jobs use their import params' hive table name as the prefix, so this needs
        // jobConf.getParams() set from a SparkImportJobStatus.
        if(className.equals("SparkLoadData")){
            className = jobConf.getParams().getHiveTable();
        }

        String executorMemoryClass = className+"_executorMemory";
        String executorMemorykey = "executorMemory";
        String executorCoresClass = className+"_executorCores";
        String executorCoreskey = "executorCores";
        String executorNumClass = className+"_executorNum";
        String executorNumkey = "executorNum";
        String executorMemoryOverheadClass = className+"_executorMemoryOverhead";
        String executorMemoryOverheadkey = "executorMemoryOverhead";
        String driverMemoryClass = className+"_driverMemory";
        String driverMemorykey = "driverMemory";
        String shufflePartitionsClass = className+"_shufflePartitions";
        String shufflePartitionskey = "shufflePartitions";
        //若两边都配置的话，以确定类型的配置为主！！！
        //若参数为空，则使用jobConf中原有的参数
        String executorMemory = jobConf.getExecutorMemory();
        // Precedence for each setting: jobConf's existing value, then the global spark_params
        // value, then the class-specific one, each applied only when non-blank.
        if(StringUtils.isNotBlank(sparkParamsMap.get(executorMemorykey))){
            executorMemory = sparkParamsMap.get(executorMemorykey);
        }
        // Example: with global "executorMemory=4g" and "SumClass_executorMemory=8g", a SumClass
        // job gets 8g and any other job gets 4g.
        if(StringUtils.isNotBlank(sparkClassParamsMap.get(executorMemoryClass))){
            executorMemory = sparkClassParamsMap.get(executorMemoryClass);
        }
        jobConf.setExecutorMemory(executorMemory);  //executor内存的堆内内存

        int executorCores = jobConf.getExecCores();
        if(StringUtils.isNotBlank(sparkParamsMap.get(executorCoreskey))){
            // parseInt throws NumberFormatException on a non-numeric value; it propagates to
            // JobRunner.run and the job is marked failed.
            executorCores = Integer.parseInt(sparkParamsMap.get(executorCoreskey));
        }
        if(StringUtils.isNotBlank(sparkClassParamsMap.get(executorCoresClass))){
            executorCores = Integer.parseInt(sparkClassParamsMap.get(executorCoresClass));
        }
        // Cores outside 1 to 6 are reset to 2, whether they came from config or jobConf's default.
        // For example, a configured 8 or an unset 0 both become 2.
        if (executorCores <= 0 || executorCores >6 ){
            executorCores = 2;
        }
        jobConf.setExecCores(executorCores);  //每个executor的cup核数

        int execInstances = jobConf.getExecInstances();
        if(StringUtils.isNotBlank(sparkParamsMap.get(executorNumkey))){
            execInstances = Integer.parseInt(sparkParamsMap.get(executorNumkey));
        }
        if(StringUtils.isNotBlank(sparkClassParamsMap.get(executorNumClass))){
            execInstances = Integer.parseInt(sparkClassParamsMap.get(executorNumClass));
        }
        // Executor counts outside 1 to 10 are reset to 4, so "executorNum=12" runs with 4.
        if(execInstances <= 0 || execInstances > 10){
            execInstances = 4;
        }
        jobConf.setExecInstances(execInstances);  //总共executor的数量

        String executorMemoryOverhead = jobConf.getExecutorMemoryOverhead();
        if(StringUtils.isNotBlank(sparkParamsMap.get(executorMemoryOverheadkey))){
            executorMemoryOverhead = sparkParamsMap.get(executorMemoryOverheadkey);
        }
        if(StringUtils.isNotBlank(sparkClassParamsMap.get(executorMemoryOverheadClass))){
            executorMemoryOverhead = sparkClassParamsMap.get(executorMemoryOverheadClass);
        }
        // Memory strings are passed through as written, with no format or range check.
        jobConf.setExecutorMemoryOverhead(executorMemoryOverhead);

        String driverMemory = jobConf.getDriverMemory();
        if(StringUtils.isNotBlank(sparkParamsMap.get(driverMemorykey))){
            driverMemory = sparkParamsMap.get(driverMemorykey);
        }
        if(StringUtils.isNotBlank(sparkClassParamsMap.get(driverMemoryClass))){
            driverMemory = sparkClassParamsMap.get(driverMemoryClass);
        }
        jobConf.setDriverMemory(driverMemory);   //driver的内存

        int shufflePartitions = jobConf.getSqlShufflePartitions();
        if(StringUtils.isNotBlank(sparkParamsMap.get(shufflePartitionskey))){
            shufflePartitions = Integer.parseInt(sparkParamsMap.get(shufflePartitionskey));
        }
        if(StringUtils.isNotBlank(sparkClassParamsMap.get(shufflePartitionsClass))){
            shufflePartitions = Integer.parseInt(sparkClassParamsMap.get(shufflePartitionsClass));
        }
        // Shuffle partitions have no range check, so a zero or negative value from config is set
        // as given.
        jobConf.setSqlShufflePartitions(shufflePartitions);  //reduce task的数量-->分区数量

    }

    /**
     * Returns null if init() has not run.
     */
    public RedisUtil getRedisUtil() {
        return redisUtil;
    }


    /**
     * Built without Spring, so init() does not run and envConfigService stays null; uploadJars
     * uses neither of these, only HDFS and SparkUtil.
     */
    public static void main(String[] args) throws Exception{
        JobService jobService = new JobService();
        jobService.uploadJars(new JobStatus("prod_branch"));
    }
}
