/*
 * Shared column names for user and company identifiers.
 */
package com.calvatro.horse.spark.common

object FieldNameConstants {
  val user_id = "user_id"
  val company_id = "company_id"
}
