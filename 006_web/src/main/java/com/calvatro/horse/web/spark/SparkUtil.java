/*
 * Submits Spark applications to YARN in cluster mode, and lists or kills applications there. A
 * submission goes from SparkJobConf to createJobContext, which packs all job inputs into a
 * JobContext. It then goes to createSparkConf for resources, jars and event logging. Finally the
 * private submitJob serializes the JobContext to JSON as the single --arg of the main class, and
 * either blocks until the application ends or returns its id. The YARN queries share one lazily
 * started YarnClient built from SparkConfigBuilder.build().
 */
package com.calvatro.horse.web.spark;

import com.calvatro.horse.common.model.SparkImportJobParams;
import com.calvatro.horse.common.util.GsonUtil;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.spark.model.JobContext;
import com.calvatro.horse.store.hdfs.HDFSUtil;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.spark.SparkConf;
import org.apache.spark.deploy.yarn.Client;
import org.apache.spark.deploy.yarn.ClientArguments;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkUtil {

    static Logger logger = LoggerFactory.getLogger(SparkUtil.class);
    /**
     * Volatile so the double-checked locking in getYarnClient publishes a fully started client;
     * once set it is reused for the life of the JVM.
     */
    private static volatile YarnClient yarnClient;

    /**
     * Uses a default SparkJobConf and waits for completion, so the result is null.
     */
    public static ApplicationId submitJob(String jobName, String jobClass) throws IOException
    {
        return submitJob(jobName, jobClass, new SparkJobConf());
    }

    public static ApplicationId submitJob(String jobName, String jobClass, SparkJobConf jobConf) throws IOException {

        // Defaults to waiting, which makes the returned id null.
        return submitJob(jobName, jobClass, jobConf, true);
    }

    public static ApplicationId submitJob(String jobName, String jobClass, SparkJobConf jobConf, boolean waitForComplete) throws IOException {

        JobContext jobContext = createJobContext(jobConf);

        // These are JVM-wide system properties, so they stay in force for every later submission
        // and Hadoop call in this process.
        System.setProperty("SPARK_YARN_MODE", "true");
        System.setProperty("HADOOP_USER_NAME", "spark");

        // The context must exist first because createSparkConf calls injectSparkConf on it.
        SparkConf sparkConf = createSparkConf(jobName, jobConf, jobContext);

        return submitJob(jobClass, sparkConf, jobContext, waitForComplete);
    }

    private static ApplicationId submitJob(String jobClass,SparkConf sparkConf,JobContext jobContext, boolean waitForComplete) {
        String[] arg0 = new String[] {
                "--class", jobClass,
                "--arg", fixJsonForYarn(GsonUtil.getInstance().toJson(jobContext))
        };

        ClientArguments cArgs = new ClientArguments(arg0);

        // Spark 3: cluster mode needs no RpcEnv, and submitApplication() keeps the id it got
        Client client = new Client(cArgs, sparkConf, null);
        // run() submits and then follows the application until it finishes, so no id is returned;
        // submitApplication() returns as soon as YARN has accepted the application.
        if (waitForComplete){
            client.run();
            return null;
        }
        else{
            client.submitApplication();
            return client.getApplicationId();
        }
    }

    /**
     * 生成jobContext
     *
     * @param jobConf
     * @return
     */
    private static JobContext createJobContext(SparkJobConf jobConf) {
        JobContext jobContext = new JobContext(jobConf.getEnv());
        jobContext.setStartDate(jobConf.getStartDate());
        jobContext.setEndDate(jobConf.getEndDate());
        // Local config properties go in first and the per-job configs after them; the es.*
        // properties below are added last.
        jobContext.addProperties(LocalConfigUtil.get());
        Properties envConfig = new Properties();
        // getConfigs() must not be null here; its entries are copied into a Properties because
        // addProperties is given Properties objects.
        for (Map.Entry<String, String> config : jobConf.getConfigs().entrySet()) {
            envConfig.put(config.getKey(), config.getValue());
        }
        jobContext.addProperties(envConfig);
        jobContext.setParams(jobConf.getParams());
        jobContext.setExportParams(jobConf.getExportParams());
        jobContext.setRedisUrl(jobConf.getRedisUrl());
        jobContext.setRedisPort(jobConf.getRedisPort());
        jobContext.setRedisPassword(jobConf.getRedisPassword());
        jobContext.setJdbcUrl(jobConf.getJdbcUrl());
        jobContext.setUsername(jobConf.getUsername());
        jobContext.setPassword(jobConf.getPassword());
        jobContext.setCompanyId(jobConf.getCompanyId());
        jobContext.setAddColsParams(jobConf.getAddColsParams());
        jobContext.setRequest(jobConf.getMarketUserProfileSearchRequest());
        // the product-matching message, the crawl batch as JSON of the JobContext's names, goes onto those fields
        if (null != jobConf.getProductJobMessage()) {
            // The InstanceCreator hands Gson the existing jobContext, so the JSON is read into it
            // rather than into a new object, and the returned reference can be dropped. Fields
            // named in the message overwrite anything set above, and absent fields keep their
            // values. For example, {"startDate":"d"} replaces only startDate.
            new GsonBuilder().registerTypeAdapter(JobContext.class, (InstanceCreator<JobContext>) type -> jobContext).create()
                    .fromJson(jobConf.getProductJobMessage(), JobContext.class);
        }
        // The es settings are used only when both nodes and port are set; user and password are
        // optional. Each value is stored both as a field and as an es.* property.
        if (null != jobConf.getEsNodes() && null != jobConf.getEsPort()) {
            jobContext.setEsNodes(jobConf.getEsNodes());
            jobContext.setEsPort(jobConf.getEsPort());

            String esUser = jobConf.getEsUser();
            if (null != esUser) {
                jobContext.setEsUser(esUser);
            }

            String esPass = jobConf.getEsPass();
            if (null != esPass) {
                jobContext.setEsPass(esPass);
            }

            Properties esConfig = new Properties();
            esConfig.put("es.nodes", jobConf.getEsNodes());
            esConfig.put("es.port", jobConf.getEsPort());

            if (null != esUser) {
                esConfig.put("es.net.http.auth.user", esUser);
            }

            if (null != esPass) {
                esConfig.put("es.net.http.auth.pass", esPass);
            }

            jobContext.addProperties(esConfig);
        }

        if (null != jobConf.getMongoUrl()){
            jobContext.setMongoUrl(jobConf.getMongoUrl());
        }
        // A non-null data-quality job id is the signal to copy all five data-quality fields
        // together.
        if (null!=jobConf.getDataQualityJobId()){
            jobContext.setDataQualityJobId(jobConf.getDataQualityJobId());
            jobContext.setDataQualityJobName(jobConf.getDataQualityJobName());
            jobContext.setDataQualityBatchId(jobConf.getDataQualityBatchId());
            jobContext.setDataQualityRule(jobConf.getDataQualityRule());
            jobContext.setDataQualityTableInfo(jobConf.getDataQualityTableInfo());
        }
        return jobContext;
    }

    /**
     * 创建sparkconf
     * @param jobName
     * @param jobConf
     * @param jobContext
     * @return
     */
    private static SparkConf createSparkConf(String jobName,SparkJobConf jobConf, JobContext jobContext) {
        // Order matters: SparkConf.set replaces an existing key, so the fixed settings below
        // override any same-named entry added by addHadoopConf or injectSparkConf.
        SparkConf sparkConf = new SparkConf();
        sparkConf.setAppName(jobName);

        // 添加hadoop相关配置
        SparkConfigBuilder.addHadoopConf(sparkConf);

        // 注入作业特定的参数
        jobContext.injectSparkConf(sparkConf);

        sparkConf.setMaster("yarn-cluster");

        sparkConf.set("master", "yarn");
        //设置提交方式
        sparkConf.set("spark.submit.deployMode", "cluster");
        sparkConf.set("spark.executor.instances", String.valueOf(jobConf.getExecInstances()));
        sparkConf.set("spark.executor.cores", String.valueOf(jobConf.getExecCores()));
        //设置executor内存大小
        sparkConf.set("spark.executor.memory", jobConf.getExecutorMemory());
        //设置driver内存大小
        sparkConf.set("spark.driver.memory", jobConf.getDriverMemory());

        if(jobConf.getExecutorMemoryOverhead() != null){
            sparkConf.set("spark.executor.memoryOverhead", jobConf.getExecutorMemoryOverhead());
        }
        sparkConf.set("spark.driver.extraJavaOptions", "-XX:PermSize=128M -XX:MaxPermSize=256M");
        sparkConf.set("spark.executor.extraJavaOptions", "-XX:PermSize=128M -XX:MaxPermSize=256M");

        // 设置依赖jar
        String path = HDFSUtil.getInstance().getLatestJarPath(jobConf.getEnv()).toUri().toString() + "/*";
        sparkConf.set("spark.yarn.jars", path);
        sparkConf.set("spark.yarn.historyServer.address", LocalConfigUtil.get("spark.yarn.historyServer.address"));
        sparkConf.set("spark.eventLog.enabled", "true");
        sparkConf.set("spark.eventLog.dir", LocalConfigUtil.get("spark.eventLog.dir"));
        sparkConf.set("spark.yarn.historyServer.allowTracking", "true");

        // Streaming jobs run without speculative copies and allow one attempt per task. On
        // shutdown they stop after finishing received data.
        if (jobConf.isStreaming()) {
            sparkConf.set("spark.speculation", "false");
            sparkConf.set("spark.task.maxFailures", "1");
            sparkConf.set("spark.streaming.stopGracefullyOnShutdown", "true");
        }

        // set spark.sql.shuffle.partitions
        if (jobConf.getSqlShufflePartitions() != null && jobConf.getSqlShufflePartitions() > 0) {
            sparkConf.set("spark.sql.shuffle.partitions", String.valueOf(jobConf.getSqlShufflePartitions()));
        }

        // hive-site.xml is shipped to the containers from a fixed HDFS path under fs.defaultFS.
        sparkConf.set("spark.yarn.dist.files", LocalConfigUtil.get("fs.defaultFS") + "/user/mapred/config/hive-site.xml");
        sparkConf.set("es.nodes.discovery", "false");
        sparkConf.set("es.nodes.wan.only", "true");

        return sparkConf;
    }

    /**
     * Loops because one replace can leave a new double brace. "{{{" becomes "{ {{" after the first
     * pass and "{ { {" after the second. Spaces between braces are plain JSON whitespace, so the
     * structure parses the same.
     */
    private static String fixJsonForYarn(String jsonData) {
        String jsonStr = jsonData;

        while (jsonStr.contains("{{")) {
            jsonStr = jsonStr.replace("{{", "{ {");
        }
        while (jsonStr.contains("}}")) {
            jsonStr = jsonStr.replace("}}", "} }");
        }

        return jsonStr;
    }

    /**
     * Errors are logged and swallowed, so the caller cannot tell whether the kill reached YARN.
     */
    public static void killJob(ApplicationId applicationId) {

        try {
            getYarnClient().killApplication(applicationId);
        } catch (Exception e) {
            logger.error("kill job failed, application:" + applicationId.toString(), e);
        }
    }

    /**
     * Returns the ids of RUNNING or ACCEPTED applications, with the same empty-on-error behavior
     * as getRunningApplications.
     */
    public static List<ApplicationId> getRunningJobIds() {
        List<ApplicationReport> runningApplications = getRunningApplications();
        List<ApplicationId> runningJobIds = new ArrayList<>();

        for(ApplicationReport application : runningApplications){
            runningJobIds.add(application.getApplicationId());
        }

        return runningJobIds;
    }

    public static List<ApplicationReport> getRunningApplications(){

        List<ApplicationReport> runningApplications = new ArrayList<>();
        try {
            List<ApplicationReport> allApplications = getYarnClient().getApplications();
            if(CollectionUtils.isNotEmpty(allApplications)){
                for(ApplicationReport application : allApplications){
                    // ACCEPTED counts as running, so queued applications are included; this is
                    // what lets the real-time scheduler kill a copy that has not started yet.
                    if(application.getYarnApplicationState() == YarnApplicationState.RUNNING || application.getYarnApplicationState() == YarnApplicationState.ACCEPTED)
                        runningApplications.add(application);
                }
            }
        } catch (Exception e) {
            // On failure the list is returned empty, which callers cannot distinguish from
            // "nothing running".
            logger.error("get running applications failed", e);
        }


        return runningApplications;
    }

    /**
     * The fast path skips locking; the client is started before it is stored in the volatile
     * field, so other threads never see an unstarted client.
     */
    private static YarnClient getYarnClient() {
        if (yarnClient != null) {
            return yarnClient;
        }

        synchronized (SparkUtil.class) {
            if (yarnClient == null) {
                YarnConfiguration yarnConf = new YarnConfiguration(SparkConfigBuilder.build());
                YarnClient client = YarnClient.createYarnClient();
                client.init(yarnConf);
                client.start();
                yarnClient = client;
            }
        }
        return yarnClient;
    }

    /**
     * Joins the paths with a trailing comma, e.g. "a.jar,b.jar,"; order follows the HashSet and is
     * unspecified.
     */
    private static String getJarPaths(String[] excludeJars) {
        Set<String> jars = getJarPathSet(excludeJars);
        StringBuilder sb = new StringBuilder();
        for(String jarPath : jars) {
            sb.append(jarPath);
            sb.append(",");
        }
        return sb.toString();
    }


    /**
     * Jars are de-duplicated by file name, and the first one seen wins; JVM classpath entries are
     * scanned before the lib directory.
     */
    public static Set<String> getJarPathSet(String[] excludeJars) {
        // add all jars
        Set<String> jars = new HashSet<>();
        Set<String> jarNames = new HashSet<>();
        String classPath = System.getProperty("java.class.path");
        if (classPath != null) {
            String[] jarPaths = classPath.split(File.pathSeparator);
            for(String jarPath : jarPaths){
                if(jarPath.endsWith(".jar")) {
                    // Example: "/x/lib/foo-1.0.jar" yields the name "foo-1.0.jar".
                    String jarName = jarPath.substring(jarPath.lastIndexOf("/") + 1, jarPath.length());
                    if (!jarNames.contains(jarName)) {
                        jars.add(jarPath);
                        jarNames.add(jarName);
                    }
                }
            }
        }
        String classFilePath = SparkUtil.class.getProtectionDomain().getCodeSource().getLocation().getFile();
        logger.info("classFilePath:" + classFilePath);
        // Development layout: the path "/w/proj/target/classes/" gives devClassPath "/w/proj" and
        // projectName "/proj", and so becomes "/w/proj/target/proj/".
        int tartgetIndex = classFilePath.indexOf("/target");
        if(tartgetIndex > 0){
            String devClassPath = classFilePath.substring(0, tartgetIndex);
            String projectName = devClassPath.substring(devClassPath.lastIndexOf("/"), devClassPath.length());
            classFilePath = devClassPath + "/target" + projectName + "/";
        }
        if(! classFilePath.endsWith("WEB-INF/classes")) {
            // The split keeps everything before "WEB-INF/classes". "/srv/app/WEB-INF/classes/"
            // becomes "/srv/app/WEB-INF/classes". A path without that marker, like
            // "/w/proj/target/proj/", just gets it appended.
            classFilePath = classFilePath.split("WEB-INF/classes")[0] + "WEB-INF/classes";
            logger.info("new classFilePath:" + classFilePath);
        }
        try {
            // The code-source location keeps percent escapes such as %20, so it is decoded before
            // being used as a file path.
            classFilePath = URLDecoder.decode(classFilePath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The lib directory is the sibling of classes, e.g. ".../WEB-INF/lib".
        File jarFile = new File(new File(classFilePath).getParentFile(), "lib");

        // listFiles returns null when the directory is missing, and then no jars are added from
        // it.
        File[] jarFiles = jarFile.listFiles();
        if(jarFiles != null) {
            for (File jar : jarFiles) {
                if(jar.getName().endsWith(".jar")) {
                    String jarPath = jar.getAbsolutePath();
                    String jarName = jarPath.substring(jarPath.lastIndexOf("/") + 1, jarPath.length());
                    if (!jarNames.contains(jarName)) {
                        jars.add(jarPath);
                        jarNames.add(jarName);
                    }
                }
            }
        }
        Iterator<String> it = jars.iterator();
        while(it.hasNext()){
            String jarPath = it.next();
            // The reluctant regex strips up to the first "lib/".
            // "/srv/app/WEB-INF/lib/spark-core.jar" becomes "spark-core.jar", which an exclude of
            // "spark" removes. A path without "lib/" is matched in full.
            String jarName = jarPath.replaceAll("^.*?lib/", "");
            for(String excludeJar : excludeJars) {
                if (jarName.contains(excludeJar)) {
                    it.remove();
                    break;
                }
            }
        }

        return jars;
    }

    /**
     * Manual entry point: builds a sample streaming import configuration and submits one job,
     * blocking until it finishes.
     */
    public static void main(String[] args) throws IOException {
        SparkJobConf jobConf = new SparkJobConf(-1, "index", "mp");
        jobConf.setIndexVersion("2016053001");
        jobConf.setEnv("prod_branch");
        SparkImportJobParams params = new SparkImportJobParams();
        params.setHiveTable("bi_user_behavior_source");
        params.setEndDt("2017-12-14");
        params.setStartDt("2017-12-14");
        params.setJdbcUrl("jdbc:mysql://172.16.0.201:3306");
        params.setUsername("root");
        params.setPassword("<password>");
        params.setSql("select * from heimdall.bi_user_behavior_source");
        jobConf.setParams(params);

        jobConf.setStartDate("2017-12-19");
        jobConf.setEndDate("2017-12-19");

        jobConf.setExecCores(1);
        jobConf.setExecInstances(1);
        jobConf.setStreaming(true);

        System.setProperty("global.config.path", "/Users/devuser/JavaDev/data/env-113");
        submitJob("CATEGORY_TEST", "com.calvatro.horse.spark.dw.mp.BIMerchantProduct", jobConf, true);
    }
}
