/*
 * Builds exponential-smoothing sales forecasts for one run day, given as the request's start date.
 * It first resolves the training window length: a local default, which the
 * `sales_prediction_train_cycle` rows from `bi.env_config` can override. It then reads training
 * sales from that many days back up to the start date. It left-joins them onto the products
 * planned with mode `expsmoothing` that day and hands the rows, with the window length, to
 * `ExpSmoothingPredict.calExpSmoothing`.
 */
package com.calvatro.horse.spark.salesprediction

import java.util.Date

import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.spark.common.TableNameContants._
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvConfigUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.ml.algorithm.expsmoothing.ExpSmoothingPredict
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row

object BIExpSmoothingDaily {
  val predictionPlan = s"${DataBaseNameConstants.DWD}.${DWD_MP_MERCHANT_PRODUCT_PREDICTION_PLAN_INC}"
  val productTraining = s"${DataBaseNameConstants.ADS}.${ADS_MERCHANT_PRODUCT_TRAINING_DAILY}"
  val sales_prediction_train_cycle_config_key = "sales_prediction_train_cycle"

  /**
   * Daily training rows for every product, with both window ends inclusive; `predict` fills the
   * `#halfTime#`, `#dt#` and `#env#` placeholders by plain text replacement.
   */
  val predictTrainingDataRange =
    s"""
      |select * from ${productTraining} where dt>='#halfTime#' and dt<='#dt#' and env='#env#'
    """.stripMargin

  //预测计划某一天数据
  val predictPlanData =
    s"""
      |select * from ${predictionPlan} where mode_code='expsmoothing' and dt='#dt#' and env='#env#'
    """.stripMargin

  //计划的商品的时间范围内的训练数据
  val predictTrainingData =
    s"""
       |select a.company_id as company_id,a.mp_id as mp_id,b.sales_num as sale_num,b.dt as dt
       |from ${predictionPlan} a
       |left join
       |${productTraining} b
       |on a.company_id=b.company_id and a.mp_id=b.mp_id
       |where b.dt>='#halfTime#' and b.dt<='#dt#' and b.env='#env#' and a.mode_code='expsmoothing' and a.dt='#dt#' and a.env='#env#'
    """.stripMargin

  /**
   * Unlike the range query, the upper bound here is exclusive (`dt<'#dt#'`), and the ids are
   * spliced in unquoted, so they must be numeric text.
   */
  val singlePredictTrainingData =
    s"""
       |select company_id,
       |mp_id,
       |sales_num as sale_num
       |from ${productTraining}
       |where company_id=#company_id# and mp_id=#mp_id# and dt>='#halfTime#' and dt<'#dt#' and env='#env#'
    """.stripMargin

  /**
   * Reads the `horse-web` pool config rows for one key; `#config_key#` is replaced before running.
   */
  val salesPredictionTrainCycle =
    s"""
       |select company_id , merchant_id , env , config_key , config_value , pool_name
       |from bi.`env_config`
       |where pool_name='horse-web' and config_key='#config_key#'
       |""".stripMargin

  def predict(dataSetRequest: DataSetRequest): RDD[Row] = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    var configValueMap: scala.collection.mutable.Map[String, EnvConfigUtil.EnvConfig] = null
    //predict training cycle
    configValueMap = EnvConfigUtil.loadMap(dataSetRequest, salesPredictionTrainCycle.replaceAll("#config_key#", sales_prediction_train_cycle_config_key))
    // Starts from local setting `exp_training_days` (default 15); each loaded config row then
    // overwrites it, so with several rows the last one iterated wins, and a non-numeric value
    // makes `toInt` throw.
    var timeSpan: Int = LocalConfigUtil.get("exp_training_days", 15 + "").toInt
    configValueMap.foreach(arg => {
      val (_, envConfig) = arg
      timeSpan = envConfig.configValue.toInt
    })
    // With timeSpan 15, halfTime is 15 days before the start date, so the window holds up to 16
    // daily rows per product.
    val halfTime = DateUtil.getDaysBefore(new Date(DateUtil.getDateTime(dataSetRequest.startDate).getTime), timeSpan)
    val predictTrainingDataRDD = spark.sql(predictTrainingDataRange.replaceAll("#halfTime#", halfTime).replaceAll("#dt#", dataSetRequest.startDate).replaceAll("#env#", dataSetRequest.env))
    val predictPlanDataRDD = spark.sql(predictPlanData.replaceAll("#dt#", dataSetRequest.startDate).replaceAll("#env#", dataSetRequest.env))

    // A left join keeps every planned product; one with no training rows still yields a row whose
    // sale_num and dt are null.
    val trainingDataRDD = predictPlanDataRDD.join(predictTrainingDataRDD, predictPlanDataRDD.col("company_id") === predictTrainingDataRDD.col("company_id")
      && predictPlanDataRDD.col("mp_id") === predictTrainingDataRDD.col("mp_id"), "left")
      .select(predictPlanDataRDD.col("company_id"),
        predictPlanDataRDD.col("mp_id"),
        predictTrainingDataRDD.col("sales_num").as("sale_num"),
        predictTrainingDataRDD.col("dt")).rdd

    val expSmoothingRDD = ExpSmoothingPredict.calExpSmoothing(trainingDataRDD, dataSetRequest, spark, timeSpan)
    expSmoothingRDD
  }
}
