/*
 * Uses the same ratio: contentValue over conditionValue, rounded to two places, then times 100, so
 * 1 over 4 gives 25.0.
 */
package com.calvatro.horse.spark.salesprediction.promotion.factory.impl

class FullNumGivePromotion extends Promotion {

  override def dealPromotion(conditionValue: Long, contentValue: Long): Double = {
    (BigDecimal(contentValue) / BigDecimal(conditionValue)).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble * 100
  }
}
