/*
 * For each day in the requested range, this job totals growth-value account records per company
 * and type name into two groups, tagged growth type '1' and '2', and writes them to a daily result
 * table. main turns the arguments into a request. calcAndSave then fills the env and day into both
 * SQL templates, maps the rows to GrowthModel beans, unions the two groups and inserts each day
 * separately. The Spark session is shared by all days and closed once after the loop.
 */
package com.calvatro.horse.spark.dr.growth

import com.calvatro.horse.spark.common.DateUtil.dateRange
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.GrowthModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql._
import org.joda.time.{DateTime, Period}

object BIGrowthTypeDaily extends DataSetCalcTrait[Product]{

  val result_table = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_USER_GROWTH_TYPE_DAILY

  /**
   * The #env# and #dt# placeholders are filled by replaceAll for each day, and data_dt echoes that
   * day string back into every row.
   */
  val send_growth_sql =
		   s"""
			   |select
			   |	uaf.company_id,
			   |	uaf.type_name as type_name,
			   |	sum(uaf.change_amount) as change_growth,
			   | 	count(1) as type_count,
			   | 	'1' as growth_type,
			   |	'#dt#' as data_dt
			   |from dwd.dwd_user_account_record_inc uaf
			   |where uaf.env='#env#' and uaf.dt='#dt#' and uaf.type = 2 and uaf.sub_type = 1 and uaf.entity_type = 1 and uaf.account_process_type in (1, 7)
			   |group by uaf.company_id,uaf.type_name
			   |""".stripMargin


  /**
   * This matches the query above except for the account_process_type filter and the '2' tag, so
   * both results share one column layout for the union.
   */
  val use_growth_sql =
		   s"""
			   |select
			   |	uaf.company_id,
			   |	uaf.type_name as type_name,
			   |	sum(uaf.change_amount) as change_growth,
			   | 	count(1) as type_count,
			   | 	'2' as growth_type,
			   |	'#dt#' as data_dt
			   |from dwd.dwd_user_account_record_inc uaf
			   |where uaf.env='#env#' and uaf.dt='#dt#' and uaf.type = 2 and uaf.sub_type = 1 and uaf.entity_type = 1 and uaf.account_process_type in (4,13)
			   |group by uaf.company_id,uaf.type_name
			   |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val start = DateTime.parse(dataSetRequest.startDate)
    val end = DateTime.parse(dataSetRequest.endDate)
    // One DateTime per day from start to end, each handled independently.
    val range = dateRange(start, end, Period.days(1))
    for (day <- range) {
      val dt = DateUtil.getDateDayString(day)
      //发送成长值
      val rdd1 = spark.sql(send_growth_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(convertGrowthModel(_))
      //使用成长值
      val rdd2 = spark.sql(use_growth_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(convertGrowthModel(_))

      // The union concatenates the two groups without removing duplicates.
      val unionRDD = rdd1.union(rdd2)
      // Bean reflection picks the columns, so selectExpr fixes their names and order explicitly.
      val resultDF = spark.sqlContext.createDataFrame(unionRDD, classOf[GrowthModel])
      val resultConvertDF = resultDF.selectExpr(
        "companyId",
        "growthType",
        "growthTypeName",
        "changeGrowth",
        "typeCount",
        "dataDt"
      )

      // An exception here leaves the loop, keeping the days already written and skipping
      // spark.close.
      SQLUtil.doInsertNewDirectoryDFAtomic(result_table, resultConvertDF, dataSetRequest.env, dt, spark)
    }
    spark.close()
  }

  /**
   * getAs[Long] expects company_id and count(1) to arrive as bigint, and a mismatched type fails
   * at runtime.
   */
  def convertGrowthModel(r : Row): GrowthModel = {
    val companyId = r.getAs[Long]("company_id")
    val growthTypeName = r.getAs[String]("type_name")
    val changeGrowth = r.getAs[java.math.BigDecimal]("change_growth")
    val typeCount = r.getAs[Long]("type_count")
    val growthType = r.getAs[String]("growth_type")
    val dataDt = r.getAs[String]("data_dt")
    val model = new GrowthModel()
    model.setCompanyId(companyId)
    model.setGrowthType(growthType)
    model.setGrowthTypeName(growthTypeName)
    model.setChangeGrowth(changeGrowth)
    model.setTypeCount(typeCount)
    model.setDataDt(dataDt)
    model
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
