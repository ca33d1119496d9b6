/*
 * Reads CRM task data through MyBatis: active task nodes, node ids matching a date window and
 * analysis template, and several user lists for a set of node ids.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.crm.CrmAnalysisUser;
import com.calvatro.horse.model.crm.TaskNode;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface TaskMapper {
    List<TaskNode> getActiveNodes() throws Exception;
    /**
     * The dates are plain strings, so their format must match whatever the statement compares them
     * against.
     */
    List<Long> getAnalysisNodeIds(@Param("startDt") String startDt, @Param("endDt") String endDt, @Param("analysisTemp") String analysisTemp);
    /**
     * Only this list lookup filters by userType. The not-pay-end and growth variants take the node
     * id list alone.
     */
    List<CrmAnalysisUser> getCrmAnalysisUserList(@Param("nodeIdList") List<Long> nodeIdList, @Param("userType") Integer userType);
    List<CrmAnalysisUser> getCrmAnalysisNotPayEndUserList(@Param("nodeIdList") List<Long> nodeIdList);
    List<CrmAnalysisUser>  getCrmGrowthUserList(@Param("nodeIdList") List<Long> nodeIdList);
}
