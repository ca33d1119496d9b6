/*
 * Rebuilds one monthly partition of the user consumption analysis table for each day between the
 * request's start and end dates. For each day it clears that month's partition and directory and
 * then registers the partition again. It then runs ten analysis steps that append into that
 * directory, all over the same window, which ends the day before the month starts.
 */
package com.calvatro.horse.spark.dr.useranalysis.consumeinfo

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 用户消费分析
  */
object BIUserConsumeAnalysisMonth extends DataSetCalcTrait[Object] {

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val startDt = dataSetRequest.startDate
    val endDt = dataSetRequest.endDate
    val env = dataSetRequest.env

    DateUtil.dateRange(DateTime.parse(startDt), DateTime.parse(endDt), Period.days(1)).foreach(dt => {
      val month = DateUtil.getMonthString(dt)
      val location = SQLUtil.genFullLocation(tableName, env, month)
      // Drop, delete and re-add must come before the steps, because the steps only append; files
      // left by an earlier run for this month would otherwise be counted again.
      spark.sql(SQLUtil.getDropPartitionSQL(tableName, env, month))
      HDFSOperation.delete(location)
      spark.sql(SQLUtil.getAddPartitionLocationSQL(tableName, env, month, location))

      val firstDayOfMonth = DateUtil.getFirstDayOfMonth(dt)
      // The window starts 365 days before the month's first day and ends the day before it, so the
      // month's own days are never in it.
      val firstDayOfYear = DateUtil.getDaysBefore(DateTime.parse(firstDayOfMonth), 365)
      val endDayOfYear = DateUtil.getDaysBefore(DateTime.parse(firstDayOfMonth), 1)
      BIUserRegisterOrderPeriod.calc(spark, month, env, firstDayOfYear, endDayOfYear, location)
      BIUserWeekConsumeAnalysis.calc(spark, env, month, firstDayOfYear, endDayOfYear, location)
      BIUserDayHourConsumeAnalysis.calc(spark, env, month, firstDayOfYear, endDayOfYear, location)
      BIUserRecentOrderPeriod.calc(spark, env, month, firstDayOfYear, endDayOfYear, location)
      BIUserRecentOneYearConsumeCount.calc(spark, env, month, firstDayOfYear, endDayOfYear, location)
      BIUserRecentOneYearConsumeAmount.calc(spark, env, month, firstDayOfYear, endDayOfYear, location)
      BIUserRecentUnitPrice.calc(spark, env, month, firstDayOfYear, endDayOfYear, location)
      BIUserRecentFirstUnitPrice.calc(spark, env, month, firstDayOfYear, endDayOfYear, location)
      BIUserRecentUnitPiece.calc(spark, env, month, firstDayOfYear, endDayOfYear, location)
      BIUserRecentFirstUnitPiece.calc(spark, env, month, firstDayOfYear, endDayOfYear, location)
    })
    spark.stop()
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Fully qualified table name, database then table, used by the partition statements and to build
   * the directory location.
   */
  val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_USER_CONSUME_ANALYSIS_MONTH}"

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
