/*
 * Builds a per-merchant monthly purchase analysis and writes it into the ADS monthly
 * purchase-amount table, keyed by month. For each day in the requested range, it computes that
 * day's calendar-month bounds. data_sql then aggregates the month's purchase journal records, and
 * mp_sql counts purchasable products. Both are registered as temporary views, joined by merchant
 * and company, turned into ratios, and inserted under the month value. Afterwards the views are
 * dropped.
 */
package com.calvatro.horse.spark.dr.opms

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}
/*
 * @description: 商家采购指标分析
 */
object BIPurchaseAmountAnalysisMonth extends DataSetCalcTrait[Object]{

  /**
   * Aggregates journal records of bill type 'POI' within the month's first and last day, per
   * merchant and company. Records whose product is missing from dim_mp add nothing to category
   * counts or purchase_stock_num. first() takes one organization name, since the join keys the
   * name only by merchant.
   */
  val data_sql =
    """
      |select
      |t.merchant_id,
      |first(oi.org_name) merchant_name,
      |count(distinct mp.first_category_id) first_category_breadth,
      |count(distinct mp.second_category_id) second_category_breadth,
      |count(distinct mp.third_category_id) third_category_breadth,
      |count(distinct mp.id) purchase_sku,
      |sum(if(mp.id is not null,t.stock_num, 0)) purchase_stock_num,
      |t.company_id
      |from ods.ods_product_im_warehouse_stock_journal_record_inc t
      |left join dim.dim_mp mp on t.merchant_product_id = mp.id and mp.env='#env#'
      |left join ods.ods_ouser_org_info oi on t.merchant_id = oi.id and oi.env='#env#'
      |where t.env='#env#' and t.dt>='#start_dt_of_month#' and t.dt<='#end_dt_of_month#' and t.bill_type = 'POI'
      |group by t.merchant_id,t.company_id
    """.stripMargin

  /**
   * Counts distinct purchasable products of types 0 or 2 per merchant and company, regardless of
   * date; used only for the width percent.
   */
  val mp_sql =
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
   * Iterates day by day, so every day in the range recomputes and rewrites the whole month
   * containing it; a range of ten days in one month writes that month's partition ten times.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(tmp => {
        // The month string becomes both the output date column and the partition value, while the
        // first and last day bound the journal scan.
        val month = DateUtil.getMonthString(tmp)
        val start_dt_of_month = DateUtil.getFirstDayOfMonth(tmp)
        val end_dt_of_month = DateUtil.getEndDayOfMonth(tmp)
        val table = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_PURCHASE_AMOUNT_ANALYSIS_MONTH}"
        // The millisecond suffix keeps view names distinct between iterations.
        val dataTempView = s"data_temp_view${System.currentTimeMillis()}"
        val mpTempView = s"mp_temp_view${System.currentTimeMillis()}"
        spark.sql(data_sql.replaceAll("#start_dt_of_month#",start_dt_of_month)
          .replaceAll("#end_dt_of_month#",end_dt_of_month)
          .replaceAll("#env#",dataSetRequest.env)).createOrReplaceTempView(dataTempView)
        spark.sql(mp_sql.replaceAll("#env#",dataSetRequest.env)).createOrReplaceTempView(mpTempView)
        // Breadth percents divide each level by the sum of all three levels, e.g. 3, 6 and 11 give
        // 3/20 = 0.15. Depth here is stock per purchased SKU: 500 units over 20 SKUs gives 25.0.
        // The left join keeps merchants missing from b, with a null width percent.
        val resultSql =
          s"""
             |select
             |  a.merchant_id,
             |  a.merchant_name,
             |  a.first_category_breadth,
             |	round( a.first_category_breadth / (a.first_category_breadth + a.second_category_breadth + a.third_category_breadth) , 2) first_category_breadth_percent,
             |	a.second_category_breadth,
             |	round( a.second_category_breadth / (a.first_category_breadth + a.second_category_breadth + a.third_category_breadth) , 2) second_category_breadth_percent,
             |	a.third_category_breadth,
             |	round( a.third_category_breadth / (a.first_category_breadth + a.second_category_breadth + a.third_category_breadth) , 2) third_category_breadth_percent,
             |	a.purchase_sku purchase_width,
             |	round(a.purchase_sku/b.sku, 2) purchase_width_percent,
             |	round(a.purchase_stock_num/a.purchase_sku, 2) purchase_depth,
             |	'#dt#',
             |	a.company_id
             |from
             |${dataTempView} a
             |left join ${mpTempView} b on a.merchant_id = b.merchant_id and a.company_id = b.company_id
           """.stripMargin
        // The '#dt#' literal is replaced with the month, not a day, so each output row carries its
        // month.
        SQLUtil.doInsertNewDirectorySQLAtomic(table,resultSql.replaceAll("#dt#",month).replaceAll("#env#",dataSetRequest.env),dataSetRequest.env,month,spark)
        //删除中间表
        SQLUtil.dropTempTable(spark, dataTempView, mpTempView)
      })
  }
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
