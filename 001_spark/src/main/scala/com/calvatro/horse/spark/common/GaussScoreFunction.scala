/*
 * Gaussian decay: processScale(10, 0.5) ≈ -72.13, and evaluate(10, -72.13) = exp(-0.693) = 0.5,
 * the decay at distance scale.
 */
package com.calvatro.horse.spark.common

class GaussScoreFunction extends RankScoreFunction {
  //注意最大衰减值是1
  override def evaluate(value: Double, scale: Double): Double = {
    return Math.exp(0.5 * Math.pow(value, 2) / scale);
  }

  override def processScale(scale: Double, decay: Double): Double = {
    return 0.5 * Math.pow(scale, 2) / Math.log(decay);
  }
}
