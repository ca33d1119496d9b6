/*
 * Builds one daily order summary per day in the request's date range and writes it to the DR
 * criteria table. For each day, calcAndSave makes a one-day request and appends its SQL condition
 * to the base select. The select counts orders and sums order amounts from dw.bi_order_inc,
 * keeping only rows where is_leaf=2. Results are grouped by the order flags, the sources, member
 * type and company. main turns the command-line arguments into a request and runs calcAndSave.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIOrderCriteriaDaily extends DataSetCalcTrait[scala.Product] {

  /**
   * The select ends in an open where clause, so calcAndSave can add more filters with SQLUtil.and
   * before the group by.
   */
  val selectSql: String =
    """
      | select is_create_order,is_pay_order,is_logistics_order,is_outer_order,is_owner_order,is_new_user_order,terminal_source,outer_source,inner_source,guide_source,
      | member_type, company_id,count(1) order_num,sum(order_amount) order_amount
      | from dw.bi_order_inc
      | where is_leaf=2
      |
    """.stripMargin

  /**
   * These columns must stay the same as the non-aggregated columns in selectSql, or Spark rejects
   * the query.
   */
  val groupBySql =
    """
      | group by is_create_order,is_pay_order,is_logistics_order,is_outer_order,is_owner_order,is_new_user_order,
      | terminal_source,outer_source,inner_source,guide_source,member_type,company_id
      |
    """.stripMargin

  val tableName = DataBaseNameConstants.DR + "." + TableNameContants.BI_ORDER_CRITERIA_DAILY

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build()
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)
      // Setting the start and end to the same day makes getSQLCondition filter one day only, and
      // the caller's request is left unchanged.
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // The pieces must stay in this order: select and where, then the day filter, then group by.
      val sql = selectSql + " " + SQLUtil.and + newDataSetRequest.getSQLCondition() + " " + groupBySql
      println("BIOrderCriteriaDaily sql is " + sql)
      // Passing dt makes each day's result a separate write to the table.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, sql, dataSetRequest.env, dt, spark)
    }

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    this.calcAndSave(dataSetRequest)
  }
}
