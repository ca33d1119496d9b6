/*
 * Turns configured promotion tiers and promotion rules into a per-product, per-day promotion level
 * feature. getPromotionDF parses the tier JSON into half-open strength ranges and broadcasts them
 * to the executors. It then runs promotion_sql against the input frame and expands each matched
 * promotion into one row per day. genPromotionStrength scores each row, and the highest score for
 * each product, company and day is mapped to a feature value by getPromotionLevel. The result is
 * returned as a four-column DataFrame.
 */
package com.calvatro.horse.spark.salesprediction.promotion

import java.util

import com.alibaba.fastjson.JSON
import com.google.common.collect.Range
import com.calvatro.horse.spark.common.{DateUtil, EnvConfigUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model._
import com.calvatro.horse.spark.salesprediction.common.BusinessFeatureProcess
import com.calvatro.horse.spark.salesprediction.promotion.factory.{FullAmountDesPricePromotionFactory, FullAmountDiscountPromotionFactory, FullNumGivePromotionFactory}
import org.apache.commons.lang.StringUtils
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable.ListBuffer

/**
  * 大促特征工程处理
  */
object PromotionFeatureProcess {

  /**
   * The #tempView#, #env#, #startDt# and #endDt# placeholders are filled by text replacement. The
   * final filter on p.start_time and p.end_time drops the rows the left joins produced without a
   * matching promotion. A promotion matches only if its period covers the whole requested window
   * from startDt to endDt.
   */
  val promotion_sql =
    """
      |select
      |  t.mp_id,
      |  ps.promotion_id,
      |  pr.condition_type,
      |  pr.condition_value,
      |  pr.content_type,
      |  pr.content_value,
      |  p.start_time,
      |  p.end_time,
      |  t.company_id
      |from #tempView# t
      |  left join ads.promotion_sku ps on t.company_id = ps.company_id and t.mp_id = ps.mp_id and ps.env = '#env#'
      |  left join ads.promotion_rule pr on ps.company_id = pr.company_id and ps.promotion_id = pr.promotion_id and ps.is_available = 1 and ps.is_deleted = 0 and pr.is_available = 1 and pr.is_deleted = 0 and pr.condition_type is not null and pr.condition_value is not null and pr.content_type is not null and pr.content_value is not null and pr.env = '#env#'
      |  left join ads.promotion p on ps.company_id = p.company_id and ps.promotion_id = p.id and p.is_available = 1 and p.is_deleted = 0 and p.env='#env#' and '#startDt#' >= p.start_time and '#endDt#' <= p.end_time
      |  where p.start_time is not null and p.end_time is not null
    """.stripMargin

  /**
   * Template with #tempPromotionView# and #data_dt# placeholders; the output columns match the
   * schema built in getPromotionDF.
   */
  val retSql =
    """
      |select mpId,promotion_level,company_id,'#data_dt#' as data_dt from #tempPromotionView#
    """.stripMargin

  def getPromotionDF(df: DataFrame, dataSetRequest: DataSetRequest): DataFrame = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val promotionLevelKey = dataSetRequest.getKey(EnvConfigUtil.CONFIG_KEY_PROMOTION_LEVEL)
    // Falls back to the built-in five-tier JSON when the property is blank. The default tiers
    // cover strengths 0 to 100 in steps of 5, 5, 5, 5 and 80.
    var promotionLevelJsonStr = dataSetRequest.properties.getProperty(promotionLevelKey)
    if (StringUtils.isBlank(promotionLevelJsonStr)) {
      promotionLevelJsonStr =
        """[{"promotion_name": "低级促销","promotion_range": "0,5","promotion_level": "low"},{"promotion_name": "中级促销","promotion_range": "5,10","promotion_level": "middle"},{"promotion_name": "较高促销","promotion_range": "10,15","promotion_level": "high"},{"promotion_name": "高级促销","promotion_range": "15,20","promotion_level": "higher"},{"promotion_name": "特级促销","promotion_range": "20,100","promotion_level": "highest"}]"""
    } else {
      //将配置值中的反斜杠替换为双引号
      promotionLevelJsonStr = promotionLevelJsonStr.replaceAll("\\\\", "\\\"")
    }
    // Each tier becomes a closedOpen range, so a boundary value goes to the higher tier: 5.0 maps
    // to middle, not low. With the default tiers, a strength of 100 or -1 falls in no range.
    var promotionLocalMap: Map[Range[java.lang.Double], String] = Map[Range[java.lang.Double], scala.Predef.String]()
    val promotionLevelList: util.List[PromotionLevel] = JSON.parseArray(promotionLevelJsonStr, classOf[PromotionLevel])
    // The Java list is iterated through toArray, so each element comes back as Object and has to
    // be cast.
    for (row <- promotionLevelList.toArray) {
      val promotionLevel = row.asInstanceOf[PromotionLevel]
      val promotion_range = promotionLevel.getPromotion_range()
      val promotion_level = promotionLevel.getPromotion_level()
      // promotion_range must read "start,end". A value without a comma throws an index error, and
      // a non-numeric bound throws NumberFormatException.
      val startRange = promotion_range.split(",")(0);
      val endRange = promotion_range.split(",")(1);
      promotionLocalMap += (Range.closedOpen[java.lang.Double](startRange.toDouble, endRange.toDouble) -> promotion_level)
    }
    // Broadcasting ships the tier map to the executors once, not with every task closure.
    val promotionMap: Broadcast[Map[Range[java.lang.Double], String]] = spark.sparkContext.broadcast(promotionLocalMap)
    // The millisecond prefix gives calls made at different times different view names.
    val tempView = System.currentTimeMillis() + "_" + "bi_merchant_product_train_daily";
    df.createOrReplaceTempView(tempView)
    // Placeholders are replaced as regex, so "$" or "\" in env or dates would be treated
    // specially.
    val rdd = spark.sql(promotion_sql.replaceAll("#tempView#", tempView).replaceAll("#env#",
      dataSetRequest.env).replaceAll("#startDt#", dataSetRequest.startDate).replaceAll
    ("#endDt#", dataSetRequest.endDate)).rdd.flatMap(row => {
      val mpId: Long = row.getAs[Long]("mp_id")
      val conditionType: Int = row.getAs[Int]("condition_type")
      val conditionValue: Long = row.getAs[Long]("condition_value")
      val contentType: Int = row.getAs[Int]("content_type")
      val contentValue: Int = row.getAs[Int]("content_value")
      val companyId: Long = row.getAs[Long]("company_id")
      val start_time: String = row.getAs[String]("start_time")
      val end_time: String = row.getAs[String]("end_time")
      val list: ListBuffer[Row] = new ListBuffer[Row]
      // Emits one row per date produced by DateUtil.dateRange over the promotion's own start and
      // end times, stepping one day at a time.
      for (dt <- DateUtil.dateRange(DateTime.parse(start_time), DateTime.parse(end_time), Period.days(1))) {
        val data_dt: String = DateUtil.getDateDayString(dt)
        list += Row(mpId, conditionType, conditionValue, contentType, contentValue, companyId, data_dt)
      }
      list

    })
    val pairRDD = rdd.map(row => {
      val mpId: Long = row.getAs[Long](0)
      val conditionType: Int = row.getAs[Int](1)
      val conditionValue: Long = row.getAs[Long](2)
      val contentType: Int = row.getAs[Int](3)
      val contentValue: Int = row.getAs[Int](4)
      val companyId: Long = row.getAs[Long](5)
      val dataDt: String = row.getAs[String](6)
      // Unknown condition and content pairs score -1, which lands in no default tier.
      val promotionStrength: Double = genPromotionStrength(conditionType, conditionValue, contentType, contentValue)
      (mpId + "_" + companyId + "_" + dataDt, promotionStrength)
    })
    val mpPromotionRDD = pairRDD.groupByKey().map(row => {
      val keys = row._1.split("_")
      val mpId: Long = keys(0).toLong
      val companyId: Long = keys(1).toLong
      val dataDt: String = keys(2)
      val maxPromotionStrength: Double = row._2.max
      val promotionLevel: String = getPromotionLevel(promotionMap.value, maxPromotionStrength)
      Row(mpId, promotionLevel, companyId, dataDt)
    })
    val schema =
      StructType(
        Array(StructField("mpId", LongType, true),
          StructField("promotion_level", StringType, true),
          StructField("company_id", LongType, true),
          StructField("data_dt", StringType, true)))
    val promotionDF = spark.createDataFrame(mpPromotionRDD, schema)
    promotionDF
  }

  /**
    * 获取促销级别
    */
  def getPromotionLevel(promotionMap: Map[Range[java.lang.Double], String], maxPromotionStrength: Double): String = {
    // The starting value, index 0, is returned when no range contains the strength.
    var array: String = BusinessFeatureProcess.getPromotionLevelFeatureArray(0)
    // Every range is checked and a later match overwrites an earlier one. With overlapping tiers,
    // the result depends on the map's iteration order.
    for (i <- promotionMap.keys) {
      if (i.contains(maxPromotionStrength)) {
        // Tier names other than the five listed map to index 0, just like having no match at all.
        val level = promotionMap.get(i).get match {
          case "low" => BusinessFeatureProcess.getPromotionLevelFeatureArray(1)
          case "middle" => BusinessFeatureProcess.getPromotionLevelFeatureArray(2)
          case "high" => BusinessFeatureProcess.getPromotionLevelFeatureArray(3)
          case "higher" => BusinessFeatureProcess.getPromotionLevelFeatureArray(4)
          case "highest" => BusinessFeatureProcess.getPromotionLevelFeatureArray(5)
          case _ => BusinessFeatureProcess.getPromotionLevelFeatureArray(0)
        }
        array = level
      }
    }
    array
  }

  /**
    * 计算促销力度，无法识别的促销类型返回 -1
    *
    * @param conditionType  促销条件类型
    * @param conditionValue 促销条件
    * @param contentType    促销内容类型
    * @param contentValue   促销结果
    */
  def genPromotionStrength(conditionType: Int, conditionValue: Long, contentType: Int, contentValue: Int): Double = {
    // The (conditionType, contentType) pair selects a factory, and each factory builds its own
    // promotion to score the condition and content values. For example, full-amount with discount
    // uses FullAmountDiscountPromotionFactory.
    val promotionStrength: Double = (conditionType, contentType) match {
      case (PromotionTypeConstants.FULL_AMOUNT, PromotionTypeConstants.DISCOUNT) =>
        new FullAmountDiscountPromotionFactory().createPromotion().dealPromotion(conditionValue, contentValue)
      case (PromotionTypeConstants.FULL_AMOUNT, PromotionTypeConstants.DES_PRICE) =>
        new FullAmountDesPricePromotionFactory().createPromotion().dealPromotion(conditionValue, contentValue)
      case (PromotionTypeConstants.FULL_NUM, PromotionTypeConstants.GIVE) =>
        new FullNumGivePromotionFactory().createPromotion().dealPromotion(conditionValue, contentValue)
      case _ => -1
    }
    promotionStrength
  }

}
