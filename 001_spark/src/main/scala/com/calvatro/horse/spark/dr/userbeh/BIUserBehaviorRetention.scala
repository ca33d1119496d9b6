/*
 * Builds two daily ADS tables from the user behavior source table. calcAndSave walks the request's
 * date range day by day. For each day it fills the placeholders of the retention and
 * event-statistics SQL templates with the source table, env and dates. It then hands each query to
 * SQLUtil.doInsertNewDirectorySQLAtomic together with the env and day. One Spark session serves
 * every day and is closed after the loop, and main turns the command-line arguments into a
 * DataSetRequest before calling calcAndSave.
 */
package com.calvatro.horse.spark.dr.userbeh

import java.util.Date

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 用户行为留存检测
  */
object BIUserBehaviorRetention extends  DataSetCalcTrait[Object]{
  /**
   * For each id and dimension tuple, pairs every day it appears in the window with its earliest
   * day having event_name 5. Nulls in the three region codes become -1 on both sides so those rows
   * still match in the equality join. Example: an id seen on three days whose event 5 first occurs
   * on the second gives three rows, each with that second day as first_day, including the day
   * before it.
   */
  val user_behavior_retention_sql =
    """
      |select d.terminal_source,d.province_code,d.city_code,d.area_code, d.channel_code,d.company_id, d.logindate, d.first_day from
      |(
      |  select b.id, b.terminal_source,b.province_code,b.city_code,b.area_code,b.channel_code,b.company_id, b.dt logindate, c.first_day from
      |  (
      |    select id,dt,terminal_source,if(province_code is null, -1,province_code) as province_code, if(city_code is null, -1, city_code) as city_code, if(area_code is null, -1, area_code) as area_code,channel_code,company_id from #source_table# where env = '#env#' and dt>= '#beforeDt#' and dt <= '#dt#'
      |    group by id,dt,terminal_source,province_code,city_code,area_code,channel_code,company_id
      |  ) b inner join
      |  (
      |    select a.id, a.terminal_source,a.province_code,a.city_code,a.area_code,a.channel_code,a.company_id, min(a.logindate) first_day from
      |      (select id,dt logindate,terminal_source,if(province_code is null, -1,province_code) as province_code, if(city_code is null, -1, city_code) as city_code, if(area_code is null, -1, area_code) as area_code,channel_code,company_id from #source_table# where env = '#env#' and event_name = 5 and dt>='#beforeDt#' and dt <= '#dt#' group by id,dt,terminal_source,province_code,city_code,area_code,channel_code,company_id) a
      |    group by a.id,a.terminal_source,a.province_code,a.city_code,a.area_code,a.channel_code,a.company_id
      |  ) c on b.id = c.id and b.terminal_source=c.terminal_source and b.province_code = c.province_code and b.city_code = c.city_code and b.area_code = c.area_code and b.channel_code = c.channel_code and b.company_id = c.company_id order by c.first_day
      |) d
    """.stripMargin

  /**
   * Counts raw rows, not distinct ids, per event and dimension tuple for the single day dt.
   */
  val user_behavior_ev_statis_sql =
    """
      |select terminal_source,event_name,if(province_code is null, -1,province_code) as province_code, if(city_code is null, -1, city_code) as city_code, if(area_code is null, -1, area_code) as area_code,channel_code, company_id, count(1) as num, dt from #source_table# where env='#env#' and dt = '#dt#' group by terminal_source,event_name,province_code,city_code,area_code,channel_code,company_id,dt
    """.stripMargin

  val source_table = "dwd.dwd_user_behavior_inc"

  val retention_table_name = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_USER_BEHAVIOR_RETENTION

  val ev_statis_table_name = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_USER_BEHAVIOR_EV_STATIS

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // Created once before the loop so every day shares the same session.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Each dt from DateUtil.dateRange steps one day and is computed independently of the others.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach { dt =>
      val day =  DateUtil.getDateDayString(dt)
      //90天
      val beforeDay = DateUtil.getDaysBefore(new Date(dt.getMillis), 90)
      // The query keeps rows from beforeDay through day, inclusive at both ends.
      val retention_sql = user_behavior_retention_sql.replaceAll("#source_table#", source_table).replaceAll("#env#", dataSetRequest.env).replaceAll("#beforeDt#", beforeDay).replaceAll("#dt#", day)
      SQLUtil.doInsertNewDirectorySQLAtomic(retention_table_name, retention_sql, dataSetRequest.env, day, spark)

      val ev_sql = user_behavior_ev_statis_sql.replaceAll("#source_table#", source_table).replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", day)
      SQLUtil.doInsertNewDirectorySQLAtomic(ev_statis_table_name, ev_sql, dataSetRequest.env, day, spark)
    }
    spark.close()
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]) {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
