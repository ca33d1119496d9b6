/*
 * Aggregates one day's user behavior events into page-view and distinct-uid counts at five
 * grouping levels. The levels are user overall, by channel, by merchant, by merchant and channel,
 * and by store. The day's events are first loaded into a temp view. Each of the five queries reads
 * that view, and every result row becomes a keyed UserModel. The five keyed RDDs are then unioned
 * into one.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.{CombineUtil, SQLUtil}
import com.calvatro.horse.spark.dr.model.UserModel
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

object BIUserPartBehavior {

  /**
   * The suffix is fixed once when the object is initialised, so every call to calc in the same JVM
   * uses the same view name. calc drops the view at its end.
   */
  val userBehaviorTempView = s"bi_user_user_behavior_temp_view_${System.currentTimeMillis()}"

  /**
   * Null merchant and store ids become -99, so events without them still form their own group
   * instead of a null group.
   */
  val user_behavior_sql =
    """
      |select company_id,
      |NVL(merchant_id, -99) as merchant_id,
      |merchant_name,channel_code,channel_name,
      |NVL(store_id, -99) as store_id,
      |store_name,terminal_source,user_id,uid
      |from dwd.dwd_user_behavior_inc where env='#env#' and dt='#dt#'
    """.stripMargin

  /**
   * In the grouping queries, -1 or '-1' marks a dimension the level does not split by. org_flag is
   * 1 for company-wide levels, 2 for merchant levels and 3 for store levels. pv counts event rows
   * and uv counts distinct uid values.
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
      |count(1) as pv,
      |count(distinct uid) as uv,
      |1 as org_flag
      |from #userBehaviorTempView#
      |group by company_id,user_id
    """.stripMargin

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
      |count(1) as pv,
      |count(distinct uid) as uv,
      |1 as org_flag
      |from #userBehaviorTempView#
      |group by company_id,user_id,channel_code
    """.stripMargin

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
      |count(1) as pv,
      |count(distinct uid) as uv,
      |2 as org_flag
      |from #userBehaviorTempView#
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
      |count(1) as pv,
      |count(distinct uid) as uv,
      |2 as org_flag
      |from #userBehaviorTempView#
      |group by company_id,user_id,merchant_id,channel_code
    """.stripMargin

  /**
   * Store level keeps merchant_id in the group-by, so collect_set(merchant_id)[0] yields that
   * single id. collect_set(name)[0] picks one name when an id has several, and gives null when all
   * of them are null.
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
      |count(1) as pv,
      |count(distinct uid) as uv,
      |3 as org_flag
      |from #userBehaviorTempView#
      |group by company_id,user_id,merchant_id,store_id,channel_code
    """.stripMargin

  def calc(spark: SparkSession, env: String, dt: String): RDD[(String, UserModel)] = {

    spark.sql(user_behavior_sql.replaceAll("#env#", env).replaceAll("#dt#", dt)).createTempView(userBehaviorTempView)


    val rdd1 = spark.sql(sql1.replaceAll("#userBehaviorTempView#", userBehaviorTempView)).rdd.map(convertUserBehavior)

    val rdd3 = spark.sql(sql3.replaceAll("#userBehaviorTempView#", userBehaviorTempView)).rdd.map(convertUserBehavior)

    val rdd5 = spark.sql(sql5.replaceAll("#userBehaviorTempView#", userBehaviorTempView)).rdd.map(convertUserBehavior)

    val rdd7 = spark.sql(sql7.replaceAll("#userBehaviorTempView#", userBehaviorTempView)).rdd.map(convertUserBehavior)

    val rdd11 = spark.sql(sql11.replaceAll("#userBehaviorTempView#", userBehaviorTempView)).rdd.map(convertUserBehavior)

    // Each query is analysed when spark.sql is called, so the view can be dropped before the
    // unioned RDDs are evaluated.
    SQLUtil.dropTempTable(spark, userBehaviorTempView)

    rdd1.union(rdd3).union(rdd5).union(rdd7).union(rdd11)
  }

  def convertUserBehavior(r: Row): (String, UserModel) = {
    val companyId = r.getAs[Long]("company_id")
    val userId = r.getAs[Long]("user_id")
    // merchant_id and store_id come from int literals in some queries and from table columns in
    // others. Reading them through toString gives a Long whatever the column type.
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    val terminalSource = r.getAs[Integer]("terminal_source")
    val orgFlag = r.getAs[Integer]("org_flag")

    // The key combines all seven dimension values. For a channel-level row with company 5, user 9
    // and channel "A", the inputs are 5, 9, -1, -1, "A", -1, 1.
    val key = CombineUtil.genKey(companyId, userId, merchantId, storeId, channelCode, terminalSource, orgFlag)

    val pv = r.getAs[Long]("pv")
    val uv = r.getAs[Long]("uv")

    val merchantName = r.getAs[String]("merchant_name")
    val storeName = r.getAs[String]("store_name")
    val channelName = r.getAs[String]("channel_name")

    val userModel = new UserModel(companyId, userId, merchantId, merchantName, storeId, storeName, channelCode, channelName, terminalSource, orgFlag)
    userModel.setPv(pv)
    userModel.setUv(uv)
    (key, userModel)
  }

}
