package com.calvatro.horse.spark.ml.algorithm.xgboost

import com.calvatro.horse.spark.common.SparkSessionBuilder
import ml.dmlc.xgboost4j.scala.spark.{XGBoost, XGBoostModel}
import org.apache.spark.ml.feature.LabeledPoint
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.rdd.RDD

object XGBoostSpark {

  def regressionTrain(trainRDD: RDD[LabeledPoint]): XGBoostModel ={
    // A null path skips saving the model.
    regressionTrainAndSaveHadoopPath(trainRDD, null)
  }

  def regressionTrainAndSaveHadoopPath(trainRDD: RDD[LabeledPoint], hadoopPath: String): XGBoostModel ={
    val paramMap = List(
      "eta" -> 0.5f,
      "max_depth" -> 10,
      "tree_method" -> "exact",
      "objective" -> "reg:linear").toMap
    regressionTrainAndSaveHadoopPath(paramMap, trainRDD, hadoopPath)
  }

  def regressionTrainAndSaveHadoopPath(params: Map[String, Any], trainRDD: RDD[LabeledPoint], hadoopPath: String): XGBoostModel = {
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)
    val xgBoostTrainRDD = trainRDD.map{r=>
      // Sparse inputs become dense, so absent features turn into explicit zeros rather than
      // missing values.
      LabeledPoint(r.label, new DenseVector(r.features.toArray))
    }

    val numRound = 200
    val xgboostModel = XGBoost.trainWithRDD(xgBoostTrainRDD, params, numRound, 2, useExternalMemory = true)
    if(hadoopPath != null){
      xgboostModel.saveModelAsHadoopFile(hadoopPath)(spark.sparkContext)
    }
    xgboostModel
  }

  def regressionPredict(testSet: RDD[(String, Array[Double])], xGBoostModel: XGBoostModel): RDD[(String, Double)] ={
    // NaN marks missing feature values.
    regressionPredict(testSet, Double.NaN, xGBoostModel)
  }

  def regressionPredict(testSet: RDD[(String, Array[Double])], missingValue: Double, xGBoostModel: XGBoostModel): RDD[(String, Double)] = {
    val testVectorRDD = testSet.map(r => r._2).map(r => new DenseVector(r))

    // predictions are matched back to their keys by row index
    val indexWithKey = testSet.zipWithIndex().map(r => (r._2, r._1._1))
    // Only the first value of each prediction array is kept, the single output of a regression
    // model.
    val result = xGBoostModel.predict(testVectorRDD, missingValue.toFloat).map(r => r(0).toDouble)
    val indexWithResult = result.zipWithIndex().map(r => (r._2, r._1))
    // The inner join pairs each key with the prediction at the same index. Output order does not
    // follow testSet, and indices missing on either side are dropped.
    indexWithKey.join(indexWithResult).map(r=>r._2)
  }

  def regressionPredict(testSet: RDD[(String, Array[Double])], missingValue: Double, modelHadoopPath: String): RDD[(String, Double)] = {
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)
    val xgboostModel = XGBoost.loadModelFromHadoopFile(modelHadoopPath)(spark.sparkContext)
    regressionPredict(testSet, missingValue, xgboostModel)
  }

}
