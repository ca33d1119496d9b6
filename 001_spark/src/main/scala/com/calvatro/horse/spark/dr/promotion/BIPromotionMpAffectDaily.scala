/*
 * Measures each active promotion's effect, one day at a time. It compares the promotion period
 * with baseline windows of the same length just before and just after it. For each day, one query
 * on the driver finds the promotions that have rows in adw.bi_promotion_mp_sale. The rows for
 * those promotions are then handled in parallel. For each promotion, BIPromotionMpAffectPartCalc
 * does the calculation, and the result becomes an OrgPromotion DataFrame. That DataFrame is
 * written to the ADR table, keyed by promotion id and day. The parallel tasks all share one Spark
 * session.
 */
package com.calvatro.horse.spark.dr.promotion

import java.sql.Date

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dr.model.OrgPromotion
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIPromotionMpAffectDaily extends DataSetCalcTrait[Object]{

  val table = DataBaseNameConstants.ADR + "." + TableNameContants.BI_PROMOTION_MP_AFFECT_DAILY

  /**
   * collect_set(...)[0] picks one date for each grouped promotion. The date_add test keeps a
   * promotion after its end for as long as it ran: a promotion with datediff 2 is selected until
   * three days after it ends.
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

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    var spark  = SparkSessionBuilder.build()
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)
      // Both placeholders are replaced before the query runs, and the result is collected to the
      // driver, so the loop below runs locally over the rows.
      val promotionArray = spark.sql(promotionSql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#", dt)).rdd.collect()
      println("promotionArraySize:" + promotionArray.length)
      // par runs the promotions on concurrent driver threads, each submitting its own Spark jobs
      // through the same session.
      promotionArray.par.foreach({promotionRow =>
        val promotionId = promotionRow.getAs[Long](0)
        println("promotionId:" + promotionId)

        val companyId = promotionRow.getAs[Long](1)
        val promotionStartDate = promotionRow.getAs[Date](2).toString
        val promotionEndDate = promotionRow.getAs[Date](3).toString
        // 计算 前后几天数据作为基准值
        val dateDiff = DateUtil.getDateDiff(DateUtil.getDateTime(promotionStartDate), DateUtil.getDateTime(promotionEndDate)) + 1
        // If getDateDiff gives 2 for a three-day promotion, dateDiff is 3, so the baseline covers
        // three days before the start and three days after the end.
        val calcStartDate = DateUtil.getDaysBefore(DateUtil.getDateTime(promotionStartDate), dateDiff)
        val calcEndDate = DateUtil.getDaysAfter(DateUtil.getDateTime(promotionEndDate), dateDiff)

        val mpAffectRdd = BIPromotionMpAffectPartCalc.calc(spark,dataSetRequest.env, promotionId,companyId,promotionStartDate,promotionEndDate,calcStartDate,calcEndDate)

        // createDataFrame builds the columns from the OrgPromotion bean class, and selectExpr then
        // sets the column order used for the insert.
        val resultDF = spark.sqlContext.createDataFrame(mpAffectRdd, classOf[OrgPromotion]);
        val resultCovertDF = resultDF.selectExpr("merchantId","storeId","channelCode","companyId","pv","uv","salesOrderNum","salesAmount",
          "purchaseTotalAmount", "otherSalesAmount","newUserNum", "orderUserNum","orgFlag","dataType","calcDt","calcDateType")

        // The promotion id and dt are passed together so that each promotion's output for the day
        // is written on its own.
        SQLUtil.doInsertNewDirectoryDFAtomic(table, resultCovertDF, dataSetRequest.env, promotionId.toString, dt, spark)
      })
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {

    ???
  }

  /**
   * Turns the command-line arguments into a DataSetRequest, then starts the daily calculation.
   */
  def main(args: Array[String]) {
    val dataSetRequest = EnvUtil.convert(args)
    BIPromotionMpAffectCalcDaily.calcAndSave(dataSetRequest)
  }
}
