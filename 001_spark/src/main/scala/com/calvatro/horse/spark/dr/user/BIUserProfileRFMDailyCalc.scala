/*
 * Builds a daily per-company RFM summary. Users are bucketed by the most recent window in which
 * they traded (one month, three months, six months, one year, or older) and by a trade count
 * capped at 5. For each bucket it computes the customer count, that count as a share of the
 * company's user total, the trade amount and the per-trade price, and writes the rows to the ADS
 * table for one date. calcRFMDaily fills the placeholders of the four SQL templates in order and
 * registers each result as a temp view that the next template reads. It then inserts the final
 * frame and drops the three views it created.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.{DataBaseNameConstants, SQLUtil, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.SparkSession

/**
  * 用户画像RFM模型每日计算代码
  */
object BIUserProfileRFMDailyCalc {
  /**
   * Target table, written as database.table, that receives one row per company, day range and
   * trade-count level.
   */
  val RFMTableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_RFM_DAILY}"
  /**
   * Daily user-status table from which companyUserCouSQL reads each company's total user count.
   */
  val userDaily = s"${DataBaseNameConstants.DWS}.${TableNameContants.DWS_USER_STATUS_DAILY}"
  /**
   * The one-year order view drives the query, so only users with a row there appear. Every other
   * window is left-joined, and NVL turns a missing match into 0, or into an empty string for
   * recent_trade_time. total_unit_price is total_tra_mon divided by total_tra_mp_num, and a null
   * quotient becomes 0.
   */
  val resourceSQL =
    """
      |select a.company_id,a.user_id,NVL(i.recent_trade_time,"") as recent_trade_time,a.mobile,
      |NVL(j.rec_one_week_tra_cou,0) as rec_one_week_tra_cou,NVL(j.rec_one_week_tra_mon,0) as rec_one_week_tra_mon, NVL(j.rec_one_week_tra_mp_num,0) as rec_one_week_tra_mp_num,
      |NVL(b.rec_one_mon_tra_cou,0) as rec_one_mon_tra_cou,NVL(b.rec_one_mon_tra_mon,0) as rec_one_mon_tra_mon, NVL(b.rec_one_mon_tra_mp_num,0) as rec_one_mon_tra_mp_num,
      |NVL(c.rec_thr_mon_tra_cou,0) as rec_thr_mon_tra_cou,NVL(c.rec_thr_mon_tra_mon,0) as rec_thr_mon_tra_mon, NVL(c.rec_thr_mon_tra_mp_num,0) as rec_thr_mon_tra_mp_num,
      |NVL(d.rec_six_mon_tra_cou,0) as rec_six_mon_tra_cou,NVL(d.rec_six_mon_tra_mon,0) as rec_six_mon_tra_mon, NVL(d.rec_six_mon_tra_mp_num,0) as rec_six_mon_tra_mp_num,
      |NVL(a.rec_one_year_tra_cou,0) as rec_one_year_tra_cou,NVL(a.rec_one_year_tra_mon,0) as rec_one_year_tra_mon, NVL(a.rec_one_year_tra_mp_num,0) as rec_one_year_tra_mp_num,
      |NVL(e.purchase_level,0) as purchase_level,g.prefer_week,h.prefer_period,
      |NVL(cast(i.total_tra_mon/i.total_tra_mp_num as decimal(10,2)),0) as total_unit_price,
      |NVL(i.recent_trade_mon,0) as recent_trade_mon ,NVL(i.total_tra_cou,0) as total_tra_cou
      |from
      |#oneYearOrderTempView# a
      |left join #oneWeekOrderTempView# j on a.company_id = j.company_id and a.user_id = j.user_id
      |left join #oneMonthOrderTempView# b on a.company_id = b.company_id and a.user_id = b.user_id
      |left join #threeMonthOrderTempView# c on a.company_id = c.company_id and a.user_id = c.user_id
      |left join #sixMonthOrderTempView# d on a.company_id = d.company_id and a.user_id = d.user_id
      |left join #userPurchaseLevelTempView# e on a.company_id = e.company_id and a.user_id = e.user_id
      |left join #userPreferWeekTempView# g on a.company_id = g.company_id and a.user_id = g.user_id
      |left join #userPreferPeriodTempView# h on a.company_id = h.company_id and a.user_id = h.user_id
      |left join #totalOrderTempView# i on a.company_id = i.company_id and a.user_id = i.user_id
      |""".stripMargin
  /**
   * Keeps only the all-terminal, all-channel row (-1, -1) for the given env and date. It renames
   * the columns to com and user_cou so that they stay distinct from u1's columns in RFMDailySql.
   */
  val companyUserCouSQL =
    """
      |SELECT company_id AS com ,total_user_num AS user_cou
      |FROM #userDaily#
      |WHERE env='#env#'
      |AND data_dt = '#dt#'
      |AND terminal_source = -1
      |AND channel_code = -1
      |""".stripMargin

  /**
   * The first window with a non-zero count wins. If a user traded in the last month the bucket is
   * 0–30; if only within three months it is 30–90, and so on. A user with no trade in a year gets
   * start 365 and a null end. Example: 0 trades this month and 7 within three months gives start
   * 30, end 90 and tra_count 5, because the count is capped at 5.
   */
  val RFMSQL =
    """
      |SELECT
      |  company_id,
      |  CASE WHEN rec_one_mon_tra_cou <> 0 THEN 0
      |  WHEN rec_thr_mon_tra_cou <> 0  THEN 30
      |  WHEN rec_six_mon_tra_cou <> 0 THEN 90
      |  WHEN rec_one_year_tra_cou <> 0 THEN 180
      |  ELSE 365
      |  END AS start_day_num,
      |  case when rec_one_mon_tra_cou<> 0 THEN 30
      |  WHEN rec_thr_mon_tra_cou <> 0 THEN 90
      |  WHEN rec_six_mon_tra_cou <> 0 THEN 180
      |  WHEN rec_one_year_tra_cou <> 0 THEN 365
      |  ELSE NULL
      |  END AS end_day_num,
      |  CASE WHEN rec_one_mon_tra_cou <> 0 THEN  IF(rec_one_mon_tra_cou>=5 ,5,rec_one_mon_tra_cou)
      |  WHEN rec_thr_mon_tra_cou <> 0  THEN IF(rec_thr_mon_tra_cou>=5 ,5,rec_thr_mon_tra_cou)
      |  WHEN rec_six_mon_tra_cou <> 0 THEN IF(rec_six_mon_tra_cou>=5 ,5,rec_six_mon_tra_cou)
      |  WHEN rec_one_year_tra_cou <> 0  THEN IF(rec_one_year_tra_cou>=5 ,5,rec_one_year_tra_cou)
      |  ELSE NVL(IF(total_tra_cou>=5 ,5,total_tra_cou),0)
      |  END AS tra_count,
      |  rec_one_mon_tra_cou,
      |  rec_thr_mon_tra_cou,
      |  rec_six_mon_tra_cou,
      |  rec_one_year_tra_cou,
      |  total_tra_cou,
      |  rec_one_mon_tra_mon,
      |  rec_thr_mon_tra_mon,
      |  rec_six_mon_tra_mon,
      |  rec_one_year_tra_mon,
      |  recent_trade_mon
      |FROM
      |  #userProfileTempView#
      |""".stripMargin
  /**
   * Groups by company, day range and tra_count. real_tra_num sums the uncapped counts of the same
   * window, and tra_customer_per_price is the amount divided by it, rounded to 2 places. The rate
   * is customers / user_cou × 100, so 12 customers out of 400 users gives 3.0. Starting from u2
   * means a company with no bucket rows still yields one row, with null bucket columns and a count
   * of 0.
   */
  val RFMDailySql =
    """
      |SELECT
      |  ur.company_id,
      |  ur.start_day_num,
      |  ur.end_day_num,
      |  ur.tra_count,
      |  ur.tra_customer_num,
      |  ur.tra_customer_rate,
      |  ur.tra_customer_amount,
      |  ROUND(ur.tra_customer_amount/ur.real_tra_num,2) AS tra_customer_per_price
      |FROM (
      |SELECT
      |  u1.company_id,
      |  u1.start_day_num,
      |  u1.end_day_num,
      |  u1.tra_count,
      |  SUM(  CASE WHEN rec_one_mon_tra_cou <> 0 THEN  rec_one_mon_tra_cou
      |  WHEN rec_thr_mon_tra_cou <> 0  THEN rec_thr_mon_tra_cou
      |  WHEN rec_six_mon_tra_cou <> 0 THEN rec_six_mon_tra_cou
      |  WHEN rec_one_year_tra_cou <> 0  THEN rec_one_year_tra_cou
      |  ELSE NVL(total_tra_cou,0)
      |  END) AS real_tra_num,
      |  COUNT(u1.tra_count) AS tra_customer_num,
      |  NVL((COUNT(u1.tra_count)/u2.user_cou)*100,0.00) AS tra_customer_rate,
      |  SUM( CASE WHEN u1.start_day_num = 0 THEN rec_one_mon_tra_mon
      |    WHEN u1.start_day_num = 30  THEN rec_thr_mon_tra_mon
      |    WHEN u1.start_day_num = 90  THEN rec_six_mon_tra_mon
      |    WHEN u1.start_day_num = 180  THEN rec_one_year_tra_mon
      |    ELSE NVL(recent_trade_mon,0)
      |    END )AS tra_customer_amount
      |FROM #companyUserCouTempView# u2
      |LEFT JOIN #RFMSQLTempView# u1 ON u1.company_id = u2.com
      |GROUP BY u1.start_day_num,u1.end_day_num,u1.tra_count,u1.company_id,u2.user_cou) ur
      |""".stripMargin

  /**
   * The nine view names, which must already be registered, replace the matching placeholders in
   * resourceSQL. dt both selects the user totals and becomes the literal date column in the
   * output. The steps must run in this order because each view is read by the next query.
   */
  def calcRFMDaily(spark: SparkSession, dataSetRequest: DataSetRequest, userPurchaseLevelTempView: String, oneWeekOrderTempView: String, oneMonthOrderTempView: String, threeMonthOrderTempView: String, sixMonthOrderTempView: String, oneYearOrderTempView: String, userPreferWeekTempView: String, userPreferPeriodTempView: String, totalOrderTempView: String, dt: String): Unit = {
    //声明使用临时表名称
    val companyUserCouTempView = s"bi_com_user_cou${System.currentTimeMillis()}"
    // Each name takes its own currentTimeMillis suffix, and the distinct prefixes keep the three
    // views apart even within one millisecond.
    val RFMSQLTempView = s"bi_rfm${System.currentTimeMillis()}"

    // Holds one row per user with the window counts, amounts and preference columns produced by
    // resourceSQL.
    val userProfileTempView = s"bi_userProfile${System.currentTimeMillis()}"
    // createOrReplaceTempView overwrites any view that already has this name instead of failing.
    spark.sql(resourceSQL.replaceAll("#userPurchaseLevelTempView#", userPurchaseLevelTempView).replaceAll("#oneWeekOrderTempView#", oneWeekOrderTempView).replaceAll("#oneMonthOrderTempView#", oneMonthOrderTempView).replaceAll("#threeMonthOrderTempView#", threeMonthOrderTempView).replaceAll("#sixMonthOrderTempView#", sixMonthOrderTempView).replaceAll("#oneYearOrderTempView#", oneYearOrderTempView).replaceAll("#userPreferWeekTempView#", userPreferWeekTempView).replaceAll("#userPreferPeriodTempView#", userPreferPeriodTempView).replaceAll("#totalOrderTempView#", totalOrderTempView)).createOrReplaceTempView(userProfileTempView)
    //resourceSQL 执行生成用户与其标签的对应表userProfileTempView

    //生成公司对应的用户数量 生成表companyUserCouTempView
    spark.sql(companyUserCouSQL.replaceAll("#userDaily#", userDaily).replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(companyUserCouTempView)

    //计算用户所属的天数区间和交易次数档位
    spark.sql(RFMSQL.replaceAll("#userProfileTempView#", userProfileTempView)).createOrReplaceTempView(RFMSQLTempView)
    //按公司、天数区间和交易次数汇总交易客户数、占比、金额和客单价
    val RFMDateDF = spark.sql(RFMDailySql.replaceAll("#RFMSQLTempView#", RFMSQLTempView).replaceAll("#companyUserCouTempView#", companyUserCouTempView))

    //结果入库
    val resultRFMDF = RFMDateDF.selectExpr("company_id", s"'${dt}'", "start_day_num", "end_day_num", "tra_count", "tra_customer_num", "cast(tra_customer_rate as DECIMAL(18,2))", "cast(tra_customer_amount as DECIMAL(18,2))", "cast(tra_customer_per_price as DECIMAL(18,2))")
    // The selectExpr above puts dt as a string literal in the second column and casts the rate,
    // amount and per-price to DECIMAL(18,2) before this insert with env and dt.
    SQLUtil.doInsertNewDirectoryDFAtomic(RFMTableName, resultRFMDF, dataSetRequest.env, dt, spark)
    //清除临时表
    SQLUtil.dropTempTable(spark, userProfileTempView, companyUserCouTempView, RFMSQLTempView)
  }
}
