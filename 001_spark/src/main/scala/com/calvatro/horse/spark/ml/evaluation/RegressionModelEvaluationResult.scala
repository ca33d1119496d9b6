/*
 * Holds regression error metrics per row or aggregated, and predictDt is empty for aggregates.
 */
package com.calvatro.horse.spark.ml.evaluation

case class RegressionModelEvaluationResult(companyId:Long,mpId:Long,mse:Double,rmse:Double,mae:Double,rSquared:Double,explainedVariance:Double,predictDt:String)
