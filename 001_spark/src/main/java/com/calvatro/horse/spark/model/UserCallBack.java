/*
 * Holds one member's purchase of a product: member and label, product id, name, spec, unit and
 * total dose unit, purchase time, amount and count, store, mobile, a cancel value, a medicine end
 * time, a drug cycle and a channel id. It is a plain Serializable holder with a no-arg constructor
 * and a thirteen-value constructor. Times are kept as strings and are neither parsed nor checked.
 */
package com.calvatro.horse.spark.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class UserCallBack implements Serializable {

    /**
     * Leaves every field null; unit, total_dose_unit and channelId can only be set through setters
     * under either constructor.
     */
    public UserCallBack() {
    }

    private Long member_id;
    private String member_label;
    private String medicine_end_time;
    private Long product_id;
    private String product_name;
    private String spec;
    /**
     * A Long rather than a boolean, so it may hold null or any number; nothing here limits it to
     * particular values.
     */
    private Long is_cancel;
    private String purchase_time;

    /**
     * The accessors for unit and total_dose_unit sit above their field declarations; the placement
     * has no effect on behaviour.
     */
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    private String unit;

    public String getTotal_dose_unit() {
        return total_dose_unit;
    }

    public void setTotal_dose_unit(String total_dose_unit) {
        this.total_dose_unit = total_dose_unit;
    }

    private String total_dose_unit;

    /**
     * Held as a BigDecimal, so decimal amounts stay exact, and toString prints them in
     * BigDecimal's own string form.
     */
    private BigDecimal purchase_amount;
    private Long purchase_num;
    private Long store_id;
    private String mobile;
    private Long drugCycle;
    private String channelId;

    /**
     * Fills thirteen fields in declaration order, skipping unit and total_dose_unit, and leaves
     * channelId null. Six parameters are Long (member_id, product_id, is_cancel, purchase_num,
     * store_id, drugCycle) and six are String, so a swapped argument compiles unnoticed.
     */
    public UserCallBack(Long member_id, String member_label, String medicine_end_time, Long product_id, String product_name, String spec, Long is_cancel, String purchase_time, BigDecimal purchase_amount, Long purchase_num, Long store_id, String mobile, Long drugCycle) {
        this.member_id = member_id;
        this.member_label = member_label;
        this.medicine_end_time = medicine_end_time;
        this.product_id = product_id;
        this.product_name = product_name;
        this.spec = spec;
        this.is_cancel = is_cancel;
        this.purchase_time = purchase_time;
        this.purchase_amount = purchase_amount;
        this.purchase_num = purchase_num;
        this.store_id = store_id;
        this.mobile = mobile;
        this.drugCycle = drugCycle;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Long getMember_id() {
        return member_id;
    }

    public void setMember_id(Long member_id) {
        this.member_id = member_id;
    }

    public String getMember_label() {
        return member_label;
    }

    public void setMember_label(String member_label) {
        this.member_label = member_label;
    }

    public String getMedicine_end_time() {
        return medicine_end_time;
    }

    public void setMedicine_end_time(String medicine_end_time) {
        this.medicine_end_time = medicine_end_time;
    }

    public Long getProduct_id() {
        return product_id;
    }

    public void setProduct_id(Long product_id) {
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public Long getIs_cancel() {
        return is_cancel;
    }

    public void setIs_cancel(Long is_cancel) {
        this.is_cancel = is_cancel;
    }

    public String getPurchase_time() {
        return purchase_time;
    }

    public void setPurchase_time(String purchase_time) {
        this.purchase_time = purchase_time;
    }

    public BigDecimal getPurchase_amount() {
        return purchase_amount;
    }

    public void setPurchase_amount(BigDecimal purchase_amount) {
        this.purchase_amount = purchase_amount;
    }

    public Long getPurchase_num() {
        return purchase_num;
    }

    public void setPurchase_num(Long purchase_num) {
        this.purchase_num = purchase_num;
    }

    public Long getStore_id() {
        return store_id;
    }

    public void setStore_id(Long store_id) {
        this.store_id = store_id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Long getDrugCycle() {
        return drugCycle;
    }

    public void setDrugCycle(Long drugCycle) {
        this.drugCycle = drugCycle;
    }

    @Override
    public String toString() {
        // Prints fifteen of the sixteen fields, omitting unit, so two records differing only in
        // unit print identically. Strings are quoted and numbers are not.
        return "UserCallBack{" +
                "member_id=" + member_id +
                ", member_label='" + member_label + '\'' +
                ", medicine_end_time='" + medicine_end_time + '\'' +
                ", product_id=" + product_id +
                ", product_name='" + product_name + '\'' +
                ", spec='" + spec + '\'' +
                ", is_cancel=" + is_cancel +
                ", purchase_time='" + purchase_time + '\'' +
                ", purchase_amount=" + purchase_amount +
                ", purchase_num=" + purchase_num +
                ", store_id=" + store_id +
                ", mobile='" + mobile + '\'' +
                ", total_dose_unit='" + total_dose_unit + '\'' +
                ", drugCycle=" + drugCycle +
                ", channelId='" + channelId + '\'' +
                '}';
    }
}
