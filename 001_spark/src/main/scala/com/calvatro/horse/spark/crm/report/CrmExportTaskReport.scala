/*
 * Builds a Spark session for one environment, runs an aggregate query over
 * ads.ads_crm_task_node_analysis, and reads the CRM task node analysis table from HBase through
 * CrmTaskNodeAnalysisHBaseStore.
 */
package com.calvatro.horse.spark.crm.report

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.hbase.{CrmTaskNodeAnalysisHBaseStore, HBaseReadRequest}

object CrmExportTaskReport {

  def exportData(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // The #env# placeholder is swapped textually for dataSetRequest.env, so the value lands inside
    // the quoted literal env = '...'.
    val sql =  taskOrderSql.replaceAll("#env#", dataSetRequest.env)
    val taskOrderDF = spark.sql(sql)

    // The request carries the environment and the store's own table name, and gets the session
    // before read_crm_task_report is called.
    val hbaseReadRequest = new HBaseReadRequest(dataSetRequest.env, null, CrmTaskNodeAnalysisHBaseStore.tableName)
    hbaseReadRequest.setSparkSession(spark)
    val taskTouchRDD = CrmTaskNodeAnalysisHBaseStore.read_crm_task_report(hbaseReadRequest)
  }

  /**
   * Sums every counter per task_id, which folds all of a task's nodes into one row for the chosen
   * env.
   */
  val taskOrderSql =
    """
      |select task_id,
      |sum(order_num) as order_num, sum(order_amount) as order_amount, sum(order_mp_num) as order_mp_num, sum(pay_order_num) as pay_order_num,
      |sum(participate_user_num) as participate_user_num, sum(new_user_num) as new_user_num, sum(old_user_num) as old_user_num, sum(coupon_send_num) as coupon_send_num,
      |sum(coupon_use_num) as coupon_use_num, sum(coupon_receive_num) as coupon_receive_num, sum(level_up_num) as level_up_num
      |from ads.ads_crm_task_node_analysis t
      |where env = '#env#'
      |group by t.task_id
    """.stripMargin

  val taskTouchSql =
    """
      |select
      |from
    """.stripMargin
}
