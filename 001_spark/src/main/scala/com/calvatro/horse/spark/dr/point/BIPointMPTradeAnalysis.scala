/*
 * Runs one Spark SQL query for each day in a requested date range and writes the result as that
 * day's data in an ADS table. The query joins paid leaf order records to their order items, the
 * point merchandise dimension and the category dimension. Each result row is copied into a
 * PointModel bean. The query fills `#env#` and `#dt#` placeholders that calcAndSave replaces, and
 * convertPointModel reads columns by the query's aliases, so the two must change together. One
 * Spark session serves every day and is closed after the last.
 */
package com.calvatro.horse.spark.dr.point

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.PointModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.joda.time.{DateTime, Period}

/**
 * @Description:多平台积分兑换统计
 **/
object BIPointMPTradeAnalysis extends DataSetCalcTrait[Product] {

	/**
	 * Target table, built from the ADS database constant and the daily table constant and passed
	 * to SQLUtil on each day's write.
	 */
	val result_table: String = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_POINT_MP_TRADE_DAILY}"

	/**
	 * Filters only touch sof, so the left joins keep orders that lack a matching item, point
	 * product or category, and those columns come back null. Category levels come from Spark's
	 * zero-based split on '>': a path "a>b>c>d" yields b, c and d as first, second and third
	 * levels, and index 0 is skipped.
	 */
	val origin_data_sql: String =
		"""
		  |select
		  |		  sof.company_id,
          |       si.store_mp_id,
          |       si.product_cname as mp_name,
          |       si.brand_id,
          |       si.brand_name,
          |       si.category_id,
          |       si.category_name,
			|       cast(split(c.full_id_path,'>')[1] as Long) as first_category_id,split(c.full_name_path,'>')[1] as first_category_name,
			|       cast(split(c.full_id_path,'>')[2] as Long) as second_category_id,split(c.full_name_path,'>')[2] as second_category_name,
			|       cast(split(c.full_id_path,'>')[3] as Long) as third_category_id,split(c.full_name_path,'>')[3] as third_category_name,
		  |       si.product_item_num as sales_num,
			|       pp.total_num as exchange_total_num,
		  |       sof.amount as sales_point,
		  |       pp.point as origin_point,
		  |       pp.amount as origin_amount,
		  |       si.product_item_amount as sales_amount,
		  |       '#dt#' as data_dt
		  |       
		  |from dwd.dwd_trade_order_record_inc sof
		  |         left join dwd.dwd_trade_order_item_inc si on  si.env='#env#' and si.dt='#dt#' and sof.order_code = si.order_code and sof.company_id = si.company_id
		  |    			left join dim.dim_point_mp pp on pp.env='#env#' and si.store_mp_id = pp.merchant_product_id and si.company_id=pp.company_id
			|         left join dim.dim_product_category c on c.id = si.category_id and c.company_id = si.company_id and c.env = '#env#'
		  |where sof.env='#env#' and sof.dt='#dt#'
		  |  and sof.is_leaf = 1
		  |  and sof.order_source = 6
		  |  and sof.payment_channel = 1002
		  |  and sof.is_pay_order = 1
		  |""".stripMargin

	/**
	 * @Description: 按天汇总多平台积分兑换的商品明细并写入结果表
	 **/
	def calcAndSave(dataSetRequest: DataSetRequest) {
		val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)

		// Days are handled one after another, and each day is fully written before the next query
		// runs.
		DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
			val dt = DateUtil.getDateDayString(day)

			// Both placeholders are replaced in the query text before parsing, so data_dt in every
			// row equals the day being processed.
			val rdd = spark.sql(origin_data_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
				.rdd.map(r => convertPointModel(r))
			// Bean-based creation infers the schema from PointModel's properties, so columns carry
			// camelCase property names rather than the query's snake_case aliases.
			val resultDF = spark.sqlContext.createDataFrame(rdd, classOf[PointModel])

			// Puts the columns into an explicit fixed order instead of the order that bean
			// inference produces.
			val resultConvertDF = resultDF.selectExpr("companyId", "storeMpId", "mpName", "brandId", "brandName", "categoryId", "categoryName"
				, "firstCategoryId", "firstCategoryName", "secondCategoryId", "secondCategoryName", "thirdCategoryId", "thirdCategoryName"
				, "salesNum", "salesPoint", "originPoint", "originAmount", "salesAmount", "exchangeTotalNum", "dataDt")

			// Writes this day's frame under the request's env and the current dt.
			SQLUtil.doInsertNewDirectoryDFAtomic(result_table, resultConvertDF, dataSetRequest.env, dt, spark)
		})
		spark.close()
	}

	/**
	 * Maps one query row to a bean by column alias. Long fields read through getAs unbox a null,
	 * such as one from an unmatched left join, to 0. String and BigDecimal fields keep the null. A
	 * column whose runtime type differs from the requested one fails with a ClassCastException.
	 */
	def convertPointModel(r: Row): PointModel = {
		val companyId = r.getAs[Long]("company_id")
		val storeMpId = r.getAs[Long]("store_mp_id")
		val mpName = r.getAs[String]("mp_name")
		val brandId = r.getAs[Long]("brand_id")
		val brandName = r.getAs[String]("brand_name")
		val categoryId = r.getAs[Long]("category_id")
		val categoryName = r.getAs[String]("category_name")
		val firstCategoryId = r.getAs[Long]("first_category_id")
		val firstCategoryName = r.getAs[String]("first_category_name")
		val secondCategoryId = r.getAs[Long]("second_category_id")
		val secondCategoryName = r.getAs[String]("second_category_name")
		val thirdCategoryId = r.getAs[Long]("third_category_id")
		val thirdCategoryName = r.getAs[String]("third_category_name")
		val salesNum = r.getAs[Long]("sales_num")
		val salesPoint = r.getAs[java.math.BigDecimal]("sales_point")
		val originPoint = r.getAs[Long]("origin_point")
		val originAmount = r.getAs[java.math.BigDecimal]("origin_amount")
		val salesAmount = r.getAs[java.math.BigDecimal]("sales_amount")
		val exchangeTotalNum = r.getAs[Long]("exchange_total_num")
		val dataDt = r.getAs[String]("data_dt")

		val model = new PointModel()
		model.setCompanyId(companyId)
		model.setStoreMpId(storeMpId)
		model.setMpName(mpName)
		model.setBrandId(brandId)
		model.setBrandName(brandName)
		model.setCategoryId(categoryId)
		model.setCategoryName(categoryName)
		model.setFirstCategoryId(firstCategoryId)
		model.setFirstCategoryName(firstCategoryName)
		model.setSecondCategoryId(secondCategoryId)
		model.setSecondCategoryName(secondCategoryName)
		model.setThirdCategoryId(thirdCategoryId)
		model.setThirdCategoryName(thirdCategoryName)
		model.setSalesNum(salesNum)
		model.setSalesPoint(salesPoint)
		model.setOriginPoint(originPoint)
		model.setOriginAmount(originAmount)
		model.setSalesAmount(salesAmount)
		model.setExchangeTotalNum(exchangeTotalNum)
		model.setDataDt(dataDt)

		model
	}

	override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

	def main(args: Array[String]): Unit = {
		// Builds the request, which supplies env, startDate and endDate, from the command-line
		// arguments.
		calcAndSave(EnvUtil.convert(args))
	}
}
