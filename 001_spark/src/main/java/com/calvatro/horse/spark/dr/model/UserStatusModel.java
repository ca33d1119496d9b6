/*
 * Carries one day's customer-lifecycle counts for a company, channel and terminal source. These
 * cover active, silent, lost, roused, redeemed, sleeping, new and total users, plus daily moves
 * between those states. Every count starts at 0L. The four constructors differ by argument count
 * (4, 5, 18 and 10), and each fills one group: no counts, the sleeping count, fourteen lifecycle
 * and transition counts, or six registration and total counts. An object built by one constructor
 * therefore reads zero for the groups the others fill, and setters fill any remaining counts.
 */
package com.calvatro.horse.spark.dr.model;

import java.io.Serializable;

/**
 * Implements Serializable, so instances can go through Java serialization. All fields are boxed
 * numbers or Strings.
 */
public class UserStatusModel implements Serializable {
    private Long companyId;
    private String channelCode;
    private String channelName;
    private Integer terminalSource;//终端来源
    /**
     * These initializers run before any constructor body, so a count a constructor does not assign
     * reads 0L, not null. A constructor that is passed null still overwrites the default with
     * null.
     */
    private Long activeUserNum = 0L;//活跃用户数
    private Long silenceUserNum = 0L;//沉默用户数
    private Long loseUserNum = 0L;//流失用户数
    private Long rouseUserNum = 0L;//唤醒会员
    private Long redeemUserNum = 0L;//挽回会员
    private Long silenceRegistUserNum = 0L;//沉默用户注册数
    private Long loseRegistUserNum = 0L;//流失客户注册数
    private Long rouseRegistUserNum = 0L;//唤醒会员注册数
    private Long redeemRegistUserNum = 0L;//挽回会员注册数
    private Long sleepUserNum = 0L;//截至当日沉睡客户数
    private Long newAddUserNum = 0L;//新增客户数
    private Long totalUserNum = 0L;//截至当日客户数
    private Long newSleepUserNum = 0L;//当日新增沉睡客户数
    private Long newUserNum = 0L;//当日新注册客户数
    private Long newUserToActiveUserNum = 0L;//新用户转化为活跃用户数
    private Long newActiveUserNum = 0L;//当日新增活跃用户数
    private Long newLoseActiveNum = 0L;//当日新增流失用户数
    private Long newIncreaseSilenceUserNum = 0L;//当日新增沉默用户数
    /**
     * No constructor assigns this count. It stays 0L unless setNewActiveToSilenceUserNum is
     * called.
     */
    private Long newActiveToSilenceUserNum = 0L;//当日活跃用户转化为沉默用户数
    private Long newSilenceToActiveUserNum = 0L;//当日沉默用户转化为活跃用户数
    private Long newIncreaseSleepUserNum = 0L;//当日新增沉睡用户数
    private Long newIncreaseLoseUserNum = 0L;//当日新增流失用户数
    /**
     * No constructor assigns registerNoOrderNum either. Only setRegisterNoOrderNum can change it
     * from 0L.
     */
    private Long registerNoOrderNum = 0L;//当日注册未下单用户数

    /**
     * Sets only the four dimension fields and leaves every count at 0L for the caller to fill
     * through setters.
     */
    public UserStatusModel(Long companyId, String channelCode, String channelName, Integer terminalSource) {
        this.companyId = companyId;
        this.channelCode = channelCode;
        this.channelName = channelName;
        this.terminalSource = terminalSource;
    }

    /**
     * Besides the dimensions, sets only sleepUserNum, which no other constructor assigns.
     */
    public UserStatusModel(Long companyId, String channelCode, String channelName, Integer terminalSource, Long sleepUserNum) {
        this.companyId = companyId;
        this.channelCode = channelCode;
        this.channelName = channelName;
        this.terminalSource = terminalSource;
        this.sleepUserNum = sleepUserNum;
    }

    /**
     * Fourteen positional Long counts follow the dimensions, in an order that differs from the
     * field declarations: newUserNum first, then activeUserNum, silenceUserNum, newSleepUserNum
     * and so on. Callers must follow this signature, not the field list. A swapped argument still
     * compiles because every count is a Long.
     */
    public UserStatusModel(Long companyId, String channelCode, String channelName, Integer terminalSource, Long newUserNum, Long activeUserNum, Long silenceUserNum, Long newSleepUserNum,
                           Long loseUserNum, Long rouseUserNum, Long redeemUserNum, Long newUserToActiveUserNum, Long newActiveUserNum, Long newLoseActiveNum, Long newIncreaseSilenceUserNum,
                           Long newSilenceToActiveUserNum, Long newIncreaseSleepUserNum, Long newIncreaseLoseUserNum) {
        this.companyId = companyId;
        this.channelCode = channelCode;
        this.channelName = channelName;
        this.terminalSource = terminalSource;
        this.newUserNum = newUserNum;
        this.activeUserNum = activeUserNum;
        this.silenceUserNum = silenceUserNum;
        this.newSleepUserNum = newSleepUserNum;
        this.loseUserNum = loseUserNum;
        this.rouseUserNum = rouseUserNum;
        this.redeemUserNum = redeemUserNum;
        this.newUserToActiveUserNum = newUserToActiveUserNum;
        this.newActiveUserNum = newActiveUserNum;
        this.newLoseActiveNum = newLoseActiveNum;
        this.newIncreaseSilenceUserNum = newIncreaseSilenceUserNum;
        this.newSilenceToActiveUserNum = newSilenceToActiveUserNum;
        this.newIncreaseSleepUserNum = newIncreaseSleepUserNum;
        this.newIncreaseLoseUserNum = newIncreaseLoseUserNum;
    }

    /**
     * Fills the registration counts for silent, lost, roused and redeemed users, plus
     * newAddUserNum and totalUserNum. Every lifecycle and transition count keeps 0L, including
     * sleepUserNum.
     */
    public UserStatusModel(Long companyId, String channelCode, String channelName, Integer terminalSource, Long silenceRegistUserNum, Long loseRegistUserNum, Long rouseRegistUserNum,
                           Long redeemRegistUserNum, Long newAddUserNum, Long totalUserNum) {
        this.companyId = companyId;
        this.channelCode = channelCode;
        this.channelName = channelName;
        this.terminalSource = terminalSource;
        this.silenceRegistUserNum = silenceRegistUserNum;
        this.loseRegistUserNum = loseRegistUserNum;
        this.rouseRegistUserNum = rouseRegistUserNum;
        this.redeemRegistUserNum = redeemRegistUserNum;
        this.newAddUserNum = newAddUserNum;
        this.totalUserNum = totalUserNum;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Integer getTerminalSource() {
        return terminalSource;
    }

    public void setTerminalSource(Integer terminalSource) {
        this.terminalSource = terminalSource;
    }

    /**
     * Returns the boxed Long as stored. It is 0L unless a constructor or setter stored another
     * value, and that value can be null, so unboxing can still throw.
     */
    public Long getActiveUserNum() {
        return activeUserNum;
    }

    public void setActiveUserNum(Long activeUserNum) {
        this.activeUserNum = activeUserNum;
    }

    public Long getSilenceUserNum() {
        return silenceUserNum;
    }

    public void setSilenceUserNum(Long silenceUserNum) {
        this.silenceUserNum = silenceUserNum;
    }

    public Long getLoseUserNum() {
        return loseUserNum;
    }

    public void setLoseUserNum(Long loseUserNum) {
        this.loseUserNum = loseUserNum;
    }

    public Long getRouseUserNum() {
        return rouseUserNum;
    }

    public void setRouseUserNum(Long rouseUserNum) {
        this.rouseUserNum = rouseUserNum;
    }

    public Long getRedeemUserNum() {
        return redeemUserNum;
    }

    public void setRedeemUserNum(Long redeemUserNum) {
        this.redeemUserNum = redeemUserNum;
    }

    /**
     * The four registration counts starting here are set only by the ten-argument constructor or
     * their own setters.
     */
    public Long getSilenceRegistUserNum() {
        return silenceRegistUserNum;
    }

    public void setSilenceRegistUserNum(Long silenceRegistUserNum) {
        this.silenceRegistUserNum = silenceRegistUserNum;
    }

    public Long getLoseRegistUserNum() {
        return loseRegistUserNum;
    }

    public void setLoseRegistUserNum(Long loseRegistUserNum) {
        this.loseRegistUserNum = loseRegistUserNum;
    }

    public Long getRouseRegistUserNum() {
        return rouseRegistUserNum;
    }

    public void setRouseRegistUserNum(Long rouseRegistUserNum) {
        this.rouseRegistUserNum = rouseRegistUserNum;
    }

    public Long getRedeemRegistUserNum() {
        return redeemRegistUserNum;
    }

    public void setRedeemRegistUserNum(Long redeemRegistUserNum) {
        this.redeemRegistUserNum = redeemRegistUserNum;
    }

    /**
     * Returns 0L unless the five-argument constructor or setSleepUserNum supplied a value.
     */
    public Long getSleepUserNum() {
        return sleepUserNum;
    }

    public void setSleepUserNum(Long sleepUserNum) {
        this.sleepUserNum = sleepUserNum;
    }

    public Long getNewAddUserNum() {
        return newAddUserNum;
    }

    public void setNewAddUserNum(Long newAddUserNum) {
        this.newAddUserNum = newAddUserNum;
    }

    /**
     * totalUserNum and newAddUserNum come only from the ten-argument constructor or their setters.
     * In objects built any other way they read 0L.
     */
    public Long getTotalUserNum() {
        return totalUserNum;
    }

    public void setTotalUserNum(Long totalUserNum) {
        this.totalUserNum = totalUserNum;
    }

    public Long getNewSleepUserNum() {
        return newSleepUserNum;
    }

    public void setNewSleepUserNum(Long newSleepUserNum) {
        this.newSleepUserNum = newSleepUserNum;
    }

    /**
     * newUserNum is filled by the 18-argument constructor, where it is the first count after the
     * dimensions.
     */
    public Long getNewUserNum() {
        return newUserNum;
    }

    public void setNewUserNum(Long newUserNum) {
        this.newUserNum = newUserNum;
    }

    public Long getNewUserToActiveUserNum() {
        return newUserToActiveUserNum;
    }

    public void setNewUserToActiveUserNum(Long newUserToActiveUserNum) {
        this.newUserToActiveUserNum = newUserToActiveUserNum;
    }

    public Long getNewActiveUserNum() {
        return newActiveUserNum;
    }

    public void setNewActiveUserNum(Long newActiveUserNum) {
        this.newActiveUserNum = newActiveUserNum;
    }

    /**
     * newLoseActiveNum and newIncreaseLoseUserNum are separate fields, each with its own
     * constructor position and setter. Setting one leaves the other unchanged.
     */
    public Long getNewLoseActiveNum() {
        return newLoseActiveNum;
    }

    public void setNewLoseActiveNum(Long newLoseActiveNum) {
        this.newLoseActiveNum = newLoseActiveNum;
    }

    public Long getNewIncreaseSilenceUserNum() {
        return newIncreaseSilenceUserNum;
    }

    public void setNewIncreaseSilenceUserNum(Long newIncreaseSilenceUserNum) {
        this.newIncreaseSilenceUserNum = newIncreaseSilenceUserNum;
    }

    public Long getNewSilenceToActiveUserNum() {
        return newSilenceToActiveUserNum;
    }

    public void setNewSilenceToActiveUserNum(Long newSilenceToActiveUserNum) {
        this.newSilenceToActiveUserNum = newSilenceToActiveUserNum;
    }

    public Long getNewIncreaseSleepUserNum() {
        return newIncreaseSleepUserNum;
    }

    public void setNewIncreaseSleepUserNum(Long newIncreaseSleepUserNum) {
        this.newIncreaseSleepUserNum = newIncreaseSleepUserNum;
    }

    public Long getNewIncreaseLoseUserNum() {
        return newIncreaseLoseUserNum;
    }

    public void setNewIncreaseLoseUserNum(Long newIncreaseLoseUserNum) {
        this.newIncreaseLoseUserNum = newIncreaseLoseUserNum;
    }

    public Long getRegisterNoOrderNum() {
        return registerNoOrderNum;
    }

    public void setRegisterNoOrderNum(Long registerNoOrderNum) {
        this.registerNoOrderNum = registerNoOrderNum;
    }

    public Long getNewActiveToSilenceUserNum() {
        return newActiveToSilenceUserNum;
    }

    /**
     * Accepts null, which replaces the 0L default and makes later unboxing throw
     * NullPointerException.
     */
    public void setNewActiveToSilenceUserNum(Long newActiveToSilenceUserNum) {
        this.newActiveToSilenceUserNum = newActiveToSilenceUserNum;
    }
}
