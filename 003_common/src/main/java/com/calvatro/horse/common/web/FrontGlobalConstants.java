/*
 * Key names shared by request handling: the user-ticket cookie name and keys of SystemContext
 * entries.
 */
package com.calvatro.horse.common.web;

public class FrontGlobalConstants {

	public static final String USERTOKEN = "ut";

	public static final String PRODUCT_TYPE = "productType";

	public static final String WAREHOUSEIDS = "warehouseIds";
	
	public static final String MERCHANT_ID = "merchantId";

	public static final String USER_TICKET = "UserTicket";
	

}
