/*
 * Builds monthly per-company user-profile statistics with Spark SQL and writes them to one ADS
 * table. Six SQL templates carry '#env#' and sometimes '#startDt#'/'#endDt#' placeholders, which
 * are filled by string replacement. Six calc methods run those templates and map each result row
 * into a UserBaseInfoAnalysisModel tagged with a flag string. calcAndSave walks the requested
 * dates day by day and derives each day's month bounds. It then unions the six RDDs, turns them
 * into a DataFrame with the month appended, and inserts that through SQLUtil.
 */
package com.calvatro.horse.spark.dr.useranalysis.baseinfo

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dr.model.UserBaseInfoAnalysisModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, SparkSession}
import org.joda.time.{DateTime, Period}

object BIUserBaseInfoAnalysisMonth extends DataSetCalcTrait[Object] {
  /**
   * Target of every insert, built from the ADS database name and the monthly table name.
   */
  val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_USER_BASE_INFO_ANALYSIS_MONTH}"
  /**
   * Has no date placeholder, so it counts every user of the env, not just one month's. GROUP BY 2
   * groups on the second select expression, the sex label, so nulls and codes outside 0-2 merge
   * into a single '未知' row per company.
   */
  val register_user_sex_num_sql =
    s"""
      |select
      |	company_id,
      |    CASE sex
      |    WHEN 0 THEN '女'
      |    WHEN 1 THEN '男'
      |    WHEN 2 THEN '保密'
      |    WHEN NULL THEN '未知'
      |    ELSE '未知'
      |    END AS sex,
      |    count(1) as num
      |FROM dim.dim_user
      |WHERE env='#env#'
      |GROUP BY  company_id,2
    """.stripMargin

  /**
   * The left join keeps users with no daily rows, and ifnull turns their amount into 0, so each
   * group's sum is non-null. The daily table has no date filter, so a user's amount sums all of
   * that user's rows in the env.
   */
  val register_user_sex_amount_sql =
    s"""
      |select
      |	u.company_id,
      |    CASE u.sex
      |    WHEN 0 THEN '女'
      |    WHEN 1 THEN '男'
      |    WHEN 2 THEN '保密'
      |    WHEN NULL THEN '未知'
      |    ELSE '未知'
      |    END AS sex,
      |	sum(ifnull(bud.pay_order_amount,0)) as pay_order_amount
      |FROM dim.dim_user u
      |left join ads.ads_user_daily bud on bud.env='#env#' and u.company_id = bud.company_id and u.id = bud.user_id
      |where  u.env='#env#'
      |GROUP BY  u.company_id,2
    """.stripMargin

  /**
   * Age is the whole years since birthday. For example, a user born 19 years and 6 months ago is 19.
   * A null birthday gives a null age, which falls to '未填写'. Ages of 19 or
   * less, including negative values, go to '0-19'.
   */
  val register_user_age_num_sql =
    // Worked case: 29.9 years floors to 29 and lands in '20-29', while exactly 60 or more lands in
    // '60以上'.
    s"""
      |select tmp2.company_id, tmp2.age,count(1) as num from(
      |select
      |tmp.company_id,
      |case
      |when tmp.age<=19 then '0-19'
      |when tmp.age >= 20 and tmp.age<30 then '20-29'
      |when tmp.age >= 30 and tmp.age<40 then '30-39'
      |when tmp.age >= 40 and tmp.age<50 then '40-49'
      |when tmp.age >= 50 and tmp.age<60 then '50-59'
      |when tmp.age >= 60 then '60以上'
      |else '未填写' end as age
      |from
      |     (select company_id,floor(months_between(now(), birthday)/12) as age
      |      from dim.dim_user
      |      where env='#env#') tmp
      |) tmp2 group by tmp2.company_id, tmp2.age
    """.stripMargin

  /**
   * Bucketing runs per joined row before summing, so a user with several daily rows adds each
   * row's amount to that user's single age bucket.
   */
  val register_user_age_amount_sql =
    s"""
      |select
      |tmp2.company_id,
      |tmp2.age,
      |sum(tmp2.pay_order_amount) pay_order_amount
      |from(
      |select
      |tmp.company_id,
      |case
      |when tmp.age<=19 then '0-19'
      |when tmp.age >= 20 and tmp.age<30 then '20-29'
      |when tmp.age >= 30 and tmp.age<40 then '30-39'
      |when tmp.age >= 40 and tmp.age<50 then '40-49'
      |when tmp.age >= 50 and tmp.age<60 then '50-59'
      |when tmp.age >= 60 then '60以上'
      |else '未填写' end as age,
      |tmp.pay_order_amount
      |from(
      |select
      |u.company_id,
      |floor(months_between(now(), u.birthday)/12) as age,
      |ifnull(bud.pay_order_amount,0) as pay_order_amount
      |from dim.dim_user u
      |left join ads.ads_user_daily bud on bud.env='#env#' and u.company_id = bud.company_id and u.id = bud.user_id
      |where  u.env='#env#'
      |) tmp
      |) tmp2 group by tmp2.company_id, tmp2.age
    """.stripMargin

  /**
   * The dt bounds are inclusive, taken from the month passed in. Counts matching events, not
   * distinct users, and drops rows with no province code. Grouping on both code and name gives two
   * rows when one name appears under two codes.
   */
  val user_province_sql =
    s"""
      |select
      |company_id,province_code,province_name,count(1) as num
      |from dwd.dwd_user_behavior_inc
      |where env='#env#' and dt>='#startDt#' AND dt <= '#endDt#' and event_name in (5) and province_code is not null
      |group by company_id,province_code,province_name
    """.stripMargin

  /**
   * Same as the province query at city level, with rows lacking a city code dropped.
   */
  val user_city_sql =
    s"""
      |select
      |company_id,city_code,city_name,count(1) as num
      |from dwd.dwd_user_behavior_inc
      |where env='#env#' and dt>='#startDt#' AND dt <= '#endDt#' and event_name in (5) and city_code is not null
      |group by company_id,city_code,city_name
    """.stripMargin

  /**
   * startDt and endDt go unused because this template has no date placeholders. The count is read
   * as Any and stringified, so its numeric type need not be named. Rows are tagged flag "1".
   */
  def calcRegisterUserSexNum(spark: SparkSession, env: String, startDt: String, endDt: String) = {
    val registerUserSexRDD = spark.sql(register_user_sex_num_sql.replaceAll("#env#", env)).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val sex = line.getAs[String]("sex")
      val num = line.getAs[Any]("num").toString
      val model = new UserBaseInfoAnalysisModel(companyId, sex, num, "1")
      model
    })
    registerUserSexRDD
  }

  def calcRegisterUserSexAmount(spark: SparkSession, env: String, startDt: String, endDt: String) = {
    val registerUserSexAmountRDD = spark.sql(register_user_sex_amount_sql.replaceAll("#env#", env)).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val sex = line.getAs[String]("sex")
      // toString needs a non-null sum, which the ifnull in the SQL guarantees. Rows are tagged
      // flag "2".
      val pay_order_amount = line.getAs[java.math.BigDecimal]("pay_order_amount").toString
      val model = new UserBaseInfoAnalysisModel(companyId, sex, pay_order_amount, "2")
      model
    })
    registerUserSexAmountRDD
  }

  def calcRegisterUserAgeNum(spark: SparkSession, env: String, startDt: String, endDt: String) = {
    val registerUserAgeNumRDD = spark.sql(register_user_age_num_sql.replaceAll("#env#", env)).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val age = line.getAs[String]("age")
      val num = line.getAs[Any]("num").toString
      // The age bucket label becomes the keyword, tagged flag "5".
      val model = new UserBaseInfoAnalysisModel(companyId, age, num, "5")
      model
    })
    registerUserAgeNumRDD
  }

  def calcRegisterUserAgeAmount(spark: SparkSession, env: String, startDt: String, endDt: String) = {
    val registerUserAgeAmontRDD = spark.sql(register_user_age_amount_sql.replaceAll("#env#", env)).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val age = line.getAs[String]("age")
      val pay_order_amount = line.getAs[java.math.BigDecimal]("pay_order_amount").toString
      // Per-bucket amount, tagged flag "6".
      val model = new UserBaseInfoAnalysisModel(companyId, age, pay_order_amount, "6")
      model
    })
    registerUserAgeAmontRDD
  }

  def calcUserProvince(spark: SparkSession, env: String, startDt: String, endDt: String) = {
    // Only this query and the city query replace the date placeholders. replaceAll takes its first
    // argument as a regex, and '#' in it matches literally.
    val userProvinceRDD = spark.sql(user_province_sql.replaceAll("#env#", env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val provinceCode = line.getAs[String]("province_code")
      val provinceName = line.getAs[String]("province_name")
      val num = line.getAs[Any]("num").toString
      // The province name is stored as the keyword, tagged flag "9".
      val model = new UserBaseInfoAnalysisModel(companyId, provinceName, num, "9")
      model
    })
    userProvinceRDD
  }

  def calcUserCity(spark: SparkSession, env: String, startDt: String, endDt: String) = {
    val userCityRDD = spark.sql(user_city_sql.replaceAll("#env#", env).replaceAll("#startDt#",startDt).replaceAll("#endDt#",endDt)).rdd.map(line => {
      val companyId = line.getAs[Long]("company_id")
      val cityName = line.getAs[String]("city_name")
      val num = line.getAs[Any]("num").toString
      // The city name is stored as the keyword, tagged flag "10".
      val model = new UserBaseInfoAnalysisModel(companyId, cityName, num, "10")
      model
    })
    userCityRDD
  }

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env

    // Iterates once per day, not once per month. For example, a range with three days in one month
    // computes and inserts that month three times.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(dt => {
      val month = DateUtil.getMonthString(dt)
      val startDt = DateUtil.getFirstDayOfMonth(dt)
      val endDt = DateUtil.getEndDayOfMonth(dt)
      val registerUserSexNumRDD = calcRegisterUserSexNum(spark, env, startDt, endDt)
      val registerUserSexAmountRDD = calcRegisterUserSexAmount(spark, env, startDt, endDt)
      val registerUserAgeNumRDD = calcRegisterUserAgeNum(spark, env, startDt, endDt)
      val registerUserAgeAmontRDD = calcRegisterUserAgeAmount(spark, env, startDt, endDt)
      val userProvinceRDD = calcUserProvince(spark, env, startDt, endDt)
      val userCityRDD = calcUserCity(spark, env, startDt, endDt)
      // Union keeps duplicates and needs all six RDDs to share the model type.
      val resultRDD = registerUserSexNumRDD
        .union(registerUserSexAmountRDD)
        .union(registerUserAgeNumRDD)
        .union(registerUserAgeAmontRDD)
        .union(userProvinceRDD)
        .union(userCityRDD)
      // Bean reflection on the model class supplies the companyId, keyword, value and flag columns
      // selected next.
      val resultDF = spark.sqlContext.createDataFrame(resultRDD, classOf[UserBaseInfoAnalysisModel])
      // Fixes the column order and appends the month as a literal string column.
      val resultConvertDF = resultDF.selectExpr("companyId", "keyword", "value", "flag", s"'$month'")

      // Receives the env and the month alongside the DataFrame, one call per loop iteration.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultConvertDF, dataSetRequest.env, month, spark)

    })
    // Closed only after the loop, because every iteration reuses the same session.
    spark.close()
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    // Turns the raw arguments into the request whose env and start/end dates drive calcAndSave.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
