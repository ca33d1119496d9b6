/*
 * Builds per-user purchase aggregates for one env and dt from the order item table. It registers a
 * temporary view of that day's rows and runs five grouping queries over it, each at a different
 * level of merchant, store and channel detail. Every result row becomes a key plus a UserModel
 * through convertOrderItem, and the five RDDs are unioned into one. The view name carries a
 * timestamp and is dropped once all five queries are planned.
 */
package com.calvatro.horse.spark.dr.user

import java.math.BigDecimal

import com.calvatro.horse.spark.common.{CombineUtil, SQLUtil}
import com.calvatro.horse.spark.dr.model.UserModel
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}


//b端用户分析主题
object BIUserPartOrderItem {

  //订单商品明细临时表
  val orderItemTempView = "bi_user_order_item_temp_view_" + System.currentTimeMillis()

  /**
   * NVL turns null merchant or store ids into -99, so such rows group together and
   * convertOrderItem never calls toString on a null; -99 stays distinct from the -1 placeholder
   * that the rollups use.
   */
  val order_item_sql =
    """
      |select company_id,user_id,
      |NVL(merchant_id, -99) as merchant_id,
      |merchant_name,channel_code,channel_name,
      |NVL(store_id, -99) as store_id,
      |store_name,terminal_source,
      |is_pay_order,
      |product_item_num,
      |purchase_total_amount
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt='#dt#'
    """.stripMargin

  /**
   * Coarsest level, one row per company and user. Unused dimensions get -1, '-1' or null. Unpaid
   * items still form a group but add 0 to both sums.
   */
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
      |sum(if(is_pay_order==1,product_item_num,0)) as sale_mp_num,
      |sum(if(is_pay_order==1,purchase_total_amount,0)) as purchase_total_amount,
      |1 as org_flag
      |from #orderItemTempView#
      |group by company_id,user_id
    """.stripMargin

  /**
   * collect_set(...)[0] takes one name from the distinct names in the group; if a channel code has
   * several names, which one is returned is not fixed.
   */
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
      |sum(if(is_pay_order==1,product_item_num,0)) as sale_mp_num,
      |sum(if(is_pay_order==1,purchase_total_amount,0)) as purchase_total_amount,
      |1 as org_flag
      |from #orderItemTempView#
      |group by company_id,user_id,channel_code
    """.stripMargin

  /**
   * Same company and user split per merchant; org_flag 2 marks merchant-level rows, and channel
   * stays '-1'.
   */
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
      |sum(if(is_pay_order==1,product_item_num,0)) as sale_mp_num,
      |sum(if(is_pay_order==1,purchase_total_amount,0)) as purchase_total_amount,
      |2 as org_flag
      |from #orderItemTempView#
      |group by company_id,user_id,merchant_id
    """.stripMargin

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
      |sum(if(is_pay_order==1,product_item_num,0)) as sale_mp_num,
      |sum(if(is_pay_order==1,purchase_total_amount,0)) as purchase_total_amount,
      |2 as org_flag
      |from #orderItemTempView#
      |group by company_id,user_id,merchant_id,channel_code
    """.stripMargin

  /**
   * merchant_id is a grouping column here, so collect_set(merchant_id)[0] is just that group's id;
   * org_flag 3 marks store-level rows.
   */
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
      |sum(if(is_pay_order==1,product_item_num,0)) as sale_mp_num,
      |sum(if(is_pay_order==1,purchase_total_amount,0)) as purchase_total_amount,
      |3 as org_flag
      |from #orderItemTempView#
      |group by company_id,user_id,merchant_id,store_id,channel_code
    """.stripMargin

  def calc(spark: SparkSession, env: String, dt: String): RDD[(String, UserModel)] = {
    //订单商品明细
    spark.sql(order_item_sql.replaceAll("#env#", env).replaceAll("#dt#", dt)).createTempView(orderItemTempView)

    // Each query is planned against the temp view now, which is why the view can be dropped before
    // the RDDs are computed.
    val rdd1 = spark.sql(sql1.replaceAll("#orderItemTempView#", orderItemTempView)).rdd.map(convertOrderItem(_))
    val rdd3 = spark.sql(sql3.replaceAll("#orderItemTempView#", orderItemTempView)).rdd.map(convertOrderItem(_))
    val rdd5 = spark.sql(sql5.replaceAll("#orderItemTempView#", orderItemTempView)).rdd.map(convertOrderItem(_))
    val rdd7 = spark.sql(sql7.replaceAll("#orderItemTempView#", orderItemTempView)).rdd.map(convertOrderItem(_))
    val rdd11 = spark.sql(sql11.replaceAll("#orderItemTempView#", orderItemTempView)).rdd.map(convertOrderItem(_))

    SQLUtil.dropTempTable(spark, orderItemTempView)

    // Union keeps duplicates. A user whose paid items all sit in merchant 5, store 9 and channel
    // 'A' yields five rows with different keys.
    rdd1.union(rdd3).union(rdd5).union(rdd7).union(rdd11)
  }

  def convertOrderItem(r: Row): Tuple2[String, UserModel] = {
    val companyId = r.getAs[Long]("company_id")
    val userId = r.getAs[Long]("user_id")
    // merchant_id is an int literal -1 in two queries and a column value in the others;
    // toString.toLong reads both as Long, where getAs[Long] could fail on an Integer.
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    // Every query emits the int literal -1 here, so it is read as a boxed Integer.
    val terminalSource = r.getAs[Integer]("terminal_source")
    val orgFlag = r.getAs[Integer]("org_flag")

    // All seven dimensions go into the key, so sql1 (channel '-1') and sql3 (real channel) stay
    // apart even though both use org_flag 1.
    val key = CombineUtil.genKey(companyId, userId, merchantId, storeId, channelCode, terminalSource, orgFlag)

    val saleMpNum = r.getAs[Long]("sale_mp_num")
    val purchaseTotalAmount = r.getAs[BigDecimal]("purchase_total_amount")

    val merchantName = r.getAs[String]("merchant_name")
    val storeName = r.getAs[String]("store_name")
    val channelName = r.getAs[String]("channel_name")

    val userModel = new UserModel(companyId, userId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource, orgFlag)

    userModel.setSaleMpNum(saleMpNum)
    userModel.setPurchaseTotalAmount(purchaseTotalAmount)

    (key, userModel)
  }

}
