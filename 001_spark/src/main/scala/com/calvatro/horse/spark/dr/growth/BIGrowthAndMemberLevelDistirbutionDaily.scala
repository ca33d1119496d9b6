/*
 * For each day in the request's date range, this job builds one row per company and membership
 * level with growth balance totals, user counts, average growth, average days from registration to
 * level-up and average days between level-ups. Three SQL queries each fill only their own metrics
 * and leave the others null, and convertGrowthModel keys every row by company, level id and level
 * name. The keyed rows are unioned and grouped, passed through CombineUtil.sameClassCombine, and
 * registered as a temp view. That view is right-joined to the level dimension, and the result is
 * written to the result table under that day's dt.
 */
package com.calvatro.horse.spark.dr.growth

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dr.model.GrowthModel
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}
import org.joda.time.{DateTime, Period}

object BIGrowthAndMemberLevelDistirbutionDaily extends DataSetCalcTrait[Product] {

  /**
   * Both day-average queries read this table; the growth query reads account tables instead.
   */
  val mid_table = "dws.dws_user_level_change_daily"
  val result_table = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_GROWTH_MEMBER_LEVEL_DISTRIBUTION_DAILY

  //维度补全sql
  val completion_dim_sql =
    """
      |select uml.company_id as companyId, uml.growth_range as growthRangeStr,uml.id as memberLevelId,uml.level_name as memberLevelName,balanceGrowth,
      |    userCount, avgGrowth, registerLevelUpAvgDays, levelUpFromLastLevelAvgDays, '#dt#' as dataDt
      |from #resultTempView# a
      |right join (select id,level_name,growth_range,company_id from dim.dim_user_membership_level where env='#env#') uml
      |on uml.id =  a.memberLevelId and uml.company_id = a.companyId
      |""".stripMargin



  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env
    // Each day is handled on its own: it runs its own queries, gets its own view and does its own
    // insert for that dt.
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)
      // The current-millisecond suffix gives each day's loop its own view name, so one day's view
      // is not reused for the next.
      val resultTempView = "resultTempView" + System.currentTimeMillis()
      val rdd1 = getUserGrowthRDD(spark, env, dt)
      val rdd2 = getUserRegisterLevelUpAvgDays(spark, env, dt, mid_table)
      val rdd3 = getUserLevelUpFromLastLevelAvgDays(spark, env, dt, mid_table)
      // The union holds up to three models per key, one from each query, because each query's
      // GROUP BY matches the key's fields. groupByKey gathers them, sameClassCombine receives each
      // key with its models, and only the second element of its result is kept.
      val unionRDD = rdd1.union(rdd2).union(rdd3).groupByKey.map(CombineUtil.sameClassCombine).map(_._2)
      // The bean class sets the DataFrame's columns, so selectExpr then puts them in the order
      // completion_dim_sql and the target table expect.
      val resultDF = spark.sqlContext.createDataFrame(unionRDD, classOf[GrowthModel])
      //调整字段顺序
      val resultConvertDF = resultDF
        .selectExpr("companyId", "growthRangeStr", "memberLevelId", "memberLevelName", "balanceGrowth",
          "userCount","avgGrowth","registerLevelUpAvgDays", "levelUpFromLastLevelAvgDays", "dataDt")
      //临时表
      resultConvertDF.createOrReplaceTempView(resultTempView)
      // The right join keeps every level in the env's dimension for the company, so a level with
      // no data still gets a row with null metrics. dataDt stays filled because it is the literal
      // dt.
      val result = spark.sql(completion_dim_sql.replaceAll("#resultTempView#", resultTempView).replaceAll("#env#", env).replaceAll("#dt#", dt))
      SQLUtil.doInsertNewDirectoryDFAtomic(result_table, result, dataSetRequest.env, dt, spark)
    }
  }


  /**
    * 会员平均入会天数
    */
  private def getUserRegisterLevelUpAvgDays(spark: SparkSession, env: String, dt: String, mid_table:String):RDD[(String, GrowthModel)] = {

    // Only the dt partition is read. For example, two users whose update_dt falls 10 and 20 days
    // after register_dt give 30 / 2 = 15.00.
    val sql =
      s"""
         |select mt.company_id,
		     |       uml.growth_range,
         |       mt.member_level_id,
         |       mt.member_level_name,
         |       null as balance_growth,
         |       null as user_count,
         |       null  as avg_growth,
         |       round(sum(datediff(mt.update_dt,mt.register_dt)) / count(distinct mt.user_id) , 2) as register_level_up_avg_days,
         |       null as level_up_from_last_level_avg_days,
         |       '$dt' as data_dt
         |from $mid_table mt
		     |left join dim.dim_user_membership_level uml on uml.env='$env' and  mt.member_level_id = uml.id and mt.company_id = uml.company_id
         |where mt.env='$env' and mt.dt='$dt'
         |group by mt.company_id, mt.member_level_id, mt.member_level_name, uml.growth_range
         |
         |""".stripMargin

    spark.sql(sql).rdd.map(convertGrowthModel)

  }

  /**
    * 平均连续升级上一等级天数
    */
  private def getUserLevelUpFromLastLevelAvgDays(spark: SparkSession, env: String, dt: String, mid_table: String): RDD[(String, GrowthModel)] = {
    // Unlike the register query, this one averages over every partition up to dt where
    // is_change = 1.
    val sql =
      // Days are counted from before_update_dt to update_dt. For example, gaps of 5, 7 and 9 days
      // for three distinct users give 21 / 3 = 7.00.
      s"""
         |
         |SELECT mt.company_id,
		     |       uml.growth_range,
         |       mt.member_level_id,
         |       mt.member_level_name,
         |       null as balance_growth,
         |       null as user_count,
         |       null as avg_growth,
         |       null as register_level_up_avg_days,
         |       round(sum(datediff(mt.update_dt,mt.before_update_dt)) / count(distinct mt.user_id), 2) as level_up_from_last_level_avg_days,
         |       '$dt' as data_dt
         |FROM $mid_table mt
		     |left join dim.dim_user_membership_level uml on uml.env='$env' and  mt.member_level_id = uml.id and mt.company_id = uml.company_id
         |WHERE mt.env='$env' AND mt.dt<='$dt' AND mt.is_change = 1
         |GROUP BY  mt.company_id, mt.member_level_id, mt.member_level_name, uml.growth_range
         |
         |""".stripMargin

    spark.sql(sql).rdd.map(convertGrowthModel)
  }


  /**
    * 会员等级成长值,会员人数,平均成长值
    */
  private def  getUserGrowthRDD(spark: SparkSession, env: String, dt: String):RDD[(String, GrowthModel)] = {

    // rank() keeps, for each company and user, only the rows with the latest create_time; rows
    // tied on that time all survive. The #env# and #dt# placeholders are replaced only at
    // replacedSql, after this text is embedded in sql.
    val data_sql =
      """
        |select
        |tmp.company_id,tmp.member_level_name,tmp.user_id,tmp.balance_amount
        |from
        |(
        |select
        |       ua.company_id,
        |       ua.member_level_name,
        |       ua.balance_amount,
        |       ua.user_id,
        |       rank() over (partition by ua.company_id,ua.user_id order by ua.create_time desc) rank
        |from dwd.dwd_user_account_record_inc ua
        |where ua.env='#env#' and ua.dt<='#dt#' and ua.type = 2 and ua.sub_type = 1 and ua.entity_type = 1
        |
        |) tmp where tmp.rank = 1
        |""".stripMargin


    // The level comes from the latest record when one exists, otherwise from the account row, and
    // the level id is found by matching that name in the dimension. For example, balances of 100
    // and 50 for two users give 150 / 2 = 75.0000.
    val sql =
      s"""
         |select
         |       ua.company_id,
         |       uml.growth_range,
         |       uml.id as member_level_id,
         |       nvl(ua_inc.member_level_name, ua.member_level_name) as member_level_name,
         |       sum(nvl(ua_inc.balance_amount,ua.balance_amount)) as balance_growth,
         |       count(distinct ua.user_id) as user_count,
         |       round(sum(nvl(ua_inc.balance_amount,ua.balance_amount)) / count(distinct ua.user_id),4) as avg_growth,
         |       null as register_level_up_avg_days,
         |       null as level_up_from_last_level_avg_days,
         |       '$dt' as data_dt
         |
         |from dwd.dwd_user_account ua
         |left join ($data_sql) ua_inc on ua.env= '#env#' and ua.user_id = ua_inc.user_id and ua.company_id = ua_inc.company_id
         |left join dim.dim_user_membership_level uml on uml.env='$env' and uml.level_name = nvl(ua_inc.member_level_name, ua.member_level_name) and uml.company_id = ua.company_id
         |where ua.env= '#env#' and ua.type = 2
         |group by ua.company_id,uml.growth_range,uml.id,nvl(ua_inc.member_level_name, ua.member_level_name)
         |""".stripMargin

    val replacedSql = sql.replaceAll("#env#", env).replaceAll("#dt#", dt)

    // Writes the final SQL to standard output.
    println(replacedSql)

    spark.sql(replacedSql).rdd.map(convertGrowthModel)

  }

  /**
   * Every query names its columns with the same aliases, so one mapper serves all three.
   */
  def convertGrowthModel(r: Row): (String, GrowthModel) = {
    val companyId = r.getAs[Long]("company_id")
    val growthRangeStr = r.getAs[String]("growth_range")
    val memberLevelId = r.getAs[Long]("member_level_id")
    val memberLevelName = r.getAs[String]("member_level_name")
    val balanceGrowth = r.getAs[java.math.BigDecimal]("balance_growth")
    val userCount = r.getAs[Long]("user_count")
    val avgGrowth = r.getAs[java.math.BigDecimal]("avg_growth")
    val registerLevelUpAvgDays = r.getAs[Double]("register_level_up_avg_days")
    val levelUpFromLastLevelAvgDays = r.getAs[Double]("level_up_from_last_level_avg_days")
    val dataDt = r.getAs[String]("data_dt")
    val model = new GrowthModel
    model.setCompanyId(companyId)
    model.setGrowthRangeStr(growthRangeStr)
    model.setMemberLevelId(memberLevelId)
    model.setMemberLevelName(memberLevelName)
    model.setBalanceGrowth(balanceGrowth)
    model.setUserCount(userCount)
    model.setAvgGrowth(avgGrowth)
    model.setRegisterLevelUpAvgDays(registerLevelUpAvgDays)
    model.setLevelUpFromLastLevelAvgDays(levelUpFromLastLevelAvgDays)
    model.setDataDt(dataDt)

    // The key joins company id, level id and level name with underscores, for example 12_3_Gold,
    // and matches the three queries' group-by fields.
    val key = s"${companyId}_${memberLevelId}_${memberLevelName}"
    (key, model)

  }

  override def loadDS(dataSetRequest: DataSetRequest): org.apache.spark.sql.Dataset[Product] = ???

  /**
   * EnvUtil.convert turns the command-line arguments into the request that supplies env, startDate
   * and endDate.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
