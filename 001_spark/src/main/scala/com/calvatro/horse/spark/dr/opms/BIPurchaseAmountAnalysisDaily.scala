/*
 * Builds a per-merchant daily purchase analysis for each day of the requested date range and
 * writes it into the ADS daily purchase-amount table. For each day, sql1 totals the stock snapshot
 * into category breadth, SKU and stock figures, and sql2 counts purchasable products per merchant.
 * Both results are registered as temporary views, which a final query joins with organization info
 * to derive ratios. The views must exist before that query runs and are dropped after the insert.
 */
package com.calvatro.horse.spark.dr.opms

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}
/*
 * @description: 商家每日进货金额分析
 */
object BIPurchaseAmountAnalysisDaily extends DataSetCalcTrait[Object]{

  /**
   * Per merchant and company, counts distinct categories at three levels and distinct products,
   * and sums purchased stock, from the all-store rows (store_id = -1) of one day's partition; #dt#
   * and #env# are filled in before running.
   */
  val sql1 =
    """
      |select
      |	merchant_id,
      |	count(distinct(first_category_id)) first_category_breadth,
      |	count(distinct(second_category_id)) second_category_breadth,
      |	count(distinct(third_category_id)) third_category_breadth,
      |	count(distinct(merchant_product_id)) purchase_sku,
      |	sum(purchase_stock_num) purchase_stock_num,
      | company_id
      |from
      |ads.ads_merchant_product_stock_daily
      |where dt = '#dt#' and env='#env#' and (purchase_stock_num != 0 or purchase_stock_num != null) and store_id = -1
      |group by merchant_id,company_id
    """.stripMargin

  /**
   * Counts distinct purchasable products of types 0 or 2 per merchant and company, with no date
   * filter; it is the denominator for purchase width and depth.
   */
  val sql2 =
    """
      |select
      |	merchant_id,
      |	count(distinct(id)) sku,
      | company_id
      |from
      |dim.dim_mp
      |where env='#env#' and can_purchase = 1 and type_of_product in (0,2)
      |group by merchant_id,company_id
    """.stripMargin
  /**
   * One Spark session serves every day in the range; each iteration builds its views, inserts one
   * dt partition, then drops the views.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(day => {
        val dt = DateUtil.getDateDayString(day)
        val table = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_PURCHASE_AMOUNT_ANALYSIS_DAILY}"
        // The millisecond suffix gives each iteration its own view names.
        val sql1TempView = s"sql1_temp_view${System.currentTimeMillis()}"
        val sql2TempView = s"sql2_temp_view${System.currentTimeMillis()}"
        spark.sql(sql1.replaceAll("#dt#",dt).replaceAll("#env#",dataSetRequest.env)).createOrReplaceTempView(sql1TempView)
        spark.sql(sql2.replaceAll("#env#",dataSetRequest.env)).createOrReplaceTempView(sql2TempView)
        // Each breadth percent is its level's count over the sum of all three levels, e.g. 2, 5
        // and 10 give 2/17 = 0.12. Because b is left-joined, merchants with no purchasable
        // products keep their row but get null width percent and depth.
        val resultSql =
          s"""
             |select
             |  a.merchant_id,
             |  oi.org_name merchant_name,
             |  a.first_category_breadth,
             |	round( a.first_category_breadth / (a.first_category_breadth + a.second_category_breadth + a.third_category_breadth) , 2) first_category_breadth_percent,
             |	a.second_category_breadth,
             |	round( a.second_category_breadth / (a.first_category_breadth + a.second_category_breadth + a.third_category_breadth) , 2) second_category_breadth_percent,
             |	a.third_category_breadth,
             |	round( a.third_category_breadth / (a.first_category_breadth + a.second_category_breadth + a.third_category_breadth) , 2) third_category_breadth_percent,
             |	a.purchase_sku purchase_width,
             |	round(a.purchase_sku/b.sku, 2) purchase_width_percent,
             |	round(a.purchase_stock_num/b.sku, 2) purchase_depth,
             |	'#dt#',
             |	a.company_id
             |from
             |${sql1TempView} a
             |left join ${sql2TempView} b on a.merchant_id = b.merchant_id and a.company_id = b.company_id
             |left join ods.ods_ouser_org_info oi on a.merchant_id = oi.id and oi.env='#env#'
           """.stripMargin
        // '#dt#' becomes the literal day string in the output row, and the same dt is passed as
        // the target partition.
        SQLUtil.doInsertNewDirectorySQLAtomic(table,resultSql.replaceAll("#dt#",dt).replaceAll("#env#",dataSetRequest.env),dataSetRequest.env,dt,spark)
        //删除中间表
        SQLUtil.dropTempTable(spark, sql1TempView, sql2TempView)
      })
  }
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * Turns the command-line arguments into a request carrying env, start and end dates.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
