/*
 * Writes a grouped count of new merchant products, read from dw.bi_merchant_product_inc, into a DR
 * table one day at a time. main turns the arguments into a DataSetRequest. For each day of the
 * range, calcAndSave fills the #dt# and #env# markers of the query template with that day and the
 * request env. It then appends the group-by and passes the query, with the same env and day, to
 * SQLUtil.doInsertNewDirectorySQLAtomic.
 */
package com.calvatro.horse.spark.dr.mp

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model._
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIMerchantProductIncDaily extends DataSetCalcTrait[BIMerchantProduct] {

  // #dt# and #env# are replaced per day before running
  val bi_mp_inc_calc_sql = ("select  mp.merchant_id,MAX(mp.merchant_code) as merchant_code,MAX(mp.merchant_name) as merchant_name,mp.company_id," +
    "\n                           |        mp.category_id,MAX(mp.category_name) as category_name,MAX(mp.category_code) as category_code,MAX(mp.full_id_path) as full_id_path,MAX(mp.full_name_path) as full_name_path," +
    "\n                           |        MAX(mp.first_category_id) as first_category_id,MAX(mp.first_category_name) as first_category_name," +
    "\n                           |        mp.brand_id,MAX(mp.brand_name),MAX(mp.brand_alias),MAX(mp.brand_code)," +
    "\n                           |        count(*) as new_mp_num,'#dt#' as data_dt" +
    "\n                           |        from dw.bi_merchant_product_inc mp" +
    "\n                           |    where  mp.dt = '#dt#' and mp.env = '#env#' ").stripMargin

  val bi_mp_inc_group_sql = " group by mp.merchant_id,mp.brand_id,mp.category_id,mp.company_id ".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark=SparkSessionBuilder.build()
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(dt=>{
      val day = DateUtil.getDateDayString(dt)
      val table= DataBaseNameConstants.DR+"."+TableNameContants.BI_MP_INC_DAILY
      // Placeholders are replaced before the group-by is added. The day string also fills data_dt,
      // so the stored date matches the day passed on the next line.
      val calcSql=bi_mp_inc_calc_sql.replaceAll("#dt#",day).replaceAll("#env#",dataSetRequest.env)+bi_mp_inc_group_sql
      SQLUtil.doInsertNewDirectorySQLAtomic(table,calcSql,dataSetRequest.env,day,spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[BIMerchantProduct] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)

  }
}
