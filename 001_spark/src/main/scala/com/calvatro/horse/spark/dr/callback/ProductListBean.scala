/*
 * Holds one product row (drug name, spec, unit, average price, sales count) and renders it as JSON
 * through toString.
 */
package com.calvatro.horse.spark.dr.callback

import com.calvatro.horse.spark.common.GsonUtil

case class ProductListBean (
     medicalName: String,    //药品名称
     medicalStandard: String,//药品规格
     smallDoseUnit: String,  //小单位
     avgPrice: String,       //均价
     saleNum: Long           //销售数量
                           ) {
  /**
   * Replaces the default case-class text, so any string use of this bean yields its JSON form.
   */
  override def toString: String = {
    val json = GsonUtil.getNullSerGson.toJson(this)
    json
  }
}
