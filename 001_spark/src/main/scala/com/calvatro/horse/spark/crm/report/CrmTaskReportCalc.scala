/*
 * Drives the CRM report calculations for each day between the request's start and end dates. One
 * Spark session is built once and reused by every calculation. For each day, the sales, order,
 * user, area, level-up, product and return reports are called in a fixed sequence with that day's
 * dt string.
 */
package com.calvatro.horse.spark.crm.report

import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import org.joda.time.{DateTime, Period}

object CrmTaskReportCalc {
  def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val startTime = DateTime.parse(dataSetRequest.startDate)
    val endTime = DateTime.parse(dataSetRequest.endDate)
    // Steps through the date range one day at a time; whether the end date is included is decided
    // by DateUtil.dateRange.
    val allDays = DateUtil.dateRange(startTime, endTime, Period.days(1))
    for (day <- allDays) {
      // Each day is formatted into the dt string that every calculation uses for partition filters
      // and output.
      val dt = DateUtil.getDateDayString(day)
      //主要数据
      CrmTaskNodeReportCalc.calcTaskNodeSaleData(spark, dataSetRequest, dt)
      CrmTaskNodeReportCalc.calcAnalysisOrder(spark, dataSetRequest, dt)
      //用户数据
      CrmTaskNodeUserReportCalc.calcAnalysisNodeUser(spark, dataSetRequest, dt)
      CrmTaskNodeUserReportCalc.calcAnalysisNodeUserArea(spark, dataSetRequest, dt)
      CrmTaskNodeUserReportCalc.calcAnalysisNodeUserLevelUp(spark, dataSetRequest, dt)
      //单品数据
      CrmTaskNodeMpReportCalc.calcAnalysisNodeMpReport(spark, dataSetRequest, dt)
      //退货数据
      CrmTaskNodeReturnReportCalc.calcAnalysisNodeReturnReport(spark, dataSetRequest, dt)
    }
  }



  /**
   * Lets the calculation stage run alone, with the request parsed from command-line arguments.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
