/*
 * For each day in the request's date range, runs two Spark SQL aggregations over
 * dwd.dwd_user_behavior_inc, maps both results to FlowAnalysisModel rows, unions them and writes
 * that day's rows into the daily flow dimension table. One query counts event 13 per province; the
 * other counts rows per browser. Each SQL template holds #env# and #dt# placeholders that calcFlow
 * fills in before running. One Spark session is built, reused for every day and closed after the
 * loop.
 */
package com.calvatro.horse.spark.dr.flowanalysis

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.FlowAnalysisModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, SparkSession}
import org.joda.time.{DateTime, Period}

/**
  * 流量分析加工
  */
object BIFlowAnalysisDaily extends DataSetCalcTrait[Object] {
  val tableName = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_FLOW_DIM_NUM_DAILY

  /**
   * dim_type '1' marks province rows. Each name column takes element 0 of collect_set, so if one
   * code has several names, which name is kept is not fixed.
   */
  val flow_area_sql =
    """
      |select
      |channel_code,
      |collect_set(channel_name)[0] channel_name,
      |terminal_source,
      |'' as terminal_name,
      |'#dt#' as data_dt,
      |'1' as dim_type,
      |province_code as dim_code,
      |collect_set(province_name)[0] as dim_name,
      |count(if(event_name=13,1,null)) as dim_num,
      |company_id
      |from
      |dwd.dwd_user_behavior_inc
      |where env='#env#' and dt='#dt#'
      |group by company_id,channel_code,terminal_source,province_code
    """.stripMargin

  /**
   * dim_type '4' marks browser rows, and a null browser gets code '-99' with a fixed fallback
   * name. The counted expression is never null, so dim_num equals the group's row count.
   */
  val flow_browser_sql =
    """
      |select
      |channel_code,
      |collect_set(channel_name)[0] channel_name,
      |terminal_source,
      |'' as terminal_name,
      |'#dt#' as data_dt,
      |'4' as dim_type,
      |if(browser is not null,browser,'-99') as dim_code,
      |if(collect_set(browser)[0] is not null,collect_set(browser)[0],'其他') as dim_name,
      |count(if(browser is not null,browser,'-99')) as dim_num,
      |company_id
      |from
      |dwd.dwd_user_behavior_inc
      |where env='#env#' and dt='#dt#'
      |group by company_id,channel_code,terminal_source,browser
    """.stripMargin

  /**
   * Fills the placeholders with replaceAll, then reads each row with getAs. The Scala types must
   * match the SQL result types: count yields a bigint, so dim_num is read as Long.
   */
  def calcFlow(spark: SparkSession,env:String,dataDt:String, flow_sql:String): RDD[FlowAnalysisModel] = {
    val flowRDD = spark.sql(flow_sql.replaceAll("#env#", env).replaceAll("#dt#", dataDt)).rdd.map(line => {
      val channelCode = line.getAs[String]("channel_code")
      val channelName = line.getAs[String]("channel_name")
      val terminalSource = line.getAs[Int]("terminal_source")
      val terminalName = line.getAs[String]("terminal_name")
      val dataDt = line.getAs[String]("data_dt")
      val dimType = line.getAs[String]("dim_type")
      val dimCode = line.getAs[String]("dim_code")
      val dimName = line.getAs[String]("dim_name")
      val dimNum = line.getAs[Long]("dim_num")
      val companyId = line.getAs[Long]("company_id")
      val model =
        new FlowAnalysisModel(channelCode,channelName,terminalSource,terminalName
        ,dataDt,dimType,dimCode,dimName,dimNum,companyId)
      model
    })
    flowRDD
  }

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env
    // Each step of the range is one day, and each day is computed and written separately.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(dt => {
      val dataDt = DateUtil.getDateDayString(dt)
      val flowAreaRDD = calcFlow(spark,dataSetRequest.env,dataDt,flow_area_sql)
      val flowBrowserRDD = calcFlow(spark,dataSetRequest.env,dataDt,flow_browser_sql)

      val resultRDD = flowAreaRDD.union(flowBrowserRDD)
      // Column names come from the FlowAnalysisModel bean, and selectExpr then sets the column
      // order used for the insert.
      val resultDF = spark.sqlContext.createDataFrame(resultRDD,classOf[FlowAnalysisModel])
      val resultConvertDF = resultDF.selectExpr("channelCode","channelName","terminalSource","terminalName",
        "dataDt","dimType","dimCode","dimName","dimNum","companyId")
      // The write is keyed by env and dataDt, so each day's output goes to its own target.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultConvertDF, dataSetRequest.env, dataDt, spark)
    })

    spark.close()
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
