/*
 * Turns a value's distance from origin into a rank score through GaussScoreFunction, whatever
 * function name is passed.
 */
package com.calvatro.horse.spark.common

object RankUtil {

  def evaluate(function: String, value: Double, userSuppiedScale:Double, origin: Double, offset: Double, decay: Double): Double = {
    val rankScoreFunction: RankScoreFunction = new GaussScoreFunction()
    val scale = rankScoreFunction.processScale(userSuppiedScale, decay)
    // E.g. value 10, origin 7, offset 1 gives 2.
    val newValue = math.max(0.0, math.abs(value - origin) - offset)
    val score = rankScoreFunction.evaluate(newValue, scale)
    return score
  }

}
