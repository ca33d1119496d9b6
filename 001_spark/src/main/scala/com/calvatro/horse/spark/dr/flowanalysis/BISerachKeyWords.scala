/*
 * For each day in the requested range, this code loads that day's user behaviour rows that carry a
 * search keyword and registers them as a temporary view. It then aggregates keyword traffic and
 * conversion counts at four grouping levels, unions the results, and writes them atomically to the
 * ADS keyword table. calcAndSave drives the per-day loop and fills the SQL templates' #env#, #dt#
 * and #userBehaviorTempView# placeholders. The view must exist before the four aggregation queries
 * run, because they read it by name.
 */
package com.calvatro.horse.spark.dr.flowanalysis

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BISerachKeyWords extends DataSetCalcTrait[Object]{

  /**
   * The timestamp suffix is fixed once, when the object is initialised, so every day in one run
   * reuses the same view name. Each day's createOrReplaceTempView swaps in that day's rows under
   * this name.
   */
  val userBehaviorTempView = "user_behavior_sql_temp_view_" + System.currentTimeMillis()

  val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_SEARCH_KEYWORD_DAILY}"

  /**
   * NVL turns null merchant_id and store_id into -99. Only rows whose guide_from_keyword is
   * neither null nor empty are kept, so every aggregate below counts keyword-guided behaviour
   * only.
   */
  val user_behavior_sql =
    """
      |select
      |company_id,
      |terminal_source,
      |channel_code,
      |channel_name,
      |NVL(merchant_id, -99) as merchant_id,
      |merchant_name,
      |NVL(store_id, -99) as store_id,
      |store_name,
      |uid,
      |event_name,
      |add_cart_source,
      |guide_from_keyword,
      |guide_source
      |from dwd.dwd_user_behavior_inc
      |where env='#env#' and dt='#dt#'
      |and guide_from_keyword is not null and guide_from_keyword !=''
    """.stripMargin

  /**
   * Grand total per company and keyword. Dimension columns are filled with -1, '-1' or null so the
   * four queries produce the same 22 columns in the same order. keyword_pv counts rows and
   * keyword_uv counts distinct uid. Each conversion pair counts only rows with guide_source=1 and
   * a matching event_name (2, 4, 6 or 7), because if() yields null otherwise and count skips
   * nulls. Example: one uid with three such rows of event 2 gives search_to_detail_pv 3 and
   * search_to_detail_uv 1.
   */
  val sql1 =
    """
      |select
      |a.company_id,
      |-1 as terminal_source,
      |null as terminal_source_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |-1 as store_id,
      |null store_name,
      |a.guide_from_keyword as keyword,
      |count(1) as keyword_pv,
      |count(distinct a.uid) as keyword_uv,
      |count(if(guide_source=1 and a.event_name=2,a.uid,null))  as search_to_detail_pv,
      |count(distinct if(guide_source=1 and a.event_name=2,a.uid,null)) as search_to_detail_uv,
      |count(if(guide_source=1 and a.event_name=4,a.uid,null))  as  search_to_cart_pv,
      |count(distinct if(guide_source=1 and a.event_name=4,a.uid,null))  as search_to_cart_uv,
      |count(if(guide_source=1 and a.event_name=6,a.uid,null)) as  create_order_num,
      |count(distinct if(guide_source=1 and a.event_name=6,a.uid,null)) as  create_order_user_num,
      |count(if(guide_source=1 and a.event_name=7,a.uid,null)) as  pay_order_num,
      |count(distinct if(guide_source=1 and a.event_name=7,a.uid,null)) as  pay_user_num,
      |'#dt#' as data_dt
      |from #userBehaviorTempView# a
      |group by a.company_id,a.guide_from_keyword
      |""".stripMargin

  /**
   * Same metrics split by terminal_source. The case expression names codes 1, 2, 4, 5, 8 and 9,
   * and any other code, including null, becomes 'other'.
   */
  val sql2 =
    """
      |select
      |a.company_id,
      |a.terminal_source,
      |case a.terminal_source
      |when 1 then 'pc'
      |when 2 then 'h5'
      |when 8 then 'android'
      |when 4 then 'ios'
      |when 5 then 'tv'
      |when 9 then 'applet'
      |else 'other'
      |end as terminal_source_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |-1 as store_id,
      |null store_name,
      |a.guide_from_keyword as keyword,
      |count(1) as keyword_pv,
      |count(distinct a.uid) as keyword_uv,
      |count(if(guide_source=1 and a.event_name=2,a.uid,null))  as search_to_detail_pv,
      |count(distinct if(guide_source=1 and a.event_name=2,a.uid,null)) as search_to_detail_uv,
      |count(if(guide_source=1 and a.event_name=4,a.uid,null))  as  search_to_cart_pv,
      |count(distinct if(guide_source=1 and a.event_name=4,a.uid,null))  as search_to_cart_uv,
      |count(if(guide_source=1 and a.event_name=6,a.uid,null)) as  create_order_num,
      |count(distinct if(guide_source=1 and a.event_name=6,a.uid,null)) as  create_order_user_num,
      |count(if(guide_source=1 and a.event_name=7,a.uid,null)) as  pay_order_num,
      |count(distinct if(guide_source=1 and a.event_name=7,a.uid,null)) as  pay_user_num,
      |'#dt#' as data_dt
      |from #userBehaviorTempView# a
      |group by a.company_id,a.guide_from_keyword,a.terminal_source
      |""".stripMargin

  /**
   * Same metrics split by channel_code. channel_name is not in the group by, so
   * collect_set(...)[0] picks one of the distinct names seen for that code. If a code appears with
   * several names, which one is picked is not defined.
   */
  val sql3 =
    """
      |select
      |a.company_id,
      |-1 as terminal_source,
      |null as terminal_source_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |-1 as store_id,
      |null store_name,
      |a.guide_from_keyword as keyword,
      |count(1) as keyword_pv,
      |count(distinct a.uid) as keyword_uv,
      |count(if(guide_source=1 and a.event_name=2,a.uid,null))  as search_to_detail_pv,
      |count(distinct if(guide_source=1 and a.event_name=2,a.uid,null)) as search_to_detail_uv,
      |count(if(guide_source=1 and a.event_name=4,a.uid,null))  as  search_to_cart_pv,
      |count(distinct if(guide_source=1 and a.event_name=4,a.uid,null))  as search_to_cart_uv,
      |count(if(guide_source=1 and a.event_name=6,a.uid,null)) as  create_order_num,
      |count(distinct if(guide_source=1 and a.event_name=6,a.uid,null)) as  create_order_user_num,
      |count(if(guide_source=1 and a.event_name=7,a.uid,null)) as  pay_order_num,
      |count(distinct if(guide_source=1 and a.event_name=7,a.uid,null)) as  pay_user_num,
      |'#dt#' as data_dt
      |from #userBehaviorTempView# a
      |group by a.company_id,a.guide_from_keyword,a.channel_code
      |""".stripMargin

  /**
   * Finest level, grouped by both terminal_source and channel_code, with the same naming rules as
   * the two queries above.
   */
  val sql4 =
    """
      |select
      |a.company_id,
      |a.terminal_source,
      |case a.terminal_source
      |when 1 then 'pc'
      |when 2 then 'h5'
      |when 8 then 'android'
      |when 4 then 'ios'
      |when 5 then 'tv'
      |when 9 then 'applet'
      |else 'other'
      |end as terminal_source_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |-1 as store_id,
      |null store_name,
      |a.guide_from_keyword as keyword,
      |count(1) as keyword_pv,
      |count(distinct a.uid) as keyword_uv,
      |count(if(guide_source=1 and a.event_name=2,a.uid,null))  as search_to_detail_pv,
      |count(distinct if(guide_source=1 and a.event_name=2,a.uid,null)) as search_to_detail_uv,
      |count(if(guide_source=1 and a.event_name=4,a.uid,null))  as  search_to_cart_pv,
      |count(distinct if(guide_source=1 and a.event_name=4,a.uid,null))  as search_to_cart_uv,
      |count(if(guide_source=1 and a.event_name=6,a.uid,null)) as  create_order_num,
      |count(distinct if(guide_source=1 and a.event_name=6,a.uid,null)) as  create_order_user_num,
      |count(if(guide_source=1 and a.event_name=7,a.uid,null)) as  pay_order_num,
      |count(distinct if(guide_source=1 and a.event_name=7,a.uid,null)) as  pay_user_num,
      |'#dt#' as data_dt
      |from #userBehaviorTempView# a
      |group by a.company_id,a.guide_from_keyword,a.terminal_source,a.channel_code
      |""".stripMargin

  /**
   * Builds one Spark session for the whole range and processes each date independently: filter,
   * aggregate, write. The session is closed only after the last day.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    val env = dataSetRequest.env
    // Both bounds go through DateTime.parse, so a malformed date fails before any day is
    // processed. DateUtil.dateRange produces the dates with a one-day step.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach { date =>

      val dt = DateUtil.getDateDayString(date)

      // The view is replaced before the aggregations are built, so they read this day's rows.
      // union matches columns by position, not by name, so any column added to one aggregation
      // query must be added at the same position in all four.
      spark.sql(user_behavior_sql.replaceAll("#env#", env).replaceAll("#dt#", dt)).createOrReplaceTempView(userBehaviorTempView)
      // one aggregation level per query: all, by terminal, by channel, by terminal and channel
      val resultDF = spark.sql(sql1.replaceAll("#userBehaviorTempView#", userBehaviorTempView).replaceAll("#dt#", dt))
        .union(spark.sql(sql2.replaceAll("#userBehaviorTempView#", userBehaviorTempView).replaceAll("#dt#", dt)))
        .union(spark.sql(sql3.replaceAll("#userBehaviorTempView#", userBehaviorTempView).replaceAll("#dt#", dt)))
        .union(spark.sql(sql4.replaceAll("#userBehaviorTempView#", userBehaviorTempView).replaceAll("#dt#", dt)))

      // Called once per day with that day's union, env and dt, so each day is written by its own
      // atomic insert.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)
    }

    spark.close()

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Turns command-line arguments into a DataSetRequest through EnvUtil.convert and runs the whole
   * date range in this process.
   */
  def main(args: Array[String]): Unit = {

    val dataSetRequest = EnvUtil.convert(args)

    calcAndSave(dataSetRequest)
  }
}
