/*
 * Groups three filter criteria on a user's recent trades, each a value paired with a
 * comparison-type string: a trade time, a trade count, and a money amount. The count and amount
 * also each name a field. Every member starts null and is set only through the setters, with no
 * validation of values or compare types.
 */
package com.calvatro.horse.api.model.request;

import java.io.Serializable;

public class UserTransactionCount implements Serializable {
    /**
     * The time is kept as a string, so its format is whatever the caller supplies; nothing here
     * parses or checks it.
     */
    private String recentTradeTime;
    private String recentTradeTimeCompareType;
    /**
     * The count, its field name and its compare type are independent members; setting one leaves
     * the others null.
     */
    private Long recentTradeCount;
    private String recentTradeCountField;
    private String recentTradeCountCompareType;
    /**
     * The amount is held as a Long, so fractional amounts cannot be stored here, unlike the Double
     * bounds in UserTransaction.
     */
    private Long recentTradeMoneyRound;
    private String recentTradeMoneyRoundField;
    private String recentTradeMoneyRoundCompareType;

    public String getRecentTradeTime() {
        return recentTradeTime;
    }

    public void setRecentTradeTime(String recentTradeTime) {
        this.recentTradeTime = recentTradeTime;
    }

    public String getRecentTradeTimeCompareType() {
        return recentTradeTimeCompareType;
    }

    public void setRecentTradeTimeCompareType(String recentTradeTimeCompareType) {
        this.recentTradeTimeCompareType = recentTradeTimeCompareType;
    }

    public Long getRecentTradeCount() {
        return recentTradeCount;
    }

    public void setRecentTradeCount(Long recentTradeCount) {
        this.recentTradeCount = recentTradeCount;
    }

    public String getRecentTradeCountField() {
        return recentTradeCountField;
    }

    public void setRecentTradeCountField(String recentTradeCountField) {
        this.recentTradeCountField = recentTradeCountField;
    }

    public String getRecentTradeCountCompareType() {
        return recentTradeCountCompareType;
    }

    public void setRecentTradeCountCompareType(String recentTradeCountCompareType) {
        this.recentTradeCountCompareType = recentTradeCountCompareType;
    }

    public Long getRecentTradeMoneyRound() {
        return recentTradeMoneyRound;
    }

    public void setRecentTradeMoneyRound(Long recentTradeMoneyRound) {
        this.recentTradeMoneyRound = recentTradeMoneyRound;
    }

    public String getRecentTradeMoneyRoundField() {
        return recentTradeMoneyRoundField;
    }

    public void setRecentTradeMoneyRoundField(String recentTradeMoneyRoundField) {
        this.recentTradeMoneyRoundField = recentTradeMoneyRoundField;
    }

    public String getRecentTradeMoneyRoundCompareType() {
        return recentTradeMoneyRoundCompareType;
    }

    public void setRecentTradeMoneyRoundCompareType(String recentTradeMoneyRoundCompareType) {
        this.recentTradeMoneyRoundCompareType = recentTradeMoneyRoundCompareType;
    }
}
