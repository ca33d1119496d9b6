/*
 * Counts promotion page views (pv) and distinct users (uv) for one day, at eight levels of detail
 * from company-wide down to company, channel, merchant and store. calc first turns promotionMpSql
 * into a temporary view of promoted mp rows. It then runs sql1 to sql8 against that view.
 * convertPromotion turns each result row into a (key, OrgPromotion) pair, and calc unions the
 * eight results. The view has to be registered before the eight queries run, because they refer to
 * it by its generated name.
 */
package com.calvatro.horse.spark.dr.promotion

import com.calvatro.horse.spark.common.CombineUtil
import com.calvatro.horse.spark.dr.model.OrgPromotion
import org.apache.spark.sql.{Row, SparkSession}

object BIPromotionUserBehaviorPart {

  /**
   * Both #startDate# and #endDate# are set to dt, so the promotion window test in promotionMpSql
   * is checked against that single day. The same dt also filters ub.dt in the eight queries.
   */
  def calc(spark: SparkSession, env: String, dt: String) = {
    // The millisecond suffix gives the view a different name in each call made at a different
    // millisecond, so one call does not overwrite another call's view in the session.
    val promotionMpTempView = "promotion_mp" + System.currentTimeMillis()
    spark.sql(promotionMpSql.replaceAll("#env#", env)
      .replaceAll("#startDate#", dt)
      .replaceAll("#endDate#", dt)
    ).createOrReplaceTempView(promotionMpTempView)

    // one aggregation per combination of channel / merchant / store, -1 standing for "all"
    val rdd1 = spark.sql(sql1.replaceAll("#env#", env)
      .replaceAll("#dt#", dt)
      .replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd
      .map(r => convertPromotion(r))
    // rdd2 to rdd8 repeat the rdd1 steps with sql2 to sql8; only the grouping columns differ.
    val rdd2 = spark.sql(sql2.replaceAll("#env#", env)
      .replaceAll("#dt#", dt)
      .replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd
      .map(r => convertPromotion(r))
    val rdd3 = spark.sql(sql3.replaceAll("#env#", env)
      .replaceAll("#dt#", dt)
      .replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd
      .map(r => convertPromotion(r))
    val rdd4 = spark.sql(sql4.replaceAll("#env#", env)
      .replaceAll("#dt#", dt)
      .replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd
      .map(r => convertPromotion(r))
    val rdd5 = spark.sql(sql5.replaceAll("#env#", env)
      .replaceAll("#dt#", dt)
      .replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd
      .map(r => convertPromotion(r))
    val rdd6 = spark.sql(sql6.replaceAll("#env#", env)
      .replaceAll("#dt#", dt)
      .replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd
      .map(r => convertPromotion(r))
    val rdd7 = spark.sql(sql7.replaceAll("#env#", env)
      .replaceAll("#dt#", dt)
      .replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd
      .map(r => convertPromotion(r))
    val rdd8 = spark.sql(sql8.replaceAll("#env#", env)
      .replaceAll("#dt#", dt)
      .replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd
      .map(r => convertPromotion(r))

    // union concatenates the eight RDDs without merging or de-duplicating them. Each row stays
    // tagged by which of channel, merchant and store hold -1, so the levels can be told apart by
    // key.
    val totalRdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6).union(rdd7).union(rdd8)
    // The view is dropped from the session catalog after the eight queries have been parsed into
    // DataFrames.
    spark.catalog.dropTempView(promotionMpTempView)
    totalRdd
  }

  /**
   * The row must have these six columns under exactly these names, which every one of sql1 to sql8
   * provides. The key is built from the same four values as the OrgPromotion, so a sql1 row for
   * company 7 carries merchant -1, store -1 and channel "-1" in both.
   */
  def convertPromotion(r: Row): (String, OrgPromotion) = {
    val companyId = r.getAs[Long]("company_id")
    val channelCode = r.getAs[String]("channel_code")
    val merchantId = r.getAs[Long]("merchant_id")
    val storeId = r.getAs[Long]("store_id")
    // pv is the count(1) of joined rows. A behavior row whose mp_id matches several rows of the
    // view is therefore counted once per match, while uv counts each user_id once per group.
    val pv = r.getAs[Long]("prom_mp_pv")
    val uv = r.getAs[Long]("prom_mp_uv")

    val key = CombineUtil.genKey(companyId, merchantId, storeId, channelCode)
    val orgPromotion = new OrgPromotion(companyId, merchantId, storeId, channelCode)
    orgPromotion.setPv(pv)
    orgPromotion.setUv(uv)
    (key, orgPromotion)
  }

  /**
   * Picks mp rows of promotions that have started by #endDate# and whose extended end has not
   * passed #startDate#. The extension is datediff(end, start)+1 days. For example, a promotion
   * whose end is 2 days after its start gets calc_start_time 3 days before the start and
   * calc_end_time 3 days after the end. collect_set(...)[0] keeps one value per group.
   */
  val promotionMpSql = {
    """
      |select
      |m.promotion_id, m.mp_id, m.channel_code, m.merchant_id, m.store_id, m.company_id,
      |collect_set(to_date(p.start_time))[0] as promotion_start_time,
      |collect_set(to_date(p.end_time))[0] as promotion_end_time,
      |collect_set(date_sub(p.start_time, datediff(p.end_time,p.start_time)+1))[0] as calc_start_time,
      |collect_set(date_add(p.end_time, datediff(p.end_time,p.start_time)+1))[0] as calc_end_time
      |from ods.ods_promotion_promotion p
      |join dws.dws_promotion_mp_sale m on m.env = '#env#' and m.promotion_id = p.id
      |where p.env = '#env#'
      |and to_date(p.start_time) <= '#endDate#' and date_add(end_time, datediff(end_time,start_time)+1) >= '#startDate#'
      |group by m.promotion_id, m.mp_id, m.channel_code, m.merchant_id, m.store_id, m.company_id
    """.stripMargin
  }

  /**
   * Company-level totals. The inner join drops behavior rows whose mp_id and company_id match no
   * row of the view, and only event_name 2 is counted.
   */
  val sql1 =
    """
      |select
      |
      |mp.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(1) as prom_mp_pv,
      |count(distinct ub.user_id) as prom_mp_uv
      |
      |from dwd.dwd_user_behavior_inc ub
      |join #promotionMpTempView# mp on ub.env = '#env#' and ub.mp_id = mp.mp_id and ub.company_id = mp.company_id
      |where ub.env='#env#' and ub.dt='#dt#' and ub.event_name in (2)
      |group by mp.company_id
      |""".stripMargin

  /**
   * Per company and store, with merchant and channel set to -1.
   */
  val sql2 =
    """
      |select
      |
      |mp.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |mp.store_id as store_id,
      |count(1) as prom_mp_pv,
      |count(distinct ub.user_id) as prom_mp_uv
      |
      |from dwd.dwd_user_behavior_inc ub
      |join #promotionMpTempView# mp on ub.env = '#env#' and ub.mp_id = mp.mp_id and ub.company_id = mp.company_id
      |where ub.env='#env#' and ub.dt='#dt#' and ub.event_name in (2)
      |group by mp.company_id,mp.store_id
      |""".stripMargin

  /**
   * Per company and merchant, with store and channel set to -1.
   */
  val sql3 =
    """
      |select
      |
      |mp.company_id,
      |'-1' as channel_code,
      |mp.merchant_id,
      |-1L as store_id,
      |count(1) as prom_mp_pv,
      |count(distinct ub.user_id) as prom_mp_uv
      |
      |from dwd.dwd_user_behavior_inc ub
      |join #promotionMpTempView# mp on ub.env = '#env#' and ub.mp_id = mp.mp_id and ub.company_id = mp.company_id
      |where ub.env='#env#' and ub.dt='#dt#' and ub.event_name in (2)
      |group by mp.company_id,mp.merchant_id
      |""".stripMargin

  /**
   * Per company, merchant and store, with channel set to "-1".
   */
  val sql4 =
    """
      |select
      |
      |mp.company_id,
      |'-1' as channel_code,
      |mp.merchant_id,
      |mp.store_id as store_id,
      |count(1) as prom_mp_pv,
      |count(distinct ub.user_id) as prom_mp_uv
      |
      |from dwd.dwd_user_behavior_inc ub
      |join #promotionMpTempView# mp on ub.env = '#env#' and ub.mp_id = mp.mp_id and ub.company_id = mp.company_id
      |where ub.env='#env#' and ub.dt='#dt#' and ub.event_name in (2)
      |group by mp.company_id,mp.merchant_id,mp.store_id
      |""".stripMargin

  /**
   * Per company and channel, with merchant and store set to -1.
   */
  val sql5 =
    """
      |select
      |
      |mp.company_id,
      |mp.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |count(1) as prom_mp_pv,
      |count(distinct ub.user_id) as prom_mp_uv
      |
      |from dwd.dwd_user_behavior_inc ub
      |join #promotionMpTempView# mp on ub.env = '#env#' and ub.mp_id = mp.mp_id and ub.company_id = mp.company_id
      |where ub.env='#env#' and ub.dt='#dt#' and ub.event_name in (2)
      |group by mp.company_id,mp.channel_code
      |""".stripMargin

  /**
   * Per company, channel and store, with merchant set to -1.
   */
  val sql6 =
    """
      |select
      |
      |mp.company_id,
      |mp.channel_code,
      |-1L as merchant_id,
      |mp.store_id as store_id,
      |count(1) as prom_mp_pv,
      |count(distinct ub.user_id) as prom_mp_uv
      |
      |from dwd.dwd_user_behavior_inc ub
      |join #promotionMpTempView# mp on ub.env = '#env#' and ub.mp_id = mp.mp_id and ub.company_id = mp.company_id
      |where ub.env='#env#' and ub.dt='#dt#' and ub.event_name in (2)
      |group by mp.company_id,mp.channel_code,mp.store_id
      |""".stripMargin

  /**
   * Per company, channel and merchant, with store set to -1.
   */
  val sql7 =
    """
      |select
      |
      |mp.company_id,
      |mp.channel_code,
      |mp.merchant_id,
      |-1L as store_id,
      |count(1) as prom_mp_pv,
      |count(distinct ub.user_id) as prom_mp_uv
      |
      |from dwd.dwd_user_behavior_inc ub
      |join #promotionMpTempView# mp on ub.env = '#env#' and ub.mp_id = mp.mp_id and ub.company_id = mp.company_id
      |where ub.env='#env#' and ub.dt='#dt#' and ub.event_name in (2)
      |group by mp.company_id,mp.channel_code,mp.merchant_id
      |""".stripMargin

  /**
   * The finest level, grouped by all four columns, so no column is set to -1.
   */
  val sql8 =
    """
      |select
      |
      |mp.company_id,
      |mp.channel_code,
      |mp.merchant_id,
      |mp.store_id as store_id,
      |count(1) as prom_mp_pv,
      |count(distinct ub.user_id) as prom_mp_uv
      |
      |from dwd.dwd_user_behavior_inc ub
      |join #promotionMpTempView# mp on ub.env = '#env#' and ub.mp_id = mp.mp_id and ub.company_id = mp.company_id
      |where ub.env='#env#' and ub.dt='#dt#' and ub.event_name in (2)
      |group by mp.company_id,mp.channel_code,mp.merchant_id,mp.store_id
      |""".stripMargin

}
