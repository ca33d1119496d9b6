/*
 * Copies marketing node user records for one env from the ODS table into a DWD table. The SQL
 * selects a fixed set of columns filtered only by env, with no date filter. The result is written
 * atomically through the insert overload that takes no dt.
 */
package com.calvatro.horse.spark.crm.report

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.UserJoinItem
import org.apache.spark.sql.Dataset

object DwdCrmTaskNodeUserReport extends DataSetCalcTrait[UserJoinItem]{

  val table =DataBaseNameConstants.DWD + "." +TableNameContants.DWD_USER_MKT_NODE_USER_RECORD

  /**
   * The #env# placeholder is replaced with the request's env before running; there is no dt
   * filter, so every record for that env is read.
   */
  val mkt_node_user_record_sql =
    """
      |select
      |task_id,node_id,node_code,user_id,ref_value,status,send_time,company_id
      |from ods.ods_mongo_mkt_node_user_record where env = '#env#'
      |""".stripMargin

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[UserJoinItem] = {
    ???
  }

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val resultDF =   spark.sql(mkt_node_user_record_sql.replaceAll("#env#", dataSetRequest.env))

    // This overload has no dt argument, unlike the daily report writers, matching the date-free
    // query above.
    SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, spark)
  }

  /**
   * Parses the request from command-line arguments and runs the copy.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
