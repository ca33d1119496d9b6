/*
 * Computes per-user behavior counts and trade statistics for each day of a requested range and
 * stores them in two ADS tables and in the HBase user-profile table. Each day first turns order
 * items and browsing events into tag-level and product-channel counts, which are inserted into the
 * ADS tables. It then aggregates paid and created orders into rolling windows, lifetime totals and
 * latest-order fields. Those aggregates become temporary views that the two final joins and the
 * RFM daily calculation read, so every view must exist before those steps and is dropped only at
 * the end of the day. SQL templates carry #name# placeholders filled in with replaceAll, and HBase
 * rows are keyed by env, company and mobile or user id.
 */
package com.calvatro.horse.spark.dr.user

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.{Date, HashMap}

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
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable.ListBuffer

/**
 * Batch job object: main converts the command-line arguments into a DataSetRequest and passes it
 * to calcAndSave, which does all the work. The SQL templates and table names below are shared by
 * every day of the loop.
 */
object UserBehaviorCountFull extends DataSetCalcTrait[Object] {

  /**
   * Per-user paid-order summary used in the reduceByKey over orderSql rows. The recent_* fields
   * describe the single order with the latest payment time, while the total_* fields add up over
   * all of the user's orders. A freshly built instance stands for one order, so total_tra_cou is 1
   * and the totals equal that order's own amount and item count.
   */
  case class OrderData(company_id: Long, user_id: Long, recent_trade_time: String, recent_trade_mon: BigDecimal, recent_trade_mp_num: Long, total_tra_cou: Long, total_tra_mon: BigDecimal, total_tra_mp_num: Long, mobile: String, recent_trade_store_id: Long)

  /**
   * Per-user created-order summary. create_order_num starts at 1 for each order row and is added
   * up when rows merge. is_new_customer is 1 for a lone order and becomes 2 once two or more
   * orders of the same company and user have been merged.
   */
  case class SubmitOrderData(company_id: Long, user_id: Long, is_new_customer: Integer, create_order_num: Long, var create_order_amount: BigDecimal, recent_create_order_time: String, mobile: String, var order_status: Integer)

  /**
   * Counts detail-page views, favorites and add-to-cart events (event_name 2, 3 and 4) per user
   * guid, product, brand, category and channel; date_dt is the processed day, put in through #dt#.
   * Its column order matches orderMpSchema because the two are combined with a positional union
   * before the channel-count insert.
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
      |where env='#env#' and event_name in (2,3,4)
      |group by company_id,guid,event_name,mp_id,brand_id,category_id,channel_code
      |""".stripMargin

  /**
   * Reads every order item that was created or paid, with mp_id cast to string so it fits the
   * string mp_id column of orderMpSchema. Each row later yields one count row per flag that is
   * set.
   */
  val orderMpSql =
    """
      |select user_id,company_id,cast(mp_id as string) mp_id,channel_code,
      |is_create_order,is_pay_order,brand_id,category_id
      |from dwd.dwd_trade_order_item_inc where (is_create_order=1 or is_pay_order=1) and env='#env#'
    """.stripMargin

  /**
   * Brand-level behavior counts per user and event, with mobile taken from dim_user through a left
   * join, so events of users missing from dim_user keep a null mobile. The columns are in the same
   * order as resultSql, since both are unioned by position into the behavior-count table.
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
      |where a.env='#env#' and a.event_name in (2,3,4)
      |group by a.company_id,a.guid,a.event_name,a.brand_name,a.user_id,b.mobile,a.brand_id
    """.stripMargin

  /**
   * Same shape as the brand query but keyed by category; events whose category_name is the literal
   * 'undefined' are left out.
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
      |where a.env='#env#' and a.event_name in (2,3,4) and a.category_name != 'undefined'
      |group by a.company_id,a.guid,a.event_name,a.category_name,a.user_id,b.mobile,a.category_id
    """.stripMargin

  /**
   * Order items that were created or paid, with their brand and category names and ids; rdd1 turns
   * each of them into submitOrder and payOrder counts per tag.
   */
  val orderBrandAndCategorySql =
    """
      |select user_id,company_id,
      |is_create_order,is_pay_order,brand_name,category_name,brand_id,category_id
      |from dwd.dwd_trade_order_item_inc where (is_create_order=1 or is_pay_order=1) and env='#env#'
    """.stripMargin

  /**
   * Paid orders, with null codes, amounts and item counts replaced by 0 and a missing payment time
   * by an empty string. The where condition on b.create_time makes the left join act as an inner
   * join, so only orders whose user is found in dim_user remain.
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
      |left join dim.dim_user b on a.env = '#env#'  and a.is_pay_order = 1 and b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where a.env = '#env#'  and a.is_pay_order = 1 and b.create_time is not null
    """.stripMargin

  /**
   * Created orders with the user's mobile from dim_user. Unlike orderSql, it keeps orders of users
   * missing from dim_user; those get a null mobile and are keyed by user id in HBase. The create
   * time is formatted with the same pattern as payment_time.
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
      |where a.env = '#env#' 
      |and  a.is_create_order =1

    """.stripMargin

  /**
   * Per user, counts distinct return codes and sums actual_return_amount over returns whose
   * return_status is 4099. All distinct reasons and types are joined by single spaces; collect_set
   * removes duplicates and gives no fixed order.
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
   * Reduces order items to one row per company, user and store_mp_id, carrying that product's
   * latest dt. It then numbers each user's products by that dt in ascending order and keeps ranks
   * up to #crmMaxNum#. With crmMaxNum 30, a user with 40 distinct products keeps the 30 whose
   * latest order day is earliest, joined by spaces. The window partitions by user_id only, so the
   * same user id under different companies shares one ranking.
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
   * Ranks the raw paid item rows of each user by dt and keeps up to #crmMaxNum# of them.
   * collect_set then removes repeated product ids and joins the rest with spaces.
   */
  val userPayOrderMPSql =
    """
      |select
      |	tmp.user_id,
      | concat_ws(' ', collect_set(tmp.store_mp_id)) as pay_order_mp,
      | tmp.company_id
      |from (
      |  select company_id,user_id,store_mp_id,row_number() over (partition by user_id order by dt) as rank from dwd.dwd_trade_order_item_inc
      |  where env= '#env#' and is_pay_order = 1
      |) tmp where tmp.rank <= #crmMaxNum#
      |group by tmp.user_id,tmp.company_id
    """.stripMargin

  /**
   * All brand ids and all category ids of a user's paid items in the env, each set joined by
   * spaces with duplicates removed.
   */
  val userPayOrderBrandCategorySql =
    """
      |select
      |user_id,company_id,
      |concat_ws(' ', collect_set(brand_id)) as pay_brand_id,
      |concat_ws(' ', collect_set(category_id)) as pay_category_id
      |from dwd.dwd_trade_order_item_inc
      |where env= '#env#' and is_pay_order = 1
      |group by user_id,company_id
      |""".stripMargin

  /**
   * Paid orders whose dt lies between #start_dt# and #end_dt# inclusive, with mobile and gender
   * from dim_user. The five window aggregations all filter this one DataFrame, and the groupBy in
   * each of them drops gender.
   */
  val recentOneYearOrderSql =
    """
      |select a.company_id,a.user_id,a.order_code,a.order_amount,a.product_item_num,a.dt,b.mobile,CAST(b.sex as double) as gender
      |from dwd.dwd_trade_order_inc a
      |left join dim.dim_user b on b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where a.env = '#env#' and a.is_pay_order = 1 and a.dt >= '#start_dt#' and a.dt <= '#end_dt#'
    """.stripMargin

  /**
   * For each company and user, sums the counts per entity of the purchase-power type in
   * ads_user_entry_count and keeps the entity with the highest sum; row_number picks one of them
   * on a tie. Its three labels map to 0, 1 and 2, and any other label yields null.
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
      |from ads.ads_user_entry_count where env='#env#' and entity_type='购买力'
      |group by company_id,user_id,entity) c
      |) a where a.rn<=1
    """.stripMargin

  /**
   * Same top-entity pick for the weekly-preference type, mapping the seven weekday labels to 0
   * through 6 with Sunday as 0; resultSqlNew leaves a missing value null.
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
      |from ads.ads_user_entry_count where env='#env#' and entity_type='用户行为周偏好'
      |group by company_id,user_id,entity) c
      |) a where a.rn<=1
    """.stripMargin

  /**
   * Same top-entity pick for the time-of-day type, mapping its five labels to 0 through 4 in the
   * order of the case expression.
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
      |from ads.ads_user_entry_count where env='#env#' and entity_type='用户行为时段'
      |group by company_id,user_id,entity) c
      |) a where a.rn<=1
    """.stripMargin

  /**
   * Per user, the distinct comment rates joined by spaces, and is_content_add set to 1 when at
   * least one of the user's comments has a positive is_add.
   */
  val userRatingSql =
    """
      |select company_id, user_id, concat_ws(' ', collect_set(rate)) as rating_level , if(sum(is_add) > 0, 1, 0) AS is_content_add
	  | from ods.ods_front_sns_merchant_product_comment_inc
	  | where env='#env#'  and rate is not null
	  | group by company_id, user_id
    """.stripMargin

  /**
   * Gathers promotion ids and types per user from five sources: promotion items, group-buy orders
   * (order_source 1), cut-price orders (order_source 11), lottery records and scheduled
   * activities, where the last branch writes the fixed type 1023 on every row. Each branch already
   * joins its values with spaces, and the outer collect_set deduplicates those whole strings, so
   * one id can still appear twice when two branches produce different strings that both contain
   * it. UNION also drops rows that are identical across branches.
   */
  val userPromotionSql =
    """
      |select  tmp.user_id,tmp.company_id, concat_ws(' ', collect_set(tmp.promotion_id_search)) as promotion_id_search,
      |      concat_ws(' ', collect_set(tmp.promotion_type_search)) as promotion_type_search from (
      |
      |select
      |      user_id,
      |      company_id,
      |      concat_ws(' ', collect_set(promotion_id)) as promotion_id_search,
      |      concat_ws(' ', collect_set(promotion_type)) as promotion_type_search
      |      from ods.ods_oms_so_promotion_item_inc where env='#env#'
      |      group by company_id, user_id
      |
      |union
      |
      |select 
      |oi.user_id,oi.company_id,concat_ws(' ', collect_set(pgi.ref_patch_groupon_theme)) as promotion_id_search,
	  | concat_ws(' ', collect_set(pgi.front_promotion_type)) as promotion_type_search
      |from dwd.dwd_trade_order_inc oi
      |left join ods.ods_promotion_patch_groupon_inst pgi on oi.source_code = pgi.id and pgi.env='#env#'
      | where oi.env='#env#' and oi.order_source = 1
      | group by oi.user_id,oi.company_id
      |
      |union
      |
      |select 
      |oi.user_id,oi.company_id,concat_ws(' ', collect_set(cpi.ref_theme_id)) as promotion_id_search,
	  | concat_ws(' ', collect_set(cpi.front_promotion_type)) as promotion_type_search
      |from dwd.dwd_trade_order_inc oi
      |left join ods.ods_promotion_cut_price_inst_inc cpi on oi.source_code = cpi.id and cpi.env='#env#'
      | where oi.env='#env#' and oi.order_source = 11
      | group by oi.user_id,oi.company_id
      |
      |union
      |
      |select
      |user_id,company_id,concat_ws(' ', collect_set(theme_ref_id)) as promotion_id_search,
	  | concat_ws(' ', collect_set(front_promotion_type)) as promotion_type_search
      | from ods.ods_promotion_lottery_draw_record_inc where env='#env#' group by user_id,company_id
      |
      |union
      |
      |select
      |spt.user_id,asr.company_id,concat_ws(' ', collect_set(asr.activity_id)) as promotion_id_search, 1023 as promotion_type_search
      |from ods.ods_oms_so_promotion_item_inc spt
      |left join ods.ods_promotion_activity_schedule_ref_inc asr on spt.promotion_id = asr.ref_theme and spt.company_id = asr.company_id and asr.env='#env#'
      |where spt.promotion_type = 1012 and spt.env='#env#'
      |group by spt.user_id,asr.company_id
      |
      | ) tmp group by tmp.user_id,tmp.company_id
    """.stripMargin

  /**
   * Distinct is_pay_order values of all the user's orders, joined by spaces. A user with both
   * unpaid and paid orders gets both 0 and 1 in the string, in no fixed order.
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
      |left join dwd.dwd_trade_order_inc oi on spi.order_code = oi.order_code and oi.env='#env#'
      |where spi.env='#env#'
      | )
      |  tmp group by tmp.company_id,tmp.user_id
    """.stripMargin

  val userBalancePriceStatusSql =
    """
      |select tmp.company_id,tmp.user_id,concat_ws(' ', collect_set(tmp.balance_price_status)) as balance_price_status from
      | (
      |select
      |spi.company_id, spi.user_id,spi.order_code,if(spi.order_payment_status =3, 1, if(spi.order_payment_status =2, 0, -1)) balance_price_status
      |from ods.ods_oms_so_presell spi
      |where spi.env='#env#'
      | )
      |  tmp group by tmp.company_id,tmp.user_id
    """.stripMargin

  /**
   * Builds one string per presale order and promotion: the promotion id, a down-payment flag and a
   * balance flag joined by underscores. The first flag is 1 when order_payment_status is 2 or 3;
   * the second is 1 for 3, 0 for 2 and -1 otherwise. For promotion 88, status 3 gives "88_1_1",
   * status 2 gives "88_1_0" and status 1 gives "88_0_-1". concat_ws skips a null promotion id,
   * leaving strings such as "1_1".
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
   * Target of the per-product channel counts, written for each env and day through
   * SQLUtil.doInsertNewDirectoryDFAtomic.
   */
  var channelCounttableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_USER_BEHAVIOR_CHANNEL_COUNT}"
  /**
   * Target of the per-tag behavior counts built from orders, brand events and category events.
   */
  var tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_USER_BEHAVIOR_COUNT}"
  /**
   * HBase user-profile table that receives every record and increment written by this job; the
   * increment requests use the column family below.
   */
  val hbaseTableName = TableNameContants.USER_PROFILE
  val defaultColumnFamily = "f"

  /**
   * 按日期范围逐天计算用户行为和交易统计，数据存储在ADS和HBASE中
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session serves the whole date range and holds every day's temp views, so each view name
    // gets a millisecond suffix and is dropped at the end of its day.
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)
    // Walks from startDate towards endDate one day at a time and runs the whole pipeline below
    // once per day, in sequence.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(day => {
        // The day string is substituted for #dt#, used as the date column of the ADS rows and
        // passed to the ADS inserts and the RFM calculation.
        val dt = DateUtil.getDateDayString(day)

        // Each created-or-paid order item yields two or four rows, one per behavior and tag type.
        // For example, an item with both flags set gives submitOrder and payOrder rows for its
        // brand and for its category.
        val rdd1 = spark.sql(orderBrandAndCategorySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
          .rdd
          .map(row => {
            val user_id = row.getAs[Long]("user_id")
            val brand_name = row.getAs[String]("brand_name")
            val category_name = row.getAs[String]("category_name")
            val company_id = row.getAs[Long]("company_id")
            val is_create_order: Int = row.getAs[Integer]("is_create_order")
            val is_pay_order: Int = row.getAs[Integer]("is_pay_order")
            val brand_id = row.getAs[Long]("brand_id")
            val category_id = row.getAs[Long]("category_id")

            // The SQL only returns items with at least one flag equal to 1, so the final else
            // branch covers items that are paid but not created.
            if (is_create_order == 1 && is_pay_order == 1) {
              Seq(Row(user_id, "submitOrder", "brand", brand_name, company_id, brand_id),
                Row(user_id, "submitOrder", "category", category_name, company_id, category_id),
                Row(user_id, "payOrder", "brand", brand_name, company_id, brand_id),
                Row(user_id, "payOrder", "category", category_name, company_id, category_id))
            } else if (is_create_order == 1) {
              Seq(Row(user_id, "submitOrder", "brand", brand_name, company_id, brand_id),
                Row(user_id, "submitOrder", "category", category_name, company_id, category_id))
            } else {
              Seq(Row(user_id, "payOrder", "brand", brand_name, company_id, brand_id),
                Row(user_id, "payOrder", "category", category_name, company_id, category_id))
            }
          })
          .flatMap(x => x)
          .map(row => {
            // Joins the six fields with "===" into one string so reduceByKey can count identical
            // combinations of user, behavior, tag type, tag, company and tag id. The split after
            // the reduce recovers the fields, and the numeric ones are parsed back with toLong.
            val key = s"${row.get(0)}===${row.get(1)}===${row.get(2)}===${row.get(3)}===${row.get(4)}===${row.get(5)}"
            (key, 1)
          })
          .reduceByKey(_ + _)
          .map(line => {
            val arr = line._1.split("===")
            val count = line._2
            // Lays the fields out in schema order, inserting the processed day as date and the
            // summed Int count to match the IntegerType count column.
            Row(arr(0).toLong, dt, arr(1), arr(2), arr(3), count, arr(4).toLong, arr(5).toLong)
          })
        val schema = StructType(Array(
          StructField("user_id", LongType, true),
          StructField("date", StringType, true),
          StructField("behavior_type", StringType, true),
          StructField("tag_type", StringType, true),
          StructField("tag", StringType, true),
          StructField("count", IntegerType, true),
          StructField("company_id", LongType, true),
          StructField("tag_id", LongType, true)
        ))

        val dataFrame = spark.createDataFrame(rdd1, schema)

        // Registers the counts under a time-suffixed name so that resultSql can join them to
        // dim_user for the mobile number.
        val userBehaviorCountTempView = s"user_behavior_count${System.currentTimeMillis()}"
        dataFrame.createOrReplaceTempView(userBehaviorCountTempView)

        // Gives the order-based counts a null guid and the user's mobile, so their ten columns
        // line up by position with brandBehaviorSql and categoryBehaviorSql.
        val resultSql =
          """
            |select null as guid,a.date,a.behavior_type,a.tag_type,a.tag,a.count,a.company_id,a.user_id,b.mobile,a.tag_id
            |from #userBehaviorCountTempView# a
            |left join dim.dim_user b on b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
        """.stripMargin

        // Positional union of order-based, brand-event and category-event counts, which becomes
        // the day's data in the behavior-count table.
        val resultDF = spark.sql(resultSql
          .replaceAll("#userBehaviorCountTempView#", userBehaviorCountTempView)
          .replaceAll("#env#", dataSetRequest.env))
          .union(spark.sql(brandBehaviorSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
          .union(spark.sql(categoryBehaviorSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))

        SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)

        //ads_user_behavior_channel_count
        val orderMpRDD: RDD[Row] = spark.sql(orderMpSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
          .rdd
          .map(row => {
            // guid holds the user id here; each item yields one row per flag that is set.
            val guid = row.getAs[Long]("user_id")
            val mp_id = row.getAs[String]("mp_id")
            val company_id = row.getAs[Long]("company_id")
            val channel_code = row.getAs[String]("channel_code")
            val is_create_order: Int = row.getAs[Integer]("is_create_order")
            val is_pay_order: Int = row.getAs[Integer]("is_pay_order")
            val brand_id = row.getAs[Long]("brand_id")
            val category_id = row.getAs[Long]("category_id")

            if (is_create_order == 1 && is_pay_order == 1) {
              Seq(Row(guid, "submitOrder", mp_id, channel_code, company_id, brand_id, category_id),
                Row(guid, "payOrder", mp_id, channel_code, company_id, brand_id, category_id))
            } else if (is_create_order == 1) {
              Seq(Row(guid, "submitOrder", mp_id, channel_code, company_id, brand_id, category_id))
            } else {
              Seq(Row(guid, "payOrder", mp_id, channel_code, company_id, brand_id, category_id))
            }
          })
          .flatMap(x => x)
          .map(row => {
            // Seven-field key for counting identical combinations of user, behavior, product,
            // channel, company, brand and category.
            val key = s"${row.get(0)}===${row.get(1)}===${row.get(2)}===${row.get(3)}===${row.get(4)}===${row.get(5)}===${row.get(6)}"
            (key, 1)
          })
          .reduceByKey(_ + _)
          .map(line => {
            val arr = line._1.split("===")
            val count = line._2
            // Reorders the key parts into orderMpSchema order: user id, company id, channel,
            // product, day, behavior, count, brand id, and category id kept as text. Key
            // "7===payOrder===123===app===5===9===11" with a count of 2 gives Row(7, 5, "app",
            // "123", dt, "payOrder", 2, 9, "11"). The company id is parsed with toInt, so a value
            // beyond the Int range throws NumberFormatException.
            Row(arr(0).toLong, arr(4).toInt, arr(3), arr(2), dt, arr(1), count.toLong, arr(5).toLong, arr(6))
          })
        val orderMpSchema = StructType(Array(
          StructField("guid", LongType, true),
          StructField("company_id", IntegerType, true),
          StructField("channel_code", StringType, true),
          StructField("mp_id", StringType, true),
          StructField("date_dt", StringType, true),
          StructField("behavior_type", StringType, true),
          StructField("count", LongType, true),
          StructField("brand_id", LongType, true),
          StructField("category_id", StringType, true)
        ))
        val orderMpDF = spark.createDataFrame(orderMpRDD, orderMpSchema)

        // Positional union with the event counts from mpBehaviorSQL, whose columns follow the same
        // order, before the channel-count insert.
        val userBehaviorChannelCountResultDF = orderMpDF.union(spark.sql(mpBehaviorSQL.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
        SQLUtil.doInsertNewDirectoryDFAtomic(channelCounttableName, userBehaviorChannelCountResultDF, dataSetRequest.env, dt, spark)

        // Window starts counted back from the processed day, which is included: 6 days back gives
        // a seven-day week, 29 gives thirty days, 89 ninety, 179 one hundred eighty and 364 a full
        // year. The filters below compare them with dt as strings.
        val oneWeekStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 6)
        val oneMonthStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 29)
        val threeMonthStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 89)
        val sixMonthStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 179)
        val oneYearStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 364)
        val fifteenStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 15)
        //近一周的订单表
        val oneWeekOrderTempView = s"bi_user_behavior_count_one_week${System.currentTimeMillis()}"
        //近一月的订单表
        val oneMonthOrderTempView = s"bi_user_behavior_count_one_month${System.currentTimeMillis()}"
        //近三月的订单表
        val threeMonthOrderTempView = s"bi_user_behavior_count_three_month${System.currentTimeMillis()}"
        //近半年的订单表
        val sixMonthOrderTempView = s"bi_user_behavior_count_six_month${System.currentTimeMillis()}"
        //近一年的订单表
        val oneYearOrderTempView = s"bi_user_behavior_count_one_year${System.currentTimeMillis()}"
        //全部支付用户的订单表
        val totalOrderTempView = s"bi_user_behavior_count_total_order${System.currentTimeMillis()}"
        //全部创建订单用户的订单表
        val totalCreateOrderTempView = s"bi_user_behavior_count_total_create_order${System.currentTimeMillis()}"
        //用户购买力偏好
        val userPurchaseLevelTempView = s"bi_user_behavior_count_user_purchase_level${System.currentTimeMillis()}"
        //用户周偏好
        val userPreferWeekTempView = s"bi_user_behavior_count_user_prefer_week${System.currentTimeMillis()}"
        //用户时间段偏好
        val userPreferPeriodTempView = s"bi_user_behavior_count_user_prefer_period${System.currentTimeMillis()}"
        //用户最后一单的时间
        val lastOrderTempView = s"bi_user_behavior_count_user_last_order${System.currentTimeMillis()}"

        // All window aggregates below derive from this one-year query. The one-year view uses it
        // unfiltered because the SQL already bounds dt to the last 365 days.
        val recentOneYearOrderDF = spark.sql(recentOneYearOrderSql.replaceAll("#env#", dataSetRequest.env)
          .replaceAll("#start_dt#", oneYearStartDt)
          .replaceAll("#end_dt#", dt))
        //近一周
        recentOneYearOrderDF.filter(row => {
          // Keeps rows on or after the window start; the upper bound comes from the SQL, and a row
          // with a null dt is dropped. The aggregation then counts order codes and sums amounts
          // and item counts per company, user and mobile.
          val dt = row.getAs[String]("dt")
          if (dt != null && dt >= oneWeekStartDt)
            true
          else
            false
        })
          .drop("dt")
          .groupBy("company_id", "user_id", "mobile")
          .agg(
            count("order_code").name("rec_one_week_tra_cou"),
            sum("order_amount").name("rec_one_week_tra_mon"),
            sum("product_item_num").name("rec_one_week_tra_mp_num")
          ).createOrReplaceTempView(oneWeekOrderTempView)

        //计算近一个月的数据（30天）
        recentOneYearOrderDF.filter(row => {
          // Same filter for the thirty-day window, which starts 29 days before the processed day.
          val dt = row.getAs[String]("dt")
          if (dt != null && dt >= oneMonthStartDt)
            true
          else
            false
        })
          .drop("dt")
          .groupBy("company_id", "user_id", "mobile")
          .agg(
            count("order_code").name("rec_one_mon_tra_cou"),
            sum("order_amount").name("rec_one_mon_tra_mon"),
            sum("product_item_num").name("rec_one_mon_tra_mp_num")
          ).createOrReplaceTempView(oneMonthOrderTempView)

        //计算近三个月的数据 --90天
        recentOneYearOrderDF.filter(row => {
          // Same filter for the ninety-day window, which starts 89 days before the processed day.
          val dt = row.getAs[String]("dt")
          if (dt != null && dt >= threeMonthStartDt)
            true
          else
            false
        })
          .drop("dt")
          .groupBy("company_id", "user_id", "mobile")
          .agg(
            count("order_code").name("rec_thr_mon_tra_cou"),
            sum("order_amount").name("rec_thr_mon_tra_mon"),
            sum("product_item_num").name("rec_thr_mon_tra_mp_num")
          ).createOrReplaceTempView(threeMonthOrderTempView)

        //计算近六个月的数据 --180天
        recentOneYearOrderDF.filter(row => {
          // Same filter for the half-year window, which starts 179 days before the processed day.
          val dt = row.getAs[String]("dt")
          if (dt != null && dt >= sixMonthStartDt)
            true
          else
            false
        })
          .drop("dt")
          .groupBy("company_id", "user_id", "mobile")
          .agg(
            count("order_code").name("rec_six_mon_tra_cou"),
            sum("order_amount").name("rec_six_mon_tra_mon"),
            sum("product_item_num").name("rec_six_mon_tra_mp_num")
          ).createOrReplaceTempView(sixMonthOrderTempView)

        //计算近一年的数据 --365天
        recentOneYearOrderDF
          .groupBy("company_id", "user_id", "mobile")
          .agg(
            count("order_code").name("rec_one_year_tra_cou"),
            sum("order_amount").name("rec_one_year_tra_mon"),
            sum("product_item_num").name("rec_one_year_tra_mp_num")
          ).createOrReplaceTempView(oneYearOrderTempView)

        //退货订单数和退货订单金额
        val returnOrderTempView = s"return_order_temp_view_${System.currentTimeMillis()}"
        // Refund totals per user for resultSqlNew2, whose NVL turns a user without refunds into a
        // zero count and amount.
        spark.sql(returnOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
          .createOrReplaceTempView(returnOrderTempView)

        //评论表
        val userRatingTempView = s"user_rating_temp_view${System.currentTimeMillis()}"
        // Comment rates per user, left null by resultSqlNew2 for users who never commented.
        spark.sql(userRatingSql.replaceAll("#env#", dataSetRequest.env))
          .createOrReplaceTempView(userRatingTempView)

        //promotion ID和促销类型
        val userPromotionTempView = s"user_promotion_temp_view${System.currentTimeMillis()}"
        // Promotion id and type strings per user, passed to the second profile write as they are.
        spark.sql(userPromotionSql.replaceAll("#env#", dataSetRequest.env))
          .createOrReplaceTempView(userPromotionTempView)

        // 查询出来的mp数上限，根据配置来决定，默认30
        val crm_max_num = dataSetRequest.getKey("crm_max_num", dataSetRequest.env, -1, -1)
        // Reads the property whose name getKey builds for the env; without it, 30 is used, and a
        // non-numeric value makes toInt throw. The number replaces #crmMaxNum# in both product-id
        // queries and caps how many ranked rows each user keeps.
        val crmMaxNum = dataSetRequest.properties.getProperty(crm_max_num, "30").toInt

        // 查询出用户的创建订单的mp id串
        val userCreateOrderMPTempView = s"user_create_order_mp_temp_view${System.currentTimeMillis()}"
        spark.sql(userCreateOrderMPSql.replaceAll("#env#", dataSetRequest.env)
          .replaceAll("#start_dt#", fifteenStartDt)
          .replaceAll("#end_dt#", dt)
          .replaceAll("#crmMaxNum#", crmMaxNum.toString)
        ).createOrReplaceTempView(userCreateOrderMPTempView)

        // 查询出用户的支付订单的mp id串
        val userPayOrderMPTempView = s"user_pay_order_mp_temp_view${System.currentTimeMillis()}"
        spark.sql(userPayOrderMPSql.replaceAll("#env#", dataSetRequest.env)
          .replaceAll("#start_dt#", fifteenStartDt)
          .replaceAll("#end_dt#", dt)
          .replaceAll("#crmMaxNum#", crmMaxNum.toString)
        ).createOrReplaceTempView(userPayOrderMPTempView)
        // 查询出用户订单的品牌和品类ID的label串
        val userPayOrderBrandCategoryTempView = s"user_pay_order_brand_category_temp_view${System.currentTimeMillis()}"
        spark.sql(userPayOrderBrandCategorySql.replaceAll("#env#", dataSetRequest.env)
          .replaceAll("#start_dt#", fifteenStartDt)
          .replaceAll("#end_dt#", dt)
          .replaceAll("#crmMaxNum#", crmMaxNum.toString)
        ).createOrReplaceTempView(userPayOrderBrandCategoryTempView)
        // 用户订单支付状态
        val userOrderPaymentStatusTempView = s"user_order_payment_status_temp_view${System.currentTimeMillis()}"
        spark.sql(userOrderPaymentStatusSql.replaceAll("#env#", dataSetRequest.env)
          .replaceAll("#start_dt#", fifteenStartDt)
          .replaceAll("#end_dt#", dt)
        ).createOrReplaceTempView(userOrderPaymentStatusTempView)

        // 用户付尾款时是否降价
        val userDownBalancePriceStatusTempView = s"user_down_balance_price_status_temp_view${System.currentTimeMillis()}"
        // Presale promotion status strings per user, read by resultSqlNew2.
        spark.sql(userDownBalancePriceStatusSql.replaceAll("#env#", dataSetRequest.env)
          .replaceAll("#start_dt#", dt)
          .replaceAll("#end_dt#", dt)
        ).createOrReplaceTempView(userDownBalancePriceStatusTempView)

        // One write request is shared by all record writes of the day: latest paid order, created
        // orders and both final profile joins, all aimed at the user-profile table.
        val hBaseWriteRequest = new HBaseWriteRequest(dataSetRequest.env, null, hbaseTableName)
        hBaseWriteRequest.setSparkSession(spark)
        //总的成功订单表
        val orderRDD = spark.sql(orderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.cache()
        val dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        //计算总金额、总数量
        val orderData = orderRDD.map(row => {
          // orderRDD is cached and unpersisted at the end of the day. orderData is rebuilt from it
          // for each of its three uses: the temp view, the latest-trade write and the increment
          // write. Each paid order starts as its own summary with a count of 1.
          OrderData(row.getAs[Long]("company_id"), row.getAs[Long]("user_id"), row.getAs[String]("payment_time"), row.getAs[BigDecimal]("order_amount"), row.getAs[Long]("product_item_num"),
            1, row.getAs[BigDecimal]("order_amount"), row.getAs[Long]("product_item_num"), row.getAs[String]("mobile"), row.getAs[Long]("store_id"))
        })
          //company_id,user_id作唯一标识
          .map(row => {
          (row.company_id + "_" + row.user_id, row)
        }).reduceByKey((a, b) => {
          // Merges two summaries of the same company and user. Counts, amounts and item counts add
          // up, and the recent fields come from whichever side has the later payment time; a side
          // with a null time loses to one that has a time. Example: a paid at 10:00 for 50 with 2
          // items and b paid at 12:00 for 80 with 3 items merge into recent amount 80, recent
          // items 3, count 2, total 130 and 5 items in all.
          val total_tra_cou = a.total_tra_cou + b.total_tra_cou
          // add returns a Java BigDecimal, which is implicitly wrapped as a Scala BigDecimal here
          // and unwrapped again with .bigDecimal when the merged OrderData is built.
          val total_tra_mon: scala.math.BigDecimal = a.total_tra_mon.add(b.total_tra_mon)
          val total_tra_mp_num = a.total_tra_mp_num + b.total_tra_mp_num
          var recent_trade_mon = a.recent_trade_mon
          var recent_trade_time = a.recent_trade_time

          var recent_trade_mp_num = a.recent_trade_mp_num
          var recent_trade_store_id = a.recent_trade_store_id
          if (a.recent_trade_time == null || (b.recent_trade_time != null && DateUtil.tranTimeToLong(a.recent_trade_time) < DateUtil.tranTimeToLong(b.recent_trade_time))) {
            recent_trade_mon = b.recent_trade_mon
            recent_trade_time = b.recent_trade_time
            recent_trade_mp_num = b.recent_trade_mp_num
            recent_trade_store_id = b.recent_trade_store_id
          }
          // Company and user are equal on both sides by the reduce key; mobile is taken from a.
          OrderData(a.company_id, a.user_id, recent_trade_time, recent_trade_mon, recent_trade_mp_num,
            total_tra_cou, total_tra_mon.bigDecimal, total_tra_mp_num, a.mobile, recent_trade_store_id)
        }).map(row => {
          val r = row._2
          // The field order here is the order of orderRddSchema, and the amounts go into
          // DecimalType(18, 2) columns.
          Row(r.company_id, r.user_id, r.recent_trade_time, r.recent_trade_mon, r.recent_trade_mp_num,
            r.total_tra_cou, r.total_tra_mon, r.total_tra_mp_num, r.mobile, r.recent_trade_store_id)
        })

        //把计算好的结果注册成表
        val orderRddSchema = StructType(Array(
          StructField("company_id", LongType, true),
          StructField("user_id", LongType, true),
          StructField("recent_trade_time", StringType, true),
          StructField("recent_trade_mon", DecimalType(18, 2), true),
          StructField("recent_trade_mp_num", LongType, true),
          StructField("total_tra_cou", LongType, true),
          StructField("total_tra_mon", DecimalType(18, 2), true),
          StructField("total_tra_mp_num", LongType, true),
          StructField("mobile", StringType, true),
          StructField("recent_trade_store_id", LongType, true)
        ))
        // Read by resultSqlNew for recent_trade_time and the lifetime unit price, and by the RFM
        // calculation.
        spark.createDataFrame(orderData, orderRddSchema).createOrReplaceTempView(totalOrderTempView)

        // For env e, company 5 and user 7 without a mobile, the key is e_5_7; with a mobile, the
        // mobile takes the user id's place. This write stores only the latest paid order's fields.
        val totalOrderRDD = orderData.map(row => {
          var rowKey = dataSetRequest.env + "_" + row.getAs(0) + "_" + row.getAs(1)
          if (row.getAs[Any](8) != null && row.getAs[Any](8) != "") {
            rowKey = dataSetRequest.env + "_" + row.getAs(0) + "_" + row.getAs(8)
          } //有mobile的根据mobile保存,没有的根据userId保存
          val recent_trade_time: String = row.getAs[String](2)
          val recent_trade_mon: Double = row.getAs[BigDecimal](3).doubleValue()
          // Long item counts are narrowed with toInt, which wraps values above Int.MaxValue.
          val recent_trade_mp_num = row.getAs[Long](4).toInt
          val recent_trade_store_id = row.getAs[Long](9)
          val userTrade = new UserTrade(recent_trade_time, recent_trade_mon, recent_trade_mp_num, recent_trade_store_id)
          new HBaseRecord(rowKey, userTrade)
        })
        HBaseRDDStore.write(hBaseWriteRequest, totalOrderRDD)

        // Lifetime figures of the day go to HBase as increments rather than plain values. Each
        // value is encoded with the Bytes.toBytes overload that matches its type in columnMap: 4
        // bytes for Int, 8 for Double.
        val incrementRdd = orderData.map(row => {
          var rowKey = dataSetRequest.env + "_" + row.getAs(0) + "_" + row.getAs(1)
          if (row.getAs[Any](8) != null && row.getAs[Any](8) != "") {
            rowKey = dataSetRequest.env + "_" + row.getAs(0) + "_" + row.getAs(8)
          } //有mobile的根据mobile保存,没有的根据userId保存
          val total_tra_cou: Int = row.getAs[Long](5).toInt
          val total_tra_mon: Double = row.getAs[BigDecimal](6).doubleValue()
          val total_tra_mp_num = row.getAs[Long](7).toInt

          //更新hbase数据
          //把增量部分的数据根据rowKey更新到HBase记录
          val incrementMap = new HashMap[String, Array[Byte]]
          incrementMap.put("total_tra_cou", Bytes.toBytes(total_tra_cou))
          incrementMap.put("total_tra_mon", Bytes.toBytes(total_tra_mon))
          incrementMap.put("total_tra_mp_num", Bytes.toBytes(total_tra_mp_num))

          (rowKey, incrementMap)
        })

        // Tells the account store how to read each incremented column; every type here must agree
        // with the encoding used in incrementRdd.
        val columnMap = new HashMap[String, String]()
        columnMap.put("total_tra_cou", HBaseAccountRequest.INT_TYPE)
        columnMap.put("total_tra_mon", HBaseAccountRequest.DOUBLE_TYPE)
        columnMap.put("total_tra_mp_num", HBaseAccountRequest.INT_TYPE)

        // Passes the processed day and column family f, together with the column types, to
        // HBaseAccountStore for the lifetime paid totals.
        val hbaseAccountRequest = new HBaseAccountRequest(dataSetRequest.env, hbaseTableName, spark, defaultColumnFamily, day, columnMap)
        HBaseAccountStore.write(hbaseAccountRequest, incrementRdd)

        // Cached and unpersisted at the end of the day; createOrderData is rebuilt from it for the
        // temp view, the record write and the increment write.
        val createOrderRDD = spark.sql(createOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.cache()
        val create_order_user = spark.sparkContext.doubleAccumulator

        val createOrderData = createOrderRDD.map(row => {
          // Every created order starts with is_new_customer 1 and create_order_num 1, and its own
          // amount and create time.
          SubmitOrderData(row.getAs[Long]("company_id"), row.getAs[Long]("user_id"), 1, 1, row.getAs[BigDecimal]("order_amount"),
            row.getAs[String]("create_order_time"), row.getAs[String]("mobile"), row.getAs[Integer]("order_status"))
        })
          .map(row => {
            val key = row.company_id + "_" + row.user_id
            (key, row)
          })
          .reduceByKey((a, b) => {
            // Merging adds counts and amounts, keeps the later create time as in the paid-order
            // merge, and sets is_new_customer to 2. A user with three orders ends with count 3 and
            // flag 2, while a user with a single order never reaches this function and keeps flag
            // 1.
            val create_order_num = a.create_order_num + b.create_order_num
            val create_order_mon = a.create_order_amount.add(b.create_order_amount)
            var recent_create_order_time: String = null
            if (a.recent_create_order_time != null) {
              recent_create_order_time = a.recent_create_order_time
            }
            if (a.recent_create_order_time == null || (b.recent_create_order_time != null && DateUtil.tranTimeToLong(a.recent_create_order_time) < DateUtil.tranTimeToLong(b.recent_create_order_time))) {
              recent_create_order_time = b.recent_create_order_time.toString
            }
            SubmitOrderData(a.company_id, a.user_id, 2, create_order_num, create_order_mon,
              recent_create_order_time, a.mobile, a.order_status)
          }).map(row => {

          val r = row._2
          // order_status is left out of the row, matching the seven-column schema below.
          Row(r.company_id, r.user_id, r.is_new_customer, r.create_order_num, r.create_order_amount,
            r.recent_create_order_time, r.mobile)
        })


        //把计算好的结果注册成表，全部
        val totalCreateOrderRddSchema = StructType(Array(
          StructField("company_id", LongType, true),
          StructField("user_id", LongType, true),
          StructField("is_new_customer", IntegerType, true),
          StructField("create_order_num", LongType, true),
          StructField("create_order_amount", DecimalType(18, 2), true),
          StructField("recent_create_order_time", StringType, true),
          StructField("mobile", StringType, true)
        ))
        spark.createDataFrame(createOrderData, totalCreateOrderRddSchema).createOrReplaceTempView(totalCreateOrderTempView)

        // Same key rule as for paid orders; this record stores the new-customer flag and the
        // latest create time.
        val createOrderHbaseRDD = createOrderData.map(row => {
          var rowKey = dataSetRequest.env + "_" + row.getAs(0) + "_" + row.getAs(1)
          if (row.getAs[Any](6) != null && row.getAs[Any](6) != "") {
            rowKey = dataSetRequest.env + "_" + row.getAs(0) + "_" + row.getAs(6)
          } //有mobile的根据mobile保存,没有的根据userId保存

          val userTrade = new UserTrade(row.getAs[Integer](2), row.getString(5))
          new HBaseRecord(rowKey, userTrade)

        })
        HBaseRDDStore.write(hBaseWriteRequest, createOrderHbaseRDD)

        //用户创建订单增量数据写入
        val createOrderIncrementRdd = createOrderData.map(row => {
          var rowKey = dataSetRequest.env + "_" + row.getAs(0) + "_" + row.getAs(1)
          if (row.getAs[Any](6) != null && row.getAs[Any](6) != "") {
            rowKey = dataSetRequest.env + "_" + row.getAs(0) + "_" + row.getAs(6)
          } //有mobile的根据mobile保存,没有的根据userId保存
          // Created-order count and amount become increments, with the count narrowed to Int and
          // the amount to Double to match createColumnMap.
          val create_order_num: Int = row.getAs[Long](3).toInt
          val create_order_amount: Double = row.getAs[BigDecimal](4).doubleValue()

          //更新hbase数据
          //把增量部分的数据根据rowKey更新到HBase记录
          val incrementMapCreat = new HashMap[String, Array[Byte]]
          incrementMapCreat.put("create_order_num", Bytes.toBytes(create_order_num))
          incrementMapCreat.put("create_order_amount", Bytes.toBytes(create_order_amount))

          (rowKey, incrementMapCreat)
        })

        val createColumnMap = new HashMap[String, String]()
        createColumnMap.put("create_order_num", HBaseAccountRequest.INT_TYPE)
        createColumnMap.put("create_order_amount", HBaseAccountRequest.DOUBLE_TYPE)

        // Same increment path as the lifetime paid totals, but for the created-order columns.
        val createHbaseAccountRequest = new HBaseAccountRequest(dataSetRequest.env, hbaseTableName, spark, defaultColumnFamily, day, createColumnMap)
        HBaseAccountStore.write(createHbaseAccountRequest, createOrderIncrementRdd)

        //把用户购买力偏好数据注册成表
        spark.sql(userPurchaseLevelSql.replaceAll("#env#", dataSetRequest.env)
          .replaceAll("#start_dt#", threeMonthStartDt).replaceAll("#dt#", dt))
          .createOrReplaceTempView(userPurchaseLevelTempView)
        //把用户周偏好数据注册成表
        spark.sql(userPreferWeekSql.replaceAll("#env#", dataSetRequest.env)
          .replaceAll("#start_dt#", threeMonthStartDt).replaceAll("#dt#", dt))
          .createOrReplaceTempView(userPreferWeekTempView)
        //把用户时间段偏好数据注册成表
        spark.sql(userPreferPeriodSql.replaceAll("#env#", dataSetRequest.env)
          .replaceAll("#start_dt#", threeMonthStartDt).replaceAll("#dt#", dt))
          .createOrReplaceTempView(userPreferPeriodTempView)

        // Starts from the one-year view, so only users with a paid order in the last 365 days get
        // a row. Shorter windows, preferences and lifetime totals are left-joined, and NVL turns a
        // missing window into zeros. total_unit_price is lifetime amount over lifetime items as
        // decimal(10,2): 300 over 4 items gives 75.00, and it is 0 when the lifetime row is absent
        // or the division yields null. prefer_week and prefer_period stay null when missing.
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

        // Starts from dim_user for the env, so every user of the env gets a row even without
        // refunds, comments, promotions or orders; the env conditions sit on a in every join. Only
        // refund count and amount get NVL defaults, and the other columns stay null when nothing
        // matches.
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

        // 计算RFM日数据
        BIUserProfileRFMDailyCalc.calcRFMDaily(spark, dataSetRequest, userPurchaseLevelTempView, oneWeekOrderTempView, oneMonthOrderTempView,
          threeMonthOrderTempView, sixMonthOrderTempView, oneYearOrderTempView, userPreferWeekTempView, userPreferPeriodTempView, totalOrderTempView, dt)

        // The RFM daily calculation runs just before this query and reads the same window,
        // preference and total views, so those views must stay registered until the drop at the
        // end of the day.
        val resultRdd = spark.sql(resultSqlNew.replaceAll("#userPurchaseLevelTempView#", userPurchaseLevelTempView)
          .replaceAll("#oneWeekOrderTempView#", oneWeekOrderTempView)
          .replaceAll("#oneMonthOrderTempView#", oneMonthOrderTempView)
          .replaceAll("#threeMonthOrderTempView#", threeMonthOrderTempView)
          .replaceAll("#sixMonthOrderTempView#", sixMonthOrderTempView)
          .replaceAll("#oneYearOrderTempView#", oneYearOrderTempView)
          .replaceAll("#userPreferWeekTempView#", userPreferWeekTempView)
          .replaceAll("#userPreferPeriodTempView#", userPreferPeriodTempView)
          .replaceAll("#totalOrderTempView#", totalOrderTempView))
          .rdd.map(row => {
          // Positions follow the select list: company_id at 0, user_id at 1 and mobile at 3, after
          // recent_trade_time.
          val companyId = row.getAs[Long](0)
          val userId = row.getAs[Long](1)
          val mobile = row.getAs[String](3)
          val recent_trade_time = row.getAs[String]("recent_trade_time")
          // NVL keeps these window columns non-null. Counts and item sums arrive as Long and are
          // narrowed with toInt; amounts arrive as BigDecimal and are turned into Double.
          val rec_one_week_tra_cou = row.getAs[Long]("rec_one_week_tra_cou").toInt
          val rec_one_week_tra_mon = row.getAs[BigDecimal]("rec_one_week_tra_mon").doubleValue()
          val rec_one_week_tra_mp_num = row.getAs[Long]("rec_one_week_tra_mp_num")
            .toInt
          val rec_one_mon_tra_cou = row.getAs[Long]("rec_one_mon_tra_cou").toInt
          val rec_one_mon_tra_mon = row.getAs[BigDecimal]("rec_one_mon_tra_mon").doubleValue()
          val rec_one_mon_tra_mp_num = row.getAs[Long]("rec_one_mon_tra_mp_num")
            .toInt
          val rec_thr_mon_tra_cou = row.getAs[Long]("rec_thr_mon_tra_cou").toInt
          val rec_thr_mon_tra_mon = row.getAs[BigDecimal]("rec_thr_mon_tra_mon").doubleValue()
          val rec_thr_mon_tra_mp_num = row.getAs[Long]("rec_thr_mon_tra_mp_num")
            .toInt
          val rec_six_mon_tra_cou = row.getAs[Long]("rec_six_mon_tra_cou").toInt
          val rec_six_mon_tra_mon = row.getAs[BigDecimal]("rec_six_mon_tra_mon").doubleValue()
          val rec_six_mon_tra_mp_num = row.getAs[Long]("rec_six_mon_tra_mp_num")
            .toInt
          val rec_one_year_tra_cou = row.getAs[Long]("rec_one_year_tra_cou").toInt
          val rec_one_year_tra_mon = row.getAs[BigDecimal]("rec_one_year_tra_mon").doubleValue()
          val rec_one_year_tra_mp_num = row.getAs[Long]("rec_one_year_tra_mp_num")
            .toInt
          // purchase_level is defaulted to 0 in SQL, while prefer_week and prefer_period may be
          // null, so all three are read as boxed Integer.
          val purchase_level = row.getAs[Integer]("purchase_level")
          val prefer_week = row.getAs[Integer]("prefer_week")
          val prefer_period = row.getAs[Integer]("prefer_period")

          // Both cutoffs are taken 60 and 120 days before the current clock date at run time, not
          // before the processed day.
          val activeCutoffDay = DateUtil.getDaysBefore(new Date(), 60)
          val silenceCutoffDay = DateUtil.getDaysBefore(new Date(), 120)

          var is_active: Int = 0
          var is_silence: Int = 0
          // The first ten characters of recent_trade_time are its yyyy-MM-dd day. A purchase on or
          // after the 60-day cutoff marks the user active, one before the 120-day cutoff marks the
          // user silent, and one 90 days back sets neither. An empty time from NVL leaves both at
          // 0.
          if (recent_trade_time != null && !recent_trade_time.equals("")) {
            val purchaseDay = recent_trade_time.substring(0, 10)
            if (purchaseDay >= activeCutoffDay) {
              is_active = 1
            }
            if (purchaseDay < silenceCutoffDay) {
              is_silence = 1
            }
          }


          //把计算结果保存到HBASE
          val userTrade = new UserTrade(rec_one_week_tra_cou, rec_one_week_tra_mon, rec_one_week_tra_mp_num,
            rec_one_mon_tra_cou, rec_one_mon_tra_mon, rec_one_mon_tra_mp_num, rec_thr_mon_tra_cou,
            rec_thr_mon_tra_mon, rec_thr_mon_tra_mp_num, rec_six_mon_tra_cou, rec_six_mon_tra_mon,
            rec_six_mon_tra_mp_num, rec_one_year_tra_cou, rec_one_year_tra_mon, rec_one_year_tra_mp_num,
            purchase_level, prefer_week, prefer_period,
            is_active, is_silence)
          userTrade.setUser_id(userId)
          userTrade.setCompany_id(companyId)
          userTrade.setMobile(mobile)
          // total_unit_price is never null here because resultSqlNew wraps it in NVL.
          val total_unit_price = row.getAs[BigDecimal]("total_unit_price").doubleValue()
          userTrade.setTotal_unit_price(total_unit_price)
          //写Hbase时key的拼接为：env_companyId_mobile，没有mobile的不保存
          val records = ListBuffer[HBaseRecord]()
          // records holds zero or one item and is flattened after the map, so a row whose mobile
          // is null or empty yields nothing; the userId key built first is only kept in that case
          // and is never written.
          var rowKey = dataSetRequest.env + "_" + companyId + "_" + userId
          if (mobile != null && !mobile.isEmpty) {
            rowKey = dataSetRequest.env + "_" + companyId + "_" + mobile
            records += new HBaseRecord(rowKey, userTrade)
          }
          records
        }).flatMap(r => r)
        HBaseRDDStore.write(hBaseWriteRequest, resultRdd)

        val resultRdd2 = spark.sql(resultSqlNew2.replaceAll("#env#", dataSetRequest.env)
          .replaceAll("#returnOrderTempView#", returnOrderTempView)
          .replaceAll("#userRatingTempView#", userRatingTempView)
          .replaceAll("#userPromotionTempView#", userPromotionTempView)
          .replaceAll("#userCreateOrderMPTempView#", userCreateOrderMPTempView)
          .replaceAll("#userPayOrderMPTempView#", userPayOrderMPTempView)
          .replaceAll("#userPayOrderBrandCategoryTempView#", userPayOrderBrandCategoryTempView)
          .replaceAll("#userOrderPaymentStatusTempView#", userOrderPaymentStatusTempView)
          .replaceAll("#userDownBalancePriceStatusTempView#", userDownBalancePriceStatusTempView)).rdd.map(row => {
          // Positions follow resultSqlNew2: company_id, user_id taken from the dim_user id, then
          // mobile.
          val companyId = row.getAs[Long](0)
          val userId = row.getAs[Long](1)
          val mobile = row.getAs[String](2)

          // Refund count and amount are NVL-defaulted and never null; reason and type stay null
          // for users without refunds.
          val refund_order_num = row.getAs[Long]("refund_order_num").toInt
          val refund_order_amount = row.getAs[BigDecimal]("refund_order_amount").doubleValue()
          val refund_reason = row.getAs[String]("refund_reason")
          val refund_type = row.getAs[String]("refund_type")

          val userTrade = new UserTrade()
          userTrade.setUser_id(userId)
          userTrade.setCompany_id(companyId)
          userTrade.setMobile(mobile)
          userTrade.setRefund_order_num(refund_order_num)
          userTrade.setRefund_order_amount(refund_order_amount)
          userTrade.setRefund_reason(refund_reason)
          userTrade.setRefund_type(refund_type)

          val rating_level = row.getAs[String]("rating_level")
          // Read as a boxed Integer because users without comments get null here.
          val is_content_add = row.getAs[Integer]("is_content_add")
          val promotion_id_search = row.getAs[String]("promotion_id_search")
          val promotion_type_search = row.getAs[String]("promotion_type_search")

          userTrade.setRating_level(rating_level)
          userTrade.setIs_content_add(is_content_add)
          userTrade.setPromotion_id_search(promotion_id_search)
          userTrade.setPromotion_type_search(promotion_type_search)

          val create_order_mp_search = row.getAs[String]("create_order_mp_search")
          val pay_order_mp_search = row.getAs[String]("pay_order_mp_search")
          userTrade.setCreate_order_mp_search(create_order_mp_search)
          userTrade.setPay_order_mp_search(pay_order_mp_search)

          // Holds the space-joined set of 0 and 1 values built by userOrderPaymentStatusSql.
          val order_payment_status = row.getAs[String]("order_payment_status")
          userTrade.setOrder_payment_status(order_payment_status)

          val pay_brandId_label = row.getAs[String]("pay_brand_id")
          val pay_categoryId_label = row.getAs[String]("pay_category_id")
          userTrade.setPay_brandId_label(pay_brandId_label)
          userTrade.setPay_categoryId_label(pay_categoryId_label)

          // Space-joined promotion_flag_flag strings from userDownBalancePriceStatusSql, or null
          // for users without presale orders.
          val down_balance_price_status = row.getAs[String]("down_balance_price_status")
          userTrade.setDown_balance_price_status(down_balance_price_status)

          //写Hbase时key的拼接为：env_companyId_mobile，没有mobile的不保存
          val records = ListBuffer[HBaseRecord]()
          // Same flatten pattern as the first profile write: only rows with a non-empty mobile
          // produce a record.
          var rowKey = dataSetRequest.env + "_" + companyId + "_" + userId
          if (mobile != null && !mobile.isEmpty) {
            rowKey = dataSetRequest.env + "_" + companyId + "_" + mobile
            records += new HBaseRecord(rowKey, userTrade)
          }
          records
        }).flatMap(r => r)
        HBaseRDDStore.write(hBaseWriteRequest, resultRdd2)

        // Runs after both final joins and the RFM calculation, which are the last readers of these
        // views in the day.
        SQLUtil.dropTempTable(spark, oneWeekOrderTempView, oneMonthOrderTempView,
          threeMonthOrderTempView, sixMonthOrderTempView, oneYearOrderTempView,
          totalOrderTempView, userBehaviorCountTempView, userPurchaseLevelTempView,
          userPayOrderBrandCategoryTempView, userPreferWeekTempView, userPreferPeriodTempView,
          lastOrderTempView, returnOrderTempView, totalCreateOrderTempView,
          userRatingTempView, userPromotionTempView, userCreateOrderMPTempView,
          userPayOrderMPTempView, userOrderPaymentStatusTempView,
          userDownBalancePriceStatusTempView)
        // Releases the cached paid-order and created-order RDDs after their last use in the day.
        orderRDD.unpersist()
        createOrderRDD.unpersist()
      })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * EnvUtil.convert turns the arguments into the request whose env, date range and properties
   * steer the whole run.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
