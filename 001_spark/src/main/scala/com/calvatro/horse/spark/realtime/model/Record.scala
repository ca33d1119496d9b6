/*
 * Carries one serializable realtime event's dimensions alongside mutable day and hour counters,
 * and derives a grouping key.
 */
package com.calvatro.horse.spark.realtime.model

import scala.beans.BeanProperty

case class Record(
    companyId: Long,
    merchant_id: Long,
    dataDt: String,
    hour: Int,
    minute: Int,
    gu: String,
    userId: String,
    ev: Int,
    env: String,
    channel_code: String,
    store_id: Long,
    var org_flag: Int,
    pri: String
) extends Serializable {

  /**
   * Counters start at zero; BeanProperty adds getters and setters.
   */
  @BeanProperty var dayUv: Long = 0
  @BeanProperty var hourUv: Long = 0
  @BeanProperty var dayProductDetailPageUv: Long = 0
  @BeanProperty var hourProductDetailPageUv: Long = 0

  @BeanProperty var dayProductPv: Long = 0
  @BeanProperty var hourProductPv: Long = 0
  @BeanProperty var dayAccessSKUNum: Long = 0
  @BeanProperty var hourAccessSKUNum: Long = 0

  /**
   * Omits userId, gu, ev, hour and minute, and reads the mutable org_flag.
   */
  def genKey(): String = {
    s"${companyId}_${channel_code}_${merchant_id}_${dataDt}_${env}_${store_id}_${org_flag}"
  }

}
