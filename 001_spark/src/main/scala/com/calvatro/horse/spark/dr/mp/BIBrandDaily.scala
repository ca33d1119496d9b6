/*
 * Rolls daily merchant-product rows up to one row per company, merchant, store, channel, terminal
 * source and brand, and writes them to the brand daily table. calcAndSave handles each day from
 * the request's start date to its end date separately: it fills that day and the request's env
 * into the SQL template, then passes the SQL to SQLUtil, keyed by table, env and day. main turns
 * the command-line args into the request.
 */
package com.calvatro.horse.spark.dr.mp

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIBrandDaily extends DataSetCalcTrait[Product]{

  val table = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_BRAND_DAILY}"

  // #dt# and #env# are replaced per day before execution
  val sql =
    // Names are not in the group by, so collect_set(...)[0] keeps one of the distinct names seen
    // in each group. Rows whose type_of_product is 3 never reach the sums.
    s"""select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |terminal_source,
      |brand_id,
      |collect_set(brand_code)[0] as brand_code,
      |collect_set(brand_name)[0] as brand_name,
      |sum(sales_amount) as sales_amount,
      |sum(sale_amount) as sale_amount,
      |sum(sale_mp_num) as sale_mp_num,
      |'#dt#' as data_dt
      |from ads.ads_merchant_product_daily
      |where env='#env#' and dt='#dt#' and type_of_product != 3
      |group by company_id,merchant_id,store_id,channel_code,terminal_source,brand_id""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Steps one day at a time with Period.days(1). Both dates must be strings DateTime.parse
    // accepts, or parse throws before any day is written.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach((day) => {

      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // The pattern passed to replaceAll is a regex, but '#' is not special in it, so each #dt#
      // and #env# is swapped literally.
      val calcSql = sql.replaceAll("#dt#", dt).replaceAll("#env#", dataSetRequest.env)
      SQLUtil.doInsertNewDirectorySQLAtomic(table, calcSql, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
