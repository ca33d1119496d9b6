/*
 * Copies the RFM configuration rows for one environment from ods.ods_bi_bi_rfm_config into the DIM
 * table named by tableName, one row per stored config with its company_id. Each row carries the
 * recency days plus the frequency and monetary thresholds with their time types. main turns the
 * arguments into a DataSetRequest, and calcAndSave runs the query and hands the result to SQLUtil
 * for the insert.
 */
package com.calvatro.horse.spark.dim

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds._
import org.apache.spark.sql.Dataset

/**
 * RFM分析配置表
 */
object RFMConfig extends DataSetCalcTrait[AnyRef] {

  val tableName = DataBaseNameConstants.DIM +"."+ TableNameContants.DIM_USER_RFM_CONFIG

  val rfm_config_sql =
    """
      |select recency_days,frequency,frequency_time_type,monetary,monetary_time_type,company_id from ods.ods_bi_bi_rfm_config where env='#env#'
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // The #env# placeholder becomes the request's env, so env prod reads only rows where
    // env='prod'.
    val resultDF = spark.sql(rfm_config_sql.replaceAll("#env#",dataSetRequest.env))
  SQLUtil.doInsertNewDirectoryDFAtomic(tableName,resultDF,dataSetRequest.env,spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[AnyRef] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
