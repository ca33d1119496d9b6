/*
 * Counts distinct paying users by the amount of their first order in a date range, at six rollup
 * levels, and appends the counts tagged with flag "8" and a month. calc builds a temp view keyed
 * by company, user, channel, merchant and store, runs six grouped counts over it, unions them by
 * position and turns each row into a UserConsumeAnalysisModel whose keyword is the price as text.
 * The rows are then written through SQLUtil.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import java.math.BigDecimal

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserConsumeAnalysisModel
import org.apache.spark.sql.SparkSession

object BIUserRecentFirstUnitPrice {

  /**
   * ifnull turns a null first amount into 0, so users whose order has no amount are counted under
   * price 0 instead of null. Conditions on b in WHERE keep only orders whose user has a dim_user
   * row with a create_time in the same env.
   */
  val data_temp_sql =
    """
      |select a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id,ifnull(first(a.order_amount),0) as first_unit_price
      |from dim.dim_user b
      |right join dwd.dwd_trade_order_inc a on a.env='#env#' and  a.company_id=b.company_id and a.user_id=b.id
      |where b.env='#env#' and a.dt>='#startDt#' and a.dt<='#endDt#' and a.is_pay_order = 1 and b.create_time is not null
      |group by a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id
    """.stripMargin

  /**
   * Users are grouped on the exact price value, so 9.9 and 9.90 are separate keys only if the
   * stored values differ. Each key gets its own row.
   */
  val sql1 =
    """
      |select
      |tmp2.first_unit_price,
      |tmp2.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.first_unit_price
    """.stripMargin

  /**
   * Company and channel level; merchant and store are -1L placeholders.
   */
  val sql2 =
    """
      |select
      |tmp2.first_unit_price,
      |tmp2.company_id,
      |tmp2.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.channel_code, tmp2.first_unit_price
    """.stripMargin

  /**
   * Merchant level with channel set to '-1'.
   */
  val sql3 =
    """
      |select
      |tmp2.first_unit_price,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.first_unit_price
    """.stripMargin

  val sql4 =
    """
      |select
      |tmp2.first_unit_price,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.channel_code, tmp2.first_unit_price
    """.stripMargin


  /**
   * Every dimension is kept; a user is counted once per store, channel and price.
   */
  val sql5 =
    """
      |select
      |tmp2.first_unit_price,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.channel_code, tmp2.first_unit_price
    """.stripMargin


  /**
   * Store level across all channels.
   */
  val sql6 =
    """
      |select
      |tmp2.first_unit_price,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.first_unit_price
    """.stripMargin

  def calc(spark:SparkSession, env:String, month:String, startDt:String, endDt:String, location:String): Unit ={

    // The view name carries the current milliseconds, so each call writes to its own view.
    val data_temp_view = "data_temp_view_"+System.currentTimeMillis()
    spark.sql(data_temp_sql.replaceAll("#env#",env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).createOrReplaceTempView(data_temp_view)

    // All six queries read the view registered just above and have to produce the same column
    // order for the union below.
    val rdd1 = spark.sql(sql1.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd2 = spark.sql(sql2.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd3 = spark.sql(sql3.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd4 = spark.sql(sql4.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd5 = spark.sql(sql5.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd6 = spark.sql(sql6.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)

    val firstUnitPriceRDD = rdd.map(line =>{
      val companyId = line.getAs[Long]("company_id")
      // Reading the price as BigDecimal relies on order_amount being a decimal column.
      val first_unit_price = line.getAs[BigDecimal]("first_unit_price")
      val channel_code = line.getAs[String]("channel_code")
      val merchant_id = line.getAs[Long]("merchant_id")
      val store_id = line.getAs[Long]("store_id")
      val num = line.getAs[Long]("num")

      val model = new UserConsumeAnalysisModel(companyId, merchant_id, store_id, channel_code)
      // BigDecimal.toString keeps the scale, so 12.50 becomes the keyword "12.50", not "12.5".
      model.setKeyword(first_unit_price.toString)
      model.setNum(num)
      // Flag "8" separates first-order price rows from the item-count rows (flag "10") that share
      // the same output model.
      model.setFlag("8")
      model
    })

    if(firstUnitPriceRDD != null) {
      // Columns come from the model's bean properties.
      val resultDF = spark.sqlContext.createDataFrame(firstUnitPriceRDD, classOf[UserConsumeAnalysisModel])

      // The month parameter is added as a constant string column after flag.
      val resultConvertDF = resultDF.selectExpr(
        "companyId", "merchantId", "storeId",
        "channelCode", "keyword", "num",
        "flag", s"'$month'")

      // 保存结果
      SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultConvertDF,spark)
    }
  }
}
