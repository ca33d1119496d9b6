/*
 * Computes, for each day from startDate to endDate, how many users of each company in
 * dwd.dwd_user_account have a balance_amount in each of six ranges, using range widths of 100,
 * 200, 300, 500 and 800 in turn. For each width one grouped SQL count is built and run, and each
 * result row becomes a PointModel whose pointPeriodStr holds the counts as JSON keyed by range.
 * The models for all widths are unioned, turned into a DataFrame and inserted for that day; the
 * Spark session is closed after the last day.
 */
package com.calvatro.horse.spark.dr.point

import com.alibaba.fastjson.JSONObject
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.PointModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

import scala.collection.JavaConversions._

object BIPointDistributionDaily extends DataSetCalcTrait[Product] {

  val result_table = s"${DataBaseNameConstants.DWS}.${TableNameContants.DWS_USER_POINT_DISTRIBUTION_DAILY}"

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env

    // --------------
    // 积分用户数量分布计算规则配置
    // --------------
    val point_period = "100,200,300,500,800"
    val point_num = 6
    val pointPeriods = point_period.split(",")
    val bcPointPeriods = spark.sparkContext.broadcast(pointPeriods)
    val bcPointNum = spark.sparkContext.broadcast(point_num)

    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {

      val dt = DateUtil.getDateDayString(day)
      // Starts empty so that each width's RDD can be unioned onto it, giving one RDD with a row
      // per company and width for the day.
      var unionRDD = spark.sparkContext.emptyRDD[PointModel]

      for (period <- bcPointPeriods.value) {
        val sqlBuilder:StringBuilder = new StringBuilder
        var min = 0
        var max = Integer.MAX_VALUE
        val keys: java.util.ArrayList[String] = new java.util.ArrayList[String]

        // Range i covers width*(i-1)+1 to width*i, except the first, which starts at 0. With width
        // 100 the keys are 0~100, 101~200, 201~300, 301~400 and 401~500, and the last is 501~-1,
        // which counts every balance of 501 or more.
        for (i <- 1 to bcPointNum.value) {
          if (i == 1) {
            min = 0
          } else {
            min = period.toInt * (i - 1) + 1
          }

          max = period.toInt * i

          // The last count expression has no trailing comma because the query text adds ",
          // company_id" after count_sql.
          if (i != point_num) {
            val key = min + "~" + max
            sqlBuilder.++=(s"count(if(balance_amount >= ${min} and balance_amount  <= ${max}, user_id, null)) as `${key}`,")
            keys.add(key)
          } else {
            val key = min + "~-1"
            sqlBuilder.++=(s"count(if(balance_amount >= ${min}, user_id, null)) as `${key}`")
            keys.add(key)
          }

        }

        val count_sql = sqlBuilder.toString()

        val origin_data_sql =
          s"""
							   |select
							   |
							   |${count_sql},
							   |company_id,
							   |${period} as point_period,
							   |'${dt}' as data_dt
							   |
							   |from
							   |dwd.dwd_user_account
							   |where env='${env}' and type = 1 and sub_type = 0 and entity_type = 1
							   |group by company_id
							   |
							   |""".stripMargin

        println(s"origin_data_sql: ${origin_data_sql}")

        val jsonObj = new JSONObject()

        val rdd = spark.sql(origin_data_sql).rdd.map(row => {

          // The keys were added in the same order as the count columns that open the select list,
          // so column i holds the count for keys.get(i).
          for (i <- 0 to keys.length - 1) {
            val key = keys.get(i)
            val count = row.getAs[Long](i)
            jsonObj.put(key, count);
          }

          val pointPeriodStr = jsonObj.toString

          val companyId = row.getAs[Long]("company_id")
          val pointPeriod = row.getAs[Integer]("point_period")

          val dataDt = row.getAs[String]("data_dt")
          val model = new PointModel
          model.setCompanyId(companyId)
          model.setPointPeriod(pointPeriod)
          model.setPointPeriodStr(pointPeriodStr)
          model.setDataDt(dataDt)
          model
        })
        unionRDD = unionRDD.union(rdd)
      }

      var resultDF = spark.sqlContext.createDataFrame(unionRDD, classOf[PointModel])
      // Fixes the column order to companyId, pointPeriod, pointPeriodStr, dataDt before the
      // insert.
      var resultConvertDF = resultDF.selectExpr("companyId",
        "pointPeriod",
        "pointPeriodStr",
        "dataDt")

      // Runs one insert per day, passing env and dt along with the day's DataFrame.
      SQLUtil.doInsertNewDirectoryDFAtomic(result_table,
        resultConvertDF,
        dataSetRequest.env,
        dt,
        spark)
    }

    spark.close()
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
