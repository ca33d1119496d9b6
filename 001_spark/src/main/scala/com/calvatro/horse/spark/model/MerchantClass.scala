/*
 * Immutable records for merchants and shops, plus one flat record that carries a shop id and shop
 * name alongside a name and merchant code.
 */
package com.calvatro.horse.spark.model

case class Merchant(id: Long, merchant_code: String, name: String)

case class Shop(id: Long, merchant_id: Long, name: String)

case class BIMerchant(id: Long, shop_id: Long, name: String, merchant_code: String, shop_name: String)
