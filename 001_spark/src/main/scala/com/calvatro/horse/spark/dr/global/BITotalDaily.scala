/*
 * Builds a daily summary of order, traffic and unsold-product metrics at several levels of
 * aggregation with Spark SQL. For each day in the requested range it reads that day's order rows
 * and sums them into store, merchant and platform rollups crossed with channel and terminal. In
 * each rollup -1, or '' for names, marks a dimension summed over, and the rollups are unioned with
 * the raw rows. On-sale versus sold product counts are rolled up the same way, then the order
 * totals are full-joined with the daily user-traffic table and the product counts are left-joined
 * onto that. SQL templates are filled by replacing #name# placeholders and run against temporary
 * views that must be registered in this order, and each day's views are dropped once its result is
 * written.
 */
package com.calvatro.horse.spark.dr.global

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 每日汇总数据指标
  */
object BITotalDaily extends DataSetCalcTrait[Object] {
  /**
   * Base order rows for one env and one day, with #env# and #dt# replaced before running. The 18
   * metrics come first, followed by terminal_source, channel_code, merchant_id, merchant_name,
   * store_id, store_name and company_id, and every rollup below must keep that same column order
   * because Dataset.union matches columns by position, not by name.
   */
  val orderSql:String=
    """
      |select
      |cancel_order_amount,cancel_order_num,
      |order_amount,order_num,
      |new_sale_user_sale_amount,new_sale_user_sale_num,
      |order_item_num,order_repeat_amount,order_repeat_num,
      |sale_amount,sale_mp_num,sale_order_num,
      |return_order_amount,return_order_num,
      |order_item_repeat_amount,order_item_repeat_mp_num,order_item_repeat_num,
      |purchase_total_amount,
      |terminal_source,channel_code,
      |merchant_id,merchant_name,
      |store_id,store_name,company_id
      |from ads.ads_order_daily where env = '#env#' and dt='#dt#'
    """.stripMargin

  /**
   * Fragment spliced into each rollup at #commonOrderSql#. Its 18 sums follow the metric order of
   * orderSql, and its last line ends with a comma because the dimension columns come straight
   * after it.
   */
  val commonOrderSql:String=
    """
      |sum(cancel_order_amount) as cancel_order_amount,
      |sum(cancel_order_num) as cancel_order_num,
      |sum(order_amount) as order_amount,
      |sum(order_num) as order_num,
      |sum(new_sale_user_sale_amount) as new_sale_user_sale_amount,
      |sum(new_sale_user_sale_num) as new_sale_user_sale_num,
      |sum(order_item_num) as order_item_num,
      |sum(order_repeat_amount) as order_repeat_amount,
      |sum(order_repeat_num) as order_repeat_num,
      |sum(sale_amount) as sale_amount,
      |sum(sale_mp_num) as sale_mp_num,
      |sum(sale_order_num) as sale_order_num,
      |sum(return_order_amount) as return_order_amount,
      |sum(return_order_num) as return_order_num,
      |sum(order_item_repeat_amount) as order_item_repeat_amount,
      |sum(order_item_repeat_mp_num) as order_item_repeat_mp_num,
      |sum(order_item_repeat_num) as order_item_repeat_num,
      |sum(purchase_total_amount) as purchase_total_amount,
    """.stripMargin

  /**
   * Store by channel rollup: terminal_source is set to -1 to mean all terminals. store_name is not
   * grouped on, so collect_set(...)[0] picks one of the names seen for the store.
   */
  val storeChannelOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |-1 terminal_source,
      |channel_code,
      |merchant_id,
      |merchant_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |company_id
      |from #orderTempView# where store_id!=-1
      |group by company_id,merchant_id,store_id,channel_code,merchant_name
    """.stripMargin

  /**
   * Store by terminal rollup; here store_name is a grouping key, so a store with two spellings of
   * its name yields two rows.
   */
  val storeTerminalOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |terminal_source,
      |-1 as channel_code,
      |merchant_id,
      |merchant_name,
      |store_id,
      |store_name,
      |company_id
      |from #orderTempView# where store_id!=-1
      |group by company_id,merchant_id,store_id,terminal_source,merchant_name,store_name
    """.stripMargin

  /**
   * Store total over all channels and terminals; rows with store_id -1 are excluded so
   * already-summed rows are not counted again.
   */
  val storeOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |-1 as terminal_source,
      |-1 as channel_code,
      |merchant_id,
      |merchant_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |company_id
      |from #orderTempView# where store_id!=-1
      |group by company_id,merchant_id,store_id,merchant_name
    """.stripMargin

  /**
   * Merchant-level rollups keep only rows with a real merchant and a real store, then blank out
   * the store columns with -1 and ''.
   */
  val merchantChannelTerminalOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |terminal_source,
      |channel_code,
      |merchant_id,
      |merchant_name,
      |-1 as store_id,
      |'' as store_name,
      |company_id
      |from #orderTempView# where merchant_id!=-1 and store_id!=-1
      |group by company_id,merchant_id,channel_code,terminal_source,merchant_name
    """.stripMargin

  val merchantChannelOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |-1 as terminal_source,
      |channel_code,
      |merchant_id,
      |merchant_name,
      |-1 as store_id,
      |'' as store_name,
      |company_id
      |from #orderTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,merchant_id,channel_code,merchant_name
    """.stripMargin

  val merchantTerminalOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |terminal_source,
      |-1 as channel_code,
      |merchant_id,
      |merchant_name,
      |-1 as store_id,
      |'' as store_name,
      |company_id
      |from #orderTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,merchant_id,terminal_source,merchant_name
    """.stripMargin

  val merchantOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |-1 as terminal_source,
      |-1 as channel_code,
      |merchant_id,
      |merchant_name,
      |-1 as store_id,
      |'' as store_name,
      |company_id
      |from #orderTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,merchant_id,merchant_name
    """.stripMargin

  /**
   * Platform-level rollups read every base row with no filter and keep only company_id as an
   * entity key, so each company gets one row per channel and terminal pair.
   */
  val platformChannelTerminalOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |terminal_source,
      |channel_code,
      |-1 as merchant_id,
      |'' as merchant_name,
      |-1 as store_id,
      |'' as store_name,
      |company_id
      |from #orderTempView#
      |group by company_id,channel_code,terminal_source
    """.stripMargin

  val platformChannelOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |-1 as terminal_source,
      |channel_code,
      |-1 as merchant_id,
      |'' as merchant_name,
      |-1 as store_id,
      |'' as store_name,
      |company_id
      |from #orderTempView#
      |group by company_id,channel_code
    """.stripMargin

  val platformTerminalOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |terminal_source,
      |-1 as channel_code,
      |-1 as merchant_id,
      |'' as merchant_name,
      |-1 as store_id,
      |'' as store_name,
      |company_id
      |from #orderTempView#
      |group by company_id,terminal_source
    """.stripMargin

  /**
   * Grand total per company, with all five other dimensions set to -1 or ''.
   */
  val platformOrderSql:String=
    """
      |select
      |#commonOrderSql#
      |-1 as terminal_source,
      |-1 as channel_code,
      |-1 as merchant_id,
      |'' as merchant_name,
      |-1 as store_id,
      |'' as store_name,
      |company_id
      |from #orderTempView#
      |group by company_id
    """.stripMargin

  /**
   * Per company, merchant, store and channel, counts the products in dim.dim_mp that can be sold
   * and have type 0, 2 or 4 (a), and the distinct products paid for on that day (b). For example,
   * 50 listed and 12 sold gives no_sale_sku_num 38. If nothing sold, the left join leaves b null,
   * so no_sale_sku_num is 50 and sale_sku_num is null. Sold combinations with no listed products
   * are dropped.
   */
  val unmarketableGoodsSql:String=
    """
      |
      |select a.company_id,a.merchant_id,a.store_id,a.channel_code,
      |a.put_on_sale_merchant_product_count-COALESCE(b.sale_merchant_product_count,0) as no_sale_sku_num,
      |b.sale_merchant_product_count as sale_sku_num
      | from
      |(
      |select company_id,merchant_id,store_id,channel_code,count(1) as put_on_sale_merchant_product_count
      |from dim.dim_mp
      |where env='#env#' and store_id != -1
      |and channel_code != -1
      |and (type_of_product=0 or type_of_product=2 or type_of_product=4)
      |and can_sale = 1
      |group by company_id,merchant_id,store_id,channel_code
      |) a
      |left join(
      |select company_id,merchant_id,store_id,channel_code,count(distinct mp_id) as sale_merchant_product_count
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt='#dt#' and is_pay_order=1
      |group by company_id,merchant_id,store_id,channel_code
      |) b on a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.store_id = b.store_id and a.channel_code = b.channel_code
    """.stripMargin

  /**
   * Store total over all channels. sum skips null sale_sku_num, so a store with no sales in any
   * channel keeps a null there.
   */
  val unmarketableGoodsStoreSql:String=
    """
      |select company_id,merchant_id,store_id,-1 as channel_code,sum(no_sale_sku_num) as no_sale_sku_num,sum(sale_sku_num) as sale_sku_num from
      |#unmarketableGoodsTempView#
      |group by company_id,merchant_id,store_id
    """.stripMargin

  /**
   * The next four queries roll the same counts up to merchant by channel, merchant, platform by
   * channel and platform. Each replaces the dropped keys with -1 and keeps the six-column order of
   * unmarketableGoodsSql for the positional union.
   */
  val unmarketableGoodsMerchantChannelSql:String=
    """
      |select company_id,merchant_id,-1 as store_id,channel_code,sum(no_sale_sku_num) as no_sale_sku_num,sum(sale_sku_num) as sale_sku_num from
      |#unmarketableGoodsTempView#
      |group by company_id,merchant_id,channel_code
    """.stripMargin

  val unmarketableGoodsMerchantSql:String=
    """
      |select company_id,merchant_id,-1 as store_id,-1 as channel_code,sum(no_sale_sku_num) as no_sale_sku_num,sum(sale_sku_num) as sale_sku_num from
      |#unmarketableGoodsTempView#
      |group by company_id,merchant_id
    """.stripMargin

  val unmarketableGoodsPlatformChannelSql:String=
    """
      |select company_id,-1 as merchant_id,-1 as store_id,channel_code,sum(no_sale_sku_num) as no_sale_sku_num,sum(sale_sku_num) as sale_sku_num from
      |#unmarketableGoodsTempView#
      |group by company_id,channel_code
    """.stripMargin

  val unmarketableGoodsPlatformSql:String=
    """
      |select company_id,-1 as merchant_id,-1 as store_id,-1 as channel_code,sum(no_sale_sku_num) as no_sale_sku_num,sum(sale_sku_num) as sale_sku_num from
      |#unmarketableGoodsTempView#
      |group by company_id
    """.stripMargin

  /**
   * Full-joins the daily user-traffic rows (a) with the order totals (b) on all five keys, so a
   * combination found on only one side still appears, with nulls for the other side's metrics. Key
   * columns take a's value first and fall back to b's. Because SQL equality never matches null, a
   * key that is null on either side leaves the two rows unjoined. new_sale_user_sale_num is filled
   * from a.new_sale_user_num.
   */
  var resultSql=
    """
      |select
      |a.pv,
      |a.uv,
      |a.two_hop_num_uv,
      |a.two_hop_num_pv,
      |a.search_uv,
      |a.search_order_uv,
      |a.sale_user_num,
      |a.sale_order_uv,
      |a.repeat_user_num,
      |a.direct_access_uv,
      |a.detail_uv,
      |a.order_user_num,
      |a.category_uv,
      |a.category_order_uv,
      |a.cart_uv,
      |b.order_num,
      |b.order_amount,
      |b.sale_order_num,
      |b.sale_amount,
      |b.sale_mp_num,
      |b.return_order_num,
      |b.return_order_amount,
      |b.cancel_order_num,
      |b.cancel_order_amount,
      |a.new_sale_user_num as new_sale_user_sale_num,
      |a.new_sale_user_sale_amount,
      |b.order_item_num,
      |b.order_repeat_num,
      |b.order_repeat_amount,
      |a.new_sale_user_num,
      |b.purchase_total_amount,
      |b.order_item_repeat_amount,
      |b.order_item_repeat_mp_num,
      |b.order_item_repeat_num,
      |COALESCE(a.terminal_source,b.terminal_source) as terminal_source,
      |COALESCE(a.channel_code,b.channel_code) as channel_code,
      |COALESCE(a.merchant_id,b.merchant_id) as merchant_id,
      |COALESCE(a.merchant_name,b.merchant_name) as merchant_name,
      |COALESCE(a.store_id,b.store_id) as store_id,
      |COALESCE(a.store_name,b.store_name) as store_name,
      |COALESCE(a.company_id,b.company_id) as company_id,
      |a.org_flag
      |from (select * from ads.ads_user_distinct_daily where env='#env#' and dt='#dt#') a full join #totalOrderTempView# b
      |on a.company_id = b.company_id
      |and a.merchant_id = b.merchant_id
      |and a.store_id = b.store_id
      |and a.channel_code = b.channel_code and a.terminal_source = b.terminal_source
    """.stripMargin

  /**
   * Target table name, written as database.table.
   */
  val tableName=DataBaseNameConstants.ADS+"."+TableNameContants.ADS_TOTAL_DAILY

  /**
   * For each day, the steps must run in this order: order base view, order rollups, product base
   * view, product rollups, traffic join, final join, write, then drop. spark.sql resolves view
   * names when it is called, so every view has to be registered before a query that names it.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session named after this object's simple class name serves every day in the range.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Walks from startDate to endDate in one-day steps, and each day is computed and written on
    // its own.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),  DateTime.parse(dataSetRequest.endDate),Period.days(1)).foreach(day=>{
      // Formatted day string used for the #dt# filters and for the data_dt column.
      val dt=DateUtil.getDateDayString(day)
      //订单
      val orderTempView="orderTempView"+System.currentTimeMillis()
      // Both env and dt are pasted into the SQL text as they are.
      val orderRDD = spark.sql(orderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      // Registered under a name with a millisecond suffix, so successive days are unlikely to
      // reuse a view name.
      orderRDD.createOrReplaceTempView(orderTempView)
      val totalOrderTempView="totalOrderTempView"+System.currentTimeMillis()
      // Unions eleven rollups and the raw rows into a single view. Raw rows keep their real values
      // in every dimension, while each rollup marks the dimensions it sums over with -1 or ''.
      spark.sql(storeChannelOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql)).union(
        spark.sql(storeTerminalOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql))).union(
        spark.sql(storeOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql))).union(
        spark.sql(merchantChannelTerminalOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql))).union(
        spark.sql(merchantChannelOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql))).union(
        spark.sql(merchantTerminalOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql))).union(
        spark.sql(merchantOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql))).union(
        spark.sql(platformChannelTerminalOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql))).union(
        spark.sql(platformChannelOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql))).union(
        spark.sql(platformTerminalOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql))).union(
        spark.sql(platformOrderSql.replaceAll("#orderTempView#",orderTempView).replaceAll("#commonOrderSql#",commonOrderSql))).union(
        orderRDD
      ).createOrReplaceTempView(totalOrderTempView)
      //不可售商品数量计算
      val unmarketableGoodsTempView="unmarketableGoodsTempView"+System.currentTimeMillis()
      // Listed-versus-sold counts at the finest grain, company by merchant by store by channel.
      val unmarketableGoodsStoreChannelRDD = spark.sql(unmarketableGoodsSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      unmarketableGoodsStoreChannelRDD.createOrReplaceTempView(unmarketableGoodsTempView)
      val unmarketableTotalGoodsTempView="unmarketableTotalGoodsTempView"+System.currentTimeMillis()
      // Unions five rollups and the base rows, which have the same six columns, into one view,
      // which the final query joins onto.
      spark.sql(unmarketableGoodsStoreSql.replaceAll("#unmarketableGoodsTempView#",unmarketableGoodsTempView)).union(
        spark.sql(unmarketableGoodsMerchantChannelSql.replaceAll("#unmarketableGoodsTempView#",unmarketableGoodsTempView))).union(
        spark.sql(unmarketableGoodsMerchantSql.replaceAll("#unmarketableGoodsTempView#",unmarketableGoodsTempView))).union(
        spark.sql(unmarketableGoodsPlatformChannelSql.replaceAll("#unmarketableGoodsTempView#",unmarketableGoodsTempView))).union(
        spark.sql(unmarketableGoodsPlatformSql.replaceAll("#unmarketableGoodsTempView#",unmarketableGoodsTempView))).union(
        unmarketableGoodsStoreChannelRDD
      ).createOrReplaceTempView(unmarketableTotalGoodsTempView)
      val resultTempView="resultTempView"+System.currentTimeMillis()
      // Traffic joined with order totals, filled with this day's env, dt and order view.
      spark.sql(resultSql.replaceAll("#totalOrderTempView#",totalOrderTempView)
        .replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt)).createOrReplaceTempView(resultTempView)
      // Attaches the product counts only to rows whose terminal_source is '-1'. The terminal
      // condition sits in the ON clause of a left join, so per-terminal rows are kept but get null
      // no_sale_sku_num and sale_sku_num. data_dt is the literal day string.
      var newResultSql=
        """
            |select
            |a.pv,a.uv,
            |a.two_hop_num_uv,a.two_hop_num_pv,
            |a.search_uv,a.search_order_uv,
            |a.sale_user_num,a.sale_order_uv,
            |a.repeat_user_num,
            |a.direct_access_uv,
            |a.detail_uv,
            |a.order_user_num,
            |a.category_uv,a.category_order_uv,a.cart_uv,
            |a.order_num,a.order_amount,
            |a.sale_order_num,a.sale_amount,a.sale_mp_num,
            |a.return_order_num,a.return_order_amount,
            |a.cancel_order_num,a.cancel_order_amount,
            |a.new_sale_user_sale_num,a.new_sale_user_sale_amount,
            |a.order_item_num,a.order_repeat_num,a.order_repeat_amount,
            |a.new_sale_user_num,
            |a.purchase_total_amount,
            |a.order_item_repeat_amount,a.order_item_repeat_mp_num,a.order_item_repeat_num,
            |b.no_sale_sku_num,
            |a.terminal_source,a.channel_code,a.merchant_id,a.merchant_name,
            |a.store_id,a.store_name,a.company_id,
            |a.org_flag,'#dt#' as data_dt,
            |b.sale_sku_num
            |from #resultTempView# a left join #unmarketableTotalGoodsTempView# b
            |on a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.store_id = b.store_id and a.channel_code = b.channel_code and a.terminal_source = '-1'
          """.stripMargin

      // Hands the table name, the filled final query, env and dt to SQLUtil to write this day's
      // result.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName,
        newResultSql.replaceAll("#dt#",dt).replaceAll("#resultTempView#",resultTempView).replaceAll("#unmarketableTotalGoodsTempView#",unmarketableTotalGoodsTempView),
        dataSetRequest.env,dt,spark)
      // Drops the five views registered in this iteration.
      SQLUtil.dropTempTable(spark,resultTempView,totalOrderTempView,orderTempView,unmarketableGoodsTempView,unmarketableTotalGoodsTempView)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Entry point that turns the command-line arguments into a DataSetRequest with EnvUtil.convert
   * and runs the whole date range.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest=EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
