/*
 * Computes daily A/B test metrics for recommendation tasks and writes them to an ADS table,
 * comparing rows with is_ab_test 1 against rows with is_ab_test 0. For each day, calcAndSave runs
 * four SQL templates in a fixed order. The first two read dwd.dwd_user_behavior_inc and build
 * per-user behavior and per-group PV, each registered as a temp view. The third query aggregates
 * and pivots them into one row per company and task, and the fourth unpivots that row into seven
 * metric rows. Placeholders such as #env#, #dt# and the view names are filled by string
 * replacement before each query runs.
 */
package com.calvatro.horse.spark.recommendation

/**
  * ab测试计算
  */

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * The SQL templates below are shared by calcAndSave across every day it processes.
 */
object BIABTestAnalysis extends DataSetCalcTrait[Object] {

  /**
   * Groups by company, task and uid; the inner query drops exact duplicate rows by grouping on
   * every selected column. The output uid keeps the user only if they had an event 17 in the
   * recommend module, and two_hop_uid keeps them only if they had an event 2 there, so later
   * COUNTs of these columns count qualifying users. Order metrics use only guide_source 4 with
   * event 7. sales_amount treats nulls as 0, so a total of 120 with shipping of 10 gives 110.
   * first takes one is_ab_test value per group.
   */
  val ABTest_user_behavior_calc_sql =
    """
      |
      |select company_id,task_code,
      |if(sum(if(event_name=2 and module_type='recommend',1,0))>0,uid,null) as two_hop_uid,
      |if(sum(if(event_name=17 and module_type='recommend',1,0))>0,uid,null) as uid,
      |count(if(guide_source=4 and event_name=7,order_code,null)) as order_count,
      |sum(if(guide_source=4 and event_name=7,NVL(order_total_price,0) - NVL(ship_price,0),0)) as sales_amount,
      |sum(if(guide_source=4 and event_name=7,product_count,0)) as sales_num,
      |first(is_ab_test) as is_ab_test
      |from (
      | SELECT company_id,task_code,event_name,module_type,uid,order_code,order_total_price,product_count,is_ab_test,guide_source,ship_price
      | FROM dwd.dwd_user_behavior_inc
      | WHERE env='#env#' AND dt='#dt#' AND task_code IS NOT NULL AND company_id IS NOT NULL
      | GROUP BY company_id,task_code,event_name,module_type,uid,order_code,order_total_price,product_count,is_ab_test,guide_source,ship_price
      |)
      |group by company_id,task_code,uid
      |
    """.stripMargin

  /**
   * Counts every recommend-module event 17 row per company, task and is_ab_test, without the
   * deduplication used above, so one user viewing three times adds 3.
   */
  val AB_pv_sql =
    """
     |SELECT company_id,task_code,is_ab_test,sum(if(event_name = 17 and module_type='recommend', 1,0)) as pv
     |FROM dwd.dwd_user_behavior_inc
     |WHERE env='#env#' AND dt='#dt#' AND task_code IS NOT NULL AND company_id IS NOT NULL
     |group by company_id,task_code,is_ab_test
     |""".stripMargin

  /**
   * Subquery a sums the per-user rows per company, task and group. payUserNumber counts users with
   * a non-zero order_count, while uv and two_hop_count count non-null uid and two_hop_uid. The
   * outer MAX(CASE ...) pivots the group rows into one row. For example, if group 1 has
   * payOrderAmount 500 and group 0 has 300, ab_payOrderAmount is max(500, 0) = 500 and
   * un_ab_payOrderAmount is max(0, 300) = 300. A group with no row gets 0 from the ELSE branch.
   */
  val AB_test_sql =
    """
      |SELECT
      |a.company_id as company_id,
      |a.task_code as task_code,
      |MAX(CASE a.is_ab_test WHEN 1 THEN a.payOrderAmount ELSE 0 END) AS ab_payOrderAmount,
      |MAX(CASE a.is_ab_test WHEN 1 THEN a.payOrderNumber ELSE 0 END) AS ab_payOrderNumber,
      |MAX(CASE a.is_ab_test WHEN 1 THEN a.payUserNumber ELSE 0 END) AS ab_payUserNumber,
      |MAX(CASE a.is_ab_test WHEN 1 THEN a.payOrderMpNumber ELSE 0 END) AS ab_payOrderMpNumber,
      |MAX(CASE a.is_ab_test WHEN 1 THEN b.pv ELSE 0 END) AS ab_pv,
      |MAX(CASE a.is_ab_test WHEN 1 THEN a.uv ELSE 0 END) AS ab_uv,
      |MAX(CASE a.is_ab_test WHEN 1 THEN a.two_hop_count ELSE 0 END) AS ab_two_hop_count,
      |MAX(CASE a.is_ab_test WHEN 0 THEN a.payOrderAmount ELSE 0 END) AS un_ab_payOrderAmount,
      |MAX(CASE a.is_ab_test WHEN 0 THEN a.payOrderNumber ELSE 0 END) AS un_ab_payOrderNumber,
      |MAX(CASE a.is_ab_test WHEN 0 THEN a.payUserNumber ELSE 0 END) AS un_ab_payUserNumber,
      |MAX(CASE a.is_ab_test WHEN 0 THEN a.payOrderMpNumber ELSE 0 END) AS un_ab_payOrderMpNumber,
      |MAX(CASE a.is_ab_test WHEN 0 THEN b.pv ELSE 0 END) AS un_ab_pv,
      |MAX(CASE a.is_ab_test WHEN 0 THEN a.uv ELSE 0 END) AS un_ab_uv,
      |MAX(CASE a.is_ab_test WHEN 0 THEN a.two_hop_count ELSE 0 END) AS un_ab_two_hop_count
      |FROM
      |(SELECT
      |company_id,
      |task_code,
      |SUM(sales_amount) AS payOrderAmount,
      |SUM(order_count) AS payOrderNumber,
      |COUNT(if(order_count=0,null,1)) AS  payUserNumber,
      |SUM(sales_num) AS payOrderMpNumber,
      |COUNT(uid) AS uv,
      |COUNT(two_hop_uid) AS two_hop_count,
      |is_ab_test
      |FROM #ABTestUserBehaviorCalc#
      |GROUP BY company_id,task_code,is_ab_test
      |) a
      |left join #ABPVTempView# b on a.company_id = b.company_id and a.task_code = b.task_code and a.is_ab_test = b.is_ab_test
      |GROUP BY a.company_id,a.task_code
      |""".stripMargin

  /**
   * Turns each pivoted row into seven rows, one per metric, each with a fixed key, a Chinese
   * display name, the algorithm-group value and the non-algorithm-group value.
   */
  val calc_result_sql =
    """
      |select
      |  task_code as task_code,
      |  company_id as company_id,
      |  "payOrderAmount" as key,
      |  "成交订单金额" as name,
      |  ab_payOrderAmount as algorithm_result,
      |  un_ab_payOrderAmount as no_algorithm_result
      |from #resultDataTempView#
      |union all
      |select
      |  task_code as task_code,
      |  company_id as company_id,
      |  "payOrderNumber" as key,
      |  "成交订单数" as name,
      |  ab_payOrderNumber as algorithm_result,
      |  un_ab_payOrderNumber as no_algorithm_result
      |from #resultDataTempView#
      |union all
      |select
      |  task_code as task_code,
      |  company_id as company_id,
      |  "payUserNumber" as key,
      |  "成交客户数" as name,
      |  ab_payUserNumber as algorithm_result,
      |  un_ab_payUserNumber as no_algorithm_result
      |from #resultDataTempView#
      |union all
      |select
      |  task_code as task_code,
      |  company_id as company_id,
      |  "payOrderMpNumber" as key,
      |  "成交商品数" as name,
      |  ab_payOrderMpNumber as algorithm_result,
      |  un_ab_payOrderMpNumber as no_algorithm_result
      |from #resultDataTempView#
      |union all
      |select
      |  task_code as task_code,
      |  company_id as company_id,
      |  "PV" as key,
      |  "PV" as name,
      |  ab_pv as algorithm_result,
      |  un_ab_pv as no_algorithm_result
      |from #resultDataTempView#
      |union all
      |select
      |  task_code as task_code,
      |  company_id as company_id,
      |  "UV" as key,
      |  "UV" as name,
      |  ab_uv as algorithm_result,
      |  un_ab_uv as no_algorithm_result
      |from #resultDataTempView#
      |union all
      |select
      |  task_code as task_code,
      |  company_id as company_id,
      |  "twoHopCount" as key,
      |  "二跳数" as name,
      |  ab_two_hop_count as algorithm_result,
      |  un_ab_two_hop_count as no_algorithm_result
      |from #resultDataTempView#
      |""".stripMargin

  /**
   * The target table is named by the ADS database constant joined to the table-name constant.
   */
  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_RECOMMEND_ALGORITHM_RESULT

  /**
    * 按天计算AB测试结果并写入结果表
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    // One session serves every day in the requested range.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Days are processed one after another with a one-day step, and each is inserted separately,
    // so days already processed stay written if a later day fails.
    DateUtil
      .dateRange(
        DateTime.parse(dataSetRequest.startDate),
        DateTime.parse(dataSetRequest.endDate),
        Period.days(1))
      .foreach(day => {
        // dt fills #dt# in the source queries and also becomes the data_dt literal and the date
        // passed to the insert.
        val dt = DateUtil.getDateDayString(day)
        // The millisecond suffix separates this day's view names from earlier days'. The three
        // prefixes differ, so the views cannot collide even if they are created within the same
        // millisecond.
        val ABTestUserBehaviorCalcTempView = s"ABTestUserBehaviorCalc${System.currentTimeMillis}"
        val resultDataTempView = s"resultData${System.currentTimeMillis}"
        val ABPVTempView = s"ABPV${System.currentTimeMillis}"
        // Both source views must be registered before the pivot query below, which reads them by
        // name.
        spark
          .sql(ABTest_user_behavior_calc_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
          .createOrReplaceTempView(ABTestUserBehaviorCalcTempView)
        spark
          .sql(AB_pv_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
          .createOrReplaceTempView(ABPVTempView)
        // Only the view names are substituted here, because the source views are already filtered
        // to this env and day.
        spark
          .sql(AB_test_sql.replaceAll("#ABTestUserBehaviorCalc#", ABTestUserBehaviorCalcTempView).replaceAll("#ABPVTempView#", ABPVTempView))
          .createOrReplaceTempView(resultDataTempView)
        // selectExpr adds dt as the literal data_dt column and sets the column order of the
        // written rows.
        val resultDF = spark
          .sql(calc_result_sql.replaceAll("#resultDataTempView#", resultDataTempView))
          .selectExpr("task_code", s"'${dt.toString}' as data_dt", "key", "name", "algorithm_result", "no_algorithm_result", "company_id")
        // Writes the day's rows through SQLUtil, keyed by env and dt.
        SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)
      })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * Entry point: EnvUtil turns the arguments into the DataSetRequest that supplies env and the
   * date range to calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
