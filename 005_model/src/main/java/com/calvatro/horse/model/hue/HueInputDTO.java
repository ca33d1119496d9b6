/*
 * Request holder that gathers a database, an SQL text, workflow codes, a hive table, increment
 * settings, a field mapping and an environment name, all as plain values. Nothing here validates,
 * parses or links them; isInc and oldInc are Integer wrappers that read as null until set, and
 * fieldMapper stays raw text that this class never turns into a FieldMapper.
 */
package com.calvatro.horse.model.hue;

/**
 * 请求参数dto
 *
 */
public class HueInputDTO {
    /**database **/
    private String database;
    /**sql语句**/
    private String sql;
    /** 需要调度的workFlowCode **/
    private String workflowCode;
    /** hive表名称 **/
    private String hiveTable;
    /**新创建的hue可调度workflow名称**/
    private String newWorkflowCode;
    /**是否是增量**/
    private Integer isInc;
    /**增量时间，老hue模式**/
    private Integer oldInc;
    /**属性映射**/
    private String fieldMapper;
    /**环境:测试线上**/
    private String env;

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getFieldMapper() {
        return fieldMapper;
    }

    /**
     * Stores the text as given; no check is made that it describes valid field pairs.
     */
    public void setFieldMapper(String fieldMapper) {
        this.fieldMapper = fieldMapper;
    }

    public String getNewWorkflowCode() {
        return newWorkflowCode;
    }

    public void setNewWorkflowCode(String newWorkflowCode) {
        this.newWorkflowCode = newWorkflowCode;
    }

    public Integer getOldInc() {
        return oldInc;
    }

    public void setOldInc(Integer oldInc) {
        this.oldInc = oldInc;
    }

    public Integer getIsInc() {
        return isInc;
    }

    /**
     * Integer wrapper, so null (unset) is distinct from 0.
     */
    public void setIsInc(Integer isInc) {
        this.isInc = isInc;
    }

    public String getWorkflowCode() {
        return workflowCode;
    }

    public void setWorkflowCode(String workflowCode) {
        this.workflowCode = workflowCode;
    }

    public String getHiveTable() {
        return hiveTable;
    }

    public void setHiveTable(String hiveTable) {
        this.hiveTable = hiveTable;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    @Override
    public String toString() {
        // Prints the full SQL text and field mapping, so the output length follows theirs; the two
        // Integer fields appear unquoted and the strings quoted.
        return "HueInputDTO{" +
                "database='" + database + '\'' +
                ", sql='" + sql + '\'' +
                ", workflowCode='" + workflowCode + '\'' +
                ", hiveTable='" + hiveTable + '\'' +
                ", newWorkflowCode='" + newWorkflowCode + '\'' +
                ", isInc=" + isInc +
                ", oldInc=" + oldInc +
                ", fieldMapper='" + fieldMapper + '\'' +
                ", env='" + env + '\'' +
                '}';
    }
}
