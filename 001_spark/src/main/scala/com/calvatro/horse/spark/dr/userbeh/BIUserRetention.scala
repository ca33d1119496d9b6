/*
 * Computes retention counts for users registered on each of the 30 days ending at the request's
 * end date, and appends them to the end-date partition of the event statistics table. calcAndSave
 * first re-registers that table's partitions for the requested range and for the end date. It then
 * moves the request's start date to 29 days before the end date and loops over that window. For
 * each start day, three chained Spark SQL temp views narrow events to that day's new users, pair
 * each user's start-day rows with later rows, and count distinct users. A final query attaches the
 * day's registration count per company.
 */
package com.calvatro.horse.spark.dr.userbeh

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * 站内用户留存和站内事件统计
 */
object BIUserRetention extends DataSetCalcTrait[Object] {

  /**
   * 站内事件统计
   */
  val user_behavior_ev_statis_sql =
    """
      |select a.user_id,a.terminal_source,a.province_code,a.city_code,a.area_code,a.channel_code,a.company_id,a.event_name,a.dt
      | from (select user_id,terminal_source,nvl(province_code,-1) province_code,nvl(city_code,-1) city_code,nvl(area_code,-1) area_code,channel_code,company_id,event_name,dt from #source_table#
      |where env='#env#' and dt >= '#startDt#' and dt <= '#endDt#' and event_name != 13 and event_name !=5) a
      |join(select
      |       u.id as user_id,null as terminal_source,
      |       nvl(u.province_code,-1) province_code,
      |       nvl(u.city_code,-1) city_code,
      |       nvl(u.region_code,-1) area_code,
      |       -1 as channel_code,
      |       u.company_id
      |     from dim.dim_user u
      |     where u.env='#env#' and u.create_time >= '#regisDt#' and u.create_time <= '#nextDtOfStartDt#'
      |     group by user_id,terminal_source,province_code,city_code,area_code,company_id
      |) b on a.user_id = b.user_id and a.company_id = b.company_id
      |	group by a.user_id,a.terminal_source,a.province_code,a.city_code,a.area_code,a.channel_code,a.company_id,a.event_name,a.dt
    """.stripMargin

  /**
   * Fills #source_table# in the event template above, which keeps rows whose event_name is neither
   * 13 nor 5 and joins them on user_id and company_id to users whose create_time falls between the
   * start day and the next day.
   */
  val source_table = "dwd.dwd_user_behavior_inc"
  val retention_table_name = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_USER_BEHAVIOR_RETENTION}"
  val ev_statis_table_name = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_USER_BEHAVIOR_EV_STATIS}"

  /**
   * Overwrites dataSetRequest.startDate partway through, so a caller reusing the request
   * afterwards sees the 30-day window start and not its own value.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    //1.得到用户站内行为事件数据集
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env

     // For each day DateUtil.dateRange yields between the requested dates, drops the event
     // statistics partition and re-adds it at the location SQLUtil generates for that day.
     DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(dt => {
      val startDt = DateUtil.getDateDayString(dt)

      val tempLocation = SQLUtil.genFullLocation(ev_statis_table_name, env, startDt)
      spark.sql(SQLUtil.getDropPartitionSQL(ev_statis_table_name, env, startDt))
      spark.sql(SQLUtil.getAddPartitionLocationSQL(ev_statis_table_name, env, startDt, tempLocation))
    })

    // Every append in the loop below goes to this end-date location, so its partition is
    // re-registered before any write.
    val data_dt = dataSetRequest.endDate
    val location = SQLUtil.genFullLocation(ev_statis_table_name, env, data_dt)
    spark.sql(SQLUtil.getDropPartitionSQL(ev_statis_table_name, env, data_dt))
    spark.sql(SQLUtil.getAddPartitionLocationSQL(ev_statis_table_name, env, data_dt, location))

      //重算截至endDate的最近30天
      dataSetRequest.startDate=DateUtil.getDaysBefore(DateUtil.getDateTime(dataSetRequest.endDate),29)

      // With an end date of day D the window starts at D-29, so start days run from D-29 up to D.
      DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(dt => {

      val startDt = DateUtil.getDateDayString(dt)
      // Upper bound for create_time in the registration filters, compared as strings against the
      // day after the start day.
      val nextDtOfStartDt = DateUtil.getDaysAfter(DateUtil.getDateTime(startDt),1)
      // Stays the same in every iteration: events are always read up to the end date, and it also
      // fills the last output column of each row.
      val endDt = DateUtil.getDateDayString(DateTime.parse(dataSetRequest.endDate))

      // The millisecond suffix keeps view names apart between iterations; createOrReplaceTempView
      // would replace a view if two names ever matched.
      val regisUserTempView = "regisUserTempView_" + System.currentTimeMillis()
      println("user_behavior_ev_statis_sql== "+user_behavior_ev_statis_sql.replaceAll("#source_table#", source_table)
        .replaceAll("#env#", env)
        .replaceAll("#startDt#", startDt)
        .replaceAll("#endDt#", endDt)
        .replaceAll("#regisDt#", startDt)
        .replaceAll("#nextDtOfStartDt#", nextDtOfStartDt))
      // The template maps null geography codes to -1, which lets the equality joins below match
      // those rows.
      spark.sql(user_behavior_ev_statis_sql.replaceAll("#source_table#", source_table)
        .replaceAll("#env#", env)
        .replaceAll("#startDt#", startDt)
        .replaceAll("#endDt#", endDt)
        .replaceAll("#regisDt#", startDt)
        .replaceAll("#nextDtOfStartDt#", nextDtOfStartDt))
        .createOrReplaceTempView(regisUserTempView)

      //retention_table:start当日的启动用户中日后还有启动的用户分布以及start当日启动用户分布,每天：启动日期在start_date~当前日期
      val dataTempSql =
        """
            |select c.user_id,c.terminal_source,c.province_code,c.city_code,c.area_code,c.channel_code,c.company_id,c.dt as start_date,c.event_name as start_event, d.dt as end_date,d.event_name as end_event from
            |(
            |   select tmp1.user_id,tmp1.terminal_source,tmp1.province_code,tmp1.city_code,tmp1.area_code,tmp1.channel_code,tmp1.company_id,tmp1.event_name,tmp1.dt
            |		from #regisUserTempView# as tmp1 where tmp1.dt='#startDt#'
            |) as c join
            |(
            |select tmp2.user_id,tmp2.terminal_source,tmp2.province_code,tmp2.city_code,tmp2.area_code,tmp2.channel_code,tmp2.company_id,tmp2.event_name,tmp2.dt from
            |		 #regisUserTempView# as tmp2 where tmp2.dt >= '#startDt#'
            |) as d
            |on c.user_id=d.user_id and c.terminal_source=d.terminal_source and c.province_code = d.province_code and c.city_code = d.city_code and c.area_code=d.area_code and c.company_id=d.company_id
            |and c.dt<=d.dt
          """.stripMargin

      val dataTempView = "dataTempView_" + System.currentTimeMillis()
      // Pairs each start-day row with every row of the same user, terminal_source, codes and
      // company dated on or after it. Because c.dt<=d.dt, a user with one start-day event and two
      // later ones yields three pairs, the start day included.
      spark.sql(dataTempSql.replaceAll("#regisUserTempView#", regisUserTempView)
        .replaceAll("#startDt#", startDt)).createOrReplaceTempView(dataTempView)

      val tempSql =
        """
            |select t.terminal_source,t.province_code,t.city_code,t.area_code,t.channel_code,t.company_id,t.start_date,-1 as start_event,t.end_date,-1 as end_event,count(distinct(t.user_id)) as return_visit_num from
            |#dataTempView# as t
            |group by t.terminal_source,t.province_code,t.city_code,t.area_code,t.channel_code,t.company_id,t.start_date,t.end_date
            |
            |union
            |
            |select t.terminal_source,t.province_code,t.city_code,t.area_code,t.channel_code,t.company_id,t.start_date,-1 as start_event,t.end_date,t.end_event,count(distinct(t.user_id)) as return_visit_num from
            |#dataTempView# as t
            |group by t.terminal_source,t.province_code,t.city_code,t.area_code,t.channel_code,t.company_id,t.start_date,t.end_date,t.end_event
          """.stripMargin
      val tempView = "tempView_" + System.currentTimeMillis()
      // The first branch counts distinct users per end_date with end_event -1, and the second
      // counts them per end_event. If users A and B return on one day with events x and y, this
      // gives -1 → 2, x → 1 and y → 1. UNION removes rows that are exactly the same.
      spark.sql(tempSql.replaceAll("#dataTempView#", dataTempView)).createOrReplaceTempView(tempView)

      val resultSql =
        """
            |select terminal_source,province_code,city_code,area_code,channel_code,company_id,start_date,start_event,end_date,end_event,return_visit_num,regis_user_num,'#endDt#' from(
            |select e.terminal_source,e.province_code,e.city_code,e.area_code,e.channel_code,e.company_id,e.start_date,e.start_event,e.end_date,e.end_event,e.return_visit_num,nvl(f.regis_user_num,0) as regis_user_num,'#endDt#'
            |from #tempView# e left join
            |(select user.company_id,
            |  		count(distinct (user.id)) as regis_user_num
            |       from dim.dim_user user
            |       where user.env='#env#' and user.create_time >= '#startDt#' and user.create_time <= '#nextDtOfStartDt#'
            |       group by user.company_id) f on e.company_id=f.company_id
            |) tmp where tmp.regis_user_num >0
          """.stripMargin

     // Left-joins each company's count of users registered on the start day, replaces a missing
     // count with 0, and keeps only rows above 0. The rows are then appended to the end-date
     // location through SQLUtil.
     SQLUtil.doAppendWriteDirectorySQLAtomic(location, resultSql.replaceAll("#env#", env).replaceAll("#tempView#", tempView)
        .replaceAll("#startDt#", startDt).replaceAll("#nextDtOfStartDt#", nextDtOfStartDt)
        .replaceAll("#endDt#", endDt) ,spark)

    })
    // Closed only after all window days have been appended.
    spark.close()
  }

  def main(args: Array[String]): Unit = {
    // EnvUtil.convert turns the command-line arguments into the request, which carries env,
    // startDate and endDate.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }


  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???
}
