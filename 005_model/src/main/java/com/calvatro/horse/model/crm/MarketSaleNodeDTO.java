/*
 * Serializable description of one marketing flow node: its id and kind, a data type code, the
 * operation combining several conditions, a search relation, comparison rules, aggregation rules
 * and an optional node id to exclude. Setters store lists by reference and getters return that
 * same list, so callers share and may mutate them.
 */
package com.calvatro.horse.model.crm;

import java.io.Serializable;
import java.util.List;

public class MarketSaleNodeDTO implements Serializable {

    private static final long serialVersionUID = 1078138097811458370L;
    private Long nodeId;//当前节点ID，可以为null
    private NodeCodeEnum nodeCodeEnum;
    /**
     * The -1 default comes from the field initializer, so both constructors start with it;
     * setDataType accepts null, so readers cannot count on a value.
     */
    private Integer dataType = -1;//-1:业务节点,2:(圈人)历史操作数据,1:已发送数据,3:实际群组数据,4:历史日期横向合并
    /**
     * Kept as free text; nothing here checks it against OperationEnum or NodeCodeEnum.
     */
    private String operation;//如果多个条件，需要该字段join, pick, or, and
    private SearchRelation searchRelation;//key searchId
    private List<UserProfileFieldCompare> userProfileFieldCompareList;//规则信息
    private List<StatisDTO> statisDTOList;//聚合规则
    private Long excludeNodeId;
    

    public MarketSaleNodeDTO() {
    }

    /**
     * Sets only nodeId; every other field stays null apart from dataType at -1.
     */
    public MarketSaleNodeDTO(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public NodeCodeEnum getNodeCodeEnum() {
        return nodeCodeEnum;
    }

    public void setNodeCodeEnum(NodeCodeEnum nodeCodeEnum) {
        this.nodeCodeEnum = nodeCodeEnum;
    }

    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public SearchRelation getSearchRelation() {
        return searchRelation;
    }

    public void setSearchRelation(SearchRelation searchRelation) {
        this.searchRelation = searchRelation;
    }

    public List<UserProfileFieldCompare> getUserProfileFieldCompareList() {
        return userProfileFieldCompareList;
    }

    public void setUserProfileFieldCompareList(List<UserProfileFieldCompare> userProfileFieldCompareList) {
        this.userProfileFieldCompareList = userProfileFieldCompareList;
    }

    public List<StatisDTO> getStatisDTOList() {
        return statisDTOList;
    }

    public void setStatisDTOList(List<StatisDTO> statisDTOList) {
        this.statisDTOList = statisDTOList;
    }

    public Long getExcludeNodeId() {
        return excludeNodeId;
    }

    public void setExcludeNodeId(Long excludeNodeId) {
        this.excludeNodeId = excludeNodeId;
    }
    
}
