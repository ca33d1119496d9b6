/*
 * Enumeration of CRM node codes with lowercase names, so withName("sms") returns SMS.
 */
package com.calvatro.horse.spark.common

object CrmNodeCodeEnum extends Enumeration {
  type CrmNodeCode = Value
  val INTEGRAL = Value("integral")
  val GROWTH = Value("growth")
  val COUPON = Value("coupon")
  val PROMOTION = Value("promotion")
  val SMS = Value("sms")
  val WECHAT = Value("wechat")
  val ANALYSIS = Value("analysis")
}
