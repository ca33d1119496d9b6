/*
 * Declares two immutable row types for behavior events: a flat event record and a wider record
 * that repeats every event column and appends user, membership and first-level category columns.
 * Up to tz the joined type's fields match the event type's in name and order, but company_id and
 * user_id change from String to BigInt. Building one from the other therefore needs those two
 * values converted.
 */
package com.calvatro.horse.spark.model

/**
 * Int fields such as event_name and product_num cannot hold null, while String, BigInt and
 * BigDecimal fields can. Any mapping by name must use these exact spellings, including the
 * camelCase storeId and storeName.
 */
case class BehaviorItem(id: BigInt, app_key: String, guid: String, if_new_customer: Int, source_type: Int, os: Int, screen_size: String,
                        ip: String, browser: String, language: String, flash_version: String, if_support_java: Int, if_support_cookie: Int, browser_size: String,
                        cur_page: String, pre_page: String, page_name: String, product_line: BigInt, channel: String, sdk_version: String, event_name: Int, event_type: String, category_name: String,
                        product_name: String, mp_id: String, brand_name: String, brand_id: String, product_price: BigDecimal, category_id: BigInt, network_type: String, network_operator: String,
                        target_page: String, order_total_price: BigDecimal, keyword: String, os_version: String, ship_price: BigDecimal, product_count: Int, longitude: String, payment_method: String,
                        mac_addr_or_cell_id: String, order_code: String, device_name: String, latitude: String, products: String, mp_vid: String, app_version: String, product_num: Int, storeId: String, storeName: String, params: String, tz: String,
                        company_id: String, user_id: String) {}

/**
 * The constructor is positional, so inserting a field mid-list shifts every positional call. The
 * appended id fields are BigInt and the level and type fields are Int. create_time and update_time
 * stay String, so no date parsing happens here.
 */
case class BehaviorJoinItem(id: BigInt, app_key: String, guid: String, if_new_customer: Int, source_type: Int, os: Int, screen_size: String,
                            ip: String, browser: String, language: String, flash_version: String, if_support_java: Int, if_support_cookie: Int, browser_size: String,
                            cur_page: String, pre_page: String, page_name: String, product_line: BigInt, channel: String, sdk_version: String, event_name: Int, event_type: String, category_name: String,
                            product_name: String, mp_id: String, brand_name: String, brand_id: String, product_price: BigDecimal, category_id: BigInt, network_type: String, network_operator: String,
                            target_page: String, order_total_price: BigDecimal, keyword: String, os_version: String, ship_price: BigDecimal, product_count: Int, longitude: String, payment_method: String,
                            mac_addr_or_cell_id: String, order_code: String, device_name: String, latitude: String, products: String, mp_vid: String, app_version: String, product_num: Int, storeId: String, storeName: String, params: String, tz: String,
                            company_id: BigInt, user_id: BigInt, username: String, mobile: String, telephone: String, email: String, address: String,
                            membership_level_type: Int, membership_level_code: String, membership_entity_id: BigInt, membership_entity_type: Int, level_code: String, level_name: String, member_type: Int, is_deleted: Int,
                            create_username: String, create_time: String, update_username: String, update_time: String,first_category_id:BigInt,first_category_name: String) {}
