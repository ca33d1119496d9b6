/*
 * Counts paying users by how many days after registration they last paid for an order, with gaps
 * of 31 days or more grouped as 31, and writes one result set for a given month. data_temp_sql
 * builds one row per user and per channel, merchant and store into a temporary view. Six queries
 * read that view and count distinct users for six combinations of those dimensions, using -1 for
 * each dimension that is rolled up. calc runs them in that order, unions the results, maps each
 * row to a UserConsumeAnalysisModel tagged with flag "4", and appends the models to location.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserConsumeAnalysisModel
import org.apache.spark.sql.SparkSession

/**
  * @Description:  付费用户最近一次下单距注册的天数（31天及以上记为31）对应的下单用户数，
  *                按公司、渠道、商家、店铺维度组合汇总
  */
object BIUserRecentOrderPeriod {

  /**
   * Per company, user, channel, merchant and store: last_pay_order_time is the latest dt among
   * paid rows, or null if there are none, and register_time is one create_time from the set, cut
   * to yyyy-MM-dd. The where clause needs b columns to be non-null, so order rows with no matching
   * user are dropped despite the right join. Example: registered 40 days before the last paid
   * order gives 31, and 5 days gives 5. Users with no paid order in the range are removed.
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
      |if(sum(a.is_pay_order)>0,max(if(a.is_pay_order=1,a.dt,null)),null) as last_pay_order_time,
      |from_unixtime(unix_timestamp(collect_set(b.create_time)[0], 'yyyy-MM-dd HH:mm:ss.SSS'), 'yyyy-MM-dd') as register_time
      |from  dim.dim_user b
      |right join dwd.dwd_trade_order_inc a on a.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where  b.env='#env#' and a.dt>='#startDt#' and a.dt<='#endDt#' and b.create_time is not null
      |group by a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id
      |) tmp where tmp.last_pay_order_time is not null
    """.stripMargin

  /**
   * Company totals, with channel '-1' and merchant and store -1L. A user whose store rows have
   * different day_diff values is counted once in each of those buckets.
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

  /**
   * All six queries list their columns in the same order and with the same types, because calc
   * unions their RDDs and reads each field by name.
   */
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
   * Covers merchant and store with channel rolled up to '-1'. Together with sql5, store-level rows
   * exist both per channel and for all channels.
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



  def calc(spark: SparkSession, env:String, month: String, startDt:String,endDt:String ,location:String): Unit ={

    // The millisecond suffix gives each run its own view name in the shared session. The view must
    // exist before sql1 to sql6 run against it.
    val data_temp_view = "data_temp_view_" + System.currentTimeMillis()
    // replaceAll treats the replacement as a regex replacement, so a '$' or '\' in env or a date
    // would be read as a group reference or escape.
    spark.sql(data_temp_sql.replaceAll("#env#", env).replaceAll("#startDt#", startDt).replaceAll("#endDt#", endDt)).createOrReplaceTempView(data_temp_view)
    val rdd1 = spark.sql(sql1.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd2 = spark.sql(sql2.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd3 = spark.sql(sql3.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd4 = spark.sql(sql4.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd5 = spark.sql(sql5.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd6 = spark.sql(sql6.replaceAll("#data_temp_view#", data_temp_view)).rdd

    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)

    //构造结果集
    val recentOrderPeriodRDD = rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      // datediff yields an int, so this is read as Integer. num comes from count and is a Long.
      val day_diff = line.getAs[Integer]("day_diff")
      val channel_code = line.getAs[String]("channel_code")
      val merchant_id = line.getAs[Long]("merchant_id")
      val store_id = line.getAs[Long]("store_id")
      val num = line.getAs[Long]("num")
      val model = new UserConsumeAnalysisModel(companyId, merchant_id, store_id, channel_code)
      // keyword holds the bucket number as text, for example "31", and flag "4" marks rows of this
      // metric in the shared output.
      model.setKeyword(day_diff.toString)
      model.setNum(num)
      model.setFlag("4")
      model
    })

    //结果写表
    if (recentOrderPeriodRDD ne null) {
      val resultDF = spark.sqlContext.createDataFrame(recentOrderPeriodRDD, classOf[UserConsumeAnalysisModel])
      // Fixes the output column order and adds the month as a string literal column.
      val resultConvertDF = resultDF.selectExpr("companyId", "merchantId", "storeId", "channelCode", "keyword", "num","flag",s"'$month'")
      SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultConvertDF, spark)
    }

  }

}
