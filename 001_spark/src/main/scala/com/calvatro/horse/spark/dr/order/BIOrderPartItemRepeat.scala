/*
 * Totals one day's paid order line items flagged is_user_first_product=0 for one environment,
 * grouped by company, merchant, store, channel and terminal source. calc fills the placeholders,
 * runs the query through Spark SQL and maps each result row to a key and OrderModel pair. Only the
 * three item-repeat counters are set on the model.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.CombineUtil
import com.calvatro.horse.spark.dr.model.OrderModel
import org.apache.spark.sql.SparkSession

object BIOrderPartItemRepeat {

  /**
   * count(1) counts line items, not orders, so an order with two qualifying items adds 2 here.
   * collect_set(...)[0] keeps one name per group, and when a group holds several distinct names
   * any one of them may come back.
   */
  val orderItemRepeatSql =
    """
      |select
      |company_id, merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |store_id, collect_set(store_name)[0] as store_name,
      |channel_code, collect_set(channel_name)[0] as channel_name,
      |terminal_source,
      |count(1) as order_item_repeat_num,
      |sum(product_item_amount) as order_item_repeat_amount,
      |sum(product_item_num) as order_item_repeat_mp_num
      |from dwd.dwd_trade_order_item_inc
      |where env='#env#' and dt='#dt#' and is_pay_order = 1 and is_user_first_product=0
      |group by company_id,merchant_id,store_id,channel_code,terminal_source
    """.stripMargin

  def calc(spark: SparkSession, env: String, dt: String) = {
    // Both placeholders are replaced before the query runs; env and dt are pasted into the SQL
    // text as they are.
    spark.sql(orderItemRepeatSql.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd.map(r => {
      val companyId = r.getAs[Long]("company_id")
      val merchantId = r.getAs[Long]("merchant_id")
      val storeId = r.getAs[Long]("store_id")
      val channelCode = r.getAs[String]("channel_code")
      val terminalSource = r.getAs[Integer]("terminal_source")

      val orderItemRepeatNum = r.getAs[Long]("order_item_repeat_num")
      val orderItemRepeatAmount = r.getAs[java.math.BigDecimal]("order_item_repeat_amount")
      val orderItemRepeatMpNum = r.getAs[Long]("order_item_repeat_mp_num")

      val merchantName = r.getAs[String]("merchant_name")
      val storeName = r.getAs[String]("store_name")
      val channelName = r.getAs[String]("channel_name")
      // The key is built from the same five columns as the GROUP BY, so each key occurs once in
      // this result.
      val key = CombineUtil.genKey(companyId, merchantId, storeId, channelCode, terminalSource)
      val orderModel = new OrderModel(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource)
      orderModel.setOrderItemRepeatNum(orderItemRepeatNum)
      orderModel.setOrderItemRepeatAmount(orderItemRepeatAmount)
      orderModel.setOrderItemRepeatMpNum(orderItemRepeatMpNum)
      (key, orderModel)
    })
  }

}
