/*
 * Returns contentValue as a percentage of conditionValue, rounded half-up to two places before
 * scaling, so 15 over 100 gives 15.0; a zero conditionValue makes BigDecimal division throw.
 */
package com.calvatro.horse.spark.salesprediction.promotion.factory.impl

class FullAmountDesPricePromotion extends Promotion {

  override def dealPromotion(conditionValue: Long, contentValue: Long): Double = {
    (BigDecimal(contentValue) / BigDecimal(conditionValue)).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble * 100
  }
}
