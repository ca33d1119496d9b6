/*
 * Builds a daily growth report per company and writes one partition per day to the DWS growth
 * table. For each day in the requested range, calcAndSave runs two aggregate queries over the user
 * account record table: one gives totals up to and including that day, and one gives figures for
 * that day alone. Each result row becomes a keyed GrowthModel via convertGrowthModel. The two sets
 * are grouped by company and day, merged with CombineUtil, and written atomically for that day's
 * partition. The Spark session is shared by every day and is closed only after the last one.
 */
package com.calvatro.horse.spark.dr.growth

import com.calvatro.horse.spark.common.{CombineUtil, DataBaseNameConstants, DateUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.GrowthModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.common.EnvUtil
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

//用户成长css 日报表
object BIGrowthDaily extends DataSetCalcTrait[Product] {

  /**
   * Target table name, combined from database and table constants; the insert overwrites one date
   * partition per day.
   */
  val result_table = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_USER_GROWTH_DAILY

  /**
   * Counts every user row in the environment, not per company, so each company row gets the same
   * user_count.
   */
  val user_count_sql =
    """
      |select count(1) as user_count from dim.dim_user where env='#env#'
      |""".stripMargin

  /**
   * Cumulative figures: dt<= sums all records up to and including the report day, while the
   * incremental columns are left null for the daily query to fill.
   */
  val user_growth_sql =
		s"""
		   |select
		   |    company_id,
		   |    sum(if(account_process_type in (1, 7), change_amount, null)) as cumulate_growth,
		   |    null as inc_cumulate_growth,
		   |    sum(if(account_process_type in (4, 13), change_amount, null)) as used_growth,
		   |    null as inc_used_growth,
		   |    #userCount# as user_count,
		   |    null as cumulate_user_count,
		   |    null as used_user_count,
		   |    '#dt#' as data_dt
		   |
		   |from dwd.dwd_user_account_record_inc
		   |where env='#env#' and dt<='#dt#' and type = 2 and sub_type = 1 and entity_type = 1
		   |group by company_id
		   |
		   |""".stripMargin

	/**
	 * Daily figures: dt= limits it to the report day and uses the same type, sub_type and
	 * entity_type filters; it leaves the cumulative columns and user_count null, the reverse of
	 * user_growth_sql.
	 */
	val user_account_flow_sql =
		s"""
		   |
		   |select
		   |
		   |company_id,
		   |null as cumulate_growth,
		   |sum(if(account_process_type in (1, 7), change_amount, null)) as inc_cumulate_growth,
		   |null as used_growth,
       |sum(if(account_process_type in (4, 13), change_amount, null)) as inc_used_growth,
       |null as user_count,
       |count(distinct(if(account_process_type in (1, 7), user_id, null))) as cumulate_user_count,
       |count(distinct(if(account_process_type in (4, 13), user_id, null))) as used_user_count,
		   |'#dt#' as data_dt
		   |
		   |from dwd.dwd_user_account_record_inc
		   |where env='#env#' and dt='#dt#' and type = 2 and sub_type = 1 and entity_type = 1
		   |group by company_id
		   |
		   |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Each day is handled independently, with its own queries and its own partition write, so one
    // day can be rerun on its own.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)

      //计算用户数量
      val userCountDF = spark.sql(user_count_sql.replaceAll("#env#", dataSetRequest.env))
      // count returns exactly one row, so take(1)(0) is its only row; the value is spliced into
      // the next query as literal text.
      val userCount = userCountDF.take(1)(0).getAs[Long]("user_count").toString
      val rdd1 = spark.sql(user_growth_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#userCount#", userCount).replaceAll("#dt#", dt)).rdd
        .map(convertGrowthModel(_))
      val rdd2 = spark.sql(user_account_flow_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
        .map(convertGrowthModel(_))
      // Both queries group by company, so each key holds one model from the cumulative query plus
      // at most one from the daily query; CombineUtil merges them, and the merged model is kept
      // from its returned pair.
      val finalRDD = rdd1.union(rdd2).groupByKey().map(CombineUtil.sameClassCombine(_)).map(_._2)
      // The frame is built from GrowthModel's bean properties, so selectExpr below fixes which
      // columns are written and in what order.
      val resultDF = spark.sqlContext.createDataFrame(finalRDD, classOf[GrowthModel])

      val resultConvertDF = resultDF.selectExpr(
        "companyId",
        "cumulateGrowth",
        "incCumulateGrowth",
        "usedGrowth",
        "incUsedGrowth",
        "userCount",
        "cumulateUserCount",
        "usedUserCount",
        "dataDt"
      )
      // show runs a Spark job and prints up to 10 rows on the driver before the write.
      resultConvertDF.show(10)
      //写入数据库
      SQLUtil.doInsertNewDirectoryDFAtomic(result_table, resultConvertDF, dataSetRequest.env, dt, spark)

    })
    spark.close()
  }

  // Null columns are skipped, so each model carries only the fields its query computed, which
  // keeps them from clashing when they are combined. For company 42 the key is "42_" followed by
  // the dt text.
  def convertGrowthModel(r: Row): (String, GrowthModel) = {
    val companyId: Long = r.getAs[Long]("company_id")
    val cumulateGrowth: java.math.BigDecimal = r.getAs[java.math.BigDecimal]("cumulate_growth")
    val incCumulateGrowth: java.math.BigDecimal = r.getAs[java.math.BigDecimal]("inc_cumulate_growth")
    val usedGrowth: java.math.BigDecimal = r.getAs[java.math.BigDecimal]("used_growth")
    val incUsedGrowth: java.math.BigDecimal = r.getAs[java.math.BigDecimal]("inc_used_growth")
    // user_count is read as Integer and widened to Long; it is null in daily-query rows and is
    // then left unset.
    val userCount: Integer = r.getAs[Integer]("user_count")
    val cumulateUserCount: Long = r.getAs[Long]("cumulate_user_count")
    val usedUserCount: Long = r.getAs[Long]("used_user_count")
    val dataDt: String = r.getAs[String]("data_dt")

    val model = new GrowthModel

    if (companyId != null) {
      model.setCompanyId(companyId)
    }
    if (cumulateGrowth != null) {
      model.setCumulateGrowth(cumulateGrowth)
    }
    if (incCumulateGrowth != null) {
      model.setIncCumulateGrowth(incCumulateGrowth)
    }
    if (usedGrowth != null) {
      model.setUsedGrowth(usedGrowth)
    }
    if (incUsedGrowth != null) {
      model.setIncUsedGrowth(incUsedGrowth)
    }
    if (userCount != null) {
      model.setUserCount(userCount.toLong)
    }
    if (cumulateUserCount != null) {
      model.setCumulateUserCount(cumulateUserCount)
    }
    if (usedUserCount != null) {
      model.setUsedUserCount(usedUserCount)
    }
    if (dataDt != null) {
      model.setDataDt(dataDt)
    }
    val key = companyId + "_" + dataDt
    (key, model)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {

    ???
  }

  // Parses command-line arguments into the request (environment and date range) and runs the whole
  // computation.
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)

  }
}
