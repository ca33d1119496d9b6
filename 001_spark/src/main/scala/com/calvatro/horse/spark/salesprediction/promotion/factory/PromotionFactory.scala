/*
 * Factory contract: each implementation decides which Promotion variant createPromotion builds.
 */
package com.calvatro.horse.spark.salesprediction.promotion.factory

import com.calvatro.horse.spark.salesprediction.promotion.factory.impl.Promotion

trait PromotionFactory {
  def createPromotion(): Promotion
}
