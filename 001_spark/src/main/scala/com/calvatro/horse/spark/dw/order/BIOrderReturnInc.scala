/*
 * Builds the daily return-order table. For each day in the request's range, the code builds one
 * query from the select list, the joined sources and a date condition on the return table. It
 * fills in env and day, runs the query, drops exact duplicate rows and writes the result for that
 * day. The terminal-source subquery sits inside the join text, so the same replacement fills its
 * placeholders.
 */
package com.calvatro.horse.spark.dw.order

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.joda.time.{DateTime, Period}

object BIOrderReturnInc extends DataSetCalcTrait[Product]{
  val tableName = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_TRADE_ORDER_RETURN_INC}"
  /**
   * Nulls get defaults here: store_id becomes -99, store_name the fixed fallback label, and
   * terminal_source 99 when no behaviour row matched. is_completion_order is 1 only when the
   * completion date equals the processed day.
   */
  val selectSql =
    """
      |select
      |a.parent_order_code, a.order_code,
      |a.user_id, a.merchant_id, a.merchant_name, a.return_status, a.refund_status,
      |a.actual_return_amount, a.apply_return_amount,
      |a.service_user_id, a.freight,
      |date(a.create_time) create_time, date(a.update_time) update_time, a.company_id,
      |a.type,
      |date(order_create_time) order_create_time,
      |a.return_code,
      |a.is_return_freight,
      |a.distributor_id,
      |a.source,
      |a.compensatory_amount,
      |a.out_order_code,
      |b.name as username,b.mobile mobile,
      |b.email,b.membership_level_code,b.membership_level_name,b.member_type,ifnull(a.store_id,-99) store_id,a.channel_code,sc.channel_name,ifnull(store_name,'其他店铺') store_name,
      |ifnull(ub.terminal_source,99) terminal_source,a.return_reason,a.return_reason_id,a.id,date(a.completion_time) completion_time,
      |if(date(a.completion_time) = '#dt#',1,0) as is_completion_order
      |""".stripMargin
  /**
   * Reduces behaviour events to one row per company and order, so the left join cannot multiply
   * return rows. collect_set keeps distinct values and [0] takes the first, so an order with
   * several sources gets no fixed pick.
   */
  val terminal_source_sql =
    """
      |select
      | company_id, order_code,
      | collect_set(terminal_source)[0]  as terminal_source
      | from dwd.dwd_user_behavior_inc
      | where env='#env#' and dt='#dt#' and event_name in (6,7) and order_code is not null
      | group by company_id,order_code
    """.stripMargin

  /**
   * The text ends with a bare where, so a condition must always follow it.
   */
  val whereSql =
    s""" from ods.ods_oms_so_return_inc a
       | left join ods.ods_bi_sys_channel sc on  sc.env='#env#' and sc.channel_code = a.channel_code
       | left join dim.dim_user b on a.user_id = b.id and a.company_id=b.company_id and b.env = '#env#'
       | left join (${terminal_source_sql}) ub on a.company_id=ub.company_id and a.order_code=ub.order_code
       | where
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val dateList = DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
    dateList.foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // A fresh request whose start and end dates are both the current day lets getSQLCondition
      // build the filter for alias a for that single day.
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      val sql = (selectSql+whereSql+newDataSetRequest.getSQLCondition("a")).replaceAll("#env#",newDataSetRequest.env).replaceAll("#dt#",dt)
      println("BIOrderReturnIncDS sql is "+sql)

      val dataFrame = spark.sql(sql).toDF().dropDuplicates
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, dataFrame, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): org.apache.spark.sql.Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
