/*
 * Builds a monthly table of average daily paid sales per product at a single original price, at
 * five levels of detail, and writes it in one insert. Each of the five SQL templates first sums
 * paid order items per product per day within its grouping. It keeps only days whose items all
 * carried one original price, then averages those daily sums per price. Dimensions a template does
 * not group by are filled with -1, '-1' or null, so all five results share one column layout and
 * can be unioned. calc fills the #...# placeholders, runs the five queries, unions them and passes
 * the result to SQLUtil with the month.
 */
package com.calvatro.horse.spark.dr.price

import com.calvatro.horse.spark.common.DateUtil
import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.common.DataBaseNameConstants
import com.calvatro.horse.spark.common.TableNameContants
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime

object BIPriceSaleNumDetail {

  /**
   * Target table for the insert: the DWS database name and the table name joined with a dot.
   */
  val tableName = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_PRICE_SALE_NUM_DETAIL

  /**
   * Coarsest level, grouped by company and product code only, with merchant, store and channel set
   * to -1, '-1' and null. The filter price_count = 1 drops any day on which a code sold at two or
   * more distinct original prices. Example: daily sums of 10 and 15 on two single-price days at
   * price 5 average to 12.5 and round half up to 13. A third day sold at prices 5 and 4 is left
   * out entirely.
   */
  val sql1 =
      """
      |select
      |	tmp2.company_id,
      |	tmp2.merchant_id,
      |	collect_set(tmp2.merchant_name)[0] merchant_name,
      |	tmp2.store_id,
      |	collect_set(tmp2.store_name)[0] store_name,
      |	tmp2.channel_code,
      |	collect_set(tmp2.channel_name)[0] channel_name,
      |	collect_set(tmp2.chinese_name)[0] as chinese_name,
      |	tmp2.code,
      |	collect_set(tmp2.bar_code)[0] as bar_code,
      |	tmp2.product_price_original,
      |	cast(round(avg(tmp2.sale_mp_num)) as bigint) sale_mp_num,
      |	'#dt#'
      |from
      |(
      |	select
      |	company_id,merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,product_price_original,sale_mp_num
      |	from (
      |		select
      |		company_id,
      |		-1L as merchant_id,
      |		null as merchant_name,
      |		-1L as store_id,
      |		null as store_name,
      |		'-1' as channel_code,
      |		null as channel_name,
      |		collect_set(product_cname)[0] as chinese_name,
      |		code,
      |		collect_set(bar_code)[0] as bar_code,
      |		sum(product_item_num) sale_mp_num,
      |		collect_set(product_price_original)[0] product_price_original,
      |		count(distinct product_price_original) as price_count,
      |		dt
      |		from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |		group by company_id, code, dt
      |	) tmp_data where tmp_data.price_count = 1
      |) tmp2 group by tmp2.company_id,tmp2.merchant_id,tmp2.channel_code,tmp2.store_id, tmp2.code, tmp2.product_price_original
    """.stripMargin

  /**
   * Same shape as sql1 with merchant added to the daily grouping. merchant_id and its name carry
   * real values, while store and channel stay as -1 placeholders.
   */
  val sql2 =
      """
      |select
      |	tmp2.company_id,
      |	tmp2.merchant_id,
      |	collect_set(tmp2.merchant_name)[0] merchant_name,
      |	tmp2.store_id,
      |	collect_set(tmp2.store_name)[0] store_name,
      |	tmp2.channel_code,
      |	collect_set(tmp2.channel_name)[0] channel_name,
      |	collect_set(tmp2.chinese_name)[0] as chinese_name,
      |	tmp2.code,
      |	collect_set(tmp2.bar_code)[0] as bar_code,
      |	tmp2.product_price_original,
      |	cast(round(avg(tmp2.sale_mp_num)) as bigint) sale_mp_num,
      |	'#dt#'
      |from
      |(
      |	select
      |	company_id,merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,product_price_original,sale_mp_num
      |	from (
      |		select
      |		company_id,
      |		merchant_id,
      |		collect_set(merchant_name)[0] merchant_name,
      |		-1L as store_id,
      |		null as store_name,
      |		'-1' as channel_code,
      |		null as channel_name,
      |		collect_set(product_cname)[0] as chinese_name,
      |		code,
      |		collect_set(bar_code)[0] as bar_code,
      |		sum(product_item_num) sale_mp_num,
      |		collect_set(product_price_original)[0] product_price_original,
      |		count(distinct product_price_original) as price_count,
      |		dt
      |		from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |		group by company_id, merchant_id, code, dt
      |	) tmp_data where tmp_data.price_count = 1
      |) tmp2 group by tmp2.company_id,tmp2.merchant_id,tmp2.channel_code,tmp2.store_id, tmp2.code, tmp2.product_price_original
    """.stripMargin

  /**
   * Groups per merchant and channel; only the store columns get the -1/null placeholder.
   */
  val sql3 =
      """
      |select
      |	tmp2.company_id,
      |	tmp2.merchant_id,
      |	collect_set(tmp2.merchant_name)[0] merchant_name,
      |	tmp2.store_id,
      |	collect_set(tmp2.store_name)[0] store_name,
      |	tmp2.channel_code,
      |	collect_set(tmp2.channel_name)[0] channel_name,
      |	collect_set(tmp2.chinese_name)[0] as chinese_name,
      |	tmp2.code,
      |	collect_set(tmp2.bar_code)[0] as bar_code,
      |	tmp2.product_price_original,
      |	cast(round(avg(tmp2.sale_mp_num)) as bigint) sale_mp_num,
      |	'#dt#'
      |from
      |(
      |	select
      |	company_id,merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,product_price_original,sale_mp_num
      |	from (
      |		select
      |		company_id,
      |		merchant_id,
      |		collect_set(merchant_name)[0] merchant_name,
      |		-1L as store_id,
      |		null as store_name,
      |		channel_code,
      |		collect_set(channel_name)[0] channel_name,
      |		collect_set(product_cname)[0] as chinese_name,
      |		code,
      |		collect_set(bar_code)[0] as bar_code,
      |		sum(product_item_num) sale_mp_num,
      |		collect_set(product_price_original)[0] product_price_original,
      |		count(distinct product_price_original) as price_count,
      |		dt
      |		from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |		group by company_id, merchant_id, channel_code,code, dt
      |	) tmp_data where tmp_data.price_count = 1
      |) tmp2 group by tmp2.company_id,tmp2.merchant_id,tmp2.channel_code,tmp2.store_id, tmp2.code, tmp2.product_price_original
    """.stripMargin

  /**
   * Groups per merchant and store; channel is set to '-1' with a null name.
   */
  val sql4 =
      """
      |select
      |	tmp2.company_id,
      |	tmp2.merchant_id,
      |	collect_set(tmp2.merchant_name)[0] merchant_name,
      |	tmp2.store_id,
      |	collect_set(tmp2.store_name)[0] store_name,
      |	tmp2.channel_code,
      |	collect_set(tmp2.channel_name)[0] channel_name,
      |	collect_set(tmp2.chinese_name)[0] as chinese_name,
      |	tmp2.code,
      |	collect_set(tmp2.bar_code)[0] as bar_code,
      |	tmp2.product_price_original,
      |	cast(round(avg(tmp2.sale_mp_num)) as bigint) sale_mp_num,
      |	'#dt#'
      |from
      |(
      |	select
      |	company_id,merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,product_price_original,sale_mp_num
      |	from (
      |		select
      |		company_id,
      |		merchant_id,
      |		collect_set(merchant_name)[0] merchant_name,
      |		store_id,
      |		collect_set(store_name)[0] store_name,
      |		'-1' as channel_code,
      |		null as channel_name,
      |		collect_set(product_cname)[0] as chinese_name,
      |		code,
      |		collect_set(bar_code)[0] as bar_code,
      |		sum(product_item_num) sale_mp_num,
      |		collect_set(product_price_original)[0] product_price_original,
      |		count(distinct product_price_original) as price_count,
      |		dt
      |		from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |		group by company_id, merchant_id, store_id, code, dt
      |	) tmp_data where tmp_data.price_count = 1
      |) tmp2 group by tmp2.company_id,tmp2.merchant_id,tmp2.channel_code,tmp2.store_id, tmp2.code, tmp2.product_price_original
    """.stripMargin

  /**
   * Finest level, grouping by merchant, channel and store at once, so no placeholders are used.
   * The outer grouping is identical in all five templates and also lists the placeholder columns.
   * This does not split groups, because those columns hold one constant value.
   */
  val sql5 =
      """
      |select
      |	tmp2.company_id,
      |	tmp2.merchant_id,
      |	collect_set(tmp2.merchant_name)[0] merchant_name,
      |	tmp2.store_id,
      |	collect_set(tmp2.store_name)[0] store_name,
      |	tmp2.channel_code,
      |	collect_set(tmp2.channel_name)[0] channel_name,
      |	collect_set(tmp2.chinese_name)[0] as chinese_name,
      |	tmp2.code,
      |	collect_set(tmp2.bar_code)[0] as bar_code,
      |	tmp2.product_price_original,
      |	cast(round(avg(tmp2.sale_mp_num)) as bigint) sale_mp_num,
      |	'#dt#'
      |from
      |(
      |	select
      |	company_id,merchant_id,merchant_name,store_id,store_name,channel_code,channel_name,chinese_name,code,bar_code,product_price_original,sale_mp_num
      |	from (
      |		select
      |		company_id,
      |		merchant_id,
      |		collect_set(merchant_name)[0] merchant_name,
      |		store_id,
      |		collect_set(store_name)[0] store_name,
      |		channel_code,
      |		collect_set(channel_name)[0] channel_name,
      |		collect_set(product_cname)[0] as chinese_name,
      |		code,
      |		collect_set(bar_code)[0] as bar_code,
      |		sum(product_item_num) sale_mp_num,
      |		collect_set(product_price_original)[0] product_price_original,
      |		count(distinct product_price_original) as price_count,
      |		dt
      |		from dwd.dwd_trade_order_item_inc where env='#env#' and dt >= '#startDt#' and dt <='#endDt#' and is_pay_order=1
      |		group by company_id, merchant_id, channel_code, store_id, code, dt
      |	) tmp_data where tmp_data.price_count = 1
      |) tmp2 group by tmp2.company_id,tmp2.merchant_id,tmp2.channel_code,tmp2.store_id, tmp2.code, tmp2.product_price_original
    """.stripMargin

  /**
   * Computes one month of this table for the month containing dt, within env. The month string
   * fills both the literal '#dt#' output column and the month argument of the insert. startDt and
   * endDt bound dt inclusively on dwd_trade_order_item_inc.
   */
  def calc(spark: SparkSession,dt:DateTime,env:String): Unit = {

    // All three strings are derived from the same dt, so the output label and the filtered date
    // range refer to one month.
    val month = DateUtil.getMonthString(dt)
    val startDt = DateUtil.getFirstDayOfMonth(dt)
    val endDt = DateUtil.getEndDayOfMonth(dt)

    // replaceAll takes a regex as its first argument. The #...# tokens contain no regex
    // metacharacters, so each matches literally and every occurrence is replaced. The same four
    // substitutions are applied to each of the five templates.
    val df1 = spark.sql(sql1.replaceAll("#dt#", month).replaceAll("#env#", env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).toDF()
    val df2 = spark.sql(sql2.replaceAll("#dt#", month).replaceAll("#env#", env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).toDF()
    val df3 = spark.sql(sql3.replaceAll("#dt#", month).replaceAll("#env#", env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).toDF()
    val df4 = spark.sql(sql4.replaceAll("#dt#", month).replaceAll("#env#", env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).toDF()
    val df5 = spark.sql(sql5.replaceAll("#dt#", month).replaceAll("#env#", env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).toDF()

    // union matches columns by position, not by name, so all five templates must keep their select
    // lists in the same order. coalesce(3) narrows the result to at most three partitions without
    // a shuffle.
    val df = df1.union(df2).union(df3).union(df4).union(df5).coalesce(3)
    // The combined DataFrame is passed once, so all five levels for env and the month are written
    // in a single call.
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName, df, env, month, spark)
  }

}
