/*
 * Counts distinct paying users by the item number of their first order in a date range, at six
 * rollup levels, and appends the counts tagged with flag "10" and a month. calc builds a temp view
 * from the order and user tables, runs the six rollup queries against it, unions the results, maps
 * each row to a UserConsumeAnalysisModel and writes the rows through SQLUtil. The rollup queries
 * read the view, so it must be created before they run.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserConsumeAnalysisModel
import org.apache.spark.sql.SparkSession

object BIUserRecentFirstUnitPiece {

  /**
   * Gives one row per company, user, channel, merchant and store over paid orders from startDt to
   * endDt inclusive. The WHERE tests on b drop orders with no dim_user row that has a create_time
   * in the same env, so unmatched right-join rows never survive. #env#, #startDt# and #endDt# are
   * text placeholders that calc fills in.
   */
  val data_temp_sql =
    """
      |select a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id,first(a.product_item_num) as first_product_item_num
      |from dim.dim_user b
      |right join dwd.dwd_trade_order_inc a on a.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where b.env='#env#' and a.dt>='#startDt#' and a.dt<='#endDt#' and a.is_pay_order = 1 and b.create_time is not null
      |group by a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id
    """.stripMargin

  /**
   * Company level only. The missing dimensions are filled with '-1' or -1L so that all six queries
   * share one column order, which union needs because it matches columns by position. If user 7's
   * first item is 2 in channel A and 3 in channel B, that user is counted once under 2 and once
   * under 3 here.
   */
  val sql1 =
    """
      |select
      |tmp2.first_product_item_num,
      |tmp2.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.first_product_item_num
    """.stripMargin

  /**
   * Company and channel level; merchant and store are -1.
   */
  val sql2 =
    """
      |select
      |tmp2.first_product_item_num,
      |tmp2.company_id,
      |tmp2.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.channel_code, tmp2.first_product_item_num
    """.stripMargin

  /**
   * Merchant level across all channels.
   */
  val sql3 =
    """
      |select
      |tmp2.first_product_item_num,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.first_product_item_num
    """.stripMargin

  val sql4 =
    """
      |select
      |tmp2.first_product_item_num,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.channel_code, tmp2.first_product_item_num
    """.stripMargin


  /**
   * Finest level, with every dimension kept.
   */
  val sql5 =
    """
      |select
      |tmp2.first_product_item_num,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.channel_code, tmp2.first_product_item_num
    """.stripMargin


  /**
   * Store level across all channels.
   */
  val sql6 =
    """
      |select
      |tmp2.first_product_item_num,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.first_product_item_num
    """.stripMargin

  def calc(spark:SparkSession,env:String,month:String,startDt:String,endDt:String,location:String): Unit ={
    // The millisecond suffix gives each call its own view name, since createOrReplaceTempView
    // would silently replace a view that has the same name.
    val data_temp_view = "data_temp_view_"+System.currentTimeMillis()
    // replaceAll treats its pattern as a regex and its replacement as a pattern too, so a value
    // containing $ or \ would be altered.
    spark.sql(data_temp_sql.replaceAll("#env#",env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).createOrReplaceTempView(data_temp_view)
    val rdd1 = spark.sql(sql1.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd2 = spark.sql(sql2.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd3 = spark.sql(sql3.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd4 = spark.sql(sql4.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd5 = spark.sql(sql5.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd6 = spark.sql(sql6.replaceAll("#data_temp_view#", data_temp_view)).rdd
    // union keeps duplicate rows and aligns columns by position, not by name.
    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)

    val firstUnitPieceRDD = rdd.map(line =>{
      // getAs[Long] needs these columns to be bigint, which the -1L literals keep true for the
      // placeholder columns.
      val companyId = line.getAs[Long]("company_id")
      val first_product_item_num = line.getAs[Long]("first_product_item_num")
      val channel_code = line.getAs[String]("channel_code")
      val merchant_id = line.getAs[Long]("merchant_id")
      val store_id = line.getAs[Long]("store_id")
      val num = line.getAs[Long]("num")

      val model = new UserConsumeAnalysisModel(companyId, merchant_id, store_id, channel_code)
      model.setKeyword(first_product_item_num.toString)
      model.setNum(num)
      // Flag "10" marks these rows as first-order item counts in the shared model; the price job
      // uses "8".
      model.setFlag("10")
      model
    })

    if(firstUnitPieceRDD != null) {
      // The bean class's properties become the DataFrame's columns, which selectExpr then picks by
      // name.
      val resultDF = spark.sqlContext.createDataFrame(firstUnitPieceRDD, classOf[UserConsumeAnalysisModel])

      // The last expression adds month as a quoted string literal, so every row written in this
      // run carries the same month.
      val resultConvertDF = resultDF.selectExpr(
        "companyId", "merchantId", "storeId",
        "channelCode", "keyword", "num",
        "flag", s"'$month'")

      // 保存结果
      SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultConvertDF,spark)
    }
  }
}
