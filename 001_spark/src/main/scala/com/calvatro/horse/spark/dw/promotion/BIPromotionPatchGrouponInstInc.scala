/*
 * Copies a day's patch groupon instance rows from the ODS source table into a DWD table. For each
 * day in the requested range it substitutes env and dt into the query and passes the result to
 * SQLUtil.doInsertNewDirectoryDFAtomicFull. That call receives env but no dt.
 */
package com.calvatro.horse.spark.dw.promotion

import com.calvatro.horse.spark.common.{DateUtil, _}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIPromotionPatchGrouponInstInc extends DataSetCalcTrait[Object]{

  val table = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_PROMOTION_PATCH_GROUPON_INST_INC}"

  val sql=
	"""
		  |select
		  | id,
		  | ref_patch_groupon_theme,
		  | status,
		  | joined_members,
		  | company_id,
		  | create_time,
		  | update_time,
		  | channel_code,
		  | mp_id,
		  | prom_type,
		  | front_promotion_type
		  |
		  |from ods.ods_promotion_patch_groupon_inst
		  |where env='#env#' and dt='#dt#'
    """.stripMargin

  /**
   * 全量覆盖(自定义)
   *
   * @param dataSetRequest
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day =>{

      val dt = DateUtil.getDateDayString(day)
      val dataFrame = spark.sql(sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).toDF()
      // No day is passed to the write, so over a multi-day range each day's rows go to the same
      // target one after another.
      SQLUtil.doInsertNewDirectoryDFAtomicFull(table, dataFrame, dataSetRequest.env, spark)
    })

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
