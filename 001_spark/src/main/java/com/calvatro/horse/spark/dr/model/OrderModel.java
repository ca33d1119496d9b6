/*
 * Extends the shared dimensions with one daily order row. It holds order, sale, return, cancel,
 * new-customer and repeat-purchase measures, store facts such as staff, area and rent, return
 * breakdowns by status and reason, and product, category, brand and region attributes. Every
 * constructor delegates to BaseModel's eight-argument form, so isTestMerchant always starts null
 * here. The two short constructors set only dimensions, with terminalSource null in the
 * seven-argument one; the long one also fills the seventeen order-part measures. All other fields
 * are set afterwards through setters, and any field no setter reaches stays null in the output.
 */
package com.calvatro.horse.spark.dr.model;

import java.math.BigDecimal;

/**
 * Daily order measures per company, merchant, store, channel and terminal (ads_order_daily, ads_order_return_daily,
 * dws_trade_order_return_item_daily). Measures that no part sets stay null.
 */
public class OrderModel extends BaseModel {
    /**
     * Counts are boxed Long and amounts BigDecimal throughout, so an unset measure is null, not 0,
     * and money keeps exact decimals.
     */
    private Long orderNum;//下单数
    private BigDecimal orderAmount;//下单金额
    /**
     * Sale fields come in beside the order fields through the long constructor; the class does not
     * check that saleOrderNum stays at or below orderNum.
     */
    private Long saleOrderNum;//成交订单数
    private BigDecimal saleAmount;//成交金额
    private Long saleMpNum;//成交商品件数
    private Long returnOrderNum;//退货订单数
    /**
     * returnOrderNum and returnOrderAmount are long-constructor arguments, while the finer return
     * fields further down are reachable only through setters.
     */
    private BigDecimal returnOrderAmount;//退货金额
    private Long cancelOrderNum;//取消订单数
    private BigDecimal cancelOrderAmount;//取消订单金额
    /**
     * The two new-customer values are both constructor arguments and are not compared with the
     * sale totals here.
     */
    private Long newUserPayOrderNum;//新客成交订单数
    private BigDecimal newSaleUserSaleAmount;//新客成交金额
    private Long orderItemNum;//订单行数
    /**
     * Of the repeat fields, only orderRepeatNum and orderRepeatAmount are constructor arguments;
     * orderItemRepeatNum, orderItemRepeatAmount and orderItemRepeatMpNum stay null unless set.
     */
    private Long orderRepeatNum;//复购订单数
    private BigDecimal orderRepeatAmount;//复购金额
    private Long orderItemRepeatNum;//复购商品行数
    private BigDecimal orderItemRepeatAmount;//复购商品金额
    private Long orderItemRepeatMpNum;//复购商品件数
    /**
     * purchaseTotalAmount has no constructor argument, so it is null unless a setter fills it.
     */
    private BigDecimal purchaseTotalAmount;//采购总金额
    /**
     * staffNums is an Integer while the other counts are Long; it, businessArea and rent are the
     * only non-order values the long constructor takes.
     */
    private Integer staffNums;//员工数
    private BigDecimal businessArea;//营业面积
    private BigDecimal rent;//租金
    /**
     * The return breakdown from here to returnProductItemNum is set only through setters; no
     * constructor touches it.
     */
    private Long returnCompleteOrderNum;//退货完成订单数
    private BigDecimal returnCompleteOrderAmount;//退货完成金额
    private Long returnMpNum;//退货商品数
    private Long returnCancelOrderNum;//退货取消订单数
    private Long returnWaitAuditOrderNum;//退货待审核订单数
    private Long returnProductItemNum;//退货商品件数
    /**
     * returnReason and returnStatus hold one reason text and one status code per instance and have
     * no constructor argument.
     */
    private String returnReason;//退货原因
    private Integer returnStatus;//退货状态
    /**
     * Product, category, brand and region fields are all setter-only, so a job that groups by none
     * of them leaves those columns null.
     */
    private Long storeMpId;
    private Long categoryId;
    private String categoryName;
    private Long brandId;
    private String brandName;
    /**
     * Each region level is a code and name pair set separately, so nothing keeps the two in step.
     */
    private String provinceCode;
    private String provinceName;
    private String cityCode;
    private String cityName;
    private String areaCode;
    private String areaName;
    /**
     * dataType is free text; the class does not limit it to known values.
     */
    private String dataType;//统计维度
    /**
     * The date is a String, stored as given without a format check.
     */
    private String dataDt;//数据日期

    /**
     * Without a terminal source: the return jobs do not split by terminal.
     */
    public OrderModel(Long companyId, Long merchantId, String merchantName, Long storeId, String storeName, String channelCode, String channelName) {
        // Passes null as terminalSource to the eight-argument BaseModel constructor, and every
        // measure also starts null.
        super(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, null);
    }

    /**
     * Sets only the eight dimensions; every measure starts null and is filled through setters.
     */
    public OrderModel(Long companyId, Long merchantId, String merchantName, Long storeId, String storeName, String channelCode, String channelName, Integer terminalSource) {
        super(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource);
    }

    /**
     * The order part of the daily order job; the measures of the other parts are set through the setters.
     */
    public OrderModel(Long companyId, Long merchantId, String merchantName, Long storeId, String storeName, String channelCode, String channelName, Integer terminalSource, Long orderNum, BigDecimal orderAmount, Long saleOrderNum, BigDecimal saleAmount, Long saleMpNum, Long returnOrderNum, BigDecimal returnOrderAmount, Long cancelOrderNum, BigDecimal cancelOrderAmount, Long newUserPayOrderNum, BigDecimal newSaleUserSaleAmount, Long orderItemNum, Long orderRepeatNum, BigDecimal orderRepeatAmount, Integer staffNums, BigDecimal businessArea, BigDecimal rent) {
        // Java requires the super call first, so the eight dimensions go up to BaseModel before
        // the measures are set in parameter order. Neighbouring parameters often share a type,
        // Long or BigDecimal, so swapped arguments compile silently and callers must follow this
        // order exactly.
        super(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource);
        this.orderNum = orderNum;
        this.orderAmount = orderAmount;
        this.saleOrderNum = saleOrderNum;
        this.saleAmount = saleAmount;
        this.saleMpNum = saleMpNum;
        this.returnOrderNum = returnOrderNum;
        this.returnOrderAmount = returnOrderAmount;
        this.cancelOrderNum = cancelOrderNum;
        this.cancelOrderAmount = cancelOrderAmount;
        this.newUserPayOrderNum = newUserPayOrderNum;
        this.newSaleUserSaleAmount = newSaleUserSaleAmount;
        this.orderItemNum = orderItemNum;
        this.orderRepeatNum = orderRepeatNum;
        this.orderRepeatAmount = orderRepeatAmount;
        // The three store facts are stored as passed; nothing here checks that area or rent are
        // positive.
        this.staffNums = staffNums;
        this.businessArea = businessArea;
        this.rent = rent;
    }

    public Long getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(Long orderNum) {
        this.orderNum = orderNum;
    }

    public BigDecimal getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(BigDecimal orderAmount) {
        this.orderAmount = orderAmount;
    }

    public Long getSaleOrderNum() {
        return saleOrderNum;
    }

    public void setSaleOrderNum(Long saleOrderNum) {
        this.saleOrderNum = saleOrderNum;
    }

    public BigDecimal getSaleAmount() {
        return saleAmount;
    }

    public void setSaleAmount(BigDecimal saleAmount) {
        this.saleAmount = saleAmount;
    }

    public Long getSaleMpNum() {
        return saleMpNum;
    }

    public void setSaleMpNum(Long saleMpNum) {
        this.saleMpNum = saleMpNum;
    }

    public Long getReturnOrderNum() {
        return returnOrderNum;
    }

    public void setReturnOrderNum(Long returnOrderNum) {
        this.returnOrderNum = returnOrderNum;
    }

    public BigDecimal getReturnOrderAmount() {
        return returnOrderAmount;
    }

    public void setReturnOrderAmount(BigDecimal returnOrderAmount) {
        this.returnOrderAmount = returnOrderAmount;
    }

    public Long getCancelOrderNum() {
        return cancelOrderNum;
    }

    public void setCancelOrderNum(Long cancelOrderNum) {
        this.cancelOrderNum = cancelOrderNum;
    }

    public BigDecimal getCancelOrderAmount() {
        return cancelOrderAmount;
    }

    public void setCancelOrderAmount(BigDecimal cancelOrderAmount) {
        this.cancelOrderAmount = cancelOrderAmount;
    }

    public Long getNewUserPayOrderNum() {
        return newUserPayOrderNum;
    }

    public void setNewUserPayOrderNum(Long newUserPayOrderNum) {
        this.newUserPayOrderNum = newUserPayOrderNum;
    }

    public BigDecimal getNewSaleUserSaleAmount() {
        return newSaleUserSaleAmount;
    }

    public void setNewSaleUserSaleAmount(BigDecimal newSaleUserSaleAmount) {
        this.newSaleUserSaleAmount = newSaleUserSaleAmount;
    }

    public Long getOrderItemNum() {
        return orderItemNum;
    }

    public void setOrderItemNum(Long orderItemNum) {
        this.orderItemNum = orderItemNum;
    }

    public Long getOrderRepeatNum() {
        return orderRepeatNum;
    }

    public void setOrderRepeatNum(Long orderRepeatNum) {
        this.orderRepeatNum = orderRepeatNum;
    }

    public BigDecimal getOrderRepeatAmount() {
        return orderRepeatAmount;
    }

    public void setOrderRepeatAmount(BigDecimal orderRepeatAmount) {
        this.orderRepeatAmount = orderRepeatAmount;
    }

    public Long getOrderItemRepeatNum() {
        return orderItemRepeatNum;
    }

    public void setOrderItemRepeatNum(Long orderItemRepeatNum) {
        this.orderItemRepeatNum = orderItemRepeatNum;
    }

    public BigDecimal getOrderItemRepeatAmount() {
        return orderItemRepeatAmount;
    }

    public void setOrderItemRepeatAmount(BigDecimal orderItemRepeatAmount) {
        this.orderItemRepeatAmount = orderItemRepeatAmount;
    }

    public Long getOrderItemRepeatMpNum() {
        return orderItemRepeatMpNum;
    }

    public void setOrderItemRepeatMpNum(Long orderItemRepeatMpNum) {
        this.orderItemRepeatMpNum = orderItemRepeatMpNum;
    }

    public BigDecimal getPurchaseTotalAmount() {
        return purchaseTotalAmount;
    }

    public void setPurchaseTotalAmount(BigDecimal purchaseTotalAmount) {
        this.purchaseTotalAmount = purchaseTotalAmount;
    }

    public Integer getStaffNums() {
        return staffNums;
    }

    public void setStaffNums(Integer staffNums) {
        this.staffNums = staffNums;
    }

    public BigDecimal getBusinessArea() {
        return businessArea;
    }

    public void setBusinessArea(BigDecimal businessArea) {
        this.businessArea = businessArea;
    }

    public BigDecimal getRent() {
        return rent;
    }

    public void setRent(BigDecimal rent) {
        this.rent = rent;
    }

    public Long getReturnCompleteOrderNum() {
        return returnCompleteOrderNum;
    }

    public void setReturnCompleteOrderNum(Long returnCompleteOrderNum) {
        this.returnCompleteOrderNum = returnCompleteOrderNum;
    }

    public BigDecimal getReturnCompleteOrderAmount() {
        return returnCompleteOrderAmount;
    }

    public void setReturnCompleteOrderAmount(BigDecimal returnCompleteOrderAmount) {
        this.returnCompleteOrderAmount = returnCompleteOrderAmount;
    }

    public Long getReturnMpNum() {
        return returnMpNum;
    }

    public void setReturnMpNum(Long returnMpNum) {
        this.returnMpNum = returnMpNum;
    }

    public Long getReturnCancelOrderNum() {
        return returnCancelOrderNum;
    }

    public void setReturnCancelOrderNum(Long returnCancelOrderNum) {
        this.returnCancelOrderNum = returnCancelOrderNum;
    }

    public Long getReturnWaitAuditOrderNum() {
        return returnWaitAuditOrderNum;
    }

    public void setReturnWaitAuditOrderNum(Long returnWaitAuditOrderNum) {
        this.returnWaitAuditOrderNum = returnWaitAuditOrderNum;
    }

    public Long getReturnProductItemNum() {
        return returnProductItemNum;
    }

    public void setReturnProductItemNum(Long returnProductItemNum) {
        this.returnProductItemNum = returnProductItemNum;
    }

    public String getReturnReason() {
        return returnReason;
    }

    public void setReturnReason(String returnReason) {
        this.returnReason = returnReason;
    }

    /**
     * returnStatus is an Integer, so a row without a status yields null rather than 0.
     */
    public Integer getReturnStatus() {
        return returnStatus;
    }

    public void setReturnStatus(Integer returnStatus) {
        this.returnStatus = returnStatus;
    }

    public Long getStoreMpId() {
        return storeMpId;
    }

    public void setStoreMpId(Long storeMpId) {
        this.storeMpId = storeMpId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Long getBrandId() {
        return brandId;
    }

    public void setBrandId(Long brandId) {
        this.brandId = brandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataDt() {
        return dataDt;
    }

    public void setDataDt(String dataDt) {
        this.dataDt = dataDt;
    }
}
