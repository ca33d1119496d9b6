/*
 * Evaluates and runs item-based collaborative filtering over user-item scores with Spark.
 * calcEvaluatorAndSave splits the scores, recommends from the training part, compares each user's
 * top-N predictions with the held-out scores to get RMSE and mean average precision, and upserts
 * both into MySQL. predictionAndSaveHive loads training rows through a SQL template, recommends
 * from all of them, and writes each user's top-N items as JSON to a directory and to a partitioned
 * Hive table. Both read recommend_num from param, defaulting to 10.
 */
package com.calvatro.horse.spark.recommendation

import com.google.gson.Gson
import com.calvatro.horse.spark.common.{GsonUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.{ModelEnv, MpCase, UserItemScore}
import com.calvatro.horse.spark.recommendation.ALSArithmetic.RecommendResultTableName
import com.calvatro.horse.spark.recommendation.TrainRecommendation.trainDataSql
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DoubleType, IntegerType, StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SparkSession}

import scala.collection.mutable

object ItemCFDistributedArithmetic {

  val gson: Gson = GsonUtil.getInstance

  /**
   * Column order must match the Row built from each joined guid_item pair.
   */
  val evaluatorSchema = new StructType(Array(
    StructField("guid", StringType, true),
    StructField("itemId", StringType, true),
    StructField("predictScore", DoubleType, true),
    StructField("actualScore", DoubleType, true)))

  val evaluatorTableName: String = "search." + TableNameContants.RECOMMEND_TASK_MODEL_EFFECT

  /**
    * 评估算法性能并保存
    */
  def calcEvaluatorAndSave(userItemScoreRDD: RDD[UserItemScore],
                           dataSetRequest: DataSetRequest,
                           arithmetic: String, param: Map[String, String], modelEnv: ModelEnv): Unit = {

    val spark: SparkSession = SparkSessionBuilder.build(getClass.getSimpleName)

    //如果没有传训练集的百分比，则使用spark api切分预留 20% 用于测试
    var (trainingPercentage: Double, evaluationPercentage: Double) = (modelEnv.train_set_value, modelEnv.test_set_value)
    // The test share from modelEnv is kept only when the training share lies strictly between 0
    // and 1. randomSplit normalises the weights, so 0.7 and 0.2 give roughly a 78/22 split.
    if (trainingPercentage <= 0.0 || trainingPercentage >= 1.0) {
      trainingPercentage = 0.8
      evaluationPercentage = 0.2
    }
    val Array(trainRDD, testRDD) = userItemScoreRDD.randomSplit(Array(trainingPercentage, evaluationPercentage))

    // Cached because predictions built from it feed both the score join and the per-user item
    // lists.
    val recommens = ItemCF.recommend(trainRDD).cache()
    val predictions = recommens.map(u => (u.guid, mutable.ArrayBuffer((u.itemId, u.score))))
      .reduceByKey(_ ++= _)
      .flatMap(x => {
        // Sorts each user's candidates by descending score and keeps the first recommend_num. With
        // "3", scores 0.9, 0.5, 0.7, 0.1 keep 0.9, 0.7, 0.5.
        val res = x._2.sortBy(-_._2).take(param.getOrElse("recommend_num", "10").toInt)
        val pre = res.map(a => UserItemScore(x._1, a._1, a._2))
        pre
      })

    // Keying by guid and item lets the inner join keep only pairs that were both predicted and
    // present in the test split.
    val predictResult = predictions.map(u => (u.guid + "_" + u.itemId, u.score))
    val actual = testRDD.map(u => (u.guid + "_" + u.itemId, u.score))

    val recommendsRDD = predictResult.join(actual).map(x => {
      val guid_item = x._1
      val predictScore = x._2._1.toDouble
      val actualScore = x._2._2.toDouble
      val ids = guid_item.split("_")
      val guid = ids(0)
      val item = ids(1)
      Row(guid, item, predictScore, actualScore)
    })

    val recommendsDF = spark.createDataFrame(recommendsRDD, evaluatorSchema)

    // Nothing is written when no predicted pair appears in the test split.
    if (recommendsDF.count() == 0) {
      return
    }

    // Evaluate the model by computing the RMSE on the test data
    val evaluator = new RegressionEvaluator()
      .setMetricName("rmse")
      .setLabelCol("actualScore")
      .setPredictionCol("predictScore")

    val rmse = evaluator.evaluate(recommendsDF)

    val predictItems = predictions.map(u => (u.guid, mutable.ArrayBuffer(u.itemId)))
      .reduceByKey(_ ++= _)

    val actualItems = testRDD.map(u => (u.guid, mutable.ArrayBuffer(u.itemId)))
      .reduceByKey(_ ++= _)

    // Inner join, so users lacking either predictions or test items are left out of the precision
    // metric.
    val predictedAndTrueForRanking = predictItems.join(actualItems).map {
      case (userId, (predictArray, actualArray)) =>
        (predictArray.toArray, actualArray.toArray)
    }
    val mapk = RecommenUtil.meanAveragePrecision(predictedAndTrueForRanking)

    // Neither metric is stored if either one is NaN.
    if (mapk.isNaN || rmse.isNaN) return

    val updeteSql = s"insert into $evaluatorTableName(task_code,model_code,arithmetic_code,data_dt,rmse,mapk,is_available,is_deleted,company_id)  " +
      s"values(?,?,?,?,?,?,?,?,?) on duplicate key update rmse=?, mapk=? ,is_available=? ,is_deleted=? ,company_id=?"

    // The first nine values fill the insert placeholders. The last five repeat rmse, mapk,
    // availability, deletion flag and company for the update clause, in that order.
    val datas = Array(modelEnv.task, modelEnv.model, arithmetic, dataSetRequest.startDate, rmse, mapk, 1, 0, modelEnv.company_id, rmse, mapk, 1, 0, modelEnv.company_id)
    RecommenUtil.updateToMysql(dataSetRequest, datas, updeteSql)
  }

  /**
    * 处理预测结果 并保存
    */
  def predictionAndSaveHive(dataSetRequest: DataSetRequest, arithmetic: String, param: Map[String, String], modelEnv: ModelEnv, location: String): Unit = {

    val spark: SparkSession = SparkSessionBuilder.build(getClass.getSimpleName)

    val task_arithmetic_company: String = modelEnv.task + "_" + arithmetic + "_" + modelEnv.company_id
    // Fills the #env#, #task_arithmetic_company# and #company_id# placeholders of the shared
    // training query.
    val trainDF = spark.sql(trainDataSql
      .replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#task_arithmetic_company#", task_arithmetic_company)
      .replaceAll("#company_id#", modelEnv.company_id.toString))
    val trainDataCount = trainDF.rdd.count()
    // Runs only with at least ten training rows. Smaller sets write nothing.
    if (trainDataCount > 9) {

      val userItemScoreRDD = trainDF.rdd.map(row => {
        // Expects guid as a string, the item id as a numeric string parsed to Long, and the score
        // as a decimal.
        UserItemScore(row.getAs[String](0), row.getAs[String](1).toLong, row.getAs[java.math.BigDecimal](2).doubleValue())
      })

      val predictRDD = ItemCF.recommend(userItemScoreRDD)
        .map(u => (u.guid.toString, mutable.ArrayBuffer(MpCase(u.itemId.toString, u.score.toFloat))))
        .reduceByKey(_ ++= _)

      // Stops before writing when ItemCF yields no recommendations.
      if (0 == predictRDD.count()) return

      val resultRDD = predictRDD.map(x => {
        val sortedItems = x._2.sortBy(-_.score).take(param.getOrElse("recommend_num", "10").toInt).toArray
        // Field order must match structType below. company_id becomes an Int and data_dt takes the
        // request's end date.
        Row(x._1, gson.toJson(sortedItems), modelEnv.scene, modelEnv.channel, modelEnv.terminal, arithmetic, modelEnv.company_id.toInt, dataSetRequest.endDate)
      })

      val structType = StructType(Array(
        StructField("guid", StringType, true),
        StructField("items", StringType, true),
        StructField("scene_code", StringType, true),
        StructField("channel_code", StringType, true),
        StructField("terminal_source", StringType, true),
        StructField("arithmetic", StringType, true),
        StructField("company_id", IntegerType, true),
        StructField("data_dt", StringType, true)
      ))

      val resultDF = spark.createDataFrame(resultRDD, structType)
      SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultDF, spark)

      val partition: String = modelEnv.task + "_" + arithmetic
      // The same rows also go into the recommendation table under the task_arithmetic partition
      // named task plus arithmetic.
      SQLUtil.doInsertNewDirectoryDFAtomicBySelf(RecommendResultTableName, resultDF, dataSetRequest.env, "task_arithmetic", partition, spark)
    }
  }
}
