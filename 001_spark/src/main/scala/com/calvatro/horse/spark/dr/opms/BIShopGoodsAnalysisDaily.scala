/*
 * Builds the daily product-pool report, with one row per product code, merchant and channel giving
 * how many distinct stores carry it, the merchant's total store count and their ratio as a
 * percentage. calcAndSave first recreates the target table's partition for each day in the
 * requested range. It then fills only yesterday's partition from the SQL below after substituting
 * its #dt# and #env# markers.
 */
package com.calvatro.horse.spark.dr.opms

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 商品池维度每日统计
  */
object BIShopGoodsAnalysisDaily extends DataSetCalcTrait[Object] {
  /**
   * The inner query groups dim_mp rows of product types 0 and 2, skipping store_id -1, by code,
   * merchant and channel. The left join keeps products whose merchant has no dim_merchant row,
   * leaving all_store_count and shop_good_rate null. Example: 30 of 120 stores gives round(30 /
   * 120 * 100, 2) = 25.0.
   */
  val bi_shop_goods_analysis_sql =
    s"""
       |select
       |	a.merchant_id,
       |  b.merchant_name,
       |  a.channel_code,
       |  a.channel_name,
       |  a.category_id,
       |  a.category_name,
       |  a.mp_name,
       |  a.code,
       |  a.bar_code,
       |  a.store_count,
       |  b.all_store_count,
       |  round(a.store_count / b.all_store_count * 100, 2) as shop_good_rate,
       |  '#dt#',
       |  a.company_id
       |from (
       |select merchant_id,channel_code,channel_name,first(category_id) category_id,first(category_name) category_name,first(chinese_name) as mp_name,code,first(bar_code) as bar_code,count(distinct(store_id)) as store_count,first(company_id) as company_id
       |from dim.dim_mp
       |where env='#env#' and type_of_product in (0,2) and store_id != -1
       |group by code,merchant_id,channel_code,channel_name
       |) a
       |left join
       |(
       |	select merchant_id,  first(org_name) as merchant_name, count(store_org_info_id) as all_store_count,company_id from dim.dim_merchant where env = '#env#' and merchant_id is not null group by merchant_id,company_id
       |) b on a.company_id = b.company_id and a.merchant_id = b.merchant_id
     """.stripMargin

  /**
    * 重建日期范围内每天的分区，再计算昨天的商品池分析
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)

    val yesterday = DateUtil.yesterday()
    val table = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_SHOP_GOODS_ANALYSIS_DAILY}"
    // Each day in the range has its partition dropped and then re-added at the location generated
    // for that table, env and day.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(dt => {
      val startDt = DateUtil.getDateDayString(dt)
      val tempLocation = SQLUtil.genFullLocation(table, dataSetRequest.env, startDt)
      spark.sql(SQLUtil.getDropPartitionSQL(table, dataSetRequest.env, startDt))
      spark.sql(SQLUtil.getAddPartitionLocationSQL(table, dataSetRequest.env, startDt, tempLocation))
    })
    // Only yesterday is computed, whatever range was requested, and its date string fills the
    // literal dt column.
    val sql = bi_shop_goods_analysis_sql.replaceAll("#dt#", yesterday).replaceAll("#env#", dataSetRequest.env)
    SQLUtil.doInsertNewDirectorySQLAtomic(table, sql, dataSetRequest.env, yesterday, spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  def main(args: Array[String]) {

    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
