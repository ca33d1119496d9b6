/*
 * Exposes HTTP endpoints under /spark that build a job-status object from request parameters or a
 * JSON payload, hand it to JobService to submit a Spark job, and return that status as JSON. Other
 * endpoints compose an SQL statement into a DataSourceConfig and run it through BaseDaoService via
 * execute, which first rejects configs lacking env, JDBC URL, credentials or SQL. The AutoConf
 * endpoints gather connection settings from data sources looked up by code, replace them with
 * values parsed from the env config string, and then call the plain submit methods directly.
 * Submit failures are mostly caught and reported as a "failed" status carrying the exception
 * message.
 */
package com.calvatro.horse.web.controller;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calvatro.common.utils.date.DateUtils;
import com.calvatro.horse.common.model.DataSourceConfig;
import com.calvatro.horse.common.model.JobStatus;
import com.calvatro.horse.common.model.SparkAddColsJobParams;
import com.calvatro.horse.common.model.SparkExportJobParams;
import com.calvatro.horse.common.model.SparkImportJobParams;
import com.calvatro.horse.common.model.SparkJobAutoConfDTO;
import com.calvatro.horse.common.model.SparkJobEnvConfigParams;
import com.calvatro.horse.common.model.SparkJobStatus;
import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.common.util.HttpClientUtil;
import com.calvatro.horse.data.dao.clusterinner.ClusterInnerMapper;
import com.calvatro.horse.data.dao.clusterinner.DataSourceFieldMap;
import com.calvatro.horse.data.dao.clusterinner.DataSourceMappingLog;
import com.calvatro.horse.data.dao.clusterinner.GriffinDataQualityMapper;
import com.calvatro.horse.data.service.EnvConfigService;
import com.calvatro.horse.model.clusterinner.Source;
import com.calvatro.horse.model.crm.MarketUserProfileSearchRequest;
import com.calvatro.horse.model.dataQuality.DataQualityDTO;
import com.calvatro.horse.model.hue.DataSourceMapperLogs;
import com.calvatro.horse.model.hue.FieldMapper;
import com.calvatro.horse.model.hue.HueInputDTO;
import com.calvatro.horse.model.hue.ManuallyJobInputDTO;
import com.calvatro.horse.spark.common.DateUtil;
import com.calvatro.horse.web.clusterInner.DataSourceUnified;
import com.calvatro.horse.web.dataQuality.DataQualitySubmitJob;
import com.calvatro.horse.web.hive.GriffinSubmitJob;
import com.calvatro.horse.web.hive.HiveAnalyzeTable;
import com.calvatro.horse.web.kafka.KafkaUtil;
import com.calvatro.horse.web.model.SparkAddColsJobStatus;
import com.calvatro.horse.web.model.SparkCRMJobStatus;
import com.calvatro.horse.web.model.SparkExportJobStatus;
import com.calvatro.horse.web.model.SparkImportJobStatus;
import com.calvatro.horse.web.model.SparkProductMatchStatus;
import com.calvatro.horse.web.model.SparkRedisJobStatus;
import com.calvatro.horse.web.service.BaseDaoService;
import com.calvatro.horse.web.service.JobService;
import com.calvatro.horse.web.spark.RealTimeJobScheduler;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring creates one instance by default and shares it across requests, so apart from the injected
 * services the only shared state is the static Gson and logger.
 */
@Controller
@RequestMapping("/spark")
public class SparkJobController {

    /**
     * Fallback import job class, used by submitSparkImportJob when loadHdfs is not 1 and filePath
     * is blank.
     */
    public final static String IMPORT_JOBCLASS = "com.calvatro.horse.spark.sparksql.SparkLoadData";
    /**
     * Job class set on every export submitted through submitSparkExportJob, whatever the payload
     * says.
     */
    public final static String EXPORT_JOBCLASS = "com.calvatro.horse.spark.sparksql.SparkExportHiveData";
    /**
     * Picked when the import params carry loadHdfs == 1; this check runs first, so it wins even
     * when a file path is also given.
     */
    public final static String LOAD_JOBCLASS = "com.calvatro.horse.spark.sparksql.SparkLoadHdfsData";
    /**
     * Picked when loadHdfs is not 1 but a non-blank filePath is present.
     */
    public final static String LOAD_FILE_JOBCLASS = "com.calvatro.horse.spark.sparksql.SparkLoadFileData";
    /**
     * Key looked up in the env config whose value lists job classes that judgeNoRunJob reports as
     * done without submitting them.
     */
    public static final String NORUNJOB = "noRunJob";

    /**
     * Gson instances are thread-safe, so one static instance serves every request; it serializes
     * the import, export and add-columns responses and round-trips params between the AutoConf
     * methods and the plain submit methods.
     */
    static Gson gson = new Gson();

    static Logger logger = LoggerFactory.getLogger(SparkJobController.class);

    @Autowired
    JobService jobService;

    @Autowired
    RealTimeJobScheduler realTimeJobScheduler;

    @Autowired
    BaseDaoService baseDaoService;

    @Autowired
    EnvConfigService envConfigService;

    @Autowired
    HiveAnalyzeTable hiveAnalyzeTable;

    @Autowired
    GriffinSubmitJob griffinSubmitJob;

    @Autowired
    GriffinDataQualityMapper griffinDataQualityMapper;

    @Autowired
    ClusterInnerMapper clusterInnerMapper;

    @Autowired
    DataSourceFieldMap dataSourceFieldMap;

    @Autowired
    DataSourceMappingLog dataSourceMappingLog;

    @Autowired
    DataQualitySubmitJob dataQualitySubmitJob;

    @Autowired
    DataSourceUnified dataSourceUnified;

    @RequestMapping("/reloadEnvConfig.do")
    @ResponseBody
    public String reloadEnvConfig() {
        // Lets changed environment settings (such as noRunJob or spark_SubJob_Parmeters) take
        // effect without a restart; the reply is the plain text "success", not JSON.
        envConfigService.reload();
        return "success";
    }

    /**
     * Generic submit: each optional argument is copied onto the JobStatus only when non-blank, so
     * blank values leave the JobStatus defaults in place. submitJobAutoConf calls this method
     * directly with values taken from the env config.
     */
    @RequestMapping("/submitJob.do")
    @ResponseBody
    public String submitJob(@RequestParam(required = true) String jobClass, String startDate, String endDate,
                            @RequestParam(required = true) String env, Integer partitionNum,
                            String username, String password, String jdbcUrl,String mongoUrl,String esNodes,String esPort,String esUser,String esPass) {

        // required = true only rejects a missing parameter; this check also rejects values that
        // are empty or only whitespace, answering with an errorStatus document instead of a
        // submission.
        if (StringUtils.isBlank(jobClass) || StringUtils.isBlank(env)) {
            return errorStatus(" jobClass is blank || env is blank ");
        }
        JobStatus jobStatus = null;
        try {
            jobStatus = new JobStatus(env);
            jobStatus.setJobClass(jobClass);

            if (StringUtils.isNotBlank(startDate)) {
                jobStatus.setStartDate(startDate);
            }

            if (StringUtils.isNotBlank(endDate)) {
                jobStatus.setEndDate(endDate);
            }

            // Zero is treated like an absent value, so a caller cannot request zero shuffle
            // partitions; the JobStatus default is kept instead.
            if (null != partitionNum && partitionNum != 0) {
                jobStatus.setSqlShufflePartitions(partitionNum);
            }

            if (StringUtils.isNotBlank(username)) {
                jobStatus.setUsername(username);
            }

            if (StringUtils.isNotBlank(password)) {
                jobStatus.setPassword(password);
            }

            if (StringUtils.isNotBlank(jdbcUrl)) {
                jobStatus.setJdbcUrl(jdbcUrl);
            }

            if (StringUtils.isNotBlank(mongoUrl)) {
                jobStatus.setMongoUrl(mongoUrl);
            }

            if (StringUtils.isNotBlank(esNodes)) {
                jobStatus.setEsNodes(esNodes);
            }

            if (StringUtils.isNotBlank(esPort)) {
                jobStatus.setEsPort(esPort);
            }

            if (StringUtils.isNotBlank(esUser)) {
                jobStatus.setEsUser(esUser);
            }

            if (StringUtils.isNotBlank(esPass)) {
                jobStatus.setEsPass(esPass);
            }

            // A job class listed in this env's noRunJob setting is reported as "success" without
            // reaching JobService, so callers cannot tell it was skipped.
            if (judgeNoRunJob(jobClass, env)) {
                jobStatus.setStatus("success");
            } else {
                jobService.submit(jobStatus);
            }
        } catch (Exception e) {
            // jobStatus is still null only when the constructor itself threw; the replacement is
            // then built with the exception message as its single constructor argument, the same
            // constructor that otherwise takes env.
            if (null == jobStatus) {
                jobStatus = new JobStatus(e.getMessage());
            } else {
                jobStatus.setMessage(e.getMessage());
            }
            // The job id is used as the log message, so failed submissions can be found in the log
            // by id.
            logger.error(jobStatus.getJobId(), e);
            jobStatus.setStatus("failed");
        }
        logger.info("submitJob param:" + jobStatus);
        return GsonUtil.getInstance().toJson(jobStatus);
    }

    /**
     * Overload for product matching: the raw message string is attached to the status for the job
     * to read, and the noRunJob skip applies here too. Unlike the generic overload, a failure here
     * is not logged at error level.
     */
    @RequestMapping("/submitProductMatchJob.do")
    @ResponseBody
    public String submitJob(@RequestParam(required = true) String jobClass,
                            @RequestParam(required = true) String env,
                            @RequestParam(required = true) String message) {

        if (StringUtils.isBlank(jobClass) || StringUtils.isBlank(env)) {
            return errorStatus(" jobClass is blank || env is blank ");
        }

        SparkProductMatchStatus jobStatus = null;
        try {
            jobStatus = new SparkProductMatchStatus(env);
            jobStatus.setJobClass(jobClass);
            jobStatus.setProductJobMessage(message);

            // Same skip rule as the generic submit: a listed class returns "success" without a
            // submission.
            if (judgeNoRunJob(jobClass, env)) {
                jobStatus.setStatus("success");
            } else {
                jobService.submit(jobStatus);
            }
        } catch (Exception e) {
            if (null == jobStatus) {
                jobStatus = new SparkProductMatchStatus(e.getMessage());
            } else {
                jobStatus.setMessage(e.getMessage());
            }
            jobStatus.setStatus("failed");
        }
        logger.info("submitJob param:" + jobStatus);
        return GsonUtil.getInstance().toJson(jobStatus);
    }

    /**
     * Redis variant: it skips the noRunJob check and submits every request that passes the blank
     * check. The JDBC and Redis fields use plain null checks rather than isNotBlank, so empty
     * strings sent by the caller are copied as they are.
     */
    @RequestMapping("/submitJobWithRedis.do")
    @ResponseBody
    public String submitJobWithRedis(@RequestParam(required = true) String jobClass, String startDate, String endDate,
                                     @RequestParam(required = true) String env, Integer partitionNum,
                                     String jdbcUrl, String username, String password,
                                     String redisUrl, String redisPort, String redisPassword) {

        if (StringUtils.isBlank(jobClass) || StringUtils.isBlank(env)) {
            return errorStatus(" jobClass is blank || env is blank ");
        }
        SparkRedisJobStatus jobStatus = null;
        try {
            jobStatus = new SparkRedisJobStatus(env);
            jobStatus.setJobClass(jobClass);

            if (StringUtils.isNotBlank(startDate)) {
                jobStatus.setStartDate(startDate);
            }

            if (StringUtils.isNotBlank(endDate)) {
                jobStatus.setEndDate(endDate);
            }

            if (null != partitionNum && partitionNum != 0) {
                jobStatus.setSqlShufflePartitions(partitionNum);
            }

            // JDBC settings travel inside an SparkImportJobParams object and are attached only
            // when all three are present; for example, a request with jdbcUrl and username but no
            // password attaches none of them.
            if (null != jdbcUrl && null != username && null != password) {
                SparkImportJobParams param = new SparkImportJobParams();
                param.setJdbcUrl(jdbcUrl);
                param.setUsername(username);
                param.setPassword(password);
                jobStatus.setParams(param);
            }

            if (null != redisUrl) {
                jobStatus.setRedisUrl(redisUrl);
            }

            if (null != redisPort) {
                jobStatus.setRedisPort(redisPort);
            }

            if (null != redisPassword) {
                jobStatus.setRedisPassword(redisPassword);
            }

            jobService.submit(jobStatus);
        } catch (Exception e) {
            if (null == jobStatus) {
                jobStatus = new SparkRedisJobStatus(e.getMessage());
            } else {
                jobStatus.setMessage(e.getMessage());
            }
            logger.error(jobStatus.getJobId(), e);
            jobStatus.setStatus("failed");
        }
        return GsonUtil.getInstance().toJson(jobStatus);
    }

    /**
     * The body is deserialized by Spring from JSON and logged in full; the job class is fixed, and
     * only env is taken from the request for routing the job.
     */
    @RequestMapping("/submitMarketSaleSearchJob.do")
    @ResponseBody
    public String submitMarketSaleSearchJob(
            @RequestBody MarketUserProfileSearchRequest request) {
        logger.info("submitMarketSaleSearchJob jsonDataStr: {}", gson.toJson(request));
        String jobClass = "com.calvatro.horse.spark.crm.usersearch.MarketUserSearchCalcMain";
        String env = request.getEnv();
        if (StringUtils.isBlank(jobClass) || StringUtils.isBlank(env)) {
            return errorStatus(" jobClass is blank || env is blank ");
        }

        SparkCRMJobStatus jobStatus = null;
        try {
            jobStatus = new SparkCRMJobStatus(env);
            jobStatus.setJobClass(jobClass);
            // The whole request object is attached to the status so the Spark job receives every
            // search criterion.
            jobStatus.setRequest(request);
            jobService.submit(jobStatus);
        } catch (Exception e) {
            if (null == jobStatus) {
                jobStatus = new SparkCRMJobStatus(e.getMessage());
            } else {
                jobStatus.setMessage(e.getMessage());
            }
            logger.error(jobStatus.getJobId(), e);
            jobStatus.setStatus("failed");
        }
        logger.info("submitMarketSaleSearchJob param:" + jobStatus);
        return GsonUtil.getInstance().toJson(jobStatus);
    }


    /**
     * Parses the JSON payload, picks the job class from the payload fields, and submits. A parse
     * failure returns before any status exists, so that reply carries no job id.
     */
    @RequestMapping("/submitSparkImportJob.do")
    @ResponseBody
    public String submitSparkImportJob(@RequestParam(required = true) String jsonData) {
        SparkImportJobParams params;
        SparkImportJobStatus jobStatus = null;
        try {
            System.out.println("================jsonData:");
            System.out.println(jsonData);

            params = gson.fromJson(jsonData, SparkImportJobParams.class);
        } catch (Exception e) {
            logger.error("json parse error : ", e);
            return errorStatus(e.getMessage());
        }
        try {
            jobStatus = new SparkImportJobStatus(params.getEnv());
            // Example: loadHdfs = 1 with filePath "/x.csv" selects LOAD_JOBCLASS, loadHdfs = 0
            // with the same path selects LOAD_FILE_JOBCLASS, and loadHdfs = 0 with no path selects
            // IMPORT_JOBCLASS.
            if (null != params.getLoadHdfs() && params.getLoadHdfs() == 1) {
                jobStatus.setJobClass(LOAD_JOBCLASS);
            } else if (StringUtils.isNotBlank(params.getFilePath())) {
                jobStatus.setJobClass(LOAD_FILE_JOBCLASS);
            } else {
                jobStatus.setJobClass(IMPORT_JOBCLASS);
            }
            jobStatus.setStartDate(params.getStartDt());
            jobStatus.setEndDate(params.getEndDt());
            // The full parsed params go onto the status, so fields filled in by the AutoConf
            // callers (credentials, field mapper) reach the job.
            jobStatus.setParams(params);

            jobService.submit(jobStatus);
        } catch (Exception e) {
            if (null == jobStatus) {
                // Unlike the generic submit, the fallback here uses the no-argument constructor
                // and stores the error only as the message.
                jobStatus = new SparkImportJobStatus();
                jobStatus.setMessage(e.getMessage());
            } else {
                jobStatus.setMessage(e.getMessage());
            }
            logger.error(jobStatus.getJobId(), e);
            jobStatus.setStatus("failed");
        }

        // replaceAll removes every space character from the JSON, including spaces inside string
        // values, so "a b" in a message comes back as "ab".
        return gson.toJson(jobStatus).replaceAll(" ", "");
    }


    /**
     * Export counterpart of submitSparkImportJob: same parse, submit and error handling, but with
     * the single fixed EXPORT_JOBCLASS.
     */
    @RequestMapping("/submitSparkExportJob.do")
    @ResponseBody
    public String submitSparkExportJob(@RequestParam(required = true) String jsonData) {
        SparkExportJobParams params;
        SparkExportJobStatus jobStatus = null;
        try {
            System.out.println("================jsonData:");
            System.out.println(jsonData);

            params = gson.fromJson(jsonData, SparkExportJobParams.class);
        } catch (Exception e) {
            logger.error("json parse error : ", e);
            return errorStatus(e.getMessage());
        }
        try {
            jobStatus = new SparkExportJobStatus(params.getEnv());
            jobStatus.setJobClass(EXPORT_JOBCLASS);
            jobStatus.setStartDate(params.getStartDt());
            jobStatus.setEndDate(params.getEndDt());

            jobStatus.setParams(params);

            jobService.submit(jobStatus);
        } catch (Exception e) {
            if (null == jobStatus) {
                jobStatus = new SparkExportJobStatus();
                jobStatus.setMessage(e.getMessage());
            } else {
                jobStatus.setMessage(e.getMessage());
            }
            logger.error(jobStatus.getJobId(), e);
            jobStatus.setStatus("failed");
        }

        return gson.toJson(jobStatus).replaceAll(" ", "");
    }

    /**
     * Here the job class comes from the payload itself, so any class named in jsonData is
     * submitted; the dates and params are copied the same way as for imports.
     */
    @RequestMapping("/submitSparkAddColsJob.do")
    @ResponseBody
    public String submitSparkAddColsJob(@RequestParam(required = true) String jsonData) {
        SparkAddColsJobParams params;
        SparkAddColsJobStatus jobStatus = null;
        try {
            params = gson.fromJson(jsonData, SparkAddColsJobParams.class);
        } catch (Exception e) {
            logger.error("json parse error : ", e);
            return errorStatus(e.getMessage());
        }
        try {
            jobStatus = new SparkAddColsJobStatus(params.getEnv());
            jobStatus.setJobClass(params.getJobClass());
            jobStatus.setStartDate(params.getStartDt());
            jobStatus.setEndDate(params.getEndDt());
            jobStatus.setParams(params);

            jobService.submit(jobStatus);
        } catch (Exception e) {
            if (null == jobStatus) {
                jobStatus = new SparkAddColsJobStatus();
                jobStatus.setMessage(e.getMessage());
            } else {
                jobStatus.setMessage(e.getMessage());
            }
            logger.error(jobStatus.getJobId(), e);
            jobStatus.setStatus("failed");
        }

        return gson.toJson(jobStatus).replaceAll(" ", "");
    }

    /**
     * Shared reply for validation and parse errors: the message is passed to the single-argument
     * JobStatus constructor and serialized with GsonUtil, the same serializer most endpoints use.
     */
    private String errorStatus(String message) {
        JobStatus status = new JobStatus(message);
        return GsonUtil.getInstance().toJson(status);
    }

    @RequestMapping("/checkJob.do")
    @ResponseBody
    public String checkJob(@RequestParam(required = true) String env, @RequestParam(required = true) String jobId) {
        JobStatus jobStatus = null;
        try {
            // The lookup is delegated to JobService; any exception becomes an errorStatus reply
            // instead of a status with a job id.
            jobStatus = jobService.check(env, jobId);
        } catch (Exception e) {
            logger.error("check job error : ", e);
            return errorStatus(e.getMessage());
        }
        return GsonUtil.getInstance().toJson(jobStatus);
    }

    @RequestMapping("/uploadJars.do")
    @ResponseBody
    public String uploadJars(@RequestParam(required = true) String env) {
        if (StringUtils.isBlank(env)) {
            return errorStatus("env is blank !!!");
        }
        // The JobStatus only carries env and collects the outcome; it is returned whether or not
        // the upload succeeded.
        JobStatus jobStatus = new JobStatus(env);
        try {
            jobService.uploadJars(jobStatus);
        } catch (Exception e) {
            jobStatus.setMessage(e.getMessage());
            jobStatus.setStatus("failed");
        }
        return GsonUtil.getInstance().toJson(jobStatus);
    }

    @RequestMapping("/cleanRedisKey.do")
    @ResponseBody
    public String cleanRedisKey(@RequestParam(required = true) String key) {
        if (StringUtils.isBlank(key)) {
            return errorStatus("key is blank !!!");
        }
        // The key rides in the JobStatus through the same single-argument constructor the other
        // endpoints use for env.
        JobStatus jobStatus = new JobStatus(key);
        try {
            jobService.cleanRedisKey(jobStatus);
        } catch (Exception e) {
            jobStatus.setMessage(e.getMessage());
            jobStatus.setStatus("failed");
        }
        return GsonUtil.getInstance().toJson(jobStatus);
    }

    @RequestMapping("/submitRealTimeJob.do")
    @ResponseBody
    public String submitJob() {
        realTimeJobScheduler.schedulerRealTimeJob();
        return "success";
    }

    @RequestMapping(value = "/deleteData.do", method = RequestMethod.POST)
    @ResponseBody
    public String truncateDate(@RequestParam(required = true) String jsonData) {
        logger.info("jsonData:"+jsonData);
        DataSourceConfig config = null;
        try {
            config = GsonUtil.getInstance().fromJson(jsonData, DataSourceConfig.class);
        } catch (Exception e) {
            return errorStatus(e.getMessage());
        }
        // With isDeleted == -1 each matching row's is_deleted grows by the current epoch
        // milliseconds, so every run adds a distinct value; any other value adds 1, turning 0 into
        // 1 for rows not yet deleted.
        if(-1==config.getIsDeleted()) {
            long time = System.currentTimeMillis();
            String sql = " UPDATE " + config.getTable() + " SET is_deleted = is_deleted + " + time
                    + " WHERE data_dt >= '" + config.getStartDt() + "' and data_dt <= '" + config.getEndDt()+"'";
            config.setSql(sql);
        } else {
            String sql = " UPDATE " + config.getTable() + " SET is_deleted = is_deleted + 1 WHERE data_dt >= '"
                    + config.getStartDt() + "' and data_dt <= '" + config.getEndDt()+"'";
            config.setSql(sql);
        }
        logger.info("config: {}", config);
        // execute still checks that env, JDBC URL, credentials and the SQL built above are present
        // before anything runs.
        return execute(config);
    }

    @RequestMapping(value = "/physicalDeleteData.do", method = RequestMethod.POST)
    @ResponseBody
    public String physicalDeleteData(@RequestParam(required = true) String jsonData) {
        DataSourceConfig config = null;
        try {
            config = GsonUtil.getInstance().fromJson(jsonData, DataSourceConfig.class);
        } catch (Exception e) {
            return errorStatus(e.getMessage());
        }
        if(-1==config.getIsDeleted()) {
            String sql = " DELETE FROM " + config.getTable() + " WHERE data_dt >= '" + config.getStartDt() + "' and data_dt <= '" + config.getEndDt()+"'";
            config.setSql(sql);
        } else {
            String sql = " DELETE FROM " + config.getTable() + " WHERE data_dt >= '"
                    + config.getStartDt() + "' and data_dt <= '" + config.getEndDt()+"'";
            config.setSql(sql);
        }
        return execute(config);
    }

    @RequestMapping(value = "/truncateTable.do", method = RequestMethod.POST)
    @ResponseBody
    public String truncateTable(@RequestParam(required = true) String jsonData) {

        DataSourceConfig config = null;
        try {
            config = GsonUtil.getInstance().fromJson(jsonData, DataSourceConfig.class);
        } catch (Exception e) {
            logger.error("json parse error : ",e);
            return errorStatus(e.getMessage());
        }
        if(-1==config.getIsDeleted()) {
            String sql = " TRUNCATE TABLE " + config.getTable();
            config.setSql(sql);
        } else {
            String sql = " TRUNCATE TABLE " + config.getTable();
            config.setSql(sql);
        }
        return execute(config);
    }

    @RequestMapping(value = "/deleteDataTotalTab.do", method = RequestMethod.POST)
    @ResponseBody
    public String truncateDateTotalTab(@RequestParam(required = true) String jsonData) {
        DataSourceConfig config = null;
        try {
            config = GsonUtil.getInstance().fromJson(jsonData, DataSourceConfig.class);
        } catch (Exception e) {
            logger.error("json parse error : ",e);
            return errorStatus(e.getMessage());
        }
        String sql = " UPDATE " + config.getTable() +" SET is_deleted = 1 WHERE is_deleted = 0";
        config.setSql(sql);
        return execute(config);
    }

    @RequestMapping(value = "/availableData.do", method = RequestMethod.POST)
    @ResponseBody
    public String availableDate(@RequestParam(required = true) String jsonData) {
        DataSourceConfig config = null;
        String predictStartDt = null;
        String predictEndDt = null;

        try {
            config = GsonUtil.getInstance().fromJson(jsonData, DataSourceConfig.class);

            // Parsing happens inside the try, so a malformed or missing startDt is answered with
            // an errorStatus reply before any SQL is built.
            Date startDt = DateUtils.parseDate(config.getStartDt());
            predictStartDt = DateUtil.getDaysAfter(startDt, 1);
            predictEndDt = DateUtil.getDaysAfter(startDt, 30);
        } catch (Exception e) {
            logger.error("json parse error : ",e);
            return errorStatus(e.getMessage());
        }
        String sql = " UPDATE " + config.getTable() + " SET is_available = 0 WHERE predict_dt >= '"
                + predictStartDt + "' and predict_dt <= '" + predictEndDt
                + "' and is_available = 1 and is_deleted = 0";
        config.setSql(sql);
        return execute(config);
    }


    @RequestMapping("/executeSql.do")
    @ResponseBody
    public String executeSql(@RequestParam(required = true) String jsonData) {
        DataSourceConfig config = null;
        try {
            config = GsonUtil.getInstance().fromJson(jsonData, DataSourceConfig.class);
        } catch (Exception e) {
            return errorStatus(e.getMessage());
        }
        return execute(config);
    }


    @RequestMapping("/cleanDataBase.do")
    @ResponseBody
    public String cleanDataBase(@RequestParam(required = true) String env) {
        DataSourceConfig config = new DataSourceConfig();
        config.setEnv(env);
        try {
            baseDaoService.clean(config);
            return "success";
        } catch (Exception e) {
            return "error : " + e.getMessage();
        }
    }

    @RequestMapping("/realTimeChange.do")
    @ResponseBody
    public void orderUpdate(@RequestParam(required = true) String message) {
        JsonObject jsonObject = GsonUtil.getInstance().fromJson(message, JsonObject.class);
        String topic = jsonObject.has("topic") ? jsonObject.get("topic").getAsString() : null;
        if (null == topic) {
            return;
        }
        // The three order topics use the sender with no arguments, while behavior_change builds a
        // sender from the default properties; the payload is the unchanged input string in both
        // cases.
        if (topic.equals("return_order_change") || topic.equals("order_change") || topic.equals("order_track_change")) {
            KafkaUtil.getSender().sendMessage(topic, message);
        } else if (topic.equals("behavior_change")) {
            Properties props = KafkaUtil.genDefaultProperties();
            KafkaUtil.getSender(props).sendMessage(topic, message);
        }
        logger.info("realTimeChange message : " + message);
    }

    @RequestMapping("/workflowStatus.do")
    @ResponseBody
    public String workflowSuccess(@RequestParam(required = true) String startDt
            , @RequestParam(required = true) String endDt
            , @RequestParam(required = true) String workflowStatus
            , @RequestParam(required = true) String env) {
        // Returns "1" when horse_core_url is not configured for env or when the call throws, and
        // "0" once the post returns without throwing.
        String result = "1";
        try {
            String horseCoreUrl = envConfigService.get("horse_core_url", env);
            if (null != horseCoreUrl) {
                logger.info(horseCoreUrl + "/horse-core/agent/workflowStatus.do?startDt=" + startDt +
                        "&endDt=" + endDt +
                        "&workflowStatus=" + workflowStatus);
                // The form body is built by plain concatenation without URL encoding, so the
                // parameter values reach the remote side exactly as received.
                HttpClientUtil.getInstance().post(horseCoreUrl + "/horse-core/agent/workflowStatus.do",
                        "startDt=" + startDt +
                                "&endDt=" + endDt +
                                "&workflowStatus=" + workflowStatus);
                result = "0";
            }
        } catch (Throwable e) {
            logger.error("send workflow success error " + e.getMessage(), e);
        }
        return result;
    }

    @RequestMapping("/analyzerALLTable.do")
    @ResponseBody
    public void analyzerALLTable(@RequestParam(required = true) String data_dt) {
        // Delegates the analysis of tables for one data_dt to HiveAnalyzeTable; the endpoint has
        // no return body.
        hiveAnalyzeTable.analyzerALLTable(data_dt);
    }

    @RequestMapping("/getEnvConfig.do")
    @ResponseBody
    public String getEnvCofig(String env) {
        // Reads the pipe-separated spark_SubJob_Parmeters string for env and returns it as
        // SparkJobEnvConfigParams JSON; an absent setting yields JSON of an object whose fields
        // are all unset.
        String configName = "spark_SubJob_Parmeters";
        return parseEnvConfig(envConfigService.get(configName, env));
    }

    @RequestMapping("/submitJobAutoConf.do")
    @ResponseBody
    public String submitJobAutoConf(SparkJobAutoConfDTO sparkJobAutoConfDTO) {
        String jobClass=sparkJobAutoConfDTO.getJobClass();
        String startDate=sparkJobAutoConfDTO.getStartDate();
        String endDate=sparkJobAutoConfDTO.getEndDate();
        Integer partitionNum=sparkJobAutoConfDTO.getPartitionNum();
        String env=sparkJobAutoConfDTO.getEnv();
        Integer submitStatus=sparkJobAutoConfDTO.getSubmitStatus();
        // The env config is read as JSON and immediately parsed back into SparkJobEnvConfigParams
        // so its getters can be used below.
        String parmeters=getEnvCofig(env);
        SparkJobEnvConfigParams sparkEnvParams=null;
        if(null != parmeters){
            sparkEnvParams= gson.fromJson(parmeters, SparkJobEnvConfigParams.class);
        }

        //一次查询
        SparkJobEnvConfigParams sourceParam = lodeSource(env, sparkJobAutoConfDTO.getCodes());
        String jdbcUrl=sourceParam.getJdbc_url();
        String username=sourceParam.getUsername();
        String password=sourceParam.getPassword();
        String mongoUrl=sourceParam.getMaongo_url();
        String esNodes=sourceParam.getEs_nodes();
        String esPort=sourceParam.getEs_port();
        String esUser=sourceParam.getEs_user();
        String esPass=sourceParam.getEs_pass();

        //由环境配置覆盖
        jdbcUrl=sparkEnvParams.getJdbc_url();
        // JDBC URL, username and password sent to the job come from the env config, not from the
        // looked-up sources.
        username=sparkEnvParams.getUsername();
        password=sparkEnvParams.getPassword();
        // Empty strings are skipped by submitJob's isNotBlank checks; for example, submitStatus 1
        // forwards the four ES values, while the Mongo URL stays empty and is not set.
        mongoUrl="";
        esNodes="";
        esPort="";
        esUser="";
        esPass="";
        if(null != submitStatus && 2 == submitStatus){
            mongoUrl=sparkEnvParams.getMaongo_url();
        }
        if(null != submitStatus && 1 == submitStatus){
            esNodes=sparkEnvParams.getEs_nodes();
            esPort=sparkEnvParams.getEs_port();
            esUser=sparkEnvParams.getEs_user();
            esPass=sparkEnvParams.getEs_pass();
        }
        // A direct Java call to the generic submit, so the noRunJob skip and the error handling
        // there apply unchanged.
        return  submitJob(jobClass,startDate,endDate,env,partitionNum,username,
                password,jdbcUrl,mongoUrl,esNodes,esPort,esUser,esPass);
    }

    @RequestMapping("/submitSparkImportJobAutoConf.do")
    @ResponseBody
    public String submitSparkImportJobAutoConf(@RequestParam(required = true) String jsonData) {
        SparkImportJobParams params = null;
        SparkJobEnvConfigParams sparkEnvParams = null;
        try {
            System.out.println("================jsonData:");
            System.out.println(jsonData);

            params = gson.fromJson(jsonData, SparkImportJobParams.class);
            String workflowCode = params.getWorkflowCode();
            FieldMapper fieldMap = params.getFieldMapper();
            // The stored mapping is looked up only when a workflow code is given and the payload
            // has no mapper of its own; if nothing is found, the error is logged and the import
            // continues without a mapper.
            if (StringUtils.isNotBlank(workflowCode) && null == fieldMap) {
                String fieldMapper = dataSourceFieldMap.queryDataSourceFieldMap(workflowCode, params.getEnv());
                if (StringUtils.isNotBlank(fieldMapper)) {
                    fieldMap = gson.fromJson(fieldMapper, FieldMapper.class);
                    params.setFieldMapper(fieldMap);
                } else {
                    logger.error("字段映射查询失败");
                }


            }

            // The env config parse sits inside the same try as the payload parse, so either
            // failure returns an errorStatus reply.
            String importParems = getEnvCofig(params.getEnv());
            sparkEnvParams = gson.fromJson(importParems, SparkJobEnvConfigParams.class);

        } catch (Exception e) {
            logger.error("json parse error : ", e);
            return errorStatus(e.getMessage());
        }
        //一次查询
        List<String> codes = params.getCodes();
        // Connection values from the looked-up sources are set first; the env config values set
        // next replace all three.
        SparkJobEnvConfigParams sourceParam = lodeSource(params.getEnv(), codes);
        params.setJdbcUrl(sourceParam.getJdbc_url());
        params.setUsername(sourceParam.getUsername());
        params.setPassword(sourceParam.getPassword());

        //由环境配置覆盖
        if (StringUtils.isNotBlank(params.getDatabase()) && params.getDatabase().equals("oms")) {
            // This branch runs only when the database field is exactly "oms" (case-sensitive); it
            // uses the oms_ credentials, and every other value or a blank uses the default JDBC
            // settings.
            params.setJdbcUrl(sparkEnvParams.getOms_jdbc_url());
            params.setUsername(sparkEnvParams.getOms_username());
            params.setPassword(sparkEnvParams.getOms_password());
        } else {
            params.setJdbcUrl(sparkEnvParams.getJdbc_url());
            params.setUsername(sparkEnvParams.getUsername());
            params.setPassword(sparkEnvParams.getPassword());
        }

        // The enriched params are re-serialized because submitSparkImportJob accepts only the JSON
        // string form.
        String importParamsJson = gson.toJson(params);

        return submitSparkImportJob(importParamsJson);
    }


    @RequestMapping("/submitSparkExportJobAutoConf.do")
    @ResponseBody
    public String submitSparkExportJobAutoConf(@RequestParam(required = true) String jsonData) {
        SparkExportJobParams params = null;
        SparkJobEnvConfigParams sparkEnvParams = null;
        try {
            System.out.println("================jsonData:");
            System.out.println(jsonData);

            params = gson.fromJson(jsonData, SparkExportJobParams.class);

            String exportParems = getEnvCofig(params.getEnv());
            sparkEnvParams = gson.fromJson(exportParems, SparkJobEnvConfigParams.class);

        } catch (Exception e) {
            logger.error("json parse error : ", e);
            return errorStatus(e.getMessage());
        }

        //一次查询
        List<String> codes = params.getCodes();
        SparkJobEnvConfigParams sourceParam = lodeSource(params.getEnv(), codes);
        params.setJdbcUrl(sourceParam.getJdbc_url());
        params.setUsername(sourceParam.getUsername());
        params.setPassword(sourceParam.getPassword());

        //由环境配置覆盖
        params.setJdbcUrl(sparkEnvParams.getJdbc_url());
        // No oms branch here: exports use only the default credentials from the env config.
        params.setUsername(sparkEnvParams.getUsername());
        params.setPassword(sparkEnvParams.getPassword());

        String exportParamsJson = gson.toJson(params);

        // The reply is submitSparkExportJob's JSON with every space removed.
        return submitSparkExportJob(exportParamsJson);
    }


    @PostMapping("/manuallySubmitImportJob.do")
    @ResponseBody
    public String manuallySubmitImportJob(@RequestBody ManuallyJobInputDTO manuallyJobInputDTO) {

        SparkImportJobParams params;

        String env = manuallyJobInputDTO.getEnv();

        DataSourceMapperLogs logs = dataSourceMappingLog.queryDataSourceMapperLogs(manuallyJobInputDTO.getWorkflowCode(), env);
        params = new SparkImportJobParams();
        // The DTO carries the field mapper as a JSON string, so it is parsed into FieldMapper
        // before being placed on the params.
        params.setFieldMapper(gson.fromJson(manuallyJobInputDTO.getFieldMapper(), FieldMapper.class));

        String result = "";
        String startTime = manuallyJobInputDTO.getStartTime();
        String endTime = manuallyJobInputDTO.getEndTime();
        String filePath = manuallyJobInputDTO.getFilePath();
        // 文件上传
        if (StringUtils.isNotBlank(filePath) || logs == null) {
            // File path: a non-blank filePath, or no mapping log at all, selects this branch, with
            // the Hive table taken from the DTO.
            params.setFilePath(filePath);
            params.setEnv(env);
            params.setHiveTable(manuallyJobInputDTO.getHiveTable());
            if (StringUtils.isNotBlank(startTime)) {
                params.setStartDt(startTime);
            }
            if (StringUtils.isNotBlank(endTime)) {
                params.setEndDt(endTime);
            }
            // The AutoConf reply JSON is parsed back into SparkJobStatus just to extract the job
            // id.
            SparkJobStatus importJobStatus = gson.fromJson(submitSparkImportJobAutoConf(gson.toJson(params)), SparkJobStatus.class);
            result = importJobStatus.getJobId();
        } else {
            // Log path: the SQL and Hive table are taken from the request stored in the mapping
            // log, with the partition count fixed at "10".
            HueInputDTO hueInputDTO = gson.fromJson(logs.getRequestData(), HueInputDTO.class);

            params.setNumPartitions("10");
            params.setEnv(env);
            params.setSql(hueInputDTO.getSql());
            params.setHiveTable(hueInputDTO.getHiveTable());

            if (StringUtils.isNotBlank(startTime)) {
                params.setStartDt(startTime);
            }
            if (StringUtils.isNotBlank(endTime)) {
                params.setEndDt(endTime);
            }
            SparkJobStatus importJobStatus = gson.fromJson(submitSparkImportJobAutoConf(gson.toJson(params)), SparkJobStatus.class);
            result = importJobStatus.getJobId();
        }
        // The reply is either the bare job id string or, when it is empty, an errorStatus JSON
        // document, so callers must handle both shapes.
        if (result.equals("")) {
            result = errorStatus("获取历史参数失败");
        }
        return result;
    }

    @RequestMapping("/submitDataqualityJobs.do")
    @ResponseBody
    public void submitDataqualityJobs(@RequestParam(required = true) String env, @RequestParam(required = true) Integer partitionNum) {
        // Delegates the submission of data-quality jobs for env to GriffinSubmitJob, passing
        // partitionNum through; the endpoint returns no body.
        griffinSubmitJob.griffinSubmitJob(env, partitionNum);
    }

    @RequestMapping("/triggerDataqualityJobs.do")
    @ResponseBody
    public String triggerDataqualityJobs(@RequestParam(required = true) String env, @RequestParam(required = true) Long jobId, Integer partitionNum) {
        // Triggers a single data-quality job by id; partitionNum is optional and passed through
        // even when null.
        return griffinSubmitJob.triggerJob(env,jobId, partitionNum);
    }

    @RequestMapping("/submitDataQuality.do")
    @ResponseBody
    public void submitDataQuality(@RequestBody DataQualityDTO dataQualityDTO) {
        // The JSON body is handed straight to DataQualitySubmitJob; the endpoint returns no body.
        dataQualitySubmitJob.submitJob(dataQualityDTO);
    }

    @RequestMapping("/triggerDataQuality.do")
    @ResponseBody
    public String triggerDataQuality(@RequestBody DataQualityDTO dataQualityDTO) {
        // Returns whatever text DataQualitySubmitJob.triggerJob produces for the given DTO.
        return dataQualitySubmitJob.triggerJob(dataQualityDTO);
    }

    public static void main(String[] args) {}


    /**
     * Parses "key=value|key=value" into SparkJobEnvConfigParams and returns it as JSON. A null
     * input becomes "", which yields one empty entry that matches no key, giving an object with
     * every field unset.
     */
    private  String parseEnvConfig(String data) {
        String[] dataArray = StringUtils.defaultString(data).split("\\|");
        SparkJobEnvConfigParams sparkEnvcofigAuto = new SparkJobEnvConfigParams();
        for (int i = 0; i < dataArray.length; i++) {
            String[] split = dataArray[i].split("=");
            // An entry without '=' becomes a key with an empty value, e.g. "username" sets the
            // username to "".
            if (null != split && split.length == 1){
                split = new String[]{split[0],""};
            }
            // Values may contain '=': "jdbc_url=jdbc:x?a=1" splits into three parts, so the value
            // is rebuilt as everything after the first '=', giving "jdbc:x?a=1".
            if(null != split && split.length > 2){
                split = new String[]{split[0],dataArray[i].substring(dataArray[i].indexOf("=")+1)};
            }
            if(null != split){
                // Keys are matched exactly and case-sensitively; unknown keys are ignored, and
                // when a key repeats, the later entry wins.
                switch (split[0]) {
                    case "username":
                        sparkEnvcofigAuto.setUsername(split[1]);
                        break;
                    case "password":
                        sparkEnvcofigAuto.setPassword(split[1]);
                        break;
                    case "jdbc_url":
                        sparkEnvcofigAuto.setJdbc_url(split[1]);
                        break;
                    case "oms_password":
                        sparkEnvcofigAuto.setOms_password(split[1]);
                        break;
                    case "oms_username":
                        sparkEnvcofigAuto.setOms_username(split[1]);
                        break;
                    case "oms_jdbc_url":
                        sparkEnvcofigAuto.setOms_jdbc_url(split[1]);
                        break;
                    case "maongo_url":
                        sparkEnvcofigAuto.setMaongo_url(split[1]);
                        break;
                    case "es_port":
                        sparkEnvcofigAuto.setEs_port(split[1]);
                        break;
                    case "es_nodes":
                        sparkEnvcofigAuto.setEs_nodes(split[1]);
                        break;
                    case "es_user":
                        sparkEnvcofigAuto.setEs_user(split[1]);
                        break;
                    case "es_pass":
                        sparkEnvcofigAuto.setEs_pass(split[1]);
                        break;
                }
            }
        }
        return gson.toJson(sparkEnvcofigAuto);
    }

    /**
     * Common runner for the SQL endpoints: validate, execute through BaseDaoService, then stamp an
     * end time. A validation failure returns errorStatus without touching the database.
     */
    private String execute(DataSourceConfig config) {
        if (illegalConfig(config)) {
            return errorStatus("illegalConfig ,check parameters ");
        }

        JobStatus jobStatus = new JobStatus(config.getEnv());
        try {
            baseDaoService.execute(config);
            jobStatus.setStatus("success");
        } catch (Exception e) {
            jobStatus.setStatus("failed");
            jobStatus.setMessage(e.getMessage());
        }

        // The end time is set on both success and failure, so the reply records when the attempt
        // finished.
        jobStatus.setEndTime(new Date());
        return GsonUtil.getInstance().toJson(jobStatus);
    }

    /**
     * Returns true when any of env, JDBC URL, username, password or SQL is blank; all five must be
     * non-blank for execute to proceed.
     */
    private boolean illegalConfig(DataSourceConfig config) {
        boolean flag = false;

        if (StringUtils.isBlank(config.getEnv()) || StringUtils.isBlank(config.getJdbcUrl())
                || StringUtils.isBlank(config.getUsername())
                || StringUtils.isBlank(config.getPassword())
                || StringUtils.isBlank(config.getSql())) {
            flag = true;
        }

        return flag;
    }

    /**
     * True when jobClass appears in the env's noRunJob list. The list is split on runs of
     * characters other than letters, digits, underscore, '.' and '$', so "a.B, c.D$E" yields "a.B"
     * and "c.D$E"; a match must be exact, and an empty setting matches nothing.
     */
    private boolean judgeNoRunJob(String jobClass, String env) {
        String config = envConfigService.get(NORUNJOB, env);
        if (StringUtils.isNotEmpty(config) && Arrays.asList(config.split("[^\\w.$]+")).contains(jobClass)) {
            return true;
        }
        return false;
    }

    /**
     * Builds connection settings from the data sources registered under each code for env. Null
     * codes, unknown codes and unknown source types leave the fields unset, and when two codes
     * share a type the later one overwrites the earlier.
     */
    private SparkJobEnvConfigParams lodeSource(String env,List<String> codes){
        SparkJobEnvConfigParams params=new SparkJobEnvConfigParams();
        if(null != codes){
            for(String code:codes){

                Source source = dataSourceUnified.querySource(env, code);

                if(null != source){
                    // Each source's config is a JSON document; only its url, username and password
                    // entries are read.
                    JSONObject sourceObj = JSONObject.parseObject(source.getConfig());
                    String url = sourceObj.getString("url");
                    String username = sourceObj.getString("username");
                    String password = sourceObj.getString("password");
                    switch (source.getType()) {
                        case "mysql":
                            params.setJdbc_url(url);
                            params.setUsername(username);
                            params.setPassword(password);
                            break;
                        case "mongo":
                            params.setMaongo_url(url);
                            break;
                        case "elasticsearch":
                            String[] split = url.split("://")[1].split(":");
                            params.setEs_nodes(split[0]);
                            params.setEs_port(split.length > 1 ? split[1] : null);
                            params.setEs_user(username);
                            params.setEs_pass(password);
                            break;
                    }
                }
            }
        }
        return params;
    }
}
