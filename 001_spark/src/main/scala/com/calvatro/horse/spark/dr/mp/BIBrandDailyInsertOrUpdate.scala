/*
 * Builds the same per-brand daily rollup as the plain brand-daily job and also exports each
 * resulting row through ExportDataSender. For each day in the request's range it runs the
 * filled-in SQL, writes the result to the table's partition for that env and day, and sends a
 * delete covering that day. It then runs the same SQL a second time and sends every row as an
 * insert-or-update of a BIBrandDailyPO. Each day's table write finishes before that day's export
 * starts.
 */
package com.calvatro.horse.spark.dr.mp

import java.util

import com.calvatro.horse.model.po.BIBrandDailyPO
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIBrandDailyInsertOrUpdate extends DataSetCalcTrait[Product] {

  val table = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_BRAND_DAILY}"

  // #dt# and #env# are replaced per day before execution
  val sql =
    """select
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
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach((day) => {

      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      val calcSql = sql.replaceAll("#dt#", dt).replaceAll("#env#", dataSetRequest.env)
      // The frame is cached only for the write and released right after. The export below builds a
      // fresh query, so it does not reuse this cache.
      val df = spark.sql(calcSql).cache()
      SQLUtil.doInsertNewDirectoryDFAtomic(table, df, dataSetRequest.env, dt, spark)
      df.unpersist()

      // These names match the SQL's output aliases, so each one refers to a column the sender can
      // find in the PO built below.
      var fieldList = new util.ArrayList[String]()
      fieldList.add("company_id")
      fieldList.add("merchant_id")
      fieldList.add("merchant_name")
      fieldList.add("store_id")
      fieldList.add("store_name")
      fieldList.add("channel_code")
      fieldList.add("channel_name")
      fieldList.add("terminal_source")
      fieldList.add("brand_id")
      fieldList.add("brand_code")
      fieldList.add("brand_name")
      fieldList.add("sales_amount")
      fieldList.add("sale_amount")
      fieldList.add("sale_mp_num")
      fieldList.add("data_dt")
      // This is the same list object, not a copy, so every field in the list is treated both as an
      // insert column and as an update column.
      val updateList = fieldList

      val kafkaDataSender = new ExportDataSender(dataSetRequest)
      // The delete covers just this day, from dt to dt, and is sent before any of the day's rows.
      kafkaDataSender.sendDelete(TableNameContants.ADS_BRAND_DAILY, dt, dt)

      // foreach runs on the executors, so the sender and the lists go into the task closure, and
      // println writes to the executor logs rather than the driver's.
      spark.sql(calcSql).foreach(line => {
        // getAs casts each value to the stated type. If a column's actual SQL type differs, the
        // cast fails at runtime while that row is being sent.
        val po = new BIBrandDailyPO(line.getAs[Long]("company_id")
          , line.getAs[Long]("merchant_id")
          , line.getAs[String]("merchant_name")
          , line.getAs[Long]("store_id")
          , line.getAs[String]("store_name")
          , line.getAs[String]("channel_code")
          , line.getAs[String]("channel_name")
          , line.getAs[Int]("terminal_source")
          , line.getAs[Long]("brand_id")
          , line.getAs[String]("brand_code")
          , line.getAs[String]("brand_name")
          , line.getAs[java.math.BigDecimal]("sales_amount")
          , line.getAs[java.math.BigDecimal]("sale_amount")
          , line.getAs[Long]("sale_mp_num")
          , line.getAs[String]("data_dt")
        )
        kafkaDataSender.sendInsertOrUpdate(fieldList, updateList, TableNameContants.ADS_BRAND_DAILY, "com.calvatro.horse.model.po.BIBrandDailyPO", po);
        println(GsonUtil.getInstance.toJson(po))

      })
    })

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
