/*
 * For each day in the request's date range, finds the promotions whose period or trailing window
 * covers that day. It then processes those promotions in parallel on the driver. Each promotion's
 * records come from BIPromotionUserAffectPartCalc over a window that stretches the promotion's own
 * length before its start and after its end. The records are merged per key and written to the ADR
 * table under env, promotion id and day.
 */
package com.calvatro.horse.spark.dr.promotion

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, _}
import com.calvatro.horse.spark.dr.model.OrgPromotion
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}
import scala.collection.JavaConversions._

object BIPromotionUserAffectDaily extends DataSetCalcTrait[Object] {

  val table = DataBaseNameConstants.ADR + "." + TableNameContants.BI_PROMOTION_USER_AFFECT_DAILY

  /**
   * A promotion matches from its start date until as many days after its end as it lasts; a
   * promotion from day 10 to day 12 has datediff 2, plus 1 gives 3, so it matches up to day 15.
   * collect_set(...)[0] keeps one date per group.
   */
  val promotionSql =
    """
      |select p.id, p.company_id, collect_set(to_date(p.start_time))[0] as start_time, collect_set(to_date(p.end_time))[0] as end_time
      |from ads.promotion p
      |join adw.bi_promotion_mp_sale m on m.env = '#env#' and m.promotion_id = p.id
      |where p.env = '#env#'
      |and to_date(p.start_time)<='#dt#' and date_add(end_time, datediff(end_time,start_time)+1) >= '#dt#'
      |group by p.id, p.company_id
    """.stripMargin

  override def calcAndSave(dataSetRequest : DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build()
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // Rows are collected to the driver, so a later promotion query on another day runs only
      // after all of this day's promotions finish.
      val promotionArray = spark.sql(promotionSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.collect()
      println("promotionArraySize:"+promotionArray.length)
      // The parallel collection runs several promotions at once, all sharing the single
      // SparkSession.
      promotionArray.par.foreach(row => {
        val promotionId = row.getAs[Long](0)
        println("promotionId:"+promotionId)
        val companyId = row.getAs[Long](1)
        val promotionStartDate = row.getAs[java.sql.Date](2).toString
        val promotionEndDate = row.getAs[java.sql.Date](3).toString
        // The length uses the same plus-one as the SQL's datediff+1, so the calc window and the
        // query window agree.
        val dateDiff = DateUtil.getDateDiff(DateUtil.getDateTime(promotionStartDate),
          DateUtil.getDateTime(promotionEndDate)) + 1
        // 参与活动的周期和活动周期一致（闭区间）
        val calcStartDate = DateUtil.getDaysBefore(DateUtil.getDateTime(promotionStartDate), dateDiff)
        val calcEndDate = DateUtil.getDaysAfter(DateUtil.getDateTime(promotionEndDate), dateDiff)
        val promotionUserAffectRdd = BIPromotionUserAffectPartCalc.calc(spark, dataSetRequest.env, promotionId, companyId,
          promotionStartDate, promotionEndDate, calcStartDate, calcEndDate)
        // Values sharing a key are combined with CombineUtil.sameClassCombine, and the keys are
        // then dropped.
        val resultRdd = promotionUserAffectRdd.groupByKey().map(CombineUtil.sameClassCombine).map(_._2)
        val resultDF = spark.sqlContext.createDataFrame(resultRdd, classOf[OrgPromotion])
        val resultCovertDF = resultDF.selectExpr("merchantId", "storeId", "channelCode", "companyId",
          "pv", "uv", "salesOrderNum", "salesAmount", "purchaseTotalAmount", "otherSalesAmount",
          "newUserNum", "orderUserNum", "orgFlag", "dataType", "calcDt", "calcDateType")
        // The insert is keyed by the promotion id and dt, so each promotion-day pair gets its own
        // write.
        SQLUtil.doInsertNewDirectoryDFAtomic(table, resultCovertDF, dataSetRequest.env, promotionId.toString, dt, spark)
      })
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Arguments are converted by EnvUtil and handed to BIPromotionUserAffectCalcDaily.calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    BIPromotionUserAffectCalcDaily.calcAndSave(dataSetRequest)
  }
}
