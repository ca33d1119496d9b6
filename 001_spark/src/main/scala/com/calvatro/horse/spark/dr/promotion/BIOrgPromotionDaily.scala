/*
 * Copies three promotion-effect tables from the ads layer into one organisation-level daily table,
 * with one partition for each day in the requested range. For each day, the env and day are
 * substituted into three selects. Their results are stacked with union and reduced to at most 3
 * partitions, and SQLUtil writes the frame into that day's partition. The object is marked
 * deprecated.
 */
package com.calvatro.horse.spark.dr.promotion

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

//促销活动在组织层面的网站整体指标
//数据来源：ads.ads_promotion_mp_affect_calc_daily、ads.ads_promotion_user_merchant_affect_calc_daily、ads.ads_promotion_user_affect_calc_daily
@Deprecated
object BIOrgPromotionDaily extends DataSetCalcTrait[AnyRef] {

	val table = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_ORG_PROMOTION_DAILY

	/**
	 * This is the only source that carries the last four metrics. Its column list fixes the order
	 * and count that the other two selects must match, because Dataset.union pairs columns by
	 * position, not by name.
	 */
	val BIPromotionMpAffectDailySql =
		"""
		  |select
		  |promotion_id, merchant_id,store_id,channel_code,company_id,
		  |pv,uv,sales_order_num,sales_amount,purchase_total_amount,other_sales_amount,new_user_num,order_user_num,org_flag,data_type,calc_dt,calc_date_type, '#dt#' as data_dt,
		  |sales_num,create_order_user_num,discount_amount,promotion_pay_order_amount
		  |from ads.ads_promotion_mp_affect_calc_daily
		  |where env = '#env#' and dt = '#dt#'
    """.stripMargin

	/**
	 * Pads the four metrics that this source lacks with null, so the row shape lines up with the
	 * first select.
	 */
	val BIPromotionUserMerchantAffectDailySql =
		"""
		  |select
		  |promotion_id, merchant_id,store_id,channel_code,company_id,
		  |pv,uv,sales_order_num,sales_amount,purchase_total_amount,other_sales_amount,new_user_num,order_user_num,org_flag,data_type,calc_dt,calc_date_type, '#dt#' as data_dt,
		  |null as sales_num,null as create_order_user_num,null as discount_amount,null as promotion_pay_order_amount
		  |from ads.ads_promotion_user_merchant_affect_calc_daily
		  |where env = '#env#' and dt = '#dt#'
    """.stripMargin

	/**
	 * Same shape as the merchant-level select, but reads the user-level table.
	 */
	val BIPromotionUserAffectDailySql =
		"""
        |select
        |promotion_id, merchant_id,store_id,channel_code,company_id,
        |pv,uv,sales_order_num,sales_amount,purchase_total_amount,other_sales_amount,new_user_num,order_user_num,org_flag,data_type,calc_dt,calc_date_type, '#dt#' as data_dt,
        |null as sales_num,null as create_order_user_num,null as discount_amount,null as promotion_pay_order_amount
        |from ads.ads_promotion_user_affect_calc_daily
        |where env = '#env#' and dt = '#dt#'
      """.stripMargin

	override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
		var spark = SparkSessionBuilder.build(getClass.getSimpleName)

		DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
			.foreach(day => {
				val dt = DateUtil.getDateDayString(day)
				// Each #env# and #dt# marker is replaced in the SQL text, so dt serves both as the
				// partition filter and as the constant data_dt column.
				val resultDF = spark.sql(BIPromotionMpAffectDailySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
					.union(spark.sql(BIPromotionUserMerchantAffectDailySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
					.union(spark.sql(BIPromotionUserAffectDailySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
        	.coalesce(3)

				SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, dt, spark)
			})
	}

	override def loadDS(dataSetRequest: DataSetRequest): Dataset[AnyRef] = ???

	def main(args: Array[String]): Unit = {
		val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
		BIOrgPromotionDaily.calcAndSave(dataSetRequest)
	}

}
