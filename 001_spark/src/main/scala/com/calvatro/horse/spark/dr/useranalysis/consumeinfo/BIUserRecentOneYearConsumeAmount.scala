/*
 * Counts, for paid orders with dt between startDt and endDt, how many distinct users reached each
 * summed order amount, at six combinations of company, channel, merchant and store. calc fills the
 * env and date placeholders in data_temp_sql and registers the per-user sums as a temporary view.
 * It then runs sql1 to sql6 against that view. Their rows are unioned, turned into
 * UserConsumeAnalysisModel beans with the amount as keyword and flag "6", and handed to SQLUtil
 * with the month added as a constant column.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserConsumeAnalysisModel
import org.apache.spark.sql.SparkSession

object BIUserRecentOneYearConsumeAmount {

  //消费金额
  val data_temp_sql =
    """
      |select a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id,
      |sum(a.order_amount) as order_amount
      |from dim.dim_user b
      |right join dwd.dwd_trade_order_inc a on  a.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where b.env='#env#'  and  a.dt>='#startDt#' and a.dt<='#endDt#' and b.create_time is not null and a.is_pay_order = 1
      |group by a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id
    """.stripMargin

  /**
   * sql1 to sql6 give six rollup levels, and -1 in a dimension column means that dimension is not
   * split. Each row counts distinct users per order_amount value. For example, a user who paid
   * 30.00 in store 1 and 20.00 in store 2 counts once under 30.00 and once under 20.00 in sql1.
   */
  val sql1 =
    """
      |select
      |tmp2.order_amount,
      |tmp2.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.order_amount
    """.stripMargin

  val sql2 =
    """
      |select
      |tmp2.order_amount,
      |tmp2.company_id,
      |tmp2.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.channel_code, tmp2.order_amount
    """.stripMargin

  val sql3 =
    """
      |select
      |tmp2.order_amount,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.order_amount
    """.stripMargin

  val sql4 =
    """
      |select
      |tmp2.order_amount,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.channel_code, tmp2.order_amount
    """.stripMargin

  val sql5 =
    """
      |select
      |tmp2.order_amount,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.channel_code, tmp2.order_amount
    """.stripMargin

  val sql6 =
    """
      |select
      |tmp2.order_amount,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.order_amount
    """.stripMargin

  /**
   * dt is compared with startDt and endDt as strings, so both must use the same format as the dt
   * column; the range includes both ends.
   */
  def calc(spark: SparkSession, env: String, month: String, startDt: String, endDt: String, location: String) = {

    import spark.implicits._

    // The millisecond suffix stops views from separate calc runs in one session from replacing
    // each other, unless two runs start in the same millisecond.
    val data_temp_view = s"data_temp_view_${System.currentTimeMillis()}"
    // Sums order_amount per user within each company, channel, merchant and store. The where
    // clause keeps only rows with a dim_user match in the same env and a non-null create_time.
    // replaceAll reads its replacement as a regex replacement, so a '$' or '\' in env or the dates
    // would be treated as special.
    spark.sql(data_temp_sql.replaceAll("#env#", env)
      .replaceAll("#startDt#", startDt)
      .replaceAll("#endDt#", endDt))
      .createOrReplaceTempView(data_temp_view)

    // The view is not cached, so each of the six queries evaluates data_temp_sql again.
    val rdd1 = spark.sql(sql1.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd2 = spark.sql(sql2.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd3 = spark.sql(sql3.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd4 = spark.sql(sql4.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd5 = spark.sql(sql5.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd6 = spark.sql(sql6.replaceAll("#data_temp_view#", data_temp_view)).rdd

    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)
    val recentOneYearConsumeAmountRDD = rdd.map {
      line =>
        val companyId = line.getAs[Long]("company_id")
        // A Spark decimal column comes back as java.math.BigDecimal, whose toString becomes the
        // keyword; a summed 30.00 gives "30.00".
        val order_amount = line.getAs[java.math.BigDecimal]("order_amount")
        val channel_code = line.getAs[String]("channel_code")
        val merchant_id = line.getAs[Long]("merchant_id")
        val store_id = line.getAs[Long]("store_id")
        val num = line.getAs[Long]("num")

        val model = new UserConsumeAnalysisModel(companyId, merchant_id, store_id, channel_code)
        model.setKeyword(order_amount.toString)
        model.setNum(num)
        // Flag "6" tags these rows, while the order-count job fills the same model with flag "5".
        model.setFlag("6")

        model
    }

    if (recentOneYearConsumeAmountRDD != null) {
      // A DataFrame built from a bean class takes its columns from the bean's getters, so the
      // names selected below must match UserConsumeAnalysisModel's properties.
      val resultDF = spark.sqlContext.createDataFrame(recentOneYearConsumeAmountRDD, classOf[UserConsumeAnalysisModel])
      val resultConvertDF = resultDF.selectExpr(
        "companyId"
        , "merchantId"
        , "storeId"
        , "channelCode"
        , "keyword"
        , "num"
        , "flag"
        , s"'$month'")

      SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultConvertDF, spark)
    }
  }
}
