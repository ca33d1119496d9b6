/*
 * PromotionFactory whose createPromotion builds a fresh FullNumGivePromotion on every call.
 */
package com.calvatro.horse.spark.salesprediction.promotion.factory

import com.calvatro.horse.spark.salesprediction.promotion.factory.impl.{FullNumGivePromotion, Promotion}

class FullNumGivePromotionFactory extends PromotionFactory {
  override def createPromotion(): Promotion = new FullNumGivePromotion
}
