/*
 * Builds a daily stock snapshot per warehouse and merchant product by rolling the previous day's
 * snapshot forward with that day's stock change records, using Spark SQL. calcAndSave walks the
 * requested date range one day at a time. For each day it fills the placeholders in three SQL
 * templates, runs the combined query and writes the result as that day's partition. The query
 * aggregates the day's records from dwd.dwd_stock_record_inc and full-joins them with the prior
 * day's rows from ads.ads_merchant_product_warehouse_stock_daily. So each day's opening stock
 * depends on the previous day's partition already being present.
 */
package com.calvatro.horse.spark.dr.stock

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.common.{DateUtil, SparkSessionBuilder}
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * 库存表每日快照
 */
object BIMerchantProductWarehouseStockDaily extends DataSetCalcTrait[Object] {

  /**
   * Fully qualified target table, database plus table name from the shared constants. Each day's
   * result is written into it, partitioned by env and dt.
   */
  val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_MERCHANT_PRODUCT_WAREHOUSE_STOCK_DAILY}"

  /**
   * Collapses one day's change records into one row per warehouse, product, store fields, channel
   * and company_id. Descriptive columns take element 0 of collect_set, so if a group holds several
   * distinct values, which one is kept is not fixed by the query. process_type 3 or 5 counts as
   * stock out and 4 as stock in. Purchase columns also require bill_type 'POI'. Amounts are summed
   * row by row as stock_num times price. For example, two type-4 rows of 10 and 5 at a price of
   * 2.0 give change_in_stock_num 15 and change_in_stock_amount_with_tax 30.
   */
  val calc_mp_dt_stock_sql =
    """
      |select
      |collect_set(stock.company_id)[0] as company_id,
      |collect_set(stock.merchant_id)[0] as merchant_id,
      |stock.warehouse_id as warehouse_id,
      |stock.merchant_product_id as merchant_product_id,
      |collect_set(stock.merchant_name)[0] as merchant_name,
      |collect_set(stock.merchant_product_name)[0] as merchant_product_name,
      |collect_set(stock.code)[0] as code,
      |collect_set(stock.bar_code)[0] as bar_code,
      |collect_set(stock.category_id)[0] as category_id,
      |collect_set(stock.category_name)[0] as category_name,
      |collect_set(stock.first_category_id)[0] as first_category_id,
      |collect_set(stock.first_category_name)[0] as first_category_name,
      |collect_set(stock.second_category_id)[0] as second_category_id,
      |collect_set(stock.second_category_name)[0] as second_category_name,
      |collect_set(stock.third_category_id)[0] as third_category_id,
      |collect_set(stock.third_category_name)[0] as third_category_name,
      |collect_set(stock.brand_id)[0] as brand_id,
      |collect_set(stock.brand_name)[0] as brand_name,
      |collect_set(stock.parent_id)[0] as parent_id,
      |collect_set(stock.purchase_price_with_tax)[0] as purchase_price_with_tax,
      |collect_set(stock.purchase_price_without_tax)[0] as purchase_price_without_tax,
      |sum(stock.change_stock_num) as change_stock_num,
      |sum(stock.change_stock_amount_with_tax) as change_stock_amount_with_tax,
      |sum(stock.change_stock_amount_without_tax) as change_stock_amount_without_tax,
      |sum(if(stock.process_type in(3,5),stock.stock_num,0)) as change_out_stock_num,
      |sum(if(stock.process_type in(3,5),stock.stock_num*stock.purchase_price_with_tax,0)) as change_out_stock_amount_with_tax,
      |sum(if(stock.process_type in(3,5),stock.stock_num*stock.purchase_price_without_tax,0)) as change_out_stock_amount_without_tax,
      |sum(if(stock.process_type=4,stock.stock_num,0)) as change_in_stock_num,
      |sum(if(stock.process_type=4,stock.stock_num*stock.purchase_price_with_tax,0)) as change_in_stock_amount_with_tax,
      |sum(if(stock.process_type=4,stock.stock_num*stock.purchase_price_without_tax,0)) as change_in_stock_amount_without_tax,
      |sum(if(bill_type='POI',if(stock.process_type=4,stock.stock_num,0),0)) as purchase_stock_num,
      |sum(if(bill_type='POI',if(stock.process_type=4,stock.stock_num*stock.purchase_price_with_tax,0),0)) as purchase_stock_amount_with_tax,
      |sum(if(bill_type='POI',if(stock.process_type=4,stock.stock_num*stock.purchase_price_without_tax,0),0)) as purchase_stock_amount_without_tax,
      |sum(stock.freeze_stock_num) freeze_stock_num,
      |sum(stock.freeze_stock_amount_with_tax) freeze_stock_amount_with_tax,
      |sum(stock.freeze_stock_amount_without_tax) freeze_stock_amount_without_tax,
      |stock.store_id, stock.store_name, stock.store_code, stock.channel_code
      |from dwd.dwd_stock_record_inc stock
      |where stock.env='#env#' and stock.dt='#dt#'
      |group by stock.warehouse_id,stock.merchant_product_id
      |, store_id, store_name, store_code, channel_code,company_id
    """.stripMargin

  /**
   * Reads the previous day's closing rows, selected by #yesterdayDt#. Their stock_num and amounts
   * become today's begin_* values. Their stock_age, turnover_age and last-stock-in fields feed the
   * ageing formulas. If that partition is empty, every product opens at zero stock with zero age
   * history.
   */
  val get_pre_dt_stock_sql =
    """
      |select
      |company_id,
      |merchant_id,
      |warehouse_id,
      |merchant_product_id,
      |merchant_name,
      |merchant_product_name,
      |code,
      |bar_code,
      |category_id,
      |category_name,
      |first_category_id,
      |first_category_name,
      |second_category_id,
      |second_category_name,
      |third_category_id,
      |third_category_name,
      |brand_id,
      |brand_name,
      |parent_id,
      |purchase_price_with_tax,
      |purchase_price_without_tax,
      |stock_num,
      |stock_amount_with_tax,
      |stock_amount_without_tax,
      |turnover_age,
      |store_id, store_name, store_code, channel_code,stock_age,last_change_in_stock_dt,last_change_in_stock_num
      |from ads.ads_merchant_product_warehouse_stock_daily
      |where env='#env#' and dt='#yesterdayDt#'
    """.stripMargin

  /**
   * Full join of today's changes (a) with yesterday's snapshot (b). A product with no record today
   * carries yesterday's stock forward with zero changes. A new product starts from zero. SQL
   * equality never matches NULL, so category_id, brand_id and store_id are joined with the
   * null-safe <=> operator to keep one row when both sides are NULL.
   */
  val stockSql =
    """
      |select
      |COALESCE(a.company_id,b.company_id) as company_id,
      |COALESCE(a.merchant_id,b.merchant_id) as merchant_id,
      |COALESCE(a.warehouse_id,b.warehouse_id) as warehouse_id,
      |COALESCE(a.merchant_name,b.merchant_name) as merchant_name,
      |COALESCE(a.merchant_product_id,b.merchant_product_id) as merchant_product_id,
      |COALESCE(a.merchant_product_name,b.merchant_product_name) as merchant_product_name,
      |COALESCE(a.code,b.code) as code,
      |COALESCE(a.bar_code,b.bar_code) as bar_code,
      |COALESCE(a.category_id,b.category_id) as category_id,
      |COALESCE(a.category_name,b.category_name) as category_name,
      |COALESCE(a.first_category_id,b.first_category_id) as first_category_id,
      |COALESCE(a.first_category_name,b.first_category_name) as first_category_name,
      |COALESCE(a.second_category_id,b.second_category_id) as second_category_id,
      |COALESCE(a.second_category_name,b.second_category_name) as second_category_name,
      |COALESCE(a.third_category_id,b.third_category_id) as third_category_id,
      |COALESCE(a.third_category_name,b.third_category_name) as third_category_name,
      |COALESCE(a.brand_id,b.brand_id) as brand_id,
      |COALESCE(a.brand_name,b.brand_name) as brand_name,
      |COALESCE(a.parent_id,b.parent_id) as parent_id,
      |COALESCE(a.purchase_price_with_tax,b.purchase_price_with_tax) as purchase_price_with_tax,
      |COALESCE(a.purchase_price_without_tax,b.purchase_price_without_tax) as purchase_price_without_tax,
      |NVL(a.change_stock_num,0) change_stock_num,
      |NVL(a.change_stock_amount_with_tax,0) change_stock_amount_with_tax,
      |NVL(a.change_stock_amount_without_tax,0) change_stock_amount_without_tax,
      |NVL(a.change_out_stock_num,0) change_out_stock_num,
      |NVL(a.change_out_stock_amount_with_tax,0) change_out_stock_amount_with_tax,
      |NVL(a.change_out_stock_amount_without_tax,0) change_out_stock_amount_without_tax,
      |NVL(a.change_in_stock_num,0) change_in_stock_num,
      |NVL(a.change_in_stock_amount_with_tax,0) change_in_stock_amount_with_tax,
      |NVL(a.change_in_stock_amount_without_tax,0) change_in_stock_amount_without_tax,
      |NVL(a.purchase_stock_num,0) purchase_stock_num,
      |NVL(a.purchase_stock_amount_with_tax,0) purchase_stock_amount_with_tax,
      |NVL(a.purchase_stock_amount_without_tax,0) purchase_stock_amount_without_tax,
      |NVL(a.freeze_stock_num,0) freeze_stock_num,
      |NVL(a.freeze_stock_amount_with_tax,0) freeze_stock_amount_with_tax,
      |NVL(a.freeze_stock_amount_without_tax,0) freeze_stock_amount_without_tax,
      |NVL(b.stock_num,0) begin_stock_num,
      |NVL(b.stock_amount_with_tax,0) begin_stock_amount_with_tax,
      |NVL(b.stock_amount_without_tax,0) begin_stock_amount_without_tax,
      |NVL(a.change_stock_num,0)+NVL(b.stock_num,0) as stock_num,
      |NVL(a.change_stock_amount_with_tax,0)+NVL(b.stock_amount_with_tax,0) as stock_amount_with_tax,
      |NVL(a.change_stock_amount_without_tax,0)+NVL(b.stock_amount_without_tax,0) as stock_amount_without_tax,
      |if(NVL(a.change_out_stock_num,0)=0,NVL(b.turnover_age,0),(NVL(a.change_stock_num,0)+NVL(b.stock_num,0))/a.change_out_stock_num) turnover_age,
      |if(a.change_in_stock_num > 0,if(a.change_out_stock_num > 0 , 0.0 ,1.0) , if(a.change_out_stock_num > 0 ,a.change_out_stock_num * datediff('#dt#',NVL(b.last_change_in_stock_dt,'#dt#')) /  b.last_change_in_stock_num + NVL(b.stock_age,0) , NVL(b.stock_age,0) + 1 )) as stock_age,
      |null  as stock_age_avg,
      |NVL(a.store_id,b.store_id) as store_id , NVL(a.store_name,b.store_name) as store_name, NVL(a.store_code,b.store_code) as store_code , NVL(a.channel_code,b.channel_code) as channel_code,
      |if(a.change_in_stock_num > 0,'#dt#',b.last_change_in_stock_dt) as last_change_in_stock_dt,
      |if(a.change_in_stock_num > 0,a.change_in_stock_num,b.last_change_in_stock_num) as last_change_in_stock_num
      |from
      |(#calc_mp_dt_stock_sql#) a
      |full join
      |(#get_pre_dt_stock_sql#) b
      |on a.company_id=b.company_id and a.merchant_id=b.merchant_id and a.merchant_product_id=b.merchant_product_id
      |and a.warehouse_id=b.warehouse_id and a.category_id<=>b.category_id and a.brand_id<=>b.brand_id
      |and a.store_id <=> b.store_id
    """.stripMargin


  /**
   * Runs the snapshot for every day from startDate to endDate. Days are written one after another,
   * so a later day's query runs only after the earlier day's insert call has returned.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session, named after this object, is shared by all days in the range.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    //历史数据要按天跑，每天一个分区
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      // Formatted day used both to filter today's records and as the partition value written. It
      // is also the reference date in the stock_age datediff.
      val dt = DateUtil.getDateDayString(day)
      // Previous day's partition key. It must match the dt format stored in the snapshot table, or
      // side b of the join finds nothing and all stock restarts from zero.
      val yesterdayDt = DateUtil.getDaysBefore(day.toDate, 1)

      // The two subqueries are substituted first so that their own #env# and #dt# placeholders are
      // filled by the later replacements. Reordering these calls would leave literal placeholders
      // in the SQL. Stock is begin plus change, for example 100 plus -20 gives 80. When there is
      // stock out, turnover_age is closing stock divided by the out quantity, so 80 / 20 = 4.
      // Otherwise it carries over the previous value. stock_age resets to 0.0 when a day has both
      // stock in and stock out, and to 1.0 when it has stock in only. With stock out only, it adds
      // out quantity × days since the last stock in ÷ that stock-in quantity. For example, 10 out,
      // 5 days after an intake of 50, on a prior age of 3 gives 10 × 5 / 50 + 3 = 4. With no
      // record that day, the comparisons are NULL, so the age becomes prior + 1 and the last
      // stock-in date and quantity carry over.
      val newStockDF = spark.sql(stockSql
        .replaceAll("#calc_mp_dt_stock_sql#", calc_mp_dt_stock_sql)
        .replaceAll("#get_pre_dt_stock_sql#", get_pre_dt_stock_sql)
        .replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#dt#", dt)
        .replaceAll("#yesterdayDt#", yesterdayDt))

      // Stores the day's result under the request's env and this dt before the next day is
      // computed.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, newStockDF, dataSetRequest.env, dt, spark)
    }
  }
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Command-line entry point. The arguments are converted into a request that supplies env,
   * startDate and endDate.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
