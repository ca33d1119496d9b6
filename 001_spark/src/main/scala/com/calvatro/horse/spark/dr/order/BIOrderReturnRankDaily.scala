/*
 * Builds a daily ranking of returned orders: for each day of the request, six SQL queries over the
 * return item table count distinct returned orders by reason, province, merchant, store, category
 * and brand. Each result row becomes a mutable DataView, and disCalcRDD rolls these rows up over
 * eight mixes of merchant, store and channel, keeping the ten largest counts per company,
 * merchant, store and channel. The six ranked sets are unioned and written for the env and day,
 * one day after another, since the loop runs in order.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.{CombineUtil, DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}
import com.calvatro.horse.spark.ds.DataSetRequest
import org.joda.time.{DateTime, Period}

object BIOrderReturnRankDaily extends DataSetCalcTrait[Product] {
  /**
   * Target table in the ads database; calcAndSave writes one result per env and day into it.
   */
  val tableName: String = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_ORDER_RETURN_RANK_DAILY

  /**
   * calcAndSave fills #env# and #dt#. collect_set(...)[0] takes one of the distinct names seen in
   * the group in no set order, so the name kept is not fixed when a group has several. Counts are
   * of distinct order codes, so several returned items of one order count once.
   */
  val reason_rank_sql: String =
    """
      |select
      |
      |company_id,
      |merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |store_id,collect_set(store_name)[0] as store_name,
      |channel_code,collect_set(channel_name)[0] as channel_name,
      |'return_reason' as data_type,
      |return_reason as key,
      |count(distinct order_code) as value,
      |'#dt#' as data_dt
      |
      |from dwd.dwd_trade_order_return_item_inc where env='#env#' and dt='#dt#'
      |group by company_id,merchant_id,store_id,channel_code,return_reason
      |order by value desc
      |
      |""".stripMargin

  /**
   * Groups by province code but reports a province name as key, so two codes that share a name
   * give two rows with the same key, and disCalcRDD, which groups by the key text, adds them
   * together.
   */
  val area_rank_sql: String =
    """
      |select
      |
      |company_id,
      |merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |store_id,collect_set(store_name)[0] as store_name,
      |channel_code,collect_set(channel_name)[0] as channel_name,
      |'area' as data_type,
      |collect_set(province_name)[0] as key,
      |count(distinct order_code) as value,
      |'#dt#' as data_dt
      |
      |from dwd.dwd_trade_order_return_item_inc where env='#env#' and dt='#dt#'
      |group by company_id,merchant_id,store_id,channel_code,province_code
      |order by value desc
      |
      |""".stripMargin

  /**
   * Same grouping as store_rank_sql; only the key differs, the merchant name here.
   */
  val merchant_rank_sql: String =
    """
      |select
      |
      |company_id,
      |merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |store_id,collect_set(store_name)[0] as store_name,
      |channel_code,collect_set(channel_name)[0] as channel_name,
      |'merchant' as data_type,
      |collect_set(merchant_name)[0] as key,
      |count(distinct order_code) as value,
      |'#dt#' as data_dt
      |
      |from dwd.dwd_trade_order_return_item_inc where env='#env#' and dt='#dt#'
      |group by company_id,merchant_id,store_id,channel_code
      |order by value desc
      |
      |""".stripMargin

  /**
   * Keyed by store name, so two stores of one company with the same name add into one value in the
   * groupings that roll up store.
   */
  val store_rank_sql: String =
    """
      |select
      |
      |company_id,
      |merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |store_id,collect_set(store_name)[0] as store_name,
      |channel_code,collect_set(channel_name)[0] as channel_name,
      |'store' as data_type,
      |collect_set(store_name)[0] as key,
      |count(distinct order_code) as value,
      |'#dt#' as data_dt
      |
      |from dwd.dwd_trade_order_return_item_inc where env='#env#' and dt='#dt#'
      |group by company_id,merchant_id,store_id,channel_code
      |order by value desc
      |
      |""".stripMargin

  val category_rank_sql: String =
    """
      |select
      |
      |company_id,
      |merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |store_id,collect_set(store_name)[0] as store_name,
      |channel_code,collect_set(channel_name)[0] as channel_name,
      |'category' as data_type,
      |collect_set(category_name)[0] as key,
      |count(distinct order_code) as value,
      |'#dt#' as data_dt
      |
      |from dwd.dwd_trade_order_return_item_inc where env='#env#' and dt='#dt#'
      |group by company_id,merchant_id,store_id,channel_code,category_id
      |order by value desc
      |
      |""".stripMargin

  /**
   * Rows without a brand name are left out, so the brand ranking counts only returns that carry a
   * brand.
   */
  val brand_rank_sql: String =
    """
      |select
      |
      |company_id,
      |merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |store_id,collect_set(store_name)[0] as store_name,
      |channel_code,collect_set(channel_name)[0] as channel_name,
      |'brand' as data_type,
      |collect_set(brand_name)[0] as key,
      |count(distinct order_code) as value,
      |'#dt#' as data_dt
      |
      |from dwd.dwd_trade_order_return_item_inc
      |where env='#env#' and dt='#dt#' and brand_name is not null
      |group by company_id,merchant_id,store_id,channel_code,brand_id
      |order by value desc
      |
      |""".stripMargin

  /**
   * Fields are vars because each grouping in disCalcRDD overwrites the rolled-up levels, and
   * mergeDataView writes the summed value back into a group's first view. The field names become
   * the column names when Spark builds a DataFrame from these.
   */
  case class DataView(var companyId: Long, var merchantId: Long, var merchantName: String,
                      var storeId: Long, var storeName: String, var channelCode: String,
                      var channelName: String, var dataType: String,
                      var key: String, var value: Long,
                      var dataDt: String
                     ) {
  }

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session serves every day and all six queries of the loop.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // DateTime.parse needs both request dates in ISO form; DateUtil steps from start to end by one
    // day.
    val range = DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))

    range.foreach(day => {
      val dt = DateUtil.getDateDayString(day)

      // replaceAll takes a regular expression and treats $ and backslash in the replacement as
      // special, so env and dt are expected to be plain text.
      val reasonRankRDD = spark.sql(reason_rank_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => {
        convertRddToDataView(r)
      })
      val reasonRankDF = disCalcRDD(spark, reasonRankRDD)

      val areaRankRDD = spark.sql(area_rank_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => {
        convertRddToDataView(r)
      })
      val areaRankDF = disCalcRDD(spark, areaRankRDD)

      val merchantRankRDD = spark.sql(merchant_rank_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => {
        convertRddToDataView(r)
      })
      val merchantRankDF = disCalcRDD(spark, merchantRankRDD)

      val storeRankRDD = spark.sql(store_rank_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => {
        convertRddToDataView(r)
      })
      val storeRankDF = disCalcRDD(spark, storeRankRDD)

      val categoryRankRDD = spark.sql(category_rank_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => {
        convertRddToDataView(r)
      })
      val categoryRankDF = disCalcRDD(spark, categoryRankRDD)

      val brandRankRDD = spark.sql(brand_rank_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => {
        convertRddToDataView(r)
      })
      val brandRankDF = disCalcRDD(spark, brandRankRDD)

      // The unions match columns by position; all six frames come from DataView, so their schemas
      // agree. coalesce(3) narrows the result to at most three partitions without a shuffle.
      val retDF = reasonRankDF.union(areaRankDF).union(merchantRankDF).union(storeRankDF)
        .union(categoryRankDF).union(brandRankDF).coalesce(3)

      // Passes env and dt alongside the table name; the day's result is written here before the
      // loop moves on to the next day.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, retDF, dataSetRequest.env, dt, spark)

    })
  }

  //多维度汇总，每个维度取前10名
  def disCalcRDD(spark: SparkSession, detailRDD: RDD[DataView]): DataFrame = {
    // 每个公司、商家、店铺、渠道各取前10名
    val top10 = Window.partitionBy("companyId", "merchantId", "storeId", "channelCode").orderBy(desc("value"))
    // row_number gives distinct ranks, so ties at tenth place are cut arbitrarily and at most ten
    // rows survive per partition. The window leaves out dataType, as each call receives rows of
    // one dimension only.
    val keepTop10 = (rdd: RDD[DataView]) => spark.sqlContext.createDataFrame(rdd).toDF()
      .withColumn("rank", row_number().over(top10)).where(col("rank") <= 10).drop("rank")

    //渠道和店铺全部汇总
    val rdd1 = detailRDD.map(view => {
      // The eight groupings cover every mix of rolling up merchant, store and channel. -1, or "-1"
      // for channel, marks a rolled-up level, and that level's name is set to null. The grouping key
      // ends with the ranked value (key), so each value is counted on its own. Each grouping
      // keeps the ten largest values of each company, merchant, store and channel in it.
      val key = CombineUtil.genKey(view.companyId, -1L, -1L, "-1") + "_" + view.key
      // The view is changed in place after the key was built from its original ids. This relies on
      // each of the eight maps getting its own objects from the uncached detailRDD, so persisting
      // detailRDD could let one grouping's changes show up in another.
      view.merchantId = -1L;
      view.merchantName = null;
      view.storeId = -1L;
      view.storeName = null;
      view.channelCode = "-1";
      view.channelName = null
      (key, view)
    }).groupByKey().map(line => mergeDataView(line))
    val df1 = keepTop10(rdd1)

    //渠道单维度汇总
    val rdd2 = detailRDD.map(view => {
      // Example: for one key, store 7 of company 1 with 3 returns on channel A and 2 on channel B
      // maps both rows to the same key here and merges them into one row with value 5, merchant -1
      // and channel "-1".
      val key = CombineUtil.genKey(view.companyId, -1L, view.storeId, "-1") + "_" + view.key
      view.merchantId = -1L;
      view.merchantName = null;
      view.channelCode = "-1";
      view.channelName = null
      (key, view)
    }).groupByKey().map(line => mergeDataView(line))
    val df2 = keepTop10(rdd2)

    //店铺单维度汇总
    val rdd3 = detailRDD.map(view => {
      val key = CombineUtil.genKey(view.companyId, view.merchantId, -1L, "-1") + "_" + view.key
      view.storeId = -1L;
      view.storeName = null;
      view.channelCode = "-1";
      view.channelName = null
      (key, view)
    }).groupByKey().map(line => mergeDataView(line))
    val df3 = keepTop10(rdd3)

    //不做渠道汇总
    val rdd4 = detailRDD.map(view => {
      val key = CombineUtil.genKey(view.companyId, view.merchantId, view.storeId, "-1") + "_" + view.key
      view.channelCode = "-1";
      view.channelName = null
      (key, view)
    }).groupByKey().map(line => mergeDataView(line))
    val df4 = keepTop10(rdd4)

    //不做店铺汇总
    val rdd5 = detailRDD.map(view => {
      // Keeps channel and rolls up merchant and store, giving totals per company and channel.
      val key = CombineUtil.genKey(view.companyId, -1L, -1L, view.channelCode) + "_" + view.key
      view.merchantId = -1L;
      view.merchantName = null;
      view.storeId = -1L;
      view.storeName = null
      (key, view)
    }).groupByKey().map(line => mergeDataView(line))
    val df5 = keepTop10(rdd5)

    //渠道和商家不做汇总
    val rdd6 = detailRDD.map(view => {
      val key = CombineUtil.genKey(view.companyId, -1L, view.storeId, view.channelCode) + "_" + view.key
      view.merchantId = -1L;
      view.merchantName = null;
      (key, view)
    }).groupByKey().map(line => mergeDataView(line))
    val df6 = keepTop10(rdd6)

    //店铺不做渠道汇总
    val rdd7 = detailRDD.map(view => {
      val key = CombineUtil.genKey(view.companyId, view.merchantId, -1L, view.channelCode) + "_" + view.key
      view.storeId = -1L;
      view.storeName = null;
      (key, view)
    }).groupByKey().map(line => mergeDataView(line))
    val df7 = keepTop10(rdd7)

    //不做汇总
    val rdd8 = detailRDD.map(view => {
      // Nothing is rolled up, so a group holds more than one view only when source rows share the
      // same ids and key text; otherwise the value passes through unchanged.
      val key = CombineUtil.genKey(view.companyId, view.merchantId, view.storeId, view.channelCode) + "_" + view.key
      (key, view)
    }).groupByKey().map(line => mergeDataView(line))
    val df8 = keepTop10(rdd8)


    // Each ranked dimension yields at most ten rows per company, merchant, store and channel of each grouping.
    val retDF = df1.union(df2).union(df3).union(df4).union(df5).union(df6).union(df7).union(df8).coalesce(3)

    retDF

  }

  /**
   * Sums the values of every view that shares a grouping key and writes the sum into the first
   * view, which is returned, so that view's names stand for the whole group. Example: views with
   * values 4, 2 and 1 return the first with value 7. groupByKey never yields an empty group, so
   * head always exists.
   */
  def mergeDataView(line: Tuple2[String, Iterable[DataView]]): DataView = {
    val list = line._2.toList
    val head = line._2.head
    var value = 0l
    list.foreach(elem => {
      if (elem.value != null) {
        value += elem.value
      }
    })

    head.value = value
    head
  }

  /**
   * Reads columns by the names the six queries give them. getAs[Long] unboxes, so a null id comes
   * out as 0, and an id column not typed bigint fails with a cast error when the row is read.
   */
  def convertRddToDataView(r: Row): DataView = {

    val companyId = r.getAs[Long]("company_id")
    val merchantId = r.getAs[Long]("merchant_id")
    val merchantName = r.getAs[String]("merchant_name")
    val storeId = r.getAs[Long]("store_id")
    val storeName = r.getAs[String]("store_name")
    val channelCode = r.getAs[String]("channel_code")
    val channelName = r.getAs[String]("channel_name")
    val dataType = r.getAs[String]("data_type")
    val key = r.getAs[String]("key")
    val value = r.getAs[Long]("value")
    val dataDt = r.getAs[String]("data_dt")

    val view = DataView(companyId,
      merchantId,
      merchantName,
      storeId,
      storeName,
      channelCode,
      channelName,
      dataType,
      key,
      value,
      dataDt
    )
    view
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    // EnvUtil turns the arguments into the request, which supplies env and the start and end
    // dates.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
