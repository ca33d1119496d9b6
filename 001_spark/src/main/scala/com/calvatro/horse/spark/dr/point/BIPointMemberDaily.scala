/*
 * Builds a daily points summary per company and member level for each day from the request's start
 * date to its end date. For each day it runs two Spark SQL queries over
 * dwd.dwd_user_account_record_inc, after filling the #env# and #dt# placeholders. The first sums
 * cumulative, used and balance amounts from each user's latest record up to that day. The second
 * sums expired changes. Both result sets become keyed PointModel pairs, which are unioned, grouped
 * by key and merged with CombineUtil.sameClassCombine. The merged rows are then written to
 * result_table for that env and day.
 */
package com.calvatro.horse.spark.dr.point

import com.calvatro.horse.spark.common.{EnvUtil, SQLUtil, SparkSessionBuilder, _}
import com.calvatro.horse.spark.dw.DataSetCalcTrait

  import com.calvatro.horse.spark.dr.model.PointModel
  import com.calvatro.horse.spark.ds.DataSetRequest
  import org.apache.spark.rdd.RDD
  import org.apache.spark.sql.{Dataset, Row}
  import org.joda.time.{DateTime, Period}

object BIPointMemberDaily extends DataSetCalcTrait[Product] {

  val result_table = s"${DataBaseNameConstants.DWS}.${TableNameContants.DWS_USER_POINT_MEMBER_DAILY}"

  //累计积分
  val user_member_point_sql = """
      |select
      |company_id, member_level_name,
      |sum(tmp.cumulate_amount) as cumulate_amount,
      |sum(tmp.used_amount) used_amount,
      |sum(tmp.balance_amount) balance_amount,
      |null as expired_amount,
      |count(distinct tmp.user_id) as user_count,
      |'#dt#' as data_dt
      |from (
      |select
      | ua.company_id, ua.member_level_name,
      | ua.user_id, ua.cumulate_amount, ua.balance_amount, ua.used_amount,
      | rank() over (partition by ua.company_id,ua.user_id order by ua.create_time desc) rank
      |from dwd.dwd_user_account_record_inc ua
      |where ua.env = '#env#' and ua.dt <= '#dt#' and ua.type = 1 and ua.entity_type = 1
      |) tmp
      |where tmp.rank = 1
      |group by member_level_name, company_id
      |""".stripMargin

  /**
   * Sums change_amount over all records with process_type 46 up to dt, not only that day's. The
   * cumulative, used and balance columns are null, so convertPointModel leaves those fields unset
   * on these models.
   */
  val user_expired_points_sql =
    """
		   |select
		   |uaf.company_id,
		   |uaf.member_level_name AS member_level_name,
		   |null as cumulate_amount,
		   |null as used_amount,
		   |null as balance_amount,
		   |sum(change_amount) as expired_amount,
			 |count(distinct uaf.user_id) as user_count,
		   |'#dt#' as data_dt
		   |from dwd.dwd_user_account_record_inc uaf
		   |where uaf.env='#env#' and uaf.dt<='#dt#' and uaf.type = 1 and uaf.sub_type = 0 and uaf.entity_type = 1 and uaf.process_type = 46
		   |GROUP BY  member_level_name,company_id
		   |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {


    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName);
    DateTime.parse(dataSetRequest.startDate) match {
      case startDay =>
        // dateRange steps one day at a time, and each step writes its own dt partition
        // independently.
        DateUtil.dateRange(startDay,
          DateTime.parse(dataSetRequest.endDate),
          Period.days(1)) foreach (day => {
          //累计积分
          val dt = DateUtil.getDateDayString(day)
          // #dt# appears both as the data_dt literal and in the dt filter, so each day's query
          // covers all history up to and including that day.
          val rdd1 = spark.sql(user_member_point_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
            .map(convertPointModel)

          val rdd2 = spark.sql(user_expired_points_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
				    .map(convertPointModel)

          // 同一公司、会员等级的累计积分与过期积分合并为一条
          val unionRDD: RDD[PointModel] = rdd1.union(rdd2).groupByKey().map(CombineUtil.sameClassCombine).map(_._2)

          // The DataFrame schema is inferred from PointModel's bean getters, and selectExpr then
          // fixes the column order for the insert.
          val resultDF = spark.sqlContext.createDataFrame(unionRDD, classOf[PointModel])

          val resultConvertDF = resultDF.selectExpr("companyId", "memberLevelName", "cumulateAmount", "usedAmount", "balanceAmount", "expiredAmount",
            "userCount", "dataDt")

          SQLUtil.doInsertNewDirectoryDFAtomic(result_table, resultConvertDF, dataSetRequest.env, dt, spark)

        })
    }
    // The session is closed only after every day in the range has been written.
    spark.close()
  }

  /**
   * Copies each non-null column into a new PointModel and keys it by companyId concatenated with
   * memberLevelName. For example, company 12 and level "Gold" give the key "12Gold". Rows from
   * both queries with the same company and level therefore fall into one group for the merge.
   */
  def convertPointModel(r: Row): (String,PointModel) = {
    val companyId = r.getAs[Long]("company_id")
    val memberLevelName = r.getAs[String]("member_level_name")

    val cumulateAmount = r.getAs[java.math.BigDecimal]("cumulate_amount")
    val usedAmount = r.getAs[java.math.BigDecimal]("used_amount")
    val balanceAmount = r.getAs[java.math.BigDecimal]("balance_amount")
    val expiredAmount = r.getAs[java.math.BigDecimal]("expired_amount")

    val userCount = r.getAs[Long]("user_count")
    val dataDt = r.getAs[String]("data_dt")

    val model = new PointModel()
    if(companyId != null){
      model.setCompanyId(companyId);
    }
    if(memberLevelName != null){
      model.setMemberLevelName(memberLevelName)
    }
    if(cumulateAmount != null){
      model.setCumulateAmount(cumulateAmount)
    }
    if(usedAmount != null){
      model.setUsedAmount(usedAmount)
    }
    if(balanceAmount != null){
      model.setBalanceAmount(balanceAmount)
    }
    if(expiredAmount != null){
      model.setExpiredAmount(expiredAmount)
    }
    if(userCount != null){
      model.setUserCount(userCount)
    }
    if(dataDt != null){
      model.setDataDt(dataDt)
    }
    val key = companyId + memberLevelName

    (key,model)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    calcAndSave(EnvUtil.convert(args))
  }
}
