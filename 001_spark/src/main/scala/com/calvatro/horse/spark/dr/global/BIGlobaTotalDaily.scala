/*
 * Computes a per-company daily total for each day in the request's range and passes it to SQLUtil
 * to write into the table named by tableName. member_count is a running total: the day's new
 * members from dr.bi_global_member_daily are added to the previous day's member_count, read back
 * from the same target table. Each day's result therefore depends on the prior day's row already
 * being written. For each day, that query becomes a temp view, and selectSql6 reads it to emit
 * member_count with 0 in the merchant-product, merchant and order columns.
 */
package com.calvatro.horse.spark.dr.global

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIGlobaTotalDaily extends DataSetCalcTrait[Product] {

  /**
   * Table a holds today's summed new_member_num, and table b holds the member_count of the row
   * whose dt plus one day equals today. For example, yesterday's 100 plus 5 new members today
   * gives 105. A company with no new members keeps 100, and a company first seen today gets only
   * its new count. A null dt is read as 1970-01-01.
   */
  val selectSql1 =
    """select coalesce(a.company_id, b.company_id) as company_id, if(a.new_member_num is null,0,a.new_member_num) + if(b.member_count is null,0,b.member_count) as member_count from
      |(select company_id, sum(new_member_num) as new_member_num from dr.bi_global_member_daily
      |where env='#env#' and dt='#dt#' and company_id is not null
      |group by company_id) a
      |full join
      |(select company_id, member_count from dr.bi_global_total_daily
      |where env='#env#' and date_add(if(dt is null,'1970-01-01',dt),1)='#dt#' and company_id is not null) b
      |on a.company_id = b.company_id""".stripMargin

  /**
   * Counts every product row per company for the env, with no day filter.
   */
  val selectSql2 =
    """select company_id, count(1) as total_merchant_product_count from dw.bi_merchant_product where env='#env#' group by company_id""".stripMargin

  /**
   * The same count, limited to rows with management_state=1.
   */
  val selectSql3 = """select company_id, count(1) as putaway_merchant_product_count from dw.bi_merchant_product where management_state=1 and env='#env#' group by company_id""".stripMargin

  /**
   * Follows the running-total pattern of selectSql1, adding the day's new merchants to the
   * previous day's merchant_count.
   */
  val selectSql4 =
    """select coalesce(a.company_id, b.company_id) as company_id, if(a.new_merchant_count is null,0,a.new_merchant_count) + if(b.merchant_count is null,0,b.merchant_count) as merchant_count from
      |(select company_id, count(id) as new_merchant_count
      |from dw.bi_merchant_inc
      |where env='#env#' and dt='#dt#'
      |group by company_id) a
      |full join
      |(select company_id, merchant_count
      |from dr.bi_global_total_daily
      |where env='#env#' and date_add(if(dt is null,'1970-01-01',dt),1)='#dt#') b
      |on a.company_id = b.company_id""".stripMargin

  /**
   * Follows the same pattern for orders, counting only rows with is_leaf=1.
   */
  val selectSql5 =
    """select coalesce(a.company_id, b.company_id) as company_id, if(a.new_order_count is null,0,a.new_order_count) + if(b.order_count is null,0,b.order_count) as order_count from
      |(select company_id, count(order_code) as new_order_count
      |from dw.bi_order_inc
      |where env='#env#' and dt='#dt#' and is_leaf=1
      |group by company_id) a
      |full join
      |(select company_id, order_count
      |from dr.bi_global_total_daily
      |where env='#env#' and date_add(if(dt is null,'1970-01-01',dt),1)='#dt#') b
      |on a.company_id = b.company_id""".stripMargin

  /**
   * Output columns over the member-count view: a null member_count becomes 0, and the other four
   * counts are fixed at 0.
   */
  val selectSql6 =
    """select a.company_id,
      | if(a.member_count is null,0,a.member_count) as member_count,
      | 0 as total_merchant_product_count,
      | 0 as putaway_merchant_product_count,
      | 0 as merchant_count,
      | 0 as order_count,
      | '#dt#' as data_dt""".stripMargin

  val tableName = s"${DataBaseNameConstants.DR}.${TableNameContants.BI_GLOBAL_TOTAL_DAILY}"

  override def calcAndSave(dataSetRequest: DataSetRequest) = {
    val spark = SparkSessionBuilder.build
    // Days run in order, so each day's selectSql1 can read the total written for the day before
    // it.
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // env and dt are placed into the SQL text as they are, by replaceAll on the placeholders.
      val memberCountSql = selectSql1.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      val memberCountDF = spark.sql(memberCountSql)
      // The timestamp suffix keeps each iteration's view name apart from those of earlier days.
      val memberCountTempView = "bi_global_total_daily_membercount_tempview" + System.currentTimeMillis()
      memberCountDF.createOrReplaceTempView(memberCountTempView)

      //TODO 其他几个指标的统计sql

      //TODO 结果的临时表和总的合并临时表
      val resultSql = selectSql6.replaceAll("#dt#", dt) + " from " + memberCountTempView + " a ".stripMargin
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
