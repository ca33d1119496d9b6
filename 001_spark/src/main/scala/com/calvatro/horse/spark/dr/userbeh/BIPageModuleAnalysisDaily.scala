/*
 * Computes daily click counts and distinct clickers for a grid of boxes over each page, as a click
 * heat map. The CMS page table is loaded once into a temp view. Then, for each day in the request,
 * click events are summed per user and position, each position is scaled to a reference screen and
 * mapped to a box, and rows are summed per box. Two queries build rows for all channels (code
 * '-1') and for each channel, and their union is written to the ADS table for that day. Temp view
 * names end in a millisecond timestamp so each query finds its own views.
 */
package com.calvatro.horse.spark.dr.userbeh

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.joda.time.{DateTime, Period}

/**
  * UV ：统计1天内不同访客的人数
  * PV ：统计1天内的页面浏览次数
  * 点击人数：1天内页面模块的点击人数
  * 点击次数：1天内页面模块的点击次数
  */
object BIPageModuleAnalysisDaily extends DataSetCalcTrait[Object] {

  /**
   * Gives page type and name per company and page for the environment; a null or empty name
   * becomes a fixed default name.
   */
  val cms_page_data_sql =
    """
      |select
      |company_id,
      |id as page_id,
      |if(name is null or name =='','首页', name) as page_name,
      |type as page_type
      |from dim.dim_cms_page_inc where env='#env#'
    """.stripMargin

  /**
   * Keeps only event 10 from the listed terminal sources, and only rows with a page id. Counts one
   * row per user, exact x, y and browser size, so page_click_pv is that user's click count at that
   * spot.
   */
  val page_click_pv_uv_sql =
    """
      |select company_id,channel_code,channel_name,terminal_source,page_id,uid,x,y,browser_size,count(event_name) as page_click_pv
      |from dwd.dwd_user_behavior_inc a
      |where env='#env#' and dt='#dt#' and event_name = 10 and terminal_source in (1,2,4,8,9)  and  page_id is not null
      |group by  company_id,channel_code,channel_name,terminal_source,page_id,uid,a.x,a.y,browser_size
      |""".stripMargin

  /**
   * Merges all positions in the same box. Clicks are summed and uv counts distinct users per box.
   * channel_name is not grouped, so one name from its set is taken.
   */
  val tmp_sql =
    """
      |select
      |
      |company_id,channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |terminal_source,page_id,box_x,box_y,
      |sum(page_click_pv) as page_click_pv,
      |count(distinct uid) as page_click_uv
      |
      |from #pageClickPvUvTempView#
      |group by company_id,channel_code,terminal_source,page_id,box_x,box_y
    """.stripMargin

  /**
   * Rolls channels up into one row with code '-1'. uv here is the sum of per-channel distinct
   * counts, so a user who clicked in two channels adds 2. Missing CMS page types become 1, and pv
   * and click_pv carry the same sum.
   */
  val all_channel_sql =
    """
      |select
      |tmp.company_id,
      |'-1' as channel_code,null as channel_name,tmp.page_id,
      |if(collect_set(cms.page_type)[0] is null or collect_set(cms.page_type)[0] =='',1, collect_set(cms.page_type)[0]) as page_type,
      |tmp.box_x,tmp.box_y,
      |COALESCE(sum(tmp.page_click_pv),0) as module_pv,
      |COALESCE(sum(tmp.page_click_uv),0) as module_uv,
      |COALESCE(sum(tmp.page_click_pv),0) as module_click_pv,
      |COALESCE(sum(tmp.page_click_uv),0) as module_click_uv,
      |'#dt#' as data_dt,
      |-1L as merchant_id,null as merchant_name,
      |-1L as store_id,null as store_name,
      |COALESCE(tmp.terminal_source,0) as terminal_source,
      |null as terminal_source_name
      |
      |from #tempView# tmp
      |left join #cms_page_data_temp_view# cms on tmp.page_id = cms.page_id and tmp.company_id = cms.company_id
      |group by tmp.company_id,tmp.terminal_source,tmp.page_id,tmp.box_x,tmp.box_y
    """.stripMargin

  /**
   * Same columns in the same order as the all-channel query, because the two results are joined by
   * column position in union.
   */
  val dis_channel_terminal_source_sql =
    """
      |select
      |tmp.company_id,tmp.channel_code,collect_set(tmp.channel_name)[0] as channel_name,tmp.page_id,
      |if(collect_set(cms.page_type)[0] is null or collect_set(cms.page_type)[0] =='',1, collect_set(cms.page_type)[0]) as page_type,
      |tmp.box_x,tmp.box_y,
      |COALESCE(sum(tmp.page_click_pv),0) as module_pv,COALESCE(sum(tmp.page_click_uv),0) as module_uv,
      |COALESCE(sum(tmp.page_click_pv),0) as module_click_pv,COALESCE(sum(tmp.page_click_uv),0) as module_click_uv,
      |'#dt#' as data_dt,-1L as merchant_id,null as merchant_name,
      |-1L as store_id,null as store_name,
      |COALESCE(tmp.terminal_source,0) as terminal_source,
      |null as terminal_source_name
      |
      |from #tempView# tmp
      |left join #cms_page_data_temp_view# cms on tmp.page_id = cms.page_id and tmp.company_id = cms.company_id
      |group by tmp.company_id,tmp.channel_code,tmp.terminal_source,tmp.page_id,tmp.box_x,tmp.box_y
    """.stripMargin

  val bi_page_module_analysis_daily_table = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_PAGE_MODULE_ANALYSIS_DAILY

  /**
    * 计算 并 保存结果
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Read once on the driver and captured by the map closure below, so executors look up grid
    // settings without further reads.
    val indicatorDefinitionMap = IndicatorUtil.readIndicatorDefinition(dataSetRequest.env)

    // The timestamp suffix keeps this name apart from views created in other runs in the same
    // session.
    val cms_page_data_temp_view: String = "cms_page_data_temp_view" + System.currentTimeMillis()

    spark.sql(cms_page_data_sql.replaceAll("#env#", dataSetRequest.env)).createOrReplaceTempView(cms_page_data_temp_view)

    // Each day is computed and inserted on its own, so one day's output never mixes with
    // another's.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(
        day => {
          val dt = DateUtil.getDateDayString(day)
          //page_click_pv_uv
          val pageClickPvUvDF: DataFrame = spark.sql(page_click_pv_uv_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
          val pageClickPvUvTempView: String = "pageClickPvUv" + System.currentTimeMillis()
          // The null check on browser_size comes first, so the later checks never call equals or
          // split on null. Rows that pass the filter are safe for the split and division in the
          // map.
          val originDataRDD=pageClickPvUvDF.rdd
            .filter(line => {
              // Drops rows without a size or coordinates, and sizes such as "undefined*undefined"
              // which the size parsing below could not turn into non-zero numbers.
              line.getAs[Any]("browser_size") != null && !line.getAs[String]("browser_size").equals("undefined*undefined") &&
                isUsableBrowserSize(line.getAs[String]("browser_size")) &&
                null != line.getAs[Any]("x") && null != line.getAs[Any]("y")
            })
            .map(line => {
              val company_id: Long = line.getAs[Long]("company_id")
              val channel_code: String = line.getAs[String]("channel_code")
              val channel_name: String = line.getAs[String]("channel_name")
              val terminal_source: Int = line.getAs[Int]("terminal_source")
              val page_id: Long = line.getAs[Long]("page_id")
              val x: Double = line.getAs[java.math.BigDecimal]("x").doubleValue()
              val y: Double = line.getAs[java.math.BigDecimal]("y").doubleValue()
              val browser_size: String = line.getAs[String]("browser_size")
              val page_click_pv: Long = line.getAs[Long]("page_click_pv")
              val uid: String = line.getAs[String]("uid")

              // Grid settings per company and channel; with nothing defined, the grid is 5 by 5 on
              // a 375 by 667 reference screen.
              val width_num: Int = IndicatorUtil.getValue(indicatorDefinitionMap, company_id, "page_analysis", channel_code, "width_num", 5)
              val height_num: Int = IndicatorUtil.getValue(indicatorDefinitionMap, company_id, "page_analysis", channel_code, "height_num", 5)
              val actual_x: Int = IndicatorUtil.getValue(indicatorDefinitionMap, company_id, "page_analysis", channel_code, "actual_x", 375)
              val actual_y: Int = IndicatorUtil.getValue(indicatorDefinitionMap, company_id, "page_analysis", channel_code, "actual_y", 667)
              val splits: Array[String] = browser_size.split("\\*")
              val browser_x: Int = splits(0).toDouble.toInt
              val browser_y: Int = splits(1).toDouble.toInt
              // Example: x=200 and y=1000 on a 750*1334 browser give calc_x=100 and calc_y=500.
              // Then box_x=ceil(100*5/375)=2 and box_y=ceil(500*5/667)=4. A coordinate of 0 falls
              // in box 0, and clicks beyond the browser size give boxes above width_num or
              // height_num.
              val calc_x = x * actual_x / browser_x
              val calc_y = y * actual_y / browser_y

              val box_x = Math.ceil(calc_x * width_num / actual_x).toInt
              val box_y = Math.ceil(calc_y * height_num / actual_y).toInt

              // The field order must match the schema below, because createDataFrame matches Row
              // values by position.
              Row(company_id, channel_code, channel_name, terminal_source, page_id, box_x, box_y, page_click_pv, uid)

            })

          // All fields are nullable, so a null channel_code or uid passes through to the SQL
          // stages.
          val schema = StructType(Array(
            StructField("company_id", LongType, true),
            StructField("channel_code", StringType, true),
            StructField("channel_name", StringType, true),
            StructField("terminal_source", IntegerType, true),
            StructField("page_id", LongType, true),
            StructField("box_x", IntegerType, true),
            StructField("box_y", IntegerType, true),
            StructField("page_click_pv", LongType, true),
            StructField("uid", StringType, true)
          ))
          val originDataDF = spark.createDataFrame(originDataRDD, schema)

          originDataDF.createOrReplaceTempView(pageClickPvUvTempView)

          val tempView: String = "tempView" + System.currentTimeMillis()

          // Builds the per-box view that both the all-channel and per-channel queries read.
          spark.sql(tmp_sql.replaceAll("#pageClickPvUvTempView#", pageClickPvUvTempView)).createOrReplaceTempView(tempView)

          val df1: DataFrame = spark.sql(all_channel_sql.replaceAll("#tempView#", tempView).replaceAll("#cms_page_data_temp_view#", cms_page_data_temp_view).replaceAll("#dt#", dt))
          val df2: DataFrame = spark.sql(dis_channel_terminal_source_sql.replaceAll("#tempView#", tempView).replaceAll("#cms_page_data_temp_view#", cms_page_data_temp_view).replaceAll("#dt#", dt))

          // Each result row comes from either the all-channel rollup or the per-channel query, and
          // the day is inserted into the ADS table partitioned by environment and dt.
          val resultDF: DataFrame = df1.union(df2)

          //把结果插入到表中
          SQLUtil.doInsertNewDirectoryDFAtomic(bi_page_module_analysis_daily_table, resultDF, dataSetRequest.env, dt, spark)

        }
      )

  }

  /**
    * 加载数据
    */
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * True only when there are at least two parts and both integer parts are non-zero. "0.5*800" is
   * false because 0.5 truncates to 0. Text that does not parse as a number is caught by Try and
   * gives false. Parts after the second are ignored.
   */
  private def isUsableBrowserSize(browser_size: String): Boolean = {
    val splits: Array[String] = browser_size.split("\\*")
    splits.length >= 2 &&
      scala.util.Try(splits(0).toDouble.toInt != 0 && splits(1).toDouble.toInt != 0).getOrElse(false)
  }

  /**
   * Builds the request from the command-line arguments and runs the whole range in one call.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
