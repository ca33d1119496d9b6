/*
 * Builds the monthly product-pool report by running three aggregate queries per month and writing
 * their union into that month's partition. Detail rows per product code, merchant and channel end
 * with 2. Channel-level and merchant-level summary rows end with 1, and the merchant-level ones
 * carry channel_code '-1' with all product fields null. The queries filter the dim tables only by
 * env, so rows for different months differ only in their dt label.
 */
package com.calvatro.horse.spark.dr.opms

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.{DataFrame, Dataset}
import org.joda.time.{DateTime, Period}

/**
  * 商品池维度每月统计
  *
  * 每张表按月分区
  */
object BIShopGoodsAnalysisMonth extends DataSetCalcTrait[Object]{

  val table = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_SHOP_GOODS_ANALYSIS_MONTH}"

  /**
   * In this detail query the full outer join keeps store groups with no products and product
   * groups with no matching store group. merchant_id is taken from b and the other descriptive
   * fields from a, so the unmatched side leaves those columns null. The b side counts dim_merchant
   * rows of org_type 2 per company, merchant and channel.
   */
  val bi_shop_goods_analysis_sql =
    s"""
       |select
       |  b.merchant_id,
       |  a.merchant_name,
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
       |  a.company_id,
       |  2
       |from
       |
       |(
       | select soi.company_id,soi.merchant_id,channel_code, count(1) as all_store_count from dim.dim_merchant soi
       | where soi.env='#env#' and soi.store_org_info_id is not null and soi.org_type = 2
       |  group by soi.company_id,soi.merchant_id,soi.channel_code
       |) b
       |full outer join
       | (
       |select merchant_id,merchant_name,channel_code,channel_name,first(category_id) category_id,first(category_name) category_name,first(chinese_name) as mp_name,code,first(bar_code) as bar_code,count(distinct(store_id)) as store_count,company_id
       |from dim.dim_mp
       |where env='#env#' and type_of_product in (0,2) and store_id != -1
       |group by code,merchant_id,merchant_name,channel_code,channel_name,company_id
       |) a on a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.channel_code = b.channel_code
     """.stripMargin

  /**
   * For the channel summary, the innermost query counts distinct codes per store, and the outer
   * query sums them per merchant and channel. The c side counts the merchant's distinct codes in
   * the store_id = -1 pool. Example: 2 stores, a pool of 50 codes, and stores carrying 40 and 30
   * give mp_num 70 and round(70 / (2 * 50) * 100, 2) = 70.0.
   */
  val shop_goods_analysis_channel_sql =
    s"""
       |select
       |  b.merchant_id,
       |  a.merchant_name,
       |  a.channel_code,
       |  a.channel_name,
       |  null as category_id,
       |  null as category_name,
       |  null as mp_name,
       |  null as code,
       |  null as bar_code,
       |  a.mp_num as store_count,
       |  b.all_store_count,
       |  round(a.mp_num / (b.all_store_count * c.total_mp_num) * 100, 2) as shop_good_rate,
       |  '#dt#',
       |  a.company_id,
       |  1
       |from
       |
       |(
       | select soi.company_id,soi.merchant_id,channel_code, count(1) as all_store_count from dim.dim_merchant soi
       | where soi.env='#env#' and soi.store_org_info_id is not null and soi.org_type = 2
       | group by soi.company_id,soi.merchant_id,soi.channel_code
       |) b
       |full outer join
       | (select store.merchant_id,store.merchant_name,store.channel_code,store.channel_name,
       |  sum(store.mp_num) as mp_num,store.company_id
       | from (
       |      select merchant_id,merchant_name,channel_code,channel_name,count(distinct(code)) as mp_num, company_id
       |      from dim.dim_mp
       |      where env='#env#' and type_of_product in (0,2) and store_id != -1
       |      group by merchant_id,merchant_name,company_id,store_id,channel_code,channel_name) store
       | group by store.merchant_id,store.merchant_name,store.company_id,store.channel_code,store.channel_name
       |) a on a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.channel_code = b.channel_code
       |
       |left join
       |(select merchant_id,count(distinct(code)) as total_mp_num,company_id
       |from dim.dim_mp
       |where env='#env#' and type_of_product in (0,2) and store_id = -1
       |group by merchant_id,company_id
       |) c on a.company_id = c.company_id and a.merchant_id = c.merchant_id
     """.stripMargin

  /**
   * This is the same calculation as the channel summary, but both the store counts in b and the
   * summed codes in a are grouped per merchant across all channels. channel_code is fixed to '-1'
   * to mark these rows.
   */
  val shop_goods_analysis_without_channel_sql =
    s"""
       |select
       |  b.merchant_id,
       |  a.merchant_name,
       |  '-1' as channel_code,
       |  null as channel_name,
       |  null as category_id,
       |  null as category_name,
       |  null as mp_name,
       |  null as code,
       |  null as bar_code,
       |  a.mp_num as store_count,
       |  b.all_store_count,
       |  round(a.mp_num / (b.all_store_count * c.total_mp_num) * 100, 2) as shop_good_rate,
       |  '#dt#',
       |  a.company_id,
       |  1
       |from
       |
       |(
       | select soi.company_id,soi.merchant_id, count(1) as all_store_count from dim.dim_merchant soi
       | where soi.env='#env#' and soi.store_org_info_id is not null and soi.org_type = 2
       | group by soi.company_id,soi.merchant_id
       |) b
       |full outer join
       | (select store.merchant_id,store.merchant_name,
       |  sum(store.mp_num) as mp_num,store.company_id
       | from (
       |      select merchant_id,merchant_name,channel_code,channel_name,count(distinct(code)) as mp_num, company_id
       |      from dim.dim_mp
       |      where env='#env#' and type_of_product in (0,2) and store_id != -1
       |      group by merchant_id,merchant_name,company_id,store_id,channel_code,channel_name) store
       | group by store.merchant_id,store.merchant_name,store.company_id
       |) a on a.company_id = b.company_id and a.merchant_id = b.merchant_id
       |
       |left join
       |(select merchant_id,count(distinct(code)) as total_mp_num,company_id
       |from dim.dim_mp
       |where env='#env#' and type_of_product in (0,2) and store_id = -1
       |group by merchant_id,company_id
       |) c on a.company_id = c.company_id and a.merchant_id = c.merchant_id
     """.stripMargin

  /**
    * 计算历史每个月的商品池分析
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)

    // There is one iteration per month step from startDate to endDate, and the month string serves
    // both as the dt label and as the partition written.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.months(1)).foreach(tmp => {
      val month = DateUtil.getMonthString(tmp)

      // replaceAll swaps every occurrence, which matters because #env# appears in each subquery.
      val goodsAnalysisDetailDF: DataFrame = spark.sql(bi_shop_goods_analysis_sql.replaceAll("#dt#", month).replaceAll("#env#", dataSetRequest.env))

      val goodsAnalysisDF: DataFrame = spark.sql(shop_goods_analysis_without_channel_sql.replaceAll("#dt#", month).replaceAll("#env#", dataSetRequest.env))

      val goodsAnalysisChannelDF: DataFrame  = spark.sql(shop_goods_analysis_channel_sql.replaceAll("#dt#", month).replaceAll("#env#", dataSetRequest.env))

      // union matches columns by position, so all three SELECT lists must keep the same fifteen
      // columns in the same order.
      val resultDF: DataFrame = goodsAnalysisDetailDF.union(goodsAnalysisDF).union(goodsAnalysisChannelDF)

      // The whole month's union goes through a single atomic directory insert, keyed by env and
      // month.
      SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, month, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  def main(args: Array[String]) {

    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
