/*
 * Carries a user search on top of BaseSearchRequest: three lists of UserSearchCondition for the
 * main, must and exclude parts, a string choosing how must conditions combine, and a group sort
 * direction. Each list starts empty and non-null, and addSearchCondition appends only to the main
 * list.
 */
package com.calvatro.horse.api.model.request;

import com.calvatro.horse.api.model.original.EsMapping;

import java.util.ArrayList;
import java.util.List;

public class UserSearchRequest extends BaseSearchRequest {

    /**
     * Starts as the value returned by EsMapping.SHOULD.get(); setMustShould replaces it with any
     * string, unchecked.
     */
    private String mustShould = EsMapping.SHOULD.get();

    /**
     * 用户的和和非条件查询多个条件之间的关系，默认是或
     */
    private List<UserSearchCondition> mustUserSearchConditionList = new ArrayList<>();

    /**
     * 用户统计，分群查询多个条件查询默认且
     */
    private List<UserSearchCondition> userSearchConditionList = new ArrayList<>();

    /**
     * 对非的多个条件的默认为且
     */
    private List<UserSearchCondition> excludeUserSearchConditionList = new ArrayList<>();

    /**
     * 是否分组排序desc，asc
     */
    private String groupSortType = "asc";


    public String getMustShould() {
        return mustShould;
    }

    public void setMustShould(String mustShould) {
        this.mustShould = mustShould;
    }

    public List<UserSearchCondition> getUserSearchConditionList() {
        return userSearchConditionList;
    }

    public void setUserSearchConditionList(List<UserSearchCondition> userSearchConditionList) {
        this.userSearchConditionList = userSearchConditionList;
    }
    /**
     * Appends to userSearchConditionList only; must and exclude conditions go through their
     * setters or the lists their getters return. If that list was replaced with null through the
     * setter, this call throws NullPointerException.
     */
    public void addSearchCondition(UserSearchCondition userSearchCondition){
        userSearchConditionList.add(userSearchCondition);
    }

    public String getGroupSortType() {
        return groupSortType;
    }

    public void setGroupSortType(String groupSortType) {
        this.groupSortType = groupSortType;
    }

    public List<UserSearchCondition> getExcludeUserSearchConditionList() {
        return excludeUserSearchConditionList;
    }

    public void setExcludeUserSearchConditionList(List<UserSearchCondition> excludeUserSearchConditionList) {
        this.excludeUserSearchConditionList = excludeUserSearchConditionList;
    }

    public List<UserSearchCondition> getMustUserSearchConditionList() {
        return mustUserSearchConditionList;
    }

    public void setMustUserSearchConditionList(List<UserSearchCondition> mustUserSearchConditionList) {
        this.mustUserSearchConditionList = mustUserSearchConditionList;
    }
}
