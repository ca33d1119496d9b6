/*
 * Produces per-product daily sales rows that ignore which promotion applied, using the fixed
 * promotion_id -1. It lays them out in the same 21-column order as the main promotion result so
 * the two can be unioned. Promotion item rows are first folded to one row per order item. They are
 * then joined to trade orders, items and share amounts for the day and summed per product,
 * channel, merchant, store and company. Only sale_amount is kept in the output, and every other
 * metric is a typed null.
 */
package com.calvatro.horse.spark.dr.promotion

import org.apache.spark.sql.{DataFrame, SparkSession}

/**
  * 运营推广商品分析表
  */
object BIOrgPromotionProductDailyWithoutPromotion {

  //促销活动维度指标表
  val distinct_sql =
    """
      |select a.company_id,a.order_code,a.store_mp_id,a.user_id,a.so_item_id,sum(a.share_num) share_num,sum(a.share_user_num) as share_user_num,sum(a.spell_group_count) as spell_group_count,sum(spell_group_user_num) as spell_group_user_num,sum(a.bargain_count) as bargain_count
      |from dwd.dwd_promotion_item_inc a where a.env='#env#' and a.dt='#dt#' group by a.company_id,a.order_code,a.store_mp_id,a.user_id,a.so_item_id
      |""".stripMargin

  //不区分促销活动的商品指标，promotion_id 固定为 -1
  val tmp_data_sql1 =
    // s-interpolation splices distinct_sql in as subquery a, so its #env# and #dt# placeholders
    // are filled by the same replaceAll calls in calc. Any literal '$' added to this SQL would be
    // read as interpolation. distinct_sql first folds the promotion rows to one row per order item,
    // whatever their promotion types, before the trade joins.
    s"""
       |select
       |tmp.promotion_id,
       |tmp.store_mp_id,
       |SUM(tmp.sale_amount) sale_amount,
       |SUM(tmp.sale_num) sale_num,
       |count(distinct(tmp.user_id)) as sale_user_num,
       |count(distinct(tmp.create_order_code)) as create_sales_order_num,
       |SUM(tmp.discount_amount) discount_amount,
       |sum(ifnull(tmp.share_num,0)) as share_num,
       |sum(ifnull(tmp.share_user_num,0)) as share_user_num,
       |sum(ifnull(tmp.spell_group_user_num, 0)) as spell_group_user_num,
       |sum(ifnull(tmp.bargain_count,0)) as bargain_count,
       |tmp.channel_code,
       |tmp.merchant_id,
       |tmp.store_id,
       |tmp.company_id
       |
       |from (
       |select
       |a.order_code,
       |b.user_id,
       |-1L as promotion_id,
       |a.store_mp_id,
       |b.channel_code,
       |b.merchant_id,
       |b.store_id,
       |a.company_id,
       |SUM(if(b.is_pay_order = 1,b.product_item_amount,0)) sale_amount,
       |sum(if(b.is_pay_order = 1,b.product_item_num,0)) as sale_num,
       |sum(if(b.is_pay_order = 1,ssa.amount_share_promotion,0)) as discount_amount,
       |sum(ifnull(a.share_num,0)) as share_num,
       |sum(ifnull(a.share_user_num,0)) as share_user_num,
       |sum(ifnull(a.spell_group_user_num, 0)) as spell_group_user_num,
       |sum(ifnull(a.bargain_count,0)) as bargain_count,
       |if(collect_set(b.is_create_order)[0] == 1, a.order_code,null) as create_order_code
       |
       |from ($distinct_sql) a
       |join dwd.dwd_trade_order_item_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.store_mp_id = b.store_mp_id and a.so_item_id = b.id
       |join dwd.dwd_trade_order_inc o on o.env='#env#' and o.dt='#dt#' and a.order_code = o.order_code
       |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and b.id = ssa.so_item_id and b.order_code = ssa.order_code
       |group by a.order_code,b.user_id, a.store_mp_id, b.channel_code, b.merchant_id, b.store_id, a.company_id
       |
       |) tmp
       |group by tmp.promotion_id, tmp.store_mp_id, tmp.channel_code, tmp.merchant_id, tmp.store_id, tmp.company_id
       |""".stripMargin

  //结果表
  val result_data_sql =
    """
      |select
      |
      |tmp1.promotion_id,
      |tmp1.store_mp_id,
      |tmp1.sale_amount,
      |null as sale_num,
      |null as sale_user_num,
      |null as discount_amount,
      |null as pv,
      |null as uv,
      |null as create_sales_order_num,
      |null as share_num,
      |null as share_user_num,
      |null as spell_group_count,
      |null as spell_group_user_num,
      |null as bargain_count,
      |null as bargain_user_num,
      |tmp1.channel_code,
      |tmp1.merchant_id,
      |tmp1.store_id,
      |tmp1.company_id,
      |'#dt#' as data_dt,
      |null as success_spell_group_count
      |
      |from #tempDataView1# tmp1
      |""".stripMargin

  /**
   * Registers the aggregated sales view and returns a DataFrame that selects from it. The view
   * remains registered after the call, and the returned DataFrame reads from it by name.
   */
  def calc(spark: SparkSession, dt:String,env:String): DataFrame = {
    // The 11 prefix keeps this view apart from the main job's temp_data_view1 names created in the
    // same millisecond.
    val tempDataView1 = s"temp_data_view11${System.currentTimeMillis()}"
    // Because distinct_sql folds duplicates first, an order item listed under two promotions is
    // joined once here. Its sale_amount is counted once, not once per promotion as in the main
    // job's per-promotion rows.
    spark.sql(tmp_data_sql1.replaceAll("#env#",env).replaceAll("#dt#",dt)).createOrReplaceTempView(tempDataView1)

    // Keeps only sale_amount from the aggregate and outputs nulls for every other metric, so these
    // rows add sales totals alone to the union.
    val resultDF = spark.sql(result_data_sql.replaceAll("#tempDataView1#",tempDataView1).replaceAll("#env#",env).replaceAll("#dt#",dt))

    // The DataFrame is lazy; the SQL runs when the caller's write evaluates the union.
    resultDF
  }
}
