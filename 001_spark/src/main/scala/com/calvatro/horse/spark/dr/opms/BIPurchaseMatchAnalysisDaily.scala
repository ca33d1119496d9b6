/*
 * Builds a daily table comparing each product's share of purchases with its share of sales, using
 * rows of ads.ads_merchant_product_stock_daily where store_id is -1. For each day, calcAndSave
 * first runs the two total queries. It then pastes their results as literal divisors into
 * bi_purchase_match_analysis_sql and passes the filled query to
 * SQLUtil.doInsertNewDirectorySQLAtomic with that day's dt.
 */
package com.calvatro.horse.spark.dr.opms

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 采购进销存匹配分析
  *
  */
object BIPurchaseMatchAnalysisDaily extends DataSetCalcTrait[Object] {

  //每日采购数据汇总
  val total_purchase_stock_num_sql =
    """
      |select
      |sum(purchase_stock_num) as total_purchase_stock_num
      |from ads.ads_merchant_product_stock_daily
      |where  dt = '#dt#' and env='#env#' and store_id = -1
    """.stripMargin

  /**
   * Sums sale_mp_num over the same day, env and store_id -1 rows; the result becomes the divisor
   * of sale_percent.
   */
  val total_sale_num_sql =
    """
      |select
      |sum(sale_mp_num) as total_sale_num
      |from ads.ads_merchant_product_stock_daily
      |where  dt = '#dt#' and env='#env#' and store_id = -1
    """.stripMargin

  /**
   * Shares are rounded to two places. For example, purchasing 30 of 120 gives 0.25 and selling 10
   * of 80 gives 0.13, so purchase_sale_diff is 0.12; nvl counts a null share as 0.
   */
  val bi_purchase_match_analysis_sql =
    s"""
       |select
       |merchant_id,
       |merchant_name,
       |first_category_id,
       |first_category_name,
       |second_category_id,
       |second_category_name,
       |third_category_id,
       |third_category_name,
       |category_id,
       |category_name,
       |merchant_product_id,
       |merchant_product_name,
       |code,
       |bar_code,
       |purchase_stock_num,
       |sale_mp_num,
       |round(purchase_stock_num / #total_purchase_stock_num#, 2)  as purchase_percent,
       |round(sale_mp_num / #total_sale_num#, 2) as sale_percent,
       |round(nvl(round(purchase_stock_num / #total_purchase_stock_num#, 2),0) - nvl(round(sale_mp_num / #total_sale_num#, 2), 0),2) as purchase_sale_diff,
       |begin_stock_num,
       |stock_num,
       |'#dt#',
       |company_id
       |from ads.ads_merchant_product_stock_daily
       |where  dt = '#dt#' and env='#env#' and store_id = -1
     """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Walks from startDate to endDate one day at a time, and each day is queried and written on
    // its own.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val table = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_PURCHASE_MATCH_ANALYSIS_DAILY
      // collect().apply(0)(0) reads the single aggregate cell; sum over no matching rows yields
      // null rather than an empty result.
      var total_purchase_stock_num: Any = spark.sql(total_purchase_stock_num_sql.replaceAll("#dt#", dt).replaceAll("#env#", dataSetRequest.env)).collect().apply(0)(0)
      var total_sale_num: Any = spark.sql(total_sale_num_sql.replaceAll("#dt#", dt).replaceAll("#env#", dataSetRequest.env)).collect().apply(0)(0)
      // A null total would make the toString call below throw, so it is set to 0.0 before being
      // placed in the SQL text.
      if (total_purchase_stock_num == null) {
        total_purchase_stock_num = 0.0;
      }
      if (total_sale_num == null) {
        total_sale_num = 0.0;
      }
      val sql = bi_purchase_match_analysis_sql.replaceAll("#dt#", dt)
        .replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#total_purchase_stock_num#", total_purchase_stock_num.toString)
        .replaceAll("#total_sale_num#", total_sale_num.toString)

      SQLUtil.doInsertNewDirectorySQLAtomic(table, sql, dataSetRequest.env, dt, spark)
    }
    )

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * EnvUtil.convert turns the command-line arguments into the request whose dates and env drive
   * calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest)
  }
}
