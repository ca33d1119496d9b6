/*
 * Plain holder for a manually started job: a workflow code, a start and end time, an environment,
 * a hive table, a file path and a field mapping, all stored as strings. The times are kept as text
 * and never parsed, so nothing here checks their format or that the start comes before the end.
 * Each getter returns null until its setter runs.
 */
package com.calvatro.horse.model.hue;

public class ManuallyJobInputDTO {
    private String workflowCode;
    private String startTime;
    private String endTime;
    private String env;
    private String hiveTable;
    private String filePath;
    private String fieldMapper;

    public String getFieldMapper() {
        return fieldMapper;
    }

    /**
     * Stored as raw text; this class does not parse it into a FieldMapper.
     */
    public void setFieldMapper(String fieldMapper) {
        this.fieldMapper = fieldMapper;
    }

    public String getHiveTable() {
        return hiveTable;
    }

    public void setHiveTable(String hiveTable) {
        this.hiveTable = hiveTable;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getWorkflowCode() {
        return workflowCode;
    }

    public void setWorkflowCode(String workflowCode) {
        this.workflowCode = workflowCode;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Taken as given, with no format check and no comparison against endTime.
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    @Override
    public String toString() {
        // Field order here differs from the declaration order: fieldMapper, declared last, prints
        // last, but hiveTable and filePath follow env; every value is quoted, so an unset one
        // shows as 'null'.
        return "ManuallyJobInputDTO{" +
                "workflowCode='" + workflowCode + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", env='" + env + '\'' +
                ", hiveTable='" + hiveTable + '\'' +
                ", filePath='" + filePath + '\'' +
                ", fieldMapper='" + fieldMapper + '\'' +
                '}';
    }
}
