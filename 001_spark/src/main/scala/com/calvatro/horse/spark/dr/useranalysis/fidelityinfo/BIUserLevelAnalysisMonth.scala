/*
 * Counts users per company and membership level in dim_user for one env and writes the counts to
 * the loyalty table under the given month with flag "3". The month only labels the rows, because
 * the query has no date filter.
 */
package com.calvatro.horse.spark.dr.useranalysis.fidelityinfo

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.UserFidelityInfoAnalysisModel
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime

/**
 * 用户忠诚度 fidelity info
 */
object BIUserLevelAnalysisMonth {

  /**
   * Rows with a null company_id are dropped, while users with a null level name are grouped
   * together under a null keyword.
   */
  val bi_user_level_analysis_month_sql =
    """
      |select
      |   b.company_id,
      |   count(b.id) as num,
      |   b.membership_level_name as member_level_name
      |from dim.dim_user b
      |where b.env='#env#' and b.company_id is not null
      |group by b.company_id, b.membership_level_name
    """.stripMargin

  def calc(spark:SparkSession,env:String,month:String,dt:DateTime): Unit = {

    import spark.sql

    // Each grouped row becomes one model: a company 7 with 3 users at one level gives (7, that
    // level, 3, "3").
    val userLevelAnalysisRDD = sql(bi_user_level_analysis_month_sql.replaceAll("#env#", env)).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val key = line.getAs[String]("member_level_name")
      val num = line.getAs[Long]("num")
      val model = new UserFidelityInfoAnalysisModel(companyId, key, num, "3")
      model
    })

    if (userLevelAnalysisRDD != null){
      val resultDF = spark.sqlContext.createDataFrame(userLevelAnalysisRDD,classOf[UserFidelityInfoAnalysisModel])
      val resultConvertDF = resultDF.selectExpr("companyId","keyword", "num","flag",
        "'" + month + "'")
      // This writes to the table named in BIUserFidelityInfoAnalysisMonth, keyed by env and month,
      // with the month literal as the last column.
      SQLUtil.doInsertNewDirectoryDFAtomic(BIUserFidelityInfoAnalysisMonth.tableName,resultConvertDF,env,month,spark)
    }

  }
}
