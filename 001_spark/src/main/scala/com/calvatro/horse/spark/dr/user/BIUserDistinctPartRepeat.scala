/*
 * Counts distinct repeat buyers (paid order items flagged is_user_first_product=0) for one env and
 * day, over twelve combinations of organisation level and dimension. calc loads the day's rows
 * into a temp view and runs twelve grouping queries against it. Each query's rows go through
 * convertRepeat into (key, UserDistinctModel) pairs. The view is dropped after all twelve queries
 * are built, and the results are unioned. Each query fills every column it does not group by with
 * a sentinel (-1, '-1' or null), so all twelve share one schema.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.{CombineUtil, SQLUtil}
import com.calvatro.horse.spark.dr.model.UserDistinctModel
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

/**
  * 老客（复购用户）去重统计
  * repeat_user_num 复购用户
  */
object BIUserDistinctPartRepeat {

  /**
   * The timestamp is taken once, when the object initialises, so every calc call in the same JVM
   * uses this same name. createTempView fails if the view still exists, so each call relies on the
   * previous call's drop.
   */
  val repeatTempView = "bi_user_distinct_repeat_temp_view_" + System.currentTimeMillis()

  /**
   * #env# and #dt# are filled in by calc. NVL turns null merchant_id and store_id into -1. The
   * merchant-level and store-level queries below filter on that -1, so order items without a
   * merchant or store count only at company level.
   */
  val repeat_sql =
    """
      |select company_id,
      |NVL(merchant_id, -1) as merchant_id,
      |merchant_name,channel_code,channel_name,
      |NVL(store_id, -1) as store_id,
      |store_name,terminal_source,user_id
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt='#dt#' and is_pay_order=1 and is_user_first_product=0
    """.stripMargin

  //全公司纬度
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
      |count(distinct user_id) as repeat_user_num,
      |1 as org_flag
      |from #repeatTempView#
      |group by company_id
    """.stripMargin

  //按公司+端来源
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
      |count(distinct user_id) as repeat_user_num,
      |1 as org_flag
      |from #repeatTempView#
      |group by company_id,terminal_source
    """.stripMargin
  //按公司+渠道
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
      |count(distinct user_id) as repeat_user_num,
      |1 as org_flag
      |from #repeatTempView#
      |group by company_id,channel_code
    """.stripMargin

  //公司+渠道+端来源纬度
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
      |count(distinct user_id) as repeat_user_num,
      |1 as org_flag
      |from #repeatTempView#
      |group by company_id,channel_code,terminal_source
    """.stripMargin

  /**
   * Merchant level (org_flag 2). collect_set(merchant_name)[0] picks one of the group's distinct
   * names, so the result is arbitrary if a merchant_id carries more than one name that day.
   */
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
      |count(distinct user_id) as repeat_user_num,
      |2 as org_flag
      |from #repeatTempView# where merchant_id != -1
      |group by company_id,merchant_id
    """.stripMargin

  /**
   * Merchant level split by terminal_source. Channel and store are set to sentinels.
   */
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
      |count(distinct user_id) as repeat_user_num,
      |2 as org_flag
      |from #repeatTempView# where merchant_id != -1
      |group by company_id,merchant_id,terminal_source
    """.stripMargin

  /**
   * Merchant level split by channel. Both names are taken as one arbitrary element of each group's
   * set.
   */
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
      |count(distinct user_id) as repeat_user_num,
      |2 as org_flag
      |from #repeatTempView# where merchant_id != -1
      |group by company_id,merchant_id,channel_code
    """.stripMargin

  /**
   * Finest merchant-level cut: merchant, channel and terminal_source. Store is still a sentinel.
   */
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
      |count(distinct user_id) as repeat_user_num,
      |2 as org_flag
      |from #repeatTempView# where merchant_id != -1
      |group by company_id,merchant_id,channel_code,terminal_source
    """.stripMargin

  /**
   * Store level (org_flag 3) groups by store_id without merchant_id. merchant_id is therefore
   * picked with collect_set like a name. Rows need both a merchant and a store to be counted.
   */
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
      |count(distinct user_id) as repeat_user_num,
      |3 as org_flag
      |from #repeatTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,store_id
    """.stripMargin

  /**
   * Store level split by terminal_source. Channel is set to sentinels.
   */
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
      |count(distinct user_id) as repeat_user_num,
      |3 as org_flag
      |from #repeatTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,store_id,terminal_source
    """.stripMargin

  //有店铺 有渠道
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
      |count(distinct user_id) as repeat_user_num,
      |3 as org_flag
      |from #repeatTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,store_id,channel_code
    """.stripMargin

  /**
   * Finest grouping overall: store, channel and terminal_source. A user who bought in two channels
   * is counted once in each channel row but once only in the sql9 total for the store.
   */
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
      |count(distinct user_id) as repeat_user_num,
      |3 as org_flag
      |from #repeatTempView# where merchant_id != -1 and store_id!=-1
      |group by company_id,store_id,channel_code,terminal_source
    """.stripMargin

  /**
   * Returns one pair per result row of every query. A user counted in several rows therefore
   * appears in several pairs, one per grouping level.
   */
  def calc(spark: SparkSession, env: String, dt: String): RDD[(String, UserDistinctModel)] = {

    // The view must exist before any of the twelve queries below, because each one reads from it
    // by name.
    spark.sql(repeat_sql.replaceAll("#env#", env).replaceAll("#dt#", dt)).createTempView(repeatTempView)

    //全公司纬度
    val rdd1 = spark.sql(sql1.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))

    //按公司+端来源
    val rdd2 = spark.sql(sql2.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))

    //按公司+渠道
    val rdd3 = spark.sql(sql3.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))

    //按公司+渠道+端来源
    val rdd4 = spark.sql(sql4.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))
    // The merchant-level queries (sql5 to sql8) follow. They read the view exactly like the
    // company-level ones above.
    val rdd5 = spark.sql(sql5.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))
    val rdd6 = spark.sql(sql6.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))
    val rdd7 = spark.sql(sql7.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))
    val rdd8 = spark.sql(sql8.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))
    // The store-level queries (sql9 to sql12) follow.
    val rdd9 = spark.sql(sql9.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))
    val rdd10 = spark.sql(sql10.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))
    val rdd11 = spark.sql(sql11.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))
    val rdd12 = spark.sql(sql12.replaceAll("#repeatTempView#", repeatTempView)).rdd.map(convertRepeat(_))
    // The drop comes after all twelve spark.sql calls, since each query resolves the view name
    // when it is built.
    SQLUtil.dropTempTable(spark, repeatTempView)

    // repartition(3) shuffles the unioned pairs into exactly three partitions, whatever the
    // partition counts of the twelve inputs.
    rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6).union(rdd7).union(rdd8).union(rdd9).union(rdd10)
      .union(rdd11).union(rdd12).repartition(3)
  }

  /**
    * 统计老客结果转换
    */
  def convertRepeat(r: Row): (String, UserDistinctModel) = {

    // company_id comes straight from the column in every query, so it is read as Long without
    // conversion.
    val companyId = r.getAs[Long]("company_id")

    // merchant_id is an integer literal -1 in sql1 to sql4 but a column value elsewhere. Going
    // through toString.toLong accepts either type: for example, literal -1 becomes "-1" and then
    // -1L.
    val merchantId: Long = r.get(r.fieldIndex("merchant_id")).toString.toLong
    // store_id is converted the same way, because it is a literal -1 at company and merchant
    // level.
    val storeId: Long = r.get(r.fieldIndex("store_id")).toString.toLong
    // channel_code is the string '-1' when a query does not group by channel, not the number -1.
    val channelCode = r.getAs[String]("channel_code")
    // Read as Integer, which holds either the -1 literal or the column value.
    val terminalSource = r.getAs[Integer]("terminal_source")
    // The org_flag value (1, 2 or 3) is what separates a company-level row from a merchant or
    // store row, when their other fields hold the same sentinels.
    val orgFlag = r.getAs[Integer]("org_flag")
    // The key is built from the six dimension values, org_flag included.
    val key = CombineUtil.genKey(companyId, merchantId, storeId, channelCode, terminalSource, orgFlag)
    // count(distinct user_id) yields a Long.
    val repeatUserNum = r.getAs[Long]("repeat_user_num")
    // The names can be null: they are null literals in the queries that don't group by that
    // dimension.
    val merchantName = r.getAs[String]("merchant_name")
    val storeName = r.getAs[String]("store_name")
    val channelName = r.getAs[String]("channel_name")

    // The constructor takes only dimensions and names. The count is set separately on the next
    // line.
    val userDistinctModel= new UserDistinctModel(companyId,merchantId,merchantName,storeId,storeName,channelCode,channelName,terminalSource,orgFlag)

    // Only the repeat-user count is set here. No other counter is assigned in this conversion.
    userDistinctModel.setRepeatUserNum(repeatUserNum)
    (key, userDistinctModel)
  }

}
