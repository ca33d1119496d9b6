/*
 * Builds one day's per-user return-order totals at several organisation levels and returns them
 * keyed for merging with other user data. calc loads the day's return rows for an env and dt into
 * a temporary view. It then runs five grouped queries over that view, and each fills the
 * dimensions it does not group on with -1 or null and tags an org_flag of 1, 2 or 3. convertOrder
 * turns every result row into a key and a UserModel, and the five results are unioned into one
 * RDD.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.{CombineUtil, SQLUtil}
import com.calvatro.horse.spark.dr.model.UserModel
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

/**
  * 用户维度-退货相关数据
  */
object BIUserPartOrderReturn {

  /**
   * The millisecond suffix is fixed once, when the object is initialised, so every calc call in
   * the same JVM reuses this name; createTempView fails on an existing name, so calc must drop the
   * view before it can be called again.
   */
  val orderReturnTempView = "bi_user_order_return_temp_view_" + System.currentTimeMillis()

  /**
   * NVL turns a null merchant_id or store_id into -99, so those rows still group and
   * convertOrder's toString.toLong never sees null; calc substitutes the #env# and #dt#
   * placeholders.
   */
  val order_sql =
    """
      |select company_id,user_id,
      |NVL(merchant_id, -99) as merchant_id,
      |merchant_name,channel_code,channel_name,
      |NVL(store_id, -99) as store_id,
      |store_name,terminal_source,
      |actual_return_amount,
      |return_reason,
      |type as return_type
      |from dwd.dwd_trade_order_return_inc where env='#env#' and dt='#dt#'
    """.stripMargin

  /**
   * Per company and user only; collect_set(...)[0] keeps one distinct value with no defined order,
   * so a user with reasons A and B gets either one.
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
      |count(1) as return_order_num,
      |sum(actual_return_amount) as return_order_amount,
      |collect_set(return_reason)[0] as return_reason,
      |collect_set(return_type)[0] as return_type,
      |1 as org_flag
      |from #orderReturnTempView#
      |group by company_id,user_id
    """.stripMargin

  /**
   * Same as sql1 but split by channel, still org_flag 1.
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
      |count(1) as return_order_num,
      |sum(actual_return_amount) as return_order_amount,
      |collect_set(return_reason)[0] as return_reason,
      |collect_set(return_type)[0] as return_type,
      |1 as org_flag
      |from #orderReturnTempView#
      |group by company_id,user_id,channel_code
    """.stripMargin

  /**
   * Merchant level, org_flag 2; rows whose merchant was null fall into the -99 merchant group.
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
      |count(1) as return_order_num,
      |sum(actual_return_amount) as return_order_amount,
      |collect_set(return_reason)[0] as return_reason,
      |collect_set(return_type)[0] as return_type,
      |2 as org_flag
      |from #orderReturnTempView#
      |group by company_id,user_id,merchant_id
    """.stripMargin

  /**
   * Merchant level split by channel, org_flag 2.
   */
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
      |count(1) as return_order_num,
      |sum(actual_return_amount) as return_order_amount,
      |collect_set(return_reason)[0] as return_reason,
      |collect_set(return_type)[0] as return_type,
      |2 as org_flag
      |from #orderReturnTempView#
      |group by company_id,user_id,merchant_id,channel_code
    """.stripMargin

  /**
   * Store level, org_flag 3; merchant_id is in the group by, so collect_set(merchant_id)[0] is
   * simply that group's merchant.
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
      |count(1) as return_order_num,
      |sum(actual_return_amount) as return_order_amount,
      |collect_set(return_reason)[0] as return_reason,
      |collect_set(return_type)[0] as return_type,
      |3 as org_flag
      |from #orderReturnTempView#
      |group by company_id,user_id,merchant_id,store_id,channel_code
    """.stripMargin

  def calc(spark: SparkSession, env: String, dt: String): RDD[(String, UserModel)] = {
    spark.sql(order_sql.replaceAll("#env#", env).replaceAll("#dt#", dt)).createTempView(orderReturnTempView)

    // Each spark.sql call resolves the view name when it is made, so all five must come before the
    // drop below.
    val rdd1 = spark.sql(sql1.replaceAll("#orderReturnTempView#", orderReturnTempView)).rdd.map(convertOrder)
    val rdd3 = spark.sql(sql3.replaceAll("#orderReturnTempView#", orderReturnTempView)).rdd.map(convertOrder)
    val rdd5 = spark.sql(sql5.replaceAll("#orderReturnTempView#", orderReturnTempView)).rdd.map(convertOrder)
    val rdd7 = spark.sql(sql7.replaceAll("#orderReturnTempView#", orderReturnTempView)).rdd.map(convertOrder)
    val rdd11 = spark.sql(sql11.replaceAll("#orderReturnTempView#", orderReturnTempView)).rdd.map(convertOrder)

    SQLUtil.dropTempTable(spark, orderReturnTempView)

    rdd1.union(rdd3).union(rdd5).union(rdd7).union(rdd11)
  }

  //转换计算结果
  def convertOrder(r: Row): (String, UserModel) = {
    val companyId = r.getAs[Long]("company_id")
    val userId = r.getAs[Long]("user_id")
    // Going through toString accepts the integer literal -1 from some queries and the table column
    // from others, e.g. -1 becomes "-1" and then -1L.
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId: Long = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    // Every query here sets terminal_source to -1.
    val terminalSource = r.getAs[Integer]("terminal_source")
    val orgFlag = r.getAs[Integer]("org_flag")
    // orgFlag and the -1 placeholders make the key differ between levels, e.g. company-only
    // (…,-1,-1,"-1",-1,1) versus merchant 7 (…,7,-1,"-1",-1,2).
    val key = CombineUtil.genKey(companyId, userId, merchantId, storeId, channelCode, terminalSource, orgFlag)

    val merchantName = r.getAs[String]("merchant_name")
    val storeName = r.getAs[String]("store_name")
    val channelName = r.getAs[String]("channel_name")
    val returnOrderNum = r.getAs[Long]("return_order_num")
    // The sum is read as java.math.BigDecimal, so actual_return_amount must come back as a decimal
    // type.
    val returnOrderAmount = r.getAs[java.math.BigDecimal]("return_order_amount")
    val returnReason = r.getAs[String]("return_reason")
    val returnType = r.getAs[Integer]("return_type")
    val userModel = new UserModel(companyId, userId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource, orgFlag)
    userModel.setReturnOrderNum(returnOrderNum)
    userModel.setReturnOrderAmount(returnOrderAmount)
    userModel.setReturnReason(returnReason)
    userModel.setReturnType(returnType)
    (key, userModel)
  }
}
