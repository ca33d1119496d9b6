/*
 * Totals each day's point changes per company and type name, split into two point types, and
 * writes them to one daily partition for every day in the requested range. For each day,
 * calcAndSave fills env and day into two aggregate queries, maps their rows to PointModel beans
 * through convertPointModel, unions them and hands the frame to SQLUtil. One Spark session serves
 * all days and is closed after the loop.
 */
package com.calvatro.horse.spark.dr.point

import java.math.BigDecimal

import com.calvatro.horse.spark.common.{DataBaseNameConstants, TableNameContants}
import com.calvatro.horse.spark.dr.model.PointModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.common._
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

/**
  * 构建点数日订单增量表
  */
object BIPointTypeDaily extends DataSetCalcTrait[Product] {

	val result_table = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_USER_POINT_TYPE_DAILY

	/**
	 * Point_type '1' totals come from account_process_type 1, summed per company and type name, so
	 * amounts 10 and 5 for one pair give a single row of 15.
	 */
	val send_point_sql =
		   """
		   |
		   |select
		   |	uaf.company_id,
		   |	uaf.type_name,
		   |	sum(uaf.change_amount) as change_amount,
		   | 	'1' as point_type,
		   |	'#dt#' as data_dt
		   |from dwd.dwd_user_account_record_inc uaf
		   |where uaf.env='#env#' and uaf.dt='#dt#' and uaf.type = 1 and uaf.sub_type = 0 and uaf.entity_type = 1 and uaf.account_process_type in (1)
		   |group by uaf.company_id,uaf.type_name
		   |
		   |""".stripMargin

	/**
	 * Same filters and grouping as send_point_sql, but for account_process_type 4 or 13 and tagged
	 * '2'; 3 under type 4 and 2 under type 13 for one pair give one row of 5.
	 */
	val use_point_sql =
		   """
		   |
		   |select
		   |	uaf.company_id,
		   |	uaf.type_name,
		   |	sum(uaf.change_amount) as change_amount,
		   | 	'2' as point_type,
		   |	'#dt#' as data_dt
		   |from dwd.dwd_user_account_record_inc uaf
		   |where uaf.env='#env#' and uaf.dt='#dt#' and uaf.type = 1 and uaf.sub_type = 0 and uaf.entity_type = 1 and uaf.account_process_type in (4,13)
		   |group by uaf.company_id,uaf.type_name
		   |
		   |""".stripMargin


	override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
		val spark = SparkSessionBuilder.build(getClass.getSimpleName)

		DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
			.foreach(day => {
				val dt = DateUtil.getDateDayString(day)
				val rdd1 = spark.sql(send_point_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => convertPointModel(r))
				val rdd2 = spark.sql(use_point_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => convertPointModel(r))
				val unionRDD = rdd1.union(rdd2)
				// The schema comes from the PointModel bean properties, so selectExpr below pins
				// the column order that the insert receives.
				val resultDF = spark.sqlContext.createDataFrame(unionRDD, classOf[PointModel])
				val resultConvertDF = resultDF.selectExpr(
					"companyId",
					"typeName",
					"changeAmount",
					"pointType",
					"dataDt")
				resultConvertDF.show(1000, false)
				SQLUtil.doInsertNewDirectoryDFAtomic(result_table, resultConvertDF, dataSetRequest.env, dt, spark)
			})
		spark.close();
	}

	/**
	 * Reads columns by name, so the query aliases must match these names; change_amount must
	 * arrive as a decimal to be read as java.math.BigDecimal.
	 */
	def convertPointModel(r:Row):PointModel = {
		val companyId = r.getAs[Long]("company_id")
		val typeName = r.getAs[String]("type_name")
		val changeAmount = r.getAs[BigDecimal]("change_amount")
		val pointType = r.getAs[String]("point_type")
		val dataDt = r.getAs[String]("data_dt")
		val model = new PointModel
		model.setCompanyId(companyId)
		model.setPointType(pointType)
		model.setTypeName(typeName)
		model.setChangeAmount(changeAmount)
		model.setDataDt(dataDt)
		model
	}

	override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

	def main(args: Array[String]): Unit = {
		val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
		BIPointTypeDaily.calcAndSave(dataSetRequest)
	}

}
