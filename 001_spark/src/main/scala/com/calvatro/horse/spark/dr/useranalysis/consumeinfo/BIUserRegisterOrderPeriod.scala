/*
 * Measures how many days after registration each user first paid within a date window. It then
 * counts distinct users per day count at six groupings over company, channel, merchant and store.
 * calc builds the per-user rows in a temporary view and runs the six rollups against it. It unions
 * the results, maps each row into a UserConsumeAnalysisModel with the day count as keyword, and
 * appends them with the month under location. The first payment is the earliest paid dt inside the
 * window, not across all history.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserConsumeAnalysisModel
import org.apache.spark.sql.SparkSession

/**
　* BIUserRegisterOrderPeriod
  * 用户注册多少天后第一次下单
  */
object BIUserRegisterOrderPeriod {

  /**
   * For each user per company, channel, merchant and store, day_diff is the days from registration
   * to the group's first paid a.dt, capped at 31. So 45 days is stored as 31, and 31 means "31 or
   * more". Negative values are not clamped.
   */
  val data_temp_sql =
    """
      |select
      |tmp.company_id,
      |tmp.user_id,
      |tmp.channel_code,
      |tmp.merchant_id,
      |tmp.store_id,
      |if(datediff(tmp.last_pay_order_time, tmp.register_time)>=31, 31, datediff(tmp.last_pay_order_time, tmp.register_time)) as day_diff
      |from(
      |select a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id,
      |if(sum(a.is_pay_order)>0,min(if(a.is_pay_order=1,a.dt,null)),null) as last_pay_order_time,
      |from_unixtime(unix_timestamp(collect_set(b.create_time)[0], 'yyyy-MM-dd HH:mm:ss.SSS'), 'yyyy-MM-dd') as register_time
      |from dim.dim_user b
      |right join dwd.dwd_trade_order_inc a on a.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where b.env='#env#' and a.dt>='#startDt#' and a.dt<='#endDt#' and b.create_time is not null
      |group by a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id
      |) tmp where tmp.last_pay_order_time is not null
    """.stripMargin

  /**
   * Company-wide count per day_diff, with -1 in channel, merchant and store. Example: users at 7,
   * 7 and 31 days in one company give a row for 7 with num 2 and a row for 31 with num 1. A user
   * with different day_diff values in several channels is counted in each bucket.
   */
  val sql1 =
    """
      |select
      |tmp2.day_diff,
      |tmp2.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.day_diff
    """.stripMargin

  val sql2 =
    """
      |select
      |tmp2.day_diff,
      |tmp2.company_id,
      |tmp2.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.channel_code, tmp2.day_diff
    """.stripMargin

  val sql3 =
    """
      |select
      |tmp2.day_diff,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.day_diff
    """.stripMargin

  val sql4 =
    """
      |select
      |tmp2.day_diff,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.channel_code, tmp2.day_diff
    """.stripMargin

  /**
   * The finest grouping, which keeps every dimension, so its rows match the per-user groups of the
   * view before counting.
   */
  val sql5 =
    """
      |select
      |tmp2.day_diff,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.channel_code, tmp2.day_diff
    """.stripMargin

  /**
   * Keeps merchant and store but rolls channel up to '-1', the counterpart of the channel-free
   * rollup in sql3.
   */
  val sql6 =
    """
      |select
      |tmp2.day_diff,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.day_diff
    """.stripMargin

  /**
    * 计算并追加写入location目录
    */
  def calc(spark: SparkSession, month: String, env: String, startDt: String, endDt: String, location: String): Unit = {
    // The timestamp suffix keeps views from separate calls in one session apart, unless two calls
    // land in the same millisecond.
    val data_temp_view = "data_temp_view_" + System.currentTimeMillis()
    // register_time takes one create_time from collect_set and parses it with the pattern
    // yyyy-MM-dd HH:mm:ss.SSS, so a value in another shape parses to null and leaves day_diff
    // null. last_pay_order_time holds the minimum paid dt, whatever its name suggests. Groups
    // without any paid order in the window are removed.
    spark.sql(data_temp_sql.replaceAll("#env#", env).replaceAll("#startDt#", startDt).replaceAll("#endDt#", endDt))
      .createOrReplaceTempView(data_temp_view)

    val rdd1 = spark.sql(sql1.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd2 = spark.sql(sql2.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd3 = spark.sql(sql3.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd4 = spark.sql(sql4.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd5 = spark.sql(sql5.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd6 = spark.sql(sql6.replaceAll("#data_temp_view#", data_temp_view)).rdd

    // The union matches by position, so all six queries must keep day_diff, company_id,
    // channel_code, merchant_id, store_id and num in that order.
    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)

    val registerOrderPeriodRDD = rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      // datediff yields an integer, so day_diff is read as Int and turned into text for keyword.
      val day_diff = line.getAs[Int]("day_diff")
      val channel_code = line.getAs[String]("channel_code")
      val merchant_id = line.getAs[Long]("merchant_id")
      val store_id = line.getAs[Long]("store_id")
      val num = line.getAs[Long]("num")

      val model = new UserConsumeAnalysisModel(companyId, merchant_id, store_id, channel_code)
      model.setKeyword(day_diff.toString)
      model.setNum(num)
      // Every row of this metric is written with flag "1", while the unit price job writes "7"
      // into the same model shape.
      model.setFlag("1")
      model
    })

    if (registerOrderPeriodRDD != null) {
      val resultDF = spark.sqlContext.createDataFrame(registerOrderPeriodRDD, classOf[UserConsumeAnalysisModel])
      // In this signature month comes before env, the reverse of the unit price calc, so each
      // caller must match its own order.
      val resultConvertDF = resultDF.selectExpr("companyId", "merchantId", "storeId", "channelCode", "keyword", "num", "flag", s"'${month}'")
      SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultConvertDF, spark)
    }
  }
}
