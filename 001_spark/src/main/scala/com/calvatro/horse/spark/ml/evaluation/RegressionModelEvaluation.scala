/*
 * Scores regression predictions against observed values on Spark. getEvaluation folds a whole RDD
 * into one result through mllib RegressionMetrics. getMpEvaluation scores each row on its own, and
 * getMpEvaluationRow turns those results into Rows in result-field order.
 */
package com.calvatro.horse.spark.ml.evaluation

import breeze.numerics._
import org.apache.spark.mllib.evaluation.RegressionMetrics
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row

object RegressionModelEvaluation {
  def getEvaluation(rdd:RDD[RegressionModelEvaluationInput]):RegressionModelEvaluationResult = {
    var result = new RegressionModelEvaluationResult(0,0,0.0,0.0,0.0,
      0.0,0.0,"")
    // An empty RDD skips the metrics and returns the all-zero result with an empty predictDt.
    if(rdd.count() > 0){
      val valuesAndPreds =
        rdd.map(line => (line.prediction,line.practicalValue))
      val metrics = new RegressionMetrics(valuesAndPreds)
      // The ids come from the first element only, and other rows' ids are not compared.
      result = new RegressionModelEvaluationResult(rdd.first().companyId,rdd.first().mpId,metrics.meanSquaredError,metrics.rootMeanSquaredError,
        metrics.meanAbsoluteError,metrics.r2,metrics.explainedVariance,"")
    }
    result
  }

  def getMpEvaluation(rdd:RDD[RegressionModelEvaluationInput]):RDD[RegressionModelEvaluationResult]= {
    rdd.map(line => {
      // For example, prediction 12 and actual 9 give mae 3 and mse 9, while rSquared and
      // explainedVariance stay 0.0.
      val mae = abs(line.prediction - line.practicalValue)
      val mse = mae*mae
      // for a single point the root of the squared error equals the absolute error
      val rmse = mae
      new RegressionModelEvaluationResult(line.companyId,line.mpId,mse,rmse,mae,
        0.0,0.0,line.predictDt)
    })
  }

  def getMpEvaluationRow(rdd:RDD[RegressionModelEvaluationInput]):RDD[Row] = {
    getMpEvaluation(rdd).map(line =>
      Row(line.companyId,line.mpId,line.mse,line.rmse,line.mae,line.rSquared,line.explainedVariance,line.predictDt))
  }
}
