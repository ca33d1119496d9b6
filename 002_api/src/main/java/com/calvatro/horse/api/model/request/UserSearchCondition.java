/*
 * Serializable bean for one condition group of a user search, with only accessors. It holds lists
 * of identifiers and profile attributes, age scopes, and two transaction beans. In the tests a
 * request carries several such groups, combined as should, must or exclude.
 */
package com.calvatro.horse.api.model.request;

import java.io.Serializable;
import java.util.List;

/**
 * One group of user conditions: each non-empty list must match one of its values, and the age,
 * transaction and recent-trade ranges must all hold.
 */
public class UserSearchCondition implements Serializable {
    /**
     * Matched against the stored user_id. As the tests show for guid, a list of several values
     * selects any profile carrying one of them.
     */
    private List<Long> userIdList;
    /**
     * Compared with each profile's guid, e.g. g1.
     */
    private List<String> guList;
    /**
     * Matched against the profile's mobile number.
     */
    private List<String> phoneList;
    private List<String> emailList;
    private List<String> qqList;
    private List<String> weiboList;
    private List<String> weixinList;
    /**
     * Each AgeScope bounds the age. A scope with only startAge 30 selects the profile aged 40 and
     * not the one aged 25.
     */
    private List<AgeScope> ageList;
    private List<Integer> ageLevelList;
    private List<Integer> gender;
    /**
     * One word is enough: hangzhou selects the profile whose area text is zhejiang hangzhou.
     */
    private List<String> area;
    private List<Integer> lifeCycleList;
    private List<Integer> memberLevelList;
    private List<Integer> memberTypeList;
    private List<Integer> payTypeList;
    private List<Integer> terminalSourceList;
    /**
     * The values are strings, compared with a stored purchase level such as "2".
     */
    private List<String> userPurchaseLevelList;
    private List<String> favoriteBrandList;
    /**
     * Matched like area: laptop selects the profile labelled phone laptop.
     */
    private List<String> favoriteCategoryList;
    /**
     * The scope picks which order count the count bounds apply to. In the tests scopes 0 to 4 read
     * the one-month, three-month, six-month, one-year and total counts. A total scope with minimum
     * money 1500 selects the profile with 2000, and the average bound works without a scope.
     */
    private UserTransaction userTransaction;
    /**
     * Holds a recent trade time with its compare type, and count or rounded-money bounds on a
     * field named by the caller, e.g. total_tra_cou gte 5. With compare type gt, the time puts no
     * bound on the result.
     */
    private UserTransactionCount userTransactionCount;

    public List<Long> getUserIdList() { return userIdList; }

    public void setUserIdList(List<Long> userIdList) { this.userIdList = userIdList; }

    public List<String> getGuList() { return guList; }

    public void setGuList(List<String> guList) { this.guList = guList; }

    public List<String> getPhoneList() { return phoneList; }

    public void setPhoneList(List<String> phoneList) { this.phoneList = phoneList; }

    public List<String> getEmailList() { return emailList; }

    public void setEmailList(List<String> emailList) { this.emailList = emailList; }

    public List<String> getQqList() { return qqList; }

    public void setQqList(List<String> qqList) { this.qqList = qqList; }

    public List<String> getWeiboList() { return weiboList; }

    public void setWeiboList(List<String> weiboList) { this.weiboList = weiboList; }

    public List<String> getWeixinList() { return weixinList; }

    public void setWeixinList(List<String> weixinList) { this.weixinList = weixinList; }

    public List<AgeScope> getAgeList() { return ageList; }

    public void setAgeList(List<AgeScope> ageList) { this.ageList = ageList; }

    public List<Integer> getAgeLevelList() { return ageLevelList; }

    public void setAgeLevelList(List<Integer> ageLevelList) { this.ageLevelList = ageLevelList; }

    public List<Integer> getGender() { return gender; }

    public void setGender(List<Integer> gender) { this.gender = gender; }

    public List<String> getArea() { return area; }

    public void setArea(List<String> area) { this.area = area; }

    public List<Integer> getLifeCycleList() { return lifeCycleList; }

    public void setLifeCycleList(List<Integer> lifeCycleList) { this.lifeCycleList = lifeCycleList; }

    public List<Integer> getMemberLevelList() { return memberLevelList; }

    public void setMemberLevelList(List<Integer> memberLevelList) { this.memberLevelList = memberLevelList; }

    public List<Integer> getMemberTypeList() { return memberTypeList; }

    public void setMemberTypeList(List<Integer> memberTypeList) { this.memberTypeList = memberTypeList; }

    public List<Integer> getPayTypeList() { return payTypeList; }

    public void setPayTypeList(List<Integer> payTypeList) { this.payTypeList = payTypeList; }

    public List<Integer> getTerminalSourceList() { return terminalSourceList; }

    public void setTerminalSourceList(List<Integer> terminalSourceList) { this.terminalSourceList = terminalSourceList; }

    public List<String> getUserPurchaseLevelList() { return userPurchaseLevelList; }

    public void setUserPurchaseLevelList(List<String> userPurchaseLevelList) { this.userPurchaseLevelList = userPurchaseLevelList; }

    public List<String> getFavoriteBrandList() { return favoriteBrandList; }

    public void setFavoriteBrandList(List<String> favoriteBrandList) { this.favoriteBrandList = favoriteBrandList; }

    public List<String> getFavoriteCategoryList() { return favoriteCategoryList; }

    public void setFavoriteCategoryList(List<String> favoriteCategoryList) { this.favoriteCategoryList = favoriteCategoryList; }

    public UserTransaction getUserTransaction() { return userTransaction; }

    public void setUserTransaction(UserTransaction userTransaction) { this.userTransaction = userTransaction; }

    public UserTransactionCount getUserTransactionCount() { return userTransactionCount; }

    public void setUserTransactionCount(UserTransactionCount userTransactionCount) { this.userTransactionCount = userTransactionCount; }
}
