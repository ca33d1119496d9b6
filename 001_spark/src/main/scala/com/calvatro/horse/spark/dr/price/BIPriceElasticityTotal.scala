/*
 * Computes a monthly average price elasticity per product from paid order lines and stores it at
 * five aggregation levels in one table. Five SQL templates share one shape. Daily per-product
 * totals are kept only for days sold at a single original price. Each such day is paired with the
 * next-older kept day, and the per-pair elasticity ratios are averaged per product. The templates
 * differ only in which of merchant, channel and store stay as keys, with dropped dimensions filled
 * with -1, '-1' or null. calc fills the placeholders for the month of its date, unions the five
 * results by column position and hands them to SQLUtil for writing.
 */
package com.calvatro.horse.spark.dr.price

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, SQLUtil, TableNameContants}
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime

/**
  * 商品价格弹性系数total表
 *
  * 从数仓的订单宽表，
  * 按照公司-商户-店铺-渠道的维度计算。
  *
  *  计算价格弹性系数，公式如下：
  *
  *     Ep=△Qd/△P
  *     Ep=（Q2-Q1）/(P2-P1)*P1/Q1
  *
  *    其中： Q1和Q2分别为商品价格变化前后的销量；
  *            P1和P2分别为商品价格变化前后的价格。
  */
object BIPriceElasticityTotal {
  /**
   * Fully qualified target table name: the DWS database constant and the table constant joined
   * with a dot. It is only read in calc, where it is passed to the write together with the unioned
   * result of all five queries, so one table holds every aggregation level for a month.
   */
  val tableName = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_PRICE_ELASTICITY_TOTAL

  /**
   * Company-product level. The innermost query takes paid lines (is_pay_order=1) of one env within
   * the inclusive #startDt#..#endDt# range and groups them by company, code and dt. It sums
   * product_item_num into sales_num and keeps a group only when price_count is 1, so the
   * collect_set(...)[0] price is that day's single price. row_number over dt descending numbers
   * the kept days per company and code, with 1 being the latest. The same derived table is built
   * twice, as a and b. a.rank = b.rank - 1 pairs each day with the next-older kept day, and the
   * left join keeps the oldest day, which has no partner.
   */
  val sql1 =
    """
      |select
      |    c.company_id, first(c.merchant_id) merchant_id, first(c.merchant_name) merchant_name,
      |    first(c.store_id) store_id, first(c.store_name) store_name,
      |    first(c.channel_code) channel_code, first(c.channel_name) channel_name, first(c.chinese_name) chinese_name,
      |    c.code, first(c.bar_code) bar_code,
      |    avg(c.elasticity_num) as mp_price_elastic_factor_mean,
      |    '#dt#'
      |from ( select a.company_id, a.merchant_id, a.merchant_name,
      |           a.store_id, a.store_name, a.channel_code, a.channel_name, a.chinese_name, a.code, a.bar_code,
      |           ifnull(abs(round(((a.sales_num-b.sales_num)/b.sales_num)/((a.product_price_original-b.product_price_original)/b.product_price_original),2)), 0) as elasticity_num
      |       from ( select
      |                  tmp.company_id, tmp.merchant_id, tmp.merchant_name,
      |                  tmp.store_id, tmp.store_name, tmp.channel_code, tmp.channel_name, tmp.chinese_name,
      |                  tmp.code, tmp.bar_code,
      |                  tmp.sales_num, tmp.product_price_original,
      |                  row_number() over (partition by tmp.company_id,tmp.code order by tmp.dt desc) as rank
      |              from( select company_id,
      |                        merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,sales_num,product_price_original,dt
      |                    from ( select
      |                               company_id, -1L as merchant_id, null as merchant_name, -1L as store_id, null as store_name,
      |                               '-1' as channel_code, null as channel_name, collect_set(product_cname)[0] as chinese_name,
      |                               code, collect_set(bar_code)[0] as bar_code, sum(product_item_num) sales_num,
      |                               collect_set(product_price_original)[0] product_price_original,
      |                               dt, count(distinct product_price_original) as price_count
      |                           from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |                           group by company_id, code, dt
      |                    ) tmp_data where tmp_data.price_count = 1
      |              ) tmp
      |       ) a left join
      |       ( select
      |             tmp2.company_id,tmp2.merchant_id,tmp2.merchant_name,
      |             tmp2.store_id, tmp2.store_name, tmp2.channel_code,tmp2.channel_name, tmp2.chinese_name,
      |             tmp2.code, tmp2.bar_code, tmp2.sales_num, tmp2.product_price_original,
      |             row_number() over (partition by tmp2.company_id,tmp2.code order by tmp2.dt desc) as rank
      |         from( select
      |                   company_id,
      |                   merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,sales_num,product_price_original,dt
      |               from ( select
      |                          company_id, -1L as merchant_id, null as merchant_name,
      |                          -1L as store_id, null as store_name, '-1' as channel_code, null as channel_name, collect_set(product_cname)[0] as chinese_name,
      |                          code, collect_set(bar_code)[0] as bar_code, sum(product_item_num) sales_num,
      |                          collect_set(product_price_original)[0] product_price_original, dt,
      |                          count(distinct product_price_original) as price_count
      |                          from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |                          group by company_id, code, dt
      |              ) tmp_data where tmp_data.price_count = 1
      |         ) tmp2
      |       ) b on a.company_id = b.company_id and a.code = b.code and a.rank = b.rank - 1
      |) c group by c.company_id, c.code
    """.stripMargin



  /**
   * Company-merchant-product level: same as sql1, but merchant_id is a grouping, window, join and
   * outer-group key, and merchant_name comes from collect_set(merchant_name)[0]. The per-pair
   * value is abs(round(relative sales change / relative price change, 2)). A null from the
   * unmatched oldest day, or from a zero price change under Spark's default non-ANSI division,
   * becomes 0 and still counts in avg. Example: kept days with (sales, price), oldest to newest,
   * of (10, 5), (8, 6), (8, 6). The oldest gives 0, the middle gives |(-0.2)/(0.2)| = 1.00 and the
   * newest gives 0, so the average is 1/3.
   */
  val sql2 =
    """
      |select
      |c.company_id,
      |c.merchant_id,
      |first(c.merchant_name) merchant_name,
      |first(c.store_id) store_id,
      |first(c.store_name) store_name,
      |first(c.channel_code) channel_code,
      |first(c.channel_name) channel_name,
      |first(c.chinese_name) chinese_name,
      |c.code,
      |first(c.bar_code) bar_code,
      |avg(c.elasticity_num) as mp_price_elastic_factor_mean,
      |'#dt#'
      |from
      |(
      |select
      |a.company_id,
      |a.merchant_id,
      |a.merchant_name,
      |a.store_id,
      |a.store_name,
      |a.channel_code,
      |a.channel_name,
      |a.chinese_name,
      |a.code,
      |a.bar_code,
      |ifnull(abs(round(((a.sales_num-b.sales_num)/b.sales_num)/((a.product_price_original-b.product_price_original)/b.product_price_original),2)), 0) as elasticity_num
      |from
      |(
      |select
      |tmp.company_id,
      |tmp.merchant_id,
      |tmp.merchant_name,
      |tmp.store_id,
      |tmp.store_name,
      |tmp.channel_code,
      |tmp.channel_name,
      |tmp.chinese_name,
      |tmp.code,
      |tmp.bar_code,
      |tmp.sales_num,
      |tmp.product_price_original,
      |row_number() over (partition by tmp.company_id,tmp.merchant_id, tmp.code order by tmp.dt desc) as rank
      |
      |from(
      |select
      |company_id,
      |merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,sales_num,product_price_original,dt
      |from (
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] merchant_name,
      |-1L as store_id,
      |null as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |collect_set(product_cname)[0] as chinese_name,
      |code,
      |collect_set(bar_code)[0] as bar_code,
      |sum(product_item_num) sales_num,
      |collect_set(product_price_original)[0] product_price_original,
      |dt,
      |count(distinct product_price_original) as price_count
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |group by company_id, merchant_id, code,dt
      |) tmp_data where tmp_data.price_count = 1
      |) tmp
      |
      |) a left join
      |
      |(
      |select
      |tmp2.company_id,
      |tmp2.merchant_id,
      |tmp2.merchant_name,
      |tmp2.store_id,
      |tmp2.store_name,
      |tmp2.channel_code,
      |tmp2.channel_name,
      |tmp2.chinese_name,
      |tmp2.code,
      |tmp2.bar_code,
      |tmp2.sales_num,
      |tmp2.product_price_original,
      |row_number() over (partition by tmp2.company_id,tmp2.merchant_id,tmp2.code order by tmp2.dt desc) as rank
      |
      |from(
      |select
      |company_id,
      |merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,sales_num,product_price_original,dt
      |from (
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] merchant_name,
      |-1L as store_id,
      |null as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |collect_set(product_cname)[0] as chinese_name,
      |code,
      |collect_set(bar_code)[0] as bar_code,
      |sum(product_item_num) sales_num,
      |collect_set(product_price_original)[0] product_price_original,
      |dt,
      |count(distinct product_price_original) as price_count
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |group by company_id, merchant_id, code,dt
      |) tmp_data where tmp_data.price_count = 1
      |) tmp2
      |) b on a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.code = b.code and a.rank = b.rank - 1
      |) c group by c.company_id,c.merchant_id,c.code
    """.stripMargin

  /**
   * Company-merchant-channel-product level. channel_code joins the keys at every stage and
   * channel_name is taken from collect_set, while store stays -1 with a null name. The rank join
   * also matches on channel_code, so a day is only compared with the next-older kept day in the
   * same channel. Because channel_code is an output key here, the outer query selects it directly
   * rather than through first(). The columns still follow the same twelve-column order as the
   * other templates, which the positional union in calc relies on.
   */
  val sql3 =
    """
      |select
      |c.company_id,
      |c.merchant_id,
      |first(c.merchant_name) merchant_name,
      |first(c.store_id) store_id,
      |first(c.store_name) store_name,
      |c.channel_code,
      |first(c.channel_name) channel_name,
      |first(c.chinese_name) chinese_name,
      |c.code,
      |first(c.bar_code) bar_code,
      |avg(c.elasticity_num) as mp_price_elastic_factor_mean,
      |'#dt#'
      |from
      |(
      |select
      |a.company_id,
      |a.merchant_id,
      |a.merchant_name,
      |a.store_id,
      |a.store_name,
      |a.channel_code,
      |a.channel_name,
      |a.chinese_name,
      |a.code,
      |a.bar_code,
      |ifnull(abs(round(((a.sales_num-b.sales_num)/b.sales_num)/((a.product_price_original-b.product_price_original)/b.product_price_original),2)), 0) as elasticity_num
      |from
      |(
      |select
      |tmp.company_id,
      |tmp.merchant_id,
      |tmp.merchant_name,
      |tmp.store_id,
      |tmp.store_name,
      |tmp.channel_code,
      |tmp.channel_name,
      |tmp.chinese_name,
      |tmp.code,
      |tmp.bar_code,
      |tmp.sales_num,
      |tmp.product_price_original,
      |row_number() over (partition by tmp.company_id,tmp.merchant_id, tmp.channel_code,tmp.code order by tmp.dt desc) as rank
      |
      |from(
      |
      |select
      |company_id,
      |merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,sales_num,product_price_original,dt
      |from (
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] merchant_name,
      |-1L as store_id,
      |null as store_name,
      |channel_code,
      |collect_set(channel_name)[0] channel_name,
      |collect_set(product_cname)[0] as chinese_name,
      |code,
      |collect_set(bar_code)[0] as bar_code,
      |sum(product_item_num) sales_num,
      |collect_set(product_price_original)[0] product_price_original,
      |dt,
      |count(distinct product_price_original) as price_count
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |group by company_id, merchant_id, channel_code,code,dt
      |) tmp_data where tmp_data.price_count = 1
      |) tmp
      |
      |) a left join
      |
      |(
      |select
      |tmp2.company_id,
      |tmp2.merchant_id,
      |tmp2.merchant_name,
      |tmp2.store_id,
      |tmp2.store_name,
      |tmp2.channel_code,
      |tmp2.channel_name,
      |tmp2.chinese_name,
      |tmp2.code,
      |tmp2.bar_code,
      |tmp2.sales_num,
      |tmp2.product_price_original,
      |row_number() over (partition by tmp2.company_id,tmp2.merchant_id,tmp2.channel_code,tmp2.code order by tmp2.dt desc) as rank
      |
      |from(
      |select
      |company_id,
      |merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,sales_num,product_price_original,dt
      |from (
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] merchant_name,
      |-1L as store_id,
      |null as store_name,
      |channel_code,
      |collect_set(channel_name)[0] channel_name,
      |collect_set(product_cname)[0] as chinese_name,
      |code,
      |collect_set(bar_code)[0] as bar_code,
      |sum(product_item_num) sales_num,
      |collect_set(product_price_original)[0] product_price_original,
      |dt,
      |count(distinct product_price_original) as price_count
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |group by company_id, merchant_id, channel_code,code,dt
      |) tmp_data where tmp_data.price_count = 1
      |) tmp2
      |) b on a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.channel_code = b.channel_code and a.code = b.code and a.rank = b.rank - 1
      |) c group by c.company_id, c.merchant_id, c.channel_code,c.code
    """.stripMargin

  /**
   * Company-merchant-store-product level. store_id replaces channel as the extra key, store_name
   * comes from collect_set, and channel_code is fixed to '-1' with a null channel_name. Days
   * dropped for having more than one distinct original price are removed before row_number. As a
   * result, two consecutive ranks can be several calendar days apart. A product with exactly one
   * kept day in the month yields only the 0 from its unmatched row, and one with no kept day
   * produces no row.
   */
  val sql4 =
    """
      |select
      |c.company_id,
      |c.merchant_id,
      |first(c.merchant_name) merchant_name,
      |c.store_id,
      |first(c.store_name) store_name,
      |first(c.channel_code) channel_code,
      |first(c.channel_name) channel_name,
      |first(c.chinese_name) chinese_name,
      |c.code,
      |first(c.bar_code) bar_code,
      |avg(c.elasticity_num) as mp_price_elastic_factor_mean,
      |'#dt#'
      |from
      |(
      |select
      |a.company_id,
      |a.merchant_id,
      |a.merchant_name,
      |a.store_id,
      |a.store_name,
      |a.channel_code,
      |a.channel_name,
      |a.chinese_name,
      |a.code,
      |a.bar_code,
      |ifnull(abs(round(((a.sales_num-b.sales_num)/b.sales_num)/((a.product_price_original-b.product_price_original)/b.product_price_original),2)), 0) as elasticity_num
      |from
      |(
      |select
      |tmp.company_id,
      |tmp.merchant_id,
      |tmp.merchant_name,
      |tmp.store_id,
      |tmp.store_name,
      |tmp.channel_code,
      |tmp.channel_name,
      |tmp.chinese_name,
      |tmp.code,
      |tmp.bar_code,
      |tmp.sales_num,
      |tmp.product_price_original,
      |row_number() over (partition by tmp.company_id,tmp.merchant_id, tmp.store_id,tmp.code order by tmp.dt desc) as rank
      |
      |from(
      |
      |select
      |company_id,
      |merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,sales_num,product_price_original,dt
      |from (
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] merchant_name,
      |store_id,
      |collect_set(store_name)[0] store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |collect_set(product_cname)[0] as chinese_name,
      |code,
      |collect_set(bar_code)[0] as bar_code,
      |sum(product_item_num) sales_num,
      |collect_set(product_price_original)[0] product_price_original,
      |dt,
      |count(distinct product_price_original) as price_count
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |group by company_id, merchant_id, store_id, code, dt
      |) tmp_data where tmp_data.price_count = 1
      |) tmp
      |
      |) a left join
      |
      |(
      |select
      |tmp2.company_id,
      |tmp2.merchant_id,
      |tmp2.merchant_name,
      |tmp2.store_id,
      |tmp2.store_name,
      |tmp2.channel_code,
      |tmp2.channel_name,
      |tmp2.chinese_name,
      |tmp2.code,
      |tmp2.bar_code,
      |tmp2.sales_num,
      |tmp2.product_price_original,
      |row_number() over (partition by tmp2.company_id,tmp2.merchant_id,tmp2.store_id,tmp2.code order by tmp2.dt desc) as rank
      |
      |from(
      |select
      |company_id,
      |merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,sales_num,product_price_original,dt
      |from (
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] merchant_name,
      |store_id,
      |collect_set(store_name)[0] store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |collect_set(product_cname)[0] as chinese_name,
      |code,
      |collect_set(bar_code)[0] as bar_code,
      |sum(product_item_num) sales_num,
      |collect_set(product_price_original)[0] product_price_original,
      |dt,
      |count(distinct product_price_original) as price_count
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |group by company_id, merchant_id, store_id, code, dt
      |) tmp_data where tmp_data.price_count = 1
      |) tmp2
      |) b on a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.store_id = b.store_id and a.code = b.code and a.rank = b.rank - 1
      |) c group by c.company_id, c.merchant_id, c.store_id, c.code
    """.stripMargin

  /**
   * Finest level, company-merchant-channel-store-product: every dimension is a real key, so no
   * placeholder values appear in its rows. merchant_name, store_name, channel_name, chinese_name
   * and bar_code come from collect_set(...)[0] per day and then first() per group. When a key
   * carries several names, nothing in the query determines which one is kept. Only the price
   * column is guaranteed single-valued, by the price_count = 1 filter.
   */
  val sql5 =
    """
      |select
      |c.company_id,
      |c.merchant_id,
      |first(c.merchant_name) merchant_name,
      |c.store_id,
      |first(c.store_name) store_name,
      |c.channel_code,
      |first(c.channel_name) channel_name,
      |first(c.chinese_name) chinese_name,
      |c.code,
      |first(c.bar_code) bar_code,
      |avg(c.elasticity_num) as mp_price_elastic_factor_mean,
      |'#dt#'
      |from
      |(
      |select
      |a.company_id,
      |a.merchant_id,
      |a.merchant_name,
      |a.store_id,
      |a.store_name,
      |a.channel_code,
      |a.channel_name,
      |a.chinese_name,
      |a.code,
      |a.bar_code,
      |ifnull(abs(round(((a.sales_num-b.sales_num)/b.sales_num)/((a.product_price_original-b.product_price_original)/b.product_price_original),2)), 0) as elasticity_num
      |from
      |(
      |select
      |tmp.company_id,
      |tmp.merchant_id,
      |tmp.merchant_name,
      |tmp.store_id,
      |tmp.store_name,
      |tmp.channel_code,
      |tmp.channel_name,
      |tmp.chinese_name,
      |tmp.code,
      |tmp.bar_code,
      |tmp.sales_num,
      |tmp.product_price_original,
      |row_number() over (partition by tmp.company_id,tmp.merchant_id, tmp.channel_code,tmp.store_id,tmp.code order by tmp.dt desc) as rank
      |
      |from(
      |
      |select
      |company_id,
      |merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,sales_num,product_price_original,dt
      |from (
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] merchant_name,
      |store_id,
      |collect_set(store_name)[0] store_name,
      |channel_code,
      |collect_set(channel_name)[0] channel_name,
      |collect_set(product_cname)[0] as chinese_name,
      |code,
      |collect_set(bar_code)[0] as bar_code,
      |sum(product_item_num) sales_num,
      |collect_set(product_price_original)[0] product_price_original,
      |dt,
      |count(distinct product_price_original) as price_count
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |group by company_id, merchant_id, channel_code, store_id, code, dt
      |) tmp_data where tmp_data.price_count = 1
      |) tmp
      |
      |) a left join
      |
      |(
      |select
      |tmp2.company_id,
      |tmp2.merchant_id,
      |tmp2.merchant_name,
      |tmp2.store_id,
      |tmp2.store_name,
      |tmp2.channel_code,
      |tmp2.channel_name,
      |tmp2.chinese_name,
      |tmp2.code,
      |tmp2.bar_code,
      |tmp2.sales_num,
      |tmp2.product_price_original,
      |row_number() over (partition by tmp2.company_id,tmp2.merchant_id,tmp2.channel_code,tmp2.store_id,tmp2.code order by tmp2.dt desc) as rank
      |
      |from(
      |select
      |company_id,
      |merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,sales_num,product_price_original,dt
      |from (
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] merchant_name,
      |store_id,
      |collect_set(store_name)[0] store_name,
      |channel_code,
      |collect_set(channel_name)[0] channel_name,
      |collect_set(product_cname)[0] as chinese_name,
      |code,
      |collect_set(bar_code)[0] as bar_code,
      |sum(product_item_num) sales_num,
      |collect_set(product_price_original)[0] product_price_original,
      |dt,
      |count(distinct product_price_original) as price_count
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |group by company_id, merchant_id, channel_code, store_id, code, dt
      |) tmp_data where tmp_data.price_count = 1
      |) tmp2
      |) b on a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.channel_code = b.channel_code and a.store_id = b.store_id and a.code = b.code and a.rank = b.rank - 1
      |) c group by c.company_id, c.merchant_id, c.channel_code, c.store_id, c.code
    """.stripMargin

  /**
    * 计算
    *
    * @param spark SparkSession
    * @param dt 计算日期，按其所在月份统计
    * @param env 环境
    */
  def calc(spark: SparkSession, dt: DateTime, env: String): Unit = {

    // The month string is substituted for #dt#, so it becomes the literal twelfth column of every
    // row produced by all five queries. The same value is then passed to the write, keeping the
    // data column and the write's month argument in step.
    val month: String = DateUtil.getMonthString(dt)
    // First day of dt's month, substituted for #startDt#. Each template compares the dt column to
    // it as a quoted literal with >=, in both copies of its derived table, so a and b always see
    // the same set of days.
    val startDt:String = DateUtil.getFirstDayOfMonth(dt);
    // Last day of dt's month, substituted for #endDt#. The filter uses <=, so that day's rows are
    // included, and rows dated outside the range never enter the pairing.
    val endDt:String = DateUtil.getEndDayOfMonth(dt);

    // 公司-商品
    val df1 = spark.sql(sql1.replaceAll("#dt#", month).replaceAll("#env#", env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).toDF()

    //公司-商户-商品
    val df2 = spark.sql(sql2.replaceAll("#dt#", month).replaceAll("#env#",env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).toDF()

    //公司-商户-渠道-商品
    val df3 = spark.sql(sql3.replaceAll("#dt#", month).replaceAll("#env#",env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).toDF()

    //公司-商户-店铺-商品
    val df4 = spark.sql(sql4.replaceAll("#dt#", month).replaceAll("#env#",env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).toDF()

    //公司-商户-渠道-店铺-商品
    val df5 = spark.sql(sql5.replaceAll("#dt#", month).replaceAll("#env#",env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).toDF()

    // Union is positional, so the twelve columns of all five queries must keep the same order.
    // Rows from different levels are told apart only by the -1 and '-1' placeholders in the
    // dropped dimensions. Because price_count is checked per level, a day on which two stores sold
    // at different prices is dropped at company level yet kept at each store level. The levels'
    // averages are therefore not derived from one another. coalesce(3) narrows the result to at
    // most three partitions without a shuffle.
    val df = df1.union(df2).union(df3).union(df4).union(df5)
      .coalesce(3)

    // So far only query plans have been built. The five queries and the union actually execute
    // when this write consumes df. The call gets the qualified table name, the data, env and the
    // month string that was also baked into the last column.
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName, df, env, month, spark)
  }

}
