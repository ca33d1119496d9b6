/*
 * Builds a per-period visit-retention table, one day at a time, over the requested date range. For
 * each day it takes the users who registered that day and the users who were already in the
 * previous period's retention rows and show behavior on that day. It does this for four period
 * types: 1 week, 2 month, 3 season and 4 year. The rows are unioned into one eight-column
 * DataFrame and written to the ads table under that day's dt, so each day's output is read back as
 * the previous-window input for later days.
 */
package com.calvatro.horse.spark.dr.userbeh

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, TableNameContants}
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

object BiUserVisitRetentionInc extends DataSetCalcTrait[Object] {

  /**
   * Selects the users whose create_time falls on #dt# in the given env; register_time comes back
   * as a date and is turned into a string when the seed rows are built.
   */
  val registerUserSql =
    """
      |select
      |a.company_id,
      |a.id as user_id,
      |to_date(a.create_time) as register_time
      |from dim.dim_user a
      |where a.env='#env#' and to_date(a.create_time) = '#dt#'
    """.stripMargin

  /**
   * 参数
   * period_type
   * previousStartDt
   * previousEndDt
   * startDt,
   * endDt
   */
  val behaviorSql =
    """
      |select
      |t.company_id,
      |t.user_id,
      |t1.register_time,
      |#periodType# as period_type,
      |t1.new_visit_start_date,
      |t1.new_visit_end_date,
      |'#startDt#' as start_date,
      |'#endDt#' as end_date
      |from dwd.dwd_user_behavior_inc t
      |join (
      |select company_id, user_id, collect_set(register_time)[0] as register_time,
      |collect_set(new_visit_start_date)[0] as new_visit_start_date, collect_set(new_visit_end_date)[0] as new_visit_end_date
      |from ads.ads_user_visit_retention_inc
      |where env = '#env#' and dt >= '#previousStartDt#' and dt <= '#previousEndDt#' and period_type = #periodType#
      |group by company_id, user_id
      |) t1 on t.user_id = t1.user_id and t.company_id = t1.company_id
      |where t.env = '#env#' and t.dt = '#dt#'
      |group by t.company_id, t.user_id, t1.register_time, t1.new_visit_start_date, t1.new_visit_end_date
    """.stripMargin

  /**
   * Destination table for every day's result; it is also the table behaviorSql reads the previous
   * window from.
   */
  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_USER_VISIT_RETENTION_INC

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * Builds one SparkSession and processes the days in order, each with its own write, so if a
   * later day fails, the days before it have already been written.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env

    // Start and end are parsed with Joda DateTime.parse and stepped one day at a time; dt is the
    // formatted day string used in every query and as the write key.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(
        day => {
          val dt = DateUtil.getDateDayString(day)
          // This registration result feeds the seed rows of all four periods below.
          val todayRegisterUserRdd = spark.sql(registerUserSql.replaceAll("#env#", env).replaceAll("#dt#", dt)).rdd

          //周
          val (weekStartDt, weekEndDt) = (DateUtil.getWeekStart(day), DateUtil.getWeekEnd(day))
          val (previousWeekStartDt, previousWeekEndDt) = (DateUtil.getPreviousWeekStartDt(day), DateUtil.getPreviousWeekEndDt(day))
          // Joins the day's behavior rows with users that had a row of the same period_type
          // between the previous window's start and end, and keeps the cohort's original new_visit
          // dates. collect_set(...)[0] picks one value per user, and the outer group by leaves one
          // row per user for the day. For example, with period 1, a user from last week's rows who
          // is active on dt gets start_date and end_date set to this week's bounds.
          val weekCalcRdd = spark.sql(behaviorSql.replaceAll("#env#", env).replaceAll("#dt#", dt)
            .replaceAll("#previousStartDt#", previousWeekStartDt).replaceAll("#previousEndDt#", previousWeekEndDt)
            .replaceAll("#startDt#", weekStartDt).replaceAll("#endDt#", weekEndDt)
            .replaceAll("#periodType#", "1")
          ).rdd
          // Seeds the weekly cohort with today's registrants: new_visit dates equal this week's
          // bounds, so a later run finds them in the previous-week window. Fields must follow the
          // schema order, and the literal 1 must be an Int to match IntegerType.
          val weekRegisterUserRdd = todayRegisterUserRdd.map(row => {
            Row(row(0), row(1), row(2).toString, 1, weekStartDt, weekEndDt, weekStartDt, weekEndDt)
          })
          //月
          val (monthStartDt, monthEndDt) = (DateUtil.getMonthStart(day), DateUtil.getMonthEnd(day))
          val (previousMonthStartDt, previousMonthEndDt) = (DateUtil.getPreviousMonthStart(day), DateUtil.getPreviousMonthEnd(day))
          val monthCalcRdd = spark.sql(behaviorSql.replaceAll("#env#", env).replaceAll("#dt#", dt)
            .replaceAll("#previousStartDt#", previousMonthStartDt).replaceAll("#previousEndDt#", previousMonthEndDt)
            .replaceAll("#startDt#", monthStartDt).replaceAll("#endDt#", monthEndDt)
            .replaceAll("#periodType#", "2")
          ).rdd
          // Same seeding for the monthly cohort, tagged period_type 2 with the month bounds.
          val monthRegisterUserRdd = todayRegisterUserRdd.map(row => {
            Row(row(0), row(1), row(2).toString, 2, monthStartDt, monthEndDt, monthStartDt, monthEndDt)
          })
          //季
          val (currentSeasonStartDt, currentSeasonEndDt) = (DateUtil.getCurrentSeasonStart(day), DateUtil.getCurrentSeasonEnd(day))
          val (previousSeasonStartDt, previousSeasonEndDt) = (DateUtil.getPreviousSeasonStart(day), DateUtil.getPreviousSeasonEnd(day))
          val seasonCalcRdd = spark.sql(behaviorSql.replaceAll("#env#", env).replaceAll("#dt#", dt)
            .replaceAll("#previousStartDt#", previousSeasonStartDt).replaceAll("#previousEndDt#", previousSeasonEndDt)
            .replaceAll("#startDt#", currentSeasonStartDt).replaceAll("#endDt#", currentSeasonEndDt)
            .replaceAll("#periodType#", "3")
          ).rdd
          // Seasonal seed rows, period_type 3, using the current season bounds for both the cohort
          // dates and the period dates.
          val seasonRegisterUserRdd = todayRegisterUserRdd.map(row => {
            Row(row(0), row(1), row(2).toString, 3, currentSeasonStartDt, currentSeasonEndDt, currentSeasonStartDt, currentSeasonEndDt)
          })
          //年
          val (currentYearStartDt, currentYearEndDt) = (DateUtil.getCurrentYearStart(day), DateUtil.getCurrentYearEnd(day))
          val (previousYearStartDt, previousYearEndDt) = (DateUtil.getPreviousYearStart(day), DateUtil.getPreviousYearEnd(day))
          val yearCalcRdd = spark.sql(behaviorSql.replaceAll("#env#", env).replaceAll("#dt#", dt)
            .replaceAll("#previousStartDt#", previousYearStartDt).replaceAll("#previousEndDt#", previousYearEndDt)
            .replaceAll("#startDt#", currentYearStartDt).replaceAll("#endDt#", currentYearEndDt)
            .replaceAll("#periodType#", "4")
          ).rdd
          // Yearly seed rows, period_type 4.
          val yearRegisterUserRdd = todayRegisterUserRdd.map(row => {
            Row(row(0), row(1), row(2).toString, 4, currentYearStartDt, currentYearEndDt, currentYearStartDt, currentYearEndDt)
          })

          // union keeps duplicates and does not check column types, so every branch must yield
          // rows in the same eight-column shape.
          val totalRdd = weekCalcRdd.union(weekRegisterUserRdd)
            .union(monthCalcRdd).union(monthRegisterUserRdd)
            .union(seasonCalcRdd).union(seasonRegisterUserRdd)
            .union(yearCalcRdd).union(yearRegisterUserRdd)

          // Rows are matched to fields by position; company_id and user_id must arrive as Long
          // from both queries, or createDataFrame fails when the rows are evaluated.
          val schema = new StructType(
            Array(
              StructField("company_id", LongType, true),
              StructField("user_id", LongType, true),
              StructField("register_time", StringType, true),
              StructField("period_type", IntegerType, true),
              StructField("new_visit_start_date", StringType, true),
              StructField("new_visit_end_date", StringType, true),
              StructField("start_date", StringType, true),
              StructField("end_date", StringType, true)
            )
          )
          val resultDf = spark.createDataFrame(totalRdd, schema)

          // Writes this day's result under dt for the request's env.
          SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDf, dataSetRequest.env, dt, spark)

        }
      )

  }

  def main(args: Array[String]): Unit = {
    // Builds the request (env, startDate, endDate) from the command-line arguments.
    val dataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest)
  }
}
