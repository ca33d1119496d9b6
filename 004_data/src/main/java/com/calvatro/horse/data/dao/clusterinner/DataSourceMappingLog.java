/*
 * MyBatis mapper for a log of data-source mapping requests, with statements that write a log
 * entry, read the latest log data, and read, update or delete workflow records by workflow code.
 */
package com.calvatro.horse.data.dao.clusterinner;

import com.calvatro.horse.model.hue.DataSourceMapperLogs;
import com.calvatro.horse.model.hue.HueWorkflowDoc;

import org.apache.ibatis.annotations.Param;

public interface DataSourceMappingLog {

    /**
     * Seven strings are bound by name, among them the prior data and the requested data, so
     * callers must pass both states already serialized as strings.
     */
    public void insertDataSourceMappingLog(@Param("workflowCode") String workflowCode, @Param("requestType") String requestType,
                                           @Param("beforeData") String beforeData, @Param("requestData") String requestData, @Param("requestInterType") String requestInterType,
                                           @Param("status") String status, @Param("env") String env);

    public void updateDataSourceWF(@Param("workflowCode") String workflowCode, @Param("env") String env);

    /**
     * Unlike the other statements here, this lookup takes no env, so it is keyed on the workflow
     * code alone.
     */
    public HueWorkflowDoc queryHueWorkflow(@Param("workflowCode") String workflowCode);

    public DataSourceMapperLogs queryDataSourceMapperLogs(@Param("workflowCode") String workflowCode, @Param("env") String env);
    public void deleteHueWorkflow(@Param("workflowCode")String workflowCode, @Param("env")String env);
}
