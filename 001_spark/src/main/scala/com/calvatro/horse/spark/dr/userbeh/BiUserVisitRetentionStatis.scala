/*
 * Computes per-company visit retention with Spark. For each day in the request's date range, it
 * drops the target table's partition and adds it back at a location SQLUtil derives from table,
 * env and day. Then it runs one aggregate query over ads.ads_user_visit_retention_inc and passes
 * it to SQLUtil with the end date. The query sets each window's distinct visitors beside the count
 * of users registered that day in the same new-visit window. main turns args into the request and
 * calls calcAndSave.
 */
package com.calvatro.horse.spark.dr.userbeh

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BiUserVisitRetentionStatis extends DataSetCalcTrait[Object] {

  /**
   * t1 has one row per join key (company_id, period_type and new-visit window), so collect_set holds a single
   * count and [0] takes it. That count is per company, as t1 is grouped by company_id.
   */
  val visitRetentionSql =
    """
      |select t.period_type, t.start_date, t.end_date, t.new_visit_start_date, t.new_visit_end_date, collect_set(t1.new_visit_user_num)[0] as new_visit_user_num, count(distinct t.user_id) as visit_user_num, t.company_id, '#endDt#' as data_dt
      |from ads.ads_user_visit_retention_inc t
      |join (
      |select company_id, period_type, new_visit_start_date, new_visit_end_date, count(distinct user_id) as new_visit_user_num
      |from ads.ads_user_visit_retention_inc
      |where env = '#env#' and dt >= '#startDt#' and dt <= '#endDt#' and register_time = dt
      |group by company_id, period_type, new_visit_start_date, new_visit_end_date
      |) t1 on t.company_id = t1.company_id and t.period_type = t1.period_type and t.new_visit_start_date = t1.new_visit_start_date and t.new_visit_end_date = t1.new_visit_end_date
      |where t.env = '#env#' and t.dt >= '#startDt#' and t.dt <= '#endDt#'
      |group by t.period_type, t.start_date, t.end_date, t.new_visit_start_date, t.new_visit_end_date, t.company_id
    """.stripMargin

  /**
   * Both the partition resets and the final insert use this table name.
   */
  val tableName: String = DataBaseNameConstants.ADS + "." +TableNameContants.ADS_USER_VISIT_RETENTION_STATIS

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    implicit val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env

    // Period.days(1) steps one day at a time, so each day's partition is reset separately.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)) foreach {
      day => {
        val dt = DateUtil.getDateDayString(day)
        val tempLocation = SQLUtil.genFullLocation(tableName, env, dt)
        spark.sql(SQLUtil.getDropPartitionSQL(tableName, env, dt))
        spark.sql(SQLUtil.getAddPartitionLocationSQL(tableName, env, dt, tempLocation))
      }
    }
    // statistics window starts at the beginning of the previous year
    val startDt = DateUtil.getPreviousYearStart(DateTime.parse(dataSetRequest.endDate))
    val endDt = dataSetRequest.endDate

    // #endDt# is both the upper dt bound and the literal data_dt column, so every output row
    // carries the end date.
    val sql = visitRetentionSql.replaceAll("#env#", env).replaceAll("#startDt#", startDt).replaceAll("#endDt#", endDt)
    SQLUtil.doInsertNewDirectorySQLAtomic(tableName, sql, dataSetRequest.env, endDt, spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {

    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
