/*
 * Aggregates dr.bi_order_criteria_daily per day into order counts and amounts for each company,
 * member type, terminal source and outer source, and writes them to the dr table named by
 * tableName. For each day in the request range, calcAndSave substitutes the day into selectSql. It
 * then appends a WHERE with that day's condition built for alias a, adds groupSql, and passes the
 * SQL to SQLUtil.doInsertNewDirectorySQLAtomic with the day string.
 */
package com.calvatro.horse.spark.dr.global

import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.common._
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIGlobalMemberDaily extends DataSetCalcTrait[Product] {

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build()

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // '#dt#' is replaced before the WHERE is added; the condition uses alias "a", the only alias
      // selectSql gives its table.
      val sql = selectSql.replaceAll("#dt#", dt) + " " + SQLUtil.where + newDataSetRequest.getSQLCondition("a") + groupSql
      println("BIGlobalDaily sql is " + sql)
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, sql, dataSetRequest.env, dt, spark)

    })

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {

    ???
  }

  /**
   * Each count sums order_num only where its flags match. For example, a row with
   * is_create_order=1, is_pay_order=1, is_outer_order=1 and order_num=3 adds 3 to order_num,
   * pay_order_num and outer_order_num. new_member_num ignores the pay flag, unlike
   * new_user_order_num.
   */
  val selectSql =
    """
      | select a.company_id,a.member_type,a.terminal_source, a.outer_source, sum(if(a.is_create_order==1,a.order_num,0)) order_num,
      | sum(if(a.is_pay_order==1,a.order_num,0)) pay_order_num,
      | sum(if(a.is_logistics_order==1,a.order_num,0)) logistics_order_num,
      | sum(if(a.is_outer_order==1 and a.is_pay_order==1,a.order_num,0)) outer_order_num,
      | sum(if(a.is_outer_order==0 and a.is_pay_order==1,a.order_num,0)) inner_order_num,
      | sum(if(a.is_new_user_order==1 and a.is_pay_order==1,a.order_num,0)) new_user_order_num,
      | sum(if(a.is_new_user_order==0 and a.is_pay_order==1,a.order_num,0)) old_user_order_num,
      | sum(if(a.is_create_order==1,a.order_amount,0)) order_amount,
      | sum(if(a.is_pay_order==1,a.order_amount,0)) order_pay_amount,
      | 0 as register_num,
      | '#dt#' as data_dt,
      | sum(if(a.is_new_user_order==1,a.order_num,0)) new_member_num
      | from dr.bi_order_criteria_daily a
    """.stripMargin

  val groupSql =
    """
      | group by a.company_id,a.member_type,a.terminal_source, a.outer_source
    """.stripMargin

  /**
   * The dr table that each day's grouped result is inserted into.
   */
  val tableName = DataBaseNameConstants.DR + "." + TableNameContants.BI_GLOBAL_MEMBER_DAILY

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)

    calcAndSave(dataSetRequest)
  }
}
