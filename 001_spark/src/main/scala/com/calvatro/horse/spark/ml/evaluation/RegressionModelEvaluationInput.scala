/*
 * Pairs one prediction with its observed value, keyed by company and mp ids.
 */
package com.calvatro.horse.spark.ml.evaluation

case class RegressionModelEvaluationInput(companyId:Long,mpId:Long,prediction:Double,practicalValue:Double,predictDt:String)
