/*
 * Computes, for each day in the requested range, how each promotion affected merchants, and saves
 * the results into the table named by table. For each day, promotionSql finds the promotions whose
 * extended window covers that day and collects them to the driver. Each promotion gets a
 * comparison window of its own length before and after the promotion, passed to
 * BIPromotionUserMerchantAffectPartCalc. The resulting OrgPromotion rows are written per promotion
 * id and day.
 */
package com.calvatro.horse.spark.dr.promotion

import java.sql.Date

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dr.model.OrgPromotion
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * 按日统计各促销活动对商家的影响指标
 */
object BIPromotionUserMerchantAffectDaily  extends DataSetCalcTrait[AnyRef] {

  val table = DataBaseNameConstants.ADR + "." + TableNameContants.BI_PROMOTION_USER_MERCHANT_AFFECT_DAILY

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session is shared by every day and by the parallel promotion tasks below.
    var spark = SparkSessionBuilder.build()
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)
      // 查出涉及到的促销活动开始和结束时间
      var promotionArray = spark.sql(promotionSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.collect()
      println("promotionArraySize:" + promotionArray.length)
      // A parallel collection runs the promotions concurrently on the driver, so their Spark jobs
      // overlap on the shared session.
      promotionArray.par.foreach(row => {
        val promotionId = row.getAs[Long](0)
        println("promotionId:" + promotionId)
        val companyId = row.getAs[Long](1)
        val promotionStartDate = row.getAs[Date](2).toString
        val promotionEndDate = row.getAs[Date](3).toString
        // The promotion length counts both end days, and it sets how far the window reaches before
        // the start and after the end.
        val dateDiff = DateUtil.getDateDiff(DateUtil.getDateTime(promotionStartDate), DateUtil.getDateTime(promotionEndDate)) + 1
        val calcStartDate = DateUtil.getDaysBefore(DateUtil.getDateTime(promotionStartDate), dateDiff)
        val calcEndDate = DateUtil.getDaysAfter(DateUtil.getDateTime(promotionEndDate), dateDiff)
        // 计算各个指标
        val resultRdd = BIPromotionUserMerchantAffectPartCalc.calc(spark, dataSetRequest.env, promotionId, companyId, promotionStartDate, promotionEndDate, calcStartDate, calcEndDate)
        val resultDF = spark.sqlContext.createDataFrame(resultRdd, classOf[OrgPromotion])

        var resultCovertDF = resultDF.selectExpr("merchantId", "storeId", "channelCode", "companyId", "pv", "uv", "salesOrderNum", "salesAmount", "purchaseTotalAmount", "otherSalesAmount",
          "newUserNum", "orderUserNum", "orgFlag", "dataType", "calcDt", "calcDateType")
        // Each write is keyed by env, promotion id and dt, so the parallel promotions write to
        // separate targets.
        SQLUtil.doInsertNewDirectoryDFAtomic(table, resultCovertDF, dataSetRequest.env, promotionId.toString, dt, spark)
      })
    }

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[AnyRef] = ???

  /**
   * With start 1st and end 3rd, datediff is 2 and the date_add adds 3, so the promotion is picked
   * for any dt from the 1st through the 6th. collect_set(...)[0] keeps a single date per
   * promotion.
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

  /**
   *
   * @param args
   * --env
   * --startDate
   * --endDate
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    BIPromotionUserMerchantAffectCalcDaily.calcAndSave(dataSetRequest)
  }

}
