/*
 * Computes one day's distinct ordering and paying user counts, plus new-user counts and amounts,
 * for twelve combinations of dimensions and returns them keyed for merging. The twelve
 * combinations are company, merchant and store, each alone or crossed with channel, terminal
 * source or both. calc fills order_sql with env and dt, registers the result as a temporary view,
 * and runs each grouping query against that view. Each result row goes through convertOrder to
 * become a key and a UserDistinctModel. A rolled-up dimension is written as -1 ('-1' for
 * channel_code), and org_flag marks the tier: 1 for company, 2 for merchant, 3 for store.
 */
package com.calvatro.horse.spark.dr.user

import java.math.BigDecimal

import com.calvatro.horse.spark.common.{CombineUtil, SQLUtil}
import com.calvatro.horse.spark.dr.model.UserDistinctModel
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

/**
 * Shared by every query: the SQL strings below stay fixed and only their #env#, #dt# and
 * #orderTempView# placeholders change per call to calc.
 */
object BIUserDistinctPartOrder {

  /**
   * The suffix is taken once, when the object is first initialised, so every query in calc points
   * at the same view name. Repeated calc calls in one JVM reuse that name, which works only
   * because calc drops the view before returning.
   */
  val orderTempView = "bi_user_distinct_order_temp_view_" + System.currentTimeMillis();

  /**
   * Day's order rows for one env and dt, with null merchant_id or store_id turned into -1 so the
   * merchant and store queries can drop them with "!= -1". Each left join against the
   * first-pay-order table becomes a 0/1 flag that is 1 only when this order's code equals the
   * user's first order code for one scope. t1 (data_type 2) matches on company, channel and user;
   * t3 (3) on company, merchant and user; t4 (4) on company, channel, merchant, store and user; t5
   * (5) on company, channel, merchant and user. Null never compares equal in these joins, so an
   * order with a null merchant_id never gets the merchant flags.
   */
  val order_sql =
    """
      |select t.company_id,
      |NVL(t.merchant_id, -1) as merchant_id,
      |t.merchant_name,t.channel_code,t.channel_name,
      |NVL(t.store_id, -1) as store_id,
      |t.store_name,t.terminal_source,t.user_id,t.is_create_order,t.is_pay_order,
      |t.is_new_user_order,
			|if(t1.user_id is not null,1,0) as is_new_user_channel_order,
			|if(t3.user_id is not null,1,0) as is_new_user_merchant_order,
			|if(t4.user_id is not null,1,0) as is_new_user_store_order,
			|if(t5.user_id is not null,1,0) as is_new_user_channel_merchant_order,
      |t.order_amount
			|
      |from dwd.dwd_trade_order_inc t
      |left join dwd.dwd_trade_user_first_pay_order_inc t1 on t1.env = '#env#' and t1.dt = '#dt#'
      |       and t.company_id = t1.company_id and t.channel_code = t1.channel_code and t.user_id = t1.user_id and t.order_code = t1.first_order_code and t1.data_type = 2
			|left join dwd.dwd_trade_user_first_pay_order_inc t3 on t3.env = '#env#' and t3.dt = '#dt#'
      |       and t.company_id = t3.company_id and t.merchant_id = t3.merchant_id and t.user_id = t3.user_id and t.order_code = t3.first_order_code and t3.data_type = 3
			|left join dwd.dwd_trade_user_first_pay_order_inc t4 on t4.env = '#env#' and t4.dt = '#dt#'
      |       and t.company_id = t4.company_id and t.channel_code = t4.channel_code and t.merchant_id = t4.merchant_id and t.store_id = t4.store_id and t.user_id = t4.user_id and t.order_code = t4.first_order_code and t4.data_type = 4
			|left join dwd.dwd_trade_user_first_pay_order_inc t5 on t5.env = '#env#' and t5.dt = '#dt#'
      |       and t.company_id = t5.company_id and t.channel_code = t5.channel_code and t.merchant_id = t5.merchant_id and t.user_id = t5.user_id and t.order_code = t5.first_order_code and t5.data_type = 5
      |where t.env='#env#' and t.dt='#dt#'
    """.stripMargin



  //按照company_id 维度统计，包含渠道及终端的所有订单/用户信息
  val sql1 =
    """
      |select
      |company_id,
      |-1 as merchant_id,
      |null as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |1 as org_flag,
      |count(distinct(if(is_new_user_order==1,user_id,null))) as new_sale_user_num,
      |sum(if(is_new_user_order==1,order_amount,0)) as new_sale_user_sale_amount
      |from #orderTempView#
      |group by company_id
    """.stripMargin

  //按照company_id->terminal_source 维度统计，包含各终端所有订单/用户信息
  val sql2 =
    """
      |select
      |company_id,
      |-1 as merchant_id,
      |null as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as store_id,
      |null as store_name,
      |terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |1 as org_flag,
      |sum(0) as new_sale_user_num,
      |0 as new_sale_user_sale_amount
      |from #orderTempView#
      |group by company_id,terminal_source
    """.stripMargin

  //按照company_id->channel_code 维度统计，包含不同渠道下所有订单/用户信息
  val sql3 =
    """
      |select
      |company_id,
      |-1 as merchant_id,
      |null as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |1 as org_flag,
      |count(distinct(if(is_new_user_channel_order==1,user_id,null))) as new_sale_user_num,
      |sum(if(is_new_user_channel_order==1,order_amount,0)) as new_sale_user_sale_amount
      |from #orderTempView#
      |group by company_id,channel_code
    """.stripMargin

  //按照company_id->channel_code->terminal_source 维度统计，包含不同渠道下的各终端订单/用户信息
  val sql4 =
    """
      |select
      |company_id,
      |-1 as merchant_id,
      |null as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as store_id,
      |null as store_name,
      |terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |1 as org_flag,
      |sum(0) as new_sale_user_num,
      |0 as new_sale_user_sale_amount
      |from #orderTempView#
      |group by company_id,channel_code,terminal_source
    """.stripMargin

  //按照company_id->merchant_id 维度统计，包含店铺下所有订单/用户信息
  val sql5 =
    """
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |2 as org_flag,
			|count(distinct(if(is_new_user_merchant_order==1,user_id,null))) as new_sale_user_num,
      |sum(if(is_new_user_merchant_order==1,order_amount,0)) as new_sale_user_sale_amount
      |from #orderTempView# where merchant_id != -1
      |group by company_id,merchant_id
    """.stripMargin

  //按照company_id->merchant_id->terminal_source 维度统计，包含店铺下各终端订单/用户信息
  val sql6 =
    """
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as store_id,
      |null as store_name,
      |terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |2 as org_flag,
      |sum(0) as new_sale_user_num,
      |0 as new_sale_user_sale_amount
      |from #orderTempView# where merchant_id != -1
      |group by company_id,merchant_id,terminal_source
    """.stripMargin

  //按照company_id->merchant_id->channel_code 维度统计，包含在店铺和渠道下所有订单/用户的信息
  val sql7 =
    """
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |2 as org_flag,
			|count(distinct(if(is_new_user_channel_merchant_order==1,user_id,null))) as new_sale_user_num,
      |sum(if(is_new_user_channel_merchant_order==1,order_amount,0)) as new_sale_user_sale_amount
      |from #orderTempView# where merchant_id != -1
      |group by company_id,merchant_id,channel_code
    """.stripMargin

  //按照company_id->merchant_id->channel_code->terminal_source 维度统计，包含在店铺和渠道下各终端订单/用户的信息
  val sql8 =
    """
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as store_id,
      |null as store_name,
      |terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |2 as org_flag,
      |sum(0) as new_sale_user_num,
      |0 as new_sale_user_sale_amount
      |from #orderTempView# where merchant_id != -1
      |group by company_id,merchant_id,channel_code,terminal_source
    """.stripMargin

  //按照company_id->store_id 维度统计,包含门店下所有订单/用户信息
  val sql9 =
    """
      |select
      |company_id,
      |collect_set(merchant_id)[0] as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |-1 as terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |3 as org_flag,
			|count(distinct(if(is_new_user_store_order==1,user_id,null))) as new_sale_user_num,
      |sum(if(is_new_user_store_order==1,order_amount,0)) as new_sale_user_sale_amount
      |from #orderTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,store_id
    """.stripMargin

  //按照company_id->store_id->terminal_source维度统计，包含门店下各终端订单/用户信息
  val sql10 =
    """
      |select
      |company_id,
      |collect_set(merchant_id)[0] as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |3 as org_flag,
      |sum(0) as new_sale_user_num,
      |0 as new_sale_user_sale_amount
      |from #orderTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,store_id,terminal_source
    """.stripMargin

  //按照company_id->store_id->channel_code维度统计，包含门店渠道下所有订单/用户信息
  val sql11 =
    """
      |select
      |company_id,
      |collect_set(merchant_id)[0] as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |-1 as terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |3 as org_flag,
			|count(distinct(if(is_new_user_store_order==1,user_id,null))) as new_sale_user_num,
      |sum(if(is_new_user_store_order==1,order_amount,0)) as new_sale_user_sale_amount
      |from #orderTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,store_id,channel_code
    """.stripMargin

  //按照company_id->store_id->channel_code->terminal_source维度统计，包含门店渠道各终端订单/用户信息
  val sql12 =
    """
      |select
      |company_id,
      |collect_set(merchant_id)[0] as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |terminal_source,
      |count(distinct(if(is_create_order==1,user_id,null))) as order_user_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
      |3 as org_flag,
      |sum(0) as new_sale_user_num,
      |0 as new_sale_user_sale_amount
      |from #orderTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,store_id,channel_code,terminal_source
    """.stripMargin

  /**
   * Returns the union of all twelve levels as (key, model) pairs in three partitions; nothing runs
   * until the caller acts on the RDD.
   */
  def calc(spark: SparkSession, env: String, dt: String):RDD[(String, UserDistinctModel)] = {

    // createTempView fails if a view of this name already exists in the session, so this must stay
    // paired with the drop further down.
    spark.sql(order_sql.replaceAll("#env#", env).replaceAll("#dt#", dt)).createTempView(orderTempView)

    // Company total across every channel and terminal, with new users taken from the order table's
    // own is_new_user_order flag. The view is not cached, so each of these queries recomputes
    // order_sql and its four joins when it executes.
    val rdd1 = spark.sql(sql1.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    // The queries split by terminal_source fill new_sale_user_num with sum(0) and the amount with
    // 0, so new-user figures appear only at the levels without the terminal split.
    val rdd2 = spark.sql(sql2.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    // Channel level, where new users are those whose first order in that company and channel is
    // this order (flag from t1).
    val rdd3 = spark.sql(sql3.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    val rdd4 = spark.sql(sql4.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    // Merchant tier uses org_flag 2 and the t3 flag, and skips orders whose merchant_id became -1.
    val rdd5 = spark.sql(sql5.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    val rdd6 = spark.sql(sql6.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    val rdd7 = spark.sql(sql7.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    val rdd8 = spark.sql(sql8.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    // Store tier groups by store_id alone, so merchant_id and the names are taken from
    // collect_set(...)[0]; both merchant_id and store_id must differ from -1.
    val rdd9 = spark.sql(sql9.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    val rdd10 = spark.sql(sql10.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    // Store-by-channel still counts new users with the store flag from t4, as its SQL does.
    val rdd11 = spark.sql(sql11.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))
    val rdd12 = spark.sql(sql12.replaceAll("#orderTempView#", orderTempView)).rdd.map(convertOrder(_))

    // Every DataFrame above was already built from the view when it was created, which is why the
    // drop comes after them and not before. Dropping earlier would make those spark.sql calls fail
    // to find the view.
    SQLUtil.dropTempTable(spark, orderTempView)
    // union concatenates without removing duplicates. repartition(3) then shuffles the result into
    // exactly three partitions, whatever the partition count of the inputs.
    rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6).union(rdd7).union(rdd8).union(rdd9).union(rdd10).union(rdd11).union(rdd12).repartition(3)

  }

  /**
   * Maps one aggregated row into a (key, UserDistinctModel) pair. It is shared by all twelve
   * queries, so it must accept the differing column types they produce.
   */
  def convertOrder(r: Row) = {
    val companyId = r.getAs[Long]("company_id")
    // The type of merchant_id varies by query: the literal -1 is an int, while NVL or collect_set
    // keeps the table column's type. Going through toString accepts both, so an Integer -1 becomes
    // "-1" and then -1L, where getAs[Long] on an Integer would throw.
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    // Same reasoning as merchant_id: store_id is either the int literal -1 or the table column,
    // depending on the query.
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    // channel_code is always a string, either the literal '-1' or the grouped column, so
    // getAs[String] holds for every query.
    val channelCode = r.getAs[String]("channel_code")
    // Read as a boxed Integer, so the literal -1 and a grouped terminal value both come through as
    // they are.
    val terminalSource = r.getAs[Integer]("terminal_source")
    // 1, 2 or 3, set as a literal by each query according to its tier.
    val orgFlag = r.getAs[Integer]("org_flag")

    // The key uses the six dimension values that tell the twelve queries' rows apart; names and
    // counts are left out of it.
    val key = CombineUtil.genKey(companyId, merchantId, storeId, channelCode, terminalSource, orgFlag)

    // count(distinct ...) yields bigint, and the if(...) turns users whose flag is not 1 into
    // null, which count ignores.
    val orderUserNum = r.getAs[Long]("order_user_num")
    val saleUserNum = r.getAs[Long]("sale_user_num")

    val merchantName = r.getAs[String]("merchant_name")
    val storeName = r.getAs[String]("store_name")
    val channelName = r.getAs[String]("channel_name")

    // Both forms are bigint: count(distinct) is, and Spark's sum over integers returns a long.
    // That is why the terminal-split queries use sum(0) rather than a bare 0, which would be an
    // int and fail this Long read.
    val newSaleUserNum = r.getAs[Long]("new_sale_user_num")
    // Here the type does vary: the literal 0 is an int, while the sum takes its type from
    // order_amount. Passing through toString lets BigDecimal take any of them; for example,
    // Integer 0 becomes "0" and then BigDecimal 0.
    val newSaleUserSaleAmount = new BigDecimal(r.getAs[Any]("new_sale_user_sale_amount").toString)

    // The constructor receives only dimensions and names; the measures are filled in by the
    // setters below.
    val userDistinctModel = new UserDistinctModel(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource, orgFlag)

    // Order users are distinct users with is_create_order = 1, and sale users are those with
    // is_pay_order = 1.
    userDistinctModel.setOrderUserNum(orderUserNum)
    userDistinctModel.setSaleUserNum(saleUserNum)

    // Zero on terminal-split rows, where the SQL writes constants.
    userDistinctModel.setNewSaleUserNum(newSaleUserNum)
    userDistinctModel.setNewSaleUserSaleAmount(newSaleUserSaleAmount)

    (key, userDistinctModel)
  }

}
