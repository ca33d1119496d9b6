/*
 * Classifies orders by payment type code and confirmation date; codes 2 and 7 are the ones
 * isOfflineOrder treats as offline.
 */
package com.calvatro.horse.common.util;

import java.util.Date;

public class OrderUtils {

	/**
	 * 是否是线下单
	 * @param orderPaymentType
	 * @return
	 */
	public static boolean isOfflineOrder(Integer orderPaymentType) {
		if(orderPaymentType == null){
			return false;
		}
		return orderPaymentType.intValue() == 2 || orderPaymentType.intValue() == 7;
	}

	/**
	 * 是否是最终支付成功的订单
	 * @param orderPaymentType
	 * @param orderPaymentConfirmDate
	 * @return
	 */
	public static boolean isPayOrder(Integer orderPaymentType,Date orderPaymentConfirmDate) {
		// A null type gives false even when a confirmation date is set; e.g. (7, null) is true and
		// (1, null) is false.
		if(orderPaymentType == null){
			return false;
		}
		if(orderPaymentConfirmDate != null){
			return true;
		}
		if(orderPaymentType.intValue() == 2 || orderPaymentType.intValue() == 7){
			return true;
		}
		return false;
	}
}
