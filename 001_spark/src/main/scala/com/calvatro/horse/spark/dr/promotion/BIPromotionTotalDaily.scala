/*
 * Builds a daily promotion summary table. For each day from the request's start date to its end
 * date, it gathers per-key promotion metrics from four part calculators, merges them and writes
 * that day's rows. Three parts give keyed OrgPromotion records, which are grouped by key and
 * folded into one record each by convertPromotionTotalByGroupKey. The distinct-user part is added
 * afterwards without merging. The result becomes a DataFrame, its zero or null metrics are
 * rewritten as '0', and SQLUtil stores it under that day's dt, one day after another in one Spark
 * session.
 */
package com.calvatro.horse.spark.dr.promotion

import java.math.BigDecimal

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.OrgPromotion
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * 促销核心指标每日更新表
 * step 1、各个part拿到对应的rdd，union all一起。
 *          将各个part的逻辑拆分出去主要是降低代码复杂度
 *          只要每个part确保key没问题，那么据此groupby并且sum就不会有问题
 * step 2、进行聚合，存储入库
 */
object BIPromotionTotalDaily extends DataSetCalcTrait[Object]{
  /**
   * Target table written for every day, built as database.table from the shared name constants.
   */
  val table = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_PROMOTION_TOTAL_DAILY}"

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Days are handled one at a time in this loop, and each day is inserted before the next
    // starts, so a failure on a later day leaves the earlier days already written.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)

      // Copy of the request narrowed to the single day; of this copy only env is read, by the part
      // calls below.
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // All four parts compute for the same dt. The first three are unioned, so they must emit the
      // same key for rows that belong to one group, or those rows are not merged.
      val promotionOrderResultRDD = BIPromotionOrderPart.calc(spark, newDataSetRequest.env, dt)
      val promotionOrderItemResultRDD = BIPromotionOrderItemPart.calc(spark, newDataSetRequest.env, dt)
      val promotionUserBehaviorResultRDD = BIPromotionUserBehaviorPart.calc(spark, newDataSetRequest.env, dt)
      val promotionUserDistinctResultRDD = BIPromotionUserDistinctPart.calc(spark, newDataSetRequest.env, dt)

      // groupByKey gathers every record sharing a key across the three parts, and the map folds
      // each group into a single OrgPromotion with summed metrics.
      val resultRDD = promotionOrderResultRDD
        .union(promotionOrderItemResultRDD)
        .union(promotionUserBehaviorResultRDD)
        .groupByKey()
        .map(line => convertPromotionTotalByGroupKey(line))

      // Distinct-user records join only after grouping, so they are never summed with the other
      // parts and remain separate rows. OrgPromotion's bean properties supply the DataFrame
      // schema.
      val resultDF = spark.sqlContext.createDataFrame(resultRDD.union(promotionUserDistinctResultRDD), classOf[OrgPromotion])
      //将空值设置成0

      val resultCovertDF = resultDF.selectExpr(
        "if(promotionCreateUserNum=0 or promotionCreateUserNum is null,'0',promotionCreateUserNum)",
        "if(promotionCreateOrderNum=0 or promotionCreateOrderNum is null,'0',promotionCreateOrderNum)",
        "if(promotionCreateOrderAmount=0 or promotionCreateOrderAmount is null,'0',promotionCreateOrderAmount)",
        "if(promotionPayUserNum=0 or promotionPayUserNum is null,'0',promotionPayUserNum)",
        "if(promotionPayOrderNum=0 or promotionPayOrderNum is null,'0',promotionPayOrderNum)",
        "if(promotionPayOrderAmount=0 or promotionPayOrderAmount is null,'0',promotionPayOrderAmount)",
        "if(promotionCancelUserNum=0 or promotionCancelUserNum is null,'0',promotionCancelUserNum)",
        "if(promotionCancelOrderNum=0 or promotionCancelOrderNum is null,'0',promotionCancelOrderNum)",
        "if(promotionCancelOrderAmount=0 or promotionCancelOrderAmount is null,'0',promotionCancelOrderAmount)",
        "if(promotionNewUserNum=0 or promotionNewUserNum is null,'0',promotionNewUserNum)",
        "if(promotionCreateMpNum=0 or promotionCreateMpNum is null,'0',promotionCreateMpNum)",
        "if(promotionCreateMpAmount=0 or promotionCreateMpAmount is null,'0',promotionCreateMpAmount)",
        "if(promotionPayMpNum=0 or promotionPayMpNum is null,'0',promotionPayMpNum)",
        "if(promotionPayMpAmount=0 or promotionPayMpAmount is null,'0',promotionPayMpAmount)",
        "if(discountAmount=0 or discountAmount is null,'0',discountAmount)",
        "if(pv=0 or pv is null,'0',pv)",
        "if(uv=0 or uv is null,'0',uv)",
        "channelCode",
        "merchantId",
        "storeId",
        "companyId",
        s"'$dt'",
        "promotionType",
        "promotionTypeNewUserNum",
        "if(promotionNewUserOrderAmount=0 or promotionNewUserOrderAmount is null,'0',promotionNewUserOrderAmount)",
        "promotionMpSkuNum",
        "promotionNum"
      )

      // The frame's columns arrive in the selectExpr order above. The day string is added as a
      // literal column, and identity columns plus promotionTypeNewUserNum, promotionMpSkuNum and
      // promotionNum pass through unchanged, nulls included.
      SQLUtil.doInsertNewDirectoryDFAtomic(table, resultCovertDF, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Folds one key's group into one record. Each metric is summed while skipping nulls, and the
   * totals are written back onto the group's first element.
   */
  def convertPromotionTotalByGroupKey(line : (String, Iterable[OrgPromotion]) ) : OrgPromotion = {
    val list =line._2.toList
    // The first element is reused as the output, so fields that are not summed here, such as
    // channel, merchant, store, company and promotion type, keep that element's values.
    val head =line._2.head

    // Totals start at zero, so a metric that is null in every element comes out as 0 rather than
    // null.
    var promotionCreateUserNum = 0l
    var promotionCreateOrderNum = 0l
    var promotionCreateOrderAmount = BigDecimal.ZERO
    var promotionPayUserNum = 0l
    var promotionPayOrderNum =  0l
    var promotionPayOrderAmount = BigDecimal.ZERO
    var promotionCancelUserNum = 0l
    var promotionCancelOrderNum = 0l
    var promotionCancelOrderAmount = BigDecimal.ZERO
    var promotionNewUserNum = 0l
    var promotionCreateMpNum = 0l
    var promotionCreateMpAmount = BigDecimal.ZERO
    var promotionPayMpNum = 0l
    var promotionPayMpAmount = BigDecimal.ZERO
    var discountAmount = BigDecimal.ZERO
    var pv = 0l
    var uv = 0l

    // Example: for two elements with pv 3 and null, and discountAmount 1.50 and 2.25, the result
    // has pv 3 and discountAmount 3.75. Amounts are added as BigDecimal, so no rounding occurs.
    list.foreach(elem => {
      if(elem.getPromotionCreateUserNum != null) {
        promotionCreateUserNum += elem.getPromotionCreateUserNum
      }
      if(elem.getPromotionCreateOrderNum != null) {
        promotionCreateOrderNum += elem.getPromotionCreateOrderNum
      }
      if(elem.getPromotionCreateOrderAmount != null) {
        promotionCreateOrderAmount = promotionCreateOrderAmount.add(elem.getPromotionCreateOrderAmount)
      }

      if(elem.getPromotionPayUserNum != null) {
        promotionPayUserNum += elem.getPromotionPayUserNum
      }
      if(elem.getPromotionPayOrderNum != null) {
        promotionPayOrderNum += elem.getPromotionPayOrderNum
      }
      if(elem.getPromotionPayOrderAmount != null) {
        promotionPayOrderAmount = promotionPayOrderAmount.add(elem.getPromotionPayOrderAmount)
      }

      if(elem.getPromotionCancelUserNum != null) {
        promotionCancelUserNum += elem.getPromotionCancelUserNum
      }
      if(elem.getPromotionCancelOrderNum != null) {
        promotionCancelOrderNum += elem.getPromotionCancelOrderNum
      }
      if(elem.getPromotionCancelOrderAmount != null) {
        promotionCancelOrderAmount = promotionCancelOrderAmount.add(elem.getPromotionCancelOrderAmount)
      }

      if(elem.getPromotionNewUserNum != null) {
        promotionNewUserNum += elem.getPromotionNewUserNum
      }

      if(elem.getPromotionCreateMpNum != null) {
        promotionCreateMpNum += elem.getPromotionCreateMpNum
      }
      if(elem.getPromotionCreateMpAmount != null) {
        promotionCreateMpAmount = promotionCreateMpAmount.add(elem.getPromotionCreateMpAmount)
      }

      if(elem.getPromotionPayMpNum != null) {
        promotionPayMpNum += elem.getPromotionPayMpNum
      }
      if(elem.getPromotionPayMpAmount != null) {
        promotionPayMpAmount = promotionPayMpAmount.add(elem.getPromotionPayMpAmount)
      }

      if(elem.getDiscountAmount != null) {
        discountAmount = discountAmount.add(elem.getDiscountAmount)
      }

      if(elem.getPv != null) {
        pv += elem.getPv
      }
      if(elem.getUv != null) {
        uv += elem.getUv
      }

    })
    // Overwrites the first element's metric fields with the totals. This mutates a record taken
    // from the grouped input rather than building a new one.
    head.setPromotionCreateUserNum(promotionCreateUserNum)
    head.setPromotionCreateOrderNum(promotionCreateOrderNum)
    head.setPromotionCreateOrderAmount(promotionCreateOrderAmount)

    head.setPromotionPayUserNum(promotionPayUserNum)
    head.setPromotionPayOrderNum(promotionPayOrderNum)
    head.setPromotionPayOrderAmount(promotionPayOrderAmount)

    head.setPromotionCancelUserNum(promotionCancelUserNum)
    head.setPromotionCancelOrderNum(promotionCancelOrderNum)
    head.setPromotionCancelOrderAmount(promotionCancelOrderAmount)

    head.setPromotionNewUserNum(promotionNewUserNum)

    head.setPromotionCreateMpNum(promotionCreateMpNum)
    head.setPromotionCreateMpAmount(promotionCreateMpAmount)

    head.setPromotionPayMpNum(promotionPayMpNum)
    head.setPromotionPayMpAmount(promotionPayMpAmount)

    head.setDiscountAmount(discountAmount)
    head.setPv(pv)
    head.setUv(uv)

    // groupByKey yields only non-empty groups, so head always exists here.
    head
  }
  /**
   * Command-line entry point: EnvUtil turns the arguments into a request whose env and date range
   * drive calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest)
  }
}
