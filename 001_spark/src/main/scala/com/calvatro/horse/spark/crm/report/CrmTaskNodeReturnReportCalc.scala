/*
 * Builds a per-day report of completed returns, grouped by CRM task node, return reason and
 * company, and writes it to an ADS table. The SQL joins the task-order link table to return
 * headers and return items for one env and dt. The resulting rows are then enriched in Scala with
 * a readable reason name. Finally they are typed by an explicit schema and inserted atomically.
 */
package com.calvatro.horse.spark.crm.report

import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.constants.ReturnReasonEnum
import com.calvatro.horse.spark.common.{DataBaseNameConstants, SQLUtil, TableNameContants}
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types.{DecimalType, LongType, StringType, StructField, StructType}

object CrmTaskNodeReturnReportCalc {

/**
 * Only returns with return_status 4099 are counted. Joining items multiplies each return into one
 * row per item, so the order count uses count(distinct r.id) while amount and item counts are
 * summed across those item rows. For example, one return with 3 items gives return_order_num 1 and
 * sums over all 3 items. The #env# and #dt# placeholders must be replaced before running.
 */
val returnReasonCalcSql =
  """
      |select t.node_id, r.return_reason as return_reason_code, count(distinct r.id) as return_order_num, sum(ri.actual_return_amount) as return_order_amount, sum(ri.return_product_item_num) as return_order_mp_num, r.company_id, '#dt#' as data_dt
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |join dwd.dwd_trade_order_return_inc r on t.env = '#env#' and r.env = '#env#' and t.dt = '#dt#' and r.dt = '#dt#' and r.order_code = t.order_code and r.return_status = 4099
      |join dwd.dwd_trade_order_return_item_inc ri on ri.env = '#env#' and ri.dt = '#dt#' and r.id = ri.return_id
      |where t.env = '#env#' and t.dt = '#dt#'
      |group by t.node_id, r.return_reason, r.company_id
    """.stripMargin

  def calcAnalysisNodeReturnReport(spark:SparkSession,  dataSetRequest: DataSetRequest, dt: String): Unit = {
    // Placeholders are substituted textually into the SQL, so every #dt# becomes the partition
    // being computed and is also echoed into data_dt.
    val returnReasonRDD = spark.sql(returnReasonCalcSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(row => {
      val node_id = row.getAs[Long]("node_id")
      val return_reason_code = row.getAs[String]("return_reason_code")
      val return_order_num = row.getAs[Long]("return_order_num")
      val return_order_amount = row.getAs[java.math.BigDecimal]("return_order_amount")
      val return_order_mp_num = row.getAs[Long]("return_order_mp_num")
      // The name is looked up from the code in Scala because the SQL only has the code; it is
      // placed third to match the schema.
      val return_reason_name = ReturnReasonEnum.getReturnReasonNameByCode(return_reason_code)
      val company_id = row.getAs[Long]("company_id")
      val data_dt = row.getAs[String]("data_dt")
      Row(node_id,  return_reason_code,  return_reason_name,  return_order_num,  return_order_amount,  return_order_mp_num,  company_id,  data_dt)
    })

    // Field order and types must match the Row built above position by position, or
    // createDataFrame fails or misassigns columns.
    val schema = StructType(
      List(
        StructField("node_id", LongType, true),
        StructField("return_reason_code", StringType, true),
        StructField("return_reason_name", StringType, true),
        StructField("return_order_num", LongType, true),
        StructField("return_order_amount", DecimalType(18, 2), true),
        StructField("return_order_mp_num", LongType, true),
        StructField("company_id", LongType, true),
        StructField("data_dt", StringType, true)
      )
    )
    val resultDf = spark.createDataFrame(returnReasonRDD, schema)

    val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_CRM_NODE_RETURN_REASON_ANALYSIS
    // Writes the result into the env and dt partition of the target table through the atomic
    // directory insert.
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDf, dataSetRequest.env, dt, spark)
  }

}
