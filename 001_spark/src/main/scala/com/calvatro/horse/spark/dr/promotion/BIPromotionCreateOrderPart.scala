/*
 * Computes daily counts and amounts of created promotion orders per company, rolled up over every
 * combination of store, merchant and channel. distinct_data_sql reduces the day's rows to one row
 * per order, and each of sql1 to sql8 wraps it as a subquery and groups it at one level, putting
 * '-1' or -1L in the dimensions it folds away. calc fills in the environment and date
 * placeholders, runs the eight queries, maps each row through convertPromotion into a keyed
 * OrgPromotion, and unions the results.
 */
package com.calvatro.horse.spark.dr.promotion

import com.calvatro.horse.spark.common.CombineUtil
import com.calvatro.horse.spark.dr.model.OrgPromotion
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

object BIPromotionCreateOrderPart {

  /**
   * Collapses the data to one row per order per user per company/channel/merchant/store, taking one
   * element from each collect_set. Downstream "order" counts therefore count orders per slice, and
   * amounts sum one order_amount per order.
   */
  val distinct_data_sql =
    """
      |
      |select
      |
      |so.company_id,
      |so.channel_code,
      |so.merchant_id,
      |so.store_id,
      |so.user_id,
      |collect_set(so.order_code)[0] as order_code,
      |collect_set(so.order_amount)[0] as order_total_price
      |
      |from dwd.dwd_trade_order_inc so
      |where so.env='#env#' and so.dt='#dt#' and so.is_create_order=1 and so.is_promotion_order = 1
      |group by so.company_id,so.channel_code,so.merchant_id,so.store_id,so.user_id,so.order_code
      |""".stripMargin

  /**
   * Company-wide total: channel, merchant and store are all folded into sentinels. The is-not-null
   * checks leave out rows whose order_code came out null, so such rows add nothing to any of the
   * three measures.
   */
  val sql1 =
    s"""
      |select
      |
      |a.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |sum(if(a.order_code is not null,1,0)) as promotion_create_order_num,
      |count(distinct if(a.order_code is not null, a.user_id, null)) as promotion_create_user_num,
      |sum(if(a.order_code is not null,a.order_total_price,0)) as promotion_create_order_amount
      |
      |from (${distinct_data_sql}) a
      |group by a.company_id
      |""".stripMargin

  /**
   * Groups per store only, with channel and merchant folded into sentinels.
   */
  val sql2 =
    s"""
      |select
      |a.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |a.store_id,
      |sum(if(a.order_code is not null,1,0)) as promotion_create_order_num,
      |count(distinct if(a.order_code is not null, a.user_id, null)) as promotion_create_user_num,
      |sum(if(a.order_code is not null,a.order_total_price,0)) as promotion_create_order_amount
      |
      |from (${distinct_data_sql}) a
      |group by a.company_id,a.store_id
      |""".stripMargin

  /**
   * Groups per merchant only, with channel and store folded into sentinels.
   */
  val sql3 =
    s"""
      |select
      |a.company_id,
      |'-1' as channel_code,
      |a.merchant_id,
      |-1L as store_id,
      |sum(if(a.order_code is not null,1,0)) as promotion_create_order_num,
      |count(distinct if(a.order_code is not null, a.user_id, null)) as promotion_create_user_num,
      |sum(if(a.order_code is not null,a.order_total_price,0)) as promotion_create_order_amount
      |
      |from (${distinct_data_sql}) a
      |group by a.company_id,a.merchant_id
      |""".stripMargin

  /**
   * Groups per merchant and store, with channel folded into '-1'.
   */
  val sql4 =
    s"""
      |select
      |a.company_id,
      |'-1' as channel_code,
      |a.merchant_id,
      |a.store_id,
      |sum(if(a.order_code is not null,1,0)) as promotion_create_order_num,
      |count(distinct if(a.order_code is not null, a.user_id, null)) as promotion_create_user_num,
      |sum(if(a.order_code is not null,a.order_total_price,0)) as promotion_create_order_amount
      |
      |from (${distinct_data_sql}) a
      |group by a.company_id,a.merchant_id,a.store_id
      |""".stripMargin

  /**
   * Groups per channel only, with merchant and store folded into sentinels.
   */
  val sql5 =
    s"""
      |select
      |a.company_id,
      |a.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |sum(if(a.order_code is not null,1,0)) as promotion_create_order_num,
      |count(distinct if(a.order_code is not null, a.user_id, null)) as promotion_create_user_num,
      |sum(if(a.order_code is not null,a.order_total_price,0)) as promotion_create_order_amount
      |
      |from (${distinct_data_sql}) a
      |group by a.company_id,a.channel_code
      |""".stripMargin

  /**
   * Groups per channel and store, with merchant folded into -1.
   */
  val sql6 =
    s"""
      |select
      |a.company_id,
      |a.channel_code,
      |-1L as merchant_id,
      |a.store_id,
      |sum(if(a.order_code is not null,1,0)) as promotion_create_order_num,
      |count(distinct if(a.order_code is not null, a.user_id, null)) as promotion_create_user_num,
      |sum(if(a.order_code is not null,a.order_total_price,0)) as promotion_create_order_amount
      |
      |from (${distinct_data_sql}) a
      |group by a.company_id,a.store_id,a.channel_code
      |""".stripMargin

  /**
   * Groups per channel and merchant, with store folded into -1.
   */
  val sql7 =
    s"""
      |select
      |a.company_id,
      |a.channel_code,
      |a.merchant_id,
      |-1L as store_id,
      |sum(if(a.order_code is not null,1,0)) as promotion_create_order_num,
      |count(distinct if(a.order_code is not null, a.user_id, null)) as promotion_create_user_num,
      |sum(if(a.order_code is not null,a.order_total_price,0)) as promotion_create_order_amount
      |
      |from (${distinct_data_sql}) a
      |group by a.company_id,a.merchant_id,a.channel_code
      |""".stripMargin

  /**
   * Finest level, with no sentinels; a user may have several orders here, so the order count can
   * exceed the user count.
   */
  val sql8 =
    // For example, if one user places two orders of 10 and 15 at the same channel, merchant and
    // store, the row here has an order count of 2, a user count of 1 and an amount of 25.
    s"""
      |select
      |a.company_id,
      |a.channel_code,
      |a.merchant_id,
      |a.store_id,
      |sum(if(a.order_code is not null,1,0)) as promotion_create_order_num,
      |count(distinct if(a.order_code is not null, a.user_id, null)) as promotion_create_user_num,
      |sum(if(a.order_code is not null,a.order_total_price,0)) as promotion_create_order_amount
      |
      |from (${distinct_data_sql}) a
      |group by a.company_id,a.merchant_id,a.store_id,a.channel_code
      |""".stripMargin

  /**
   * Each level keeps a different set of sentinel positions, so its keys differ from the other
   * levels' keys. The result therefore holds each level's rows side by side, and there is no need
   * to merge them.
   */
  def calc(spark:SparkSession, env:String, dt:String):RDD[(String, OrgPromotion)]={

    // The #env# and #dt# placeholders sit inside distinct_data_sql, so they must be replaced in
    // each composed query before it is run.
    val rdd1 = spark.sql(sql1.replaceAll("#env#",env).replaceAll("#dt#",dt)).rdd.map(convertPromotion)
    val rdd2 = spark.sql(sql2.replaceAll("#env#",env).replaceAll("#dt#",dt)).rdd.map(convertPromotion)
    val rdd3 = spark.sql(sql3.replaceAll("#env#",env).replaceAll("#dt#",dt)).rdd.map(convertPromotion)
    val rdd4 = spark.sql(sql4.replaceAll("#env#",env).replaceAll("#dt#",dt)).rdd.map(convertPromotion)
    val rdd5 = spark.sql(sql5.replaceAll("#env#",env).replaceAll("#dt#",dt)).rdd.map(convertPromotion)
    val rdd6 = spark.sql(sql6.replaceAll("#env#",env).replaceAll("#dt#",dt)).rdd.map(convertPromotion)
    val rdd7 = spark.sql(sql7.replaceAll("#env#",env).replaceAll("#dt#",dt)).rdd.map(convertPromotion)
    val rdd8 = spark.sql(sql8.replaceAll("#env#",env).replaceAll("#dt#",dt)).rdd.map(convertPromotion)

    // RDD union concatenates the inputs without a shuffle and without removing duplicates, so the
    // output has as many elements as all eight results together.
    rdd1.union(rdd2)
      .union(rdd3)
      .union(rdd4)
      .union(rdd5)
      .union(rdd6)
      .union(rdd7)
      .union(rdd8)

  }

  /**
   * Turns one aggregated row from any of the eight queries into a pair of a grouping key and an
   * OrgPromotion.
   */
  def convertPromotion(r:Row):Tuple2[String,OrgPromotion]={

    // getAs casts without converting, so each requested type must match the query's column type.
    // The sentinels are written as -1L so that they come out as Long, just like the real merchant
    // and store ids.
    val companyId:Long = r.getAs[Long]("company_id")
    val channelCode:String = r.getAs[String]("channel_code")
    val merchantId:Long = r.getAs[Long]("merchant_id")
    // No type argument is given here; the Long annotation on the val makes getAs return Long.
    val storeId:Long = r.getAs("store_id")

    // sum of the 0/1 flags and count(distinct) both produce bigint, which is read here as Long.
    val promotionCreateUserNum = r.getAs[Long]("promotion_create_user_num")
    val promotionCreateOrderNum = r.getAs[Long]("promotion_create_order_num")
    // This cast succeeds only if the summed amount column is a decimal type.
    val promotionCreateOrderAmount = r.getAs[java.math.BigDecimal]("promotion_create_order_amount")

    // The key is built from the same four dimension values passed to the constructor below, so the
    // sentinel values become part of the key.
    val key = CombineUtil.genKey(companyId, merchantId, storeId, channelCode)

    val orgPromotion = new OrgPromotion(companyId, merchantId, storeId, channelCode)
    orgPromotion.setPromotionCreateUserNum(promotionCreateUserNum)
    orgPromotion.setPromotionCreateOrderNum(promotionCreateOrderNum)
    orgPromotion.setPromotionCreateOrderAmount(promotionCreateOrderAmount)

    (key, orgPromotion)
  }

}
