/*
 * Record types for per-user tag, item and channel scores, similarities and behavior counts, plus
 * an enumeration of behavior kinds. The var count, score and value fields let these records be
 * updated in place.
 */
package com.calvatro.horse.spark.model

import scala.beans.BeanProperty

case class TagWithValue(guid: String, tag: String, var value: Double)

case class MpWithValue(guid: String, mp_id: String, var value: Double)

case class UserItemScore(guid: String, itemId: Long, var score: Double)

case class ItemSimilarity(itemId1: Long, itemId2: Long, score: Double)

case class UserSimilarity(guid1: String, guid2: String, score: Double)

case class UserBehaviorCount(guid: String, company_id: Long, date: String, behavior_type: String, tag_type: String, tag: String,
                             var count: Double, user_id: Long, mobile: String, tag_id: Long) {
  /**
   * Declared in the body rather than the constructor, so it is left out of equals, hashCode and
   * copy; a copied record starts again at 0.0.
   */
  @BeanProperty var tagWeight = 0.0
}

case class UserBehaviorChannelCount(guid: String, company_id: Long, channel_code: String, mp_id: String, date_dt: String, behavior_type: String,
                                    var count: Double, brand_id: Long, category_id: String) {
  @BeanProperty var mpWeight = 0.0
}

case class UserBehaviorBrandCount(guid: String, company_id: Long, date: String,
                                  behavior_type: String, tag_type: String, tag_id: Long, var count: Double) {
  @BeanProperty var tagWeight = 0.0
}

//浏览行为:0,购物车:1,交易:2
object UserBehaviorType extends Enumeration {
  /**
   * The alias lets callers use UserBehaviorType.UserBehaviorType as a parameter type.
   */
  type UserBehaviorType = Value
  /**
   * Explicit ids let UserBehaviorType(0) return BROWSE.
   */
  val BROWSE = Value(0)
  val SHOPPING_CART = Value(1)
  val DEAL = Value(2)
}
