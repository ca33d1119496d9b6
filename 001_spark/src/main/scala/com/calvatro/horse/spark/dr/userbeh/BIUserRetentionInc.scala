/*
 * Builds a user retention table incrementally: for each registration day in the 30 days ending at
 * the request's end date, it counts users registered that day who were active on that day and
 * again on the end date. Counts are split by terminal, region, company and end event. calcAndSave
 * first gives every requested day a partition, then checks whether the day before endDate has
 * rows; if not, the whole request goes to BIUserRetention, otherwise userRetentionInc rebuilds
 * only the endDate partition. That partition combines the previous day's rows for each start date
 * with newly computed pairs, appended one start day at a time into a single location. Every SQL
 * template holds #name# markers that replaceAll fills before the query runs.
 */
package com.calvatro.horse.spark.dr.userbeh

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, SparkSession}
import org.joda.time.{DateTime, Period}

object BIUserRetentionInc extends DataSetCalcTrait[Object]  {

  /**
   * The count over a limit-1 subquery is 0 or 1 and only tells whether any row exists for that env
   * and day; count always returns exactly one row, so take(1)(0) finds it.
   */
  val validator_data_if_exists =
    """
      |select count(1) as num from
      |(select regis_user_num from ads.ADS_USER_BEHAVIOR_EV_STATIS where env = '#env#' and dt = '#dayBeforeYesterday#' limit 1)
    """.stripMargin

    // Yields one row per distinct user, dimensions, event and day, for users whose create_time
    // lies between #regisDt# and #nextDtOfStartDt# and for events on #dataDt# other than
    // event_name 13 and 5. Null region codes become -1 because the later equality join in
    // dataTempSql would drop rows where a code is null.
    val user_behavior_ev_statis_sql =
      """
        |select a.user_id,a.terminal_source,a.province_code,a.city_code,a.area_code,a.channel_code,a.company_id,a.event_name,a.dt
        | from (select user_id,terminal_source,nvl(province_code,-1) province_code,nvl(city_code,-1) city_code,nvl(area_code,-1) area_code,channel_code,company_id,event_name,dt from #source_table#
        |where env='#env#' and dt = '#dataDt#' and event_name != 13 and event_name !=5) a
        |	join
        |	(select user_id,terminal_source,province_code,city_code,area_code,channel_code,company_id from(
        |select
        |  u.id as user_id,
        |  null as terminal_source,
        |  nvl(g.province_code,-1) province_code,
        |  nvl(g.city_code,-1) city_code,
        |  nvl(g.region_code,-1) area_code,
        |  -1 as channel_code,
        |  u.company_id
        |from ods.ods_ouser_u_user u
        |left join ods.ods_ouser_uc_user_address g on u.company_id = g.company_id and u.id = g.user_id and g.env='#env#'
        |where u.env = '#env#'
        |    and u.create_time >= '#regisDt#' and u.create_time <= '#nextDtOfStartDt#'
        |  ) group by user_id,terminal_source,province_code,city_code,area_code,channel_code,company_id) b on a.user_id = b.user_id and a.company_id = b.company_id
        |	group by a.user_id,a.terminal_source,a.province_code,a.city_code,a.area_code,a.channel_code,a.company_id,a.event_name,a.dt
      """.stripMargin

  val ev_statis_table_name = s"${DataBaseNameConstants.ADS}" + "." + s"${TableNameContants.ADS_USER_BEHAVIOR_EV_STATIS}"

  val source_table = "dwd.dwd_user_behavior_inc"
  /**
   * Each day of the range is checked first, then the day before endDate decides between the full
   * and the incremental path.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env
    val endDate = dataSetRequest.endDate
    // make sure every day in the range has a partition, even an empty one
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(dt => {
        val startDt = DateUtil.getDateDayString(dt)
        val validDF = spark.sql(validator_data_if_exists.replaceAll("#source_table#",ev_statis_table_name).replaceAll("#env#", env).replaceAll("#dayBeforeYesterday#",startDt))
        val validCount = validDF.take(1)(0).getAs[Long]("num")
        // An empty day gets its partition dropped and re-added at the standard location, so the
        // day exists as an empty partition instead of being absent.
        if (validCount == 0) {
          val tempLocation = SQLUtil.genFullLocation(ev_statis_table_name, env, startDt)
          spark.sql(SQLUtil.getDropPartitionSQL(ev_statis_table_name, env, startDt))
          spark.sql(SQLUtil.getAddPartitionLocationSQL(ev_statis_table_name, env, startDt, tempLocation))
        }
      })

    // without the previous day's result the incremental run is impossible, so recalculate fully
    val dayBeforeYesterday = DateUtil.getDaysBefore(DateUtil.getDateTime(endDate),1)
    val validDF = spark.sql(validator_data_if_exists.replaceAll("#source_table#",ev_statis_table_name).replaceAll("#env#", env).replaceAll("#dayBeforeYesterday#",dayBeforeYesterday))
    val validCount = validDF.take(1)(0).getAs[Long]("num")
    if (validCount == 0) {
      BIUserRetention.calcAndSave(dataSetRequest)
    }
    else {
      userRetentionInc(spark,dataSetRequest)
    }
  }

  /**
   * Replaces the endDate partition with the previous day's rows plus new pairs, one registration
   * day at a time.
   */
  def userRetentionInc(spark:SparkSession,dataSetRequest:DataSetRequest):Unit = {
    val env = dataSetRequest.env
    val data_dt = dataSetRequest.endDate
    val location = SQLUtil.genFullLocation(ev_statis_table_name, env, data_dt)
    // The endDate partition is registered fresh before anything is appended into its location.
    spark.sql(SQLUtil.getDropPartitionSQL(ev_statis_table_name, env, data_dt))
    spark.sql(SQLUtil.getAddPartitionLocationSQL(ev_statis_table_name, env, data_dt, location))
    // This mutates the caller's request: endDate D gives startDate D-29, so the loop runs over 30
    // registration days, D-29 through D inclusive.
    dataSetRequest.startDate = DateUtil.getDaysBefore(DateUtil.getDateTime(dataSetRequest.endDate),29)
    val dayBeforeYesterday = DateUtil.getDaysBefore(DateUtil.getDateTime(data_dt),1)
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(dt => {
        val startDt = DateUtil.getDateDayString(dt)
        // The following day is the upper bound for create_time, so the cohort is the users created
        // on startDt.
        val nextDtOfStartDt = DateUtil.getDaysAfter(DateUtil.getDateTime(startDt),1)
        val endDt = DateUtil.getDateDayString(DateTime.parse(dataSetRequest.endDate))
        // The millisecond suffix separates view names across iterations; createOrReplaceTempView
        // means a same-millisecond clash overwrites instead of failing.
        val regisUserTempView1 = s"regisUserTempView1_${System.currentTimeMillis()}"
        spark.sql(user_behavior_ev_statis_sql.replaceAll("#source_table#",source_table).replaceAll("#env#", env).replaceAll("#regisDt#",startDt).replaceAll("#nextDtOfStartDt#",nextDtOfStartDt).replaceAll("#dataDt#",startDt)
        ).createOrReplaceTempView(regisUserTempView1)
        val regisUserTempView2 = s"regisUserTempView2_${System.currentTimeMillis()}"
        // Same cohort as the first view, but with its events on the end date. On the last
        // iteration startDt equals endDt, so both views hold the same rows.
        spark.sql(user_behavior_ev_statis_sql.replaceAll("#source_table#",source_table).replaceAll("#env#", env).replaceAll("#regisDt#",startDt).replaceAll("#nextDtOfStartDt#",nextDtOfStartDt).replaceAll("#dataDt#",endDt)
        ).createOrReplaceTempView(regisUserTempView2)

        // Pairs every start-day event with every end-day event of the same user in matching
        // terminal, region and company; channel_code is carried along but not joined on.
        val dataTempSql =
          """
            |select c.user_id,c.terminal_source,c.province_code,c.city_code,c.area_code,c.channel_code,c.company_id,c.dt as start_date,c.event_name as start_event, d.dt as end_date,d.event_name as end_event from
            |#regisUserTempView1# as c join
            |#regisUserTempView2# as d
            |on c.user_id=d.user_id and c.terminal_source=d.terminal_source and c.province_code = d.province_code and c.city_code = d.city_code and c.area_code=d.area_code and c.company_id=d.company_id
          """.stripMargin

        val dataTempView = s"dataTempView_${System.currentTimeMillis()}"
        spark.sql(dataTempSql.replaceAll("#regisUserTempView1#",regisUserTempView1).replaceAll("#regisUserTempView2#",regisUserTempView2)).createOrReplaceTempView(dataTempView)

        // The first branch counts distinct returning users over all end events and marks end_event
        // -1; the second counts them per end_event. union drops rows that are exactly the same in
        // both branches, and start_event is always -1.
        val tempSql =
          """
            | select t.terminal_source,t.province_code,t.city_code,t.area_code,t.channel_code,t.company_id,t.start_date,-1 as start_event ,t.end_date,-1 as end_event,count(distinct(t.user_id)) as return_visit_num from
            |#dataTempView# as t
            |group by t.terminal_source,t.province_code,t.city_code,t.area_code,t.channel_code,t.company_id,t.start_date,t.end_date
            |
            |union
            |
            |select t.terminal_source,t.province_code,t.city_code,t.area_code,t.channel_code,t.company_id,t.start_date,-1 as start_event,t.end_date,t.end_event,count(distinct(t.user_id)) as return_visit_num from
            |#dataTempView# as t
            |group by t.terminal_source,t.province_code,t.city_code,t.area_code,t.channel_code,t.company_id,t.start_date,t.end_date,t.end_event
          """.stripMargin

        val tempView = s"tempView_${System.currentTimeMillis()}"
        spark.sql(tempSql.replaceAll("#dataTempView#",dataTempView)).createOrReplaceTempView(tempView)

        // Previous-day rows for this start_date are carried into today's partition next to the new
        // pairs, which get the number of users each company registered that day. nvl turns
        // companies without registrations into 0, and the outer filter then removes them.
        val resultSql =
          """
            |select terminal_source,province_code,city_code,area_code,channel_code,company_id,start_date,start_event,end_date,end_event,return_visit_num,regis_user_num,'#endDt#' from(
            |select terminal_source,province_code,city_code,area_code,channel_code,company_id,start_date,start_event,end_date,end_event,return_visit_num,regis_user_num,'#endDt#'
            |from #source_table# where env='#env#' and dt = '#dayBeforeYesterday#' and start_date = '#startDt#'
            |
            |union
            |
            |select e.terminal_source,e.province_code,e.city_code,e.area_code,e.channel_code,e.company_id,e.start_date,e.start_event,e.end_date,e.end_event,e.return_visit_num,nvl(f.regis_user_num,0) as regis_user_num,'#endDt#'
            |from #tempView# e left join
            |(select ui.company_id,
            |  		count(distinct (ui.id)) as regis_user_num
            |       from ods.ods_ouser_u_user ui
            |       where ui.env='#env#' and ui.create_time >= '#startDt#' and ui.create_time <= '#nextDtOfStartDt#'
            |       group by ui.company_id) f on e.company_id=f.company_id
            |) tmp where tmp.regis_user_num >0
          """.stripMargin

        // Each iteration appends into the same endDate location, so after 30 passes the partition
        // holds every cohort in the window.
        SQLUtil.doAppendWriteDirectorySQLAtomic(location,
          resultSql.replaceAll("#source_table#",ev_statis_table_name).replaceAll("#env#",env).replaceAll("#dayBeforeYesterday#",dayBeforeYesterday).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt).replaceAll("#nextDtOfStartDt#",nextDtOfStartDt).replaceAll("#tempView#",tempView),spark)
      })

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Parses the command-line arguments into a request and runs the dispatch in calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
