/*
 * Trains an ALS (alternating least squares) recommender from user–item scores, scores it on a
 * held-out split, and writes top-N recommendations per user. trainAndSaveHadoopPath turns guid and
 * item ids into integer indexes, rescales scores to [0,1] and fits two models: one on a training
 * split for evaluation and one on all data. It saves the full model and both indexers, then calls
 * calcEvaluatorAndSave. predictAndSaveHive later loads those three saved artifacts, so the paths
 * must match the ones used in training. It maps indexes back to guid and item ids and writes
 * per-user JSON item lists to a directory and a partitioned result table.
 */
package com.calvatro.horse.spark.recommendation

import com.google.gson.Gson
import com.calvatro.horse.spark.common.TableNameContants._
import com.calvatro.horse.spark.common.{DataBaseNameConstants, GsonUtil, SQLUtil}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.{ModelEnv, MpCase, UserItemScore}
import org.apache.spark.ml.evaluation.RegressionEvaluator
import org.apache.spark.ml.feature._
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.ml.recommendation.ALSModel
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.types._
import org.jblas.DoubleMatrix
import org.apache.spark.ml.recommendation.ALS

import scala.collection.mutable.ArrayBuffer

object ALSArithmetic {

  /**
   * Shared serializer that turns each user's MpCase array into the JSON stored in the items
   * column.
   */
  val gson: Gson = GsonUtil.getInstance

  val evaluatorTableName = "search." + RECOMMEND_TASK_MODEL_EFFECT

  val LastResultTableName = DataBaseNameConstants.ADS + "." + ADS_RECOMMEND_LAST_RESULT

  val RecommendResultTableName = DataBaseNameConstants.ADS + "." + ADS_RECOMMEND_RESULT

  def trainAndSaveHadoopPath(dataSetRequest: DataSetRequest, spark: SparkSession, trainRDD: RDD[UserItemScore],
                             hadoopPath: String, guidHadoopPath: String, mpidHadoopPath: String, arithmetic: String, param: Map[String, String], modelEnv: ModelEnv): Unit = {
    import spark.implicits._
    val train = trainRDD.map(row => Row(row.guid, row.itemId.toString(), row.score.toDouble))
    val structType = StructType(Array(
      StructField("user_id", StringType, true),
      StructField("mp_id", StringType, true),
      StructField("score", DoubleType, true)
    ))
    val trainSchema = StructType(Array(
      StructField("user_id", IntegerType, true),
      StructField("mp_id", IntegerType, true),
      StructField("score", DoubleType, true)
    ))

    val trainDF = spark.createDataFrame(train, structType)
    // With setHandleInvalid("skip"), rows whose user_id or mp_id is null are dropped rather than
    // failing the fit.
    val guidMappingModel = new StringIndexer().setInputCol("user_id").setOutputCol("userIndex").setHandleInvalid("skip").fit(trainDF)
    val userIndexDF = guidMappingModel.transform(trainDF)

    val mpidMappingModel = new StringIndexer().setInputCol("mp_id").setOutputCol("mpIndex").setHandleInvalid("skip").fit(userIndexDF)

    val userMpIndexDF = mpidMappingModel.transform(userIndexDF)
    // MinMaxScaler only accepts vector columns, so the single score is wrapped in a one-element
    // vector first.
    val vector = new VectorAssembler()
      .setInputCols(Array("score"))
      .setOutputCol("features")
      .transform(userMpIndexDF)

    // Rescales linearly over the whole data set. For example, scores 1, 3 and 5 become 0, 0.5 and
    // 1.
    val minMaxDF = new MinMaxScaler()
      .setInputCol("features")
      .setOutputCol("min_max_score")
      .setMin(0)
      .setMax(1).fit(vector).transform(vector)


    // StringIndexer emits indexes as doubles, but ALS user and item columns need integers, so they
    // are cast back here.
    val data = minMaxDF.rdd.map {
      row => {
        val user = row.getAs[Double]("userIndex").toInt
        val item = row.getAs[Double]("mpIndex").toInt
        val minMaxScore = row.getAs[DenseVector]("min_max_score").values(0)
        Row(user, item, minMaxScore)
      }
    }
    val dataDF = spark.createDataFrame(data, trainSchema)

    var random_train = modelEnv.train_set_value
    var random_test = modelEnv.test_set_value
    // A train fraction outside the open interval (0,1) falls back to an 80/20 split. Otherwise the
    // configured pair is used as given.
    if (random_train <= 0 || random_train >= 1) {
      random_train = 0.8
      random_test = 0.2
    }
    val Array(trainingDF, testDF) = dataDF.randomSplit(Array(random_train, random_test))

    val als = new ALS()
      .setUserCol("user_id")
      .setItemCol("mp_id")
      .setRatingCol("score")
      .setColdStartStrategy("drop")
      .setImplicitPrefs(false)
      .setPredictionCol("prces")
      .setMaxIter(param.getOrElse("max_iter", "5").toInt)
      .setNumBlocks(param.getOrElse("num_blocks", "10").toInt)
      .setRank(param.getOrElse("rank", "10").toInt)
      .setRegParam(param.getOrElse("reg_param", "0.01").toDouble)

    // testModel never sees testDF and is used only for metrics. The saved model is refit on all
    // rows so that every indexed user gets factors.
    val testModel = als.fit(trainingDF)
    val model = als.fit(dataDF)

    // Saving happens only when all three paths are non-null. Otherwise training still runs and
    // only the metrics are written.
    if (hadoopPath != null && guidHadoopPath != null && mpidHadoopPath != null) {
      model.save(hadoopPath)
      guidMappingModel.save(guidHadoopPath)
      mpidMappingModel.save(mpidHadoopPath)
    }

    calcEvaluatorAndSave(dataSetRequest, spark, testModel, testDF, modelEnv, arithmetic)

  }

  def predictAndSaveHive(dataSetRequest: DataSetRequest, spark: SparkSession, modelHadoopPath: String, guidModelPath: String,
                         mpidModelPath: String, arithmetic: String, param: Map[String, String], modelEnv: ModelEnv, location: String) {

    import spark.implicits._
    val model = ALSModel.load(modelHadoopPath)
    val guidMappingModel = StringIndexerModel.load(guidModelPath)
    val mpidMappingModel = StringIndexerModel.load(mpidModelPath)

    // Produces one row per user index, holding an array of (item index, rating) structs ranked by
    // predicted rating. The length defaults to 20.
    val userRecs = model.recommendForAllUsers(param.getOrElse("recommend_num", "20").toInt)

    // The labels come from the indexer saved with this model, so the user index maps back to the
    // original guid.
    val guidResultDF = new IndexToString().setLabels(guidMappingModel.labels).setInputCol("user_id").setOutputCol("guid").transform(userRecs)
    val userItemScoreSchema = StructType(Array(
      StructField("guid", StringType, true),
      StructField("mpidIndex", IntegerType, true),
      StructField("score", FloatType, true)
    ))
    // Flattens each user's recommendation array into one row per (guid, item index, float rating).
    val guidResultRDD = guidResultDF.selectExpr("guid", "recommendations").rdd.flatMap(row => {
      row.getAs[Seq[Row]](1).map(recommend => {
        Row(row.getAs[String](0), recommend.getAs[Any](0), recommend.getAs[Any](1))
      })
    })
    val userItemSocreDF = spark.createDataFrame(guidResultRDD, userItemScoreSchema)
    val userItemResultDF = new IndexToString().setLabels(mpidMappingModel.labels).setInputCol("mpidIndex").setOutputCol("mpid")
      .transform(userItemSocreDF).selectExpr("guid", "mpid", "score")

    // Each row starts as a one-element buffer, and reduceByKey appends buffers to gather every
    // item for a guid into one array.
    val result = userItemResultDF.rdd.map {
      row => {
        val guid = row.getAs[String](0)
        val mpid = row.getAs[String](1)
        val score = row.getAs[Float](2)
        (guid, ArrayBuffer[MpCase](new MpCase(mpid, score)))
      }
    }.reduceByKey(_ ++= _).map(tuple2 => {
      val guid = tuple2._1
      val mpResultArray = tuple2._2.toArray
      // data_dt here takes the request's endDate, while the evaluation record uses startDate.
      Row(guid, gson.toJson(mpResultArray), modelEnv.scene, modelEnv.channel, modelEnv.terminal, arithmetic, modelEnv.company_id, dataSetRequest.endDate)
    })

    val structType = StructType(Array(
      StructField("guid", StringType),
      StructField("items", StringType),
      StructField("scene_code", StringType),
      StructField("channel_code", StringType),
      StructField("terminal_source", StringType),
      StructField("arithmetic", StringType),
      StructField("company_id", LongType),
      StructField("data_dt", StringType)
    ))

    val resultDF = spark.createDataFrame(result, structType)
    // The same result is first appended to the given directory and then inserted into the result
    // table.
    SQLUtil.doAppendWriteDirectoryDFAtomic(location, resultDF, spark)
    // Partition value joins task and algorithm, e.g. task "t1" with arithmetic "als" gives
    // "t1_als".
    val partition = modelEnv.task + "_" + arithmetic
    SQLUtil.doInsertNewDirectoryDFAtomicBySelf(RecommendResultTableName, resultDF, dataSetRequest.env, "task_arithmetic", partition, spark)

  }

  def calcEvaluatorAndSave(dataSetRequest: DataSetRequest, spark: SparkSession, model: ALSModel,
                           test: DataFrame, modelEnv: ModelEnv, arithmetic_code: String): Unit = {
    val predictions = model.transform(test)
    // An empty prediction set, for example when every test row was dropped as cold-start, skips
    // evaluation and writes nothing.
    if (0 == predictions.rdd.count()) {
      return
    }

    val evaluator = new RegressionEvaluator()
      .setMetricName("rmse")
      .setLabelCol("score")
      .setPredictionCol("prces")

    val rmse = evaluator.evaluate(predictions)

    // Matrix row i is the i-th collected item factor; its item id is kept beside it.
    val itemFactors = model.itemFactors.rdd.map { row => (row.getAs[Int](0), row.getAs[Seq[Float]](1).map(_.toDouble).toArray) }.collect()
    // Builds one matrix row per item factor vector, in the same order as itemFactors, so a row
    // index can be mapped back to its item id.
    val itemMatrix = new DoubleMatrix(itemFactors.map(_._2))

    // The item matrix times the user's factor column gives one dot-product score per item. Sorting
    // by descending score yields a full ranking of every item id for that user.
    val allRecs = model.userFactors.rdd.map { row =>
      val userVector = new DoubleMatrix(row.getAs[Seq[Float]](1).map(_.toDouble).toArray)
      val scores = itemMatrix.mmul(userVector)
      val sortedWithId = scores.data.zipWithIndex.sortBy(-_._1)
      val recommendIds = sortedWithId.map { x => itemFactors(x._2)._1.toLong }.toSeq
      (row.getAs[Int](0), recommendIds)
    }

    // Collects each test user's actual item ids as the relevant set for ranking.
    val userMp = test.rdd.map { row => (row.getAs[Int](0), ArrayBuffer[Long](row.getAs[Int](1))) }.reduceByKey(_ ++= _)

    // The inner join keeps only users that have both factors and test rows.
    val predictedAndTrueForRanking = allRecs.join(userMp).map {
      case (guid, (predicted, actualWithIds)) =>
        (predicted.toArray, actualWithIds.toArray)
    }
    val mapk = RecommenUtil.meanAveragePrecision(predictedAndTrueForRanking)

    // A NaN metric ends the method without writing a row.
    if (mapk.isNaN || rmse.isNaN) {
      return
    }

    // This is an upsert: 9 placeholders for the insert and 5 for the update. That is why datas
    // lists rmse, mapk, the flags and company_id twice, in placeholder order.
    val updeteSql = "insert into " + evaluatorTableName +
      "(task_code,model_code,arithmetic_code,data_dt,rmse,mapk,is_available,is_deleted,company_id)  " +
      "values(?,?,?,?,?,?,?,?,?) on duplicate key update rmse=?, mapk=? ,is_available=? ,is_deleted=? ,company_id=?"

    val datas = Array[Any](modelEnv.task, modelEnv.model, arithmetic_code, dataSetRequest.startDate, rmse, mapk, 1, 0, modelEnv.company_id,
      rmse, mapk, 1, 0, modelEnv.company_id)
    RecommenUtil.updateToMysql(dataSetRequest, datas, updeteSql)
  }

}
