/*
 * Extends the shared product base with a merchant id, a first-level category code and a normalized
 * brand.
 */
package com.calvatro.horse.spark.model;

import org.apache.commons.lang3.StringUtils;

/**
 * 本品商品
 */
public class ClientProduct extends AbstractProduct {

	private static final long serialVersionUID = 1L;
	/** 商家id */
	private Long merchantId;
	/** 品牌 */
	private String brand;
	
	private String categoryCodeLv1;
	
	public Long getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(Long merchantId) {
		this.merchantId = merchantId;
	}

	public String getBrand() {
		return brand;
	}

	/**
	 * Null input leaves the current brand unchanged. Otherwise the brand is trimmed and
	 * lowercased, and blank, "无品牌" or "无" become null. Example: " ABC " is stored as "abc".
	 */
	public void setBrand(String brand) {
		if(brand==null){
			return;
		}
		brand = brand.trim().toLowerCase();
		if(StringUtils.isBlank(brand) || "无品牌".equals(brand) || "无".equals(brand)){
			this.brand = null;
		}else{
			this.brand = brand;
		}
	}

	public String getCategoryCodeLv1() {
		return categoryCodeLv1;
	}

	public void setCategoryCodeLv1(String categoryCodeLv1) {
		this.categoryCodeLv1 = categoryCodeLv1;
	}
	

}
