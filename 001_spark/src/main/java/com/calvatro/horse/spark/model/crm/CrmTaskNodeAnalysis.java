/*
 * Holds one row of statistics for a single node within a task, scoped by a company id. Its
 * counters cover SMS and WeChat sends, orders and payments, participating, new and old users,
 * coupons and level-ups. Each constructor fills the three ids plus one group of metrics, and every
 * field it does not take stays null; the getters and setters read and replace single fields.
 * Implementing Serializable lets Java serialization copy instances, which works because every
 * field is a Long or a Double.
 */
package com.calvatro.horse.spark.model.crm;

import java.io.Serializable;

public class CrmTaskNodeAnalysis implements Serializable {

    /**
     * The three ids form the row's key and are the only fields every constructor sets.
     * Constructors take them in the order companyId, taskId, nodeId, not in the order they are
     * declared here.
     */
    private Long taskId;
    private Long nodeId;
    private Long companyId;
    /**
     * The SMS counters, the SMS amount and the WeChat counters are set together only by the
     * eight-argument constructor; the other constructors leave them null.
     */
    private Long sms_send_num;
    private Long sms_fail_num;
    private Double sms_send_amount;
    private Long wechat_send_num;
    private Long wechat_fail_num;

    /**
     * Order, payment and user counts are set by the eleven- and fourteen-argument constructors.
     * old_user_num is set by no constructor, only through its setter.
     */
    private Double order_amount;
    private Long order_num;
    private Long pay_order_num;
    private Double pay_order_amount;
    private Long pay_order_mp_num;
    private Long order_mp_num;
    private Long participate_user_num;
    private Long new_user_num;
    private Long old_user_num;


    /**
     * The coupon counts are set only by the fourteen-argument constructor or by their setters.
     */
    private Long coupon_send_num;
    private Long coupon_use_num;
    private Long coupon_receive_num;

    /**
     * No constructor sets level_up_num, so it stays null until setLevel_up_num is called.
     */
    private Long level_up_num;


    /**
     * Creates a row with only its key and every metric null, so unboxing a getter's result into a
     * primitive long or double throws NullPointerException until a setter fills it.
     */
    public CrmTaskNodeAnalysis(Long companyId,Long taskId, Long nodeId) {
        this.companyId = companyId;
        this.taskId = taskId ;
        this.nodeId = nodeId;
    }
    /**
     * Builds a messaging row: (1L, 10L, 3L, 100L, 2L, 5.0, 40L, 1L) gives company 1, task 10, node
     * 3, 100 SMS sent with 2 failed, SMS amount 5.0, and 40 WeChat sends with 1 failed. Order,
     * user and coupon fields stay null.
     */
    public CrmTaskNodeAnalysis(Long companyId,Long taskId, Long nodeId,
        Long sms_send_num, Long sms_fail_num, Double sms_send_amount, Long wechat_send_num, Long wechat_fail_num) {

        this.companyId = companyId;
        this.taskId = taskId ;

        this.nodeId = nodeId;

        this.sms_send_num = sms_send_num;
        this.sms_fail_num = sms_fail_num;
        this.sms_send_amount = sms_send_amount;

        this.wechat_send_num = wechat_send_num;
        this.wechat_fail_num = wechat_fail_num;
    }

    /**
     * Builds an order and user row, leaving the messaging, coupon, old_user_num and level_up_num
     * fields null. Several adjacent parameters share a boxed type, so callers must keep exactly
     * this argument order.
     */
    public CrmTaskNodeAnalysis(Long companyId,Long taskId, Long nodeId, Double order_amount, Long order_num, Long pay_order_num ,Double pay_order_amount ,Long pay_order_mp_num,
        Long order_mp_num, Long participate_user_num, Long new_user_num) {

        this.companyId = companyId;
        this.taskId = taskId ;

        this.nodeId = nodeId;

        this.order_amount = order_amount ;
        this.order_num = order_num;
        this.pay_order_num = pay_order_num;

        this.pay_order_amount = pay_order_amount ;

        this.pay_order_mp_num = pay_order_mp_num;
        this.order_mp_num = order_mp_num;

        this.participate_user_num = participate_user_num;
        this.new_user_num = new_user_num;
    }

    /**
     * Takes the same arguments as the eleven-argument constructor plus the three coupon counts,
     * which come last; Java picks between the two overloads by argument count.
     */
    public CrmTaskNodeAnalysis(Long companyId,Long taskId, Long nodeId, Double order_amount, Long order_num, Long pay_order_num ,Double pay_order_amount ,Long pay_order_mp_num,
     Long order_mp_num, Long participate_user_num, Long new_user_num, Long coupon_send_num, Long coupon_use_num, Long coupon_receive_num) {

        this.companyId = companyId;
        this.taskId = taskId ;

        this.nodeId = nodeId;
        this.order_amount = order_amount ;
        this.order_num = order_num;
        this.pay_order_num = pay_order_num;

        this.pay_order_amount = pay_order_amount ;

        this.pay_order_mp_num = pay_order_mp_num;
        this.order_mp_num = order_mp_num;

        this.participate_user_num = participate_user_num;
        this.new_user_num = new_user_num;

        this.coupon_send_num = coupon_send_num;
        this.coupon_use_num = coupon_use_num;
        this.coupon_receive_num = coupon_receive_num;
    }


    public Long getNodeId() {
        return nodeId;
    }
    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }
    public Long getSms_send_num() {
        return sms_send_num;
    }
    public void setSms_send_num(Long sms_send_num) {
        this.sms_send_num = sms_send_num;
    }
    public Long getSms_fail_num() {
        return sms_fail_num;
    }
    public void setSms_fail_num(Long sms_fail_num) {
        this.sms_fail_num = sms_fail_num;
    }
    public Long getWechat_send_num() {
        return wechat_send_num;
    }
    public void setWechat_send_num(Long wechat_send_num) {
        this.wechat_send_num = wechat_send_num;
    }
    public Long getWechat_fail_num() {
        return wechat_fail_num;
    }
    public void setWechat_fail_num(Long wechat_fail_num) {
        this.wechat_fail_num = wechat_fail_num;
    }
    public Long getOrder_num() {
        return order_num;
    }
    public void setOrder_num(Long order_num) {
        this.order_num = order_num;
    }
    public Long getPay_order_num() {
        return pay_order_num;
    }
    public void setPay_order_num(Long pay_order_num) {
        this.pay_order_num = pay_order_num;
    }
    public Long getOrder_mp_num() {
        return order_mp_num;
    }
    public void setOrder_mp_num(Long order_mp_num) {
        this.order_mp_num = order_mp_num;
    }
    public Long getParticipate_user_num() {
        return participate_user_num;
    }
    public void setParticipate_user_num(Long participate_user_num) {
        this.participate_user_num = participate_user_num;
    }
    public Long getNew_user_num() {
        return new_user_num;
    }
    public void setNew_user_num(Long new_user_num) {
        this.new_user_num = new_user_num;
    }
    public Long getOld_user_num() {
        return old_user_num;
    }
    public void setOld_user_num(Long old_user_num) {
        this.old_user_num = old_user_num;
    }
    public Long getCoupon_send_num() {
        return coupon_send_num;
    }
    public void setCoupon_send_num(Long coupon_send_num) {
        this.coupon_send_num = coupon_send_num;
    }
    public Long getCoupon_use_num() {
        return coupon_use_num;
    }
    public void setCoupon_use_num(Long coupon_use_num) {
        this.coupon_use_num = coupon_use_num;
    }
    public Long getCoupon_receive_num() {
        return coupon_receive_num;
    }
    public void setCoupon_receive_num(Long coupon_receive_num) {
        this.coupon_receive_num = coupon_receive_num;
    }
    public Long getLevel_up_num() {
        return level_up_num;
    }
    public void setLevel_up_num(Long level_up_num) {
        this.level_up_num = level_up_num;
    }

    public Double getSms_send_amount() {
        return sms_send_amount;
    }
    public void setSms_send_amount(Double sms_send_amount) {
        this.sms_send_amount = sms_send_amount;
    }
    public Double getOrder_amount() {
        return order_amount;
    }
    public void setOrder_amount(Double order_amount) {
        this.order_amount = order_amount;
    }


    public Long getTaskId() {
        return taskId;
    }
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
    public Long getCompanyId() {
        return companyId;
    }
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }
    public Double getPay_order_amount() {
        return pay_order_amount;
    }
    public void setPay_order_amount(Double pay_order_amount) {
        this.pay_order_amount = pay_order_amount;
    }
    public Long getPay_order_mp_num() {
        return pay_order_mp_num;
    }
    public void setPay_order_mp_num(Long pay_order_mp_num) {
        this.pay_order_mp_num = pay_order_mp_num;
    }



}
