/*
 * Counts one day's paid orders that contain at least one line item with is_user_first_product=0,
 * and sums their order amounts, per company, merchant, store, channel and terminal source.
 * Qualifying order codes are first reduced to one row each, then joined to the order table for
 * their store details. calc runs the filled query and maps each row to a key and OrderModel pair
 * with only the two order-repeat values set.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.CombineUtil
import com.calvatro.horse.spark.dr.model.OrderModel
import org.apache.spark.sql.SparkSession

object BIOrderPartRepeat {

  /**
   * The inner GROUP BY on company_id and order_code makes an order with three qualifying items
   * count once, not three times as in the item-level query. Because of the left join, an order
   * code with no matching order row ends up in a group whose keys are null, and
   * count(b.order_code) adds 0 for it.
   */
  val orderRepeatSql =
    """
      |select
      |b.company_id, b.merchant_id,
      |collect_set(b.merchant_name)[0] as merchant_name,
      |b.store_id, collect_set(b.store_name)[0] as store_name,
      |b.channel_code, collect_set(b.channel_name)[0] as channel_name,
      |b.terminal_source,
      |count(b.order_code) as order_repeat_num,
      |sum(b.order_amount) as order_repeat_amount
      |from
      |(select
      |  company_id, order_code
      |   from dwd.dwd_trade_order_item_inc
      |  where env='#env#' and dt='#dt#' and is_pay_order = 1 and is_user_first_product=0
      |  group by company_id,order_code) a
      |left join dwd.dwd_trade_order_inc b on b.env='#env#' and b.dt='#dt#' and a.company_id=b.company_id and a.order_code=b.order_code
      |group by b.company_id,b.merchant_id,b.store_id,b.channel_code,b.terminal_source
    """.stripMargin

  def calc(spark: SparkSession, env: String, dt: String) = {
    spark.sql(orderRepeatSql.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd.map(r => {
      val companyId = r.getAs[Long]("company_id")
      val merchantId = r.getAs[Long]("merchant_id")
      val storeId = r.getAs[Long]("store_id")
      val channelCode = r.getAs[String]("channel_code")
      val terminalSource = r.getAs[Integer]("terminal_source")

      val orderRepeatNum = r.getAs[Long]("order_repeat_num")
      val orderRepeatAmount = r.getAs[java.math.BigDecimal]("order_repeat_amount")

      val merchantName = r.getAs[String]("merchant_name")
      val storeName = r.getAs[String]("store_name")
      val channelName = r.getAs[String]("channel_name")

      // Null key columns from unmatched rows come back as 0 from the Long reads, so they still
      // produce a key.
      val key = CombineUtil.genKey(companyId, merchantId, storeId, channelCode, terminalSource)
      val orderModel = new OrderModel(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource)
      orderModel.setOrderRepeatNum(orderRepeatNum)
      orderModel.setOrderRepeatAmount(orderRepeatAmount)
      (key, orderModel)
    })
  }

}
