/*
 * Immutable record shapes for order data: order headers, line items, an order-to-product pairing
 * and a header widened with membership attributes.
 */
package com.calvatro.horse.spark.model

case class SO(id: Long, order_code: String, parent_order_code: String, user_id: Long, merchant_id: Long,
              order_amount: BigDecimal, product_amount: BigDecimal, tax_amount: BigDecimal, order_status: Int,
              order_payment_type: Int, order_payment_status: Int, order_payment_confirm_amount: BigDecimal, order_payment_confirm_date: String,
              guid: String, order_type: Int, create_time: String, company_id: Long)

/**
 * One line of an order, linked to its header only through order_code.
 */
case class SoItem(id: Long, order_code: String, user_id: Long, mp_id: Long, merchant_id: Long,
                  product_cname: String, product_item_amount: BigDecimal, product_price_sale: BigDecimal, product_price_final: BigDecimal,
                  company_id: Long, brand_id: Long, brand_name: String, category_id: Long, category_name: String)

/**
 * Unlike the other records, order_amount here is java.math.BigDecimal rather than Scala's
 * BigDecimal, so values taken from SO need converting, for example with .bigDecimal.
 */
case class SoJoinSoItem(order_code: String, mp_id: Long, product_cname: String, order_amount: java.math.BigDecimal)

/**
 * Holds every SO field, with id renamed order_id, followed by membership attributes, so building
 * one from an SO means mapping id to order_id explicitly.
 */
case class BIOrder(order_id: Long, order_code: String, parent_order_code: String, user_id: Long, merchant_id: Long, order_amount: BigDecimal,
                   product_amount: BigDecimal, tax_amount: BigDecimal, order_status: Int, order_payment_type: Int, order_payment_status: Int,
                   order_payment_confirm_amount: BigDecimal, order_payment_confirm_date: String, guid: String, order_type: Int,
                   create_time: String, company_id: Long,
                   member_type: Int, member_type_name: String, level_code: String, level_name: String, menbership_level_type: Int)
