/*
 * Trains XGBoost regression models on Spark from labeled points and scores keyed feature arrays
 * with them. Training overloads fill in default parameters and a null path, then reach the
 * parameter-map overload, which densifies features, fits 200 rounds on two workers and saves only
 * when a path is given. Prediction reads the prediction column and pairs each result with its key
 * by row index.
 */
package com.calvatro.horse.spark.ml.algorithm.xgboost

import com.calvatro.horse.spark.common.SparkSessionBuilder
import ml.dmlc.xgboost4j.scala.spark.{XGBoostRegressionModel, XGBoostRegressor}
import org.apache.spark.ml.feature.LabeledPoint
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.rdd.RDD

object XGBoostSpark {

  def regressionTrain(trainRDD: RDD[LabeledPoint]): XGBoostRegressionModel ={
    // A null path makes the full overload skip saving.
    regressionTrainAndSaveHadoopPath(trainRDD, null)
  }

  def regressionTrainAndSaveHadoopPath(trainRDD: RDD[LabeledPoint], hadoopPath: String): XGBoostRegressionModel ={
    // These defaults apply only here; a caller's map to the other overload is used as given.
    val paramMap = List(
      "eta" -> 0.5f,
      "max_depth" -> 10,
      // exact does not train on more than one worker (xgboost 2); approx does
      "tree_method" -> "approx",
      "objective" -> "reg:linear").toMap
    regressionTrainAndSaveHadoopPath(paramMap, trainRDD, hadoopPath)
  }

  def regressionTrainAndSaveHadoopPath(params: Map[String, Any], trainRDD: RDD[LabeledPoint], hadoopPath: String): XGBoostRegressionModel = {
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)
    // Each feature vector is copied into a DenseVector, so sparse input reaches the regressor
    // dense.
    val xgBoostTrainRDD = trainRDD.map{r=>
      LabeledPoint(r.label, new DenseVector(r.features.toArray))
    }

    val numRound = 200
    val xgboostModel = new XGBoostRegressor(params).setNumRound(numRound).setNumWorkers(2).fit(spark.createDataFrame(xgBoostTrainRDD))
    if(hadoopPath != null){
      xgboostModel.write.save(hadoopPath)
    }
    xgboostModel
  }

  def regressionPredict(testSet: RDD[(String, Array[Double])], xGBoostModel: XGBoostRegressionModel): RDD[(String, Double)] ={
    // NaN is the default marker for missing feature values.
    regressionPredict(testSet, Double.NaN, xGBoostModel)
  }

  def regressionPredict(testSet: RDD[(String, Array[Double])], missingValue: Double, xGBoostModel: XGBoostRegressionModel): RDD[(String, Double)] = {
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)
    // Only the arrays are scored; keys are set aside and rejoined by index below.
    val testVectorRDD = testSet.map(r => r._2).map(r => new DenseVector(r))

    // predictions are matched back to their keys by row index
    val indexWithKey = testSet.zipWithIndex().map(r => (r._2, r._1._1))
    // the prediction column holds the single output of the regression model
    val result = xGBoostModel.setMissing(missingValue.toFloat).transform(spark.createDataFrame(testVectorRDD.map(Tuple1(_))).toDF("features"))
      .rdd.map(_.getAs[Double]("prediction"))
    // Index n here is joined to index n of the keys, so the third row's key gets the third
    // prediction.
    val indexWithResult = result.zipWithIndex().map(r => (r._2, r._1))
    indexWithKey.join(indexWithResult).map(r=>r._2)
  }

  def regressionPredict(testSet: RDD[(String, Array[Double])], missingValue: Double, modelHadoopPath: String): RDD[(String, Double)] = {
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)
    // The loaded model is then scored exactly as an in-memory one.
    val xgboostModel = XGBoostRegressionModel.load(modelHadoopPath)
    regressionPredict(testSet, missingValue, xgboostModel)
  }

}
