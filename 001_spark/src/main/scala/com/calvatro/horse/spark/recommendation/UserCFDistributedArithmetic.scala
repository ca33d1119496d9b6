/*
 * Scores user-based collaborative filtering (UserCF.recommend) and stores its results.
 * calcEvaluatorAndSave splits the scores into training and test sets and recommends from the
 * training set. It keeps each guid's top recommend_num items, compares them with the test set for
 * RMSE and mean average precision, and upserts both metrics into MySQL. predictionAndSaveHive
 * builds the training data from a SQL template and recommends from all of it. It turns each guid's
 * top items into JSON, writes them to a directory, then inserts them into a Hive partition.
 */
package com.calvatro.horse.spark.recommendation

import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.{ModelEnv, MpCase, UserItemScore}
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import com.calvatro.horse.spark.common.{GsonUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.common.SQLUtil._
import org.apache.spark.sql.types.{DoubleType, IntegerType, LongType, StringType, StructField, StructType}
import scala.collection.mutable.ArrayBuffer
object UserCFDistributedArithmetic {
  val gson = GsonUtil.getInstance
  /**
   * Column order must match the Row built from each joined prediction below.
   */
  val evaluatorSchema = new StructType(Array(StructField("guid",LongType,true)
    ,StructField("itemId",LongType,true)
    ,StructField("predictScore",DoubleType,true)
    ,StructField("actualScore",DoubleType,true)))
  val evaluatorTableName = "search." + TableNameContants.RECOMMEND_TASK_MODEL_EFFECT
  /**
    * 计算效果评估值并保存
    */
  def calcEvaluatorAndSave(userItemScoreRDD:RDD[UserItemScore], dataSetRequest: DataSetRequest,arithmetic:String, param:Map[String,String],modelEnv:ModelEnv){
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    var training_percentage = modelEnv.train_set_value
    var evaluation_percentage = modelEnv.test_set_value
    // The fallback is chosen only by the training ratio: 1.0 becomes 0.8/0.2. Spark's randomSplit
    // normalizes the weights, so 0.7 and 0.1 split about 7:1.
    if(training_percentage <= 0 || training_percentage >= 1.0){
      training_percentage = 0.8
      evaluation_percentage = 0.2
    }
    val Array(trainRDD, testRDD) = userItemScoreRDD.randomSplit(Array(training_percentage, evaluation_percentage))
    // Cached because predictions, built from it, is used twice below.
    val recommens = UserCF.recommend(trainRDD).cache()
    val predictions = recommens.map(x => (x.guid, ArrayBuffer[(Long,Double)]((x.itemId,x.score)))).reduceByKey(_ ++= _).flatMap(x => {
      // Negating the score sorts descending. With scores 0.9, 0.5, 0.7 and recommend_num 2, this
      // keeps 0.9 and 0.7. A non-numeric recommend_num throws.
      val sortedArray = x._2.sortBy(_._2 * -1).take(param.getOrElse("recommend_num","10").toInt).map(y => new UserItemScore(x._1,y._1,y._2))
      sortedArray
    })
    // The key is split back on "_" and parsed as two Longs, so neither part may contain "_".
    val predictResult = predictions.map(u => (u.guid + "_" + u.itemId,u.score))
    val actual = testRDD.map(u => (u.guid + "_" + u.itemId,u.score))
    // An inner join, so only pairs that are both recommended and in the test set are scored.
    val recommendsRDD = predictResult.join(actual).map(x => {
      val ids = x._1.split("_")
      Row(ids(0).toLong, ids(1).toLong, x._2._1.toDouble, x._2._2)
    })
    val recommendsDF = spark.createDataFrame(recommendsRDD, evaluatorSchema)
    var rmse = 0D
    // With no overlap, no metric is computed and nothing is written.
    if(recommendsDF.rdd.count() != 0){
      val evaluator = new RegressionEvaluator().setMetricName("rmse").setLabelCol("actualScore").setPredictionCol("predictScore")
      rmse = evaluator.evaluate(recommendsDF)
      //按guid聚合，求ranks
      val predictItems = predictions.map(s =>{
        (s.guid,ArrayBuffer[Long](s.itemId))
      }).reduceByKey(_ ++= _)
      val actualItems = testRDD.map(s =>{
        (s.guid,ArrayBuffer[Long](s.itemId))
      }).reduceByKey(_ ++= _)
      // Guids missing from either side are dropped before computing average precision.
      val predictedAndTrueForRanking = predictItems.join(actualItems).map(x=>{
        val s2 = x._2
        val s = (s2._1.toArray,s2._2.toArray)
        s
      })

      val mapk = RecommenUtil.meanAveragePrecision(predictedAndTrueForRanking)
      // A NaN in either metric skips the write.
      if(!mapk.isNaN && !rmse.isNaN){
        val updeteSql = "insert into " + evaluatorTableName + "(task_code,model_code,arithmetic_code,data_dt,rmse,mapk,is_available,is_deleted,company_id)  " +
          "values(?,?,?,?,?,?,?,?,?) on duplicate key update rmse=?, mapk=? ,is_available=? ,is_deleted=? ,company_id=?"
        // The first nine values fill the insert placeholders, and the last five fill the update
        // clause in the same order.
        val datas = Array(modelEnv.task,modelEnv.model,arithmetic,dataSetRequest.startDate,rmse,mapk,1,0,modelEnv.company_id,rmse,mapk,1,0,modelEnv.company_id)
        RecommenUtil.updateToMysql(dataSetRequest,datas,updeteSql)
      }
    }
  }

  def predictionAndSaveHive(dataSetRequest: DataSetRequest,arithmetic:String, param:Map[String,String],modelEnv:ModelEnv,location:String): Unit ={
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val task_arithmetic_company = modelEnv.task + "_" + arithmetic + "_" + modelEnv.company_id
    // replaceAll takes a regex, but these placeholder tokens contain no special characters.
    val trainDF = spark.sql(TrainRecommendation.trainDataSql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#task_arithmetic_company#", task_arithmetic_company)
      .replaceAll("#company_id#",modelEnv.company_id + ""))
    val trainDataCount =  trainDF.rdd.count()

    // At least ten training rows are needed before recommending.
    if (trainDataCount > 9) {
      val userItemScoreRDD = trainDF.rdd.map(s => {
        // The third column must come back as a BigDecimal, or the cast fails.
        UserItemScore(s.getAs[String](0), s.getAs[String](1).toLong, s.getAs[java.math.BigDecimal](2).doubleValue())
      })
      val predictRDD = UserCF.recommend(userItemScoreRDD).map(u => (u.guid.toString,ArrayBuffer[MpCase](MpCase(u.itemId.toString,u.score.toFloat)))).reduceByKey(_ ++= _)
      // 若数据为空，不更新数据库

      // 检验返回数据情况，条数大于0则可开始更新数据库
      if (0 != predictRDD.count) {
        val updateTime = dataSetRequest.endDate
        // Each guid keeps its recommend_num highest-scoring MpCase entries, which are serialized
        // as a JSON array in the items column.
        val resultRDD = predictRDD.map(x => (x._1,x._2.sortBy(_.score * -1).take(param.getOrElse("recommend_num","10").toInt).toArray))
          .map(x => {Row(x._1,gson.toJson(x._2),modelEnv.scene,modelEnv.channel,modelEnv.terminal,arithmetic,modelEnv.company_id.toInt,updateTime)})
        val structType = new StructType(Array(
          new StructField("guid",StringType,true),
          new StructField("items",StringType,true),
          new StructField("scene_code",StringType,true),
          new StructField("channel_code",StringType,true),
          new StructField("terminal_source",StringType,true),
          new StructField("arithmetic",StringType,true),
          new StructField("company_id",IntegerType,true),
          new StructField("data_dt",StringType,true)
        ))
        val resultDF = spark.createDataFrame(resultRDD,structType)
        // The directory write runs before the Hive insert. The Hive partition value is task and
        // arithmetic joined by "_".
        doAppendWriteDirectoryDFAtomic(location,resultDF,spark)
        // 写入hive库
        var partition = s"${modelEnv.task}_${arithmetic}"
        doInsertNewDirectoryDFAtomicBySelf(ALSArithmetic.RecommendResultTableName,resultDF,dataSetRequest.env,"task_arithmetic",partition,spark)
      }
    }
  }

}
