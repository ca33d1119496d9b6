/*
 * Builds a daily brand-level stock summary. For each day in the requested range, calcAndSave fills
 * the placeholders in one aggregation query over dwd.dwd_stock_mp_stock_inc and passes the query
 * to SQLUtil for insertion into tableName, one day at a time. main turns the arguments into a
 * DataSetRequest and calls calcAndSave.
 */
package com.calvatro.horse.spark.dr.stock

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIBrandStockInc extends DataSetCalcTrait[Object]  {
  val tableName = s"${DataBaseNameConstants.DWS}.${TableNameContants.DWS_BRAND_STOCK_INC}"

  /**
   * Groups stock rows by company, merchant, warehouse, first category and brand, and sums price,
   * quantity and stock age. Each name comes from collect_set(...)[0], which takes one of the
   * group's distinct non-null values in no fixed order.
   */
  val sql: String =
    """
      |select
      |company_id,
      |merchant_id,
      |warehouse_id,
      |first_category_id,
      |collect_set(first_category_name)[0] as first_category_name,
      |brand_id,
      |collect_set(brand_name)[0] as brand_name,
      |sum(purchase_price_with_tax_total) as purchase_price_with_tax,
      |sum(stock_num) as stock_num,
      |sum(stock_age) as stock_age,
      |'#dt#' as data_dt
      |from dwd.dwd_stock_mp_stock_inc where env='#env#' and dt='#dt#'
      |group by company_id,merchant_id,warehouse_id,first_category_id,brand_id
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // #dt# appears both in the filter and as data_dt, and replaceAll substitutes both, so each
      // day's rows are labelled with the day they were read from.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt), dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
