/*
 * Copies promotion rows, with id, start and end time, type and company, for the requested
 * environment from the ODS promotion table into the DIM promotion table. calcAndSave builds a
 * Spark session and replaces the env placeholder in the SQL template. It then passes the resulting
 * DataFrame to SQLUtil.doInsertNewDirectoryDFAtomicFull with that env. main builds the request
 * from command-line arguments and runs calcAndSave.
 */
package com.calvatro.horse.spark.dw.promotion

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset

object BIPromotion extends DataSetCalcTrait[Object] {
  val table = DataBaseNameConstants.DIM+"."+TableNameContants.DIM_PROMOTION
  val promotionSql =
    """
      |select
	  | id,
      | start_time,
      | end_time,
      | prom_type,
      | company_id
	  |
	  |from ods.ods_promotion_promotion
	  |where env='#env#'
    """.stripMargin


  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark= SparkSessionBuilder.build(this.getClass.getSimpleName)
    val dataFrame=spark.sql(promotionSql.replaceAll("#env#",dataSetRequest.env)).toDF()

    SQLUtil.doInsertNewDirectoryDFAtomicFull(table,dataFrame,dataSetRequest.env,spark)

  }



  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest=EnvUtil.convert(args)
    calcAndSave(dataSetRequest)

  }

}
