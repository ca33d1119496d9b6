/*
 * Builds a daily promotion sales summary. For each day in the requested range it runs four
 * day-filtered queries over promotion, order and SKU tables, registers them as temp views, and
 * combines them into two result sets. The first has one row per promotion, store product, user and
 * order (data_type '1'). The second sums those rows across store products per order (data_type
 * '2', store_mp_id '-1L'). The two are unioned and written for that day through SQLUtil, and the
 * day's views are dropped before the next day starts.
 */
package com.calvatro.horse.spark.dw.promotion

import com.calvatro.horse.spark.common.{DateUtil, _}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * 促销商品销售汇总
 *
 */
object BIPromotionMpSale extends DataSetCalcTrait[Object]{

  val table = s"${DataBaseNameConstants.DWS}.${TableNameContants.DWS_PROMOTION_MP_SALE}"

  /**
   * Paid promoted order items, one row per order, user, promotion, store product, channel,
   * merchant, store and company; collect_set(...)[0] picks one is_new_user_order flag per group.
   * The outer query groups by the same eight keys as the inner one, so each outer group holds
   * exactly one inner row. As a result, new_user_num is 1 when that flag is 1 and user_id is
   * non-null, else 0. Inner joins drop items that have no matching order or share-amount row.
   */
  val orderPromotionMpSql =
    """
      |select
      |tmp.promotion_id,
      |tmp.store_mp_id,
      |tmp.channel_code,
      |tmp.merchant_id,
      |tmp.store_id,
      |tmp.company_id,
      |SUM(tmp.sales_num) sales_num,
      |SUM(tmp.sales_amount) sales_amount,
      |SUM(tmp.sales_amount_total) sales_amount_total,
      |SUM(tmp.purchase_total_amount) purchase_total_amount,
      |tmp.user_id,
      |tmp.order_code,
      |count(distinct if(tmp.is_new_user_order = 1, tmp.user_id, null)) as new_user_num,
      |SUM(tmp.discount_amount) discount_amount
      |
      |from (
      |
      |select
      |a.order_code,
      |collect_set(b.is_new_user_order)[0] as is_new_user_order,
      |b.user_id,
      |a.promotion_id,
      |a.store_mp_id,
      |b.channel_code,
      |b.merchant_id,
      |b.store_id,
      |a.company_id,
      |SUM(b.product_item_num) sales_num,
      |SUM(b.product_item_amount) sales_amount,
      |sum(b.product_item_amount) as sales_amount_total,
      |sum(b.purchase_total_amount) purchase_total_amount ,
      |sum(ssa.amount_share_promotion) as discount_amount
      |from dwd.dwd_promotion_item_inc a
      |join dwd.dwd_trade_order_item_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.store_mp_id = b.store_mp_id and a.so_item_id = b.id
      |join dwd.dwd_trade_order_inc o on o.env='#env#' and o.dt='#dt#' and a.order_code = o.order_code
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and b.id = ssa.so_item_id and b.order_code = ssa.order_code
      |where a.env='#env#' and a.dt='#dt#'
      |and b.is_pay_order = 1
      |group by a.order_code,b.user_id,a.promotion_id, a.store_mp_id, b.channel_code, b.merchant_id, b.store_id, a.company_id
      |
      |) tmp
      |group by tmp.promotion_id, tmp.store_mp_id, tmp.channel_code, tmp.merchant_id, tmp.store_id, tmp.company_id,tmp.user_id, tmp.order_code
    """.stripMargin

  /**
   * Gives one order_amount per order and promotion. order_amount is an order-level value repeated
   * on every item row, so collect_set(...)[0] takes it once instead of summing it. For example,
   * three promoted paid items of an order with order_amount 100 yield 100, not 300. store_mp_id is
   * left out, and the outer grouping repeats the inner seven keys, so it keeps one row per inner
   * row.
   */
  val order_amount_sql =
    """
      |select
      |tmp.promotion_id, tmp.channel_code, tmp.merchant_id, tmp.store_id, tmp.company_id,tmp.user_id,tmp.order_code,
      |sum(tmp.order_amount) as order_amount
      |
      |from (
      |select 
      |a.order_code,a.promotion_id, b.channel_code, b.merchant_id, b.store_id, a.company_id,b.user_id,
      |collect_set(o.order_amount)[0] as order_amount
      |
      |from dwd.dwd_promotion_item_inc a
      |join dwd.dwd_trade_order_item_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.store_mp_id = b.store_mp_id and a.so_item_id = b.id
      |join dwd.dwd_trade_order_inc o on o.env='#env#' and o.dt='#dt#' and a.order_code = o.order_code
      |where a.env='#env#' and a.dt='#dt#' and b.is_pay_order = 1
      |group by a.order_code,a.promotion_id, b.channel_code, b.merchant_id, b.store_id, a.company_id,b.user_id
      |) tmp
      |group by tmp.promotion_id, tmp.channel_code, tmp.merchant_id, tmp.store_id, tmp.company_id,tmp.user_id,tmp.order_code
      |""".stripMargin

  /**
   * Created orders' promoted items per store product, user and order. Rows are already filtered to
   * is_create_order = 1, so create_order_user_id holds a count: 1 for a non-null user_id, 0
   * otherwise.
   */
  val createOrderPromotionMpSql =
    """
      |select
      |a.promotion_id, a.store_mp_id, b.channel_code, b.merchant_id, b.store_id, a.company_id,b.user_id,b.order_code,
      |count(distinct if(b.is_create_order = 1, b.user_id, null)) as create_order_user_id
      |from dwd.dwd_promotion_item_inc a
      |join dwd.dwd_trade_order_item_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.store_mp_id = b.store_mp_id and a.so_item_id = b.id
      |where a.env='#env#' and a.dt='#dt#'
      |and b.is_create_order = 1
      |group by a.promotion_id, a.store_mp_id, b.channel_code, b.merchant_id, b.store_id, a.company_id,b.user_id,b.order_code
      |""".stripMargin

  /**
   * Promotion SKU rows for the day, with mp_id exposed as store_mp_id.
   */
  val promotionSkuSql
  =
    """
      |select a.promotion_id, a.mp_id as store_mp_id, a.channel_code, a.merchant_id, a.store_merchant_id, a.company_id
      |from ods.ods_promotion_promotion_sku_inc a
      |where a.env='#env#' and a.dt='#dt#'
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Each day is computed and written on its own. The dates must be strings DateTime.parse
    // accepts, and dt is that day's formatted string.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day =>{
      val dt = DateUtil.getDateDayString(day)

      // The prefixes keep the four names apart even when the millisecond suffix repeats, and the
      // suffix gives each day fresh view names.
      val orderPromotionMpTempView = s"order_promotion_mp_temp_view${System.currentTimeMillis()}"
      val createOrderPromotionMpTempView = s"create_order_promotion_mp_temp_view${System.currentTimeMillis()}"
      val orderAmountSqlTempView = s"order_amount_sql_temp_view${System.currentTimeMillis()}"
      val promotionSkuTempView = s"promotion_sku_temp_view${System.currentTimeMillis()}"

      // replaceAll takes a regex pattern, but '#env#' and '#dt#' contain no metacharacters and
      // match literally. All four views must be registered before the detail queries below run.
      spark.sql(orderPromotionMpSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(orderPromotionMpTempView)
      spark.sql(createOrderPromotionMpSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(createOrderPromotionMpTempView)
      spark.sql(order_amount_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(orderAmountSqlTempView)
      spark.sql(promotionSkuSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(promotionSkuTempView)

      // Per-store-product detail. The order-amount join omits store_mp_id and channel_code, so
      // every product row of an order carries that order's full order_amount. The full join also
      // keeps created-order rows with no paid match: their keys come from c through COALESCE and
      // their sales figures become 0. Their user_id and order_code are read only from a, so those
      // stay null.
      val mpDetailSql =
        """
          |select
          |COALESCE(a.promotion_id, c.promotion_id),
          |COALESCE(a.store_mp_id, c.store_mp_id),
          |COALESCE(a.channel_code, c.channel_code),
          |COALESCE(a.merchant_id, c.merchant_id),
          |COALESCE(a.store_id, c.store_id),
          |COALESCE(a.company_id, c.company_id),
          |if(a.sales_amount is null,0,a.sales_amount) as sales_amount,
          |if(a.sales_amount_total is null,0,a.sales_amount_total) as sales_amount_total,
          |if(a.sales_num is null,0,a.sales_num) as sales_num,
          |if(a.purchase_total_amount is null,0,a.purchase_total_amount) as purchase_total_amount,
          |null as pay_user_num,
          |null as sales_order_num,
          |if(a.new_user_num is null, 0, a.new_user_num) as new_user_num,
          |1 as create_order_user_num,
          |if(a.discount_amount is null, 0, a.discount_amount) as discount_amount,
          |if(o.order_amount is null, 0, o.order_amount) as order_amount,
          |a.user_id,
          |a.order_code,
          |'1' as data_type,
          |if(c.create_order_user_id is null, 0, c.create_order_user_id) as create_order_user_id
          |from #orderPromotionMpTempView# a
          |left join #orderAmountSqlTempView# o on a.promotion_id = o.promotion_id and a.merchant_id = o.merchant_id and a.store_id = o.store_id and a.company_id = o.company_id and a.user_id = o.user_id and a.order_code = o.order_code
          |full join #createOrderPromotionMpTempView# c on a.promotion_id = c.promotion_id and a.store_mp_id = c.store_mp_id and a.merchant_id = c.merchant_id and a.store_id = c.store_id and a.company_id = c.company_id and a.user_id = c.user_id and a.order_code = c.order_code
        """.stripMargin

      // Order-level roll-up of the same joins. Grouping drops store_mp_id, which is replaced by
      // the string '-1L', and sums the sales figures over an order's product rows. order_amount
      // and create_order_user_id repeat on each product row, so collect_set(...)[0] takes them
      // once; two rows carrying order_amount 100 give 100. Rows with no paid match share a null
      // user_id and order_code, so they collapse into one row per promotion, channel, merchant,
      // store and company.
      val orderDetailSql =
        """
            |select
            |COALESCE(a.promotion_id, c.promotion_id),
            |'-1L' as store_mp_id,
            |COALESCE(a.channel_code, c.channel_code),
            |COALESCE(a.merchant_id, c.merchant_id),
            |COALESCE(a.store_id, c.store_id),
            |COALESCE(a.company_id, c.company_id),
            |sum(if(a.sales_amount is null,0,a.sales_amount)) as sales_amount,
            |sum(if(a.sales_amount_total is null,0,a.sales_amount_total)) as sales_amount_total,
            |sum(if(a.sales_num is null,0,a.sales_num)) as sales_num,
            |sum(if(a.purchase_total_amount is null,0,a.purchase_total_amount)) as purchase_total_amount,
            |null as pay_user_num,
            |null as sales_order_num,
            |sum(if(a.new_user_num is null, 0, a.new_user_num)) as new_user_num,
            |1 as create_order_user_num,
            |sum(if(a.discount_amount is null, 0, a.discount_amount)) as discount_amount,
            |collect_set(o.order_amount)[0] as order_amount,
            |a.user_id,
            |a.order_code,
            |'2' as data_type,
            |collect_set(c.create_order_user_id)[0] as create_order_user_id
            |from #orderPromotionMpTempView# a
            |left join #orderAmountSqlTempView# o on a.promotion_id = o.promotion_id and a.merchant_id = o.merchant_id and a.store_id = o.store_id and a.company_id = o.company_id and a.user_id = o.user_id and a.order_code = o.order_code
            |full join #createOrderPromotionMpTempView# c on a.promotion_id = c.promotion_id and a.store_mp_id = c.store_mp_id and a.merchant_id = c.merchant_id and a.store_id = c.store_id and a.company_id = c.company_id and a.user_id = c.user_id and a.order_code = c.order_code
            |group by COALESCE(a.promotion_id, c.promotion_id),COALESCE(a.channel_code, c.channel_code),COALESCE(a.merchant_id, c.merchant_id),COALESCE(a.store_id, c.store_id),COALESCE(a.company_id, c.company_id),a.user_id,a.order_code
        """.stripMargin

      val mpDetailDF =  spark.sql(mpDetailSql
        .replaceAll("#orderPromotionMpTempView#", orderPromotionMpTempView)
        .replaceAll("#orderAmountSqlTempView#", orderAmountSqlTempView)
        .replaceAll("#promotionSkuTempView#", promotionSkuTempView)
        .replaceAll("#createOrderPromotionMpTempView#", createOrderPromotionMpTempView)
      ).toDF()

      val orderDetailDF =  spark.sql(orderDetailSql
        .replaceAll("#orderPromotionMpTempView#", orderPromotionMpTempView)
        .replaceAll("#orderAmountSqlTempView#", orderAmountSqlTempView)
        .replaceAll("#promotionSkuTempView#", promotionSkuTempView)
        .replaceAll("#createOrderPromotionMpTempView#", createOrderPromotionMpTempView)
      ).toDF()

      // Dataset.union matches columns by position, so both queries must keep the same column
      // order. data_type tells the two row kinds apart in the table.
      SQLUtil.doInsertNewDirectoryDFAtomic(table, mpDetailDF.union(orderDetailDF), dataSetRequest.env, dt, spark)

      // Drops the day's four views after the write, so views do not pile up in the session across
      // days.
      SQLUtil.dropTempTable(spark, orderPromotionMpTempView,promotionSkuTempView,createOrderPromotionMpTempView,orderAmountSqlTempView)
    })
  }

  /**
   * Calling this throws NotImplementedError; output comes from calcAndSave.
   */
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Converts the command-line arguments into the request whose env, startDate and endDate drive
   * calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
