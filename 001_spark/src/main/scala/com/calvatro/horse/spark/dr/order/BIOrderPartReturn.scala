/*
 * Counts one day's return records with return_status 4099 and is_completion_order 1, and sums
 * their actual_return_amount, per company, merchant, store, channel and terminal source. calc
 * fills the env and dt placeholders, runs the query and maps each row to a key and an OrderModel
 * pair. Only the return count and return amount are set on the model.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.CombineUtil
import com.calvatro.horse.spark.dr.model.OrderModel
import org.apache.spark.sql.SparkSession

object BIOrderPartReturn {

  /**
   * count(1) counts return rows, so several returns against one order each add 1. The first line
   * has no margin bar, and stripMargin leaves it unchanged.
   */
  val returnSql =
    """select company_id,merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |store_id,collect_set(store_name)[0] as store_name,
      |channel_code,collect_set(channel_name)[0] as channel_name,
      |terminal_source,
      |count(1) as return_order_num,
      |sum(actual_return_amount) as return_order_amount
      |from dwd.dwd_trade_order_return_inc
      |where env='#env#' and dt='#dt#' and return_status=4099 and is_completion_order = 1
      |group by company_id,merchant_id,store_id,channel_code,terminal_source
    """.stripMargin

  def calc(spark: SparkSession, env: String, dt: String) = {
    spark.sql(returnSql.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd.map(r => {
      val companyId = r.getAs[Long]("company_id")
      val merchantId = r.getAs[Long]("merchant_id")
      val storeId = r.getAs[Long]("store_id")
      val channelCode = r.getAs[String]("channel_code")
      val terminalSource = r.getAs[Integer]("terminal_source")

      val returnOrderNum = r.getAs[Long]("return_order_num")
      val returnOrderAmount = r.getAs[java.math.BigDecimal]("return_order_amount")

      val merchantName = r.getAs[String]("merchant_name")
      val storeName = r.getAs[String]("store_name")
      val channelName = r.getAs[String]("channel_name")

      // The key uses the same five columns as the GROUP BY, so each key appears once in this
      // result.
      val key = CombineUtil.genKey(companyId, merchantId, storeId, channelCode,terminalSource)
      val orderModel = new OrderModel(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource)
      orderModel.setReturnOrderNum(returnOrderNum)
      orderModel.setReturnOrderAmount(returnOrderAmount)
      (key, orderModel)
    })
  }

}
