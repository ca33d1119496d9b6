/*
 * Builds a per-company daily points summary for each day in a requested range and writes it into
 * that day's partition of a DWS table. For each day, four Spark SQL queries each fill a different
 * subset of the same fifteen columns and leave the rest null. Every row becomes a PointModel keyed
 * by company and day. The four results are unioned, grouped by that key and merged through
 * CombineUtil, so the rows sharing a key are combined before being written. The queries are
 * templates whose #env# and #dt# placeholders are replaced for each day.
 */
package com.calvatro.horse.spark.dr.point

import java.math.BigDecimal

import com.calvatro.horse.spark.common.{CombineUtil, DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.PointModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.joda.time.{DateTime, Period}
import org.apache.spark.rdd.RDD.rddToPairRDDFunctions

object BIPointDaily extends DataSetCalcTrait[Product] {

	/**
	 * Target table, built as database name, a dot, then table name.
	 */
	val result_table = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_USER_POINT_DAILY

	// 总发放 分组
	val user_point_sql =
		// Has no dt filter, so the totals are whatever dwd_user_account holds when the job runs;
		// the day only reaches the row through data_dt.
		s"""
		   |select
		   |
		   |company_id,
		   |sum(cumulate_amount) as cumulate_amount,
		   |null as inc_cumulate_amount,
		   |sum(balance_amount) as balance_amount,
		   |sum(used_amount) as used_amount,
		   |null as inc_used_amount,
		   |null as expired_amount,
		   |null as inc_expired_amount,
		   |null as point_mp_nums,
		   |null as point_mp_sku_nums,
		   |null as can_sale_point_mp_nums,
		   |null as point_mp_brand_nums,
		   |null as point_mp_category_nums,
		   |null as category_id,
		   |'#dt#' as data_dt
		   |
		   |from dwd.dwd_user_account
		   |where env='#env#' and type = 1 and sub_type = 0 and entity_type = 1
		   |group by company_id
		   |
		   |""".stripMargin

	//  增发 4-订单支付; 13-订单取消
	val user_account_flow_sql =
		// Covers the one dt partition. account_process_type 1 counts as issued, 4 and 13 as used,
		// and process_type 46 as expired that day. Rows that don't match give null inside sum, so
		// a company with no matching rows gets null for that column.
		s"""
		   |
		   |select
		   |
		   |company_id,
		   |null as cumulate_amount,
		   |sum(if(account_process_type in (1), change_amount, null)) as inc_cumulate_amount,
		   |null as balance_amount,
		   |null as used_amount,
		   |sum(if(account_process_type in (4,13), change_amount, null)) as inc_used_amount,
		   |null as expired_amount,
		   |sum(if(process_type in (46), change_amount, null)) as inc_expired_amount,
		   |null as point_mp_nums,
		   |null as point_mp_sku_nums,
		   |null as can_sale_point_mp_nums,
		   |null as point_mp_brand_nums,
		   |null as point_mp_category_nums,
			 |null as category_id,
		   |'#dt#' as data_dt
		   |
		   |from dwd.dwd_user_account_record_inc
		   |where env='#env#' and dt='#dt#' and type = 1 and sub_type = 0 and entity_type = 1
		   |group by company_id
		   |
		   |""".stripMargin

	// 积分过期  46-过期;
	val expired_points_sql =
		// The dt<= condition makes this cumulative: running for a day sums every type-46 record in
		// that partition and all earlier ones.
		s"""
		   |
		   |select
		   |
		   |company_id,
		   |null as cumulate_amount,
		   |null as inc_cumulate_amount,
		   |null as balance_amount,
		   |null as used_amount,
		   |null as inc_used_amount,
		   |sum(change_amount) as expired_amount,
		   |null as inc_expired_amount,
		   |null as point_mp_nums,
		   |null as point_mp_sku_nums,
		   |null as can_sale_point_mp_nums,
		   |null as point_mp_brand_nums,
		   |null as point_mp_category_nums,
		   |null as category_id,
		   |'#dt#' as data_dt
		   |
		   |from dwd.dwd_user_account_record_inc
		   |where env='#env#' and dt<='#dt#' and type = 1 and sub_type = 0 and entity_type = 1 and process_type in (46)
		   |group by company_id
		   |
		   |""".stripMargin

	//积分商品
	val point_mp_sql =
		// Reads the current product dimension with no dt filter. A parent_id counts as sellable
		// when can_sale=1 and pricing_mode=1, and either time type is 1 or time type is 2 with a
		// window covering the run date. The run date comes from unix_timestamp(), not #dt#, so
		// backfilled days use the date the job ran. category_id is fixed at -1.
		s"""
		   |select
		   |       pp.company_id,
		   |       null as cumulate_amount,
		   |	     null as inc_cumulate_amount,
		   |       null as balance_amount,
		   |       null as used_amount,
		   |       null as inc_used_amount,
		   |       null as expired_amount,
		   |       null as inc_expired_amount,
		   |       count(distinct (pp.parent_id)) as point_mp_nums,
		   |       count(distinct (pp.merchant_product_id)) as point_mp_sku_nums,
		   |       count(distinct(
		   |           if(pp.can_sale =1 and pp.pricing_mode=1 and ((pp.point_conversion_time_type=1) or (pp.point_conversion_time_type=2 and pp.start_date<=from_unixtime(unix_timestamp(), 'yyyy-MM-dd') and pp.end_date >= from_unixtime(unix_timestamp(), 'yyyy-MM-dd'))),
		   |               pp.parent_id, null) )) as can_sale_point_mp_nums,
		   |       count(distinct pp.brand_id) as point_mp_brand_nums,
		   |       count(distinct pp.category_id) as point_mp_category_nums,
			 |       -1L as category_id,
		   |       '#dt#' as data_dt
		   |from dim.dim_point_mp pp
		   |where pp.env='#env#' and pp.product_type = 3
		   |group by pp.company_id
			 |
		   |""".stripMargin

	override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
		val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
		val startDay = DateTime.parse(dataSetRequest.startDate)
		val endDay = DateTime.parse(dataSetRequest.endDate)
		val period = Period.days(1)
		// Each day is computed and written inside the loop, so if a later day fails, earlier days
		// are already in the table.
		for (day <- DateUtil.dateRange(startDay, endDay, period)) {
			val dt = DateUtil.getDateDayString(day)

			val rdd1 = spark.sql(user_point_sql
				.replaceAll("#env#", dataSetRequest.env)
				.replaceAll("#dt#", dt)
			).rdd.map { r => convertPointModel(r) }

			val rdd2 = spark.sql(user_account_flow_sql
				.replaceAll("#env#", dataSetRequest.env)
				.replaceAll("#dt#", dt)
			).rdd.map { r => convertPointModel(r) }

			val rdd3 = spark.sql(expired_points_sql
				.replaceAll("#env#", dataSetRequest.env)
				.replaceAll("#dt#", dt)
			).rdd.map { r => convertPointModel(r) }

			val rdd4 = spark.sql(point_mp_sql
				.replaceAll("#env#", dataSetRequest.env)
				.replaceAll("#dt#", dt)
			).rdd.map { r => convertPointModel(r) }

			// union all
			val unionRDD = rdd1.union(rdd2).union(rdd3).union(rdd4).groupByKey()
				.map(source => CombineUtil.sameClassCombine(source))
				.map(_._2)
			// Before this, the four pair RDDs were unioned and grouped by the company_day key, and
			// each group was passed to CombineUtil.sameClassCombine, whose second element is kept
			// as the row. Column names come from the PointModel bean's properties.
			val resultDF = spark.sqlContext.createDataFrame(unionRDD, classOf[PointModel])

			// Sets the column order explicitly, since the bean-derived frame doesn't guarantee it.
			val resultConvertDF: DataFrame = resultDF.selectExpr("companyId", "cumulateAmount", "incCumulateAmount", "balanceAmount", "usedAmount",
				"incUsedAmount", "expiredAmount", "incExpiredAmount", "pointMpNums", "pointMpSkuNums", "canSalePointMpNums",
				"pointMpBrandNums", "pointMpCategoryNums", "categoryId", "dataDt")

			// Prints up to 1000 untruncated rows to the driver, which evaluates the plan once
			// before the insert does so again.
			resultConvertDF.show(1000,false)
			// Writes this frame as the dt partition of result_table for the given env.
			SQLUtil.doInsertNewDirectoryDFAtomic(result_table, resultConvertDF, dataSetRequest.env, dt, spark)
		}
		// The session serves every day in the range, so it is closed only after the loop ends.
		spark.close()
	}

	/**
	 * Turns one query row into a (key, PointModel) pair. Decimal sums arrive as
	 * java.math.BigDecimal, and a null amount leaves the model field unset rather than overwriting
	 * it.
	 */
	def convertPointModel(r: Row) = {
		val companyId = r.getAs[Long]("company_id")
		val cumulateAmount = r.getAs[BigDecimal]("cumulate_amount")
		val incCumulateAmount = r.getAs[BigDecimal]("inc_cumulate_amount")
		val balanceAmount = r.getAs[BigDecimal]("balance_amount")
		val usedAmount = r.getAs[BigDecimal]("used_amount")
		val incUsedAmount = r.getAs[BigDecimal]("inc_used_amount")
		val expiredAmount = r.getAs[BigDecimal]("expired_amount")
		val incExpiredAmount = r.getAs[BigDecimal]("inc_expired_amount")
		val pointMpNums = r.getAs[Long]("point_mp_nums")
		val pointMpSkuNums = r.getAs[Long]("point_mp_sku_nums")
		val canSalePointMpNums = r.getAs[Long]("can_sale_point_mp_nums")
		val pointMpBrandNums = r.getAs[Long]("point_mp_brand_nums")
		val pointMpCategoryNums = r.getAs[Long]("point_mp_category_nums")
		val categoryId = r.getAs[Long]("category_id")
		val dataDt = r.getAs[String]("data_dt")

		val model = new PointModel
		if (companyId != null) {
			model.setCompanyId(companyId)
		}

		// These null checks matter because each query fills only some columns; the merge step sees
		// unset fields for the rest.
		if (cumulateAmount != null) {
			model.setCumulateAmount(cumulateAmount)
		}

		if (incCumulateAmount != null) {
			model.setIncCumulateAmount(incCumulateAmount)
		}

		if (balanceAmount != null) {
			model.setBalanceAmount(balanceAmount)
		}

		if (usedAmount != null) {
			model.setUsedAmount(usedAmount)
		}

		if (incUsedAmount != null) {
			model.setIncUsedAmount(incUsedAmount)
		}

		if (expiredAmount != null) {
			model.setExpiredAmount(expiredAmount)
		}

		if (incExpiredAmount != null) {
			model.setIncExpiredAmount(incExpiredAmount)
		}

		if (pointMpNums != null) {
			model.setPointMpNums(pointMpNums)
		}

		if (pointMpSkuNums != null) {
			model.setPointMpSkuNums(pointMpSkuNums)
		}

		if (canSalePointMpNums != null) {
			model.setCanSalePointMpNums(canSalePointMpNums)
		}

		if (pointMpBrandNums != null) {
			model.setPointMpBrandNums(pointMpBrandNums)
		}

		if (pointMpCategoryNums != null) {
			model.setPointMpCategoryNums(pointMpCategoryNums)
		}

		if (dataDt != null) {
			model.setDataDt(dataDt)
		}

		if (categoryId != null) {
			model.setCategoryId(categoryId)
		}

		// For company 42 the key is "42_" followed by the day string. All four queries stamp the
		// same '#dt#', so one company's four rows land under one key.
		val key = companyId + "_" + dataDt
		(key, model)

	}

	override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

	/**
	 * Entry point: turns the arguments into a DataSetRequest and runs the day loop.
	 */
	def main(args: Array[String]): Unit = {
		val dataSetRequest = EnvUtil.convert(args)
		calcAndSave(dataSetRequest)

	}

}
