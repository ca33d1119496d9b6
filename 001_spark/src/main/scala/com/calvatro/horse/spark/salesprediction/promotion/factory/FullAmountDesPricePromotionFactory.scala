/*
 * PromotionFactory whose createPromotion builds a fresh FullAmountDesPricePromotion on every call.
 */
package com.calvatro.horse.spark.salesprediction.promotion.factory

import com.calvatro.horse.spark.salesprediction.promotion.factory.impl.{FullAmountDesPricePromotion, Promotion}

class FullAmountDesPricePromotionFactory extends PromotionFactory{
  override def createPromotion(): Promotion = new FullAmountDesPricePromotion
}
