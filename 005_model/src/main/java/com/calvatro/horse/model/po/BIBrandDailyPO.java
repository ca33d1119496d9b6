/*
 * The only constructor sets all fifteen fields, and the class has no getters or setters. Its
 * values therefore leave it only through serialization, which for Gson reads the private fields
 * directly.
 */
package com.calvatro.horse.model.po;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One row of ads_brand_daily (a brand's sales of a day per merchant, store, channel and terminal), sent with Gson in an
 * ExportDataMessage by BIBrandDailyInsertOrUpdate.
 */
public class BIBrandDailyPO implements Serializable {

    private Long companyId;
    private Long merchantId;
    private String merchantName;
    private Long storeId;
    private String storeName;
    private String channelCode;
    private String channelName;
    private Integer terminalSource;
    private Long brandId;
    private String brandCode;
    private String brandName;
    private BigDecimal salesAmount;
    private BigDecimal saleAmount;
    private Long saleMpNum;
    private String dataDt;

    /**
     * Arguments are positional, and several neighbours share a type: salesAmount then saleAmount
     * are both BigDecimal, and the name and code fields are all String. Passing two of them in
     * swapped order compiles and silently fills the wrong columns.
     */
    public BIBrandDailyPO(Long companyId, Long merchantId, String merchantName, Long storeId, String storeName,
                          String channelCode, String channelName, Integer terminalSource, Long brandId, String brandCode,
                          String brandName, BigDecimal salesAmount, BigDecimal saleAmount, Long saleMpNum, String dataDt) {
        this.companyId = companyId;
        this.merchantId = merchantId;
        this.merchantName = merchantName;
        this.storeId = storeId;
        this.storeName = storeName;
        this.channelCode = channelCode;
        this.channelName = channelName;
        this.terminalSource = terminalSource;
        this.brandId = brandId;
        this.brandCode = brandCode;
        this.brandName = brandName;
        this.salesAmount = salesAmount;
        this.saleAmount = saleAmount;
        this.saleMpNum = saleMpNum;
        this.dataDt = dataDt;
    }
}
