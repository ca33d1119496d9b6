/*
 * Copies one day at a time from dr.bi_user_daily into the DR member daily table, renaming user
 * columns to member names. calcAndSave walks the request's start-to-end range one day at a time.
 * For each day it builds a single-day request with the same env and appends that request's SQL
 * condition for alias "a" after the where keyword. It then passes the query, env and day string to
 * SQLUtil's atomic directory insert.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.SQLUtil.where
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 会员每日情况汇总
  */
object BIMemberDaily extends DataSetCalcTrait[Object] {

  /**
   * Alias "a" on the source table must match the alias passed to getSQLCondition below.
   */
  val sql = """select user_id as member_id,username as member_name,mobile,terminal_source,member_type,
      |member_type_name,level_code as member_level_code,level_name as member_level_name,
      |new_user_order_count as new_member_order_count,
      |new_user_order_amount as new_member_order_amount,
      |old_user_order_count as old_member_order_count,
      |old_user_order_amount as old_member_order_amount,
      |order_count,order_total,order_max,
      |return_order_count,return_order_total,company_id,order_product_count,outer_source
      |from dr.bi_user_daily a
    """.stripMargin

  val table = DataBaseNameConstants.DR+"."+TableNameContants.BI_MEMBER_DAILY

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
        // The start and end dates are both the current day, so the condition narrows the read to
        // that single day.
        val sqlNew = sql + where + newDataSetRequest.getSQLCondition("a")
        // There is one insert call per day, so an exception on one day stops the loop after the
        // earlier days are inserted.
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
   * Command-line arguments become the request that sets env and the date range.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
