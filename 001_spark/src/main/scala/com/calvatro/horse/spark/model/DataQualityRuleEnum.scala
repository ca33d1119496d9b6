/*
 * String codes naming data quality rule kinds, from counts and ranges to enum membership,
 * comparisons, regex and conditions.
 */
package com.calvatro.horse.spark.model

object DataQualityRuleEnum  {

//  total_count: 总条数
//  distinct_count: 唯一值个数
//  accuracy: 准确性
  val TOTAL_COUNT="total_count"
  val DISTINCT_COUNT="distinct_count"
  val NULL_COUNT="null_count"
  val RANGE="range"
  val IN_ENUM="in_enum"
  val NOT_IN_ENUM="not_in_enum"
  val COMPARE="compare"
  val ACCURACY="accuracy"
  val FIELD_OPER="field_oper"
  val REGULAR="regular"
  val CONDITION="condition"
}
