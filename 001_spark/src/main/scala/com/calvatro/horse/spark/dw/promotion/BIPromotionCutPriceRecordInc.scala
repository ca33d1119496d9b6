/*
 * Loads cut-price record rows from the incremental ODS table one day partition at a time across
 * the request's date range. Each day's rows are written into the DWD incremental table through
 * SQLUtil.doInsertNewDirectoryDFAtomic, keyed by env and dt. The days run in sequence, and each
 * one has its own query and write.
 */
package com.calvatro.horse.spark.dw.promotion

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIPromotionCutPriceRecordInc extends DataSetCalcTrait[Object] {
  val table = DataBaseNameConstants.DWD+"."+TableNameContants.DWD_PROMOTION_CUT_PRICE_RECORD_INC
  val sql =
    """
		  |select
		  | id,
		  | ref_theme_id,
		  | ref_inst_id,
		  | cut_user_id,
		  | cut_username,
		  | mp_id,
		  | channel_code,
		  | merchant_id,
		  | store_id,
		  | company_id
		  |
		  |from ods.ods_promotion_cut_price_record_inc
		  |where env='#env#' and dt='#dt#'
    """.stripMargin


  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark= SparkSessionBuilder.build(this.getClass.getSimpleName)

    // startDate and endDate are parsed by Joda DateTime.parse, and DateUtil.dateRange steps
    // between them one day at a time.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),
      DateTime.parse(dataSetRequest.endDate),
      Period.days(1))
      .foreach(day=>{
        // This dt string is used both to filter the ODS dt partition and to name the write target,
        // so its format must match the dt values in the source table.
        val dt=DateUtil.getDateDayString(day)

        val dataFrame=spark.sql(sql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt)).toDF()

        SQLUtil.doInsertNewDirectoryDFAtomic(table,dataFrame,dataSetRequest.env,dt,spark)
      })
  }



  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest=EnvUtil.convert(args)
    calcAndSave(dataSetRequest)

  }

}
