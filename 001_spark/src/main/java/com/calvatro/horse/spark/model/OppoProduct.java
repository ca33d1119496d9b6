/*
 * Extends the shared product base with an image path and a raw attribute string that is also
 * parsed into the inherited attribute map.
 */
package com.calvatro.horse.spark.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 竞品商品
 *
 */
public class OppoProduct extends AbstractProduct implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 商品图片地址 */
	private String productImgPath;

	/** 商品规格属性 */
	private String productAttr;

	public String getProductImgPath() {
		return productImgPath;
	}

	public void setProductImgPath(String productImgPath) {
		this.productImgPath = productImgPath;
	}

	public String getProductAttr() {
		return productAttr;
	}

	/**
	 * Keeps the raw text, then parses it with fastjson. Only a top-level JSON object is copied
	 * into a HashMap and passed to setAttributeMap. Example: {"color":"red"} gives {color=red}. A
	 * JSON array, blank text or invalid JSON leaves the map unchanged.
	 */
	public void setProductAttr(String productAttr) {
		this.productAttr = productAttr;
		if(StringUtils.isNotBlank(productAttr)) {
			try {
				Object obj = JSON.parse(productAttr);
				if(obj instanceof JSONObject) {
					this.setAttributeMap(new HashMap<>((JSONObject)obj));
				}
			} catch (Exception e) {
				// 属性不是合法JSON时忽略
			}
		}
	}

}
