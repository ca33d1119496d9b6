/*
 * Fills a daily merchant-channel summary table in the DR database from dr.user_daily, with one
 * insert per day. main turns the command-line arguments into a DataSetRequest and passes it to
 * calcAndSave. For each day of the range, calcAndSave narrows a fresh request to that single day
 * and appends its condition on alias a to the fixed select and group-by text. It hands the
 * finished query, with env and day, to SQLUtil.doInsertNewDirectorySQLAtomic, and one Spark
 * session serves every day.
 */
package com.calvatro.horse.spark.dr.merchant

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIMerchantChannelDaily extends DataSetCalcTrait[Object] {

  /**
   * NVL turns a null sum into 0. collect_set(...)[0] keeps one of the distinct values of the
   * ungrouped name and date columns. Rows pass when is_leaf is null or 1. Type 2 rows also need a
   * parent merchant id, and type 3 rows need both merchant ids.
   */
  val selectSql =
    """
      | select NVL(sum(a.pay_order_num),0) pay_order_num,NVL(sum(a.pay_order_amount),0) pay_order_amount,NVL(sum(a.pay_user_num),0) pay_user_num,NVL(sum(a.order_user_num),0) order_user_num,
      | NVL(sum(a.new_user_count),0) new_user_count,NVL(sum(a.old_user_count),0) old_user_count,a.terminal_source,a.merchant_id,collect_set(a.merchant_name)[0] as merchant_name,
      | a.parent_merchant_id,collect_set(a.parent_merchant_name)[0] as parent_merchant_name,NVL(sum(a.pv),0) pv,NVL(sum(a.uv),0) uv,NVL(sum(a.two_hop_num),0) two_hop_num,a.user_num_type,a.company_id,collect_set(a.dt)[0] as data_dt
      | from dr.user_daily a where (a.is_leaf is null or a.is_leaf=1) and (a.user_num_type=1 or (a.user_num_type=2 and a.parent_merchant_id is not null) or (a.user_num_type=3 and a.parent_merchant_id is not null and a.merchant_id is not null))
    """.stripMargin

  val groupBySql =
    """
      | group by a.company_id,a.terminal_source,a.user_num_type,a.parent_merchant_id,a.merchant_id
    """.stripMargin
  val tableName=DataBaseNameConstants.DR+"."+TableNameContants.BI_MERCHANT_CHANNEL_DAILY

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build()
    // one insert per day of the requested range
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day=>{
      val dt=DateUtil.getDateDayString(day)
      val newDataSetRequest=new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setEndDate(dt)
      newDataSetRequest.setStartDate(dt)
      // The day's condition closes the where clause, so it has to come before the group-by text.
      val sql=selectSql+" "+SQLUtil.and+newDataSetRequest.getSQLCondition("a")+groupBySql
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName,sql,dataSetRequest.env,dt,spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
