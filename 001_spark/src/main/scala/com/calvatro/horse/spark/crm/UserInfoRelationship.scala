/*
 * Reads one environment's user rows from the dim_user table through Spark SQL and turns each into
 * a keyed user relation record, which is handed to an HBase store for writing. Two chained map
 * passes do the work. The first normalises a raw row into a generic Row: it maps level and
 * member-type names to numeric keys, replaces null text with empty strings and builds an area
 * search string. The second reads that Row back by position and builds the record with its row
 * key.
 */
package com.calvatro.horse.spark.crm

import com.calvatro.horse.api.model.request.UserProfileEnumMapping
import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.hbase.UserIdUserInfoHBaseStore
import com.calvatro.horse.spark.model.UserIdUserInfoClass
import org.apache.spark.sql.{Dataset, Row}

object UserInfoRelationship extends DataSetCalcTrait[Object] {

  /**
   * The #env# placeholder is replaced before the query runs, and the column order fixes the
   * positional indexes read in the map below.
   */
  val userRelationSql =
    """
      |select
      |id,
      |mobile,
      |email,
      |membership_level_name,
      |member_type_name,
      |city_name,
      |age,
      |company_id,
      |province_name,
      |region_name,
      |sex
      |from dim.dim_user
      |where env = '#env#'
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Every occurrence of #env# becomes the request's env, so only that environment's rows are
    // selected.
    val userRelationCalcSql = userRelationSql.replaceAll("#env#", dataSetRequest.env)
    val userRelationRdd = spark.sql(userRelationCalcSql).rdd
    val userIdUserInfoRelation = userRelationRdd.map(row => {
      val userId = row.getAs[Long](0)
      val mobile = row.getAs[String](1)
      var email = ""
      if (row.getAs[String](2) != null){
        email = row.getAs[String](2)
      }

      // The level stays 0 when the name is null, while a non-null name matching none of the listed
      // values falls back to the register key.
      var user_level = 0
      if (row.getAs[String](3) != null){
        val level_name = row.getAs[String](3)
        if(UserProfileEnumMapping.USER_LEVEL_REGISTER.value.equals(level_name)){
          user_level = UserProfileEnumMapping.USER_LEVEL_REGISTER.key
        }else if(UserProfileEnumMapping.USER_LEVEL_COPPER.value.equals(level_name)){
          user_level = UserProfileEnumMapping.USER_LEVEL_COPPER.key
        }else if(UserProfileEnumMapping.USER_LEVEL_SLIVER.value.equals(level_name)){
          user_level = UserProfileEnumMapping.USER_LEVEL_SLIVER.key
        }else if(UserProfileEnumMapping.USER_LEVEL_GOLD.value.equals(level_name)){
          user_level = UserProfileEnumMapping.USER_LEVEL_GOLD.key
        }else if(UserProfileEnumMapping.USER_LEVEL_DIAMOND.value.equals(level_name)){
          user_level = UserProfileEnumMapping.USER_LEVEL_DIAMOND.key
        }else if(UserProfileEnumMapping.USER_LEVEL_CROWN.value.equals(level_name)){
          user_level = UserProfileEnumMapping.USER_LEVEL_CROWN.key
        }else if(UserProfileEnumMapping.USER_LEVEL_EXTREME.value.equals(level_name)){
          user_level = UserProfileEnumMapping.USER_LEVEL_EXTREME.key
        }else{
          user_level = UserProfileEnumMapping.USER_LEVEL_REGISTER.key
        }
      }

      // As with level, a null name gives 0 and an unrecognised non-null name gives the
      // common-member key.
      var user_type = 0
      if (row.getAs[String](4) != null){
        val member_type_name = row.getAs[String](4)
        if (UserProfileEnumMapping.USER_TYPE_COMMON_MEMBER.value.equals(member_type_name)){
          user_type = UserProfileEnumMapping.USER_TYPE_COMMON_MEMBER.key
        }else if (UserProfileEnumMapping.USER_TYPE_INNER_MEMBER.value.equals(member_type_name)){
          user_type = UserProfileEnumMapping.USER_TYPE_INNER_MEMBER.key
        }else if (UserProfileEnumMapping.USER_TYPE_ENTERPRISE_MEMBER.value.equals(member_type_name)){
          user_type = UserProfileEnumMapping.USER_TYPE_ENTERPRISE_MEMBER.key
        }else if (UserProfileEnumMapping.USER_TYPE_CHANNEL_MEMBER.value.equals(member_type_name)){
          user_type = UserProfileEnumMapping.USER_TYPE_CHANNEL_MEMBER.key
        }else{
          user_type = UserProfileEnumMapping.USER_TYPE_COMMON_MEMBER.key
        }
      }

      var city = ""
      if (row.getAs[String](5) != null){
        city = row.getAs[String](5)
      }
      // Age is read as Int and widened, because the second pass reads position 6 as Long.
      val age = row.getAs[Int](6).toLong
      val companyId = row.getAs[Long](7)

      var province = ""
      if (row.getAs[String](8) != null){
        province = row.getAs[String](8)
      }

      var region = ""
      if (row.getAs[String](9) != null){
        region = row.getAs[String](9)
      }

      // Empty parts still get their separators, so province "A", city "B" and a null region give
      // "A B " with a trailing space.
      val areaNameSearch = province + " " + city + " " + region

      // The field order here must match the positions read in the next map. Sex is passed through
      // untyped and later read as a boxed Integer, so a null value survives.
      Row(userId, mobile, email, user_level, user_type, city, age, companyId, province, areaNameSearch, row.getAs[Any](10))
    }).map(row => {
      val user_id = row.getAs[Long](0)
      val mobile = row.getAs[String](1)
      val email = row.getAs[String](2)
      val user_level = row.getAs[Int](3)
      val user_type = row.getAs[Int](4)
      val city = row.getAs[String](5)
      val age = row.getAs[Long](6)
      val company_id = row.getAs[Long](7)
      val province = row.getAs[String](8)
      val area_name_search = row.getAs[String](9)
      val sex = row.getAs[java.lang.Integer](10)
      // the row key uses the mobile number when present, else the user id
      var rowKey = dataSetRequest.env + "_" + company_id + "_" + user_id
      if (mobile != null && !mobile.isEmpty) {
        rowKey = dataSetRequest.env + "_" + company_id + "_" + mobile
      }
      UserIdUserInfoClass.UserIdUserInfoRelation(rowKey, user_id, mobile, email, user_level, user_type, city, age, company_id, province, area_name_search, sex)
    })

    UserIdUserInfoHBaseStore.write_userid_userinfo_relation(userIdUserInfoRelation)
  }
  def main(args: Array[String]): Unit = {
    // The command-line arguments are turned into the request whose env drives both the query
    // filter and the row-key prefix.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
  override def loadDS(dataSetRequest: DataSetRequest) : Dataset[Object] = ???
}
