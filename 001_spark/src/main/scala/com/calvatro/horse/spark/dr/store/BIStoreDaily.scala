/*
 * Builds a daily per-store summary of user-behavior events and writes it to the DWS store-daily
 * table. calcAndSave walks the request's date range one day at a time. For each day it fills the
 * env and date placeholders in the SQL template, runs the query, and passes the result to
 * SQLUtil's atomic insert keyed by env and that day.
 */
package com.calvatro.horse.spark.dr.store

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.joda.time.{DateTime, Period}

object BIStoreDaily extends DataSetCalcTrait[Product]{

  /**
   * Rows are grouped per company, channel and store, and only the listed event codes pass the
   * filter. pv counts codes '2' or '13', while uv counts distinct guid. collect_set(...)[0] picks
   * one name per group when names differ, and rows with a null store_id are excluded.
   */
  val biUserBehaviorIncSql =
    """
      | select
      | a.company_id,a.channel_code,collect_set(a.channel_name)[0] as channel_name,
      | a.store_id,collect_set(a.store_name)[0] as store_name,
      | sum(if((a.event_name='2' or a.event_name='13'),1,0)) as pv,count(distinct a.guid) as uv,
      | sum(if(a.event_name='4',1,0)) as add_cart_num,sum(if((a.event_name='12' or a.event_name='17'),1,0)) as remove_cart_num,
      | sum(if(a.event_name='3',1,0)) as favorite_sku_num,sum(if(a.event_name='18',1,0)) as share_sku_num,
      | '#dt#' as data_dt
      | from dwd.dwd_user_behavior_inc a
      | where a.dt = '#dt#'
      | and a.env = '#env#' and a.store_id is not null
      | and (a.event_name = '2' or a.event_name='3' or a.event_name='4' or a.event_name = '12' or a.event_name='13' or a.event_name='17' or a.event_name='18')
      | group by a.company_id,a.channel_code,a.store_id
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Steps by one day from the parsed start date to the end date, so each day gets its own query
    // and insert.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(
      day => {
        val dt = DateUtil.getDateDayString(day)
        val table = s"${DataBaseNameConstants.DWS}.${TableNameContants.DWS_STORE_DAILY}"
        // The placeholders are swapped by plain text replacement, so the env and dt values end up
        // literally inside the SQL string.
        val dataFrame =  spark.sql(biUserBehaviorIncSql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt)).toDF()
        // Passing dt here ties each day's DataFrame to that day's slot in the target table.
        SQLUtil.doInsertNewDirectoryDFAtomic(table,dataFrame,dataSetRequest.env,dt,spark)
      }
    )
  }

  override def loadDS(dataSetRequest: DataSetRequest): org.apache.spark.sql.Dataset[Product] = ???

  def main(args: Array[String]) {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
