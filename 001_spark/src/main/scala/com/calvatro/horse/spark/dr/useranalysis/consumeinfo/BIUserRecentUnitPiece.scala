/*
 * Counts paying users by their average number of items per paid order, rounded up, and writes one
 * result set for a given month. data_temp_sql keeps only paid orders and averages items per user
 * and per channel, merchant and store into a temporary view. Six queries count distinct users per
 * unit_piece value for six dimension combinations, with -1 for each dimension that is rolled up.
 * calc unions them, maps each row to a UserConsumeAnalysisModel with flag "9", and appends them to
 * location.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserConsumeAnalysisModel
import org.apache.spark.sql.SparkSession

/**
  * @Description: 付费用户的客单件（付费订单商品件数均值向上取整）对应的用户数，
  *                按公司、渠道、商家、店铺维度组合汇总
  */
object BIUserRecentUnitPiece {

  /**
   * The is_pay_order = 1 filter sits in the inner query, so only paid orders enter the average.
   * Example: three paid orders with 2, 3 and 5 items give ceil(10 / 3) = 4. The non-null
   * conditions on b make the right join drop orders that have no matching user.
   */
  val data_temp_sql =
    """
      |select
      |tmp.company_id,
      |tmp.user_id,
      |tmp.channel_code,
      |tmp.merchant_id,
      |tmp.store_id,
      |ceil(sum(tmp.product_item_num) / count(1)) as unit_piece
      |from(
      |
      |select a.company_id,a.user_id,a.channel_code,a.merchant_id,a.store_id,a.product_item_num
      |from  dim.dim_user b
      |right join dwd.dwd_trade_order_inc a on a.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where  b.env='#env#' and a.dt>='#startDt#' and a.dt<='#endDt#' and b.create_time is not null and a.is_pay_order = 1
      |) tmp
      |group by tmp.company_id,tmp.user_id,tmp.channel_code,tmp.merchant_id,tmp.store_id
    """.stripMargin

  /**
   * Company totals, with channel '-1' and merchant and store -1L. A user whose store rows give
   * different unit_piece values is counted in each of those buckets.
   */
  val sql1 =
    """
      |select
      |tmp2.unit_piece,
      |tmp2.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.unit_piece
    """.stripMargin

  val sql2 =
    """
      |select
      |tmp2.unit_piece,
      |tmp2.company_id,
      |tmp2.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.channel_code, tmp2.unit_piece
    """.stripMargin

  val sql3 =
    """
      |select
      |tmp2.unit_piece,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.unit_piece
    """.stripMargin

  val sql4 =
    """
      |select
      |tmp2.unit_piece,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |-1L as store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.channel_code, tmp2.unit_piece
    """.stripMargin

  val sql5 =
    """
      |select
      |tmp2.unit_piece,
      |tmp2.company_id,
      |tmp2.channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.channel_code, tmp2.unit_piece
    """.stripMargin

  /**
   * Covers merchant and store with channel rolled up. The column order matches the other five
   * queries, so the union lines up.
   */
  val sql6 =
    """
      |select
      |tmp2.unit_piece,
      |tmp2.company_id,
      |'-1' as channel_code,
      |tmp2.merchant_id,
      |tmp2.store_id,
      |count(distinct(tmp2.user_id)) as num
      |from #data_temp_view# tmp2
      |group by tmp2.company_id, tmp2.merchant_id, tmp2.store_id, tmp2.unit_piece
    """.stripMargin


  def calc(spark: SparkSession, env:String, month: String, startDt:String,endDt:String ,location:String): Unit ={

    // The timestamp suffix keeps concurrent or repeated runs in one session from replacing each
    // other's view.
    val data_temp_view = "data_temp_view_" + System.currentTimeMillis()
    spark.sql(data_temp_sql.replaceAll("#env#", env).replaceAll("#startDt#", startDt).replaceAll("#endDt#", endDt)).createOrReplaceTempView(data_temp_view)
    val rdd1 = spark.sql(sql1.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd2 = spark.sql(sql2.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd3 = spark.sql(sql3.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd4 = spark.sql(sql4.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd5 = spark.sql(sql5.replaceAll("#data_temp_view#", data_temp_view)).rdd
    val rdd6 = spark.sql(sql6.replaceAll("#data_temp_view#", data_temp_view)).rdd

    // The union joins the six result sets one after another and does not remove duplicates. Each
    // aggregation level appears once because the -1 placeholders keep the rows apart.
    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)

    //构造结果集
    val unitPieceRDD = rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      // ceil returns a bigint, so this is read as Long. Reading it as Integer would fail when the
      // row is unpacked.
      val unit_piece = line.getAs[Long]("unit_piece")
      val channel_code = line.getAs[String]("channel_code")
      val merchant_id = line.getAs[Long]("merchant_id")
      val store_id = line.getAs[Long]("store_id")
      val num = line.getAs[Long]("num")
      val model = new UserConsumeAnalysisModel(companyId, merchant_id, store_id, channel_code)
      model.setKeyword(unit_piece.toString)
      model.setNum(num)
      // Flag "9" separates this metric from others written to the same location. keyword holds the
      // unit count as text.
      model.setFlag("9")
      model
    })

    //结果写表
    if (unitPieceRDD ne null) {
      val resultDF = spark.sqlContext.createDataFrame(unitPieceRDD, classOf[UserConsumeAnalysisModel])
      // The month is added as a quoted literal column after the seven model fields, keeping the
      // same layout as the other consume-info outputs.
      val resultConvertDF = resultDF.selectExpr("companyId", "merchantId", "storeId", "channelCode", "keyword", "num","flag",s"'$month'")
      SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultConvertDF, spark)
    }

  }

}
