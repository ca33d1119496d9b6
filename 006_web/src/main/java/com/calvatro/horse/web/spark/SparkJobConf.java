/*
 * Holds what a Spark job is submitted with, as a plain mutable bean. It carries resource sizes
 * with defaults (1g driver, 2g executors, 2 cores, 4 instances, 200 shuffle partitions), an open
 * map of extra configs, and fields for each kind of job. Those fields cover jdbc, mongo, es and
 * redis connections, import, export and add-columns params, a profile search request, and
 * data-quality inputs. Nothing is checked. Each setter replaces its field, while configs only
 * grows through addConfigs.
 */
package com.calvatro.horse.web.spark;

import com.calvatro.horse.common.model.SparkAddColsJobParams;
import com.calvatro.horse.common.model.SparkExportJobParams;
import com.calvatro.horse.common.model.SparkImportJobParams;
import com.calvatro.horse.model.crm.MarketUserProfileSearchRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * What a Spark job is submitted with: its resources on YARN, the settings copied into its
 * JobContext (configs, a later addConfigs overwriting an earlier key), and the job's own copies of
 * the JobStatus fields.
 */
public class SparkJobConf {
    /**
     * Memory sizes are strings in Spark's size form, such as 1g; the defaults hold unless a setter
     * changes them.
     */
    private String driverMemory = "1g";
    private String executorMemory = "2g";
    /**
     * Unlike the two memory sizes, this has no default and stays null unless set.
     */
    private String executorMemoryOverhead;
    private int execCores = 2;
    private int execInstances = 4;
    /**
     * Boxed, so a setter may clear it to null; it starts at 200.
     */
    private Integer sqlShufflePartitions = 200;
    /**
     * False unless set.
     */
    private boolean streaming;
    /**
     * Index name and type are set only by the three-argument constructor; there are no setters for
     * them.
     */
    private String indexName;
    private String indexType;
    private String indexVersion;
    /**
     * Final and created empty, so getConfigs never returns null.
     */
    private final Map<String, String> configs = new HashMap<>();

    private String env;
    /**
     * Stays at -1 unless a company id is given through the constructor or the setter.
     */
    private int companyId = -1;
    private String startDate;
    private String endDate;
    private String jdbcUrl;
    private String username;
    private String password;
    private String mongoUrl;
    private String esNodes;
    private String esPort;
    private String esUser;
    private String esPass;
    private String redisUrl;
    private String redisPort;
    private String redisPassword;
    private SparkImportJobParams params;
    private SparkExportJobParams exportParams;
    private SparkAddColsJobParams addColsParams;
    private MarketUserProfileSearchRequest marketUserProfileSearchRequest;
    private String productJobMessage;
    /**
     * Kept as raw bytes; nothing in this class parses them.
     */
    private byte[] dataQualityRule;
    private byte[] dataQualityTableInfo;
    /**
     * Boxed, so it stays null until set.
     */
    private Long dataQualityJobId;
    private String dataQualityJobName;
    private String dataQualityBatchId;

    /**
     * Every field keeps its default: companyId is -1, and the connections and params are null.
     */
    public SparkJobConf() {
    }

    /** A job of a company that builds an index (indexName, indexType); its version is set apart. */
    public SparkJobConf(int companyId, String indexName, String indexType) {
        // The resource defaults still apply; env, the connections and the index version stay
        // unset.
        this.companyId = companyId;
        this.indexName = indexName;
        this.indexType = indexType;
    }

    public void addConfigs(Map<String, String> configs) {
        // Merges into the existing map, so a key given again takes the newer value. For example,
        // adding {a=1} then {a=2, b=3} leaves {a=2, b=3}. A null map makes putAll throw
        // NullPointerException.
        this.configs.putAll(configs);
    }

    public Map<String, String> getConfigs() {
        // Returns the live map, not a copy, so changes by the caller show up in this object.
        return configs;
    }

    public String getDriverMemory() {
        return driverMemory;
    }

    public void setDriverMemory(String driverMemory) {
        this.driverMemory = driverMemory;
    }

    public String getExecutorMemory() {
        return executorMemory;
    }

    public void setExecutorMemory(String executorMemory) {
        this.executorMemory = executorMemory;
    }

    public String getExecutorMemoryOverhead() {
        return executorMemoryOverhead;
    }

    public void setExecutorMemoryOverhead(String executorMemoryOverhead) {
        this.executorMemoryOverhead = executorMemoryOverhead;
    }

    public int getExecCores() {
        return execCores;
    }

    public void setExecCores(int execCores) {
        this.execCores = execCores;
    }

    public int getExecInstances() {
        return execInstances;
    }

    public void setExecInstances(int execInstances) {
        this.execInstances = execInstances;
    }

    public Integer getSqlShufflePartitions() {
        return sqlShufflePartitions;
    }

    /**
     * Null is accepted and stored as is.
     */
    public void setSqlShufflePartitions(Integer sqlShufflePartitions) {
        this.sqlShufflePartitions = sqlShufflePartitions;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void setIndexVersion(String indexVersion) {
        this.indexVersion = indexVersion;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public int getCompanyId() {
        return companyId;
    }

    /**
     * An int, so "no company" can only be told apart by the -1 default.
     */
    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMongoUrl() {
        return mongoUrl;
    }

    public void setMongoUrl(String mongoUrl) {
        this.mongoUrl = mongoUrl;
    }

    public String getEsNodes() {
        return esNodes;
    }

    public void setEsNodes(String esNodes) {
        this.esNodes = esNodes;
    }

    public String getEsPort() {
        return esPort;
    }

    public void setEsPort(String esPort) {
        this.esPort = esPort;
    }

    public String getEsUser() {
        return esUser;
    }

    public void setEsUser(String esUser) {
        this.esUser = esUser;
    }

    public String getEsPass() {
        return esPass;
    }

    public void setEsPass(String esPass) {
        this.esPass = esPass;
    }

    public String getRedisUrl() {
        return redisUrl;
    }

    public void setRedisUrl(String redisUrl) {
        this.redisUrl = redisUrl;
    }

    public String getRedisPort() {
        return redisPort;
    }

    public void setRedisPort(String redisPort) {
        this.redisPort = redisPort;
    }

    public String getRedisPassword() {
        return redisPassword;
    }

    public void setRedisPassword(String redisPassword) {
        this.redisPassword = redisPassword;
    }

    public SparkImportJobParams getParams() {
        return params;
    }

    /**
     * Stores the reference given; later changes to the params object show through here.
     */
    public void setParams(SparkImportJobParams params) {
        this.params = params;
    }

    public SparkExportJobParams getExportParams() {
        return exportParams;
    }

    public void setExportParams(SparkExportJobParams exportParams) {
        this.exportParams = exportParams;
    }

    public SparkAddColsJobParams getAddColsParams() {
        return addColsParams;
    }

    public void setAddColsParams(SparkAddColsJobParams addColsParams) {
        this.addColsParams = addColsParams;
    }

    public MarketUserProfileSearchRequest getMarketUserProfileSearchRequest() {
        return marketUserProfileSearchRequest;
    }

    public void setMarketUserProfileSearchRequest(MarketUserProfileSearchRequest marketUserProfileSearchRequest) {
        this.marketUserProfileSearchRequest = marketUserProfileSearchRequest;
    }

    public String getProductJobMessage() {
        return productJobMessage;
    }

    public void setProductJobMessage(String productJobMessage) {
        this.productJobMessage = productJobMessage;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getDataQualityRule() {
        return dataQualityRule;
    }

    /**
     * The array is stored as given, so later writes by the caller change what this object holds.
     */
    public void setDataQualityRule(byte[] dataQualityRule) {
        this.dataQualityRule = dataQualityRule;
    }

    public byte[] getDataQualityTableInfo() {
        return dataQualityTableInfo;
    }

    /**
     * Stored by reference, as for the rule bytes.
     */
    public void setDataQualityTableInfo(byte[] dataQualityTableInfo) {
        this.dataQualityTableInfo = dataQualityTableInfo;
    }

    public Long getDataQualityJobId() {
        return dataQualityJobId;
    }

    /**
     * Null is accepted.
     */
    public void setDataQualityJobId(Long dataQualityJobId) {
        this.dataQualityJobId = dataQualityJobId;
    }

    public String getDataQualityJobName() {
        return dataQualityJobName;
    }

    public void setDataQualityJobName(String dataQualityJobName) {
        this.dataQualityJobName = dataQualityJobName;
    }

    public String getDataQualityBatchId() {
        return dataQualityBatchId;
    }

    public void setDataQualityBatchId(String dataQualityBatchId) {
        this.dataQualityBatchId = dataQualityBatchId;
    }
}
