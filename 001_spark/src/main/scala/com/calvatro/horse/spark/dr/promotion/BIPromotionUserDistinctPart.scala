/*
 * Builds a daily promotion report for one env and day dt as an RDD of OrgPromotion, one row per
 * company and promotion type at each of eight levels of channel, merchant and store. calc first
 * registers three temp views, in order: the promotion-to-mp pairs active around dt; page-view and
 * visitor counts per promotion type, which read the first view; and per-type counts of promotions
 * and their skus. It then runs sql1 to sql8, which aggregate the day's order items per grouping
 * and attach the view figures. Each result row goes through convertPromotion, and the eight RDDs
 * are unioned before the views are dropped. All SQL is held as text with #name# placeholders that
 * calc fills by string replacement.
 */
package com.calvatro.horse.spark.dr.promotion

import java.math.BigDecimal

import com.calvatro.horse.spark.dr.model.OrgPromotion
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

object BIPromotionUserDistinctPart {

  /**
   * No table data is read here: the queries are analysed and the RDDs are built, but rows are only
   * read when a caller runs an action on the result. replaceAll treats its second argument as a
   * regex replacement, so an env or dt value holding $ or a backslash would be rewritten or
   * rejected rather than inserted as written.
   */
  def calc(spark: SparkSession, env: String, dt: String): RDD[OrgPromotion] = {

    // The millisecond suffix keeps views from separate calls in one session apart.
    // createOrReplaceTempView silently replaces a view of the same name, so two calls within the
    // same millisecond would share views. The views are dropped once the eight queries are built.
    val pvUvTempView = s"pv_uv_temp_view${System.currentTimeMillis()}"
    val skuTempView = s"sku_temp_view${System.currentTimeMillis()}"
    val promotionMpTempView = s"promotion_mp${System.currentTimeMillis}"

    // This view must be created first, because pv_uv_sql reads it by name. Both #startDate# and
    // #endDate# get dt, so the window test keeps promotions that start on or before dt and whose
    // widened end is on or after dt.
    spark.sql(promotionMpSql
      .replaceAll("#env#", env).replaceAll("#startDate#",dt).replaceAll("#endDate#",dt)).createOrReplaceTempView(promotionMpTempView)

    // This query is built second because its text joins #promotionMpTempView#. Its pv and uv cover
    // the single day dt, taken from behaviour rows in the ub.dt partition.
    spark.sql(pv_uv_sql.replaceAll("#env#", env).replaceAll("#dt#", dt).replaceAll("#promotionMpTempView#", promotionMpTempView)).createOrReplaceTempView(pvUvTempView)

    // prom_mp_sku_sql contains no #dt# placeholder, so that replacement changes nothing. The view
    // therefore counts promotions and skus over the whole env, not only those active on dt.
    spark.sql(prom_mp_sku_sql.replaceAll("#env#", env).replaceAll("#dt#", dt)).createOrReplaceTempView(skuTempView)

    // one result set per combination of grouping dimensions (channel, merchant, store)
    val rdd1 = spark.sql(sql1.replaceAll("#env#", env)
      .replaceAll("#dt#", dt) .replaceAll("#pvUvTempView#", pvUvTempView).replaceAll("#skuTempView#", skuTempView)).rdd.map(row => convertPromotion(row))
    val rdd2 = spark.sql(sql2.replaceAll("#env#", env)
      .replaceAll("#dt#", dt) .replaceAll("#pvUvTempView#", pvUvTempView).replaceAll("#skuTempView#", skuTempView)).rdd.map(row => convertPromotion(row))
    val rdd3 = spark.sql(sql3.replaceAll("#env#", env)
      .replaceAll("#dt#", dt) .replaceAll("#pvUvTempView#", pvUvTempView).replaceAll("#skuTempView#", skuTempView)).rdd.map(row => convertPromotion(row))
    val rdd4 = spark.sql(sql4.replaceAll("#env#", env)
      .replaceAll("#dt#", dt) .replaceAll("#pvUvTempView#", pvUvTempView).replaceAll("#skuTempView#", skuTempView)).rdd.map(row => convertPromotion(row))
    val rdd5 = spark.sql(sql5.replaceAll("#env#", env)
      .replaceAll("#dt#", dt) .replaceAll("#pvUvTempView#", pvUvTempView).replaceAll("#skuTempView#", skuTempView)).rdd.map(row => convertPromotion(row))
    val rdd6 = spark.sql(sql6.replaceAll("#env#", env)
      .replaceAll("#dt#", dt) .replaceAll("#pvUvTempView#", pvUvTempView).replaceAll("#skuTempView#", skuTempView)).rdd.map(row => convertPromotion(row))
    val rdd7 = spark.sql(sql7.replaceAll("#env#", env)
      .replaceAll("#dt#", dt) .replaceAll("#pvUvTempView#", pvUvTempView).replaceAll("#skuTempView#", skuTempView)).rdd.map(row => convertPromotion(row))
    val rdd8 = spark.sql(sql8.replaceAll("#env#", env)
      .replaceAll("#dt#", dt) .replaceAll("#pvUvTempView#", pvUvTempView).replaceAll("#skuTempView#", skuTempView)).rdd.map(row => convertPromotion(row))

    // RDD union only concatenates partitions, with no shuffle and no de-duplication. Rows from the
    // eight queries are told apart by the -1 and '-1' values in the columns each query does not
    // group by.
    val totalRdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6).union(rdd7).union(rdd8)
    // These drops come after all eight spark.sql calls because each call resolves the view names
    // as it is analysed. Moving a drop earlier would make any later query that names that view
    // fail to find it.
    spark.catalog.dropTempView(promotionMpTempView)
    spark.catalog.dropTempView(pvUvTempView)
    spark.catalog.dropTempView(skuTempView)
    totalRdd
  }

  /**
   * Pairs each promotion with the mps, channels, merchants, stores and companies it sold through
   * in dws_promotion_mp_sale, and widens its date range by its own length plus one day on each
   * side. For a promotion running three calendar days, datediff(end,start) is 2, so
   * calc_start_time is start minus 3 days and calc_end_time is end plus 3 days. The where keeps it
   * while the end date is at most 3 days after the window's end. collect_set(...)[0] takes one
   * value from each group's distinct set, which is the group's value when its rows agree.
   */
  val promotionMpSql =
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
  /**
   * pv counts each behaviour row whose event_name is '2' or '16' once per promotion type of its mp,
   * however many promotions and placements of that type list the mp. uv counts distinct uid
   * among those same rows, and other events feed neither count. The result is grouped by prom_type
   * and company_id, which are the keys that sql1 to sql8 join on.
   */
  val pv_uv_sql =
    """
      |select
      | p.prom_type,
      | p.company_id,
      | count(if((ub.event_name='2' or ub.event_name='16'),1,null)) as pv,
      | count(distinct if((ub.event_name='2' or ub.event_name='16'),ub.uid,null)) as uv
      |
      | from dwd.dwd_user_behavior_inc ub
      | join (select distinct mp.mp_id, mp.company_id, p.prom_type from #promotionMpTempView# mp
      | join ods.ods_promotion_promotion p on p.env='#env#' and p.id = mp.promotion_id and p.company_id = mp.company_id) p
      | on ub.env = '#env#' and ub.mp_id = p.mp_id and ub.company_id = p.company_id
      | where ub.dt = '#dt#' and ub.env = '#env#'
      | group by p.prom_type,p.company_id
      |""".stripMargin
  /**
   * Counts, per prom_type and company_id, the distinct promotions that have at least one sku row
   * and the distinct mp_ids across those rows. The ps.mp_id is not null filter drops promotions
   * with no sku row, so the left join keeps only matched rows. An mp listed by two promotions of
   * the same type adds one to prom_mp_sku_num.
   */
  val prom_mp_sku_sql =
    """
      |
      |select
      | p.prom_type,
      | p.company_id,
      | count(distinct(ps.mp_id)) as prom_mp_sku_num,
      | count(distinct(p.id)) as prom_num
      |
      |from ods.ods_promotion_promotion p
      |left join ods.ods_promotion_promotion_sku ps on ps.env='#env#' and p.id = ps.promotion_id and p.company_id = ps.company_id
      |where p.env = '#env#' and ps.mp_id is not null
      |
      |group by p.prom_type,p.company_id
      |
      |""".stripMargin
  /**
   * Each order item on dt joins its leaf order, its share-amount row and every promotion whose id
   * appears in its space-separated promotion_id list. An item listing ids 11 and 12 gives one row
   * per matching promotion, so it counts toward each of their prom_type groups. Sums and counts
   * take only rows with is_promotion_order 1 and is_pay_order or is_create_order 1, except the
   * new-user count, which needs only is_new_user_order 1. Here channel, merchant and store are
   * fixed at '-1' and -1, giving one row per company and promotion type.
   */
  val sql1 =
    """
      |select
      |a.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |p.prom_type,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as prom_mp_sale_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_num,null)) as prom_mp_sale_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_code,null))) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as promotion_pay_order_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,ssa.amount_share_promotion,null)) as discount_amount,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |ifnull(count(distinct(if(a.is_new_user_order==1,a.user_id,null))),0) as promotion_type_user_new_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_code,null))) as promotion_create_order_num,
      |collect_set(puv.pv)[0] as prom_mp_pv,
      |collect_set(puv.uv)[0] as prom_mp_uv,
      |collect_set(sku.prom_mp_sku_num)[0] as prom_mp_sku_num,
      |collect_set(sku.prom_num)[0] as prom_num
      |
      |from dwd.dwd_trade_order_item_inc a
      |join dwd.dwd_trade_order_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.company_id = b.company_id and b.is_leaf=1
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and a.id = ssa.so_item_id and a.order_code = ssa.order_code
      |join ods.ods_promotion_promotion p on p.env='#env#' and array_contains(split(a.promotion_id, ' '), cast(p.id as string)) = true and a.company_id = p.company_id
      |full outer join #pvUvTempView# puv on p.prom_type = puv.prom_type and puv.company_id = p.company_id
      |full outer join #skuTempView# sku on p.prom_type = sku.prom_type and sku.company_id = p.company_id
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,p.prom_type
      |""".stripMargin

  /**
   * Read the eight queries as bits: channel 4, merchant 2 and store 1. sqlN groups by the
   * dimensions whose bits sum to N-1 and sets the rest to sentinels. sql2 is 1, store only, so it
   * keeps a.store_id and fixes channel and merchant.
   */
  val sql2 =
    """
      |select
      |a.company_id,
      |'-1' as channel_code,
      |-1L as merchant_id,
      |a.store_id,
      |p.prom_type,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as prom_mp_sale_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_num,null)) as prom_mp_sale_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_code,null))) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as promotion_pay_order_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,ssa.amount_share_promotion,null)) as discount_amount,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |ifnull(count(distinct(if(a.is_new_user_order==1,a.user_id,null))),0) as promotion_type_user_new_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_code,null))) as promotion_create_order_num,
      |collect_set(puv.pv)[0] as prom_mp_pv,
      |collect_set(puv.uv)[0] as prom_mp_uv,
      |collect_set(sku.prom_mp_sku_num)[0] as prom_mp_sku_num,
      |collect_set(sku.prom_num)[0] as prom_num
      |
      |from dwd.dwd_trade_order_item_inc a
      |join dwd.dwd_trade_order_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.company_id = b.company_id and b.is_leaf=1
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and a.id = ssa.so_item_id and a.order_code = ssa.order_code
      |join ods.ods_promotion_promotion p on p.env='#env#' and array_contains(split(a.promotion_id, ' '), cast(p.id as string)) = true and a.company_id = p.company_id
      |full outer join #pvUvTempView# puv on p.prom_type = puv.prom_type and puv.company_id = p.company_id
      |full outer join #skuTempView# sku on p.prom_type = sku.prom_type and sku.company_id = p.company_id
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,a.store_id,p.prom_type
      |""".stripMargin

  /**
   * Grouping bits 2, merchant only. The where on a.env and a.dt turns the full outer joins to the
   * views into left joins, since rows coming only from a view have null a columns. A company and
   * promotion type with no order items on dt therefore produce no row, even if they have pv or
   * skus.
   */
  val sql3 =
    """
      |select
      |a.company_id,
      |'-1' as channel_code,
      |a.merchant_id,
      |-1L as store_id,
      |p.prom_type,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as prom_mp_sale_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_num,null)) as prom_mp_sale_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_code,null))) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as promotion_pay_order_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,ssa.amount_share_promotion,null)) as discount_amount,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |ifnull(count(distinct(if(a.is_new_user_order==1,a.user_id,null))),0) as promotion_type_user_new_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_code,null))) as promotion_create_order_num,
      |collect_set(puv.pv)[0] as prom_mp_pv,
      |collect_set(puv.uv)[0] as prom_mp_uv,
      |collect_set(sku.prom_mp_sku_num)[0] as prom_mp_sku_num,
      |collect_set(sku.prom_num)[0] as prom_num
      |
      |from dwd.dwd_trade_order_item_inc a
      |join dwd.dwd_trade_order_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.company_id = b.company_id and b.is_leaf=1
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and a.id = ssa.so_item_id and a.order_code = ssa.order_code
      |join ods.ods_promotion_promotion p on p.env='#env#' and array_contains(split(a.promotion_id, ' '), cast(p.id as string)) = true and a.company_id = p.company_id
      |full outer join #pvUvTempView# puv on p.prom_type = puv.prom_type and puv.company_id = p.company_id
      |full outer join #skuTempView# sku on p.prom_type = sku.prom_type and sku.company_id = p.company_id
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,a.merchant_id,p.prom_type
      |""".stripMargin

  /**
   * Grouping bits 3, merchant and store. The s interpolator finds no $ in this text, so it yields
   * the same string a plain literal would. The #name# placeholders pass through for calc to
   * replace.
   */
  val sql4 =
    s"""
      |select
      |a.company_id,
      |'-1' as channel_code,
      |a.merchant_id,
      |a.store_id,
      |p.prom_type,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as prom_mp_sale_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_num,null)) as prom_mp_sale_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_code,null))) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as promotion_pay_order_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,ssa.amount_share_promotion,null)) as discount_amount,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |ifnull(count(distinct(if(a.is_new_user_order==1,a.user_id,null))),0) as promotion_type_user_new_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_code,null))) as promotion_create_order_num,
      |collect_set(puv.pv)[0] as prom_mp_pv,
      |collect_set(puv.uv)[0] as prom_mp_uv,
      |collect_set(sku.prom_mp_sku_num)[0] as prom_mp_sku_num,
      |collect_set(sku.prom_num)[0] as prom_num
      |
      |from dwd.dwd_trade_order_item_inc a
      |join dwd.dwd_trade_order_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.company_id = b.company_id and b.is_leaf=1
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and a.id = ssa.so_item_id and a.order_code = ssa.order_code
      |join ods.ods_promotion_promotion p on p.env='#env#' and array_contains(split(a.promotion_id, ' '), cast(p.id as string)) = true and a.company_id = p.company_id
      |full outer join #pvUvTempView# puv on p.prom_type = puv.prom_type and puv.company_id = p.company_id
      |full outer join #skuTempView# sku on p.prom_type = sku.prom_type and sku.company_id = p.company_id
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,a.merchant_id,a.store_id,p.prom_type
      |""".stripMargin

  /**
   * Grouping bits 4, channel only, so a.channel_code replaces the string sentinel '-1'.
   * prom_mp_sale_amount and promotion_pay_order_amount use the same expression, so they carry
   * equal values in every row; convertPromotion passes them to two different setters.
   */
  val sql5 =
    """
      |select
      |a.company_id,
      |a.channel_code,
      |-1L as merchant_id,
      |-1L as store_id,
      |p.prom_type,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as prom_mp_sale_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_num,null)) as prom_mp_sale_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_code,null))) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as promotion_pay_order_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,ssa.amount_share_promotion,null)) as discount_amount,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |ifnull(count(distinct(if(a.is_new_user_order==1,a.user_id,null))),0) as promotion_type_user_new_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_code,null))) as promotion_create_order_num,
      |collect_set(puv.pv)[0] as prom_mp_pv,
      |collect_set(puv.uv)[0] as prom_mp_uv,
      |collect_set(sku.prom_mp_sku_num)[0] as prom_mp_sku_num,
      |collect_set(sku.prom_num)[0] as prom_num
      |
      |from dwd.dwd_trade_order_item_inc a
      |join dwd.dwd_trade_order_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.company_id = b.company_id and b.is_leaf=1
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and a.id = ssa.so_item_id and a.order_code = ssa.order_code
      |join ods.ods_promotion_promotion p on p.env='#env#' and array_contains(split(a.promotion_id, ' '), cast(p.id as string)) = true and a.company_id = p.company_id
      |full outer join #pvUvTempView# puv on p.prom_type = puv.prom_type and puv.company_id = p.company_id
      |full outer join #skuTempView# sku on p.prom_type = sku.prom_type and sku.company_id = p.company_id
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,a.channel_code,p.prom_type
      |""".stripMargin

  /**
   * Grouping bits 5, channel and store. Both views group by prom_type and company_id, so every row
   * of one group here meets the same single view row, or none. collect_set drops nulls, so the set
   * holds one value or is empty. Under Spark's default non-ANSI settings, [0] on the empty array
   * gives null, which convertPromotion reads as 0.
   */
  val sql6 =
    """
      |select
      |a.company_id,
      |a.channel_code,
      |-1L as merchant_id,
      |a.store_id,
      |p.prom_type,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as prom_mp_sale_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_num,null)) as prom_mp_sale_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_code,null))) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as promotion_pay_order_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,ssa.amount_share_promotion,null)) as discount_amount,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |ifnull(count(distinct(if(a.is_new_user_order==1,a.user_id,null))),0) as promotion_type_user_new_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_code,null))) as promotion_create_order_num,
      |collect_set(puv.pv)[0] as prom_mp_pv,
      |collect_set(puv.uv)[0] as prom_mp_uv,
      |collect_set(sku.prom_mp_sku_num)[0] as prom_mp_sku_num,
      |collect_set(sku.prom_num)[0] as prom_num
      |
      |from dwd.dwd_trade_order_item_inc a
      |join dwd.dwd_trade_order_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.company_id = b.company_id and b.is_leaf=1
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and a.id = ssa.so_item_id and a.order_code = ssa.order_code
      |join ods.ods_promotion_promotion p on p.env='#env#' and array_contains(split(a.promotion_id, ' '), cast(p.id as string)) = true and a.company_id = p.company_id
      |full outer join #pvUvTempView# puv on p.prom_type = puv.prom_type and puv.company_id = p.company_id
      |full outer join #skuTempView# sku on p.prom_type = sku.prom_type and sku.company_id = p.company_id
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,a.channel_code,a.store_id,p.prom_type
      |""".stripMargin

  /**
   * Grouping bits 6, channel and merchant. The count(distinct ...) columns count each user or
   * order once per group. A user who paid in two stores of one merchant and channel counts once
   * here, but once in each of those stores' rows from sql8.
   */
  val sql7 =
    """
      |select
      |a.company_id,
      |a.channel_code,
      |a.merchant_id,
      |-1L as store_id,
      |p.prom_type,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as prom_mp_sale_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_num,null)) as prom_mp_sale_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_code,null))) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as promotion_pay_order_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,ssa.amount_share_promotion,null)) as discount_amount,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |ifnull(count(distinct(if(a.is_new_user_order==1,a.user_id,null))),0) as promotion_type_user_new_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_code,null))) as promotion_create_order_num,
      |collect_set(puv.pv)[0] as prom_mp_pv,
      |collect_set(puv.uv)[0] as prom_mp_uv,
      |collect_set(sku.prom_mp_sku_num)[0] as prom_mp_sku_num,
      |collect_set(sku.prom_num)[0] as prom_num
      |
      |from dwd.dwd_trade_order_item_inc a
      |join dwd.dwd_trade_order_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.company_id = b.company_id and b.is_leaf=1
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and a.id = ssa.so_item_id and a.order_code = ssa.order_code
      |join ods.ods_promotion_promotion p on p.env='#env#' and array_contains(split(a.promotion_id, ' '), cast(p.id as string)) = true and a.company_id = p.company_id
      |full outer join #pvUvTempView# puv on p.prom_type = puv.prom_type and puv.company_id = p.company_id
      |full outer join #skuTempView# sku on p.prom_type = sku.prom_type and sku.company_id = p.company_id
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,a.channel_code,a.merchant_id,p.prom_type
      |""".stripMargin

  /**
   * Grouping bits 7, all three dimensions, the finest level. Its sum columns over the stores of
   * one channel and merchant add up to the matching sql7 row, while its distinct counts need not.
   */
  val sql8 =
    """
      |select
      |a.company_id,
      |a.channel_code,
      |a.merchant_id,
      |a.store_id,
      |p.prom_type,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as prom_mp_sale_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_num,null)) as prom_mp_sale_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.order_code,null))) as prom_sale_order_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,a.product_item_amount,null)) as promotion_pay_order_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1,ssa.amount_share_promotion,null)) as discount_amount,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.user_id,null))) as promotion_create_user_num,
      |count(distinct(if(a.is_pay_order==1 and a.is_promotion_order==1,a.user_id,null))) as prom_sale_user_num,
      |ifnull(count(distinct(if(a.is_new_user_order==1,a.user_id,null))),0) as promotion_type_user_new_num,
      |count(distinct(if(a.is_create_order==1 and a.is_promotion_order==1,a.order_code,null))) as promotion_create_order_num,
      |collect_set(puv.pv)[0] as prom_mp_pv,
      |collect_set(puv.uv)[0] as prom_mp_uv,
      |collect_set(sku.prom_mp_sku_num)[0] as prom_mp_sku_num,
      |collect_set(sku.prom_num)[0] as prom_num
      |
      |from dwd.dwd_trade_order_item_inc a
      |join dwd.dwd_trade_order_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.company_id = b.company_id and b.is_leaf=1
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and a.id = ssa.so_item_id and a.order_code = ssa.order_code
      |join ods.ods_promotion_promotion p on p.env='#env#' and array_contains(split(a.promotion_id, ' '), cast(p.id as string)) = true and a.company_id = p.company_id
      |full outer join #pvUvTempView# puv on p.prom_type = puv.prom_type and puv.company_id = p.company_id
      |full outer join #skuTempView# sku on p.prom_type = sku.prom_type and sku.company_id = p.company_id
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,a.channel_code,a.merchant_id,a.store_id,p.prom_type
      |""".stripMargin

  /**
   * Reads columns by name, so the select order in sql1 to sql8 does not matter. Each alias must
   * still exist and hold the type asked for, or the call throws when the RDD is computed.
   */
  def convertPromotion(r: Row): OrgPromotion = {
    val companyId = r.getAs[Long]("company_id")
    val channelCode = r.getAs[String]("channel_code")
    // The -1L literals in the queries make merchant_id and store_id bigint even where they are
    // sentinels. An int literal would come back as Integer and fail to unbox as Long here.
    val merchantId = r.getAs[Long]("merchant_id")
    val storeId = r.getAs[Long]("store_id")

    // Read as Integer rather than Int, so a null prom_type passes through as null instead of
    // becoming 0.
    val promotionType = r.getAs[Integer]("prom_type")
    val promMpSaleAmount = r.getAs[BigDecimal]("prom_mp_sale_amount")
    // A sum over a group with no paid promotion row is null, and getAs[Long] unboxes that null to
    // 0. The BigDecimal amounts around it stay null in the same case.
    val promMpSaleNum = r.getAs[Long]("prom_mp_sale_num")
    val promSaleOrderNum = r.getAs[Long]("prom_sale_order_num")
    val promSaleAmount = r.getAs[BigDecimal]("promotion_pay_order_amount")
    val promMpDiscountAmount = r.getAs[BigDecimal]("discount_amount")

    val promotionCreateUserNum = r.getAs[Long]("promotion_create_user_num")
    val promotionPayUserNum = r.getAs[Long]("prom_sale_user_num")
    val promotionTypeUserNewNum = r.getAs[Long]("promotion_type_user_new_num")
    val promotionCreateOrderNum = r.getAs[Long]("promotion_create_order_num")
    // prom_mp_pv, prom_mp_uv, prom_mp_sku_num and prom_num are the same in every channel, merchant
    // and store row of one company and type. The views carry no finer key than prom_type and
    // company_id, so these figures are repeated at each level, not split across it.
    val promMpPv = r.getAs[Long]("prom_mp_pv")
    val uv = r.getAs[Long]("prom_mp_uv")
    val promMpSkuNum = r.getAs[Long]("prom_mp_sku_num")
    val promNum = r.getAs[Long]("prom_num")

    // The constructor takes company, merchant, store and channel in that order, not the select
    // order. The setters below map aliases to differently named properties, for example
    // prom_sale_user_num to setPromotionPayUserNum.
    val orgPromotion = new OrgPromotion(companyId, merchantId, storeId, channelCode)
    orgPromotion.setPromotionType(promotionType)
    orgPromotion.setPromotionPayMpAmount(promMpSaleAmount)
    orgPromotion.setPromotionPayMpNum(promMpSaleNum)
    orgPromotion.setPromotionPayOrderNum(promSaleOrderNum)
    orgPromotion.setPromotionPayOrderAmount(promSaleAmount)
    orgPromotion.setDiscountAmount(promMpDiscountAmount)
    orgPromotion.setPromotionCreateUserNum(promotionCreateUserNum)
    orgPromotion.setPromotionPayUserNum(promotionPayUserNum)
    orgPromotion.setPromotionTypeNewUserNum(promotionTypeUserNewNum)
    orgPromotion.setPromotionCreateOrderNum(promotionCreateOrderNum)
    orgPromotion.setPv(promMpPv)
    orgPromotion.setUv(uv)
    orgPromotion.setPromotionMpSkuNum(promMpSkuNum)
    orgPromotion.setPromotionNum(promNum)
    orgPromotion
  }
}
