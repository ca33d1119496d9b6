/*
 * Contract for a rank curve: scale adjustment, then scoring.
 */
package com.calvatro.horse.spark.common

trait RankScoreFunction {

  def evaluate(value: Double, scale: Double): Double

  def processScale(scale: Double, decay: Double): Double

}
