/*
 * Builds daily order-retention rows for four period types, numbered 1 to 4 and paired with the
 * week, month, season and year date helpers. For each day in the request's range, two row sets are
 * made per period. One holds users whose first paid order is that day, with the current period as
 * their cohort window. The other holds users who paid that day and already appear in
 * ads.ads_user_order_retention_inc for the previous period; they keep the cohort dates stored
 * there. All eight sets are unioned, given one schema and written under that day's dt.
 */
package com.calvatro.horse.spark.dr.userbeh

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

object BiUserOrderRetentionInc extends DataSetCalcTrait[Object]{

  /**
   * Yields one row per first-paid-order user for the day, limited to channel code '-1'. #env# and
   * #dt# are filled by replaceAll, and new_order_date is simply the day's dt.
   */
  val newOrderUserSql =
    """
      |select
      |a.company_id,a.user_id,a.dt as new_order_date
      |from dwd.dwd_trade_user_first_pay_order_inc a
      |where a.env='#env#' and a.dt = '#dt#' and a.channel_code = '-1'
    """.stripMargin

  /**
   * Carries a user into the current period only if they both paid on #dt# and have rows for the
   * same period_type in the previous period window. The inner group collapses each user's earlier
   * rows with collect_set(...)[0], which picks one value per column when several differ. The outer
   * group by turns several orders on one day into a single row. #periodType# is inserted unquoted,
   * so it must be a number, and the selected column order must match the schema built below.
   */
  val orderSql =
    """
      |select
      |t.company_id,t.user_id,t1.new_order_date,
      |#periodType# as period_type,
      |t1.new_order_start_date,t1.new_order_end_date,
      |'#startDt#' as start_date,'#endDt#' as end_date
      |from dwd.dwd_trade_order_inc t
      |join (
      |select company_id, user_id, collect_set(new_order_date)[0] as new_order_date,
      |collect_set(new_order_start_date)[0] as new_order_start_date, collect_set(new_order_end_date)[0] as new_order_end_date
      |from ads.ads_user_order_retention_inc
      |where env = '#env#' and dt >= '#previousStartDt#' and dt <= '#previousEndDt#' and period_type = #periodType#
      |group by company_id, user_id
      |) t1 on t.env = '#env#' and t.dt = '#dt#' and t.user_id = t1.user_id and t.company_id = t1.company_id
      |where t.env = '#env#' and t.dt = '#dt#' and t.is_pay_order = 1
      |group by t.company_id, t.user_id, t1.new_order_date, t1.new_order_start_date, t1.new_order_end_date
    """.stripMargin

  val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_USER_ORDER_RETENTION_INC}"

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env
    // Each iteration handles one day end to end, including its write, before the next day's
    // queries run.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(day => {
        val dt = DateUtil.getDateDayString(day)
        val todayNewOrderUserRdd: RDD[Row] = spark.sql(newOrderUserSql.replaceAll("#env#", env).replaceAll("#dt#", dt))
          .rdd

        // 周计算
        val weekStartDt = DateUtil.getWeekStart(day)
        val weekEndDt = DateUtil.getWeekEnd(day)
        val previousWeekStartDt = DateUtil.getPreviousWeekStartDt(day)
        val previousWeekEndDt = DateUtil.getPreviousWeekEndDt(day)
        // Period type 1 uses the week bounds. The new-user rows mapped just below set both the
        // cohort start/end and the period start/end to the current week, so a new user's cohort
        // window equals the period they joined in.
        val weekCalcRdd: RDD[Row] = spark.sql(orderSql.replaceAll("#env#", env).replaceAll("#dt#", dt).replaceAll("#previousStartDt#", previousWeekStartDt)
          .replaceAll("#previousEndDt#", previousWeekEndDt).replaceAll("#startDt#", weekStartDt).replaceAll("#endDt#", weekEndDt).replaceAll("#periodType#", "1"))
          .rdd
        // 今日新增周留存用户
        val weekNewOrderUserRdd = todayNewOrderUserRdd
          .map(row => Row(row(0), row(1), row(2).toString, 1, weekStartDt, weekEndDt, weekStartDt, weekEndDt))

        // 月计算
        val monthStartDt = DateUtil.getMonthStart(day)
        val monthEndDt = DateUtil.getMonthEnd(day)
        val previousMonthStartDt = DateUtil.getPreviousMonthStart(day)
        val previousMonthEndDt = DateUtil.getPreviousMonthEnd(day)
        // Same query and mapping with period type 2 and month bounds; types 3 and 4 below follow
        // the same pattern for season and year.
        val monthCalcRdd: RDD[Row] = spark.sql(orderSql.replaceAll("#env#", env).replaceAll("#dt#", dt).replaceAll("#previousStartDt#", previousMonthStartDt)
          .replaceAll("#previousEndDt#", previousMonthEndDt).replaceAll("#startDt#", monthStartDt).replaceAll("#endDt#", monthEndDt).replaceAll("#periodType#", "2"))
          .rdd
        // 今日新增月留存用户
        val monthNewOrderUserRdd = todayNewOrderUserRdd
          .map(row => Row(row(0), row(1), row(2).toString, 2, monthStartDt, monthEndDt, monthStartDt, monthEndDt))

        // 季度计算
        val currentSeasonStartDt = DateUtil.getCurrentSeasonStart(day)
        val currentSeasonEndDt = DateUtil.getCurrentSeasonEnd(day)
        val previousSeasonStartDt = DateUtil.getPreviousSeasonStart(day)
        val previousSeasonEndDt = DateUtil.getPreviousSeasonEnd(day)
        val seasonCalcRdd: RDD[Row] = spark.sql(orderSql.replaceAll("#env#", env).replaceAll("#dt#", dt).replaceAll("#previousStartDt#", previousSeasonStartDt)
          .replaceAll("#previousEndDt#", previousSeasonEndDt).replaceAll("#startDt#", currentSeasonStartDt).replaceAll("#endDt#", currentSeasonEndDt).replaceAll("#periodType#", "3"))
          .rdd
        // 今日新增季度留存用户
        val seasonNewOrderUserRdd = todayNewOrderUserRdd
          .map(row => Row(row(0), row(1), row(2).toString, 3, currentSeasonStartDt, currentSeasonEndDt, currentSeasonStartDt, currentSeasonEndDt))

        // 年度计算
        val currentYearStartDt = DateUtil.getCurrentYearStart(day)
        val currentYearEndDt = DateUtil.getCurrentYearEnd(day)
        val previousYearStartDt = DateUtil.getPreviousYearStart(day)
        val previousYearEndDt = DateUtil.getPreviousYearEnd(day)
        val yearCalcRdd: RDD[Row] = spark.sql(orderSql.replaceAll("#env#", env).replaceAll("#dt#", dt).replaceAll("#previousStartDt#", previousYearStartDt)
          .replaceAll("#previousEndDt#", previousYearEndDt).replaceAll("#startDt#", currentYearStartDt).replaceAll("#endDt#", currentYearEndDt).replaceAll("#periodType#", "4"))
          .rdd
        // 今日新增年留存用户
        val yearNewOrderUserRdd = todayNewOrderUserRdd
          .map(row => Row(row(0), row(1), row(2).toString, 4, currentYearStartDt, currentYearEndDt, currentYearStartDt, currentYearEndDt))

        // 多维度查询结果汇总
        val totalRdd = weekCalcRdd.union(weekNewOrderUserRdd).union(monthCalcRdd).union(monthNewOrderUserRdd)
          .union(seasonCalcRdd).union(seasonNewOrderUserRdd).union(yearCalcRdd).union(yearNewOrderUserRdd)

        // Matched by position: every row, whether from the SQL results or the mapped new-user
        // rows, must hold Long ids, an Int period type and string dates in this order. Otherwise
        // the failure comes when the rows are evaluated, not at createDataFrame.
        val schema = StructType(
          Array(
            StructField("company_id", LongType, true),
            StructField("user_id", LongType, true),
            StructField("new_order_date", StringType, true),
            StructField("period_type", IntegerType, true),
            StructField("new_order_start_date", StringType, true),
            StructField("new_order_end_date", StringType, true),
            StructField("start_date", StringType, true),
            StructField("end_date", StringType, true)
          )
        )
        val resultDf = spark.createDataFrame(totalRdd, schema)
        // Called once per loop iteration with that day's dt, so each day writes its own result
        // set.
        SQLUtil.doInsertNewDirectoryDFAtomic(
          tableName,
          resultDf,
          dataSetRequest.env,
          dt,
          spark)
      })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    // The converted request must supply env, startDate and endDate; both dates go through
    // DateTime.parse in calcAndSave, which throws on an unparseable string.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
