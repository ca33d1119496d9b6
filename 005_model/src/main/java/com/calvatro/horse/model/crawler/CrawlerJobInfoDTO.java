/*
 * Serializable bean describing one crawl job: its ids, name, platform and category codes, run
 * frequency and state, validity window, target store, and three request templates for store,
 * category and Mp calls, each kept as URL, method, headers and form data strings. All members are
 * plain getters and setters except the two validity getters. Whenever jobValidTime is non-blank,
 * those getters derive start and end from it and store the result in their own fields. So
 * jobValidTime wins over values set with setJobValidStartTime or setJobValidEndTime, and those
 * setters only show through while jobValidTime is blank.
 */
package com.calvatro.horse.model.crawler;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class CrawlerJobInfoDTO implements Serializable {

    /**
     * Java serialization refuses streams written with a different value, so changing it breaks
     * reading instances serialized earlier.
     */
    private static final long serialVersionUID = -5396142274872234760L;
    private Long jobId;
    private String batchId;
    private String jobName;
    private String jobDesc;
    private Integer targetPlatform;
    private String businessCategory;
    private Integer executionFrequency;
    /**
     * Combined validity window in the form "start~end"; the start and end getters split it on the
     * literal "~" each time they are called, so "A~B" yields start "A" and end "B".
     */
    private String jobValidTime;
    /**
     * 任务生效开始日期
     */
    private String jobValidStartTime;
    /**
     * 任务生效结束日期
     */
    private String jobValidEndTime;
    private Long jobRunState;
    private Integer jobState;
    private Long companyId;

    private String targetStoreId;
    /**
     * Kept apart from lonLat below; neither field is parsed, and setting one does not change the
     * other.
     */
    private String targetStoreLonLat;
    private String targetStoreName;
    private String lonLat;
    /**
     * Store request template: URL, method, headers and form data are held as raw strings, and
     * nothing in this class parses or checks them.
     */
    private String requestStoreUrl;
    private String requestStoreMethod;
    private String requestStoreHeaders;
    private String requestStoreFormData;

    /**
     * Same four-part layout as the store template, for the category request.
     */
    private String requestCategoryUrl;
    private String requestCategoryMethod;
    private String requestCategoryHeaders;
    private String requestCategoryFormData;

    /**
     * Same four-part layout again, for the Mp request.
     */
    private String requestMpUrl;
    private String requestMpMethod;
    private String requestMpHeaders;
    private String requestMpFormData;

    private Long mpCount;

    private String dataDt;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobDesc() {
        return jobDesc;
    }

    public void setJobDesc(String jobDesc) {
        this.jobDesc = jobDesc;
    }

    public Integer getTargetPlatform() {
        return targetPlatform;
    }

    public void setTargetPlatform(Integer targetPlatform) {
        this.targetPlatform = targetPlatform;
    }

    public String getBusinessCategory() {
        return businessCategory;
    }

    public void setBusinessCategory(String businessCategory) {
        this.businessCategory = businessCategory;
    }

    public String getTargetStoreName() {
        return targetStoreName;
    }

    public void setTargetStoreName(String targetStoreName) {
        this.targetStoreName = targetStoreName;
    }

    public Integer getExecutionFrequency() {
        return executionFrequency;
    }

    public void setExecutionFrequency(Integer executionFrequency) {
        this.executionFrequency = executionFrequency;
    }

    public String getJobValidTime() {
        return jobValidTime;
    }

    public void setJobValidTime(String jobValidTime) {
        this.jobValidTime = jobValidTime;
    }

    public String getJobValidStartTime() {
        // Only a non-blank jobValidTime triggers the split; if it is null, empty or whitespace,
        // the stored field is returned as is, which may be a value from the setter or from an
        // earlier call.
        if (StringUtils.isNotBlank(this.jobValidTime)) {
            // Index 0 is the text before the first "~", or the whole string when there is none,
            // and "~end" gives an empty start. A value of just "~" splits to an empty array, so
            // this index throws ArrayIndexOutOfBoundsException.
            this.jobValidStartTime = this.jobValidTime.split("~")[0];
        }
        return jobValidStartTime;
    }

    /**
     * Returns the part after the first "~" and caches it in jobValidEndTime. A non-blank value
     * with no "~" gives null, and so does "a~" because split drops
     * trailing empty strings.
     */
    public String getJobValidEndTime() {
        if (StringUtils.isNotBlank(this.jobValidTime)) {
            // With more than one "~", only the first two pieces are used: "A~B~C" gives "B" and C
            // is dropped.
            String[] parts = this.jobValidTime.split("~");
            this.jobValidEndTime = parts.length > 1 ? parts[1] : null;
        }
        // A blank jobValidTime leaves the field untouched, so the last derived or set value is
        // returned.
        return jobValidEndTime;
    }

    public Long getJobRunState() {
        return jobRunState;
    }

    public void setJobRunState(Long jobRunState) {
        this.jobRunState = jobRunState;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    /**
     * Has lasting effect only while jobValidTime is blank; otherwise the next getJobValidStartTime
     * call overwrites this value.
     */
    public void setJobValidStartTime(String jobValidStartTime) {
        this.jobValidStartTime = jobValidStartTime;
    }

    /**
     * Same as the start setter: a non-blank jobValidTime makes getJobValidEndTime replace this
     * value.
     */
    public void setJobValidEndTime(String jobValidEndTime) {
        this.jobValidEndTime = jobValidEndTime;
    }

    public String getTargetStoreId() {
        return targetStoreId;
    }

    public void setTargetStoreId(String targetStoreId) {
        this.targetStoreId = targetStoreId;
    }

    public String getLonLat() {
        return lonLat;
    }

    public void setLonLat(String lonLat) {
        this.lonLat = lonLat;
    }

    public String getRequestStoreUrl() {
        return requestStoreUrl;
    }

    public void setRequestStoreUrl(String requestStoreUrl) {
        this.requestStoreUrl = requestStoreUrl;
    }

    public String getRequestStoreMethod() {
        return requestStoreMethod;
    }

    public void setRequestStoreMethod(String requestStoreMethod) {
        this.requestStoreMethod = requestStoreMethod;
    }

    public String getRequestStoreHeaders() {
        return requestStoreHeaders;
    }

    public void setRequestStoreHeaders(String requestStoreHeaders) {
        this.requestStoreHeaders = requestStoreHeaders;
    }

    public String getRequestStoreFormData() {
        return requestStoreFormData;
    }

    public void setRequestStoreFormData(String requestStoreFormData) {
        this.requestStoreFormData = requestStoreFormData;
    }

    public String getRequestCategoryUrl() {
        return requestCategoryUrl;
    }

    public void setRequestCategoryUrl(String requestCategoryUrl) {
        this.requestCategoryUrl = requestCategoryUrl;
    }

    public String getRequestCategoryMethod() {
        return requestCategoryMethod;
    }

    public void setRequestCategoryMethod(String requestCategoryMethod) {
        this.requestCategoryMethod = requestCategoryMethod;
    }

    public String getRequestCategoryHeaders() {
        return requestCategoryHeaders;
    }

    public void setRequestCategoryHeaders(String requestCategoryHeaders) {
        this.requestCategoryHeaders = requestCategoryHeaders;
    }

    public String getRequestCategoryFormData() {
        return requestCategoryFormData;
    }

    public void setRequestCategoryFormData(String requestCategoryFormData) {
        this.requestCategoryFormData = requestCategoryFormData;
    }

    public String getRequestMpUrl() {
        return requestMpUrl;
    }

    public void setRequestMpUrl(String requestMpUrl) {
        this.requestMpUrl = requestMpUrl;
    }

    public String getRequestMpMethod() {
        return requestMpMethod;
    }

    public void setRequestMpMethod(String requestMpMethod) {
        this.requestMpMethod = requestMpMethod;
    }

    public String getRequestMpHeaders() {
        return requestMpHeaders;
    }

    public void setRequestMpHeaders(String requestMpHeaders) {
        this.requestMpHeaders = requestMpHeaders;
    }

    public String getRequestMpFormData() {
        return requestMpFormData;
    }

    public void setRequestMpFormData(String requestMpFormData) {
        this.requestMpFormData = requestMpFormData;
    }

    public String getTargetStoreLonLat() {
        return targetStoreLonLat;
    }

    public void setTargetStoreLonLat(String targetStoreLonLat) {
        this.targetStoreLonLat = targetStoreLonLat;
    }

    public void setMpCount(Long mpCount) {
        this.mpCount = mpCount;
    }

    public Long getMpCount() {
        return mpCount;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
    }

    public String getDataDt() {
        return dataDt;
    }

    public Integer getJobState() {
        return jobState;
    }

    public void setJobState(Integer jobState) {
        this.jobState = jobState;
    }

}
