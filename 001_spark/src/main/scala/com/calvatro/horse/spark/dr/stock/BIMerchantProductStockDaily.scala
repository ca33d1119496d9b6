/*
 * Produces a per-day report of merchant product stock that adds each product's paid sales for that
 * day. For each day, calcAndSave fills the placeholders in three sub-queries and embeds them into
 * join_sql. stock_sql collapses the day's warehouse stock rows, sale_sql totals the day's paid
 * order items, and pre_ads_merchant_product_stock_daily_sql reads the previous day's report rows.
 * The combined query goes to SQLUtil for the day's insertion into tableName. Reading the previous
 * day lets latest_sale_date carry forward over days with no sales.
 */
package com.calvatro.horse.spark.dr.stock

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 商家商品库存表
  */
object BIMerchantProductStockDaily extends DataSetCalcTrait[Object]{

  /**
   * Target of every daily insert; SQLUtil receives it together with env and the day string.
   */
  val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_MERCHANT_PRODUCT_STOCK_DAILY}"

  /**
   * Drops the warehouse dimension: rows of the same merchant, product, company, store and channel
   * are merged, and flow quantities and amounts are summed. stock_age is both summed and averaged,
   * while turnover_age is only averaged. Descriptive columns take one arbitrary distinct non-null
   * value from collect_set. So one product stocked in two warehouses of the same store yields one
   * row whose stock_num is the sum of both.
   */
  val stock_sql:String =
    """
      |select
      |stock.merchant_id as merchant_id,
      |stock.company_id as company_id,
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
      |sum(stock.change_out_stock_num) as change_out_stock_num,
      |sum(stock.change_out_stock_amount_with_tax) as change_out_stock_amount_with_tax,
      |sum(stock.change_out_stock_amount_without_tax) as change_out_stock_amount_without_tax,
      |sum(stock.change_in_stock_num) as change_in_stock_num,
      |sum(stock.change_in_stock_amount_with_tax) as change_in_stock_amount_with_tax,
      |sum(stock.change_in_stock_amount_without_tax) as change_in_stock_amount_without_tax,
      |sum(stock.purchase_stock_num) as purchase_stock_num,
      |sum(stock.purchase_stock_amount_with_tax) as purchase_stock_amount_with_tax,
      |sum(stock.purchase_stock_amount_without_tax) as purchase_stock_amount_without_tax,
      |sum(stock.freeze_stock_num) freeze_stock_num,
      |sum(stock.freeze_stock_amount_with_tax) freeze_stock_amount_with_tax,
      |sum(stock.freeze_stock_amount_without_tax) freeze_stock_amount_without_tax,
      |sum(stock.begin_stock_num) as begin_stock_num,
      |sum(stock.begin_stock_amount_with_tax) as begin_stock_amount_with_tax,
      |sum(stock.begin_stock_amount_without_tax) as begin_stock_amount_without_tax,
      |sum(stock.stock_num) as stock_num,
      |sum(stock.stock_amount_with_tax) as stock_amount_with_tax,
      |sum(stock.stock_amount_without_tax) as stock_amount_without_tax,
      |avg(stock.turnover_age) turnover_age,
      |sum(stock.stock_age) as stock_age,
      |avg(stock.stock_age) as stock_age_avg,
      |store_id, store_name, store_code, channel_code
      |from ads.ads_merchant_product_warehouse_stock_daily stock
      |where stock.env='#env#' and stock.dt='#dt#'
      |group by stock.merchant_id,stock.merchant_product_id,stock.company_id
      |,store_id, store_name, store_code, channel_code
    """.stripMargin

  /**
   * Totals the day's paid order items (is_pay_order = 1) per merchant, product and company. The
   * inner join with dim.dim_mp on id and company drops items that have no product row.
   * latest_sale_date is simply the day being processed, so any product sold that day gets today's
   * date.
   */
  val sale_sql:String =
    """
      |select
      |t.merchant_id merchant_id,
      |t.mp_id merchant_product_id,
      |t.company_id company_id,
      |collect_set(mp.merchant_name)[0] as merchant_name,
      |collect_set(mp.chinese_name)[0] as merchant_product_name,
      |collect_set(mp.code)[0] as code,
      |collect_set(mp.bar_code)[0] as bar_code,
      |collect_set(mp.category_id)[0] as category_id,
      |collect_set(mp.category_name)[0] as category_name,
      |collect_set(mp.first_category_id)[0] as first_category_id,
      |collect_set(mp.first_category_name)[0] as first_category_name,
      |collect_set(mp.second_category_id)[0] as second_category_id,
      |collect_set(mp.second_category_name)[0] as second_category_name,
      |collect_set(mp.third_category_id)[0] as third_category_id,
      |collect_set(mp.third_category_name)[0] as third_category_name,
      |collect_set(mp.brand_id)[0] as brand_id,
      |collect_set(mp.brand_name)[0] as brand_name,
      |collect_set(mp.parent_id)[0] as parent_id,
      |collect_set(mp.purchase_price_with_tax)[0] as purchase_price_with_tax,
      |collect_set(mp.purchase_price_without_tax)[0] as purchase_price_without_tax,
      |sum(t.product_item_num) as sale_mp_num,
      |sum(t.purchase_total_amount) sale_amount_with_tax,
      |'#dt#' as latest_sale_date
      |from dwd.dwd_trade_order_item_inc t
      |join dim.dim_mp mp on t.env='#env#' and mp.env='#env#' and mp.id = t.mp_id and mp.company_id = t.company_id
      |where t.env = '#env#' and t.dt = '#dt#'
      |and t.is_pay_order = 1
      |group by t.merchant_id, t.mp_id, t.company_id
    """.stripMargin

  /**
   * Reads the report rows for the day before dt. It is used only to supply latest_sale_date for
   * products with no sales on dt.
   */
  val pre_ads_merchant_product_stock_daily_sql:String =
    """
      |select * from ads.ads_merchant_product_stock_daily where env = '#env#' and dt = '#yesterday#'
      |""".stripMargin

  /**
   * Every output row comes from stock (a), because both joins are left joins; products sold but
   * absent from stock are dropped. Sales (b) match without store_id, so each store row of a
   * product receives the same sale totals. For a product sold on day 1 but not on day 2, the day-2
   * row has no match in b, so NVL takes c.latest_sale_date, which is day 1. A null store_id never
   * matches c. The return and delivery columns and sale_amount_without_tax are constant zeros.
   */
  val join_sql:String =
    """
      |
      |select
      |COALESCE(a.merchant_id, b.merchant_id) as merchant_id,
      |COALESCE(a.merchant_product_id, b.merchant_product_id) as merchant_product_id,
      |COALESCE(a.company_id, b.company_id) as company_id,
      |COALESCE(a.first_category_id, b.first_category_id) as first_category_id,
      |COALESCE(a.first_category_name, b.first_category_name) as first_category_name,
      |COALESCE(a.brand_id, b.brand_id) as brand_id,
      |COALESCE(a.brand_name, b.brand_name) as brand_name,
      |COALESCE(a.parent_id, b.parent_id) as parent_id,
      |NVL(a.change_in_stock_num,0) as change_in_stock_num,
      |NVL(a.change_in_stock_amount_with_tax,0) as change_in_stock_amount_with_tax,
      |NVL(a.change_in_stock_amount_without_tax,0) as change_in_stock_amount_without_tax,
      |NVL(a.change_out_stock_num,0) as change_out_stock_num,
      |NVL(a.change_out_stock_amount_with_tax,0) as change_out_stock_amount_with_tax,
      |NVL(a.change_out_stock_amount_without_tax,0) as change_out_stock_amount_without_tax,
      |NVL(a.stock_num,0) as stock_num,
      |NVL(a.stock_amount_with_tax,0) as stock_amount_with_tax,
      |NVL(a.stock_amount_without_tax,0) as stock_amount_without_tax,
      |NVL(a.freeze_stock_num,0) as freeze_stock_num,
      |NVL(a.freeze_stock_amount_with_tax,0) as freeze_stock_amount_with_tax,
      |NVL(a.freeze_stock_amount_without_tax,0) as freeze_stock_amount_without_tax,
      |a.stock_age as stock_age,
      |NVL(b.latest_sale_date,c.latest_sale_date) as latest_sale_date,
      |NVL(b.sale_mp_num,0) as sale_mp_num,
      |NVL(b.sale_amount_with_tax,0) as sale_amount_with_tax,
      |0 as sale_amount_without_tax,
      |0 as return_num,
      |0 as return_amount_with_tax,
      |0 as return_amount_without_tax,
      |0 as actual_delivery_num,
      |0 as actual_delivery_amount_with_tax,
      |0 as actual_delivery_amount_without_tax,
      |COALESCE(a.merchant_name, b.merchant_name) as merchant_name,
      |COALESCE(a.merchant_product_name, b.merchant_product_name) as merchant_product_name,
      |COALESCE(a.code, b.code) as code,
      |COALESCE(a.bar_code, b.bar_code) as bar_code,
      |COALESCE(a.category_id, b.category_id) as category_id,
      |COALESCE(a.category_name, b.category_name) as category_name,
      |COALESCE(a.second_category_id, b.second_category_id) as second_category_id,
      |COALESCE(a.second_category_name, b.second_category_name) as second_category_name,
      |COALESCE(a.third_category_id, b.third_category_id) as third_category_id,
      |COALESCE(a.third_category_name, b.third_category_name) as third_category_name,
      |NVL(a.purchase_stock_num,0) as purchase_stock_num,
      |NVL(a.begin_stock_num,0) as begin_stock_num,
      |NVL(a.begin_stock_amount_with_tax,0) begin_stock_amount_with_tax,
      |NVL(a.begin_stock_amount_without_tax,0) begin_stock_amount_without_tax,
      |a.stock_age_avg as stock_age_avg,
      |'#dt#' as data_dt,
      |a.store_id, a.store_name, a.store_code, a.channel_code
      |from (#stock_sql#) a
      |left join (#sale_sql#) b
      |on a.merchant_id = b.merchant_id and a.merchant_product_id = b.merchant_product_id and a.company_id = b.company_id
      |left join (#preStoctSql#) c
      |on c.merchant_id = a.merchant_id and a.merchant_product_id = c.merchant_product_id and a.company_id = c.company_id and a.store_id = c.store_id
    """.stripMargin

  /**
   * Days are processed one after another with a single Spark session. Each day builds its own
   * query strings, so no placeholder value leaks from one day to the next.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // getDaysBefore takes a java.util.Date, so the Joda day is converted through its millis. Its
      // string must match the dt values in the report table; otherwise c finds nothing and
      // latest_sale_date is set only on days with sales.
      val yesterdayDt = DateUtil.getDaysBefore(new java.util.Date(day.getMillis), 1)
      val newStockSql = stock_sql.replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#dt#", dt)
      val newSaleSql = sale_sql.replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#dt#", dt)
      val preStoctSql = pre_ads_merchant_product_stock_daily_sql.replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#yesterday#", yesterdayDt)
      // The sub-queries already have #env# and #dt# resolved before embedding, so the later #dt#
      // pass only touches join_sql's own data_dt. replaceAll treats the replacement as a regex
      // replacement string, so a $ or backslash in the embedded SQL would be interpreted rather
      // than copied.
      val newJoinSql = join_sql.replaceAll("#stock_sql#",newStockSql).replaceAll("#sale_sql#",newSaleSql).replaceAll("#dt#", dt).replaceAll("#preStoctSql#", preStoctSql)
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, newJoinSql, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * EnvUtil.convert supplies env, startDate and endDate, which calcAndSave parses into the day
   * range.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
