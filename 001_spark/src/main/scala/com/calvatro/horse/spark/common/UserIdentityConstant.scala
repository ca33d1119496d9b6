package com.calvatro.horse.spark.common

/**
 * Codes for the kind of identifier a user_id holds.
 */
object UserIdentityConstant {

  //user_id的类型为gu
  val USER_ID_GU_TYPE = 1
  //user_id的类型为手机
  val USER_ID_MOBILE_TYPE = 2
  //user_id的类型为邮箱
  val USER_ID_MAIL_TYPE = 3

}
