/*
 * Builds per company, merchant, store, channel and terminal source order totals for one day and
 * environment, covering created, paid, cancelled and new-user orders plus store details. Leaf
 * order rows are joined to store organisation info, then grouped. calc substitutes #env# and #dt#,
 * runs orderSql and turns each row into a key and a fully populated OrderModel pair.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.CombineUtil
import com.calvatro.horse.spark.dr.model.OrderModel
import org.apache.spark.sql.SparkSession

object BIOrderPartOrder {

  /**
   * Every amount is summed only over rows whose flag matches, so with three orders in a group
   * (created and paid for 100, created and paid for 50, created and unpaid with status 9000 for
   * 30) the result is order_num 3, order_amount 180, sale_order_num 2, sale_amount 150,
   * cancel_order_num 1 and cancel_order_amount 30. The b.env filter sits in the ON clause so
   * orders without a matching store row are still kept, and NVL turns their missing staff, area
   * and rent into 0.
   */
  val orderSql =
    """
      | select
      | a.company_id, a.merchant_id,
      | collect_set(a.merchant_name)[0] as merchant_name,
      | a.store_id, collect_set(a.store_name)[0] as store_name,
      | a.channel_code, collect_set(a.channel_name)[0] as channel_name,
      | a.terminal_source as terminal_source,
      | sum(a.is_create_order) as order_num,
      | sum(if(a.is_create_order==1,a.order_amount,0)) as order_amount,
      | sum(a.is_pay_order) as sale_order_num,
      | sum(if(a.is_pay_order==1,a.order_amount,0)) as sale_amount,
      | sum(if(a.is_pay_order==1,a.product_item_num,0)) as sale_mp_num,
      | count(distinct(if(a.is_pay_order==1,a.user_id,null))) as pay_user_num,
      | sum(if(a.is_create_order==1 and a.is_pay_order!=1 and a.order_status==9000,1,0)) as cancel_order_num,
      | sum(if(a.is_create_order==1 and a.is_pay_order!=1 and a.order_status==9000,a.order_amount,0)) as cancel_order_amount,
      | sum(a.is_new_user_order) as new_user_pay_order_num,
      | sum(if(a.is_new_user_order==1,a.order_amount,0)) as new_sale_user_sale_order_amount,
      | NVL(sum(a.order_item_num),0) as order_item_num,
      | NVL(max(b.staff_nums),0) as staff_nums,
      | NVL(max(b.business_area),0) as business_area,
      | NVL(max(b.rent),0) as rent
      | from dwd.dwd_trade_order_inc a
      | left join ods.ods_ouser_store_org_info b on  b.env='#env#' and a.company_id=b.company_id and a.merchant_id=b.merchant_id and a.store_id=b.org_id
      | where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1
      | group by a.company_id,a.merchant_id,a.store_id,a.channel_code,terminal_source
    """.stripMargin

  def calc(spark: SparkSession, env: String, dt: String) = {
    // The aggregate columns are read with the types Spark gives them: counts and flag sums as
    // Long, money columns as java.math.BigDecimal.
    spark.sql(orderSql.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd.map(r => {
      val companyId = r.getAs[Long]("company_id")
      val merchantId = r.getAs[Long]("merchant_id")
      val storeId = r.getAs[Long]("store_id")
      val channelCode = r.getAs[String]("channel_code")
      val terminalSource = r.getAs[Integer]("terminal_source")

      val orderNum = r.getAs[Long]("order_num")
      val orderAmount = r.getAs[java.math.BigDecimal]("order_amount")
      val saleOrderNum = r.getAs[Long]("sale_order_num")
      val saleAmount = r.getAs[java.math.BigDecimal]("sale_amount")
      val saleMpNum = r.getAs[Long]("sale_mp_num")
      val cancelOrderNum = r.getAs[Long]("cancel_order_num")
      val cancelOrderAmount = r.getAs[java.math.BigDecimal]("cancel_order_amount")
      val newUserPayOrderNum = r.getAs[Long]("new_user_pay_order_num")
      val newSaleUserSaleOrderAmount = r.getAs[java.math.BigDecimal]("new_sale_user_sale_order_amount")
      val orderItemNum = r.getAs[Long]("order_item_num")

      val merchantName = r.getAs[String]("merchant_name")
      val storeName = r.getAs[String]("store_name")
      val channelName = r.getAs[String]("channel_name")

      // staff_nums is read as a boxed Integer while area and rent are read as BigDecimal, so the
      // source columns must carry those types.
      val staffNums =  r.getAs[Integer]("staff_nums")
      val businessArea =  r.getAs[java.math.BigDecimal]("business_area")
      val rent =  r.getAs[java.math.BigDecimal]("rent")

      val key = CombineUtil.genKey(companyId, merchantId, storeId, channelCode, terminalSource)
      // The constructor is positional, so the argument order must follow OrderModel's parameter
      // list exactly. The nulls fill positions that this query does not compute.
      val orderModel = new OrderModel(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource,
        orderNum, orderAmount, saleOrderNum, saleAmount, saleMpNum,
        null, null,
        cancelOrderNum, cancelOrderAmount,
        newUserPayOrderNum, newSaleUserSaleOrderAmount, orderItemNum, null, null,staffNums,businessArea,rent)
      (key, orderModel)
    })
  }

}
