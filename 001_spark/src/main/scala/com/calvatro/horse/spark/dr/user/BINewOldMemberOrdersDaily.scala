/*
 * Turns the per-member daily rows in dr.bi_member_daily into one summary row per company_id and
 * outer_source for each day. It writes that row to the DR new/old member orders table. calcAndSave
 * steps through the request's start-to-end range one day at a time. For each day it fills the
 * #env# and #dt# placeholders in the SQL text instead of appending a request condition. It then
 * hands the query to SQLUtil's atomic directory insert for that env and day.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 会员新老客户订单汇总
  */
object BINewOldMemberOrdersDaily extends DataSetCalcTrait[Object] {

  /**
   * The order_count>0 filter keeps only members who ordered that day. For example, m1 with 2
   * orders worth 100 and m2 with 1 order worth 50 give order_member_num 2, order_num 3 and
   * order_amount 150. Because the where clause fixes dt, collect_set(dt)[0] returns that one day.
   */
  val sql =
    """
      | select count(distinct member_id) as order_member_num,
      | sum(order_total) as order_amount,
      | sum(order_count) as order_num,
      | sum(new_member_order_amount) as new_member_order_amount,
      | sum(old_member_order_amount) as old_member_order_amount,
      | sum(new_member_order_count) as new_member_order_num,
      | sum(old_member_order_count) as old_member_order_num,
      | company_id,outer_source,collect_set(dt)[0] as data_dt
      | from dr.bi_member_daily a
      | where a.env='#env#' and a.dt='#dt#' and a.order_count>0
      | group by company_id,outer_source
    """.stripMargin

  val table = DataBaseNameConstants.DR+"."+TableNameContants.BI_NEW_OLD_MEMBER_ORDERS_DAILY

  /**
    * 计算并保存结果：按天逐日写入
    *
    * @param dataSetRequest 数据集请求对象
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate),
      Period.days(1)).foreach {
      day =>
        val dt = DateUtil.getDateDayString(day)
        val spark = SparkSessionBuilder.build()
        val newDataSetRequest = new DataSetRequest()
        newDataSetRequest.setEnv(dataSetRequest.env)
        newDataSetRequest.setStartDate(dt)
        newDataSetRequest.setEndDate(dt)
        // 替换SQL中的环境与日期占位符
        val sqlNew = sql
          .replaceAll("#env#",dataSetRequest.env)
          .replaceAll("#dt#",dt)

        // Each day is a separate insert call, so an exception stops the remaining days while
        // earlier days stay written.
        SQLUtil.doInsertNewDirectorySQLAtomic(table, sqlNew, dataSetRequest.env, dt, spark)
    }
  }

  /**
    * 加载DataSet（未实现）
    *
    * @param dataSetRequest 数据集请求对象
    */
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Arguments are converted into the request whose env and date range drive the daily loop.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
