/*
 * Builds daily user-status counts from the dim.dim_user table. getUserRdd loads users created on
 * or before the run date and normalises their channel code and name through SysChannelUtil. It
 * returns rows with a schema, which the other two methods read by column name. calcUserResultRdd
 * turns each deduplicated user into a UserStatusModel with 1 in each threshold counter it meets,
 * then sums these per company and channel and per company. calcSevenDayUserRdd puts users
 * registered on one threshold day and order records into a temporary view and counts, per company,
 * those with no payment time, keying results as companyId_channelCode_terminalSource.
 */
package com.calvatro.horse.spark.dr.user

import java.util.Date

import com.calvatro.horse.spark.common.{DateUtil, IndicatorUtil, SysChannelUtil}
import com.calvatro.horse.spark.dr.model.UserStatusModel
import com.calvatro.horse.spark.dr.user.BIUserStatusDaily.UserLastOrder
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SparkSession}
import org.joda.time.DateTime

import scala.collection.mutable

object BIUserStatusPartUser {

  /**
   * SQL template whose #env# and #dt# placeholders getUserRdd fills in as text; register_time
   * keeps the first ten characters of create_time and is later compared as a string, and every row
   * starts with an empty channel_name and terminal_source -1.
   */
  val user_sql =
    """
      |select
      |company_id,
      |cast(id as string) as id,
      |cast(channel_code as string) as channel_code,
      |'' as channel_name, -1 as terminal_source,
      |substr(create_time,0,10) as register_time
      |from dim.dim_user
      |where env='#env#' and to_date(create_time)<='#dt#'
    """.stripMargin

  def getUserRdd(spark: SparkSession, env: String, dt: String, sysChannelMap: mutable.Map[String, SysChannelUtil.SysChannel]): RDD[Row] = {
    val schema = StructType(Array(
      StructField("company_id", LongType, true),
      StructField("id", StringType, true),
      StructField("channel_code", StringType, true),
      StructField("channel_name", StringType, true),
      StructField("terminal_source", IntegerType, true),
      StructField("register_time", StringType, true)
    ))
    // replaceAll substitutes every occurrence of each placeholder, inserting env and dt into the
    // SQL text as given.
    val userRdd = spark.sql(user_sql.replaceAll("#dt#", dt).replaceAll("#env#", env)).rdd
      .map(line => {
        val companyId = line.getAs[Long]("company_id")
        // A null channel_code becomes an empty string, so the SysChannelUtil calls below receive
        // "" rather than null from here.
        var channelCode: String = ""
        if(line.getAs[String]("channel_code") != null){
          channelCode = line.getAs[String]("channel_code")
        }
        // The code is remapped first and the name is then looked up with the remapped code, so
        // these two calls must stay in this order.
        channelCode = SysChannelUtil.getChannelCode(sysChannelMap, companyId, channelCode)
        val channelName = SysChannelUtil.getChannelName(sysChannelMap, companyId, channelCode)
        // Positions 0, 1, 4 and 5 are company_id, id, terminal_source and register_time from
        // user_sql, copied unchanged.
        Row(line(0), line(1), channelCode, channelName, line(4), line(5))
      })
    // A Row built with Row(...) carries no schema, so getAs by column name would fail on it;
    // passing the rows through createDataFrame with this schema gives rows that calcUserResultRdd
    // and calcSevenDayUserRdd can read by name.
    spark.createDataFrame(userRdd, schema).rdd
  }

  /**
   * Returns summed counters for two levels: company plus channel with terminal -1, and whole
   * company with channel "-1" and terminal -1; each threshold date is derived from day and the
   * per-company indicator value.
   */
  def calcUserResultRdd(userRdd: RDD[Row], indicatorDefinitionMap: mutable.Map[String, IndicatorUtil.IndicatorDefinition], day: DateTime):RDD[(String, UserStatusModel)] = {
    userRdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      var channelCode = line.getAs[String]("channel_code")
      val channelName = line.getAs[String]("channel_name")
      val terminalSource = line.getAs[Integer]("terminal_source")
      val registerTime = line.getAs[String]("register_time")
      // Key joins company, channel and terminal source with underscores, e.g. company 3, channel
      // "app", terminal -1 gives "3_app_-1".
      val key = companyId + "_" + channelCode + "_" + terminalSource
      val platformUserModel = new UserStatusModel(companyId, channelCode, channelName, terminalSource)

      // Each threshold is looked up per company and channel with a default (120 here) handed to
      // IndicatorUtil, and the result goes with day to DateUtil.getDaysBefore to give a date
      // string.
      var silenceUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getNewValue(indicatorDefinitionMap, companyId, "user", channelCode, "silence_user", 120))

      var loseUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "lose_user", 180))

      var rouseUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "rouse_user", 120))

      var redeemUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "redeem_user", 180))

      //用户注册安装日>=n天沉默注册用户数
      if (registerTime <= silenceUserStartTime) {
        // registerTime and the threshold are compared as strings, which orders them by date only
        // while both share the same zero-padded year-month-day layout; a user registered on the
        // threshold date itself counts.
        platformUserModel.setSilenceRegistUserNum(1L)
      }
      //用户注册安装日>=n天流失注册用户数
      if (registerTime <= loseUserStartTime) {
        platformUserModel.setLoseRegistUserNum(1L)
      }
      //用户注册安装日>=n天沉默召回注册用户数
      if (registerTime <= rouseUserStartTime) {
        platformUserModel.setRouseRegistUserNum(1L)
      }
      //用户注册安装日>=n天流失召回注册用户数
      if (registerTime <= redeemUserStartTime) {
        platformUserModel.setRedeemRegistUserNum(1L)
      }

      //平台或业务单元或渠道新增用户数
      val dateDayString = DateUtil.getDateDayString(day)
      if (registerTime == dateDayString) {
        // Equality, not a range: only users whose register_time equals the run day's string from
        // getDateDayString count as new.
        platformUserModel.setNewAddUserNum(1L)
      }

      //平台或业务单元或渠道总用户数
      platformUserModel.setTotalUserNum(1L)
      (key, platformUserModel)
    })

    //全渠道
    userRdd.map(row => {
      val companyId = row.getAs[Long]("company_id")
      // Keys by company, user id and terminal source, keeps one row per key and sets channel to
      // "-1" for an all-channel count.
      val key = companyId + "_" + row.getAs[String]("id") + "_" + row.getAs[Integer]("terminal_source")
      (key, row)
    }).reduceByKey((a, b) => {
      a
    }).map(row => {
      val line = row._2
      val companyId = line.getAs[Long]("company_id")
      var channelCode = "-1"
      var channelName = null
      val terminalSource = line.getAs[Integer]("terminal_source")
      val registerTime = line.getAs[String]("register_time")
      val key = companyId + "_" + channelCode + "_" + terminalSource
      val platformUserModel = new UserStatusModel(companyId, channelCode, channelName, terminalSource)

      var silenceUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getNewValue(indicatorDefinitionMap, companyId, "user", channelCode, "silence_user", 120))

      var loseUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "lose_user", 180))

      var rouseUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "rouse_user", 120))

      var redeemUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "redeem_user", 180))

      //用户注册安装日>=n天沉默注册用户数
      if (registerTime <= silenceUserStartTime) {
        platformUserModel.setSilenceRegistUserNum(1L)
      }
      //用户注册安装日>=n天流失注册用户数
      if (registerTime <= loseUserStartTime) {
        platformUserModel.setLoseRegistUserNum(1L)
      }
      //用户注册安装日>=n天沉默召回注册用户数
      if (registerTime <= rouseUserStartTime) {
        platformUserModel.setRouseRegistUserNum(1L)
      }
      //用户注册安装日>=n天流失召回注册用户数
      if (registerTime <= redeemUserStartTime) {
        platformUserModel.setRedeemRegistUserNum(1L)
      }

      //平台或业务单元或渠道新增用户数
      val dateDayString = DateUtil.getDateDayString(day)
      if (registerTime == dateDayString) {
        platformUserModel.setNewAddUserNum(1L)
      }

      //平台或业务单元或渠道总用户数
      platformUserModel.setTotalUserNum(1L)
      (key, platformUserModel)
    })

    //渠道
    val companyChannelRdd = userRdd.map(row => {
      val companyId = row.getAs[Long]("company_id")
      // Deduplicates so each user is counted once per company and channel even if dim_user holds
      // several rows for the id; reduceByKey keeps one of them with no guaranteed choice, and
      // register_time comes from that row.
      val key = companyId + "_" + row.getAs[String]("id") + "_" + row.getAs[String]("channel_code")
      (key, row)
    }).reduceByKey((a, b) => {
      a
    }).map(row => {
      val line = row._2
      val companyId = line.getAs[Long]("company_id")
      var channelCode = line.getAs[String]("channel_code")
      val channelName = line.getAs[String]("channel_name")
      // Terminal source is fixed at -1 so all terminals of a channel collapse into one key, e.g.
      // "3_app_-1".
      val terminalSource = -1
      val registerTime = line.getAs[String]("register_time")
      val key = companyId + "_" + channelCode + "_" + terminalSource
      val platformUserModel = new UserStatusModel(companyId, channelCode, channelName, terminalSource)

      // Thresholds at this level are looked up with the user's own channel code, so per-channel
      // indicator settings apply.
      var silenceUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getNewValue(indicatorDefinitionMap, companyId, "user", channelCode, "silence_user", 120))

      var loseUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "lose_user", 180))

      var rouseUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "rouse_user", 120))

      var redeemUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "redeem_user", 180))

      //用户注册安装日>=n天沉默注册用户数
      if (registerTime <= silenceUserStartTime) {
        // Each counter is set to 1 only when its test passes; the union and reduceByKey at the end
        // add them up.
        platformUserModel.setSilenceRegistUserNum(1L)
      }
      //用户注册安装日>=n天流失注册用户数
      if (registerTime <= loseUserStartTime) {
        platformUserModel.setLoseRegistUserNum(1L)
      }
      //用户注册安装日>=n天沉默召回注册用户数
      if (registerTime <= rouseUserStartTime) {
        platformUserModel.setRouseRegistUserNum(1L)
      }
      //用户注册安装日>=n天流失召回注册用户数
      if (registerTime <= redeemUserStartTime) {
        platformUserModel.setRedeemRegistUserNum(1L)
      }

      //平台或业务单元或渠道新增用户数
      val dateDayString = DateUtil.getDateDayString(day)
      if (registerTime == dateDayString) {
        platformUserModel.setNewAddUserNum(1L)
      }

      //平台或业务单元或渠道总用户数
      platformUserModel.setTotalUserNum(1L)
      (key, platformUserModel)
    })

    //业务单元
    val companyRdd = userRdd.map(row => {
      val companyId = row.getAs[Long]("company_id")
      // Keyed by company and user id only, so a user with rows in several channels counts once in
      // the company total.
      val key = companyId + "_" + row.getAs[String]("id")
      (key, row)
    }).reduceByKey((a, b) => {
      a
    }).map(row => {
      val line = row._2
      val companyId = line.getAs[Long]("company_id")
      // Channel "-1" is both part of the key and the code used for the indicator lookups, so
      // company-level thresholds are what IndicatorUtil gives for channel "-1".
      var channelCode = "-1"
      val channelName = null
      val terminalSource = -1
      val registerTime = line.getAs[String]("register_time")
      val key = companyId + "_" + channelCode + "_" + terminalSource
      val platformUserModel = new UserStatusModel(companyId, channelCode, channelName, terminalSource)

      var silenceUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getNewValue(indicatorDefinitionMap, companyId, "user", channelCode, "silence_user", 120))

      var loseUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "lose_user", 180))

      var rouseUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "rouse_user", 120))

      var redeemUserStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", channelCode, "redeem_user", 180))

      //用户注册安装日>=n天沉默注册用户数
      if (registerTime <= silenceUserStartTime) {
        platformUserModel.setSilenceRegistUserNum(1L)
      }
      //用户注册安装日>=n天流失注册用户数
      if (registerTime <= loseUserStartTime) {
        platformUserModel.setLoseRegistUserNum(1L)
      }
      //用户注册安装日>=n天沉默召回注册用户数
      if (registerTime <= rouseUserStartTime) {
        platformUserModel.setRouseRegistUserNum(1L)
      }
      //用户注册安装日>=n天流失召回注册用户数
      if (registerTime <= redeemUserStartTime) {
        platformUserModel.setRedeemRegistUserNum(1L)
      }

      //平台或业务单元或渠道新增用户数
      val dateDayString = DateUtil.getDateDayString(day)
      if (registerTime == dateDayString) {
        platformUserModel.setNewAddUserNum(1L)
      }

      //平台或业务单元或渠道总用户数
      platformUserModel.setTotalUserNum(1L)
      (key, platformUserModel)
    })

    // Keys of the two levels differ unless a real channel code is "-1"; reduceByKey adds the six
    // counters and keeps a's identifying fields. Example: three company-3 users in channel app,
    // two past the silence threshold, give silence count 2 and total 3 under "3_app_-1".
    companyChannelRdd.union(companyRdd).reduceByKey((a, b) => {
      new UserStatusModel(
        a.getCompanyId,
        a.getChannelCode,
        a.getChannelName,
        a.getTerminalSource,
        a.getSilenceRegistUserNum + b.getSilenceRegistUserNum,
        a.getLoseRegistUserNum + b.getLoseRegistUserNum,
        a.getRouseRegistUserNum + b.getRouseRegistUserNum,
        a.getRedeemRegistUserNum + b.getRedeemRegistUserNum,
        a.getNewAddUserNum + b.getNewAddUserNum,
        a.getTotalUserNum + b.getTotalUserNum
      )
    }).map(line => {
      // Key is rebuilt from the merged model's fields, giving the same string as the reduce key.
      val key = line._2.getCompanyId + "_" + line._2.getChannelCode + "_" + line._2.getTerminalSource
      (key, line._2)
    })
  }

  /**
   * Counts, per company, users registered exactly on the seven-day threshold date who have no
   * payment time among the order records; companies with no such user produce no row.
   */
  def calcSevenDayUserRdd(spark: SparkSession, userRdd: RDD[Row], sevenDayCreateOrderUserRdd: RDD[(String, UserLastOrder)], indicatorDefinitionMap: mutable.Map[String, IndicatorUtil.IndicatorDefinition], day: DateTime): RDD[(String, UserStatusModel)] = {

    val sevenDayRegisterUserRdd = userRdd.filter(line => {
      // The threshold is read per company with channel "b2b" and default 7, and the test is
      // equality, so only users registered on that one day pass.
      val sevenDayRegisterStartTime = DateUtil.getDaysBefore(new Date(day.getMillis),
        IndicatorUtil.getValue(indicatorDefinitionMap, line.getAs[Long]("company_id"), "user", "b2b", "register_seven_days", 7))
      line.getAs[String]("register_time") == sevenDayRegisterStartTime
    }).map(line => {
      val companyId = line.getAs[Long]("company_id")
      // id is converted to Long to match the order records; a non-numeric id throws
      // NumberFormatException and fails the task.
      val userId = line.getAs[String]("id").toLong
      val channelCode = line.getAs[String]("channel_code")
      val channelName = line.getAs[String]("channel_name")
      val terminalSource = line.getAs[Integer]("terminal_source")
      val registerTime = line.getAs[String]("register_time")
      // last_pay_order_time is null on registration rows, so they add nothing to the max in the
      // SQL.
      Row(companyId, userId, channelCode, channelName, terminalSource, registerTime, null)
    })

    // Both inputs use this one schema because DataFrame union matches columns by position.
    val schema = StructType(Array(
      StructField("company_id", LongType, true),
      StructField("user_id", LongType, true),
      StructField("channel_code", StringType, true),
      StructField("channel_name", StringType, true),
      StructField("terminal_source", IntegerType, true),
      StructField("register_time", StringType, true),
      StructField("last_pay_order_time", StringType, true)
    ))

    val df1 = spark.createDataFrame(sevenDayRegisterUserRdd, schema)

    val sevenDayCreateOrderUserRdd2 = sevenDayCreateOrderUserRdd.map(line => {
      val companyId = line._2.companyId
      val userId = line._2.userId
      val channelCode = line._2.channelCode
      val channelName = line._2.channelName
      val terminalSource = line._2.terminalSource
      val lastPayOrderTime = line._2.lastPayOrderTime
      // Order rows leave register_time null; their values must fit the schema types, e.g. userId a
      // Long, or the DataFrame fails when evaluated.
      Row(companyId, userId, channelCode, channelName, terminalSource, null, lastPayOrderTime)
    })

    val df2 = spark.createDataFrame(sevenDayCreateOrderUserRdd2, schema)

    // The millisecond suffix gives each call its own view name; createOrReplaceTempView would
    // overwrite a view with the same name.
    val dataTempView = "dataTempView" + System.currentTimeMillis()
    df1.union(df2).createOrReplaceTempView(dataTempView)

    // max ignores nulls, so last_pay_order_time stays null only for users whose every row lacks a
    // payment time. Example: user 5 with a registration row and a timed order row is dropped; user
    // 6 with only a registration row is counted.
    val resultCalcData =
      s"""
         |select
         |tmp.company_id,
         |'-1' as channel_code,
         |null as channel_name,
         |-1 as terminal_source,
         |count(distinct tmp.user_id) as sleep_user_num
         |from(
         |select
         |company_id,user_id,max(last_pay_order_time) as last_pay_order_time
         |from $dataTempView
         |group by company_id,user_id
         |) tmp where tmp.last_pay_order_time is null
         |group by company_id
         |""".stripMargin

    // channel '-1' and terminal -1 are SQL literals; the integer literal reads back as Integer and
    // the count as Long.
    spark.sql(resultCalcData).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val channelCode = line.getAs[String]("channel_code")
      val channelName = line.getAs[String]("channel_name")
      val terminalSource = line.getAs[Integer]("terminal_source")

      val sleepUserNum = line.getAs[Long]("sleep_user_num")

      // Same key format as the company level of calcUserResultRdd, e.g. "3_-1_-1".
      val key = companyId + "_" + channelCode + "_" + terminalSource
      (key, new UserStatusModel(companyId, channelCode, channelName, terminalSource, sleepUserNum))
    })
  }

}
