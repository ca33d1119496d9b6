/*
 * PromotionFactory whose createPromotion builds a fresh FullAmountDiscountPromotion on every call.
 */
package com.calvatro.horse.spark.salesprediction.promotion.factory

import com.calvatro.horse.spark.salesprediction.promotion.factory.impl.{FullAmountDiscountPromotion, Promotion}

class FullAmountDiscountPromotionFactory extends PromotionFactory {
  override def createPromotion(): Promotion = new FullAmountDiscountPromotion
}
