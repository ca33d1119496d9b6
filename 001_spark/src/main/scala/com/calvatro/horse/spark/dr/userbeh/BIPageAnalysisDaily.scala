/*
 * Builds a daily page-analysis table from user behavior events using Spark SQL templates. For each
 * day in the requested range it counts page views and unique viewers (event_name 13), link clicks
 * and clickers (event_name 10), and an average stay time, for terminal sources 1, 2, 4, 8 and 9.
 * Each metric is computed per channel and again across all channels. Stay time comes from pairing
 * each view with an event whose pre_page names the viewed page, then summing the gaps per user.
 * Queries hand results to each other through temp views whose names are substituted into the SQL
 * text. The CMS page view is registered once and shared by every day, and each day's two result
 * sets are unioned and written for that env and date.
 */
package com.calvatro.horse.spark.dr.userbeh

import com.calvatro.horse.spark.common.{SQLUtil, _}
import com.calvatro.horse.spark.dw.{DataSetCalcTrait}
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}
import DataBaseNameConstants.ADS

/**
 * Holds the SQL templates as fields; the #env#, #dt# and #...TempView# markers are filled by
 * replaceAll in calcAndSave before each query runs.
 */
object BIPageAnalysisDaily extends DataSetCalcTrait[Object] {

  /**
   * Target table for the daily result, made from the ADS database name and the table-name
   * constant.
   */
  val bi_page_analysis_daily_table = s"${ADS}.${TableNameContants.ADS_PAGE_ANALYSIS_DAILY}"

  /**
   * CMS page dimension for the env, with no date filter; a null or empty name becomes a fixed
   * default label, and rows are later joined on company_id plus page_id.
   */
  val cms_page_data_sql =
    """
      |select
      |company_id, id as page_id, if(name is null or name =='','首页', name) as page_name,
      |type as page_type
      |from dim.dim_cms_page_inc where env='#env#'
    """.stripMargin

  // pv,uv
  val pv_sql =
    """
      |select company_id,channel_code,terminal_source,page_id,sum(pv) as pv,count(distinct uid) as uv
      |from
      |(select company_id, channel_code, terminal_source, page_id, count(event_name) as pv, uid
      | from dwd.dwd_user_behavior_inc
      | where env='#env#' and dt='#dt#' and event_name = 13 and page_id is not null and terminal_source in (1,2,4,8,9)
      | group by company_id,channel_code,terminal_source,page_id,uid
      |)
      |group by company_id,channel_code,terminal_source,page_id
      |""".stripMargin

  // 全部渠道pv uv sql
  val all_channel_pv_sql =
    """
      |select  company_id,terminal_source,page_id,sum(pv) as pv,count(distinct uid) as uv
      |from
      |(select company_id, terminal_source, page_id, count(event_name=13) as pv, uid
      |  from dwd.dwd_user_behavior_inc
      |  where env='#env#' and dt='#dt#' and event_name=13 and page_id is not null and terminal_source in (1,2,4,8,9)
      |  group by company_id,terminal_source,page_id,uid
      |)
      |group by company_id,terminal_source,page_id
      |""".stripMargin

  // 上一跳
  val pre_page_sql =
    """
      |select pre_page,company_id,channel_code,terminal_source,uid,create_time
      |from dwd.dwd_user_behavior_inc
      |where env='#env#' and dt='#dt#' and terminal_source in (1,2,4,8,9)  and event_name = 13
      |""".stripMargin

  // 页面链接点击量点击人数
  val page_click_pv_uv_sql =
    """
      |select company_id,channel_code,terminal_source,page_id,sum(page_click_pv) as page_click_pv,count(distinct uid) as page_click_uv
      |from (
      |select company_id,channel_code,terminal_source,page_id,uid,count(event_name) as page_click_pv
      |from dwd.dwd_user_behavior_inc a
      |where env='#env#' and dt='#dt#' and terminal_source in (1,2,4,8,9)  and event_name = 10 and  page_id is not null
      |group by  company_id,channel_code,terminal_source,page_id,uid
      |)
      |group by  company_id,channel_code,terminal_source,page_id
      |""".stripMargin

  // 页面链接点击量点击人数(所有渠道)
  val all_channel_page_click_pv_sql =
    """
      |select company_id,terminal_source,page_id,sum(page_click_pv) as page_click_pv,count(distinct uid) as page_click_uv
      |from (
      |select company_id,terminal_source,page_id,uid,count(event_name) as page_click_pv
      |from dwd.dwd_user_behavior_inc a
      |where env='#env#' and dt='#dt#' and terminal_source in (1,2,4,8,9)  and event_name = 10 and  page_id is not null
      |group by  company_id,terminal_source,page_id,uid
      |)
      |group by  company_id,terminal_source,page_id
      |""".stripMargin

  // 根据公式求出停留时长
  val origin_data_sql =
    """
      |select
      |a.company_id, a.channel_code, a.channel_name, a.terminal_source, a.page_id, a.uid, a.event_name, a.cur_page,
      |unix_timestamp(b.create_time) - unix_timestamp(a.create_time) as access_time,
      |a.create_time
      |from dwd.dwd_user_behavior_inc a
      |left join #prePageSqlTempView# b
      |          on a.company_id = b.company_id and a.channel_code = b.channel_code and a.terminal_source = b.terminal_source and a.uid = b.uid and a.cur_page = b.pre_page
      |where a.env='#env#' and a.dt='#dt#' and a.terminal_source in (1,2,4,8,9)
      |       and a.page_id is not null and event_name = 13
    """.stripMargin

  // 按照上一跳和当前页去重
  val origin_data_distinct_sql =
    """
      |select
      |company_id,channel_code,channel_name,terminal_source,page_id,uid,cur_page,min(access_time) as access_time,create_time
      |from #originDataTempView#
      |where (access_time > 0 and access_time < 600) or access_time is null
      |group by company_id,channel_code,channel_name,terminal_source,page_id,uid ,cur_page,create_time
      |""".stripMargin

  // join tmp
  val tmp_sql =
    // collect_set(...)[0] takes one element of an unordered set, so when a user reached a page
    // through several cur_page values, or a channel has several names, which value lands in
    // page_link or channel_name is not fixed.
    s"""
       |select
       |
       |company_id,
       |channel_code,
       |collect_set(channel_name)[0] as channel_name,
       |collect_set(cur_page)[0] as page_link,
       |terminal_source,
       |page_id,
       |sum(access_time)/60 as access_time,
       |uid
       |
       |from #originDataDistinctSqlTempView#
       |group by company_id,channel_code,terminal_source,page_id,uid
    """.stripMargin

  //全部渠道合并渠道
  val all_channel_sql =
    """
      |select a.company_id,a.channel_code,a.channel_name,a.page_link,a.page_id,a.page_name,a.page_type,c.pv as page_pv,c.uv as page_uv,
      |COALESCE(d.page_click_pv,0) as page_click_pv,COALESCE(d.page_click_uv,0) as page_click_uv,a.access_time/c.uv as page_stay_time,a.data_dt,a.merchant_id,a.merchant_name,a.store_id,a.store_name,COALESCE(a.terminal_source,0) as terminal_source,a.terminal_source_name
      |from
      |(select
      |tmp.company_id,
      |'-1' as channel_code,
      |null as channel_name,
      |collect_set(tmp.page_link)[0] as page_link,
      |tmp.page_id,
      |if(collect_set(cms.page_name)[0] is null or collect_set(cms.page_name)[0] =='','首页', collect_set(cms.page_name)[0]) as page_name,
      |if(collect_set(cms.page_type)[0] is null or collect_set(cms.page_type)[0] =='',1, collect_set(cms.page_type)[0]) as page_type,
      |COALESCE(sum(tmp.access_time),0) as access_time,
      |'#dt#' as data_dt,
      |-1L as merchant_id,
      |null as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |tmp.terminal_source,
      |null as terminal_source_name
      |
      |from #tempView# tmp
      |left join #cms_page_data_temp_view# cms on tmp.page_id = cms.page_id and tmp.company_id = cms.company_id
      |group by tmp.company_id,tmp.terminal_source,tmp.page_id) a
      |left join #allChannelPageClickPvUvSqlTempView# d
      |          on a.company_id = d.company_id and a.terminal_source = d.terminal_source and a.page_id = d.page_id
      |left join #allChannelPVSqlTempView# c
      |          on a.company_id = c.company_id and a.terminal_source = c.terminal_source and a.page_id = c.page_id
      |
    """.stripMargin

  //进一步区分渠道 终端
  val dis_channel_terminal_source_sql =
    """
      |select a.company_id,a.channel_code,a.channel_name,a.page_link,a.page_id,a.page_name,a.page_type,c.pv as page_pv,c.uv as page_uv,
      |COALESCE(d.page_click_pv,0) as page_click_pv,COALESCE(d.page_click_uv,0) as page_click_uv,a.access_time/c.uv as page_stay_time,a.data_dt,a.merchant_id,a.merchant_name,a.store_id,a.store_name,COALESCE(a.terminal_source,0) as terminal_source,a.terminal_source_name
      |from
      |(select
      |tmp.company_id,
      |tmp.channel_code,
      |collect_set(tmp.channel_name)[0] as channel_name,
      |collect_set(tmp.page_link)[0] as page_link,
      |tmp.page_id,
      |if(collect_set(cms.page_name)[0] is null or collect_set(cms.page_name)[0] =='','首页', collect_set(cms.page_name)[0]) as page_name,
      |if(collect_set(cms.page_type)[0] is null or collect_set(cms.page_type)[0] =='',1, collect_set(cms.page_type)[0]) as page_type,
      |COALESCE(sum(tmp.access_time),0) as access_time,
      |'#dt#' as data_dt,
      |-1L as merchant_id,
      |null as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |tmp.terminal_source,
      |null as terminal_source_name
      |
      |from #tempView# tmp
      |left join #cms_page_data_temp_view# cms on tmp.page_id = cms.page_id and tmp.company_id = cms.company_id
      |group by tmp.company_id,tmp.channel_code,tmp.terminal_source,tmp.page_id) a
      |left join #pageClickPvUvSqlTempView# d
      |          on a.company_id = d.company_id and a.channel_code = d.channel_code and a.terminal_source = d.terminal_source and a.page_id = d.page_id
      |left join #PVSqlTempView# c
      |          on a.company_id = c.company_id and a.channel_code = c.channel_code and a.terminal_source = c.terminal_source and a.page_id = c.page_id
      |
    """.stripMargin

  /**
   * Registers the CMS view once, then for each day builds the count and stay-time views in order,
   * derives the two result sets and saves them; later queries reference earlier views by name, so
   * the view creation order inside the loop matters.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // The session is named after this object's simple class name.
    implicit val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Created once outside the day loop because the CMS query depends only on env; the millisecond
    // suffix keeps its name apart from names left by other runs.
    val cms_page_data_temp_view = "cms_page_data_temp_view" + System.currentTimeMillis()
    spark.sql(cms_page_data_sql.replaceAll("#env#", dataSetRequest.env)).createOrReplaceTempView(cms_page_data_temp_view)

    //日期循环
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      // This date string fills every #dt# marker and is also passed to the save call as the
      // partition date.
      val dt = DateUtil.getDateDayString(day)

      // Distinct prefixes keep the six view names apart within a day, and createOrReplaceTempView
      // replaces any view already under the same name.
      val prePageSqlTempView = "prePageSqlTempView" + System.currentTimeMillis()
      val PVSqlTempView = "PVSqlTempView" + System.currentTimeMillis()
      val originDataDistinctSqlTempView = "originDataDistinct" + System.currentTimeMillis()
      val pageClickPvUvSqlTempView = "pageClickPvUvSqlTempView" + System.currentTimeMillis()
      val allChannelPvTempView = "allChannelPvTempView" + System.currentTimeMillis()
      val allChannelPageClickPvTempView = "allChannelPageClickPvTempView" + System.currentTimeMillis()

      //1.pv uv
      val PVDataDF = spark.sql(pv_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      // The inner query counts a user's views of a page and the outer one sums them; a user with 3
      // views and another with 1 give pv 4 and uv 2, per company, channel, terminal and page.
      PVDataDF.createOrReplaceTempView(PVSqlTempView)

      //2.全渠道 pv uv
      val allChannelPvDF = spark.sql(all_channel_pv_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      // Same two-level count without channel_code in the grouping, for the all-channel rows;
      // count(event_name=13) counts non-null results, and with the filter every row yields true,
      // so it equals the row count.
      allChannelPvDF.createOrReplaceTempView(allChannelPvTempView)

      //3.页面停留时长
      val prePageDataDF = spark.sql(pre_page_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      // All page-view events of the day with their pre_page and time; used only as the matching
      // side of the stay-time join, and unlike the counts it keeps rows whose page_id is null.
      prePageDataDF.createOrReplaceTempView(prePageSqlTempView)

      //4.页面点击量 页面点击人数
      val pageClickDF = spark.sql(page_click_pv_uv_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      // Clicks are counted per user and then summed, as views are; a page with no clicks has no
      // row here and gets 0 later through COALESCE.
      pageClickDF.createOrReplaceTempView(pageClickPvUvSqlTempView)

      //5.所有渠道页面点击量,页面点击人数
      val allChannelClickPvDF = spark.sql(all_channel_page_click_pv_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      // Click counts without channel_code, joined only by the all-channel result.
      allChannelClickPvDF.createOrReplaceTempView(allChannelPageClickPvTempView)

      // Each view a is matched to events b of the same company, channel, terminal and user whose
      // pre_page equals a's cur_page; access_time is b's time minus a's in seconds, so 10:00:00 to
      // 10:00:45 gives 45. Matching is by page, not by order, so b may come earlier and give a
      // negative gap; a view with no match keeps one row with a null gap.
      val originDataDF = spark.sql(origin_data_sql.replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#dt#", dt).replaceAll("#prePageSqlTempView#", prePageSqlTempView))
      val originDataTempView = "originDataTempView" + System.currentTimeMillis()
      originDataDF.createOrReplaceTempView(originDataTempView)

      // One view can match several rows with the same pre_page. min(access_time) per view keeps
      // one of them. Rows outside the 0 to 600 window are dropped, but null gaps are kept.
      val originDataDistinctDF = spark.sql(origin_data_distinct_sql.replaceAll("#originDataTempView#", originDataTempView))
      // The filter runs before grouping, so a view whose every match falls outside the window
      // disappears entirely; both 0 and 600 seconds are excluded. Grouping also includes
      // create_time, so two views of one page at the same timestamp merge.
      originDataDistinctDF.createOrReplaceTempView(originDataDistinctSqlTempView)

      // Per user and page, the gaps are summed and divided by 60; a sum of 120 becomes 2.0.
      // sum skips nulls, so a user with only unmatched views gets a null here. The outer queries
      // then turn that into 0 through COALESCE.
      val tempView = "tempView" + System.currentTimeMillis()
      spark.sql(tmp_sql.replaceAll("#originDataDistinctSqlTempView#", originDataDistinctSqlTempView)).createOrReplaceTempView(tempView)

      //全渠道
      val df1 = spark.sql(all_channel_sql.replaceAll("#tempView#", tempView)
        .replaceAll("#cms_page_data_temp_view#", cms_page_data_temp_view).replaceAll("#dt#", dt)
        .replaceAll("#allChannelPageClickPvUvSqlTempView#", allChannelPageClickPvTempView)
        .replaceAll("#allChannelPVSqlTempView#", allChannelPvTempView))
      //区分渠道
      val df2 = spark.sql(dis_channel_terminal_source_sql.replaceAll("#tempView#", tempView)
        .replaceAll("#cms_page_data_temp_view#", cms_page_data_temp_view).replaceAll("#dt#", dt)
        .replaceAll("#pageClickPvUvSqlTempView#", pageClickPvUvSqlTempView).replaceAll("#PVSqlTempView#", PVSqlTempView))

      // df1 groups across channels, sets channel_code to '-1' with a null channel_name and joins
      // the all-channel counts; df2 keeps channel_code and joins the per-channel counts. Both take
      // the CMS page_type, or 1 if it is missing, and compute page_stay_time as summed minutes
      // over uv, so 6.0 over 3 users gives 2.0. union matches columns by position, so both SELECT
      // lists must keep the same order.
      val resultDF = df1.union(df2)

      // The save runs inside the loop, so each date's rows are written before the next date is
      // computed.
      SQLUtil.doInsertNewDirectoryDFAtomic(bi_page_analysis_daily_table, resultDF, dataSetRequest.env, dt, spark)

    })
  }

  override  def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] ={
    ???
  }
  /**
   * Turns the command-line arguments into a request through EnvUtil and runs the full calculation
   * for it.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
