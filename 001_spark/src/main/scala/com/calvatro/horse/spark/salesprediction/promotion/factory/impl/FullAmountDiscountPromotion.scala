/*
 * Returns contentValue unchanged as the promotion result and ignores conditionValue.
 */
package com.calvatro.horse.spark.salesprediction.promotion.factory.impl

class FullAmountDiscountPromotion extends Promotion {

  override def dealPromotion(conditionValue: Long, contentValue: Long): Double = {
    contentValue
  }
}
