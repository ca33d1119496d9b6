/*
 * Builds a daily per-category traffic and order report and writes it to an ADS table, one day at a
 * time. For each day in the requested range, calcAndSave fills the two SQL templates with the day
 * and environment and registers their results as temp views. It then left-joins traffic to order
 * counts and inserts the rows for that day and environment. Last, it drops both views before the
 * next day.
 */
package com.calvatro.horse.spark.dr.mp

import org.apache.spark.sql.SparkSession
import org.joda.time.{DateTime, Period}
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.common.EnvUtil
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait

object BICategoryDaily extends DataSetCalcTrait[Product] {

  val table = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_CATEGORY_DAILY}"

  /**
   * Per company, channel, store, merchant and category: pv counts only events '2' and '16', while
   * uv counts distinct guids over all seven listed events. collect_set(...)[0] keeps one name per
   * group.
   */
  val category_sql =
    """
      |select
      |count(if((a.event_name='2' or a.event_name='16'),id,null)) as pv,count(distinct a.guid) as uv,
      |a.company_id,a.channel_code,
      |collect_set(a.channel_name)[0] as channel_name,
      |collect_set(a.merchant_id)[0] as merchant_id,a.store_id,
      |collect_set(a.store_name)[0] as store_name,
      |a.category_id
      |from dwd.dwd_user_behavior_inc a
      |where a.dt = '#dt#'
      |and a.env = '#env#' and a.mp_id is not null
      |and (a.event_name = '2' or a.event_name='3' or a.event_name='4' or a.event_name = '12' or a.event_name='16' or a.event_name='17' or a.event_name='18')
      |group by a.company_id,a.channel_code,a.store_id,a.merchant_id,a.category_id
    """.stripMargin

  /**
   * Only product rows with order_mp_num > 0 count, so a category with no ordered products yields
   * no row here. first(...) picks one name per category group.
   */
  val mp_sql =
    """
      |select
      |a.company_id,a.channel_code,a.merchant_id,a.store_id,a.category_id,first(a.category_name) as category_name,
      |count(distinct(a.id)) as order_sku_num,
      |first(a.first_category_id) as first_category_id,
      |first(a.first_category_name) as first_category_name,
      |first(a.second_category_id) as second_category_id,
      |first(a.second_category_name) as second_category_name,
      |first(a.third_category_id) as third_category_id,
      |first(a.third_category_name) as third_category_name
      |from ads.ads_merchant_product_daily a where dt='#dt#' and env='#env#'
      |and a.order_mp_num > 0
      |group by a.company_id,a.channel_code,a.merchant_id,a.store_id,a.category_id
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {

      val dt = DateUtil.getDateDayString(day)

      // The time suffix gives each day's views their own names within the shared session.
      val category_temp_view = s"category_temp_view${System.currentTimeMillis()}"
      val mp_temp_view = s"mp_temp_view${System.currentTimeMillis()}"

      // '#env#' and '#dt#' are replaced as plain text, so both values go into the SQL
      // unquoted-escaped as given.
      spark.sql(category_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(category_temp_view)
      spark.sql(mp_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(mp_temp_view)

      // The left join keeps categories that had traffic but no orders. Their order_sku_num becomes
      // 0 and their category name fields stay null. The trailing '#dt#' column carries the day.
      val resultSql =
        s"""
           |select
           |a.company_id,
           |a.channel_code,
           |a.merchant_id,
           |a.store_id,
           |a.category_id,
           |b.category_name,
           |a.pv,
           |a.uv,
           |ifnull(b.order_sku_num, 0) order_sku_num,
           |b.first_category_id,
           |b.first_category_name,
           |b.second_category_id,
           |b.second_category_name,
           |b.third_category_id,
           |b.third_category_name,
           |'#dt#'
           |from ${category_temp_view} a
           |left join ${mp_temp_view} b on a.company_id = b.company_id and a.channel_code = b.channel_code and a.merchant_id = b.merchant_id and a.store_id = b.store_id and a.category_id = b.category_id
          """.stripMargin

      // '#dt#' is filled here, not earlier, because the template is built before substitution.
      SQLUtil.doInsertNewDirectorySQLAtomic(table, resultSql.replaceAll("#dt#", dt), dataSetRequest.env, dt, spark)
      // Dropping the views after the insert keeps them from piling up across days.
      SQLUtil.dropTempTable(spark, category_temp_view, mp_temp_view)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): org.apache.spark.sql.Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
