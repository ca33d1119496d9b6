/*
 * Builds one row per company and terminal source per day, holding page views, visitors, paid
 * orders, items sold and paid amount, and writes each day to the dr table named by tableName.
 * calcAndSave walks the requested date range one day at a time. For each day it runs three grouped
 * queries built from pvuvSql, orderNumSql and orderAmountSql, each restricted by that day's
 * request condition. It registers each result as a temp view, then full-joins the three views on
 * company_id and terminal_source and hands the joined SQL to SQLUtil.doInsertNewDirectorySQLAtomic
 * with the day string.
 */
package com.calvatro.horse.spark.dr.global

import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.common._
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIGlobalFlowDaily extends DataSetCalcTrait[Product] {

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build()

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      // dt is the single-day string used as both start and end of the per-day request, as the
      // partition value for the insert and as the literal data_dt.
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // pvuvSql has no WHERE of its own, so SQLUtil.where opens the clause here; groupSql must
      // come after the condition.
      val newPvUvSql = pvuvSql + " " + SQLUtil.where + newDataSetRequest.getSQLCondition + groupSql
      println("newPvuvSql sql is " + newPvUvSql)
      // View names are the table constant, a per-view infix and the current time in milliseconds.
      val pvuvTempView = TableNameContants.BI_GLOBAL_FLOW_DAILY + "_pvuv_" + System.currentTimeMillis()
      spark.sql(newPvUvSql).createOrReplaceTempView(pvuvTempView)

      // orderNumSql already ends in a WHERE, so the day condition is attached with SQLUtil.and
      // instead.
      val newOrderNumSql = orderNumSql + " " + SQLUtil.and + newDataSetRequest.getSQLCondition + groupSql
      println("newOrderNumSql sql is " + newOrderNumSql)
      // The different infixes keep the three views of one day distinct even if they are made in
      // the same millisecond.
      val orderNumTempView = TableNameContants.BI_GLOBAL_FLOW_DAILY + "_ordernum_" + System.currentTimeMillis()
      spark.sql(newOrderNumSql).createOrReplaceTempView(orderNumTempView)

      val newOrderAmountSql = orderAmountSql + " " + SQLUtil.and + newDataSetRequest.getSQLCondition + groupSql
      println("BIGlobalFlowDaily sql is " + newOrderAmountSql)
      val orderAmountTempView = TableNameContants.BI_GLOBAL_FLOW_DAILY + "_orderamount_" + System.currentTimeMillis()
      spark.sql(newOrderAmountSql).createOrReplaceTempView(orderAmountTempView)

      // The full joins keep a company/terminal pair that appears in only one source, with the
      // other metrics left null. The second join matches on coalesce(a, b) keys because a row that
      // came only from b has null a-side keys.
      var joinSql =
        """
            | select coalesce(a.company_id,b.company_id,c.company_id),coalesce(a.terminal_source,b.terminal_source,c.terminal_source),1 as flow_source,a.pv,a.uv,b.order_num,c.sales_num,c.order_amount,'#dt#' as data_dt
            | from pvuvTempView a
            | full join orderNumTempView b on a.company_id=b.company_id and a.terminal_source=b.terminal_source
            | full join orderAmountTempView c on coalesce(a.company_id,b.company_id)=c.company_id and coalesce(a.terminal_source,b.terminal_source)=c.terminal_source
          """.stripMargin
      // The placeholder words are swapped for the generated view names, and #dt# for the day,
      // before the query runs.
      joinSql = joinSql.replaceAll("pvuvTempView", pvuvTempView)
      joinSql = joinSql.replaceAll("orderNumTempView", orderNumTempView)
      joinSql = joinSql.replaceAll("orderAmountTempView", orderAmountTempView)
      joinSql = joinSql.replaceAll("#dt#", dt)

      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, joinSql, dataSetRequest.env, dt, spark)
    })

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {

    ???
  }

  /**
   * collect_set(dt)[0] picks one dt value from each group; the final row takes data_dt from '#dt#'
   * instead.
   */
  val pvuvSql =
    """
      | select company_id,terminal_source,1 as flow_source,count(1) pv,count(distinct if(user_id is null,guid,user_id)) uv,collect_set(dt)[0] as data_dt
      | from dw.bi_user_behavior_inc
      |
    """.stripMargin

  val orderNumSql =
    """
      | select company_id,terminal_source,1 as flow_source,count(distinct order_code) order_num
      | from dw.bi_order_inc
      | where order_code is not null and is_leaf = 2 and is_pay_order = 1
      |
    """.stripMargin

  val orderAmountSql =
    """
      | select company_id,terminal_source,1 as flow_source,sum(product_item_num) sales_num, sum(product_item_amount) order_amount
      | from dw.bi_order_item_inc
      | where order_code is not null and is_pay_order = 1
      |
    """.stripMargin

  val groupSql =
    """
      | group by company_id,terminal_source
    """.stripMargin

  /**
   * The dr table that every day's joined result is inserted into.
   */
  val tableName = DataBaseNameConstants.DR + "." + TableNameContants.BI_GLOBAL_FLOW_DAILY

  def main(args: Array[String]): Unit = {
    // EnvUtil.convert turns the command-line arguments into the request whose env and date range
    // drive calcAndSave.
    val dataSetRequest = EnvUtil.convert(args)

    calcAndSave(dataSetRequest)
  }
}
