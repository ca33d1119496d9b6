/*
 * Behavior update message that adds page-view and visitor counters at minute, hour and day level
 * to the scope carried by BaseUpdate. Every counter is a Long starting at 0, so a fresh message
 * reports zeros rather than nulls, though a setter may still store null. There is no genKey
 * override, so its key is exactly the one BaseUpdate builds from the scope fields. The
 * constructors only forward scope values to the parent.
 */
package com.calvatro.horse.model.message;

import java.io.Serializable;

public class BehaviorUpdate extends BaseUpdate implements Serializable {
    /**
     * The minute level holds only pv, uv and detail-page uv, while product pv and the accessed-SKU
     * count exist only at hour and day level.
     */
    private Long minutePv = 0L;
    private Long minuteUv = 0L;
    private Long minuteProductDetailPageUv = 0L; //商品详情页访客去重数

    private Long hourPv = 0L;
    private Long hourUv = 0L;
    private Long hourProductDetailPageUv = 0L; //商品详情页访客去重数
    private Long hourProductPv = 0L; //商品被访问次数
    private Long hourAccessSKUNum = 0L;  //被访问商品数量

    private Long dayPv = 0L;
    private Long dayUv = 0L;
    private Long dayProductDetailPageUv = 0L; //商品详情页访客去重数
    private Long dayProductPv = 0L;           //商品被访问次数
    private Long dayAccessSKUNum = 0L;        //被访问商品数量

    public Long getMinutePv() {
        return minutePv;
    }

    public void setMinutePv(Long minutePv) {
        this.minutePv = minutePv;
    }

    public Long getMinuteUv() {
        return minuteUv;
    }

    public void setMinuteUv(Long minuteUv) {
        this.minuteUv = minuteUv;
    }

    public Long getHourPv() {
        return hourPv;
    }

    public void setHourPv(Long hourPv) {
        this.hourPv = hourPv;
    }

    public Long getHourUv() {
        return hourUv;
    }

    public void setHourUv(Long hourUv) {
        this.hourUv = hourUv;
    }

    public Long getDayPv() {
        return dayPv;
    }

    public void setDayPv(Long dayPv) {
        this.dayPv = dayPv;
    }

    public Long getDayUv() {
        return dayUv;
    }

    public void setDayUv(Long dayUv) {
        this.dayUv = dayUv;
    }

    public Long getMinuteProductDetailPageUv() {
        return minuteProductDetailPageUv;
    }

    public void setMinuteProductDetailPageUv(Long minuteProductDetailPageUv) {
        this.minuteProductDetailPageUv = minuteProductDetailPageUv;
    }

    public Long getHourProductDetailPageUv() {
        return hourProductDetailPageUv;
    }

    public void setHourProductDetailPageUv(Long hourProductDetailPageUv) {
        this.hourProductDetailPageUv = hourProductDetailPageUv;
    }


    public Long getDayProductDetailPageUv() {
        return dayProductDetailPageUv;
    }

    public void setDayProductDetailPageUv(Long dayProductDetailPageUv) {
        this.dayProductDetailPageUv = dayProductDetailPageUv;
    }

    /**
     * The no-arg form leaves every scope field at its BaseUpdate default, so hour and minute are 0
     * and the rest are null.
     */
    public BehaviorUpdate() {
    }

    /**
     * company_id is a primitive long here and is boxed to Long for the parent, so this form cannot
     * take a null company id. Passing a null Long unboxes and throws NullPointerException, and
     * hour and minute stay 0.
     */
    public BehaviorUpdate(String date, Long merchantId, long company_id) {
        super(date, merchantId, company_id);
    }

    public BehaviorUpdate(String date, int hour, Long merchantId, Long company_id) {
        super(date, hour, merchantId, company_id);
    }

    public BehaviorUpdate(String date, int hour, int minute, Long merchantId, Long company_id) {
        super(date, hour, minute, merchantId, company_id);
    }

    /**
     * Only this form sets env, orgFlag, storeId and channelCode, which makes it the one that can
     * give those parts of genKey non-null values.
     */
    public BehaviorUpdate(String date, int hour, int minute, Long merchantId, Long company_id, String env, Integer org_flag, Long storeId, String channelCode) {
        super(date, hour, minute, merchantId, company_id, env, org_flag, storeId, channelCode);
    }

    public Long getHourProductPv() {
        return hourProductPv;
    }

    public void setHourProductPv(Long hourProductPv) {
        this.hourProductPv = hourProductPv;
    }

    public Long getHourAccessSKUNum() {
        return hourAccessSKUNum;
    }

    public void setHourAccessSKUNum(Long hourAccessSKUNum) {
        this.hourAccessSKUNum = hourAccessSKUNum;
    }

    public Long getDayProductPv() {
        return dayProductPv;
    }

    public void setDayProductPv(Long dayProductPv) {
        this.dayProductPv = dayProductPv;
    }

    public Long getDayAccessSKUNum() {
        return dayAccessSKUNum;
    }

    public void setDayAccessSKUNum(Long dayAccessSKUNum) {
        this.dayAccessSKUNum = dayAccessSKUNum;
    }
}
