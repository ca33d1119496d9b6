/*
 * Builds a monthly table comparing each merchant product's share of purchases with its share of
 * sales. For each month, calcAndSave registers three temporary views: merchant month totals,
 * per-product month sums divided by those totals, and first-day begin stock with last-day stock. A
 * final query left-joins the product sums to the stock view and writes the rows under the month
 * string through SQLUtil.doInsertNewDirectorySQLAtomic. The second query names the first view and
 * the final query names the other two, so these spark.sql calls must keep their order.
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
object BIPurchaseMatchAnalysisMonth extends DataSetCalcTrait[Object] {

  //每日采购数据汇总
  val total_purchase_stock_num_sql =
    """
      |select
      |company_id,
      |merchant_id,
      |sum(purchase_stock_num) as total_purchase_stock_num,
      |sum(sale_mp_num) as total_sale_num
      |from ads.ads_merchant_product_stock_daily
      |where dt >= '#start_dt_of_month#' and dt <= '#end_dt_of_month#' and env='#env#' and store_id = -1
      |group by company_id,merchant_id
    """.stripMargin

  /**
   * Rolls the month's daily rows up to one row per company, merchant and product; the descriptive
   * columns use first(), which takes one day's value in no fixed order. For example, product sums
   * of 100 purchased and 30 sold against merchant totals of 400 and 200 give 0.25, 0.15 and a diff
   * of 0.10. A row whose merchant finds no total gets null shares, which nvl counts as 0 in the
   * diff.
   */
  val period_mp_union_sql =
    s"""
       |select
       |stock.merchant_id,
       |first(stock.merchant_name) merchant_name,
       |first(stock.first_category_id) first_category_id,
       |first(stock.first_category_name) first_category_name,
       |first(stock.second_category_id) second_category_id,
       |first(stock.second_category_name) second_category_name,
       |first(stock.third_category_id) third_category_id,
       |first(stock.third_category_name) third_category_name,
       |first(stock.category_id) category_id,
       |first(stock.category_name) category_name,
       |stock.merchant_product_id,
       |first(stock.merchant_product_name) merchant_product_name,
       |first(stock.code) code,
       |first(stock.bar_code) bar_code,
       |sum(stock.purchase_stock_num) purchase_stock_num,
       |sum(stock.sale_mp_num) sale_mp_num,
       |round(sum(stock.purchase_stock_num) / first(pd.total_purchase_stock_num), 2)  as purchase_percent,
       |round(sum(stock.sale_mp_num) / first(pd.total_sale_num), 2) as sale_percent,
       |round(nvl(round(sum(stock.purchase_stock_num) / first(pd.total_purchase_stock_num), 2),0) - nvl(round(sum(stock.sale_mp_num) / first(pd.total_sale_num), 2), 0),2) as purchase_sale_diff,
       |'#dt#',
       |stock.company_id
       |from ads.ads_merchant_product_stock_daily stock
       |left join #purchaseDataView# pd on stock.company_id = pd.company_id and stock.merchant_id = pd.merchant_id
       |where  stock.dt >= '#start_dt_of_month#' and stock.dt <='#end_dt_of_month#' and stock.env='#env#' and stock.store_id = -1
       |group by stock.merchant_id,stock.merchant_product_id,stock.company_id
     """.stripMargin

  /**
   * Only products with a row on the first day of the month appear here. Other products get a null
   * begin_stock_num and stock_num from the final left join. stock_num is that of the month's last
   * day, null until its row is written.
   */
  val period_begin_end_stock_num_sql =
    """
      |select
      |a.merchant_id,
      |a.merchant_product_id,
      |a.company_id,
      |a.begin_stock_num,
      |b.stock_num
      |from (
      |select merchant_id,merchant_product_id,begin_stock_num,company_id
      |from ads.ads_merchant_product_stock_daily
      |where dt = '#start_dt_of_month#' and env='#env#' and store_id = -1
      |) a
      |left join
      |(
      |select merchant_id,merchant_product_id,stock_num,company_id
      |from ads.ads_merchant_product_stock_daily
      |where dt = '#end_dt_of_month#' and env='#env#' and store_id = -1
      |) b on a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.merchant_product_id = b.merchant_product_id
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Steps one month at a time; tmp lies inside each month, and the month string and its first
    // and last day strings are derived from it.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.months(1)).foreach(tmp => {
      val month = DateUtil.getMonthString(tmp)
      val start_dt_of_month = DateUtil.getFirstDayOfMonth(tmp)
      val end_dt_of_month = DateUtil.getEndDayOfMonth(tmp)

      val table = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_PURCHASE_MATCH_ANALYSIS_MONTH
      // Timestamp suffixes give each month's views distinct names from the previous month's; each
      // name makes its own currentTimeMillis call.
      val period_mp_union_tmp_view = "period_mp_union_tmp_view" + System.currentTimeMillis()
      val period_begin_end_stock_num_tmp_view= "period_begin_end_stock_num_tmp_view" + System.currentTimeMillis()
      val purchaseDataView = "purchaseDataView" + System.currentTimeMillis()
      val saleNumDataView = "saleNumDataView" + System.currentTimeMillis()
      //每日采购数据视图
      spark.sql(total_purchase_stock_num_sql.replaceAll("#start_dt_of_month#",start_dt_of_month).replaceAll("#end_dt_of_month#",end_dt_of_month).replaceAll("#env#", dataSetRequest.env)).createOrReplaceTempView(purchaseDataView)

      // The #purchaseDataView# placeholder becomes the view name registered just above, so that
      // view has to exist before this query runs.
      spark.sql(period_mp_union_sql.replaceAll("#dt#", month).replaceAll("#start_dt_of_month#",start_dt_of_month).replaceAll("#end_dt_of_month#",end_dt_of_month)
        .replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#purchaseDataView#",purchaseDataView)  ).createOrReplaceTempView(period_mp_union_tmp_view)

      // This result does not depend on the other views and only needs to be registered before
      // resultSql runs.
      spark.sql(period_begin_end_stock_num_sql.replaceAll("#dt#", month).replaceAll("#start_dt_of_month#", start_dt_of_month).replaceAll("#end_dt_of_month#", end_dt_of_month)
        .replaceAll("#env#", dataSetRequest.env))
        .createOrReplaceTempView(period_begin_end_stock_num_tmp_view)


      // Keeps every product from the month rollup and takes begin_stock_num and stock_num from the
      // stock view. The unaliased '#dt#' literal becomes the month string.
      val resultSql =
        s"""
             |select
             |a.merchant_id,
             |a.merchant_name,
             |a.first_category_id,
             |a.first_category_name,
             |a.second_category_id,
             |a.second_category_name,
             |a.third_category_id,
             |a.third_category_name,
             |a.category_id,
             |a.category_name,
             |a.merchant_product_id,
             |a.merchant_product_name,
             |a.code,
             |a.bar_code,
             |a.purchase_stock_num,
             |a.sale_mp_num,
             |a.purchase_percent,
             |a.sale_percent,
             |a.purchase_sale_diff,
             |b.begin_stock_num,
             |b.stock_num,
             |'#dt#',
             |a.company_id
             |from
             |${period_mp_union_tmp_view}  a
             |left join ${period_begin_end_stock_num_tmp_view} b
             | on a.merchant_id = b.merchant_id and a.merchant_product_id = b.merchant_product_id and a.company_id = b.company_id
           """.stripMargin

      // The month string is used twice: it replaces #dt# inside the query and is passed as the dt
      // argument, so each month is written under its own value.
      SQLUtil.doInsertNewDirectorySQLAtomic(table, resultSql.replaceAll("#dt#", month), dataSetRequest.env, month, spark)

    })

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * EnvUtil.convert turns the command-line arguments into the request whose start and end dates
   * select the months that calcAndSave processes.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest)
  }
}
