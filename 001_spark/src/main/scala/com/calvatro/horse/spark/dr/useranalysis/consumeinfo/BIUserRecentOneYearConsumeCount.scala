/*
 * Counts, for paid orders with dt between startDt and endDt, how many distinct users placed each
 * number of orders, at six combinations of company, channel, merchant and store. calc builds a
 * temporary view of order counts per user, runs sql1 to sql6 over it and unions the six results.
 * Each result row becomes a UserConsumeAnalysisModel with the order count as keyword and flag "5",
 * written through SQLUtil with the month as a constant column.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserConsumeAnalysisModel
import org.apache.spark.sql.SparkSession

//最近一年消费次数
object BIUserRecentOneYearConsumeCount {

  /**
   * count(a.order_code) skips null codes; a user with three paid orders in store 1 gets order_num
   * 3 for that store's row.
   */
  val data_temp_sql =
    """
      |select a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id,
      |count(a.order_code) as order_num
      |from dim.dim_user b
      |right join dwd.dwd_trade_order_inc a on a.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where  b.env='#env#' and a.dt>='#startDt#' and a.dt<='#endDt#' and b.create_time is not null and a.is_pay_order = 1
      |group by a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id
    """.stripMargin

  /**
   * Buckets users by order_num, with -1 meaning a dimension is not split. Because counts are per
   * store, a user with 2 orders in store 1 and 1 in store 2 is counted once under 2 and once under
   * 1 here, never under 3. Users A and B with 3 orders each in one store give order_num 3 and num
   * 2.
   */
  val sql1 =
    """
      |select
      |tmp2.order_num,
      |tmp2.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.order_num
    """.stripMargin

  val sql2 =
    """
      |select
      |tmp2.order_num,
      |tmp2.company_id,
      |tmp2.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.channel_code, tmp2.order_num
    """.stripMargin

  val sql3 =
    """
      |select
      |tmp2.order_num,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.order_num
    """.stripMargin

  val sql4 =
    """
      |select
      |tmp2.order_num,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.channel_code, tmp2.order_num
    """.stripMargin

  val sql5 =
    """
      |select
      |tmp2.order_num,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.channel_code, tmp2.order_num
    """.stripMargin

  val sql6 =
    """
      |select
      |tmp2.order_num,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.order_num
    """.stripMargin

  def calc(spark: SparkSession, env: String, month: String, startDt: String, endDt: String, location: String) = {

    import spark.implicits._

    // The timestamp gives each run its own view name within the session.
    val data_temp_view = s"data_temp_view_${System.currentTimeMillis()}"
    // The same placeholders as the amount job are filled by regex replaceAll, so '$' or '\' in the
    // arguments would be read as special.
    spark.sql(data_temp_sql.replaceAll("#env#", env)
      .replaceAll("#startDt#", startDt)
      .replaceAll("#endDt#", endDt))
      .createOrReplaceTempView(data_temp_view)

    val rdd1 = spark.sql(sql1.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd2 = spark.sql(sql2.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd3 = spark.sql(sql3.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd4 = spark.sql(sql4.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd5 = spark.sql(sql5.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd6 = spark.sql(sql6.replaceAll("#data_temp_view#", data_temp_view)).rdd

    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)
    val recentOneYearConsumeCountRDD = rdd.map {
      line =>
        val companyId = line.getAs[Long]("company_id")
        // count() yields a bigint, so order_num is read as Long before it becomes the keyword
        // text.
        val order_num = line.getAs[Long]("order_num")
        val channel_code = line.getAs[String]("channel_code")
        val merchant_id = line.getAs[Long]("merchant_id")
        val store_id = line.getAs[Long]("store_id")
        val num = line.getAs[Long]("num")

        val model = new UserConsumeAnalysisModel(companyId, merchant_id, store_id, channel_code)
        model.setKeyword(order_num.toString)
        model.setNum(num)
        // Flag "5" sets these rows apart from the amount job's "6" in the shared model.
        model.setFlag("5")

        model
    }

    if (recentOneYearConsumeCountRDD != null) {
      // The selectExpr names below must match the bean properties that createDataFrame derives
      // from UserConsumeAnalysisModel, and the quoted month becomes a constant string column after
      // flag.
      val resultDF = spark.sqlContext.createDataFrame(recentOneYearConsumeCountRDD, classOf[UserConsumeAnalysisModel])
      val resultConvertDF = resultDF.selectExpr(
        "companyId"
        , "merchantId"
        , "storeId"
        , "channelCode"
        , "keyword"
        , "num"
        , "flag"
        , s"'$month'")

      // The unioned rows of all six levels go to location in one call.
      SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultConvertDF, spark)
    }
  }
}
