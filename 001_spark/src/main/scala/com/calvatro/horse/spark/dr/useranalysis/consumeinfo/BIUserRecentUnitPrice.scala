/*
 * Computes, for paid orders in a date window, each user's average order amount rounded up. It then
 * counts how many distinct users share each amount at six groupings over company, channel,
 * merchant and store. calc runs the per-user query into a temporary view and runs the six rollup
 * queries against it. It unions their rows, wraps each in a UserConsumeAnalysisModel and appends
 * the result, tagged with the month, under location. The SQL templates only work after their #...#
 * placeholders are replaced by text substitution.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserConsumeAnalysisModel
import org.apache.spark.sql.SparkSession

/**
  * BIUserRecentUnitPrice
  * 近期购买商品客单价
  *
  */
object BIUserRecentUnitPrice {

  /**
   * Gives one row per user, company, channel, merchant and store, averaging only paid orders. The
   * WHERE filter on b columns drops orders with no matching dim_user row, so the right join keeps
   * only matched orders. Example: paid orders of 10.5 and 20 give ceil(30.5 / 2) = 16, and ifnull
   * turns a null sum into 0.
   */
  val data_temp_sql =
    """
      |select
      |tmp.company_id,
      |tmp.user_id,
      |tmp.channel_code,
      |tmp.merchant_id,
      |tmp.store_id,
      |ifnull(ceil(sum(tmp.order_amount) / count(1)),0) as unit_price
      |from(
      |
      |select a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id,a.order_amount
      |from dim.dim_user b
      |right join dwd.dwd_trade_order_inc a on a.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where b.env='#env#' and a.dt>='#startDt#' and a.dt<='#endDt#' and b.create_time is not null and a.is_pay_order = 1
      |
      |) tmp
      |group by tmp.company_id,tmp.user_id,tmp.channel_code,tmp.merchant_id,tmp.store_id
    """.stripMargin

  /**
   * Company-wide rollup, with channel, merchant and store set to -1 so its rows share one shape
   * with the finer groupings. A user whose unit price differs across two channels is counted once
   * under each price.
   */
  val sql1 =
    """
      |select
      |tmp2.unit_price,
      |tmp2.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.unit_price
    """.stripMargin

  /**
   * Per channel within a company, with merchant and store held at -1.
   */
  val sql2 =
    """
      |select
      |tmp2.unit_price,
      |tmp2.company_id,
      |tmp2.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.channel_code, tmp2.unit_price
    """.stripMargin

  val sql3 =
    """
      |select
      |tmp2.unit_price,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.unit_price
    """.stripMargin

  val sql4 =
    """
      |select
      |tmp2.unit_price,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.channel_code, tmp2.unit_price
    """.stripMargin

  val sql5 =
    """
      |select
      |tmp2.unit_price,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.channel_code, tmp2.unit_price
    """.stripMargin

  /**
   * Per merchant and store with channel set to '-1', the only grouping that keeps store but drops
   * channel.
   */
  val sql6 =
    """
      |select
      |tmp2.unit_price,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.unit_price
    """.stripMargin

  /**
    * 计算并追加写入location目录
    */
  def calc(spark: SparkSession, env: String, month: String, startDt: String, endDt: String, location: String): Unit = {
    // The millisecond suffix keeps the views of separate calls in one session apart, unless two
    // calls start in the same millisecond.
    val data_temp_view = "data_temp_view_" + System.currentTimeMillis()
    spark.sql(data_temp_sql.replaceAll("#env#", env).replaceAll("#startDt#", startDt).replaceAll("#endDt#", endDt))
      .createOrReplaceTempView(data_temp_view)

    val rdd1 = spark.sql(sql1.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd2 = spark.sql(sql2.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd3 = spark.sql(sql3.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd4 = spark.sql(sql4.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd5 = spark.sql(sql5.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd6 = spark.sql(sql6.replaceAll("#data_temp_view#", data_temp_view)).rdd

    // RDD union matches by position, so all six queries must keep the same column order and types.
    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)

    val unitPriceRDD = rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      // unit_price is read as a decimal and stored as its text in keyword, for example 16.
      val unit_price = line.getAs[java.math.BigDecimal]("unit_price")
      val channel_code = line.getAs[String]("channel_code")
      val merchant_id = line.getAs[Long]("merchant_id")
      val store_id = line.getAs[Long]("store_id")
      val num = line.getAs[Long]("num")

      val model = new UserConsumeAnalysisModel(companyId, merchant_id, store_id, channel_code)
      model.setKeyword(unit_price.toString)
      model.setNum(num)
      model.setFlag("7")
      model
    })

    if (unitPriceRDD != null) {
      val resultDF = spark.sqlContext.createDataFrame(unitPriceRDD, classOf[UserConsumeAnalysisModel])
      // Fixes the output column order and adds the month as a constant last column. In this calc,
      // env comes before month in the parameters.
      val resultConvertDF = resultDF.selectExpr("companyId", "merchantId", "storeId", "channelCode", "keyword", "num", "flag", s"'${month}'")
      SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultConvertDF, spark)
    }
  }
}
