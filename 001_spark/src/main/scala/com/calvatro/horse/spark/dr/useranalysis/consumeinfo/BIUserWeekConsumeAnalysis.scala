/*
 * Counts paid orders per weekday over a date range and averages them per week at six grouping
 * levels, from company alone down to company, merchant, store and channel. data_temp_sql is run
 * first and registered as a temporary view. The six grouped queries read that view, and their
 * results are unioned. Each row becomes a UserConsumeAnalysisModel with flag "2" and is written
 * with the month as an extra column.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import com.calvatro.horse.spark.common.DateUtil.{getDateDiff, getDateTime}
import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserConsumeAnalysisModel
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession

/**
  * 周消费
  */
object BIUserWeekConsumeAnalysis {

  /**
   * Keeps paid orders in the date range only when they match a dim_user row for the same env that
   * has a create_time. Weekday comes from the day offset to 1920-01-01: a payment on that date
   * gives pmod(-3,7)=4, which maps to 周四.
   */
  val data_temp_sql =
    """
      |select
      |tmp.company_id,
      |tmp.user_id,
      |tmp.channel_code,
      |tmp.merchant_id,
      |tmp.store_id,
      |case pmod(datediff(tmp.payment_time, '1920-01-01') - 3, 7)
      | when 0 then '周日'
      | when 1 then '周一'
      | when 2 then '周二'
      | when 3 then '周三'
      | when 4 then '周四'
      | when 5 then '周五'
      | when 6 then '周六'
      |else null end as weekday
      |from(
      |select a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id,
      |a.payment_time
      |from dim.dim_user b
      |right join dwd.dwd_trade_order_inc a on a.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where  b.env='#env#' and a.dt>='#startDt#' and a.dt<='#endDt#' and b.create_time is not null and a.is_pay_order = 1
      |) tmp where tmp.payment_time is not null
    """.stripMargin

  /**
   * sql1 to sql6 differ only in which of channel, merchant and store they group by; a dimension
   * that is not grouped is filled with '-1' or -1L so that all six share one column layout. num
   * counts order rows, not distinct users: 9 Monday orders with period 2 give ceil(4.5)=5.
   */
  val sql1 =
    """
      |select
      |tmp2.weekday,
      |tmp2.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |ceil(count(tmp2.user_id) / #period#) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.weekday
    """.stripMargin

  val sql2 =
    """
      |select
      |tmp2.weekday,
      |tmp2.company_id,
      |tmp2.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |ceil(count(tmp2.user_id) / #period#) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.channel_code, tmp2.weekday
    """.stripMargin

  val sql3 =
    """
      |select
      |tmp2.weekday,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |ceil(count(tmp2.user_id) / #period#) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.weekday
    """.stripMargin

  val sql4 =
    """
      |select
      |tmp2.weekday,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |ceil(count(tmp2.user_id) / #period#) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.channel_code, tmp2.weekday
    """.stripMargin

  val sql5 =
    """
      |select
      |tmp2.weekday,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |ceil(count(tmp2.user_id) / #period#) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.channel_code, tmp2.weekday
    """.stripMargin

  val sql6 =
    """
      |select
      |tmp2.weekday,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |ceil(count(tmp2.user_id) / #period#) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.weekday
    """.stripMargin

  def calc(spark:SparkSession, env:String, month:String, startDt:String, endDt:String, location:String) = {

    import spark.sql

    // The timestamp suffix gives each call its own view name.
    val data_temp_view = "data_temp_view_" + System.currentTimeMillis()
    // number of weeks in the range, used to average the counts per weekday
    val period = getDateDiff(getDateTime(startDt), getDateTime(endDt)) / 7

    // The view must be registered here, before the six queries below, because they read it through
    // #data_temp_view#.
    sql(data_temp_sql.replaceAll("#env#", env).replaceAll("#startDt#", startDt).replaceAll("#endDt#", endDt)).createOrReplaceTempView(data_temp_view)

    val rdd1 = sql(sql1.replaceAll("#data_temp_view#", data_temp_view).replaceAll("#period#", period + "")).rdd
    val rdd2 = sql(sql2.replaceAll("#data_temp_view#", data_temp_view).replaceAll("#period#", period + "")).rdd
    val rdd3 = sql(sql3.replaceAll("#data_temp_view#", data_temp_view).replaceAll("#period#", period + "")).rdd
    val rdd4 = sql(sql4.replaceAll("#data_temp_view#", data_temp_view).replaceAll("#period#", period + "")).rdd
    val rdd5 = sql(sql5.replaceAll("#data_temp_view#", data_temp_view).replaceAll("#period#", period + "")).rdd
    val rdd6 = sql(sql6.replaceAll("#data_temp_view#", data_temp_view).replaceAll("#period#", period + "")).rdd

    // The union matches columns by position, which works because all six queries select weekday,
    // company_id, channel_code, merchant_id, store_id and num in that order.
    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)

    // Columns are read by name, so a renamed column in any of the six queries fails here at run
    // time rather than in the union.
    val weekConsumeAnalysisRDD: RDD[UserConsumeAnalysisModel] = rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val weekday = line.getAs[String]("weekday")
      val channel_code = line.getAs[String]("channel_code")
      val merchant_id = line.getAs[Long]("merchant_id")
      val store_id = line.getAs[Long]("store_id")
      val num = line.getAs[Long]("num")
      val model = new UserConsumeAnalysisModel(companyId, merchant_id, store_id, channel_code)
      model.setKeyword(weekday.toString)
      model.setNum(num)
      model.setFlag("2")
      model
    })

    if (weekConsumeAnalysisRDD != null) {
      val resultDF = spark.sqlContext.createDataFrame(weekConsumeAnalysisRDD,classOf[UserConsumeAnalysisModel])
      // The month is added as a quoted string literal in the last position, after the seven model
      // columns.
      val resultConvertDF = resultDF.selectExpr("companyId",
        "merchantId","storeId","channelCode","keyword",
        "num","flag","'" + month + "'")
      SQLUtil.doAppendWriteDirectoryDFAtomic(location,resultConvertDF, spark)
    }
  }

}
