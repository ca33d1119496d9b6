/*
 * For each day in the request's range, runs a SQL query that matches face time-line records to
 * trade orders paid near them and counts the matches per face and user, then writes these
 * face-to-user records to HBase. The same rows are registered as a temporary view and ranked, so
 * each company/user key keeps only the face with the highest match count; those rows are written
 * to HBase as user-to-face records. Each day's view is dropped before the next day runs, and the
 * Spark session is closed once all days are done.
 */
package com.calvatro.horse.spark.dw.insight

import com.calvatro.horse.api.model.request.UserProfileEnumMapping
import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.hbase.InsightUserMergeHBaseStore
import com.calvatro.horse.spark.model.InsightUserMergeClass.{FaceIdUserIdInsightUserMerge, UserIdFaceIdInsightUserMerge}
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIInsightUserMerge extends DataSetCalcTrait[FaceIdUserIdInsightUserMerge] {
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // Matching window in seconds, read from local config with a default of "60" and pasted into
    // the SQL as text.
    val seconds = LocalConfigUtil.get("insight_user_between_order_seconds","60")

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    spark.sparkContext.broadcast()
    import spark.implicits._
    // Each day yielded by the range is processed on its own, with the query filtered to that day's
    // dt partition.
    DateUtil.dateRange(
      DateTime.parse(dataSetRequest.startDate),
      DateTime.parse(dataSetRequest.endDate),
      Period.days(1)
    ).foreach(dt => {
      val day = DateUtil.getDateDayString(dt)
      // The placeholders are replaced as plain text through replaceAll. The filter drops rows with
      // a null user_id or company_id, which the left join leaves for faces that had no matching
      // order.
      val dataset = spark.sql(bi_insight_user_merge_sql.replaceAll("#dt#", day).replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#seconds#",seconds))
        .filter(row => (null != row(1)) && (null != row(3) ))
      val faceId_userId_data = dataset.map(row => {
        val insight_face_id = row.getAs[String](0)
        val userId: Long = row.getAs[Long](1)
        val mobile: String = row.getAs[String](2)
        val companyId: Long = row.getAs[Long](3)
        val gender: String = if (row.getAs[String](4) == null) "" else row.getAs[String](4)
        val age_desc = row.getAs[String](5)
        // The key defaults to companyId_userId but switches to companyId_mobile when a mobile
        // exists, e.g. company 5, user 42, mobile "m" gives "5_m".
        var companyIdUserId: String = companyId + FIELD_DELIMITER + userId
        if(mobile != null && !mobile.isEmpty){
          companyIdUserId = companyId + FIELD_DELIMITER + mobile
        }

        //转换年龄层次
        var age_level:Integer = -1
        // The five mappings are checked in order and the first one containing age_desc wins;
        // age_level stays -1 if none matches.
        if(UserProfileEnumMapping.USER_AGE_LEVEL_BADY.value().contains(age_desc)){
          age_level = UserProfileEnumMapping.USER_AGE_LEVEL_BADY.key()
        }else if(UserProfileEnumMapping.USER_AGE_LEVEL_JUVENILE.value().contains(age_desc)){
          age_level = UserProfileEnumMapping.USER_AGE_LEVEL_JUVENILE.key()
        }else if(UserProfileEnumMapping.USER_AGE_LEVEL_YOUTH.value().contains(age_desc)){
          age_level = UserProfileEnumMapping.USER_AGE_LEVEL_YOUTH.key()
        }else if(UserProfileEnumMapping.USER_AGE_LEVEL_MIDDLE.value().contains(age_desc)){
          age_level = UserProfileEnumMapping.USER_AGE_LEVEL_MIDDLE.key()
        }else if(UserProfileEnumMapping.USER_AGE_LEVEL_AGEDNESS.value().contains(age_desc)){
          age_level = UserProfileEnumMapping.USER_AGE_LEVEL_AGEDNESS.key()
        }

        // The count is packed with the company id, so company 5 with 3 matches gives "5_3"; the
        // ranking query later splits this string back apart.
        val faceId_userId_count = row.getAs[Long](6)
        FaceIdUserIdInsightUserMerge(insight_face_id,
          companyIdUserId,
          mobile,
          gender.toDouble,
          age_level,
          companyId + FIELD_DELIMITER + faceId_userId_count)
      })
      //写到hbase
      InsightUserMergeHBaseStore.write_faceId_userId(faceId_userId_data.rdd)

      // The millisecond suffix gives each day's view its own name.
      val faceId_userId_tableName: String = s"faceId_userId_tableName_${System.currentTimeMillis()}"
      faceId_userId_data.createOrReplaceTempView(faceId_userId_tableName)

      // Within each companyId_userId, rows are ranked by the number after '_' in descending order,
      // and only rank 1 is kept, so "5_7" wins over "5_3". When counts tie, which row is kept is
      // not fixed.
      val userId_faceId_sql =
        s"""
            |select a.companyId_userId,a.insight_face_id,a.mobile,a.gender,a.age_level, a.companyId_faceId_userId_count from (
            |select *, row_number() over(partition by companyId_userId order by cast(split(companyId_faceId_userId_count, '_')[1] as bigint) desc) as num from #tempTable#
            |) as a where a.num =1
          """.stripMargin
      val userIdFaceIdData = spark.sql(userId_faceId_sql.replaceAll("#tempTable#", faceId_userId_tableName)).map(row => {
        val companyId_userId = row.getAs[String](0)
        val insight_face_id = row.getAs[String](1)
        val mobile: String = row.getAs[String](2)
        val gender = row.getAs[Double](3)
        val age_level = row.getAs[Integer](4)
        val companyId_faceId_userId_count = row(5).toString
        // The row key gets the env as a prefix, e.g. env "prod" with "5_42" gives "prod_5_42".
        UserIdFaceIdInsightUserMerge(dataSetRequest.env + FIELD_DELIMITER + companyId_userId,
          insight_face_id,
          mobile,
          gender,
          age_level,
          companyId_faceId_userId_count)
      })
      InsightUserMergeHBaseStore.write_userId_faceId(userIdFaceIdData.rdd)

      // Removes the day's temporary view once both HBase writes have been issued.
      spark.sql(s"""drop table ${faceId_userId_tableName}""")

    })
    spark.close()
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[FaceIdUserIdInsightUserMerge] = ???

  /**
   * Command-line entry point: EnvUtil turns the args into a request, which is then processed.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

  /**
   * Joins the parts of each key. The ranking query splits on a literal '_', so changing this value
   * means changing that query too.
   */
  val FIELD_DELIMITER="_"

  /**
   * Matches an order to a face when payment time sits inside the face's time-line interval widened
   * by #seconds# on each side. With 60: begin 1000, end 1030, payment 1010 gives -10 <= 60 and 20
   * >= -60, so it matches. Payment time is create_time for payment types 2 and 7, otherwise the
   * confirm date. The count is the number of matches per face and user.
   */
  val bi_insight_user_merge_sql =
    """SELECT gb.insight_face_id, gb.user_id, first(gb.mobile), first(gb.company_id),first(gb.gender), first(gb.age_desc), count(*) AS faceId_userId_count
      |from (SELECT a.insight_face_id, a.user_id, a.mobile, a.company_id, if(iu.gender == 'Male', '1.0', '0.0') AS gender, iu.age_desc
      |FROM (SELECT iutl.insight_face_id, boi.user_id, boi.mobile, boi.company_id FROM ods.ods_bi_insight_user_time_line_inc AS iutl
      |LEFT JOIN (SELECT tmp.user_id, u.mobile, tmp.company_id, if( tmp.order_payment_type IN (2,7), tmp.create_time, tmp.order_payment_confirm_date ) AS payment_time
      |FROM dwd.dwd_trade_order_inc tmp
      |left join dim.dim_user u on u.env='#env#' and tmp.company_id=u.company_id and tmp.user_id=u.id
      |WHERE tmp.env = '#env#' AND tmp.dt = '#dt#'
      | ) AS boi
      |ON ( iutl.begin_time - unix_timestamp(boi.payment_time) ) <= #seconds# AND ( iutl.end_time - unix_timestamp(boi.payment_time) ) >= -#seconds#
      |WHERE iutl.env = '#env#' AND iutl.dt = '#dt#' ) AS a
      |LEFT JOIN ods.ods_bi_insight_user AS iu ON a.insight_face_id = iu.insight_face_id WHERE iu.env = '#env#' )as gb GROUP BY gb.insight_face_id, gb.user_id
    """.stripMargin
}
