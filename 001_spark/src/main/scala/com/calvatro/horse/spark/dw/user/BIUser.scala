/*
 * Builds the user dimension table for one environment. calcAndSave first loads base users from the
 * ODS user table into a temporary view, then joins that view with identity, membership level,
 * member type, union login and default address data. Each joined row has emoji removed from its
 * names and its mobile decrypted. The rows are deduplicated and written to the dimension table in
 * full, after which the temporary view is dropped. The temporary view must exist before the second
 * query runs and is named uniquely for each run.
 */
package com.calvatro.horse.spark.dw.user

import com.calvatro.horse.common.util.{AESUtils, StringFilterUtil}
import com.calvatro.horse.spark.common.{SQLUtil, _}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.UserJoinItem
import org.apache.commons.lang3.StringUtils
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{Dataset, Row}

object BIUser extends DataSetCalcTrait[UserJoinItem] {
  /**
   * Target table for the full overwrite, built from the DIM database and DIM_USER names.
   */
  val table = s"${DataBaseNameConstants.DIM}.${TableNameContants.DIM_USER}"

  /**
   * The env placeholder is replaced textually with the request's env before this runs.
   */
  val u_user_calc_sql =
     """
		  |SELECT
		  |a.id,
		  |a.username,
		  |a.password,
		  |a.create_time,
		  |a.company_id
		  |FROM
		  |ods.ods_ouser_u_user a
      |where a.env='#env#'
    """.stripMargin

  /**
   * Rows whose identity has no member level are dropped by the WHERE clause, so these left joins
   * act as inner joins for that table. A missing sex becomes 2. Age is the current year's first
   * four characters minus the birthday's. The address subquery keeps one row per user and company.
   * The union login join adds no columns but can repeat rows.
   */
  val bi_user_calc_sql=
     """select
		  |a.id,
		  |a.username,
		  |b.mobile,
		  |b.email,
		  |a.company_id,
		  |a.create_time,
		  |d.member_type as entity_type,
		  |c.member_type membership_level_type,
		  |c.id as membership_level_code,
		  |c.level_name as membership_level_name,
		  |d.member_type,d.member_type_name,b.nickname as nick_name,
		  |(CAST(substring(current_timestamp,0,4) AS INT) - CAST(substring(b.birthday, 0, 4) AS INT)) AS age,
		  |g.country_code,g.country_name,g.province_code,g.province_name,g.city_code,g.city_name,g.region_code,g.region_name,
		  |b.head_pic_url,ifnull(b.sex, 2) sex,b.identity_type_code as channel_code, b.update_time,b.u_employee_id,b.u_employee_bind_time,b.source_type,b.bound_store_id,b.is_available,b.is_deleted
		  |from #userTempView# a
		  |left join ods.ods_ouser_u_user_identity b on b.env = '#env#' and a.id = b.user_id
		  |left join ods.ods_ouser_uc_membership_level c on c.env='#env#' and b.env = '#env#' and b.company_id = c.company_id and  b.member_level_id = c.id
		  |left join ods.ods_ouser_uc_member_type d on d.env='#env#' and b.env = '#env#' and b.company_id = d.company_id  and b.member_type_id = d.id
		  |left join ods.ods_ouser_u_union_login e on e.env='#env#' and a.id = e.user_id  and e.oauth_source_system=2
		  |left join
		  |(select collect_set(country_code)[0] country_code,collect_set(country_name)[0] country_name,collect_set(province_code)[0] province_code,
		  |  collect_set(province_name)[0] province_name,collect_set(city_code)[0] city_code,collect_set(city_name)[0] city_name,
		  |  collect_set(region_code)[0] region_code,collect_set(region_name)[0] region_name,company_id,user_id
		  |  from ods.ods_ouser_uc_user_address where env='#env#' and is_default = 1
		  |  group by user_id,company_id) g on a.company_id = g.company_id and a.id = g.user_id
		  |where a.company_id is not null and b.member_level_id is not null
		  |""".stripMargin
  /**
   * Matches optional leading plus signs followed by digits, so "12345" passes and "12a" does not.
   */
  val regex = "\\+*[0-9]+"

  /**
    * 计算，取数据，处理，落地
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // The millisecond suffix keeps the view name unique when runs overlap.
    val userTempView = s"bi_user_temp_view_${System.currentTimeMillis()}"
    spark.sql(u_user_calc_sql.replaceAll("#env#", dataSetRequest.env)).createTempView(userTempView)
    val resultDF = spark.sql(bi_user_calc_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#userTempView#", userTempView))
    val resultSchema: StructType = resultDF.schema
    val resultRdd = resultDF.rdd.map(row => {
      val companyId = row.getAs[Long]("company_id")
      val mobile: String = row.getAs[String]("mobile")
      var username: String = row.getAs[String]("username")
      var nickname: String = row.getAs[String]("nick_name")
      if (username != null) {
        username = StringFilterUtil.replaceEmoji(username)
      }
      if (nickname != null) {
        nickname = StringFilterUtil.replaceEmoji(nickname)
      }

      // 手机号前4位为前缀，其余为密文
      var mobileDecrypt: String = ""
      // Mobiles of four characters or fewer, null mobiles and failed checks all give an empty
      // string rather than null.
      if (mobile != null && mobile.length > 4) {
        val mobileSubString = mobile.substring(4)
        val mobileDecryptTmp = AESUtils.decrypt(mobileSubString, "<AES_KEY>")
        if (StringUtils.isNotEmpty(mobileDecryptTmp) && mobileDecryptTmp.matches(regex)) {
          mobileDecrypt = mobileDecryptTmp
        }
      }

      val channelCode = row.getAs[Integer]("channel_code")
      val updateTime = row.getAs[String]("update_time")

      // The row keeps the query's 32-column order, so it must match resultSchema. Index 2 becomes
      // the decrypted mobile, index 12 the filtered nickname, and indexes 24 and 25 are channel
      // code and update time.
      Row(row.get(0),username,mobileDecrypt,row.get(3),companyId,row.get(5),row.get(6),row.get(7),row.get(8),row.get(9),row.get(10),
        row.get(11),nickname,row.get(13),row.get(14),row.get(15),row.get(16),row.get(17),row.get(18),row.get(19),row.get(20),row.get(21),row.get(22),row.get(23),channelCode,updateTime
        ,row.get(26),row.get(27),row.get(28),row.get(29),row.get(30),row.get(31))
    })

    // Removes rows that are identical in every column, such as copies made by the join fan-out.
    val dataFrame = spark.createDataFrame(resultRdd, resultSchema).dropDuplicates()
    // The view is dropped only after this write returns.
    SQLUtil.doInsertNewDirectoryDFAtomicFull(table, dataFrame, dataSetRequest.env, spark)
    // 删除临时视图
    SQLUtil.dropTempTable(spark, userTempView)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[UserJoinItem] = ???

  def main(args: Array[String]): Unit = {
    // Builds the request, including env, from the command-line arguments.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }


}
