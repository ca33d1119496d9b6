/*
 * Expands a promotion's start and end dates in Spark into one row per day, giving per-day
 * promotion features. getPromotionDF starts a session, parallelizes one in-memory promotion row,
 * flat-maps it over each day, then maps the daily rows and collects them to the driver. main only
 * reads the request from the arguments and sets its date window.
 */
package com.calvatro.horse.spark.salesprediction.promotion

import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable.ListBuffer
/**
  * 促销商品特征
  *
  */
object PromotionFeatureProcessTest {
  /**
   * SQL template whose #data_dt# placeholder stands for the date.
   */
  val retSql =
    """
      |select 111,'1122',240,'#data_dt#'
    """.stripMargin

  def getPromotionDF(dataSetRequest:DataSetRequest) ={
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    val schema = StructType(Array(
      StructField("mpId", LongType, true),
      StructField("promotion_level", StringType, true),
      StructField("company_id", LongType, true),
      StructField("dt", StringType, true)
    ))

    // Fields by position are mpId, promotion level, company id, start date and end date. Both
    // dates must parse with DateTime.parse.
    val rdd = spark.sparkContext.parallelize(Seq(Row(1,"1",240,"2018-11-10","2018-11-20") ))
    // expand each promotion row into one row per day of its date range
    rdd.flatMap(row =>{
      val startDt = row.getAs[String](3)
      val endDt = row.getAs[String](4)
      val mpId = row.getAs[Int](0)
      val promotion_level = row.getAs[String](1)
      val company_id = row.getAs[Int](2)
      var list = ListBuffer[Row]()
      // Steps through DateUtil.dateRange one day at a time from the start date toward the end
      // date. Each day is formatted by getDateDayString into the row's fourth field.
      DateUtil.dateRange(DateTime.parse(startDt),DateTime.parse(endDt),Period.days(1)).foreach(dt =>{
          val data_dt = DateUtil.getDateDayString(dt)
          list += Row(mpId,promotion_level,company_id,data_dt)
      })
      list
    }).map(row =>{
      val startDt = row.getAs[String](3)
      val endDt = row.getAs[String](3)
      val mpId = row.getAs[Int](0)
      val promotion_level = row.getAs[String](1)
      val company_id = row.getAs[Int](2)
    }).collect()
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
      dataSetRequest.startDate = "2018-11-11"
    dataSetRequest.endDate = "2018-11-20"
  }
}
