/*
 * Builds the daily full snapshot of each user's membership level and whether it changed since the
 * previous day. Each day's row is computed by joining the user dimension to the previous day's
 * partition of the same result table. Because of that, a day's output depends on the prior day's
 * partition having been written first.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * 用户会员等级变动 每日全量
 */
object BIUserLevelChangeDaily extends DataSetCalcTrait[Product] {

  /**
   * Fully qualified target table, used both as the insert destination and, in the SQL below, as
   * the source of the previous day's partition.
   */
  val result_table = s"${DataBaseNameConstants.DWS}.${TableNameContants.DWS_USER_LEVEL_CHANGE_DAILY}"

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env

    // Processes one day at a time over the requested date range. Each iteration reads what an
    // earlier iteration wrote, so the days cannot be run independently out of order.
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)
      // The day before dt, for example 2 for day 3, selects the previous snapshot partition that
      // the current levels are compared against.
      val beforeDt = DateUtil.getDaysBefore(dt, 1)
      // is_change is 0 only when both the previous and current level codes are non-null and equal. With no
      // previous partition, every user gets 1, and before_update_dt falls back to the register
      // date.
      val sql =
        s"""
           |select u.company_id,
           |       u.id as user_id,
           |       date(u.create_time) as register_dt,
           |       u.membership_level_code as member_level_id,
           |       u.membership_level_name as member_level_name,
           |       date(u.update_time) as update_dt,
           |       ulc.member_level_id as before_member_level_id,
           |       ulc.member_level_name as before_member_level_name,
           |       if(ulc.update_dt is null, date(u.create_time), ulc.update_dt) as before_update_dt,
           |       if(ulc.member_level_id is not null and u.membership_level_code is not null and ulc.member_level_id = u.membership_level_code, 0, 1) as is_change
           |from dim.dim_user u
           |left join dws.dws_user_level_change_daily ulc on ulc.env='${env}'  and ulc.dt='${beforeDt}' and ulc.company_id = u.company_id and ulc.user_id = u.id
           |where u.env='${env}'
           |""".stripMargin

      // Every user row in dim_user for the env is emitted, whether or not it changed, because the
      // left join keeps users with no previous snapshot.
      val dataFrame = spark.sql(sql)
      // Writes the day's rows into the dt partition of the result table for this env, so the next
      // day's iteration can read them as its previous snapshot.
      SQLUtil.doInsertNewDirectoryDFAtomic(result_table, dataFrame, dataSetRequest.env, dt, spark)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    // Turns the command-line arguments into the env and date range request and runs the full
    // calculation.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
