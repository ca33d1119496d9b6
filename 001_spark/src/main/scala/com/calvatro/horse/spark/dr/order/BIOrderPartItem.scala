/*
 * Computes the item-purchase part of the daily order summary for one environment and day. It sums
 * purchase_total_amount of paid order items per company, merchant, store, channel and terminal
 * source. Each result row is returned as a key paired with an OrderModel that holds only the
 * identity fields and that total.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.CombineUtil
import com.calvatro.horse.spark.dr.model.OrderModel
import org.apache.spark.sql.SparkSession

object BIOrderPartItem {

  def calc(spark: SparkSession, env: String, dt: String) = {

    spark.sql(orderItemRepeatSql.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd.map { r =>
      val companyId = r.getAs[Long]("company_id")
      val merchantId = r.getAs[Long]("merchant_id")
      val storeId = r.getAs[Long]("store_id")
      val channelCode = r.getAs[String]("channel_code")
      // terminal_source is read as java.lang.Integer rather than Int, so a null value can pass
      // into the key and the model.
      val terminalSource = r.getAs[java.lang.Integer]("terminal_source")
      val purchaseTotalAmount = r.getAs[java.math.BigDecimal]("purchase_total_amount")
      val merchantName = r.getAs[String]("merchant_name")
      val storeName = r.getAs[String]("store_name")
      val channelName = r.getAs[String]("channel_name")
      // The key is built from the same five fields as the SQL group by, so this part yields one
      // row for each combination of them, ready to merge with other parts' records.
      val key = CombineUtil.genKey(companyId, merchantId, storeId, channelCode, terminalSource)
    val orderModel = new OrderModel(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource)
      orderModel.setPurchaseTotalAmount(purchaseTotalAmount)
      (key, orderModel)

    }

  }

  /**
   * Only paid items (is_pay_order = 1) are counted; collect_set(...)[0] takes one of the distinct
   * names seen in each group.
   */
  val orderItemRepeatSql =
    """
      |select
      |company_id,merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |store_id, collect_set(store_name)[0] as store_name,
      |channel_code, collect_set(channel_name)[0] as channel_name,
      |terminal_source,
      |sum(purchase_total_amount) as purchase_total_amount
      |from dwd.dwd_trade_order_item_inc
      |where env='#env#' and dt='#dt#' and is_pay_order = 1
      |group by company_id,merchant_id,store_id,channel_code,terminal_source
    """.stripMargin

}
