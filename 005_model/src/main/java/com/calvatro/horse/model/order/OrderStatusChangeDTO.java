/*
 * Carries one snapshot of an order's state as a mutable bean: callers fill it through the setters,
 * pass or serialize it, and read it back through the getters. The class does no validation and
 * derives no values. Every field is a nullable wrapper, String, BigDecimal or Date, so an unset
 * value reads back as null. The exception is isLeaf, which starts at 1. toString renders most of
 * the fields as a single line for logging.
 */
package com.calvatro.horse.model.order;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Every declared field type (String, Integer, Long, BigDecimal, Date) is itself serializable, so
 * default Java serialization covers the whole object without custom writeObject or readObject
 * hooks.
 */
public class OrderStatusChangeDTO implements Serializable {
    /**
     * Pinning the stream version keeps instances written by one build readable by another, as long
     * as the field layout stays compatible; changing this number makes previously serialized
     * copies fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 8157348807135837833L;
    //订单编码
    private String orderCode;
    //合并订单号
    private String parentOrderCode;
    /**
     * Nothing in this class reads or checks operate, so any Integer value, including null, passes
     * through unchanged between setter, getter and toString.
     */
    private Integer operate;
    //订单状态
    private Integer orderStatus;
    //付款方式
    private Integer orderPaymentType;
    //付款状态
    private Integer orderPaymentStatus;
    //优惠方式
    private Integer orderPromotionType;
    //优惠状态
    private Integer orderPromotionStatus;
    //物流编码
    private String deliverCode;
    //审核时间
    private Date auditTime;
    //接单时间
    private Date orderReceiveDate;
    //外部订单编码
    private String outOrderCode;
    //所属公司
    private Long companyId;
    //商家id
    private Long merchantId;
    //门店id
    private Long storeId;
    //用户id
    private Long userId;
    //订单金额
    private BigDecimal orderAmount;
    //来源系统
    private String sysSource;
    //配送商id
    private Long distributorId;
    //创建时间
    private Date createTime;
    //创建用户
    private String createUsername;
    //付款确认日期
    private Date orderPaymentConfirmDate;
    //配送费用
    private BigDecimal orderDeliveryFee;
    //赠送积分（积分数）
    private BigDecimal orderGivePoints;
    //服务单code
    private String returnCode;
    /**
     * guid is neither generated nor defaulted here; it stays null until a caller sets it, and
     * toString prints it in single quotes like the other strings.
     */
    private String guid;
    //CPS推广人ID
    private String cpsUid;
    //订单佣金状态
    private Integer brokerageStatus;
    /**
     * New instances start with 1 here rather than null, but setIsLeaf accepts null and overwrites
     * that default, so a reader that unboxes getIsLeaf into an int can still hit a
     * NullPointerException.
     */
    private Integer isLeaf = 1;
    //订单来源
    private Integer orderSource;

    public Long getStoreId() {
        return storeId;
    }

    public void setStoreId(Long storeId) {
        this.storeId = storeId;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getParentOrderCode() {
        return parentOrderCode;
    }

    public void setParentOrderCode(String parentOrderCode) {
        this.parentOrderCode = parentOrderCode;
    }

    public Integer getOperate() {
        return operate;
    }

    public void setOperate(Integer operate) {
        this.operate = operate;
    }

    /**
     * Getters hand back the stored reference itself, so for the Date fields a caller that mutates
     * the returned Date also changes this object.
     */
    public Date getOrderReceiveDate() {
        return orderReceiveDate;
    }

    public void setOrderReceiveDate(Date orderReceiveDate) {
        this.orderReceiveDate = orderReceiveDate;
    }

    public Integer getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(Integer orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getDeliverCode() {
        return deliverCode;
    }

    public void setDeliverCode(String deliverCode) {
        this.deliverCode = deliverCode;
    }

    public Date getAuditTime() {
        return auditTime;
    }

    /**
     * Stores the given Date without copying it, so later changes to the caller's Date object show
     * through in this DTO as well.
     */
    public void setAuditTime(Date auditTime) {
        this.auditTime = auditTime;
    }

    public String getOutOrderCode() {
        return outOrderCode;
    }

    public void setOutOrderCode(String outOrderCode) {
        this.outOrderCode = outOrderCode;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * BigDecimal values come back exactly as set, scale included; compare amounts with compareTo,
     * because equals treats 10.0 and 10.00 as different values.
     */
    public BigDecimal getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(BigDecimal orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getSysSource() {
        return sysSource;
    }

    public void setSysSource(String sysSource) {
        this.sysSource = sysSource;
    }

    public Long getDistributorId() {
        return distributorId;
    }

    public void setDistributorId(Long distributorId) {
        this.distributorId = distributorId;
    }

    public Integer getOrderPaymentType() {
        return orderPaymentType;
    }

    public void setOrderPaymentType(Integer orderPaymentType) {
        this.orderPaymentType = orderPaymentType;
    }

    /**
     * Type and status codes come back as boxed Integer. Compare them with equals rather than ==,
     * because == checks identity: it only reliably matches values that Integer.valueOf caches,
     * -128 to 127 by default, so two separately boxed 200s can compare unequal.
     */
    public Integer getOrderPaymentStatus() {
        return orderPaymentStatus;
    }

    public void setOrderPaymentStatus(Integer orderPaymentStatus) {
        this.orderPaymentStatus = orderPaymentStatus;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateUsername() {
        return createUsername;
    }

    public void setCreateUsername(String createUsername) {
        this.createUsername = createUsername;
    }

    public Integer getOrderPromotionType() {
        return orderPromotionType;
    }

    public void setOrderPromotionType(Integer orderPromotionType) {
        this.orderPromotionType = orderPromotionType;
    }

    public Integer getOrderPromotionStatus() {
        return orderPromotionStatus;
    }

    public void setOrderPromotionStatus(Integer orderPromotionStatus) {
        this.orderPromotionStatus = orderPromotionStatus;
    }

    public Date getOrderPaymentConfirmDate() {
        return orderPaymentConfirmDate;
    }

    public void setOrderPaymentConfirmDate(Date orderPaymentConfirmDate) {
        this.orderPaymentConfirmDate = orderPaymentConfirmDate;
    }

    public BigDecimal getOrderDeliveryFee() {
        return orderDeliveryFee;
    }

    public void setOrderDeliveryFee(BigDecimal orderDeliveryFee) {
        this.orderDeliveryFee = orderDeliveryFee;
    }

    /**
     * Points are held as BigDecimal, so a fractional count such as 2.5 is representable, and
     * nothing here rounds or truncates it.
     */
    public BigDecimal getOrderGivePoints() {
        return orderGivePoints;
    }

    public void setOrderGivePoints(BigDecimal orderGivePoints) {
        this.orderGivePoints = orderGivePoints;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getCpsUid() {
        return cpsUid;
    }

    public void setCpsUid(String cpsUid) {
        this.cpsUid = cpsUid;
    }

    public Integer getBrokerageStatus() {
        return brokerageStatus;
    }

    public void setBrokerageStatus(Integer brokerageStatus) {
        this.brokerageStatus = brokerageStatus;
    }

    public Integer getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Integer isLeaf) {
        this.isLeaf = isLeaf;
    }

    public Integer getOrderSource() {
        return orderSource;
    }

    public void setOrderSource(Integer orderSource) {
        this.orderSource = orderSource;
    }

    @Override
    public String toString() {
        // String concatenation turns a null field into the text null, and string fields are
        // wrapped in single quotes, so an unset orderCode prints as orderCode='null'. storeId,
        // isLeaf and orderSource are not part of this text.
        return "OrderStatusChangeNotifyInputDTO{" +
                "orderCode='" + orderCode + '\'' +
                ", parentOrderCode='" + parentOrderCode + '\'' +
                ", operate=" + operate +
                ", orderStatus=" + orderStatus +
                ", orderPaymentType=" + orderPaymentType +
                ", orderPaymentStatus=" + orderPaymentStatus +
                ", orderPromotionType=" + orderPromotionType +
                ", orderPromotionStatus=" + orderPromotionStatus +
                ", deliverCode='" + deliverCode + '\'' +
                ", auditTime=" + auditTime +
                ", orderReceiveDate=" + orderReceiveDate +
                ", outOrderCode='" + outOrderCode + '\'' +
                ", companyId=" + companyId +
                ", merchantId=" + merchantId +
                ", userId=" + userId +
                ", orderAmount=" + orderAmount +
                ", sysSource='" + sysSource + '\'' +
                ", distributorId=" + distributorId +
                ", createTime=" + createTime +
                ", createUsername='" + createUsername + '\'' +
                ", orderPaymentConfirmDate=" + orderPaymentConfirmDate +
                ", orderDeliveryFee=" + orderDeliveryFee +
                ", orderGivePoints=" + orderGivePoints +
                ", returnCode='" + returnCode + '\'' +
                ", guid='" + guid + '\'' +
                ", cpsUid='" + cpsUid + '\'' +
                ", brokerageStatus=" + brokerageStatus +
                '}';
    }
}
