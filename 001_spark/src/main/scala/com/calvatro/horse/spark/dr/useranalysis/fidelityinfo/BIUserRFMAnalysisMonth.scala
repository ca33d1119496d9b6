/*
 * Segments one env's paying users into eight RFM groups for a month, then appends the number of
 * users in each group and company to the fidelity-info month table. calc reads the first RFM
 * config row and builds three temp views from ads.ads_user_daily: days since the last payment up
 * to dt, order count, and paid amount inside configured windows. It left-joins F and M onto R and
 * labels each user by comparing the actual values with the configured thresholds. It then counts
 * labels per company with reduceByKey. If the env has no config row, nothing is written.
 */
package com.calvatro.horse.spark.dr.useranalysis.fidelityinfo

import java.math.BigDecimal

import com.calvatro.horse.spark.common.{DateUtil, SQLUtil}
import com.calvatro.horse.spark.dr.model.UserFidelityInfoAnalysisModel
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime

/**
  * 会员RFM分层模型的月计算
  */
object BIUserRFMAnalysisMonth {

  //R 单位,天
  //F 单位,次
  //M 单位,元
  //startDt 根据配置的时间类型,来计算出开始时间
  //endDt 为 dt 当天的日期

  //定义读取rfm配置表的sql

  val rfm_config_sql:String =
    """
      |select recency_days,frequency,frequency_time_type,monetary,monetary_time_type,company_id from dim.dim_user_rfm_config where env='#env#'
    """.stripMargin

  //计算R的sql
  val r_sql:String =
    """
      |SELECT
      |  tmp.company_id, tmp.user_id, datediff('#endDt#',
      |  from_unixtime(unix_timestamp(max(tmp.last_pay_time),'yyyy-MM-dd HH:mm:ss.SSS'), 'yyyy-MM-dd')) AS real_recency_days
      |from
      |    (SELECT company_id,user_id,last_pay_time
      |    FROM ads.ads_user_daily
      |    WHERE env='#env#' AND dt<='#endDt#' AND last_pay_time is NOT null ORDER BY  last_pay_time desc) tmp
      |GROUP BY  tmp.company_id, tmp.user_id
    """.stripMargin

  //计算F的sql
  val f_sql:String =
    """
      |SELECT
      |       company_id, user_id,
      |       sum(ifnull(pay_order_num, 0)) AS pay_order_num
      |FROM ads.ads_user_daily
      |WHERE env='#env#' AND dt >= '#startDt#' AND dt<='#endDt#'
      |GROUP BY  company_id,user_id
    """.stripMargin

  //计算m的sql
  val m_sql:String =
    """
      |SELECT
      |  company_id,user_id,
      |  sum(ifnull(pay_order_amount,0)) AS pay_order_amount
      |FROM ads.ads_user_daily
      |WHERE env='#env#' AND dt >= '#startDt#' AND dt<='#endDt#'
      |GROUP BY  company_id, user_id
    """.stripMargin

  /**
    * 计算用户rfm模型分析
    *
    * @param spark
    */
  def calc(spark:SparkSession,env:String,month:String,dt:DateTime): Unit ={
    // The emptiness check below collects this result to the driver, so with no config row calc
    // returns before any temp view is made or anything is written.
    val rfmRDD=spark.sql(rfm_config_sql.replaceAll("#env#", env)).rdd
    //如果没有配置RFM模型 这里就取不到值
    if(rfmRDD.collect().take(1).length == 0){
      //没有配置模型
      return
    }
    val rfmConfig =  rfmRDD.collect().take(1).apply(0)
    //只获取第一个 ,默认只有一个周期
    val recency_days:Int = rfmConfig.apply(0).toString.toInt
    val frequency:Long = rfmConfig.apply(1).toString.toLong
    // The time types stay untyped and are matched against 1 to 5 below with ==.
    val frequency_time_type = rfmConfig.apply(2)
    // Monetary is parsed as BigDecimal so M tests use compareTo, under which 100 and 100.00
    // compare equal.
    val monetary = new BigDecimal(rfmConfig.apply(3).toString)
    val monetary_time_type = rfmConfig.apply(4)

    // startDt is shared by the F and M steps and changes only when a type matches 1 to 5: an
    // unmatched F type leaves it empty, and an unmatched M type keeps the F window.
    var startDt = ""
    // endDt is dt as a day string and is the upper bound for R, F and M.
    val endDt = DateUtil.getDateDayString(dt)

    //R
    val r_temp_view = "r_temp_view"+System.currentTimeMillis()
    // R ignores the configured window. It takes the newest last_pay_time per user over every
    // partition of the env up to dt and counts days to dt. Users who never paid have no R row and
    // are left out.
    spark.sql(r_sql.replaceAll("#env#",env).replaceAll("#endDt#",endDt))
      .createOrReplaceTempView(r_temp_view)

    //F
    val f_temp_view = "f_temp_view"+System.currentTimeMillis()
    // Types 1, 2, 3, 4 and 5 select a window starting 7, 30, 90, 180 or 361 days before dt.
    if (frequency_time_type == 1) {
      startDt = DateUtil.getDaysBefore(dt, 7)
    } else if (frequency_time_type == 2) {
      startDt = DateUtil.getDaysBefore(dt, 30)
    } else if (frequency_time_type == 3) {
      startDt = DateUtil.getDaysBefore(dt, 90)
    } else if (frequency_time_type == 4) {
      startDt = DateUtil.getDaysBefore(dt, 180)
    } else if (frequency_time_type == 5) {
      startDt = DateUtil.getDaysBefore(dt, 361)
    }
    // F sums pay_order_num per company and user over partitions from startDt through endDt; a user
    // with no rows in the window gets no F row.
    spark.sql(f_sql.replaceAll("#env#",env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt))
      .createOrReplaceTempView(f_temp_view)

    //M
    val m_temp_view = "m_temp_view"+System.currentTimeMillis()
    // Same day mapping as for F, driven by monetary_time_type.
    if (monetary_time_type == 1) {
      startDt = DateUtil.getDaysBefore(dt, 7)
    } else if (monetary_time_type == 2) {
      startDt = DateUtil.getDaysBefore(dt, 30)
    } else if (monetary_time_type == 3) {
      startDt = DateUtil.getDaysBefore(dt, 90)
    } else if (monetary_time_type == 4) {
      startDt = DateUtil.getDaysBefore(dt, 180)
    } else if (monetary_time_type == 5) {
      startDt = DateUtil.getDaysBefore(dt, 361)
    }
    // M sums pay_order_amount per company and user over the M window.
    spark.sql(m_sql.replaceAll("#env#",env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt))
      .createOrReplaceTempView(m_temp_view)
    //合并R F M
    val temp_sql = s"""
         |select
         |r.company_id,
         |r.user_id,
         |r.real_recency_days,
         |ifnull(f.pay_order_num, 0) pay_order_num,
         |ifnull(m.pay_order_amount, 0.00) pay_order_amount
         |from $r_temp_view r
         |left join $f_temp_view f on r.user_id = f.user_id and r.company_id = f.company_id
         |left join $m_temp_view m on r.user_id = m.user_id and r.company_id = m.company_id
          """.stripMargin

    // Each joined row is a user with at least one payment up to dt, and a missing F or M was
    // turned into 0 by the join.
    val rfmAnalysisRDD= spark.sql(temp_sql).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val real_recency_days = line.getAs[Integer]("real_recency_days")
      val pay_order_num = line.getAs[Long]("pay_order_num")
      val pay_order_amount:BigDecimal = line.getAs[BigDecimal]("pay_order_amount")

      // The eight branches are tried in order and together cover every combination, so each user
      // gets exactly one label; a larger real_recency_days means a longer time since the last
      // payment. On a tie the earlier branch wins, so R or F equal to its threshold counts as >=,
      // and M equal to monetary falls into the first four labels. Example: with thresholds R=30,
      // F=2, M=100, a user at 10 days, 3 orders and 50 paid fails the first six tests and takes
      // the seventh branch, with suffix (R<=30,F>=2,M<=100).
      val key = new StringBuilder

      //进行RFM模型分析 根据 真实R 真实F 真实M对比 配置中的 R F M 来确定 模型
      if (real_recency_days >= recency_days && pay_order_num >= frequency && pay_order_amount.compareTo(monetary)>=0) {
        key.append("重要保持会员")
        key.append("(").append("R>=").append(recency_days).append(",")
          .append("F>=").append(frequency).append(",").append("M>=").append(monetary).append(")")
      } else if (real_recency_days >= recency_days && pay_order_num <= frequency && pay_order_amount.compareTo(monetary)>=0) {
        key.append("重要挽留会员")
        key.append("(").append("R>=").append(recency_days).append(",")
          .append("F<=").append(frequency).append(",").append("M>=").append(monetary).append(")")
      } else if (real_recency_days <= recency_days && pay_order_num >= frequency && pay_order_amount.compareTo(monetary)>=0) {
        key.append("重要价值会员")
        key.append("(").append("R<=").append(recency_days).append(",")
          .append("F>=").append(frequency).append(",").append("M>=").append(monetary).append(")")
      } else if (real_recency_days <= recency_days && pay_order_num <= frequency && pay_order_amount.compareTo(monetary)>=0) {
        key.append("重要发展会员")
        key.append("(").append("R<=").append(recency_days).append(",")
          .append("F<=").append(frequency).append(",").append("M>=").append(monetary).append(")")
      } else if (real_recency_days >= recency_days && pay_order_num >= frequency && pay_order_amount.compareTo(monetary)<=0) {
        key.append("一般保持会员")
        key.append("(").append("R>=").append(recency_days).append(",")
          .append("F>=").append(frequency).append(",").append("M<=").append(monetary).append(")")
      } else if (real_recency_days >= recency_days && pay_order_num <= frequency && pay_order_amount.compareTo(monetary)<=0) {
        key.append("一般挽留会员")
        key.append("(").append("R>=").append(recency_days).append(",")
          .append("F<=").append(frequency).append(",").append("M<=").append(monetary).append(")")
      } else if (real_recency_days <= recency_days && pay_order_num >= frequency && pay_order_amount.compareTo(monetary)<=0) {
        key.append("一般价值会员")
        key.append("(").append("R<=").append(recency_days).append(",")
          .append("F>=").append(frequency).append(",").append("M<=").append(monetary).append(")")
      } else if (real_recency_days <= recency_days && pay_order_num <= frequency && pay_order_amount.compareTo(monetary)<=0) {
        key.append("一般发展会员")
        key.append("(").append("R<=").append(recency_days).append(",")
          .append("F<=").append(frequency).append(",").append("M<=").append(monetary).append(")")
      }
      (key.toString+"_"+companyId,1L)
    }).reduceByKey(_+_).map(line => {
      val keyCompanyId = line._1
      val num = line._2
      // Splitting on the underscore recovers label and companyId because the label and threshold
      // text contain no underscore.
      val splits = keyCompanyId.split("_")
      val key = splits.apply(0)
      val companyId = splits.apply(1).toLong
      // num is the count of users with that label in the company, and the flag is the constant
      // "1".
      val model = new UserFidelityInfoAnalysisModel(companyId,key,num,"1")
      model
    })

    if(rfmAnalysisRDD!=null){
      val resultDF = spark.sqlContext.createDataFrame(rfmAnalysisRDD,classOf[UserFidelityInfoAnalysisModel])
      // Columns are picked by name and the month is added as a string literal, giving companyId,
      // keyword, num, flag and month in that order.
      val resultConvertDF = resultDF.selectExpr("companyId","keyword","num","flag","'" + month + "'")
      // Rows are appended atomically to the env/month directory of
      // BIUserFidelityInfoAnalysisMonth's table.
      SQLUtil.doAppendWriteDirectoryDFAtomic(SQLUtil.genFullLocation(BIUserFidelityInfoAnalysisMonth.tableName,env,month),resultConvertDF,spark)
    }

  }
}
