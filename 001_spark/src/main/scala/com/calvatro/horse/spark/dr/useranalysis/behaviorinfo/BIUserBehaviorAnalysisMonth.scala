/*
 * For each day in the request range, this computes two top-ten lists over the 365 days ending on
 * that day: device names and search keywords from user behavior rows. Each row becomes a
 * UserBehaviorAnalysisModel tagged with flag "2" for devices or "5" for keywords. The two RDDs are
 * unioned into one bean-based DataFrame with the month string appended, then written to the ADS
 * monthly table under that month. Several days of the same month each write to the same month key,
 * so the last day processed supplies the data written last.
 */
package com.calvatro.horse.spark.dr.useranalysis.behaviorinfo

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dr.model.UserBehaviorAnalysisModel
import org.apache.spark.sql.SparkSession
import org.joda.time.{DateTime, Period}

object BIUserBehaviorAnalysisMonth extends DataSetCalcTrait[Object] {
  /**
    * 设备分布
    *
    * 搜索词 TOP 10
    */
  val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_USER_BEHAVIOR_ANALYSIS_MONTH}"
    // The limit 10 applies after ordering the whole grouped result, so it yields ten rows in total
    // across all companies and stores, not ten per store.
    val user_mobile_sql =
      """
      |SELECT company_id,
      |        channel_code,
      |        merchant_id,
      |        merchant_store_id store_id,
      |        device_name,
      |        count(1) AS num
      |FROM dwd.dwd_user_behavior_inc
      |WHERE env='#env#' AND dt >= '#startDt#' AND dt <= '#endDt#' AND device_name is NOT null
      |GROUP BY  company_id,channel_code,merchant_id,merchant_store_id,device_name
      |ORDER BY  num DESC limit 10
    """.stripMargin

  def calcUserMobile(spark:SparkSession,env:String,startDt:String,endDt:String) = {
    //设备
    val userMobileRDD = spark.sql(user_mobile_sql.replaceAll("#env#",env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val merhcantId = line.getAs[Long]("merchant_id")
      // store_id is read as a string and converted to Long. A null becomes 0, and a non-numeric
      // value would throw during the conversion.
      val storeId = Option(line.getAs[String]("store_id")).map(_.toLong).getOrElse(0L)
      val channelCode = line.getAs[String]("channel_code")
      val model = new UserBehaviorAnalysisModel(companyId,merhcantId,storeId,channelCode)

      val deviceName = line.getAs[String]("device_name")
      val num = line.getAs[Long]("num")
      model.setKeyword(deviceName)
      model.setNum(num)
      // The flag is the only field that separates device rows from keyword rows once both are
      // unioned into the same model type.
      model.setFlag("2")
      model
    })
    userMobileRDD
  }

  /**
   * Same shape as the device query but counts keywords, dropping nulls and the literal '*****'
   * before taking the overall top ten.
   */
  val user_keyword_sql =
    """
      |SELECT company_id,
      |        channel_code,
      |        merchant_id,
      |        merchant_store_id store_id,
      |        keyword,
      |        count(1) AS num
      |FROM dwd.dwd_user_behavior_inc
      |WHERE env='#env#'
      |        AND dt >= '#startDt#' AND dt <= '#endDt#'
      |        AND keyword is NOT null and keyword != '*****'
      |GROUP BY  company_id,channel_code,merchant_id,merchant_store_id,keyword
      |ORDER BY  num DESC limit 10
    """.stripMargin

  def calcUserKeyWord(spark:SparkSession,env:String,startDt:String,endDt:String)={
    val userKeyWordRDD = spark.sql(user_keyword_sql.replaceAll("#env#",env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val merhcantId = line.getAs[Long]("merchant_id")
      val storeId = Option(line.getAs[String]("store_id")).map(_.toLong).getOrElse(0L)
      val channelCode = line.getAs[String]("channel_code")
      val model = new UserBehaviorAnalysisModel(companyId,merhcantId,storeId,channelCode)
      val keyword = line.getAs[String]("keyword")
      val num = line.getAs[Long]("num")
      model.setKeyword(keyword)
      model.setNum(num)
      model.setFlag("5")
      model
    })
    userKeyWordRDD
  }

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(dt => {
      val month = DateUtil.getMonthString(dt)
      //近一年的数据
      val startDt = DateUtil.getDaysBefore(dt,365)
      val endDt = DateUtil.getDateDayString(dt)
      //设备分布
      val userMobileRDD = calcUserMobile(spark,dataSetRequest.env,startDt,endDt)

      //搜索词 根据kw去重计算PV
      val userKeyWordRDD = calcUserKeyWord(spark,dataSetRequest.env,startDt,endDt)

      val resultRDD = userMobileRDD.union(userKeyWordRDD)

      // The columns are derived from the bean properties of UserBehaviorAnalysisModel, which is
      // why selectExpr below refers to names like companyId.
      val resultDF = spark.sqlContext.createDataFrame(resultRDD,classOf[UserBehaviorAnalysisModel])
      // Appends the month as a string literal in the last column, so the column order is fixed
      // right here.
      val resultConvertDF = resultDF.selectExpr("companyId","merchantId","storeId","channelCode","keyword","num","flag",s"'${month}'")
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName,resultConvertDF,dataSetRequest.env,month,spark)

    })
    // Closed only after every day in the range has been written.
    spark.close()
  }

  override def loadDS(dataSetRequest: DataSetRequest): org.apache.spark.sql.Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
