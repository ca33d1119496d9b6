/*
 * For each day between the request's start and end dates, runs Hive SQL over order, behavior,
 * return, rating, promotion and user tables. It first builds per-user behavior counts by brand and
 * category and by product and channel, and writes them to two ADS tables. It then aggregates paid
 * and created orders into rolling-window, daily and latest-order figures and writes them to the
 * HBase user profile table, some as plain columns and some as increments. Intermediate results go
 * into temp views with timestamp suffixes; later SQL and the RFM daily calc join them, and they
 * are dropped at the end of the day.
 */
package com.calvatro.horse.spark.dr.user

import java.util
import java.util.Date

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.hbase.{HBaseAccountRequest, HBaseAccountStore, HBaseRDDStore, HBaseWriteRequest}
import com.calvatro.horse.spark.model.UserTrade
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable.ListBuffer

/**
 * 用户行为标签
 */
object UserBehaviorCount extends DataSetCalcTrait[Object] {

  /**
   * Counts one day's detail-page views, favorites and add-to-cart events per guid, product,
   * channel, brand and category. Its nine columns are in the same order as orderMpSchema, because
   * orderMpDF is unioned with it by position to fill the channel count table. The #env# and #dt#
   * placeholders are filled in with replaceAll before the query runs.
   */
  val mpBehaviorSQL =
    """
      |select guid,company_id,channel_code,mp_id,'#dt#' as date_dt,
      |case event_name
      |when 2 then 'viewDetailPage'
      |when 3 then 'favorite'
      |when 4 then 'addCart'
      |end behavior_type,
      |count(id) as count,brand_id,category_id
      |from dwd.dwd_user_behavior_inc
      |where env='#env#' and dt='#dt#' and event_name in (2,3,4)
      |group by company_id,guid,event_name,mp_id,brand_id,category_id,channel_code
      |""".stripMargin

  /**
   * One day's order items that were created or paid. mp_id is cast to string so it fits the
   * StringType mp_id column of orderMpSchema. The loop expands each row into submitOrder and/or
   * payOrder rows.
   */
  val orderMpSql =
    """
      |select user_id,company_id,cast(mp_id as string) mp_id,channel_code,
      |is_create_order,is_pay_order,brand_id,category_id
      |from dwd.dwd_trade_order_item_inc where (is_create_order=1 or is_pay_order=1) and env='#env#' and dt='#dt#'
    """.stripMargin

  /**
   * For each guid, event and brand, counts one day's behavior events and tags them with tag_type
   * 'brand'. The left join to dim_user adds mobile when the user is known; unmatched rows keep a
   * null mobile. Its ten columns follow the order of resultSql, so the three queries can be
   * unioned by position into the behavior count table.
   */
  val brandBehaviorSql =
    """
      |select a.guid,'#dt#' as date,
      |case a.event_name
      |when 2 then 'viewDetailPage'
      |when 3 then 'favorite'
      |when 4 then 'addCart'
      |end behavior_type,
      |'brand' tag_type,a.brand_name as tag,count(a.id) as count,a.company_id,a.user_id,b.mobile,a.brand_id as tag_id
      |from dwd.dwd_user_behavior_inc a
      |left join dim.dim_user b on b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where a.env='#env#' and a.dt='#dt#' and a.event_name in (2,3,4)
      |group by a.company_id,a.guid,a.event_name,a.brand_name,a.user_id,b.mobile,a.brand_id
    """.stripMargin

  /**
   * Same shape as brandBehaviorSql but keyed by category. Rows whose category_name is the literal
   * text 'undefined' are excluded.
   */
  val categoryBehaviorSql =
    """
      |select a.guid,'#dt#' as date,
      |case a.event_name
      |when 2 then 'viewDetailPage'
      |when 3 then 'favorite'
      |when 4 then 'addCart'
      |end behavior_type,
      |'category' tag_type,a.category_name as tag,count(a.id) as count,a.company_id,a.user_id,b.mobile,a.category_id as tag_id
      |from dwd.dwd_user_behavior_inc a
      |left join dim.dim_user b on b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where a.env='#env#' and a.dt='#dt#' and a.event_name in (2,3,4) and a.category_name != 'undefined'
      |group by a.company_id,a.guid,a.event_name,a.category_name,a.user_id,b.mobile,a.category_id
    """.stripMargin

  /**
   * Order items created or paid on the day, carrying brand and category names and ids, so the loop
   * can count each item once under each tag type.
   */
  val orderBrandAndCategorySql =
    """
      |select user_id,company_id,
      |is_create_order,is_pay_order,brand_name,category_name,brand_id,category_id
      |from dwd.dwd_trade_order_item_inc where (is_create_order=1 or is_pay_order=1) and env='#env#' and dt='#dt#'
    """.stripMargin

  /**
   * Paid orders of the day with amount, item count and payment time; NVL fills null fields, and a
   * null payment_time becomes an empty string. The where clause requires b.create_time, so orders
   * whose user has no dim_user row are dropped, and the left join behaves as an inner join. These
   * rows feed OrderData and both HBase writes of order totals.
   */
  val orderSql =
    """
      |select
      |a.company_id,
      |a.user_id,
      |NVL(a.order_code,0) as order_code,
      |NVL(a.order_amount,0) as order_amount,
      |NVL(date_format(a.payment_time,'yyyy-MM-dd HH:mm:ss'),"") as payment_time,
      |NVL(a.product_item_num, 0) as product_item_num,
      |b.mobile, a.store_id
      |from dwd.dwd_trade_order_inc a
      |left join dim.dim_user b on a.env = '#env#' and a.dt='#dt#' and a.is_pay_order = 1 and b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where a.env = '#env#' and a.dt='#dt#' and a.is_pay_order = 1 and b.create_time is not null
    """.stripMargin

  /**
   * All orders created on the day. Unlike orderSql, nothing filters on the joined user, so an
   * order without a dim_user match is kept with a null mobile, and its HBase key falls back to the
   * user id.
   */
  val createOrderSql =
    """
      |select
      |a.company_id,
      |a.user_id,
      |NVL(a.is_new_user_order,0) as is_new_user_order,
      |a.is_create_order,
      |NVL(a.order_amount,0) as order_amount,
      |NVL(date_format(a.create_time,'yyyy-MM-dd HH:mm:ss'),"") as create_order_time,
      |b.mobile,
      |a.order_status,
      |NVL(a.is_pay_order,0) as is_pay_order
      |from dwd.dwd_trade_order_inc a
      |left join dim.dim_user b on b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where a.env = '#env#' and a.dt='#dt#'
      |and  a.is_create_order =1
      |
    """.stripMargin

  /**
   * For each company and user, counts distinct return codes and sums the returned amount for
   * returns with return_status 4099. It also joins the distinct reasons and types with spaces.
   * There is no dt condition, so it covers every partition of the environment.
   */
  val returnOrderSql =
    """
      |select
      |	company_id,user_id,
      |	NVL(count(distinct return_code),0) as refund_order_num,
      |	NVL(sum(actual_return_amount),0) refund_order_amount,
      | concat_ws(' ',collect_set(return_reason)) as refund_reason,
      | concat_ws(' ',collect_set(type)) as refund_type
      |from dwd.dwd_trade_order_return_inc
      |where env='#env#' and return_status = 4099
      |group by company_id,user_id
    """.stripMargin

  /**
   * The inner query takes every store_mp_id a user created an order for, with its latest dt.
   * row_number then ranks those products by that dt in ascending order, partitioned by user_id,
   * and keeps ranks up to crmMaxNum. Example with crmMaxNum 2 and products A, B, C last ordered on
   * successive days: ranks 1, 2, 3 keep A and B, which are joined in collect_set order. There are
   * no dt bounds, so it spans all partitions of env.
   */
  val userCreateOrderMPSql =
    """
      |select
      |	tmp.user_id,
      | concat_ws(' ', collect_set(tmp.store_mp_id)) as create_order_mp,
      | tmp.company_id
      |from (
      |select tmp2.company_id,tmp2.user_id,tmp2.store_mp_id,row_number() over (partition by tmp2.user_id order by tmp2.dt) as rank
      | from
      |   (select company_id,user_id,store_mp_id,max(dt) as dt
      |   from dwd.dwd_trade_order_item_inc where env= '#env#' and is_create_order = 1 group by company_id, user_id, store_mp_id) tmp2
      |) tmp where tmp.rank <= #crmMaxNum#
      |group by tmp.user_id,tmp.company_id
    """.stripMargin

  /**
   * Ranks paid order items between #start_dt# and #end_dt# per user by dt in ascending order,
   * without merging repeats first. It keeps the first crmMaxNum rows and joins their distinct
   * store_mp_id values with spaces. A product that appears more than once still takes several
   * ranks, so a user can end up with fewer than crmMaxNum distinct ids.
   */
  val userPayOrderMPSql =
    """
      |select
      |	tmp.user_id,
      | concat_ws(' ', collect_set(tmp.store_mp_id)) as pay_order_mp,
      | tmp.company_id
      |from (
      |  select company_id,user_id,store_mp_id,row_number() over (partition by user_id order by dt) as rank
	    |  from dwd.dwd_trade_order_item_inc
      |  where env= '#env#' and dt >='#start_dt#' and dt <= '#end_dt#' and is_pay_order = 1
      |) tmp where tmp.rank <= #crmMaxNum#
      |group by tmp.user_id,tmp.company_id
    """.stripMargin

  /**
   * Distinct brand ids and category ids of items paid in the window, each set joined with spaces,
   * one row per user and company.
   */
  val userPayOrderBrandCategorySql =
    """
      |select
      |user_id,company_id,
      |concat_ws(' ', collect_set(brand_id)) as pay_brand_id,
      |concat_ws(' ', collect_set(category_id)) as pay_category_id
      |from dwd.dwd_trade_order_item_inc
      |where env= '#env#' and dt >='#start_dt#' and dt <= '#end_dt#' and is_pay_order = 1
      |group by user_id,company_id
      |""".stripMargin

  /**
   * Paid orders within the one-year window, keeping dt so the loop can cut the shorter windows
   * from this one DataFrame by filtering. The left join adds mobile, which is part of every
   * window's groupBy key.
   */
  val recentOneYearOrderSql =
    """
      |select a.company_id,a.user_id,a.order_code,a.order_amount,a.product_item_num,a.dt,b.mobile,CAST(b.sex as double) as gender
      |from dwd.dwd_trade_order_inc a
      |left join dim.dim_user b on b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where a.env = '#env#' and a.dt>='#start_dt#' and a.dt<='#end_dt#' and a.is_pay_order = 1
    """.stripMargin

  /**
   * Sums ads_user_entry_count counts per user and entity for the purchase-level entity type over
   * #start_dt# to #dt#. It keeps the entity with the largest sum (rn 1) and maps its three labels
   * to 0, 1 and 2. Ties at the top go to whichever row row_number puts first. An entity outside
   * the three labels gives a null level, which NVL in resultSqlNew turns into 0.
   */
  val userPurchaseLevelSql =
    """
      |select a.company_id,a.user_id,
      |case a.entity
      |when '低' then 0
      |when '中' then 1
      |when '高' then 2
      |end purchase_level
      |from(
      |select company_id,user_id,entity,ROW_NUMBER() over (partition by company_id,user_id ORDER BY count desc) AS rn  from
      |(select company_id,user_id,entity,sum(count) as count
      |from ads.ads_user_entry_count where env='#env#' and dt>='#start_dt#' and dt<='#dt#' and entity_type='购买力'
      |group by company_id,user_id,entity) c
      |) a where a.rn<=1
    """.stripMargin

  /**
   * Same top-entity selection as userPurchaseLevelSql, for the weekly preference entity type. The
   * seven weekday labels map to 0 through 6, with Sunday as 0. resultSqlNew reads prefer_week
   * without NVL, so a user without a match keeps null.
   */
  val userPreferWeekSql =
    """
      |select a.company_id,a.user_id,
      |case a.entity
      |when '星期天' then 0
      |when '星期一' then 1
      |when '星期二' then 2
      |when '星期三' then 3
      |when '星期四' then 4
      |when '星期五' then 5
      |when '星期六' then 6
      |end prefer_week
      |from(
      |select company_id,user_id,entity,ROW_NUMBER() over (partition by company_id,user_id ORDER BY count desc) AS rn  from
      |(select company_id,user_id,entity,sum(count) as count
      |from ads.ads_user_entry_count where env='#env#' and dt>='#start_dt#' and dt<='#dt#' and entity_type='用户行为周偏好'
      |group by company_id,user_id,entity) c
      |) a where a.rn<=1
    """.stripMargin

  /**
   * Same pattern for the time-of-day entity type: five labels map to 0 through 4 in the order the
   * CASE lists them. prefer_period also stays null for users without a match.
   */
  val userPreferPeriodSql =
    """
      |select a.company_id,a.user_id,
      |case a.entity
      |when '凌晨' then 0
      |when '上午' then 1
      |when '中午' then 2
      |when '下午' then 3
      |when '晚上' then 4
      |end prefer_period
      |from(
      |select company_id,user_id,entity,ROW_NUMBER() over (partition by company_id,user_id ORDER BY count desc) AS rn  from
      |(select company_id,user_id,entity,sum(count) as count
      |from ads.ads_user_entry_count where env='#env#' and dt>='#start_dt#' and dt<='#dt#' and entity_type='用户行为时段'
      |group by company_id,user_id,entity) c
      |) a where a.rn<=1
    """.stripMargin

  /**
   * For each user, joins the distinct non-null rates with spaces. is_content_add is 1 when any of
   * that user's comments has is_add above 0, else 0. The left join starts from the rating side, so
   * a user whose every rate is null gets no row.
   */
  val userRatingSql =
    """
    |select
    |a.user_id,a.company_id,a.rating_level,b.is_content_add
    |from(
    |	select company_id, user_id, concat_ws(' ', collect_set(rate)) as rating_level
    | from ods.ods_front_sns_merchant_product_comment_inc
    | where env='#env#'  and rate is not null
    | group by company_id, user_id
    |) a left join (
    |	select
    |	user_id,company_id,
    |	if(sum(is_add) > 0, 1, 0) AS is_content_add
    |	FROM ods.ods_front_sns_merchant_product_comment_inc
    |	WHERE env='#env#'
    |	GROUP BY  user_id, company_id
    |) b on a.user_id = b.user_id and a.company_id = b.company_id
  """.stripMargin

  /**
   * Gathers promotion ids and types from six sources, each giving one row per user with
   * space-joined sets. The sources are promotion items, two kinds of orders matched to promotion
   * instances by order_source and source_code, lottery draws, schedule activities and payment
   * records; the last two use a fixed type code. union removes identical rows, and the outer group
   * merges a user's rows into one string per column. collect_set leaves out null ids from
   * unmatched left joins.
   */
  val userPromotionSql =
    """
    |select  tmp.user_id,tmp.company_id, concat_ws(' ', collect_set(tmp.promotion_id_search)) as promotion_id_search,
    |      concat_ws(' ', collect_set(tmp.promotion_type_search)) as promotion_type_search
    |from (select
    |      user_id,
    |      company_id,
    |      concat_ws(' ', collect_set(promotion_id)) as promotion_id_search,
    |      concat_ws(' ', collect_set(promotion_type)) as promotion_type_search
    |   from ods.ods_oms_so_promotion_item_inc
    |   where env='#env#'
    |   group by company_id, user_id
    |   union
    |   select
    |      oi.user_id,oi.company_id,concat_ws(' ', collect_set(pgi.ref_patch_groupon_theme)) as promotion_id_search,
    |      concat_ws(' ', collect_set(pgi.front_promotion_type)) as promotion_type_search
    |   from dwd.dwd_trade_order_inc oi
    |   left join ods.ods_promotion_patch_groupon_inst pgi on pgi.env='#env#' and oi.env='#env#' and oi.order_source = 1 and oi.source_code = pgi.id
    |   where oi.env='#env#'
    |   group by oi.user_id,oi.company_id
    |   union
    |   select
    |      oi.user_id,oi.company_id,concat_ws(' ', collect_set(cpi.ref_theme_id)) as promotion_id_search,
    |      concat_ws(' ', collect_set(cpi.front_promotion_type)) as promotion_type_search
    |   from dwd.dwd_trade_order_inc oi
    |   left join ods.ods_promotion_cut_price_inst_inc cpi on oi.env='#env#' and cpi.env='#env#' and oi.order_source = 11 and oi.source_code = cpi.id
    |   where oi.env='#env#'
    |   group by oi.user_id,oi.company_id
    |   union
    |   select
    |      user_id,company_id,concat_ws(' ', collect_set(theme_ref_id)) as promotion_id_search,
    |      concat_ws(' ', collect_set(front_promotion_type)) as promotion_type_search
    |   from ods.ods_promotion_lottery_draw_record_inc
    |   where env='#env#'
    |   group by user_id,company_id
    |   union
    |   select
    |      spt.user_id,spt.company_id,concat_ws(' ', collect_set(asr.activity_id)) as promotion_id_search, 1023 as promotion_type_search
    |   from ods.ods_oms_so_promotion_item_inc spt
    |   left join ods.ods_promotion_activity_schedule_ref_inc asr on spt.env='#env#' and asr.env='#env#' and spt.promotion_type = 1012  and spt.promotion_id = asr.ref_theme and spt.company_id = asr.company_id
    |   where spt.env='#env#'
    |   group by spt.user_id,spt.company_id
    |   union
    |   select user_id, company_id, concat_ws(' ', collect_set(promotion_id)) as promotion_id_search, 1020 as promotion_type_search
    |   from ods.ods_promotion_promotion_payment_record
    |   where env = '#env#'
    |   group by user_id, company_id
    | ) tmp group by tmp.user_id,tmp.company_id
    """.stripMargin

  /**
   * Joins with spaces the distinct is_pay_order values over all of a user's orders. A user with
   * both paid and unpaid orders gets both values, in collect_set order.
   */
  val userOrderPaymentStatusSql =
    """
      |select company_id, user_id,concat_ws(' ',collect_set(is_pay_order)) as order_payment_status
      |from dwd.dwd_trade_order_inc
      |where env='#env#' group by company_id, user_id
    """.stripMargin

  val userDownPriceStatusSql =
    """
      |select tmp.company_id,tmp.user_id,concat_ws(' ', collect_set(tmp.down_price_status)) as down_price_status from
      | (
      |select
      |spi.company_id, spi.user_id,if(spi.order_payment_status in (2,3), 1, 0) down_price_status
      |from ods.ods_oms_so_presell spi
      |left join dwd.dwd_trade_order_inc oi on oi.env='#env#' and spi.order_code = oi.order_code
      |where spi.env='#env#'
      | ) tmp group by tmp.company_id,tmp.user_id
    """.stripMargin

  val userBalancePriceStatusSql =
    """
      |select tmp.company_id,tmp.user_id,concat_ws(' ', collect_set(tmp.balance_price_status)) as balance_price_status from
      | (
      |select
      |spi.company_id, spi.user_id,spi.order_code,if(spi.order_payment_status =3, 1, if(spi.order_payment_status =2, 0, -1)) balance_price_status
      |from ods.ods_oms_so_presell spi
      |where spi.env='#env#'
      | ) tmp group by tmp.company_id,tmp.user_id
    """.stripMargin

  /**
   * For each presell order, builds promotionId_X_Y. X is 1 when order_payment_status is 2 or 3,
   * else 0. Y is 1 for status 3, 0 for status 2 and -1 otherwise. Example: promotion 88 with
   * status 3 gives 88_1_1, status 2 gives 88_1_0, any other status gives 88_0_-1. concat_ws skips
   * a null promotion_id and leaves just X_Y. The distinct strings are joined with spaces per user.
   */
  val userDownBalancePriceStatusSql =
    """
      |select tmp.company_id,tmp.user_id,concat_ws(' ', collect_set(tmp.down_balance_price_status)) as down_balance_price_status from
      |(
      |select
      |sp.company_id, sp.user_id,spi.promotion_id,concat_ws('_',spi.promotion_id,if(sp.order_payment_status in (2,3), 1, 0),if(sp.order_payment_status =3, 1, if(sp.order_payment_status =2, 0, -1))) down_balance_price_status
      |from ods.ods_oms_so_presell sp
      |left join dwd.dwd_trade_order_inc oi on sp.order_code = oi.order_code and oi.env='#env#'
      |left join ods.ods_oms_so_promotion_item_inc spi on sp.order_code = spi.order_code and spi.env='#env#'
      |where sp.env='#env#'
      |group by sp.company_id,sp.user_id,spi.promotion_id,sp.order_payment_status
      |) tmp group by tmp.company_id,tmp.user_id
    """.stripMargin

  /**
   * Receives the per-product, per-channel counts built from orderMpDF and mpBehaviorSQL, once per
   * day of the loop.
   */
  var channelCounttableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_USER_BEHAVIOR_CHANNEL_COUNT}"
  /**
   * Receives the per-brand and per-category counts assembled in resultDF2, once per day of the
   * loop.
   */
  var tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_USER_BEHAVIOR_COUNT}"
  /**
   * Every HBaseRDDStore and HBaseAccountStore write in the loop goes to this table. Records from
   * different writers therefore meet on the same row when they build the same row key.
   */
  val hbaseTableName = s"${TableNameContants.USER_PROFILE}"
  /**
   * Column family passed to both increment requests.
   */
  val defaultColumnFamily = "f"

  /**
   * Handles the days in the range one at a time, and each day runs in a fixed order: behavior
   * counts, channel counts, window and lookup views, order writes to HBase, the RFM daily calc,
   * the two profile writes, then cleanup. Views must be registered before resultSqlNew,
   * resultSqlNew2 and calcRFMDaily use them. They are dropped only after the last write.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session serves every day of the loop. Temp views registered in it stay until
    // dropTempTable runs at the end of each day.
    var spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // startDate and endDate must be strings that DateTime.parse accepts, or the job fails before
    // any day is processed. DateUtil.dateRange steps through the days with Period.days(1).
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)) foreach { day =>
      // dt fills #dt# and #end_dt#, and it is passed as the partition value to both ADS writes.
      val dt = DateUtil.getDateDayString(day)

      // Each created or paid item becomes rows tagged submitOrder and/or payOrder, under both
      // brand and category. Example: an item with is_create_order 1 and is_pay_order 1 gives four
      // rows, and one with only is_create_order 1 gives two submitOrder rows.
      val resultDF = spark.sql(orderBrandAndCategorySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
        .map(row => {
          val user_id: Long = row.getAs[Long]("user_id")
          val brand_name: String = row.getAs[String]("brand_name")
          val category_name: String = row.getAs[String]("category_name")
          val company_id: Long = row.getAs[Long]("company_id")
          val is_create_order: Integer = row.getAs[Integer]("is_create_order")
          val is_pay_order: Integer = row.getAs[Integer]("is_pay_order")
          // A null brand_id or category_id comes back as 0 here, because Scala unboxes a null from
          // getAs[Long] to 0L. Such items are counted under tag id 0.
          val brand_id: Long = row.getAs[Long]("brand_id")
          val category_id: Long = row.getAs[Long]("category_id")

          if (is_create_order == 1 && is_pay_order == 1) {
            Seq(Row(user_id, "submitOrder", "brand", brand_name, company_id, brand_id),
              Row(user_id, "submitOrder", "category", category_name, company_id, category_id),
              Row(user_id, "payOrder", "brand", brand_name, company_id, brand_id),
              Row(user_id, "payOrder", "category", category_name, company_id, category_id))
          } else {
            if (is_create_order == 1) {
              Seq(Row(user_id, "submitOrder", "brand", brand_name, company_id, brand_id),
                Row(user_id, "submitOrder", "category", category_name, company_id, category_id))
            } else {
              // Reached only when is_create_order isn't 1. The SQL filter then guarantees
              // is_pay_order is 1, so these rows are payOrder.
              Seq(Row(user_id, "payOrder", "brand", brand_name, company_id, brand_id),
                Row(user_id, "payOrder", "category", category_name, company_id, category_id))
            }
          }

        }).flatMap(row => row).map(row => {
        // Every field goes into one string joined by "===" so that reduceByKey can count identical
        // tuples. The split below recovers them by position, so no brand or category name may contain
        // "===". If one did, the fields would shift and the toLong calls below would fail.
        val key = s"${row.get(0)}===${row.get(1)}===${row.get(2)}===${row.get(3)}===${row.get(4)}===${row.get(5)}"
        (key, 1)
      }).reduceByKey(_ + _).map(line => {
        // Example: key 7===submitOrder===brand===B1===3===12 with count 5 becomes Row(7, dt,
        // submitOrder, brand, B1, 5, 3, 12). A null brand or category name went into the key as
        // the text null and comes back as that string.
        val arr = line._1.split("===")
        val count = line._2
        Row(arr(0).toLong, dt, arr(1), arr(2), arr(3), count, arr(4).toLong, arr(5).toLong)
      })

      // resultSql reads this view's columns by name, so these names must match its select list.
      val schema = StructType(
        StructField("user_id", LongType, true) ::
          StructField("date", StringType, true) ::
          StructField("behavior_type", StringType, true) ::
          StructField("tag_type", StringType, true) ::
          StructField("tag", StringType, true) ::
          StructField("count", IntegerType, true) ::
          StructField("company_id", LongType, true) ::
          StructField("tag_id", LongType, true) :: Nil
      )

      // Row values must have exactly the Java types the schema declares, or Spark fails at
      // runtime. count is an Int from reduceByKey, hence IntegerType here, while the order Row further down
      // converts to Long for its LongType column.
      val dataFrame = spark.createDataFrame(resultDF, schema)
      // The millisecond suffix gives each day's view its own name. dropTempTable removes it at the
      // end of the day.
      val userBehaviorCountTempView = s"user_behavior_count${System.currentTimeMillis()}"
      dataFrame.createOrReplaceTempView(userBehaviorCountTempView)

      // Adds mobile to the order-based counts and fills guid with null, since these rows come from
      // user ids. Its ten columns then line up by position with brandBehaviorSql and
      // categoryBehaviorSql in the union below.
      val resultSql =
        """
            |select null as guid,a.date,a.behavior_type,a.tag_type,a.tag,a.count,a.company_id,a.user_id,b.mobile,a.tag_id
            |from #userBehaviorCountTempView# a
            |left join dim.dim_user b on b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
        """.stripMargin

      // union matches columns by position, not by name, so all three queries must keep the same
      // column order.
      val resultDF2 = spark.sql(resultSql.replaceAll("#userBehaviorCountTempView#", userBehaviorCountTempView).replaceAll("#env#", dataSetRequest.env))
        .union(spark.sql(brandBehaviorSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
        .union(spark.sql(categoryBehaviorSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))

      //存储
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF2, dataSetRequest.env, dt, spark)

      // Order rows put the user id into the guid column, so channel counts from orders and from
      // behavior events share that column.
      val orderMpRDD: RDD[Row] = spark.sql(orderMpSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
        .map(row => {
          val guid: Long = row.getAs[Long]("user_id")
          val mp_id: String = row.getAs[String]("mp_id")
          val company_id: Long = row.getAs[Long]("company_id")
          val channel_code: String = row.getAs[String]("channel_code")
          val is_create_order: Integer = row.getAs[Integer]("is_create_order")
          val is_pay_order: Integer = row.getAs[Integer]("is_pay_order")
          val brand_id: Long = row.getAs[Long]("brand_id")
          val category_id: Long = row.getAs[Long]("category_id")
          if (is_create_order == 1 && is_pay_order == 1) {
            Seq(Row(guid, "submitOrder", mp_id, channel_code, company_id, brand_id, category_id), Row(guid, "payOrder", mp_id, channel_code, company_id, brand_id, category_id))
          } else {
            if (is_create_order == 1) {
              Seq(Row(guid, "submitOrder", mp_id, channel_code, company_id, brand_id, category_id))
            } else {
              Seq(Row(guid, "payOrder", mp_id, channel_code, company_id, brand_id, category_id))
            }
          }

        }).flatMap(row => row).map(row => {
        // This key has seven fields, so the count is per user, type, product, channel, company,
        // brand and category. A null channel_code goes into the key as the text null.
        val key = s"${row.get(0)}===${row.get(1)}===${row.get(2)}===${row.get(3)}===${row.get(4)}===${row.get(5)}===${row.get(6)}"
        (key, 1)
      }).reduceByKey(_ + _).map(line => {
        // Example: key 7===payOrder===p9===c1===3===12===40 with count 2 becomes Row(7, 3, c1, p9,
        // dt, payOrder, 2, 12, "40").
        val arr = line._1.split("===")
        val count = line._2
        // The fields are reordered from key order (guid, type, mp_id, channel, company, brand,
        // category) into orderMpSchema order. That order matches mpBehaviorSQL, which is unioned
        // by position in userBehaviorChannelCountResultDF below. category_id stays a string here
        // because it came back from the split.
        Row(arr(0).toLong, arr(4).toLong, arr(3), arr(2), dt, arr(1), count.toLong, arr(5).toLong, arr(6))
      })

      val orderMpSchema = StructType(
        StructField("guid", LongType, true) ::
          StructField("company_id", LongType, true) ::
          StructField("channel_code", StringType, true) ::
          StructField("mp_id", StringType, true) ::
          StructField("date_dt", StringType, true) ::
          StructField("behavior_type", StringType, true) ::
          StructField("count", LongType, true) ::
          StructField("brand_id", LongType, true) ::
          StructField("category_id", StringType, true) :: Nil
      )

      val orderMpDF = spark.createDataFrame(orderMpRDD, orderMpSchema)

      // orderMpDF comes first in the union, so its schema supplies the column names of the result.
      val userBehaviorChannelCountResultDF = orderMpDF.union(spark.sql(mpBehaviorSQL.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
      //存储
      SQLUtil.doInsertNewDirectoryDFAtomic(channelCounttableName, userBehaviorChannelCountResultDF, dataSetRequest.env, dt, spark)

      //近7天开始日期
      val oneWeekStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 6)

      //近30天开始日期
      val oneMonthStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 29)

      //近90天开始日期
      val threeMonthStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 89)

      //近180天开始日期
      val sixMonthStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 179)

      //近365天开始日期
      val oneYearStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 364)

      //近15天
      val fifteenStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 15)

      //近一周订单数据临时表
      val oneWeekOrderTempView = s"bi_user_behavior_count_one_week${System.currentTimeMillis()}"
      //近一月订单数据临时表
      val oneMonthOrderTempView = s"bi_user_behavior_count_one_month${System.currentTimeMillis()}"
      //近三月订单数据临时表
      val threeMonthOrderTempView = s"bi_user_behavior_count_three_month${System.currentTimeMillis()}"
      //近半年订单数据临时表
      val sixMonthOrderTempView = s"bi_user_behavior_count_six_month${System.currentTimeMillis()}"
      //近一年订单数据临时表
      val oneYearOrderTempView = s"bi_user_behavior_count_one_year${System.currentTimeMillis()}"
      //总订单数据临时表
      val totalOrderTempView = s"bi_user_behavior_count_total_order${System.currentTimeMillis()}"
      //下单总订单数据临时表
      val totalCreateOrderTempView = s"bi_user_behavior_count_total_create_order${System.currentTimeMillis()}"
      //购买力订单数据临时表
      val userPurchaseLevelTempView = s"bi_user_behavior_count_user_purchase_level${System.currentTimeMillis()}"
      //周偏好订单数据临时表
      val userPreferWeekTempView = s"bi_user_behavior_count_user_prefer_week${System.currentTimeMillis()}"
      //时间段偏好订单数据临时表
      val userPreferPeriodTempView = s"bi_user_behavior_count_user_prefer_period${System.currentTimeMillis()}"
      //最后一次下单临时表
      val lastOrderTempView = s"bi_user_behavior_count_user_last_order${System.currentTimeMillis()}"

      //支付用户近一年数据
      val recentOneYearOrderDF = spark.sql(recentOneYearOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#start_dt#", oneYearStartDt).replaceAll("#end_dt#", dt))

      //最近一周
      recentOneYearOrderDF.filter(row => {
        // This dt is the order's partition date and shadows the outer day string; rows with a null
        // dt are dropped. The string comparison with the start date relies on both using the same
        // zero-padded date layout, as the SQL comparisons on dt already do.
        val dt = row.getAs[String]("dt")
        // The start dates come from getDaysBefore with offsets 6, 29, 89, 179 and 364. If it steps
        // back that many days, the inclusive comparison here keeps 7, 30, 90, 180 and 365 dates,
        // counting the day itself.
        if (dt != null && dt >= oneWeekStartDt) {
          true
        } else {
          false
        }
      }).drop("dt").groupBy("company_id", "user_id", "mobile").agg(count("order_code").name("rec_one_week_tra_cou"), sum("order_amount").name("rec_one_week_tra_mon"), sum("product_item_num").name("rec_one_week_tra_mp_num")).createOrReplaceTempView(oneWeekOrderTempView)

      //最近一月
      recentOneYearOrderDF.filter(row => {
        // Each window view holds order count, summed amount and summed items per company, user and
        // mobile. resultSqlNew and the RFM daily calc read it under its generated name.
        val dt = row.getAs[String]("dt")
        if (dt != null && dt >= oneMonthStartDt) {
          true
        } else {
          false
        }
      }).drop("dt").groupBy("company_id", "user_id", "mobile").agg(count("order_code").name("rec_one_mon_tra_cou"), sum("order_amount").name("rec_one_mon_tra_mon"), sum("product_item_num").name("rec_one_mon_tra_mp_num")).createOrReplaceTempView(oneMonthOrderTempView)

      //最近三月
      recentOneYearOrderDF.filter(row => {
        val dt = row.getAs[String]("dt")
        if (dt != null && dt >= threeMonthStartDt) {
          true
        } else {
          false
        }
      }).drop("dt").groupBy("company_id", "user_id", "mobile").agg(count("order_code").name("rec_thr_mon_tra_cou"), sum("order_amount").name("rec_thr_mon_tra_mon"), sum("product_item_num").name("rec_thr_mon_tra_mp_num")).createOrReplaceTempView(threeMonthOrderTempView)

      //最近六月
      recentOneYearOrderDF.filter(row => {
        val dt = row.getAs[String]("dt")
        if (dt != null && dt >= sixMonthStartDt) {
          true
        } else {
          false
        }
      }).drop("dt").groupBy("company_id", "user_id", "mobile").agg(count("order_code").name("rec_six_mon_tra_cou"), sum("order_amount").name("rec_six_mon_tra_mon"), sum("product_item_num").name("rec_six_mon_tra_mp_num")).createOrReplaceTempView(sixMonthOrderTempView)

      //最近一年
      recentOneYearOrderDF.groupBy("company_id", "user_id", "mobile").agg(count("order_code").name("rec_one_year_tra_cou"), sum("order_amount").name("rec_one_year_tra_mon"), sum("product_item_num").name("rec_one_year_tra_mp_num")).createOrReplaceTempView(oneYearOrderTempView)

      val returnOrderTempView = "return_order_temp_view_" + System.currentTimeMillis()
      spark.sql(returnOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(returnOrderTempView)

      //用户评分数据临时表
      val userRatingTempView = "user_rating_temp_view" + System.currentTimeMillis()
      spark.sql(userRatingSql.replaceAll("#env#", dataSetRequest.env)).createOrReplaceTempView(userRatingTempView)

      //用户促销活动临时表
      val userPromotionTempView = "user_promotion_temp_view" + System.currentTimeMillis()
      spark.sql(userPromotionSql.replaceAll("#env#", dataSetRequest.env)).createOrReplaceTempView(userPromotionTempView)

      // Read from dataSetRequest.properties under the key getKey builds from crm_max_num and env.
      // When the key is absent it defaults to 30, and a non-numeric value makes toInt throw. It
      // caps how many product ids are kept per user in the create and pay product lists.
      val crmMaxNum = dataSetRequest.properties.getProperty(dataSetRequest.getKey("crm_max_num", dataSetRequest.env, -1L, -1L), "30").toInt

      //用户下单商品
      val userCreateOrderMPTempView = "user_create_order_mp_temp_view" + System.currentTimeMillis()
      spark.sql(userCreateOrderMPSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#start_dt#", fifteenStartDt).replaceAll("#end_dt#", dt).replaceAll("#crmMaxNum#", crmMaxNum.toString)).createOrReplaceTempView(userCreateOrderMPTempView)

      //用户支付商品
      val userPayOrderMPTempView = "user_pay_order_mp_temp_view" + System.currentTimeMillis()
      // The pay-product list and the pay brand and category lists below cover order dates from
      // fifteenStartDt through dt.
      spark.sql(userPayOrderMPSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#start_dt#", fifteenStartDt).replaceAll("#end_dt#", dt).replaceAll("#crmMaxNum#", crmMaxNum.toString)).createOrReplaceTempView(userPayOrderMPTempView)

      //用户支付品牌品类
      val userPayOrderBrandCategoryTempView = "user_pay_order_brand_category_temp_view" + System.currentTimeMillis()
      spark.sql(userPayOrderBrandCategorySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#start_dt#", fifteenStartDt).replaceAll("#end_dt#", dt).replaceAll("#crmMaxNum#", crmMaxNum.toString)).createOrReplaceTempView(userPayOrderBrandCategoryTempView)

      //用户订单支付情况
      val userOrderPaymentStatusTempView = "user_order_payment_status_temp_view" + System.currentTimeMillis()
      spark.sql(userOrderPaymentStatusSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#start_dt#", fifteenStartDt).replaceAll("#end_dt#", dt)).createOrReplaceTempView(userOrderPaymentStatusTempView)

      //用户降价预售商品支付状态
      val userDownBalancePriceStatusTempView = "user_down_balance_price_status_temp_view" + System.currentTimeMillis()
      // This query has no date bounds, so it spans all presell orders of env.
      spark.sql(userDownBalancePriceStatusSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#start_dt#", dt).replaceAll("#end_dt#", dt)).createOrReplaceTempView(userDownBalancePriceStatusTempView)

      //所有订单写入HBase
      val hBaseWriteRequest: HBaseWriteRequest = new HBaseWriteRequest(dataSetRequest.env, null, hbaseTableName)
      // This request is shared by every HBaseRDDStore.write in the day's iteration, so all of them
      // write to the profile table.
      hBaseWriteRequest.setSparkSession(spark)

      // Cached because orderData, which is derived from it, is evaluated by several actions:
      // queries on totalOrderTempView, the plain HBase write and the increment write. It is
      // unpersisted at the end of the day.
      var orderRDD = spark.sql(orderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.cache()
      val sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      // Each paid order starts as an OrderData whose recent fields and totals are that single
      // order, with total_tra_cou set to 1. Summing per company_user key then gives the user's
      // paid order count for the day.
      val orderData= orderRDD
        .map(row => OrderData(row.getAs[Long]("company_id"), row.getAs[Long]("user_id"), row.getAs[String]("payment_time"), row.getAs[java.math.BigDecimal]("order_amount"), row.getAs[Long]("product_item_num"), 1, row.getAs[java.math.BigDecimal]("order_amount"), row.getAs[Long]("product_item_num"), row.getAs[String]("mobile"), row.getAs[Long]("store_id")))
        .map(row => {
          ((row.company_id + "_" + row.user_id), row)
        }).reduceByKey((a, b) => {
        // Merges two partial results. The recent fields and the store id come from the side with
        // the later payment time; a wins ties, and a null time loses. Count, amount and items are
        // summed, and mobile is kept from a. Example: a paid at 10:00 for 50 with 2 items and b at
        // 12:00 for 80 with 1 item give recent 12:00, 80, 1, and totals of 2 orders, 130 and 3
        // items.
        OrderData(a.company_id, a.user_id,
          (if (a.recent_trade_time == null) b.recent_trade_time
           else if (b.recent_trade_time == null || DateUtil.tranTimeToLong(a.recent_trade_time) >= DateUtil.tranTimeToLong(b.recent_trade_time)) a.recent_trade_time
           else b.recent_trade_time),
          if (a.recent_trade_time == null) b.recent_trade_mon
          else if (b.recent_trade_time == null || DateUtil.tranTimeToLong(a.recent_trade_time) >= DateUtil.tranTimeToLong(b.recent_trade_time)) a.recent_trade_mon
          else b.recent_trade_mon,
          if (a.recent_trade_time == null) b.recent_trade_mp_num
          else if (b.recent_trade_time == null || DateUtil.tranTimeToLong(a.recent_trade_time) >= DateUtil.tranTimeToLong(b.recent_trade_time)) a.recent_trade_mp_num
          else b.recent_trade_mp_num,
          a.total_tra_cou + b.total_tra_cou,
          a.total_tra_mon.add(b.total_tra_mon),
          a.total_tra_mp_num + b.total_tra_mp_num,
          a.mobile,
          (if (a.recent_trade_time == null) b.recent_trade_store_id
          else if (b.recent_trade_time == null || DateUtil.tranTimeToLong(a.recent_trade_time) >= DateUtil.tranTimeToLong(b.recent_trade_time)) a.recent_trade_store_id
          else b.recent_trade_store_id))
      }).map(row => {
          // Flattens the merged OrderData into a Row in orderRddSchema order. Index 8 is mobile
          // and index 9 is the store id; the HBase mappers below read these by position.
          val r = row._2
          Row(r.company_id, r.user_id, r.recent_trade_time, r.recent_trade_mon, r.recent_trade_mp_num, r.total_tra_cou, r.total_tra_mon, r.total_tra_mp_num, r.mobile, r.recent_trade_store_id)
        })

      // Field order and types must match the Row built just above. The DecimalType(18, 2) columns take
      // the BigDecimal sums unchanged.
      val orderRddSchema = StructType(
        StructField("company_id", LongType, true) ::
          StructField("user_id", LongType, true) ::
          StructField("recent_trade_time", StringType, true) ::
          StructField("recent_trade_mon", DecimalType(18, 2), true) ::
          StructField("recent_trade_mp_num", LongType, true) ::
          StructField("total_tra_cou", LongType, true) ::
          StructField("total_tra_mon", DecimalType(18, 2), true) ::
          StructField("total_tra_mp_num", LongType, true) ::
          StructField("mobile", StringType, true) ::
          StructField("recent_trade_store_id", LongType, true) :: Nil)

      // Registered for resultSqlNew, which takes the latest trade time and the unit price from it,
      // and for the RFM daily calc.
      spark.createDataFrame(orderData, orderRddSchema).createOrReplaceTempView(totalOrderTempView)

      //全量覆盖HBase数据
      val totalOrderRDD = orderData.map(row => {
        // The HBase key is env_company_user. It is replaced by env_company_mobile whenever mobile
        // is non-empty, so one user may live under either key depending on the mobile. Every writer
        // in this method uses the same rule so that their columns land on the same row.
        var rowKey = dataSetRequest.env + "_" + row.getAs[Any](0) + "_" + row.getAs[Any](1)
        // Checked against both null and the empty string, because an empty mobile would otherwise
        // produce a key that ends in an underscore.
        if (row.getAs[Any](8) != null && row.getAs[Any](8) != "") {
          rowKey = dataSetRequest.env + "_" + row.getAs[Any](0) + "_" + row.getAs[Any](8)
        }
        val recent_trade_time: String = row.getAs[String](2)
        // Index 3 is the latest order's amount as BigDecimal, converted to Double for UserTrade.
        // The item count at index 4 is narrowed from Long to Int.
        val recent_trade_mon: Double = row.getAs[java.math.BigDecimal](3).doubleValue()
        val recent_trade_mp_num: Int = row.getAs[Long](4).toInt
        val recent_trade_store_id: Long = row.getAs[Long](9)
        val userTrade: UserTrade = new UserTrade(recent_trade_time, recent_trade_mon, recent_trade_mp_num,recent_trade_store_id)

        new HBaseRecord(rowKey, userTrade)
      })
      // The recent_* fields are written as plain values each day. The totals are written
      // separately below (incrementRdd) through HBaseAccountStore using their own type map.
      HBaseRDDStore.write(hBaseWriteRequest, totalOrderRDD)

      //增量方式更新HBase数据
      val incrementRdd = orderData.map(row => {
        var rowKey = dataSetRequest.env + "_" + row.getAs[Any](0) + "_" + row.getAs[Any](1)
        if (row.getAs[Any](8) != null && row.getAs[Any](8) != "") {
          rowKey = dataSetRequest.env + "_" + row.getAs[Any](0) + "_" + row.getAs[Any](8)
        }
        // Counts are narrowed to Int and amounts converted to Double before encoding.
        // Bytes.toBytes writes 4 bytes for an Int and 8 for a Double, and columnMap declares the
        // matching types.
        val total_tra_cou: Int = row.getAs[Long](5).toInt
        val total_tra_mon: Double = row.getAs[java.math.BigDecimal](6).doubleValue()
        val total_tra_mp_num: Int = row.getAs[Long](7).toInt

        val incrementMap = new util.HashMap[String, Array[Byte]]()
        incrementMap.put("total_tra_cou", Bytes.toBytes(total_tra_cou))
        incrementMap.put("total_tra_mon", Bytes.toBytes(total_tra_mon))
        incrementMap.put("total_tra_mp_num", Bytes.toBytes(total_tra_mp_num))
        (rowKey, incrementMap)
      })

      // Tells HBaseAccountStore how to read each value in incrementMap. The keys must match the
      // incrementMap keys exactly.
      val columnMap = new util.HashMap[String, String]()
      columnMap.put("total_tra_cou", HBaseAccountRequest.INT_TYPE)
      columnMap.put("total_tra_mon", HBaseAccountRequest.DOUBLE_TYPE)
      columnMap.put("total_tra_mp_num", HBaseAccountRequest.INT_TYPE)

      // Carries the env, table, session, column family, the processed day and the type map for
      // this day's order totals.
      val hbaseAccountRequest: HBaseAccountRequest = new HBaseAccountRequest(dataSetRequest.env, hbaseTableName, spark, defaultColumnFamily, day, columnMap)

      HBaseAccountStore.write(hbaseAccountRequest, incrementRdd)

      // Cached for the same reason as orderRDD: createOrderData feeds a temp view, a plain HBase
      // write and an increment write.
      var createOrderRDD = spark.sql(createOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.cache()
      var createOrderUserCount = spark.sparkContext.doubleAccumulator
      // Each created order starts with create_order_num 1 and its own amount, so the reduce yields
      // each user's count and sum for the day.
      val createOrderData = createOrderRDD
        .map(row => SubmitOrderData(row.getAs[Long]("company_id"), row.getAs[Long]("user_id"), row.getAs[Integer]("is_new_user_order"), 1, row.getAs[java.math.BigDecimal]("order_amount"), row.getAs[String]("create_order_time"), row.getAs[String]("mobile"), row.getAs[Integer]("order_status")))
        .map(row => {
          ((row.company_id + "_" + row.user_id), row)
        }).reduceByKey((a, b) => {
        // Sums count and amount and keeps the later create time; b replaces a only when a's time
        // is null or b's is strictly later. is_new_customer, mobile and order_status are taken
        // from a. Example: orders of 30 at 09:00 and 20 at 15:00 merge into 2 orders, 50 and
        // 15:00.
        SubmitOrderData(a.company_id, a.user_id, a.is_new_customer, (a.create_order_num + b.create_order_num),
          (a.create_order_amount.add(b.create_order_amount)), (if (a.recent_create_order_time == null || (b.recent_create_order_time != null && DateUtil.tranTimeToLong(a.recent_create_order_time) < DateUtil.tranTimeToLong(b.recent_create_order_time))) b.recent_create_order_time.toString else a.recent_create_order_time), a.mobile, a.order_status)
      }).map(row => {
        val r = row._2
        // order_status is left out, so the Row has the seven fields of totalCreateOrderRddSchema,
        // with mobile at index 6.
        Row(r.company_id, r.user_id, r.is_new_customer, r.create_order_num, r.create_order_amount, r.recent_create_order_time, r.mobile)
      })

      val totalCreateOrderRddSchema = StructType(
        StructField("company_id", LongType, true) ::
          StructField("user_id", LongType, true) ::
          StructField("is_new_customer", IntegerType, true) ::
          StructField("create_order_num", LongType, true) ::
          StructField("create_order_amount", DecimalType(18, 2), true) ::
          StructField("recent_create_order_time", StringType, true) ::
          StructField("mobile", StringType, true) :: Nil)

      spark.createDataFrame(createOrderData, totalCreateOrderRddSchema).createOrReplaceTempView(totalCreateOrderTempView)

      //用户下单数据写入HBase
      val createOrderHbaseRDD = createOrderData.map(row => {
        // Same key rule as the paid-order writers, with mobile read from index 6 of this Row.
        var rowKey = dataSetRequest.env + "_" + row.getAs[Any](0) + "_" + row.getAs[Any](1)
        if (row.getAs[Any](6) != null && row.getAs[Any](6) != "") {
          rowKey = dataSetRequest.env + "_" + row.getAs[Any](0) + "_" + row.getAs[Any](6)
        }
        // Passes is_new_customer (index 2) and the latest create time (index 5) to UserTrade.
        // getString fits index 5 because it is a StringType column.
        val userTrade: UserTrade = new UserTrade(row.getAs[Integer](2), row.getString(5))

        new HBaseRecord(rowKey, userTrade)
      })

      HBaseRDDStore.write(hBaseWriteRequest, createOrderHbaseRDD)

      //增量方式更新HBase数据
      val createOrderIncrementRdd = createOrderData.map(row => {
        var rowKey = dataSetRequest.env + "_" + row.getAs[Any](0) + "_" + row.getAs[Any](1)
        if (row.getAs[Any](6) != null && row.getAs[Any](6) != "") {
          rowKey = dataSetRequest.env + "_" + row.getAs[Any](0) + "_" + row.getAs[Any](6)
        }
        // The Long count is narrowed to Int to match the INT_TYPE declared in createColumnMap below.
        val create_order_num: Int = row.getAs[Long](3).toInt
        val create_order_amount: Double = row.getAs[java.math.BigDecimal](4).doubleValue()
        val incrementMapCreat = new util.HashMap[String, Array[Byte]]()
        incrementMapCreat.put("create_order_num", Bytes.toBytes(create_order_num))
        incrementMapCreat.put("create_order_amount", Bytes.toBytes(create_order_amount))
        (rowKey, incrementMapCreat)
      })

      // Paired the same way as columnMap: the keys match incrementMapCreat and the types match the
      // Int and Double encodings.
      val createColumnMap = new util.HashMap[String, String]()
      createColumnMap.put("create_order_num", HBaseAccountRequest.INT_TYPE)
      createColumnMap.put("create_order_amount", HBaseAccountRequest.DOUBLE_TYPE)
      val createHbaseAccountRequest: HBaseAccountRequest = new HBaseAccountRequest(dataSetRequest.env, hbaseTableName, spark, defaultColumnFamily, day, createColumnMap)

      // Follows the plain create-order write and uses the same row key rule, so both sets of
      // columns land on one row.
      HBaseAccountStore.write(createHbaseAccountRequest, createOrderIncrementRdd)

      //用户购买力临时表
      spark.sql(userPurchaseLevelSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#start_dt#", threeMonthStartDt).replaceAll("#dt#", dt)).createOrReplaceTempView(userPurchaseLevelTempView)

      //用户周偏好临时表
      spark.sql(userPreferWeekSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#start_dt#", threeMonthStartDt).replaceAll("#dt#", dt)).createOrReplaceTempView(userPreferWeekTempView)

      //用户时间段偏好临时表
      spark.sql(userPreferPeriodSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#start_dt#", threeMonthStartDt).replaceAll("#dt#", dt)).createOrReplaceTempView(userPreferPeriodTempView)

      // Starts from the one-year view, so only users with a paid order in that window get a row;
      // the other views are left-joined on company and user. Window columns default to 0 through
      // NVL. Alias i comes from totalOrderTempView, which holds only this day's paid orders. For
      // users without one, recent_trade_time is empty and total_unit_price is 0. Example: 130 over
      // 3 items gives 43.33.
      val resultSqlNew =
        """
            |select a.company_id,a.user_id,NVL(i.recent_trade_time,"") as recent_trade_time,a.mobile,
            |NVL(j.rec_one_week_tra_cou,0) as rec_one_week_tra_cou,NVL(j.rec_one_week_tra_mon,0) as rec_one_week_tra_mon, NVL(j.rec_one_week_tra_mp_num,0) as rec_one_week_tra_mp_num,
            |NVL(b.rec_one_mon_tra_cou,0) as rec_one_mon_tra_cou,NVL(b.rec_one_mon_tra_mon,0) as rec_one_mon_tra_mon, NVL(b.rec_one_mon_tra_mp_num,0) as rec_one_mon_tra_mp_num,
            |NVL(c.rec_thr_mon_tra_cou,0) as rec_thr_mon_tra_cou,NVL(c.rec_thr_mon_tra_mon,0) as rec_thr_mon_tra_mon, NVL(c.rec_thr_mon_tra_mp_num,0) as rec_thr_mon_tra_mp_num,
            |NVL(d.rec_six_mon_tra_cou,0) as rec_six_mon_tra_cou,NVL(d.rec_six_mon_tra_mon,0) as rec_six_mon_tra_mon, NVL(d.rec_six_mon_tra_mp_num,0) as rec_six_mon_tra_mp_num,
            |NVL(a.rec_one_year_tra_cou,0) as rec_one_year_tra_cou,NVL(a.rec_one_year_tra_mon,0) as rec_one_year_tra_mon, NVL(a.rec_one_year_tra_mp_num,0) as rec_one_year_tra_mp_num,
            |NVL(e.purchase_level,0) as purchase_level,g.prefer_week,h.prefer_period,
            |NVL(cast(i.total_tra_mon/i.total_tra_mp_num as decimal(10,2)),0) as total_unit_price
            |from
            |#oneYearOrderTempView# a
            |left join #oneWeekOrderTempView# j on a.company_id = j.company_id and a.user_id = j.user_id
            |left join #oneMonthOrderTempView# b on a.company_id = b.company_id and a.user_id = b.user_id
            |left join #threeMonthOrderTempView# c on a.company_id = c.company_id and a.user_id = c.user_id
            |left join #sixMonthOrderTempView# d on a.company_id = d.company_id and a.user_id = d.user_id
            |left join #userPurchaseLevelTempView# e on a.company_id = e.company_id and a.user_id = e.user_id
            |left join #userPreferWeekTempView# g on a.company_id = g.company_id and a.user_id = g.user_id
            |left join #userPreferPeriodTempView# h on a.company_id = h.company_id and a.user_id = h.user_id
            |left join #totalOrderTempView# i on a.company_id = i.company_id and a.user_id = i.user_id
          """.stripMargin

      // Starts from every dim_user row of the environment, so users without orders still get a
      // row. Refund number and amount default to 0. The other columns stay null when their view
      // has no row for the user.
      val resultSqlNew2 =
        """
            |select
            |a.company_id,a.id as user_id,a.mobile,
            |NVL(r.refund_order_num,0) as refund_order_num,NVL(r.refund_order_amount,0) as refund_order_amount,r.refund_reason,r.refund_type,
            |ur.rating_level,
            |ur.is_content_add,
            |up.promotion_id_search,
            |up.promotion_type_search,
            |ucmp.create_order_mp as create_order_mp_search,
            |upmp.pay_order_mp as pay_order_mp_search,
            |uops.order_payment_status,
            |udbps.down_balance_price_status,
            |upbc.pay_brand_id,
            |upbc.pay_category_id
            |
            |from dim.dim_user a
            |left join #returnOrderTempView# r on a.company_id = r.company_id and a.id = r.user_id and a.env='#env#'
            |left join #userRatingTempView# ur on a.company_id = ur.company_id and a.id = ur.user_id and a.env='#env#'
            |left join #userPromotionTempView# up on a.company_id = up.company_id and a.id = up.user_id and a.env='#env#'
            |left join #userCreateOrderMPTempView# ucmp on a.company_id = ucmp.company_id and a.id = ucmp.user_id and a.env='#env#'
            |left join #userPayOrderMPTempView# upmp on a.company_id = upmp.company_id and a.id = upmp.user_id and a.env='#env#'
            |left join #userPayOrderBrandCategoryTempView# upbc on a.company_id = upbc.company_id and a.id = upbc.user_id and a.env='#env#'
            |left join #userOrderPaymentStatusTempView# uops on a.company_id = uops.company_id and a.id = uops.user_id and a.env='#env#'
            |left join #userDownBalancePriceStatusTempView# udbps on a.company_id = udbps.company_id and a.id = udbps.user_id and a.env='#env#'
            |where a.env='#env#'
          """.stripMargin

      //RFM计算每日数据
      BIUserProfileRFMDailyCalc.calcRFMDaily(spark, dataSetRequest, userPurchaseLevelTempView, oneWeekOrderTempView, oneMonthOrderTempView, threeMonthOrderTempView, sixMonthOrderTempView, oneYearOrderTempView, userPreferWeekTempView, userPreferPeriodTempView, totalOrderTempView, dt)

      // The views are still registered here. dropTempTable runs only after both profile writes
      // below have been issued.
      val resultRdd = spark.sql(resultSqlNew.replaceAll("#userPurchaseLevelTempView#", userPurchaseLevelTempView)
        .replaceAll("#oneWeekOrderTempView#", oneWeekOrderTempView)
        .replaceAll("#oneMonthOrderTempView#", oneMonthOrderTempView)
        .replaceAll("#threeMonthOrderTempView#", threeMonthOrderTempView)
        .replaceAll("#sixMonthOrderTempView#", sixMonthOrderTempView)
        .replaceAll("#oneYearOrderTempView#", oneYearOrderTempView)
        .replaceAll("#userPreferWeekTempView#", userPreferWeekTempView)
        .replaceAll("#userPreferPeriodTempView#", userPreferPeriodTempView)
        .replaceAll("#totalOrderTempView#", totalOrderTempView)).rdd.map(row => {
        // Company, user and mobile are read by position 0, 1 and 3, and the rest by name.
        // Positions 0 to 3 of resultSqlNew's select list must therefore keep this order.
        val companyId: Long = row.getAs[Long](0)
        val userId: Long = row.getAs[Long](1)
        val mobile: String = row.getAs[String](3)
        val recent_trade_time: String = row.getAs[String]("recent_trade_time")
        // NVL keeps the window columns non-null. Counts arrive as Long and are narrowed to Int;
        // amounts arrive as BigDecimal and are converted to Double.
        val rec_one_week_tra_cou: Int = row.getAs[Long]("rec_one_week_tra_cou").toInt
        val rec_one_week_tra_mon: Double = row.getAs[java.math.BigDecimal]("rec_one_week_tra_mon").doubleValue()
        val rec_one_week_tra_mp_num: Int = row.getAs[Long]("rec_one_week_tra_mp_num").toInt
        val rec_one_mon_tra_cou: Int = row.getAs[Long]("rec_one_mon_tra_cou").toInt
        val rec_one_mon_tra_mon: Double = row.getAs[java.math.BigDecimal]("rec_one_mon_tra_mon").doubleValue()
        val rec_one_mon_tra_mp_num: Int = row.getAs[Long]("rec_one_mon_tra_mp_num").toInt
        val rec_thr_mon_tra_cou: Int = row.getAs[Long]("rec_thr_mon_tra_cou").toInt
        val rec_thr_mon_tra_mon: Double = row.getAs[java.math.BigDecimal]("rec_thr_mon_tra_mon").doubleValue()
        val rec_thr_mon_tra_mp_num: Int = row.getAs[Long]("rec_thr_mon_tra_mp_num").toInt
        val rec_six_mon_tra_cou: Int = row.getAs[Long]("rec_six_mon_tra_cou").toInt
        val rec_six_mon_tra_mon: Double = row.getAs[java.math.BigDecimal]("rec_six_mon_tra_mon").doubleValue()
        val rec_six_mon_tra_mp_num: Int = row.getAs[Long]("rec_six_mon_tra_mp_num").toInt
        val rec_one_year_tra_cou: Int = row.getAs[Long]("rec_one_year_tra_cou").toInt
        val rec_one_year_tra_mon: Double = row.getAs[java.math.BigDecimal]("rec_one_year_tra_mon").doubleValue()
        val rec_one_year_tra_mp_num: Int = row.getAs[Long]("rec_one_year_tra_mp_num").toInt
        // purchase_level is NVL'd to 0, but prefer_week and prefer_period may be null, hence
        // Integer rather than Int.
        val purchase_level: Integer = row.getAs[Integer]("purchase_level")
        val prefer_week: Integer = row.getAs[Integer]("prefer_week")
        val prefer_period: Integer = row.getAs[Integer]("prefer_period")

        // active: last purchase within 60 days; silent: last purchase before 120 days
        val activeCutoffDay = DateUtil.getDaysBefore(new Date(), 60)
        // Both cutoffs are counted back from the current clock time rather than from day.
        val silenceCutoffDay = DateUtil.getDaysBefore(new Date(), 120)
        var is_active = 0
        var is_silence = 0
        if (recent_trade_time != null && !recent_trade_time.equals("")) {
          // substring(0, 10) takes the date part of the yyyy-MM-dd HH:mm:ss payment time, so it
          // can be compared as a string with the cutoffs. Example: a purchase 10 days ago is
          // active, one 90 days ago is neither active nor silent, and one 130 days ago is silent.
          val purchaseDay = recent_trade_time.substring(0, 10)
          if (purchaseDay >= activeCutoffDay) {
            is_active = 1
          }
          if (purchaseDay < silenceCutoffDay) {
            is_silence = 1
          }
        }

        // The constructor takes the count, amount and items of each of the five windows in order,
        // then the three preferences and the two flags. The id fields are set separately below.
        val userTrade: UserTrade = new UserTrade(rec_one_week_tra_cou, rec_one_week_tra_mon, rec_one_week_tra_mp_num, rec_one_mon_tra_cou, rec_one_mon_tra_mon, rec_one_mon_tra_mp_num, rec_thr_mon_tra_cou, rec_thr_mon_tra_mon, rec_thr_mon_tra_mp_num, rec_six_mon_tra_cou, rec_six_mon_tra_mon, rec_six_mon_tra_mp_num, rec_one_year_tra_cou, rec_one_year_tra_mon, rec_one_year_tra_mp_num, purchase_level, prefer_week, prefer_period, is_active, is_silence)
        userTrade.setUser_id(userId)
        userTrade.setCompany_id(companyId)
        userTrade.setMobile(mobile)

        // total_unit_price is NVL'd to 0 in SQL, so doubleValue never receives null.
        val total_unit_price: Double = row.getAs[java.math.BigDecimal]("total_unit_price").doubleValue()
        userTrade.setTotal_unit_price(total_unit_price)

        val records: ListBuffer[HBaseRecord] = new ListBuffer[HBaseRecord]

        // A record is emitted only when mobile is non-empty. Otherwise the list is empty and
        // flatMap drops the user, so the user-id key is never written from here.
        var rowKey = dataSetRequest.env + "_" + companyId + "_" + userId
        if (mobile != null && !mobile.isEmpty) {
          rowKey = dataSetRequest.env + "_" + companyId + "_" + mobile
          records.+=(new HBaseRecord(rowKey, userTrade))
        }
        // flatMap over this buffer emits zero or one record per user.
        records
      }).flatMap(row => row)

      // Writes the window figures, preferences and flags with the shared hBaseWriteRequest.
      HBaseRDDStore.write(hBaseWriteRequest, resultRdd)

      // Every view placeholder must be replaced; a leftover #...# token would make spark.sql fail.
      val resultRdd2 = spark.sql(resultSqlNew2.replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#returnOrderTempView#", returnOrderTempView)
        .replaceAll("#userRatingTempView#", userRatingTempView)
        .replaceAll("#userPromotionTempView#", userPromotionTempView)
        .replaceAll("#userCreateOrderMPTempView#", userCreateOrderMPTempView)
        .replaceAll("#userPayOrderMPTempView#", userPayOrderMPTempView)
        .replaceAll("#userPayOrderBrandCategoryTempView#", userPayOrderBrandCategoryTempView)
        .replaceAll("#userOrderPaymentStatusTempView#", userOrderPaymentStatusTempView)
        .replaceAll("#userDownBalancePriceStatusTempView#", userDownBalancePriceStatusTempView)).rdd.map(row => {
        // Positions 0 to 2 are company, user id (dim_user's id) and mobile.
        val companyId: Long = row.getAs[Long](0)
        val userId: Long = row.getAs[Long](1)
        val mobile: String = row.getAs[String](2)
        // The refund number and amount are NVL'd to 0 in SQL. Reason and type may be null and are
        // set as they come.
        val refund_order_num: Int = row.getAs[Long]("refund_order_num").toInt
        val refund_order_amount: Double = row.getAs[java.math.BigDecimal]("refund_order_amount").doubleValue()
        val refund_reason: String = row.getAs[String]("refund_reason")
        val refund_type: String = row.getAs[String]("refund_type")

        // Starts from an empty UserTrade and sets only the refund, rating, promotion, product,
        // payment and presell fields. This record therefore carries different columns from the one
        // written by resultRdd.
        val userTrade: UserTrade = new UserTrade()
        userTrade.setUser_id(userId)
        userTrade.setCompany_id(companyId)
        userTrade.setMobile(mobile)
        userTrade.setRefund_order_num(refund_order_num)
        userTrade.setRefund_order_amount(refund_order_amount)
        userTrade.setRefund_reason(refund_reason)
        userTrade.setRefund_type(refund_type)

        val rating_level: String = row.getAs[String]("rating_level")
        val is_content_add: Integer = row.getAs[Integer]("is_content_add")
        val promotion_id_search: String = row.getAs[String]("promotion_id_search")
        val promotion_type_search: String = row.getAs[String]("promotion_type_search")
        userTrade.setRating_level(rating_level)
        userTrade.setIs_content_add(is_content_add)
        userTrade.setPromotion_id_search(promotion_id_search)
        userTrade.setPromotion_type_search(promotion_type_search)

        val create_order_mp_search: String = row.getAs[String]("create_order_mp_search")
        val pay_order_mp_search: String = row.getAs[String]("pay_order_mp_search")
        userTrade.setCreate_order_mp_search(create_order_mp_search)
        userTrade.setPay_order_mp_search(pay_order_mp_search)

        val order_payment_status: String = row.getAs[String]("order_payment_status")
        userTrade.setOrder_payment_status(order_payment_status)

        val pay_brandId_label: String = row.getAs[String]("pay_brand_id")
        val pay_categoryId_label: String = row.getAs[String]("pay_category_id")
        userTrade.setPay_brandId_label(pay_brandId_label)
        userTrade.setPay_categoryId_label(pay_categoryId_label)

        val down_balance_price_status: String = row.getAs[String]("down_balance_price_status")
        userTrade.setDown_balance_price_status(down_balance_price_status)

        val records: ListBuffer[HBaseRecord] = new ListBuffer[HBaseRecord]

        // As in resultRdd above, only users with a mobile produce a record.
        var rowKey = dataSetRequest.env + "_" + companyId + "_" + userId
        if (mobile != null && !mobile.isEmpty) {
          rowKey = dataSetRequest.env + "_" + companyId + "_" + mobile
          records.+=(new HBaseRecord(rowKey, userTrade))
        }
        records
      }).flatMap(row => row)

      // The last profile write of the day; the day's views are dropped after it.
      HBaseRDDStore.write(hBaseWriteRequest, resultRdd2)
      //删除临时表
      SQLUtil.dropTempTable(spark, oneWeekOrderTempView, oneMonthOrderTempView, threeMonthOrderTempView, sixMonthOrderTempView, oneYearOrderTempView, totalOrderTempView, userBehaviorCountTempView, userPurchaseLevelTempView, userPayOrderBrandCategoryTempView, userPreferWeekTempView, userPreferPeriodTempView, lastOrderTempView, returnOrderTempView, totalCreateOrderTempView, userRatingTempView, userPromotionTempView, userCreateOrderMPTempView, userPayOrderMPTempView
        , userOrderPaymentStatusTempView, userDownBalancePriceStatusTempView)
      // Released only after every write that reads orderData and createOrderData, since each of
      // those actions recomputes from these cached RDDs.
      orderRDD.unpersist()
      createOrderRDD.unpersist()
    }
  }

  /**
   * Per-user accumulator for paid orders. The recent fields and recent_trade_store_id describe the
   * latest order, and the total fields sum all of the day's orders.
   */
  case class OrderData(company_id: Long, user_id: Long, recent_trade_time: String, recent_trade_mon: java.math.BigDecimal, recent_trade_mp_num: Long, total_tra_cou: Long, total_tra_mon: java.math.BigDecimal, total_tra_mp_num: Long, mobile: String,recent_trade_store_id:Long)

  /**
   * Per-user accumulator for created orders. create_order_num and create_order_amount are summed,
   * and recent_create_order_time holds the latest creation time.
   */
  case class SubmitOrderData(company_id: Long, user_id: Long, is_new_customer: Integer, create_order_num: Long, var create_order_amount: java.math.BigDecimal, recent_create_order_time: String, mobile: String, var order_status: Integer)

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * EnvUtil.convert builds the request from the command-line arguments, and calcAndSave then
   * processes every day of its range.
   */
  def main(args: Array[String]): Unit = {
    var dataSetRequest: DataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest)
  }
}
