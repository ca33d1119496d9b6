/*
 * Copies each day's member purchase rows from dr.bi_member_daily into the customer purchase table.
 * It handles one day at a time: a fresh DataSetRequest with start and end both set to that day
 * produces the row filter for alias a. SQLUtil.where joins that filter to the base query, and the
 * day's result is inserted atomically under that dt.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BICustomerPurchaseDaily extends DataSetCalcTrait[AnyRef] {

  val sql: String =
    """select member_id,mobile,member_type,member_type_name,order_count,order_total,
      |order_max,return_order_count,return_order_total,
      |company_id,order_product_count,outer_source,dt as data_dt
      |from dr.bi_member_daily a
    """.stripMargin

  val table = DataBaseNameConstants.DR + "." + TableNameContants.BI_CUSTOMER_PURCHASE_DAILY

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    for(day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1))) {
      // dt is both the filter day and the target partition value, so each day replaces only its
      // own output.
      var dt = DateUtil.getDateDayString(day)
      val spark = SparkSessionBuilder.build()
      var newDataSetRequest = new DataSetRequest(
      )
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // The space keeps the stripMargin text apart from the WHERE keyword that SQLUtil.where adds.
      val sqlNew = sql + " " + SQLUtil.where + newDataSetRequest.getSQLCondition("a")
      SQLUtil.doInsertNewDirectorySQLAtomic(table, sqlNew, dataSetRequest.env, dt, spark)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[AnyRef] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    BICustomerPurchaseDaily.calcAndSave(dataSetRequest)
  }

}
