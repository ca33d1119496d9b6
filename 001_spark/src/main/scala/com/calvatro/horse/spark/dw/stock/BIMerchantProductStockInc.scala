/*
 * Builds a daily stock snapshot for each warehouse and product. For each day in the requested
 * range, it totals that day's stock records and full-joins them onto the rows stored for the
 * previous day. From that join it derives the running stock quantity and amounts, stock age, and
 * the last inbound date and quantity. The three SQL strings are composed into one query, and
 * calcAndSave fills its #env#, #dt# and #yesterdayDt# placeholders per day. The query result
 * becomes a temporary view, which is selected into tableName through SQLUtil and then dropped.
 */
package com.calvatro.horse.spark.dw.stock

import java.util.Date

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * BI商品库存表 每日计算当天 天全部更新
  */
object BIMerchantProductStockInc extends DataSetCalcTrait[Object] {
  /**
   * Destination table for each day's result, written once per dt by calcAndSave.
   */
  val tableName = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_STOCK_MP_STOCK_INC}"

  /**
    * 计算当天的库存流水表
    */
  val calc_mp_dt_stock_sql: String =
    """
        |select
        |collect_set(stock.company_id)[0] as company_id,
        |collect_set(stock.merchant_id)[0] as merchant_id,
        |stock.merchant_product_id as merchant_product_id,
        |collect_set(stock.merchant_product_name)[0] as merchant_product_name,
        |stock.warehouse_id as warehouse_id,
        |collect_set(stock.category_id)[0] as category_id,
        |collect_set(stock.category_name)[0] as category_name,
        |collect_set(stock.first_category_id)[0] as first_category_id,
        |collect_set(stock.first_category_name)[0] as first_category_name,
        |collect_set(stock.brand_id)[0] as brand_id,
        |collect_set(stock.brand_name)[0] as brand_name,
        |collect_set(stock.parent_id)[0] as parent_id,
        |collect_set(stock.purchase_price_with_tax)[0] as purchase_price_with_tax,
        |collect_set(stock.purchase_price_without_tax)[0] as purchase_price_without_tax,
        |sum(stock.change_stock_num) as change_stock_num,
        |sum(stock.change_stock_amount_with_tax) as change_stock_amount_with_tax,
        |sum(stock.change_stock_amount_without_tax) as change_stock_amount_without_tax,
        |sum(if(stock.process_type in(3,5),stock.stock_num,0)) as change_out_stock_num,
        |sum(if(stock.process_type=4,stock.stock_num,0)) as change_in_stock_num,
        |sum(if(bill_type=5,if(stock.process_type=4,stock.stock_num,0),0)) as purchase_stock_num
        |from dwd.dwd_stock_record_inc stock
        |
        |where stock.env='#env#' and stock.dt='#dt#' and stock.store_id = -1
        |group by stock.warehouse_id,stock.merchant_product_id
      """.stripMargin

  /**
   * Loads the rows stored under #yesterdayDt# for the same env from dwd.dwd_stock_mp_stock_inc.
   * Their stock and last-inbound columns are the starting point for today's figures.
   */
  val get_pre_dt_stock_sql =
    """
      |select
      |company_id,
      |merchant_id,
      |merchant_product_id,
      |merchant_product_name,
      |warehouse_id,
      |category_id,
      |category_name,
      |first_category_id,
      |first_category_name,
      |brand_id,
      |brand_name,
      |parent_id,
      |purchase_price_with_tax,
      |purchase_price_without_tax,
      |stock_num,
      |stock_amount_with_tax,
      |stock_amount_without_tax,
      |last_change_in_stock_dt,
      |last_change_in_stock_num,
      |stock_age
      |from dwd.dwd_stock_mp_stock_inc
      |where env='#env#' and dt='#yesterdayDt#'
    """.stripMargin

  /**
   * The full join keeps products seen only yesterday, carrying their stock forward, and products
   * seen only today, starting from zero. Rows match only when all six keys are equal; a null
   * merchant id counts as -99, and null category or brand ids count as equal to each other.
   */
  val stockSql =
    // Side a comes from calc_mp_dt_stock_sql. It keeps today's rows with store_id -1, groups them
    // by warehouse and product, and sums the changes. process_type 4 counts as inbound and 3 or 5
    // as outbound, and collect_set(...)[0] picks one of the distinct descriptive values. For
    // stock_age with no inbound today, outbound 10, the last inbound of 50 units five days ago and
    // a previous age of 3, the result is 10*5/50+3 = 4. A product absent today has null change
    // columns, so its conditions fail and its age becomes the previous age plus 1.
    s"""
      |select
      |COALESCE(a.company_id,b.company_id) as company_id,
      |COALESCE(a.merchant_id,b.merchant_id) as merchant_id,
      |COALESCE(a.merchant_product_id,b.merchant_product_id) as merchant_product_id,
      |COALESCE(a.merchant_product_name,b.merchant_product_name) as merchant_product_name,
      |COALESCE(a.warehouse_id,b.warehouse_id) as warehouse_id,
      |COALESCE(a.first_category_id,b.first_category_id) as first_category_id,
      |COALESCE(a.first_category_name,b.first_category_name) as first_category_name,
      |COALESCE(a.brand_id,b.brand_id) as brand_id,
      |COALESCE(a.brand_name,b.brand_name) as brand_name,
      |COALESCE(a.parent_id,b.parent_id) as parent_id,
      |COALESCE(a.purchase_price_with_tax,b.purchase_price_with_tax) as purchase_price_with_tax,
      |COALESCE(a.purchase_price_without_tax,b.purchase_price_without_tax) as purchase_price_without_tax,
      |NVL(a.change_stock_num,0)+NVL(b.stock_num,0) as stock_num,
      |NVL(a.change_stock_amount_with_tax,0)+NVL(b.stock_amount_with_tax,0) as stock_amount_with_tax,
      |NVL(a.change_stock_amount_without_tax,0)+NVL(b.stock_amount_without_tax,0) as stock_amount_without_tax,
      |NVL(a.change_stock_num,0) change_stock_num,a.change_out_stock_num,a.change_in_stock_num,a.purchase_stock_num,
      |(NVL(a.change_stock_num,0)+NVL(b.stock_num,0))/a.change_out_stock_num turnover_age,
      |COALESCE(a.category_id,b.category_id) as category_id,
      |COALESCE(a.category_name,b.category_name) as category_name,
      |if(a.change_in_stock_num > 0,if(a.change_out_stock_num > 0 , 0.0 ,1.0) , if(a.change_out_stock_num > 0 ,a.change_out_stock_num * datediff('#dt#',NVL(b.last_change_in_stock_dt,'#dt#')) /  b.last_change_in_stock_num + NVL(b.stock_age,0) , NVL(b.stock_age,0) + 1 )) as stock_age,
      |if(a.change_in_stock_num > 0,'#dt#',b.last_change_in_stock_dt) as last_change_in_stock_dt,
      |if(a.change_in_stock_num > 0,a.change_in_stock_num,b.last_change_in_stock_num) as last_change_in_stock_num
      |from
      |(${calc_mp_dt_stock_sql}) a
      |full join
      |(${get_pre_dt_stock_sql}) b
      |on a.company_id=b.company_id and COALESCE(a.merchant_id,-99)=COALESCE(b.merchant_id,-99) and a.merchant_product_id=b.merchant_product_id
      |and a.warehouse_id=b.warehouse_id and a.category_id<=>b.category_id and a.brand_id<=>b.brand_id
    """.stripMargin

  /**
    * 按天合并当天库存变动与前一天库存,计算商品库存并写入结果表
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session serves every day in the loop.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Each iteration reads the snapshot stored for the day before, so a day's stock is correct
    // only if its predecessor has already been written.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // The previous day's date string is what replaces #yesterdayDt# in get_pre_dt_stock_sql.
      val yesterdayDt = DateUtil.getDaysBefore(new Date(day.getMillis), 1)
      // The millisecond suffix gives each iteration a new view name, because createTempView fails
      // when the name is already registered.
      val stockTempView = "bi_merchant_product_stock_inc_stock_temp_view" + System.currentTimeMillis()
      // replaceAll swaps every occurrence, which matters because #dt# also appears inside the
      // stock_age and last_change_in_stock_dt expressions.
      spark.sql(stockSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#yesterdayDt#", yesterdayDt)).createTempView(stockTempView)

      // The select turns a null merchant_id into -99. The purchase price totals are the unit price
      // times stock_num, for example 2.5 * 80 = 200.
      val resultSql =
        s"""
            |select
            |a.company_id as company_id,
            |COALESCE(a.merchant_id,-99) as merchant_id,
            |a.warehouse_id as warehouse_id,
            |a.merchant_product_id as merchant_product_id,
            |a.merchant_product_name as merchant_product_name,
            |a.first_category_id as first_category_id,
            |a.first_category_name as first_category_name,
            |a.brand_id as brand_id,
            |a.brand_name as brand_name,
            |a.parent_id as parent_id,
            |a.purchase_price_with_tax,
            |a.purchase_price_without_tax,
            |a.purchase_price_with_tax * a.stock_num as purchase_price_with_tax_total,
            |a.purchase_price_without_tax * a.stock_num as purchase_price_without_tax_total,
            |a.stock_num,
            |a.stock_amount_with_tax,
            |a.stock_amount_without_tax,
            |a.stock_age,
            |a.change_stock_num,a.change_out_stock_num,a.change_in_stock_num,a.purchase_stock_num,a.category_id,a.category_name,
            |a.last_change_in_stock_dt,a.last_change_in_stock_num
            |from
            |${stockTempView} a
          """.stripMargin
      // Writes the day's resultSql output into tableName for this env and dt.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql, dataSetRequest.env, dt, spark)

      // Dropping the view after the write keeps one view per day from piling up across the loop.
      SQLUtil.dropTempTable(spark, stockTempView)
    })
  }

  /**
    * 读取数据表的数据为DS(后面如许需要用到ＤＳ的开发的话）
    */
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Parses the command-line arguments into a request and runs the whole date range.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)

  }
}
