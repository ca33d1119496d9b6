/*
 * Computes daily per-company channel traffic and sales figures from dwd.dwd_user_behavior_inc and
 * writes them to a DWS table, one day at a time. For each day, one query reduces events to one row
 * per session and user, and a map step turns that row's first and last event times into a
 * duration. A second query yields one row per order. Both row sets are unioned by column position
 * into a temporary view. Eight rollup queries then aggregate that view, each keeping or folding
 * channel, terminal and flow type, and their union is saved with the day's env and dt.
 */
package com.calvatro.horse.spark.dr.userbeh

import java.text.SimpleDateFormat

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.sql.types.{DecimalType, IntegerType, LongType, StringType, StructField, StructType}
import org.joda.time.{DateTime, Period}

object ChannelAnalysisWeb extends DataSetCalcTrait[Object]{

  /**
   * pv counts events whose event_name is 13 or 0; uid is kept only when that count is above 0 and
   * two_hop_uid only when it is above 1, so a session with 2 such events feeds both and one with
   * none feeds neither. Terminals 1 and 2 pass for any event, terminal 9 only for events whose
   * name does not start with 9.
   */
  val channelAnalysisWebSql =
    """
      |select sum(if(event_name=13 or event_name=0,1,0)) as pv,
      |if(sum(if(event_name=13 or event_name=0,1,0))>1,uid,null) as two_hop_uid,
      |if(sum(if(event_name=13 or event_name=0,1,0))>0,uid,null) as uid,
      |min(create_time) as min_time,max(create_time) as max_time,count(distinct if(event_name=7,order_code,null)) as order_num,sum(if(event_name=7,order_total_price,0)) as sales_amount,
      |sum(if(event_name=7,product_count,0)) as sales_mp_num,flow_source_name,flow_type,terminal_source,channel_code,company_id,session_id
      |from dwd.dwd_user_behavior_inc where env='#env#' and dt='#dt#' and (terminal_source in (1,2) or (terminal_source=9 and event_name not like '9%'))
      |group by company_id,channel_code,terminal_source,flow_type,flow_source_name,session_id,uid
    """.stripMargin

  /**
   * Yields one row per order_code within the grouping columns, each counted as order_num 1;
   * collect_set(...)[0] takes one of that order's distinct price and count values. Columns follow
   * the schema's order because the later union matches by position, and the null uid and
   * session_id keep these rows out of visitor and session counts.
   */
  val channelAnalysisOrderSql =
    """
      |select 0 as pv, null as two_hop_uid, 1 as order_num, collect_set(order_total_price)[0] as sales_amount, collect_set(product_count)[0] as sales_mp_num,
      |null as uid, flow_source_name, flow_type, null as session_id, terminal_source, channel_code, company_id, 0 as access_time
      |from dwd.dwd_user_behavior_inc
      |where env='#env#' and dt='#dt#' and event_name = 7 and (terminal_source in (1,2) or (terminal_source=9 and event_name not like '9%'))
      |group by company_id,channel_code,terminal_source,flow_type,flow_source_name, order_code
    """.stripMargin

  /**
   * Each of the eight rollups groups by company_id and flow_source_name and either keeps or folds
   * channel, terminal and flow type; a folded one is output as -1 or '-1'. uv and two_hop_num_uv
   * count distinct non-null ids, and total_session_num counts distinct (uid, session_id) pairs,
   * which Spark skips when either is null, so order rows add only to order and sales sums.
   */
  val allChannelDisTermDisFlow =
    """
      |select
      |sum(pv) as pv,count(distinct uid) as uv,
      |count(distinct two_hop_uid) as two_hop_num_uv,
      |sum(access_time)  as total_access_time,
      |sum(order_num) as order_num,
      |sum(sales_amount) as sales_amount,
      |sum(sales_mp_num) as sales_mp_num,
      |company_id,
      |flow_type as flow_source_type,
      |flow_source_name,
      |terminal_source,
      |-1 as channel_code,
      |'#dt#' as data_dt,
      |count(distinct uid, session_id) as total_session_num
      |from #channelAnalysisWebTempView#
      |group by company_id,terminal_source,flow_type,flow_source_name
    """.stripMargin

  /**
   * All channels, per terminal, all flow types.
   */
  val allChannelDisTermAllFlow =
    """
      |select
      |sum(pv) as pv,count(distinct uid) as uv,
      |count(distinct two_hop_uid) as two_hop_num_uv,
      |sum(access_time) as total_access_time,
      |sum(order_num) as order_num,
      |sum(sales_amount) as sales_amount,
      |sum(sales_mp_num) as sales_mp_num,
      |company_id,
      |'-1' as flow_source_type,
      |flow_source_name,
      |terminal_source,
      |-1 as channel_code,
      |'#dt#' as data_dt,
      |count(distinct uid, session_id) as total_session_num
      |from #channelAnalysisWebTempView#
      |group by company_id,terminal_source,flow_source_name
    """.stripMargin

  /**
   * All channels and terminals, per flow type.
   */
  val allChannelAllTermDisFlow =
    """
      |select
      |sum(pv) as pv,count(distinct uid) as uv,
      |count(distinct two_hop_uid) as two_hop_num_uv,
      |sum(access_time) as total_access_time,
      |sum(order_num) as order_num,
      |sum(sales_amount) as sales_amount,
      |sum(sales_mp_num) as sales_mp_num,
      |company_id,
      |flow_type as flow_source_type,
      |flow_source_name,
      |'-1' as terminal_source,
      |-1 as channel_code,
      |'#dt#' as data_dt,
      |count(distinct uid, session_id) as total_session_num
      |from #channelAnalysisWebTempView#
      |group by company_id,flow_type,flow_source_name
    """.stripMargin

  /**
   * Coarsest rollup: one row per company and flow source name.
   */
  val allChannelAllTermAllFlow =
    """
      |select
      |sum(pv) as pv,count(distinct uid) as uv,
      |count(distinct two_hop_uid) as two_hop_num_uv,
      |sum(access_time) as total_access_time,
      |sum(order_num) as order_num,
      |sum(sales_amount) as sales_amount,
      |sum(sales_mp_num) as sales_mp_num,
      |company_id,
      |'-1' as flow_source_type,
      |flow_source_name,
      |'-1' as terminal_source,
      |-1 as channel_code,
      |'#dt#' as data_dt,
      |count(distinct uid, session_id) as total_session_num
      |from #channelAnalysisWebTempView#
      |group by company_id,flow_source_name
    """.stripMargin

  /**
   * Finest rollup: the session query's grouping without session_id and uid, so figures here sum
   * across sessions and users.
   */
  val disChannelDisTermDisFlow =
    """
      |select
      |sum(pv) as pv,count(distinct uid) as uv,
      |count(distinct two_hop_uid) as two_hop_num_uv,
      |sum(access_time) as total_access_time,
      |sum(order_num) as order_num,
      |sum(sales_amount) as sales_amount,
      |sum(sales_mp_num) as sales_mp_num,
      |company_id,
      |flow_type as flow_source_type,
      |flow_source_name,
      |terminal_source,
      |channel_code,
      |'#dt#' as data_dt,
      |count(distinct uid, session_id) as total_session_num
      |from #channelAnalysisWebTempView#
      |group by company_id,channel_code,terminal_source,flow_type,flow_source_name
    """.stripMargin

  /**
   * Per channel and terminal, all flow types.
   */
  val disChannelDisTermAllFlow =
    """
      |select
      |sum(pv) as pv,count(distinct uid) as uv,
      |count(distinct two_hop_uid) as two_hop_num_uv,
      |sum(access_time) as total_access_time,
      |sum(order_num) as order_num,
      |sum(sales_amount) as sales_amount,
      |sum(sales_mp_num) as sales_mp_num,
      |company_id,
      |'-1' as flow_source_type,
      |flow_source_name,
      |terminal_source,
      |channel_code,
      |'#dt#' as data_dt,
      |count(distinct uid, session_id) as total_session_num
      |from #channelAnalysisWebTempView#
      |group by company_id,channel_code,terminal_source,flow_source_name
    """.stripMargin

  /**
   * Per channel and flow type, all terminals.
   */
  val disChannelAllTermDisFlow =
    """
      |select
      |sum(pv) as pv,count(distinct uid) as uv,
      |count(distinct two_hop_uid) as two_hop_num_uv,
      |sum(access_time) as total_access_time,
      |sum(order_num) as order_num,
      |sum(sales_amount) as sales_amount,
      |sum(sales_mp_num) as sales_mp_num,
      |company_id,
      |flow_type as flow_source_type,
      |flow_source_name,
      |'-1' as terminal_source,
      |channel_code,
      |'#dt#' as data_dt,
      |count(distinct uid, session_id) as total_session_num
      |from #channelAnalysisWebTempView#
      |group by company_id,channel_code,flow_type,flow_source_name
    """.stripMargin

  /**
   * Per channel only, all terminals and flow types.
   */
  val disChannelAllTermAllFlow =
    """
      |select
      |sum(pv) as pv,count(distinct uid) as uv,
      |count(distinct two_hop_uid) as two_hop_num_uv,
      |sum(access_time) as total_access_time,
      |sum(order_num) as order_num,
      |sum(sales_amount) as sales_amount,
      |sum(sales_mp_num) as sales_mp_num,
      |company_id,
      |'-1' as flow_source_type,
      |flow_source_name,
      |'-1' as terminal_source,
      |channel_code,
      |'#dt#' as data_dt,
      |count(distinct uid, session_id) as total_session_num
      |from #channelAnalysisWebTempView#
      |group by company_id,channel_code,flow_source_name
    """.stripMargin

  /**
   * Target table, built from the DWS database name and the channel-analysis table name.
   */
  val table = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_CHANNEL_ANALYSIS_WEB

  /**
   * Runs the whole pipeline once per day in the requested range; each day is read, aggregated and
   * written on its own before the next one starts.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Start and end dates are parsed with Joda DateTime.parse and stepped one day at a time; which
    // ends are included is decided by DateUtil.dateRange.
    val days = DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))

    days.foreach { day =>

      // This day string fills every #dt# placeholder and becomes data_dt in the output.
      val dt = DateUtil.getDateDayString(day)

      // The pattern has to match the text of create_time, since min_time and max_time are parsed
      // with it; text it cannot parse throws ParseException and stops the job.
      val dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

      // replaceAll treats its first argument as a regex, and #env# and #dt# contain no regex
      // metacharacters, so they match literally.
      val _channelAnalysisWebSql = channelAnalysisWebSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)

      val _channelAnalysisOrderSql = channelAnalysisOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)

      val channelAnalysisWebDF = spark.sql(_channelAnalysisWebSql)
      val channelAnalysisOrderDF = spark.sql(_channelAnalysisOrderSql)
      // The millisecond suffix gives each day's view a name of its own, built when the day starts.
      val channelAnalysisWebTempView = "channelAnalysisWebTempView" + System.currentTimeMillis()
      // per session: order figures are zeroed here and come from the order query instead
      val calcTimeRdd = channelAnalysisWebDF.rdd.map { line =>
        // Sums of SQL integer flags come back as bigint, hence Long.
        val pv = line.getAs[Long]("pv")
        val two_hop_uid = line.getAs[String]("two_hop_uid")
        val min_time = line.getAs[String]("min_time")
        val max_time = line.getAs[String]("max_time")
        val order_num = 0L
        val sales_amount = new java.math.BigDecimal(0)
        val sales_mp_num = 0L
        val uid = line.getAs[String]("uid")
        val flow_source_name = line.getAs[String]("flow_source_name")
        val flow_type = line.getAs[String]("flow_type")
        val terminal_source = line.getAs[Int]("terminal_source")
        val channel_code = line.getAs[String]("channel_code")
        val company_id = line.getAs[Long]("company_id")
        // Read as Any and converted through its string form, so a numeric or a text session_id
        // column both become the Long the schema declares.
        val session_id = line.getAs[Any]("session_id").toString.toLong

        // Example: min 10:00:00 and max 10:02:59 differ by 179000 ms, which the division below
        // truncates to 2 minutes; a session with a single event gives 0.
        val begin = dfs.parse(min_time)
        val end = dfs.parse(max_time)

        // session duration in minutes
        val access_time = (end.getTime - begin.getTime) / (1000 * 60)

        // Field order must match the schema below and channelAnalysisOrderSql's column order.
        Row(pv, two_hop_uid, order_num, sales_amount, sales_mp_num, uid, flow_source_name, flow_type, session_id, terminal_source, channel_code, company_id, access_time)

      }
      // Declares the types of the mapped rows; sales_amount is DecimalType(18, 2) to carry the
      // BigDecimal zero.
      val schema = StructType(
        List(
          StructField("pv", LongType, true),
          StructField("two_hop_uid", StringType, true),
          StructField("order_num", LongType, true),
          StructField("sales_amount", DecimalType(18, 2), true),
          StructField("sales_mp_num", LongType, true),
          StructField("uid", StringType, true),
          StructField("flow_source_name", StringType, true),
          StructField("flow_type", StringType, true),
          StructField("session_id", LongType, true),
          StructField("terminal_source", IntegerType, true),
          StructField("channel_code", StringType, true),
          StructField("company_id", LongType, true),
          StructField("access_time", LongType, true)
        )
      )

      // The union is by position, so the mapped web rows and the order rows must list their 13
      // columns in the same order.
      spark.createDataFrame(calcTimeRdd, schema)
        .union(channelAnalysisOrderDF)
        .createOrReplaceTempView(channelAnalysisWebTempView)

      // Every rollup reads the same temporary view and is given the same day string for data_dt.
      val allChannelDisTermDisFlowDF = spark.sql(allChannelDisTermDisFlow.replaceAll("#channelAnalysisWebTempView#", channelAnalysisWebTempView).replaceAll("#dt#", dt))
      val allChannelDisTermAllFlowDF = spark.sql(allChannelDisTermAllFlow.replaceAll("#channelAnalysisWebTempView#", channelAnalysisWebTempView).replaceAll("#dt#", dt))
      val allChannelAllTermDisFlowDF = spark.sql(allChannelAllTermDisFlow.replaceAll("#channelAnalysisWebTempView#", channelAnalysisWebTempView).replaceAll("#dt#", dt))
      val allChannelAllTermAllFlowDF =spark.sql(allChannelAllTermAllFlow.replaceAll("#channelAnalysisWebTempView#", channelAnalysisWebTempView).replaceAll("#dt#", dt))
      val disChannelDisTermDisFlowDF =spark.sql(disChannelDisTermDisFlow.replaceAll("#channelAnalysisWebTempView#", channelAnalysisWebTempView).replaceAll("#dt#", dt))
      val disChannelDisTermAllFlowDF =spark.sql(disChannelDisTermAllFlow.replaceAll("#channelAnalysisWebTempView#", channelAnalysisWebTempView).replaceAll("#dt#", dt))
      val disChannelAllTermDisFlowDF =spark.sql(disChannelAllTermDisFlow.replaceAll("#channelAnalysisWebTempView#", channelAnalysisWebTempView).replaceAll("#dt#", dt))
      val disChannelAllTermAllFlowDF =spark.sql(disChannelAllTermAllFlow.replaceAll("#channelAnalysisWebTempView#", channelAnalysisWebTempView).replaceAll("#dt#", dt))

      // All eight rollups list the same 14 columns in the same order, which their positional union
      // depends on.
      val resultDF = allChannelDisTermDisFlowDF
        .union(allChannelDisTermAllFlowDF)
        .union(allChannelAllTermDisFlowDF)
        .union(allChannelAllTermAllFlowDF)
        .union(disChannelDisTermDisFlowDF)
        .union(disChannelDisTermAllFlowDF)
        .union(disChannelAllTermDisFlowDF)
        .union(disChannelAllTermAllFlowDF)

      // Hands the combined rollups to SQLUtil with the target table, env and day string; it runs
      // once per day of the range.
      SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, dt, spark)

    }

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Turns the command-line arguments into a DataSetRequest via EnvUtil and runs the calculation
   * for its date range.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = com.calvatro.horse.spark.common.EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
