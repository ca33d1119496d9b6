/*
 * Counts paid orders per hour of day over a date window and writes the counts at six grouping
 * levels. A filtered order set is registered as a temporary view, and six aggregate queries read
 * from it. Each query fills the dimensions it does not group by with -1. Their results are
 * unioned, turned into consumption analysis models tagged with flag 3, and appended with the month
 * into the given directory.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserConsumeAnalysisModel
import org.apache.spark.sql.SparkSession

/**
  * 用户消费分析--用户消费时间点分析
  */
object BIUserDayHourConsumeAnalysis {

  /**
   * Keeps only paid orders in the window whose user exists in the user dimension for the same env;
   * the where conditions on the user table drop order rows that found no user. Payment time is cut
   * to its hour, so 14:37:05.123 becomes 14:00.
   */
  val data_temp_sql =
    """
      |select
      |tmp.company_id,
      |tmp.user_id,
      |tmp.channel_code,
      |tmp.merchant_id,
      |tmp.store_id,
      |from_unixtime(unix_timestamp(tmp.payment_time, 'yyyy-MM-dd HH:mm:ss.SSS'), 'HH:00') as hour
      |from(
      |select a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id,
      |a.payment_time
      |from dim.dim_user b
      |right join dwd.dwd_trade_order_inc a on a.env='#env#'  and a.company_id=b.company_id and a.user_id=b.id
      |where b.env='#env#' and  a.dt>='#startDt#' and a.dt<='#endDt#' and b.create_time is not null and a.is_pay_order = 1
      |)tmp
    """.stripMargin

  /**
   * count(user_id) counts order rows, not distinct users, so one user who pays three times in the
   * same hour adds 3.
   */
  val sql1 =
    """
      |select
      |tmp2.hour,
      |tmp2.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(tmp2.user_id) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.hour
    """.stripMargin

  val sql2 =
    """
      |select
      |tmp2.hour,
      |tmp2.company_id,
      |tmp2.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(tmp2.user_id) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.channel_code, tmp2.hour
    """.stripMargin

  val sql3 =
    """
      |select
      |tmp2.hour,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(tmp2.user_id) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.hour
    """.stripMargin

  val sql4 =
    """
      |select
      |tmp2.hour,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(tmp2.user_id) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.channel_code, tmp2.hour
    """.stripMargin

  val sql5 =
    """
      |select
      |tmp2.hour,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(tmp2.user_id) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.channel_code, tmp2.hour
    """.stripMargin

  val sql6 =
    """
      |select
      |tmp2.hour,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(tmp2.user_id) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.hour
    """.stripMargin

  def calc(spark: SparkSession, env: String, month: String, startDt: String, endDt: String, location: String): Unit = {
    // A millisecond suffix keeps this temp view name apart from views made by earlier calls in the
    // same session.
    val data_temp_view = s"data_temp_view_${System.currentTimeMillis()}"
    // replaceAll reads its first argument as a regex, but # and plain letters match literally, so
    // each placeholder is swapped as written.
    spark.sql(data_temp_sql.replaceAll("#env#", env).replaceAll("#startDt#", startDt).replaceAll("#endDt#", endDt)).createOrReplaceTempView(data_temp_view)
    val rdd1 = spark.sql(sql1.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd2 = spark.sql(sql2.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd3 = spark.sql(sql3.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd4 = spark.sql(sql4.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd5 = spark.sql(sql5.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd6 = spark.sql(sql6.replaceAll("#data_temp_view#", data_temp_view)).rdd

    // RDD union does no column matching; each row keeps its own query's schema, and the getAs
    // lookups by name below read that schema.
    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)

    val dayConsumeAnalysisRDD = rdd.map(line=>{
      val companyId = line.getAs[Long]("company_id")
      val hour = line.getAs[String]("hour")
      val channel_code = line.getAs[String]("channel_code")
      val merchant_id = line.getAs[Long]("merchant_id")
      val store_id = line.getAs[Long]("store_id")
      val num = line.getAs[Long]("num")

      val model = new UserConsumeAnalysisModel(companyId, merchant_id, store_id, channel_code)
      model.setKeyword(hour.toString())
      model.setNum(num)
      // Flag 3 marks these hourly rows apart from the rows the other steps write into the same
      // directory.
      model.setFlag("3")
      model
    })

    if(dayConsumeAnalysisRDD!=null){
      val resultDF = spark.sqlContext.createDataFrame(dayConsumeAnalysisRDD, classOf[UserConsumeAnalysisModel])
      // The columns are written to the directory in this order, with the month literal last.
      val resultConvertDF = resultDF.selectExpr("companyId","merchantId","storeId","channelCode","keyword","num","flag",s"'$month'")
      SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultConvertDF, spark)
    }
  }
}
