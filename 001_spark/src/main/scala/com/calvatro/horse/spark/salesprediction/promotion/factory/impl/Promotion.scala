/*
 * Contract for promotion rules: each maps a condition value and a content value to one numeric
 * result.
 */
package com.calvatro.horse.spark.salesprediction.promotion.factory.impl

trait Promotion {
  def dealPromotion(conditionValue: Long, contentValue: Long): Double
}
