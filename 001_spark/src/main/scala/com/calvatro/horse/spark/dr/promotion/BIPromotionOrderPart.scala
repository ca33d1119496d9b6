/*
 * Computes promotion-order metrics for one env and dt partition of the trade order table, at eight
 * levels of detail per company. Eight SQL templates share the same measures and differ only in
 * which of merchant, store and channel they group by; a dimension that is rolled up is emitted as
 * the sentinel -1 ('-1' for channel). The templates cover all eight present/absent combinations of
 * those three dimensions. calc fills in the placeholders, runs each query, turns every result row
 * into a (key, OrgPromotion) pair through convertPromotion, and returns the union of all eight as
 * one RDD.
 */
package com.calvatro.horse.spark.dr.promotion

import com.calvatro.horse.spark.common.CombineUtil
import com.calvatro.horse.spark.dr.model.OrgPromotion
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

object BIPromotionOrderPart {
  /**
   * Both placeholders are replaced in every template before it runs, so env and dt must be plain
   * values that match the env and dt partition columns. String.replaceAll treats the first
   * argument as a regex and the second as a replacement pattern, so a '$' or '\' in env or dt
   * would be read as a group reference or escape, not copied. spark.sql analyses each query when
   * it is called, but no rows are read until the returned RDD is acted on.
   */
  def calc(spark: SparkSession, env: String, dt: String) = {
    // Each query result becomes an RDD of (key, OrgPromotion) pairs through the same converter.
    // This works because all eight queries emit identical column names and types.
    val rdd1 = spark.sql(sql1.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd
      .map(convertPromotion(_))
    val rdd2 = spark.sql(sql2.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd
      .map(convertPromotion(_))
    val rdd3 = spark.sql(sql3.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd
      .map(convertPromotion(_))
    val rdd4 = spark.sql(sql4.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd
      .map(convertPromotion(_))
    val rdd5 = spark.sql(sql5.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd
      .map(convertPromotion(_))
    val rdd6 = spark.sql(sql6.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd
      .map(convertPromotion(_))
    val rdd7 = spark.sql(sql7.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd
      .map(convertPromotion(_))
    val rdd8 = spark.sql(sql8.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd
      .map(convertPromotion(_))

    // union only concatenates partitions, with no shuffle and no merging. The result has as many
    // partitions as the eight inputs together, and each slice row stays a separate record even
    // when a caller later combines by key.
    val rdd: RDD[(String, OrgPromotion)] = rdd1.union(rdd2).union(rdd3).union(rdd4)
      .union(rdd5).union(rdd6).union(rdd7).union(rdd8)
    rdd
  }

  /**
   * Columns are looked up by name, so every query must keep these aliases. Count and bigint sums
   * come back as Long, and decimal sums come back as java.math.BigDecimal. If order_amount were
   * not a decimal column, the BigDecimal reads would fail with a ClassCastException. A null read
   * through getAs[Long] unboxes to 0 in Scala, but a null BigDecimal (for example a sum over only
   * null amounts) stays null and is passed to the setters as is.
   */
  def convertPromotion(r: Row) = {
    // The sentinel columns are written as -1L literals so they are bigint and read correctly as
    // Long, just like the real merchant_id and store_id columns.
    val companyId: Long = r.getAs[Long]("company_id")
    val channelCode: String = r.getAs[String]("channel_code")
    val merchantId: Long = r.getAs[Long]("merchant_id")
    val storeId: Long = r.getAs[Long]("store_id")
    val promotionCreateUserNum: Long = r.getAs[Long]("promotion_create_user_num")
    val promotionCreateOrderNum = r.getAs[Long]("promotion_create_order_num")
    val promotionCreateOrderAmount = r.getAs[java.math.BigDecimal]("promotion_create_order_amount")
    // The prom_sale_* columns aggregate paid promotion orders (is_pay_order==1) and feed the Pay
    // setters, even though the SQL names them differently.
    val promotionPayUserNum: Long = r.getAs[Long]("prom_sale_user_num")
    val promotionPayOrderNum = r.getAs[Long]("prom_sale_order_num")
    val promotionPayOrderAmount = r.getAs[java.math.BigDecimal]("prom_sale_amount")

    // The cancel measures count promotion orders whose order_status equals 9000.
    val promotionCancelUserNum: Long = r.getAs[Long]("promotion_cancel_user_num")
    val promotionCancelOrderNum = r.getAs[Long]("promotion_cancel_order_num")
    val promotionCancelOrderAmount = r.getAs[java.math.BigDecimal]("promotion_cancel_order_amount")
    // This counts distinct users with a promotion order flagged is_new_user_order, whether or not
    // that order was paid.
    val promotionNewUserNum: Long = r.getAs[Long]("prom_new_sale_user_num")
    val promotionNewUserOrderAmount: java.math.BigDecimal = r.getAs[java.math.BigDecimal]("promotion_new_user_order_amount")


    // The key is built from all four dimension values with the sentinels included, so a rolled-up
    // slice such as (company, -1, -1, '-1') gets its own key and does not collide with any
    // detailed slice.
    val key: String = CombineUtil.genKey(companyId, merchantId, storeId, channelCode)
    // The constructor receives the dimensions in the same order as genKey: company, merchant,
    // store, channel.
    val orgPromotion = new OrgPromotion(companyId, merchantId, storeId, channelCode)
    orgPromotion.setPromotionCreateUserNum(promotionCreateUserNum)
    orgPromotion.setPromotionCreateOrderNum(promotionCreateOrderNum)
    orgPromotion.setPromotionCreateOrderAmount(promotionCreateOrderAmount)
    orgPromotion.setPromotionPayUserNum(promotionPayUserNum)
    orgPromotion.setPromotionPayOrderNum(promotionPayOrderNum)
    orgPromotion.setPromotionPayOrderAmount(promotionPayOrderAmount)

    orgPromotion.setPromotionCancelUserNum(promotionCancelUserNum)
    orgPromotion.setPromotionCancelOrderNum(promotionCancelOrderNum)
    orgPromotion.setPromotionCancelOrderAmount(promotionCancelOrderAmount)
    orgPromotion.setPromotionNewUserNum(promotionNewUserNum)
    orgPromotion.setPromotionNewUserOrderAmount(promotionNewUserOrderAmount)

(key, orgPromotion)
}

  /**
   * This query is the company-wide rollup, with merchant, store and channel all set to the
   * sentinel. Every query uses the same measure patterns. sum(if(cond,1,0)) counts matching
   * orders. count(distinct(if(cond,user_id,null))) counts distinct matching users, because nulls
   * are ignored. sum(if(cond,order_amount,0)) adds up their amounts. Example: user U has two paid
   * promotion orders of 10 and 5, and user V has one of 20. That gives prom_sale_order_num 3,
   * prom_sale_user_num 2 and prom_sale_amount 35. Only rows with is_leaf = 1 are counted, in every
   * query.
   */
  val sql1 =
    """
      |select
      |a.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,1,0)) as promotion_create_order_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_create_order_amount,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,1,0)) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_amount,0)) as prom_sale_amount,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,1,0)) as promotion_cancel_order_num,
      |count(distinct(if(a.order_status==9000 and a.is_promotion_order==1,a.user_id,null))) as promotion_cancel_user_num,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,a.order_amount,0)) as promotion_cancel_order_amount,
      |count(distinct(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_new_sale_user_num,
      |sum(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_new_user_order_amount
      |from dwd.dwd_trade_order_inc a
      |where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1
      |group by a.company_id
      |""".stripMargin

  /**
   * This query groups by company and store, with merchant rolled up. User counts are distinct
   * within each slice and cannot be added across slices. A user who ordered in two stores counts
   * once in each store row but only once in the company row from sql1.
   */
  val sql2 =
    """
      |select
      |a.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |a.store_id,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,1,0)) as promotion_create_order_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_create_order_amount,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,1,0)) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_amount,0)) as prom_sale_amount,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,1,0)) as promotion_cancel_order_num,
      |count(distinct(if(a.order_status==9000 and a.is_promotion_order==1,a.user_id,null))) as promotion_cancel_user_num,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,a.order_amount,0)) as promotion_cancel_order_amount,
      |count(distinct(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_new_sale_user_num,
      |sum(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_new_user_order_amount
      |from dwd.dwd_trade_order_inc a
      |where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1
      |group by a.company_id,a.store_id
      |""".stripMargin

  /**
   * This query groups by company and merchant, with store and channel rolled up to the sentinel.
   */
  val sql3 =
    """
      |select
      |a.company_id,
      |'-1' as channel_code,
      |a.merchant_id,
      |-1L as store_id,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,1,0)) as promotion_create_order_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_create_order_amount,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,1,0)) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_amount,0)) as prom_sale_amount,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,1,0)) as promotion_cancel_order_num,
      |count(distinct(if(a.order_status==9000 and a.is_promotion_order==1,a.user_id,null))) as promotion_cancel_user_num,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,a.order_amount,0)) as promotion_cancel_order_amount,
      |count(distinct(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_new_sale_user_num,
      |sum(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_new_user_order_amount
      |from dwd.dwd_trade_order_inc a
      |where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1
      |group by a.company_id,a.merchant_id
      |""".stripMargin

  /**
   * This query groups by company, merchant and store across all channels. Unlike sql2, a store row
   * here is split further by the merchant it appears under.
   */
  val sql4 =
    """
      |select
      |a.company_id,
      |'-1' as channel_code,
      |a.merchant_id,
      |a.store_id,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,1,0)) as promotion_create_order_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_create_order_amount,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,1,0)) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_amount,0)) as prom_sale_amount,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,1,0)) as promotion_cancel_order_num,
      |count(distinct(if(a.order_status==9000 and a.is_promotion_order==1,a.user_id,null))) as promotion_cancel_user_num,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,a.order_amount,0)) as promotion_cancel_order_amount,
      |count(distinct(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_new_sale_user_num,
      |sum(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_new_user_order_amount
      |from dwd.dwd_trade_order_inc a
      |where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1
      |group by a.company_id,a.merchant_id,a.store_id
      |""".stripMargin


  /**
   * This query groups by company and channel, with merchant and store rolled up. From here on
   * channel_code comes from the data rather than the '-1' literal. A null channel_code would form
   * its own group, and its key would be built from that null.
   */
  val sql5 =
    """
      |select
      |a.company_id,
      |a.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,1,0)) as promotion_create_order_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_create_order_amount,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,1,0)) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_amount,0)) as prom_sale_amount,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,1,0)) as promotion_cancel_order_num,
      |count(distinct(if(a.order_status==9000 and a.is_promotion_order==1,a.user_id,null))) as promotion_cancel_user_num,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,a.order_amount,0)) as promotion_cancel_order_amount,
      |count(distinct(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_new_sale_user_num,
      |sum(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_new_user_order_amount
      |from dwd.dwd_trade_order_inc a
      |where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1
      |group by a.company_id,a.channel_code
      |""".stripMargin

  /**
   * This query groups by company, store and channel, with merchant rolled up. The order of the
   * group by columns does not affect the result; only the set of columns decides the slice.
   */
  val sql6 =
    """
      |select
      |a.company_id,
      |a.channel_code,
      |-1L as merchant_id,
      |a.store_id,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,1,0)) as promotion_create_order_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_create_order_amount,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,1,0)) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_amount,0)) as prom_sale_amount,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,1,0)) as promotion_cancel_order_num,
      |count(distinct(if(a.order_status==9000 and a.is_promotion_order==1,a.user_id,null))) as promotion_cancel_user_num,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,a.order_amount,0)) as promotion_cancel_order_amount,
      |count(distinct(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_new_sale_user_num,
      |sum(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_new_user_order_amount
      |from dwd.dwd_trade_order_inc a
      |where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1
      |group by a.company_id,a.store_id,a.channel_code
      |""".stripMargin
  /**
   * This query groups by company, merchant and channel, with store set to the sentinel -1.
   */
  val sql7 =
    """
      |select
      |a.company_id,
      |a.channel_code,
      |a.merchant_id,
      |-1L as store_id,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,1,0)) as promotion_create_order_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_create_order_amount,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,1,0)) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_amount,0)) as prom_sale_amount,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,1,0)) as promotion_cancel_order_num,
      |count(distinct(if(a.order_status==9000 and a.is_promotion_order==1,a.user_id,null))) as promotion_cancel_user_num,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,a.order_amount,0)) as promotion_cancel_order_amount,
      |count(distinct(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_new_sale_user_num,
      |sum(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_new_user_order_amount
      |from dwd.dwd_trade_order_inc a
      |where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1
      |group by a.company_id,a.merchant_id,a.channel_code
      |""".stripMargin
  /**
   * This query is the finest slice, with one row per company, merchant, store and channel and no
   * sentinels. Its order counts and amounts add up to the coarser rows for the same company, but
   * its distinct-user counts do not.
   */
  val sql8 =
    """
      |select
      |a.company_id,
      |a.channel_code,
      |a.merchant_id,
      |a.store_id,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,1,0)) as promotion_create_order_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_create_order_amount,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,1,0)) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_amount,0)) as prom_sale_amount,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,1,0)) as promotion_cancel_order_num,
      |count(distinct(if(a.order_status==9000 and a.is_promotion_order==1,a.user_id,null))) as promotion_cancel_user_num,
      |sum(if(a.order_status==9000 and a.is_promotion_order==1,a.order_amount,0)) as promotion_cancel_order_amount,
      |count(distinct(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_new_sale_user_num,
      |sum(if(a.is_new_user_order==1 and a.is_promotion_order==1,a.order_amount,0)) as promotion_new_user_order_amount
      |from dwd.dwd_trade_order_inc a
      |where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1
      |group by a.company_id,a.merchant_id,a.store_id,a.channel_code
      |""".stripMargin
}
