/*
 * Plain holder of one node row. It holds the ids that tie the node to its task and company, its
 * node code, an execution window and two text fields. It has no logic, and every field is null
 * until set.
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;
import java.util.Date;

/**
 * One node of a CRM marketing task (crm_task_node row).
 */
public class TaskNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long taskId;
    private String nodeCode;
    /**
     * The getters return the stored Date object itself, so changing the returned Date also changes
     * this node.
     */
    private Date execStartTime;
    private Date execEndTime;
    private Long companyId;
    /**
     * The ids of other nodes are held as one String, not a list, so any splitting is left to the
     * code that reads it.
     */
    private String dependNodeIds;
    /**
     * The node's settings as JSON text, stored without being parsed.
     */
    private String jsonValues;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getNodeCode() {
        return nodeCode;
    }

    public void setNodeCode(String nodeCode) {
        this.nodeCode = nodeCode;
    }

    public Date getExecStartTime() {
        return execStartTime;
    }

    public void setExecStartTime(Date execStartTime) {
        this.execStartTime = execStartTime;
    }

    public Date getExecEndTime() {
        return execEndTime;
    }

    public void setExecEndTime(Date execEndTime) {
        this.execEndTime = execEndTime;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getDependNodeIds() {
        return dependNodeIds;
    }

    public void setDependNodeIds(String dependNodeIds) {
        this.dependNodeIds = dependNodeIds;
    }

    public String getJsonValues() {
        return jsonValues;
    }

    public void setJsonValues(String jsonValues) {
        this.jsonValues = jsonValues;
    }
}
