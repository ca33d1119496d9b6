/*
 * Copies one day's user-status snapshot from dws.dws_user_status_daily into the monthly
 * user-status table for dt's month. calc walks that month's days backwards from its last day and
 * queries each day for the env, adding the month as a literal column. It writes the first
 * non-empty result with an atomic insert and then returns, so the month takes its latest available
 * snapshot. If no day of the month has rows, nothing is written.
 */
package com.calvatro.horse.spark.dr.useranalysis.fidelityinfo

import com.calvatro.horse.spark.common.DataBaseNameConstants
import com.calvatro.horse.spark.common.DateUtil
import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.common.TableNameContants
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime
import org.joda.time.Period

/**
  * 会员状态分布
  */
object BIUserStatusAnalysisMonth {
  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_USER_STATUS_MONTH

  val bi_user_status_month_analysis_sql =
    """
      |select
      |channel_code,channel_name,
      |terminal_source,
      |active_user_num,silence_user_num,lose_user_num,rouse_user_num,redeem_user_num,
      |silence_regist_user_num,lose_regist_user_num,rouse_regist_user_num,redeem_regist_user_num,
      |sleep_user_num,new_add_user_num,total_user_num,new_user_num,new_sleep_user_num,
      |new_user_to_active_user_num,
      |new_active_user_num,
      |lose_active_user_num,
      |new_increase_silence_user_num,
      |silenceto_active_user_num,
      |new_increase_sleep_user_num,
      |new_increase_lose_user_num,
      |register_no_order_num,
      |#month#,
      |company_id
      |from dws.dws_user_status_daily
      |where env='#env#' and dt = '#dt#'
    """.stripMargin

  def calc(spark: SparkSession,env:String, dt: DateTime): Unit = {

    val endDt = DateUtil.getEndDayOfMonth(dt)
    val startDt = DateUtil.getFirstDayOfMonth(dt)

    //从月末往前找,写入第一个有数据的日期后结束
    DateUtil.dateReverseRange(DateTime.parse(endDt),DateTime.parse(startDt),Period.days(1)).foreach(dt => {
      val month = DateUtil.getMonthString(dt)

      val day = DateUtil.getDateDayString(dt)

      // The month placeholder is replaced by a quoted literal, so it becomes a constant column
      // placed before company_id.
      val tempDF = spark.sql(bi_user_status_month_analysis_sql.replaceAll("#month#","'" + month + "'")
        .replaceAll("#env#",env).replaceAll("#dt#",day)).toDF
      val count = tempDF.count()
      if(count > 0){
        SQLUtil.doInsertNewDirectoryDFAtomic(tableName,tempDF,env,month,spark)
        // This return inside the foreach closure exits calc itself, ending the scan after the
        // single write.
        return;
      }
    })
  }

}
