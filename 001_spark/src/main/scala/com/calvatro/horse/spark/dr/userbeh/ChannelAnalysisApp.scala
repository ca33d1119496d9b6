/*
 * For each day in a requested date range, builds one row per user, company, channel and terminal
 * from that day's behavior events, left-joined to the user's paid order-item totals. It then adds
 * the minutes between the user's first and last event and registers the rows as a temporary view.
 * Four rollups of different granularity run over that view, with -1 marking "all channels" or "all
 * terminals". Their union is written to the DWS channel analysis table for the request's env and
 * that day.
 */
package com.calvatro.horse.spark.dr.userbeh

import java.math.BigDecimal
import java.text.SimpleDateFormat

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.common.DateUtil.dateRange
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.types.{DecimalType, IntegerType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.joda.time.{DateTime, Period}

/**
  * 渠道分析app
  */

object ChannelAnalysisApp extends DataSetCalcTrait[Object]{
  /**
   * Per user, counts events whose event_name is 911 into app_launch_count and keeps the day's
   * earliest and latest create_time; only terminal_source 4 and 3 pass, and #env# and #dt# are
   * replaced for each day in calcAndSave.
   */
  val channelAnalysisAppSql =
    """
      |select sum(if(event_name=911,1,0)) as app_launch_count,
      |user_id as uid,min(create_time) as min_time,max(create_time) as max_time,
      |company_id,channel_code,terminal_source,'direct' as flow_source_name
      |from dwd.dwd_user_behavior_inc where env='#env#' and dt='#dt#' and terminal_source in (4,3)
      |group by company_id,channel_code,terminal_source,user_id
    """.stripMargin

  /**
   * Keeps only paid order items. count(order_code) counts item rows with a non-null code, so one
   * order with three items adds 3 to order_num.
   */
  val channel_order_app_sql =
    """
      |select
      |count(order_code) as order_num,sum(product_item_amount) as sale_amount,
      |sum(product_item_num) as sale_mp_num,
      |user_id as uid, company_id,channel_code,terminal_source,'direct' as flow_source_name
      |from dwd.dwd_trade_order_item_inc where env='#env#' and dt='#dt#' and terminal_source in (4,3) and is_pay_order = 1
      |group by company_id,channel_code,terminal_source,user_id
      |""".stripMargin

  /**
   * The s-interpolator only splices in the two templates, so their #env# and #dt# placeholders
   * survive here. The left join keeps active users without paid orders, with null order columns,
   * and drops buyers who have no behavior rows that day.
   */
  val channel_data_tmp_sql =
    s"""
       |select
       |a.app_launch_count,a.uid,a.min_time,a.max_time,b.order_num,b.sale_amount,b.sale_mp_num,
       |a.company_id,a.channel_code,a.terminal_source,a.flow_source_name
       |from (${channelAnalysisAppSql}) a
       |left join (${channel_order_app_sql}) b on a.company_id = b.company_id
       |and a.channel_code =b.channel_code and a.terminal_source=b.terminal_source and a.uid = b.uid
       |""".stripMargin

  /**
   * Company-wide totals with channel_code and terminal_source both -1. one_launch_user_count
   * counts users whose launch count is exactly 1, and sum skips the null order columns.
   */
  val allChannelAllTerm =
    """
      |select
      |count(distinct uid) as active_user_count,
      |count(distinct if(app_launch_count=1,uid,null)) as one_launch_user_count,
      |sum(app_launch_count) as app_launch_count,
      |sum(used_time) as total_used_time,
      |sum(order_num) as order_num,
      |sum(sale_amount) as sale_amount,
      |sum(sale_mp_num) as sale_mp_num,
      |flow_source_name,
      |-1 as channel_code,
      |-1 as terminal_source,
      |company_id,
      |'#dt#' as data_dt
      |from #channelAnalysisAppTempView#
      |group by company_id,flow_source_name
    """.stripMargin
  /**
   * Per terminal across all channels, with channel_code fixed at -1.
   */
  val allChannelDisTerm =
    """
      |select
      |count(distinct uid) as active_user_count,
      |count(distinct if(app_launch_count=1,uid,null)) as one_launch_user_count,
      |sum(app_launch_count) as app_launch_count,
      |sum(used_time) as total_used_time,
      |sum(order_num) as order_num,
      |sum(sale_amount) as sale_amount,
      |sum(sale_mp_num) as sale_mp_num,
      |flow_source_name,
      |-1 as channel_code,
      |terminal_source,
      |company_id,
      |'#dt#' as data_dt
      |from #channelAnalysisAppTempView#
      |group by company_id,terminal_source,flow_source_name
    """.stripMargin
  /**
   * Per channel across all terminals, with terminal_source fixed at -1.
   */
  val disChannelAllTerm =
    """
      |select
      |count(distinct uid) as active_user_count,
      |count(distinct if(app_launch_count=1,uid,null)) as one_launch_user_count,
      |sum(app_launch_count) as app_launch_count,
      |sum(used_time) as total_used_time,
      |sum(order_num) as order_num,
      |sum(sale_amount) as sale_amount,
      |sum(sale_mp_num) as sale_mp_num,
      |flow_source_name,
      |channel_code,
      |-1 as terminal_source,
      |company_id,
      |'#dt#' as data_dt
      |from #channelAnalysisAppTempView#
      |group by company_id,channel_code,flow_source_name
    """.stripMargin

  /**
   * Finest level, with no -1 markers, one row per company, channel and terminal.
   */
  val disChannelDisTerm =
    """
      |select
      |count(distinct uid) as active_user_count,
      |count(distinct if(app_launch_count=1,uid,null)) as one_launch_user_count,
      |sum(app_launch_count) as app_launch_count,
      |sum(used_time) as total_used_time,
      |sum(order_num) as order_num,
      |sum(sale_amount) as sale_amount,
      |sum(sale_mp_num) as sale_mp_num,
      |flow_source_name,
      |channel_code,
      |terminal_source,
      |company_id,
      |'#dt#' as data_dt
      |from #channelAnalysisAppTempView#
      |group by company_id,channel_code,terminal_source,flow_source_name
    """.stripMargin
  val table = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_CHANNEL_ANALYSIS_APP

  /**
   * Each day is handled independently, from SQL through write, so a failure partway leaves the
   * earlier days already written.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)
    dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
     val channelAnalysisAppDF = spark.sql(channel_data_tmp_sql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt))
      val dfs: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      // The millisecond suffix gives each day's view its own name within the session.
      val channelAnalysisAppTempView = "channelAnalysisAppTempView" + System.currentTimeMillis()
      val calcTimeRdd = channelAnalysisAppDF.rdd.map(
        line => {
        val launch_count = line.getAs[Long]("app_launch_count")
        val min_time = line.getAs[String]("min_time")
        val max_time = line.getAs[String]("max_time")
        val order_count = line.getAs[Long]("order_num")
        val sales_amount = line.getAs[BigDecimal]("sale_amount")
        val sales_num = line.getAs[Long]("sale_mp_num")
        val uid = line.getAs[Long]("uid")
        val flow_source_name = line.getAs[String]("flow_source_name")
        val terminal_source = line.getAs[Int]("terminal_source")
        val channel_code = line.getAs[String]("channel_code")
        val company_id = line.getAs[Long]("company_id")
        // Both times must match the yyyy-MM-dd HH:mm:ss pattern above, or parse throws and fails
        // the task.
        val begin = dfs.parse(min_time)
        val end = dfs.parse(max_time)
        // Whole minutes, truncated: min 08:00:00 and max 08:45:30 give 2,730,000 ms / 60,000 = 45.
        val used_time = (end.getTime - begin.getTime) / (1000 * 60)
        // The positions must match the schema below field for field, since createDataFrame pairs
        // them by index.
        Row(launch_count, order_count, sales_amount, sales_num, uid, flow_source_name, terminal_source, channel_code, company_id, used_time)
      })

      // sale_amount is declared DecimalType(18, 2), so the BigDecimal read from the join must fit
      // that precision.
      val schema = new StructType(Array(
        StructField("app_launch_count", LongType, true),
        StructField("order_num", LongType, true),
        StructField("sale_amount", DecimalType(18, 2), true),
        StructField("sale_mp_num", LongType, true),
        StructField("uid", LongType, true),
        StructField("flow_source_name", StringType, true),
        StructField("terminal_source", IntegerType, true),
        StructField("channel_code", StringType, true),
        StructField("company_id", LongType, true),
        StructField("used_time", LongType, true)
      ))
      spark.createDataFrame(calcTimeRdd,schema).createOrReplaceTempView(channelAnalysisAppTempView)
      val allChannelAllTermDF = spark.sql(allChannelAllTerm.replaceAll("#channelAnalysisAppTempView#",channelAnalysisAppTempView).replaceAll("#dt#",dt))
      val allChannelDisTermDF =   spark.sql(allChannelDisTerm.replaceAll("#channelAnalysisAppTempView#",channelAnalysisAppTempView).replaceAll("#dt#",dt))
      val disChannelAllTermDF =   spark.sql(disChannelAllTerm.replaceAll("#channelAnalysisAppTempView#",channelAnalysisAppTempView).replaceAll("#dt#",dt))
      val disChannelDisTermDF =   spark.sql(disChannelDisTerm.replaceAll("#channelAnalysisAppTempView#",channelAnalysisAppTempView).replaceAll("#dt#",dt))
      // union matches columns by position, which works because all four rollups select the same
      // columns in the same order.
      val resultDF = allChannelAllTermDF.union(allChannelDisTermDF).union(disChannelAllTermDF).union(disChannelDisTermDF)
      // The day's dt and the request env are passed along with the table, so each day's result
      // goes to SQLUtil.doInsertNewDirectoryDFAtomic separately.
      SQLUtil.doInsertNewDirectoryDFAtomic(table,resultDF,dataSetRequest.env,dt,spark)
    })

  }

  /**
   * Calling this throws NotImplementedError, and calcAndSave does not call it.
   */
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * EnvUtil.convert turns the arguments into the request whose env, startDate and endDate drive
   * calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dateSetRequest = EnvUtil.convert(args)
    calcAndSave(dateSetRequest)
  }

}
