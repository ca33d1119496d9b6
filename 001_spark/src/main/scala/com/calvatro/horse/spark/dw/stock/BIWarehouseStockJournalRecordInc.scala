/*
 * Builds a daily stock-journal table from warehouse stock movements and writes it to the DWD table
 * in tableName. For each day in the request, calcAndSave fills the env and dt placeholders in two
 * SQL templates, runs both, unions the results and writes them under that env and day. The first
 * query gives one row per journal record with store_id -1. The second repeats the record once for
 * each store linked to its warehouse. The union matches columns by position, so both select lists
 * must keep the same columns in the same order.
 */
package com.calvatro.horse.spark.dw.stock

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 *       im_warehouse_stock_journal_record 增量
 */
object BIWarehouseStockJournalRecordInc extends DataSetCalcTrait[Object] {

  /**
   * Target table, built from shared database and table-name constants; every day's result is
   * written here.
   */
  val tableName = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_STOCK_RECORD_INC}"

  /**
   * Warehouse-level rows come from an inner join to dim_mp restricted to channel_code '-1', so
   * journal records with no matching product for the company are dropped. Type 4 adds stock, types
   * 3 and 5 subtract it, type 1 counts as frozen, and any other type gives zeros. For example,
   * stock_num 10, a tax price of 2.5 and type 3 give change_stock_num -10 and
   * change_stock_amount_with_tax -25. A missing price counts as 0.
   */
  val calcSql =
    s"""
      |select
      |t.warehouse_id,t.warehouse_name,t.warehouse_code,t.process_type,t.bill_type,t.bill_code,
      |t.merchant_id,t.merchant_product_id,t.im_warehouse_real_stock_id,t.company_id,mp.merchant_code as merchant_code,mp.merchant_name as merchant_name,
      |mp.chinese_name merchant_product_name,mp.code code,mp.bar_code bar_code,
      |mp.category_id,mp.category_name,mp.first_category_id, mp.first_category_name,mp.second_category_id,mp.second_category_name,mp.third_category_id,mp.third_category_name,
      |mp.brand_id, mp.brand_name, mp.parent_id,
      |NVL(mp.purchase_price_with_tax,0) purchase_price_with_tax,
      |NVL(mp.purchase_price_without_tax,0) purchase_price_without_tax,
      |t.stock_num stock_num,
      |case
      |when t.process_type = 4 then t.stock_num
      |when t.process_type in(3,5) then -1*t.stock_num
      |else 0
      |end as change_stock_num,
      |case
      |when t.process_type = 4 then t.stock_num*NVL(mp.purchase_price_with_tax,0)
      |when t.process_type in(3,5) then -1*t.stock_num*NVL(mp.purchase_price_with_tax,0)
      |else 0
      |end as change_stock_amount_with_tax,
      |case
      |when t.process_type = 4 then t.stock_num*NVL(mp.purchase_price_without_tax,0)
      |when t.process_type in(3,5) then -1*t.stock_num*NVL(mp.purchase_price_without_tax,0)
      |else 0
      |end as change_stock_amount_without_tax,
      |if(t.process_type = 1,t.stock_num,0) as freeze_stock_num,
      |if(t.process_type = 1,t.stock_num*NVL(mp.purchase_price_with_tax,0),0) freeze_stock_amount_with_tax,
      |if(t.process_type = 1,t.stock_num*NVL(mp.purchase_price_without_tax,0),0) freeze_stock_amount_without_tax,
      |-1 as store_id, null as store_name, null as store_code, null as channel_code
      |
      |from ods.ods_product_im_warehouse_stock_journal_record_inc t
      |join dim.dim_mp mp on  mp.env='#env#' and mp.channel_code = '-1' and t.merchant_product_id = mp.id and t.company_id = mp.company_id
      |where t.env='#env#' and t.dt = '#dt#'
    """.stripMargin

  /**
   * Store-level rows use the same measures as calcSql. The filter on store.store_id makes the
   * store join act as an inner join, so only warehouses linked to a store appear, once per linked
   * store. The product join is left, so a record without a product keeps null product columns and
   * zero money amounts.
   */
  val storeStockSql =
    s"""
      |select
      |t.warehouse_id,t.warehouse_name,t.warehouse_code,t.process_type,t.bill_type,t.bill_code,
      |t.merchant_id,t.merchant_product_id,t.im_warehouse_real_stock_id,t.company_id,mp.merchant_code as merchant_code,mp.merchant_name as merchant_name,
      |mp.chinese_name merchant_product_name,mp.code code,mp.bar_code bar_code,
      |mp.category_id,mp.category_name,mp.first_category_id, mp.first_category_name,mp.second_category_id,mp.second_category_name,mp.third_category_id,mp.third_category_name,
      |mp.brand_id, mp.brand_name, mp.parent_id,
      |NVL(mp.purchase_price_with_tax,0) purchase_price_with_tax,
      |NVL(mp.purchase_price_without_tax,0) purchase_price_without_tax,
      |t.stock_num stock_num,
      |case
      |when t.process_type = 4 then t.stock_num
      |when t.process_type in(3,5) then -1*t.stock_num
      |else 0
      |end as change_stock_num,
      |case
      |when t.process_type = 4 then t.stock_num*NVL(mp.purchase_price_with_tax,0)
      |when t.process_type in(3,5) then -1*t.stock_num*NVL(mp.purchase_price_with_tax,0)
      |else 0
      |end as change_stock_amount_with_tax,
      |case
      |when t.process_type = 4 then t.stock_num*NVL(mp.purchase_price_without_tax,0)
      |when t.process_type in(3,5) then -1*t.stock_num*NVL(mp.purchase_price_without_tax,0)
      |else 0
      |end as change_stock_amount_without_tax,
      |if(t.process_type = 1,t.stock_num,0) as freeze_stock_num,
      |if(t.process_type = 1,t.stock_num*NVL(mp.purchase_price_with_tax,0),0) freeze_stock_amount_with_tax,
      |if(t.process_type = 1,t.stock_num*NVL(mp.purchase_price_without_tax,0),0) freeze_stock_amount_without_tax,
      |store.store_id as store_id, store.store_name, store.store_code, store.channel_code
      |
      |from ods.ods_product_im_warehouse_stock_journal_record_inc t
      |left join ods.ods_product_im_store_warehouse_relation store on store.env = '#env#' and store.company_id = t.company_id and store.warehouse_id = t.warehouse_id
      |left join dim.dim_mp mp on  mp.env='#env#' and mp.channel_code = '-1' and t.merchant_product_id = mp.id and t.company_id = mp.company_id
      |where t.env='#env#' and t.dt = '#dt#' and store.store_id is not null
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Start and end dates are parsed with Joda; each day is queried and written on its own, so a
    // failure stops the loop after earlier days are already written.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)) foreach { day =>
      // dt fills both #dt# placeholders and is passed to the write as the day key.
      val dt = DateUtil.getDateDayString(day)

      //1.组装商品库存
      val merchantStockDF = spark.sql(calcSql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#", dt))

      //2.组装门店库存
      val storeStockDF = spark.sql(storeStockSql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#", dt))

      //3.union
      val resultDF = merchantStockDF.union(storeStockDF)

      // The day key for the write comes from dt, not from a column of resultDF.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)

    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Entry point: the arguments become a DataSetRequest whose env, startDate and endDate drive the
   * run.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
