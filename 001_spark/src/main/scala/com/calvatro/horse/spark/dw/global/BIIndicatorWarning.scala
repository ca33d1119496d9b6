/*
 * Builds the indicator warning table for one environment by joining redline indicator definitions
 * with their per-company redline configuration. main turns the command-line arguments into a
 * DataSetRequest through EnvUtil and passes it to calcAndSave. calcAndSave puts the env into the
 * SQL, runs the query in a Spark session and hands the resulting DataFrame to SQLUtil for an
 * atomic write into the DWD table.
 */
package com.calvatro.horse.spark.dw.global

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.UserJoinItem
import org.apache.spark.sql.Dataset

object BIIndicatorWarning extends DataSetCalcTrait[UserJoinItem] {

  val table = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_FLOW_INDICATOR_WARNING

  /**
   * The left join keeps every redline row of the env even without a config match, leaving the b
   * columns null.
   */
  val flow_indicator_warning_sql =
    """
      |select
      |a.company_id,
      |a.indicator_code,
      |a.default_redline_value,
      |b.redline_value,
      |a.default_alert_value,
      |b.alertline_value,
      |b.effective_role,
      |b.effective_role_org_id,
      |b.setting_role,
      |b.setting_role_org_id,
      |a.data_type,a.difference_type,b.warning_mailbox
      |from ods.ods_bi_bi_redline a left join ods.ods_bi_bi_redline_config b
      |on b.env = '#env#' and a.company_id = b.company_id and a.id = b.indicator_id
      |where a.env = '#env#'
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // replaceAll swaps every #env#, so the join condition and the where clause both filter to the
    // same environment.
    val resultDF = spark.sql(flow_indicator_warning_sql.replaceAll("#env#", dataSetRequest.env))
    SQLUtil.doInsertNewDirectoryDFAtomic(table,resultDF,dataSetRequest.env,spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[UserJoinItem] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
