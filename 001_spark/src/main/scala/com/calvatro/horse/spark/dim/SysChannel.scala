/*
 * Copies the channel records for one environment from ods.ods_bi_sys_channel into the DIM channel
 * table. Each record has its company, code, name, type, status, online or offline flag and
 * timestamps. main converts the arguments to a DataSetRequest. calcAndSave runs the query and
 * passes the rows to SQLUtil together with the target table name and env.
 */
package com.calvatro.horse.spark.dim

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset

/**
 * 渠道表
 */
object SysChannel extends DataSetCalcTrait[AnyRef]{

  val tableName = DataBaseNameConstants.DIM +"."+ TableNameContants.DIM_SYS_CHANNEL

  val channel_sql =
    """
      |select company_id,channel_code,channel_name,channel_type,channel_status,on_or_off_line,create_time,update_time from ods.ods_bi_sys_channel where env='#env#'
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Each #env# in the template is replaced with the request's env, so a run reads only that
    // environment's channels.
    val resultDF = spark.sql(channel_sql.replaceAll("#env#",dataSetRequest.env))
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName,resultDF,dataSetRequest.env,spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[AnyRef] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
