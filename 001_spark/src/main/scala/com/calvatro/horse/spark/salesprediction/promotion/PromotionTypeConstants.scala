/*
 * Integer promotion-type codes. Full-gift codes and special-price codes overlap at 1 and 2, so a
 * code needs its family.
 */
package com.calvatro.horse.spark.salesprediction.promotion

object PromotionTypeConstants {
  /**
    * 满赠-满金额类型
    */
  val FULL_AMOUNT = 1
  /**
    * 满赠-满件类型
    */
  val FULL_NUM = 2

  /**
    * 特价-一口价
    */
  val SPECIAL_PRICE = 1
  /**
    * 特价-折扣价
    */
  val DISCOUNT = 2
  /**
    * 特价-减价
    */
  val DES_PRICE = 3
  /**
    * 特价-赠送商品
    */
  val GIVE = 4
  /**
    * 特价-买即送
    */
  val BUY_ONE_GIVE_ONE = 5
}
