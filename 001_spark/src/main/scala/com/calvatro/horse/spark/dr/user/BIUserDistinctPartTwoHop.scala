/*
 * Computes "two hop" page-view and unique-user counts for one environment and day at twelve
 * aggregation levels, from the user behaviour table. A per-user intermediate query is registered
 * as a temporary view. Twelve roll-up queries then read that view, covering company (org_flag 1),
 * merchant (2) and store (3) levels, each with or without channel and terminal splits. Each result
 * row becomes a keyed UserDistinctModel through convertTwoHop, and calc unions all of them into
 * one RDD.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.{CombineUtil, SQLUtil}
import com.calvatro.horse.spark.dr.model.UserDistinctModel
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

object BIUserDistinctPartTwoHop {
  /**
   * The name is fixed once, when the object is first initialised. calc must therefore drop the
   * view before it runs again, because createTempView fails if the name is already registered.
   */
  val twoHopTempView = s"bi_user_distinct_two_hop_temp_view_${System.currentTimeMillis()}"
  /**
   * Builds one row per user per company, merchant, channel, store and terminal_source.
   * two_hop_num_pv counts events with event_name 13 minus one, and never goes below zero: 3 such
   * events give 2, while 1 or 0 give 0. Null merchant and store ids become -1 in the output, so
   * the roll-ups below can filter them out.
   */
  val two_hop_sql = """
      |select company_id,
      |NVL(merchant_id, -1) as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |NVL(store_id, -1) as store_id,
      |collect_set(store_name)[0] as store_name,
      |terminal_source,uid,
      |if(sum(if(event_name=13,1,0))>0,sum(if(event_name=13,1,0))-1,0) as two_hop_num_pv
      |from dwd.dwd_user_behavior_inc
      |where env='#env#' and dt='#dt#'
      |group by company_id,merchant_id,channel_code,store_id,terminal_source,uid
    """.stripMargin

  /**
   * Company totals across all channels and terminals, with -1 or null filling every dimension that
   * is rolled up. uv counts each uid once, even if that user has rows for several merchants or
   * terminals, and only when its per-row pv is above zero.
   */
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |1 as org_flag
      |from #twoHopTempView#
      |group by company_id
    """.stripMargin

  /**
   * Company totals split by terminal_source.
   */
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |1 as org_flag
      |from #twoHopTempView#
      |group by company_id,terminal_source
    """.stripMargin

  /**
   * Company totals split by channel; the channel name is any one of the collected names for that
   * code.
   */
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |1 as org_flag
      |from #twoHopTempView#
      |group by company_id,channel_code
    """.stripMargin

  /**
   * Company totals split by channel and terminal_source.
   */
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |1 as org_flag
      |from #twoHopTempView#
      |group by company_id,channel_code,terminal_source
    """.stripMargin

  /**
   * Merchant-level (org_flag 2) totals that skip users with no merchant, meaning those whose id
   * was mapped to -1.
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |2 as org_flag
      |from #twoHopTempView#
      |where merchant_id != -1
      |group by company_id,merchant_id
    """.stripMargin

  /**
   * Merchant totals split by terminal_source.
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |2 as org_flag
      |from #twoHopTempView#
      |where merchant_id != -1
      |group by company_id,merchant_id,terminal_source
    """.stripMargin

  /**
   * Merchant totals split by channel.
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |2 as org_flag
      |from #twoHopTempView#
      |where merchant_id != -1
      |group by company_id,merchant_id,channel_code
    """.stripMargin

  /**
   * Merchant totals split by channel and terminal_source.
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |2 as org_flag
      |from #twoHopTempView#
      |where merchant_id != -1
      |group by company_id,merchant_id,channel_code,terminal_source
    """.stripMargin

  /**
   * Store-level (org_flag 3) totals, grouped by store only. The merchant id and name come from any
   * one collected value, and rows whose merchant or store was mapped to -1 are excluded.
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |3 as org_flag
      |from #twoHopTempView#
      |where merchant_id != -1 and store_id != -1
      |group by company_id,store_id
    """.stripMargin

  /**
   * Store totals split by terminal_source.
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |3 as org_flag
      |from #twoHopTempView#
      |where merchant_id != -1 and store_id != -1
      |group by company_id,store_id,terminal_source
    """.stripMargin

  /**
   * Store totals split by channel.
   */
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |3 as org_flag
      |from #twoHopTempView#
      |where merchant_id != -1 and store_id != -1
      |group by company_id,store_id,channel_code
    """.stripMargin

  /**
   * Store totals split by channel and terminal_source.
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
      |sum(two_hop_num_pv) as two_hop_num_pv,
      |count(distinct if(two_hop_num_pv>0,uid,null)) as two_hop_num_uv,
      |3 as org_flag
      |from #twoHopTempView#
      |where merchant_id != -1 and store_id != -1
      |group by company_id,store_id,channel_code,terminal_source
    """.stripMargin

  /**
   * Returns one (key, model) pair per output row of all twelve roll-ups, carrying two-hop pv and
   * uv. env and dt are substituted textually into the SQL.
   */
  def calc(spark: SparkSession, env: String, dt: String): RDD[(String, UserDistinctModel)] = {
    // This view must exist before any roll-up query is issued, since each of them reads from it by
    // name.
    spark.sql(two_hop_sql.replaceAll("#env#", env).replaceAll("#dt#", dt)).createTempView(twoHopTempView)

    // Each query is built and analysed here, but its rows are only computed when the returned RDD
    // is acted upon.
    val rdd1 = spark.sql(sql1.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd2 = spark.sql(sql2.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd3 = spark.sql(sql3.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd4 = spark.sql(sql4.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd5 = spark.sql(sql5.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd6 = spark.sql(sql6.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd7 = spark.sql(sql7.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd8 = spark.sql(sql8.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd9 = spark.sql(sql9.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd10 = spark.sql(sql10.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd11 = spark.sql(sql11.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    val rdd12 = spark.sql(sql12.replaceAll("#twoHopTempView#", twoHopTempView)).rdd.map(convertTwoHop)
    // Runs only after all twelve spark.sql calls, because each query resolves the view name while
    // it is being analysed.
    SQLUtil.dropTempTable(spark, twoHopTempView)

    // Concatenates the twelve results without removing duplicates, then shuffles them into three
    // partitions.
    rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6).union(rdd7).union(rdd8).union(rdd9).union(rdd10).union(rdd11).union(rdd12).repartition(3)
  }

  /**
   * Maps one roll-up row to its key and a model holding the dimensions and the two counts.
   */
  def convertTwoHop(r: Row): (String, UserDistinctModel) = {
    val companyId = r.getAs[Long]("company_id")
    // Read generically and parsed through a string so the value becomes a Long whatever the
    // column's type. The roll-ups give this column either a literal -1 or the value taken from the
    // view.
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    // Converted the same way as merchant_id, for the same reason.
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    // This is -1 for roll-ups that do not split by terminal.
    val terminalSource = r.getAs[Integer]("terminal_source")
    val orgFlag = r.getAs[Integer]("org_flag")
    // Rows from different roll-ups stay distinct even when their placeholder dimensions match,
    // because org_flag and the -1 placeholders all go into the key.
    val key = CombineUtil.genKey(companyId, merchantId, storeId, channelCode, terminalSource, orgFlag)
    // Both counts come from sum and count aggregates, which Spark returns as 64-bit values.
    val twoHopNumPv = r.getAs[Long]("two_hop_num_pv")
    val twoHopNumUv = r.getAs[Long]("two_hop_num_uv")
    // The name fields may be null at levels where that dimension is rolled up.
    val merchantName = r.getAs[String]("merchant_name")
    val storeName = r.getAs[String]("store_name")
    val channelName = r.getAs[String]("channel_name")
    val userDistinctModel = new UserDistinctModel(companyId, merchantId, merchantName, storeId,
      storeName, channelCode, channelName, terminalSource, orgFlag)
    userDistinctModel.setTwoHopNumPv(twoHopNumPv)
    userDistinctModel.setTwoHopNumUv(twoHopNumUv)
    (key, userDistinctModel)
  }

}
