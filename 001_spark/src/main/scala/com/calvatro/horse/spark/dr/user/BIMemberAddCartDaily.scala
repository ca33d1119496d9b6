/*
 * Extracts each day's add-to-cart events, where event_name equals 4, from dw.bi_user_behavior_inc
 * into the member add-cart table. The days are processed in order. A single-day DataSetRequest
 * builds the date filter for alias a, and the day's rows are inserted atomically under that dt.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIMemberAddCartDaily  extends DataSetCalcTrait[AnyRef] {

  val sql: String =
    """ select a.user_id as member_id,a.username as member_name,a.nick_name,
      | a.mobile,a.member_type,a.member_type_name,a.membership_level_type,
      | a.level_name as membership_level_name,a.mp_id as product_code,
      | a.product_name,a.product_num,product_price,a.company_id,a.outer_source,a.dt as data_dt
      | from dw.bi_user_behavior_inc a where a.event_name = 4 and
      |""".stripMargin

  val table = DataBaseNameConstants.DR + "." + TableNameContants.BI_MEMBER_ADD_CART_DAILY

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    for(day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1))) {
      var dt = DateUtil.getDateDayString(day)
      val spark = SparkSessionBuilder.build()
      var newDataSetRequest = new DataSetRequest(
      )
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // Unlike similar jobs, no SQLUtil.where is added here, because the base query already holds
      // WHERE and the trailing "and".
      val sqlNew = sql + newDataSetRequest.getSQLCondition("a")
      SQLUtil.doInsertNewDirectorySQLAtomic(table, sqlNew, dataSetRequest.env, dt, spark)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[AnyRef] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    BIMemberAddCartDaily.calcAndSave(dataSetRequest)
  }

}
