/*
 * MyBatis mapper that reads, inserts, updates and deletes a field-mapping string per workflow
 * code, with every statement also scoped by env.
 */
package com.calvatro.horse.data.dao.clusterinner;

import org.apache.ibatis.annotations.Param;

public interface DataSourceFieldMap {


    public String queryDataSourceFieldMap(@Param("workflowCode") String workflowCode, @Param("env") String env);

    /**
     * Both the new code and the old code are bound, as workflowCode and oldWorkflowCode, for the
     * mapped update to use.
     */
    public void updateDataSourceFieldMap(@Param("workflowCode") String workflowCode, @Param("oldWorkflowCode") String oldWorkflowCode,
                                         @Param("fieldMapper") String fieldMapper, @Param("env") String env);

    public void insertDataSourceFieldMap(@Param("workflowCode") String workflowCode, @Param("hiveTable") String hiveTable,
                                            @Param("fieldMapper") String fieldMapper, @Param("env") String env);
    public void deleteDataSourceFieldMap(@Param("workflowCode")String workflowCode, @Param("env")String env);
}
