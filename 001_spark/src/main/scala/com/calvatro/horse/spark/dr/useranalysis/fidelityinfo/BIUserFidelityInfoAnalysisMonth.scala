/*
 * Entry point that runs the monthly user-loyalty jobs for each day from the request's start date
 * to its end date. It builds one Spark session and passes it to every job, then closes it after
 * the loop ends. For each day, the level job and the RFM job get that day's month string, and the
 * status job gets only the day.
 */
package com.calvatro.horse.spark.dr.useranalysis.fidelityinfo

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.common.DateUtil._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 用户忠诚度 fidelity info
  */
object BIUserFidelityInfoAnalysisMonth extends DataSetCalcTrait[Object]{

  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_USER_FIDELITY_INFO_ANALYSIS_MONTH

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    val env = dataSetRequest.env

    // The step is one day, so a range inside one month reruns the same month's jobs once per day.
    for (dt <- dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val month = getMonthString(dt)

      // The level rows replace the month's partition; the RFM rows are added to it after them.
      /**
        * 会员级别信息
        */
      BIUserLevelAnalysisMonth.calc(spark,env,month,dt)

      /**
        * rfm模型分类
        */
      BIUserRFMAnalysisMonth.calc(spark,env,month,dt)

      /**
        * 新老客户分类
        */
      BIUserStatusAnalysisMonth.calc(spark,env,dt)

    }

    // stop
    spark.close()
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    // EnvUtil.convert turns the command-line arguments into the request that supplies env and the
    // date bounds.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
