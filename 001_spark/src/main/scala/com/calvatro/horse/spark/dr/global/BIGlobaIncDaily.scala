/*
 * Builds one day's increment rows per company_id and terminal_source for each day in the request's
 * date range, and passes them to SQLUtil to write into the table named by tableName. For each day,
 * user counts grouped from dw.bi_user_inc and the flow figures from dr.bi_global_flow_daily are
 * filtered by a one-day request and registered as temp views. The two views are then full-joined
 * on both keys, missing values become 0, and the day is stamped as data_dt.
 */
package com.calvatro.horse.spark.dr.global

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIGlobaIncDaily extends DataSetCalcTrait[Product] {

  val selectSql1 = """select company_id, terminal_source, count(1) as user_count from dw.bi_user_inc""".stripMargin

  val selectSql2 =
    """select company_id, terminal_source, pv, uv, order_num, order_amount from dr.bi_global_flow_daily""".stripMargin

  /**
   * Output columns for the join, where a is the flow view and b is the user-count view. COALESCE
   * takes the key from whichever side matched, so a company found only in user counts still gets a
   * row with pv, uv, order_num and order_amount set to 0. The #dt# marker is replaced with the day
   * string.
   */
  val selectSql3 =
    """select COALESCE(a.company_id, b.company_id) as company_id,
      |COALESCE(a.terminal_source, b.terminal_source) as terminal_source,
      |if(b.user_count is null,0,b.user_count) as user_count,
      |if(a.pv is null,0,a.pv) as pv,
      |if(a.uv is null,0,a.uv) as uv,
      |if(a.order_num is null,0,a.order_num) as order_num,
      |if(a.order_amount is null,0,a.order_amount) as order_amount,
      |'#dt#' as data_dt
    """.stripMargin

  val groupSql =
    """group by company_id, terminal_source""".stripMargin

  val tableName = s"${DataBaseNameConstants.DR}.${TableNameContants.BI_GLOBAL_INC_DAILY}"

  override def calcAndSave(dataSetRequest: DataSetRequest) = {
    val spark = SparkSessionBuilder.build
    // Each day yielded by DateUtil.dateRange with a one-day step is computed and written
    // separately.
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)
      // A new request narrowed to a single day, so getSQLCondition filters to that day while
      // keeping the caller's env.
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      val userCountSql = s"${selectSql1} ${SQLUtil.where}${newDataSetRequest.getSQLCondition} ${groupSql}"
      val userCountDF = spark.sql(userCountSql)
      // The millisecond suffix gives this iteration's view a different name from views registered
      // in earlier iterations of the same session.
      val userCountTempView = "bi_global_inc_daily_usercount_tempview" + System.currentTimeMillis()
      userCountDF.createOrReplaceTempView(userCountTempView)

      val otherSql = s"""${selectSql2} ${SQLUtil.where}${newDataSetRequest.getSQLCondition}"""
      val otherDF = spark.sql(otherSql)
      val otherTempView = "bi_global_inc_daily_other_tempview" + System.currentTimeMillis()
      otherDF.createOrReplaceTempView(otherTempView)

      // A full join keeps rows found on only one side, and it reads both temp views by name, so
      // they must be registered before this query runs.
      val resultSql = selectSql3.replaceAll("#dt#", dt) + " from " + otherTempView + " a full join " + userCountTempView +
        " b on a.company_id=b.company_id and a.terminal_source=b.terminal_source"
      // Written once per day, using the caller's env and the day string.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql, dataSetRequest.env, dt, spark)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
