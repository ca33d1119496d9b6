/*
 * Order update message that bundles one order with its item list, user info, an optional return
 * record and a list of task nodes. It also carries user and SKU counters at minute, hour and day
 * level. The scope fields come from BaseUpdate through one of three constructors, and there is no
 * no-arg constructor here. genKey adds the order's operate value to the base key, so the order
 * must be set before a key is asked for.
 */
package com.calvatro.horse.model.message;

import com.calvatro.horse.model.crm.TaskNode;
import com.calvatro.horse.model.order.Order;
import com.calvatro.horse.model.order.OrderItem;
import com.calvatro.horse.model.order.OrderReturn;
import com.calvatro.horse.model.ouser.UserInfo;

import java.io.Serializable;
import java.util.List;

public class OrderUpdate extends BaseUpdate implements Serializable {
    private Order order;
    private List<OrderItem> orderItemList;
    private UserInfo userInfo;
    private OrderReturn orderReturn;
    private List<TaskNode> taskNodeInfos;

    /**
     * Leaves minute at 0 and env, orgFlag, storeId and channelCode null, so those key parts read 0
     * and null.
     */
    public OrderUpdate(String date, int hour, Long merchantId, Long company_id) {
        super(date, hour, merchantId, company_id);
    }

    public OrderUpdate(String date, int hour, int minute, Long merchantId, Long company_id) {
        super(date, hour, minute, merchantId, company_id);
    }

    /**
     * The full form sets every scope field that the base key reads.
     */
    public OrderUpdate(String date, int hour, int minute, Long merchantId, Long company_id, String env,Integer org_flag, Long storeId, String channelCode) {
        super(date, hour, minute, merchantId, company_id, env, org_flag, storeId, channelCode);
    }

    /**
     * 每分钟商家指标
     */
    private Integer minuteUserNum = 0;
    private Integer minutePayUserNum = 0;
    /**
     * Each counter is an Integer starting at 0, so reading and unboxing it right after
     * construction gives 0 until a setter stores something else, including null.
     */
    private Integer minuteSkuNum = 0;
    private Integer minutePaySkuNum = 0;


    /**
     * 每小时商家指标
     */
    private Integer hourUserNum = 0;
    private Integer hourPayUserNum = 0;
    private Integer hourSkuNum = 0;
    private Integer hourPaySkuNum = 0;


    /**
     * 每天商家指标
     */
    private Integer dayUserNum = 0;
    private Integer dayPayUserNum = 0;
    private Integer daySkuNum = 0;
    private Integer dayPaySkuNum = 0;

    /**
     * The getter and setter pass the list reference itself without copying, so edits made through
     * either side show in this message.
     */
    public List<TaskNode> getTaskNodeInfos() {
        return taskNodeInfos;
    }

    public void setTaskNodeInfos(List<TaskNode> taskNodeInfos) {
        this.taskNodeInfos = taskNodeInfos;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public List<OrderItem> getOrderItemList() {
        return orderItemList;
    }

    public void setOrderItemList(List<OrderItem> orderItemList) {
        this.orderItemList = orderItemList;
    }

    public Integer getMinuteUserNum() {
        return minuteUserNum;
    }

    public void setMinuteUserNum(Integer minuteUserNum) {
        this.minuteUserNum = minuteUserNum;
    }

    public Integer getMinutePayUserNum() {
        return minutePayUserNum;
    }

    public void setMinutePayUserNum(Integer minutePayUserNum) {
        this.minutePayUserNum = minutePayUserNum;
    }

    public Integer getHourUserNum() {
        return hourUserNum;
    }

    public void setHourUserNum(Integer hourUserNum) {
        this.hourUserNum = hourUserNum;
    }

    public Integer getHourPayUserNum() {
        return hourPayUserNum;
    }

    public void setHourPayUserNum(Integer hourPayUserNum) {
        this.hourPayUserNum = hourPayUserNum;
    }

    public Integer getDayUserNum() {
        return dayUserNum;
    }

    public void setDayUserNum(Integer dayUserNum) {
        this.dayUserNum = dayUserNum;
    }

    public Integer getDayPayUserNum() {
        return dayPayUserNum;
    }

    public void setDayPayUserNum(Integer dayPayUserNum) {
        this.dayPayUserNum = dayPayUserNum;
    }

    public Integer getMinuteSkuNum() {
        return minuteSkuNum;
    }

    public void setMinuteSkuNum(Integer minuteSkuNum) {
        this.minuteSkuNum = minuteSkuNum;
    }

    public Integer getMinutePaySkuNum() {
        return minutePaySkuNum;
    }

    public void setMinutePaySkuNum(Integer minutePaySkuNum) {
        this.minutePaySkuNum = minutePaySkuNum;
    }

    public Integer getHourSkuNum() {
        return hourSkuNum;
    }

    public void setHourSkuNum(Integer hourSkuNum) {
        this.hourSkuNum = hourSkuNum;
    }

    public Integer getHourPaySkuNum() {
        return hourPaySkuNum;
    }

    public void setHourPaySkuNum(Integer hourPaySkuNum) {
        this.hourPaySkuNum = hourPaySkuNum;
    }

    public Integer getDaySkuNum() {
        return daySkuNum;
    }

    public void setDaySkuNum(Integer daySkuNum) {
        this.daySkuNum = daySkuNum;
    }

    public Integer getDayPaySkuNum() {
        return dayPaySkuNum;
    }

    public void setDayPaySkuNum(Integer dayPaySkuNum) {
        this.dayPaySkuNum = dayPaySkuNum;
    }

    /**
     * Extends the base key with one more underscore and order.getOperate(). With a base key of
     * D_9_5_7_3_E_null_1_null and an operate value X, the result is D_9_5_7_3_E_null_1_null_X. If
     * order is still null the call throws NullPointerException. Items, user info, the return
     * record and task nodes never affect the key.
     */
    @Override
    public String genKey(){
        StringBuilder key = new StringBuilder();
        key.append(super.genKey());
        key.append("_");
        key.append(order.getOperate());
        return key.toString();
    }

    public OrderReturn getOrderReturn() {
        return orderReturn;
    }

    public void setOrderReturn(OrderReturn orderReturn) {
        this.orderReturn = orderReturn;
    }
}
