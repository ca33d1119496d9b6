/*
 * Holds one job's request and outcome as plain mutable bean properties: what to run (jobClass,
 * env, dates, companyId), the connections it may need (JDBC, MongoDB, Elasticsearch), Spark and
 * data quality inputs, and the result fields status, message and endTime. None of the setters
 * check or convert their input. The only logic is getJobName, which reads env and jobClass, so
 * both should be set before it is called. Every field but jobId starts as null unless a
 * constructor sets it.
 */
package com.calvatro.horse.common.model;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * A job handed to the web service and its state (status "running", "success" or "failed", with
 * message); it is sent back to callers as JSON. Each new one gets its own jobId.
 */
public class JobStatus {

    /**
     * Drawn at construction, so even the no-argument constructor yields a distinct id; setJobId
     * replaces it with whatever id is given.
     */
    private String jobId = UUID.randomUUID().toString();
    private String jobClass;
    private String env;
    private String status;
    private String message;
    private String startDate;
    private String endDate;
    /**
     * A Date, unlike startDate and endDate, which are kept as text.
     */
    private Date endTime;
    private Long companyId;
    private String jdbcUrl;
    private String username;
    private String password;
    private String mongoUrl;
    private String esNodes;
    private String esPort;
    private String esUser;
    private String esPass;
    /**
     * An Integer, so null means unset rather than 0.
     */
    private Integer sqlShufflePartitions;
    /**
     * The getter returns this same array, not a copy, so changing the returned bytes changes this
     * object's rule; the same holds for dataQualityTableInfo.
     */
    private byte[] dataQualityRule;
    private byte[] dataQualityTableInfo;
    private Long dataQualityJobId;
    private String dataQualityJobName;
    private String dataQualityBatchId;

    /**
     * Leaves env, status and every other field null; only jobId has a value.
     */
    public JobStatus() {
    }

    public JobStatus(String env) {
        this.env = env;
    }

    /**
     * Sets the message without a status, so status stays null until setStatus is called.
     */
    public JobStatus(String env, String message) {
        this.env = env;
        this.message = message;
    }

    /**
     * The env and the simple name of the job class, for example "prod_SparkLoadData".
     */
    public String getJobName() {
        // StringUtils.substringAfterLast gives "" when jobClass has no '.', and null when jobClass
        // is null, so jobClass "Loader" under env "prod" yields "prod_" and a null jobClass yields
        // "prod_null"; a null env likewise becomes "null_".
        return env + "_" + StringUtils.substringAfterLast(jobClass, ".");
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobClass() {
        return jobClass;
    }

    public void setJobClass(String jobClass) {
        this.jobClass = jobClass;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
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

    public Integer getSqlShufflePartitions() {
        return sqlShufflePartitions;
    }

    public void setSqlShufflePartitions(Integer sqlShufflePartitions) {
        this.sqlShufflePartitions = sqlShufflePartitions;
    }

    public byte[] getDataQualityRule() {
        return dataQualityRule;
    }

    public void setDataQualityRule(byte[] dataQualityRule) {
        this.dataQualityRule = dataQualityRule;
    }

    public byte[] getDataQualityTableInfo() {
        return dataQualityTableInfo;
    }

    public void setDataQualityTableInfo(byte[] dataQualityTableInfo) {
        this.dataQualityTableInfo = dataQualityTableInfo;
    }

    public Long getDataQualityJobId() {
        return dataQualityJobId;
    }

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
