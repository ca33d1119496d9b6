/*
 * Computes per-user order statistics for one env and dt at five levels: company over all channels,
 * company per channel, merchant over all channels, merchant per channel, and store per channel.
 * The flow runs from calc to order_sql, which is registered as a temp view. Five aggregate queries
 * read that view, and convertOrder turns each result row into a (key, UserModel) pair. Levels
 * where a dimension is rolled up write -1 for it, and org_flag marks the level as 1, 2 or 3. The
 * temp view must exist while each query is built, so calc registers it first and drops it only
 * after all five spark.sql calls.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.{CombineUtil, SQLUtil}
import com.calvatro.horse.spark.dr.model.UserModel
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

object BIUserPartOrder {

  /**
   * The timestamp suffix is fixed once when the object is initialised. calc drops the view at the
   * end, because createTempView would throw on a second call if the name still existed.
   */
  val orderTempView = "bi_user_order_temp_view_" + System.currentTimeMillis()

  /**
   * Reads item rows from t, so order_amount is summed per item. A null merchant_id or store_id
   * becomes -99, which stays apart from the -1 used for rolled-up levels. A paid order with
   * payment type 2 or 7 takes its create_time, any other paid order takes its confirm date, and an
   * unpaid order gets null. The five queries below use count(distinct order_code) so that an order
   * with items 10 and 5 counts once in order_num but adds 15 to order_amount. collect_set(...)[0]
   * keeps an arbitrary one of the distinct names in the group.
   */
  val order_sql =
    """
      |select t.company_id,t.user_id,
      |NVL(t.merchant_id, -99) as merchant_id,
      |t.merchant_name,t.channel_code,t.channel_name,
      |NVL(t.store_id, -99) as store_id,
      |t.store_name,t.terminal_source,t.order_code,
      |t.is_create_order,
      |t.is_pay_order,
      |t.product_item_amount order_amount,
      |if(t1.is_pay_order==1,
      |   if(t1.order_payment_type IN (2,7),t1.create_time,t1.order_payment_confirm_date),
      |   null) as order_payment_confirm_date
      |from dwd.dwd_trade_order_item_inc t
      |join dwd.dwd_trade_order_inc t1 on t1.env=t.env and t1.dt = t.dt and t1.order_code = t.order_code and t1.env = '#env#' and t1.dt = '#dt#'
      |where t.env='#env#' and t.dt='#dt#'
    """.stripMargin

  /**
    * 全渠道 = -1 全商家、全店铺[公司/-1/-1/全渠道]
    * order_num  订单量  ---下单量
    * order_amount  订单金额  ---下单额
    * sale_order_num  销售订单量  ---支付订单量
    * sale_amount  销售金额  ---支付金额
    *
    */
  //组织 公司 (全渠道合计)
  //全渠道 = -1 全商家、全店铺[公司/-1/-1/全渠道]
  val sql1 =
    """
      |select
      |company_id,
      |user_id,
      |-1 as merchant_id,
      |null as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(distinct if(is_create_order==1,order_code,null)) as order_num,
      |sum(if(is_create_order==1,order_amount,0)) as order_amount,
      |count(distinct if(is_pay_order==1,order_code,null)) as sale_order_num,
      |sum(if(is_pay_order==1,order_amount,0)) as sale_amount,
      |max(order_payment_confirm_date) as order_payment_confirm_date,
      |1 as org_flag
      |from #orderTempView#
      |group by company_id,user_id
    """.stripMargin

  //组织 公司 (分渠道)
  //分渠道 = -1 全商家、全店铺[公司/-1/-1/分渠道]
  val sql3 =
    """
      |select
      |company_id,
      |user_id,
      |-1 as merchant_id,
      |null as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(distinct if(is_create_order==1,order_code,null)) as order_num,
      |sum(if(is_create_order==1,order_amount,0)) as order_amount,
      |count(distinct if(is_pay_order==1,order_code,null)) as sale_order_num,
      |sum(if(is_pay_order==1,order_amount,0)) as sale_amount,
      |max(order_payment_confirm_date) as order_payment_confirm_date,
      |1 as org_flag
      |from #orderTempView#
      |group by company_id,user_id,channel_code
    """.stripMargin

  //组织 商家(全渠道合计)
  //全渠道=-1: 分商家, 全店铺 [公司/商家/-1/全渠道]
  val sql5 =
    """
      |select
      |company_id,
      |user_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(distinct if(is_create_order==1,order_code,null)) as order_num,
      |sum(if(is_create_order==1,order_amount,0)) as order_amount,
      |count(distinct if(is_pay_order==1,order_code,null)) as sale_order_num,
      |sum(if(is_pay_order==1,order_amount,0)) as sale_amount,
      |max(order_payment_confirm_date) as order_payment_confirm_date,
      |2 as org_flag
      |from #orderTempView#
      |group by company_id,user_id,merchant_id
    """.stripMargin

  // 组织 商家(分渠道)
  // 分渠道: 分商家, 全店铺 [公司/商家/-1/分渠道]
  val sql7 =
    """
      |select
      |company_id,
      |user_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(distinct if(is_create_order==1,order_code,null)) as order_num,
      |sum(if(is_create_order==1,order_amount,0)) as order_amount,
      |count(distinct if(is_pay_order==1,order_code,null)) as sale_order_num,
      |sum(if(is_pay_order==1,order_amount,0)) as sale_amount,
      |max(order_payment_confirm_date) as order_payment_confirm_date,
      |2 as org_flag
      |from #orderTempView#
      |group by company_id,user_id,merchant_id,channel_code
    """.stripMargin

  // 组织 店铺
  // 分渠道: 分商家、分店铺 [公司/商家/店铺/分渠道]
  val sql11 =
    """
      |select
      |company_id,
      |user_id,
      |collect_set(merchant_id)[0] as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |-1 as terminal_source,
      |count(distinct if(is_create_order==1,order_code,null)) as order_num,
      |sum(if(is_create_order==1,order_amount,0)) as order_amount,
      |count(distinct if(is_pay_order==1,order_code,null)) as sale_order_num,
      |sum(if(is_pay_order==1,order_amount,0)) as sale_amount,
      |max(order_payment_confirm_date) as order_payment_confirm_date,
      |3 as org_flag
      |from #orderTempView#
      |group by company_id,user_id,merchant_id,store_id,channel_code
    """.stripMargin

  def calc(spark:SparkSession,env:String,dt:String):RDD[(String,UserModel)] = {

    // The #env# and #dt# placeholders are replaced by plain text substitution, once in each of the
    // two places they appear.
    spark.sql(order_sql.replaceAll("#env#",env).replaceAll("#dt#",dt))
      .createTempView(orderTempView)

    // Each query is analysed here, while the view still exists, and its rows are mapped into keyed
    // models.
    val rdd1 = spark.sql(sql1.replaceAll("#orderTempView#",orderTempView)).rdd.map(convertOrder(_))
    val rdd3 = spark.sql(sql3.replaceAll("#orderTempView#",orderTempView)).rdd.map(convertOrder(_))

    val rdd5 = spark.sql(sql5.replaceAll("#orderTempView#",orderTempView)).rdd.map(convertOrder(_))
    val rdd7 = spark.sql(sql7.replaceAll("#orderTempView#",orderTempView)).rdd.map(convertOrder(_))

    val rdd11 = spark.sql(sql11.replaceAll("#orderTempView#",orderTempView)).rdd.map(convertOrder(_))

    // Runs after all five queries are built, so none of them has to look up the view name later.
    SQLUtil.dropTempTable(spark,orderTempView)

    // A plain union with no de-duplication. Rows from different levels differ in org_flag or in
    // their -1 placeholders.
    rdd1.union(rdd3).union(rdd5).union(rdd7).union(rdd11)
  }


  /**
   * Expects every column that the five queries select, with org_flag and terminal_source as
   * Integer. Every query sets terminal_source to -1.
   */
  def convertOrder(r:Row) :Tuple2[String,UserModel] ={

    val companyId = r.getAs[Long]("company_id")
    val userId = r.getAs[Long]("user_id")
    // The column is the literal -1 at company level and the merchant_id column elsewhere, so the
    // value is converted through its string to a Long either way.
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    // Same conversion as merchant_id, because store_id is the literal -1 at the first four levels.
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    val terminalSource = r.getAs[Integer]("terminal_source")
    val orgFlag = r.getAs[Integer]("org_flag")

    // All seven dimension values, org_flag included, go into the key, so the same user at
    // different levels or channels gets separate entries.
    val key = CombineUtil.genKey(companyId,userId,merchantId,storeId,channelCode,terminalSource,orgFlag)

    val orderNum = r.getAs[Long]("order_num")
    // sum yields a decimal, so it is read as java.math.BigDecimal.
    val orderAmount = r.getAs[java.math.BigDecimal]("order_amount")
    val saleOrderNum = r.getAs[Long]("sale_order_num")
    val saleAmount = r.getAs[java.math.BigDecimal]("sale_amount")

    val merchantName = r.getAs[String]("merchant_name")
    val storeName = r.getAs[String]("store_name")
    val channelName = r.getAs[String]("channel_name")
    // This is null when the group has no paid order. Otherwise it is the max of the payment dates.
    val orderPaymentConfirmDate = r.getAs[String]("order_payment_confirm_date")

    // Names are null at any level that writes null for them, for example merchant_name and
    // store_name at company level.
    val userModel = new UserModel(companyId,userId,merchantId,merchantName,storeId,storeName,channelCode,channelName,terminalSource,orgFlag)
    userModel.setOrderNum(orderNum)
    userModel.setOrderAmount(orderAmount)
    userModel.setSaleOrderNum(saleOrderNum)
    userModel.setSaleAmount(saleAmount)
    userModel.setLastPayTime(orderPaymentConfirmDate)

    (key,userModel)
  }


}
