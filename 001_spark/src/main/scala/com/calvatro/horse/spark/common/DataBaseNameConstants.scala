/*
 * String constants naming database layers: plain, erp-prefixed, a-prefixed, ouser, and the ods,
 * dwd, dws and dim layers.
 */
package com.calvatro.horse.spark.common

object DataBaseNameConstants {

  val DS = "ds"
  val DW = "dw"
  val DR = "dr"

  val ERP_DS = "erp_ds"
  val ERP_DR = "erp_dr"
  val ERP_DW = "erp_dw"

  val ADS = "ads"
  val ADW = "adw"
  val ADR = "adr"

  val OUSER = "ouser"

  val ODS = "ods"
  val DWD = "dwd"
  val DWS = "dws"
  val DIM = "dim"

}
