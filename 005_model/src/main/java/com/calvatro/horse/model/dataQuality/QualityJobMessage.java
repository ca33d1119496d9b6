package com.calvatro.horse.model.dataQuality;

import java.io.Serializable;
import java.util.Date;

/**
 * The outcome of a data-quality job (status 0 = failed, 1 = done; jobType 1 = submitted, 0 = triggered), sent as
 * JSON to the core service's quality/sendDataQualityJobStatus.do.
 */
public class QualityJobMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String jobName;
    private String batchId;
    private Long jobId;
    private Integer status;
    private Integer jobType;
    private Date startTime;
    private Date endTime;
    private Long companyId;

    public QualityJobMessage(String jobName, String batchId, Long jobId, Integer status, Integer jobType,
                             Date startTime, Date endTime, Long companyId) {
        this.jobName = jobName;
        this.batchId = batchId;
        this.jobId = jobId;
        this.status = status;
        this.jobType = jobType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.companyId = companyId;
    }
}
