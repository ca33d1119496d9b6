/*
 * For each day in the request's date range, runs a SQL query that joins incremental users with
 * their membership level, member type, login nickname and merchant test flag for one env and day.
 * It then replaces each row's company_id with the company configured for its identity type, and
 * writes the rows into the dw table for that env and day. The identity-type mapping is read from
 * the request properties as a JSON array. calcAndSave drives all of this, and main only turns the
 * program arguments into a request.
 */
package com.calvatro.horse.spark.dw.user

import com.alibaba.fastjson.JSON
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.IdentityTypeCompany
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

object BIUserInc extends DataSetCalcTrait[Object]{

  /**
   * Template whose #env# and #dt# placeholders are filled in once per day. platform_id values
   * outside 1 to 5 become terminal_source 99, and is_test_merchant is 0 when no merchant row
   * matches. The select list yields 25 columns with company_id at index 6, and the Row rebuild
   * below relies on that order.
   */
  val bi_user_inc_sql =
    """select a.id,a.username,a.mobile,a.telephone,a.email,a.address,a.company_id,
              |case a.platform_id
              |when 1 then 3
              |when 2 then 4
              |when 3 then 1
              |when 4 then 2
              |when 5 then 5
              |else 99
              |end terminal_source,
              |a.create_time,b.entity_type,b.membership_level_type,
              |b.membership_level_code,a.merchant_id,c.level_code,c.level_name,
              |d.member_type,d.member_type_name,e.oauth_username as nick_name,
              |a.is_deleted as is_deleted,a.identity_type_code,a.merchant_name,a.merchant_flag,
              |a.parent_merchant_id,a.parent_merchant_name,
              |if(f.is_test_merchant is null,0,f.is_test_merchant) as is_test_merchant
              |from ds.u_user_inc a
              |left join ds.uc_user_membership_level b on a.id = b.entity_id and b.env='#env#'
              |and a.company_id = b.company_id and b.is_deleted=0
              |left join ds.uc_membership_level c on b.membership_level_code = c.level_code
              |and b.env='#env#' and c.env='#env#' and b.company_id = c.company_id and c.is_deleted=0
              |left join ds.uc_member_type d on c.member_type = d.member_type and c.env='#env#' and d.env='#env#'
              |and c.company_id = d.company_id and d.is_deleted=0
              |left join ds.u_union_login e on a.id = e.user_id and e.env= '#env#'
              |and e.is_deleted=0 and e.oauth_source_system=2
              |left join dw.bi_merchant f on a.merchant_id = f.id and f.env= '#env#'
              |where a.company_id is not null and a.env='#env#' and a.dt='#dt#'
              |""".stripMargin

  val table = DataBaseNameConstants.DW + "." + TableNameContants.BI_USER_INC

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build

    import scala.collection.JavaConversions._

    // Each day gets its own query, remapping and write, so one day's output does not depend on
    // another day.
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      val identityTypeKey = dataSetRequest.getKey("user_identity_type_company", dataSetRequest.env, -1L, -1L)
      var identityTypeJsonStr = dataSetRequest.properties.getProperty(identityTypeKey)
      if(identityTypeJsonStr != null) {
        // The regex matches a single backslash, and the replacement puts a double quote in its
        // place.
        identityTypeJsonStr = identityTypeJsonStr.replaceAll("\\\\","\\\"")
      }
      println("identityTypeJsonStr:" + identityTypeJsonStr)
      // The code guards against a null result before using it.
      val identityTypeCompanys = JSON.parseArray(identityTypeJsonStr, classOf[IdentityTypeCompany])

      // Keys are identity_type_code as text and values are company ids. If a code appears twice in
      // the JSON, the later entry overwrites the earlier one.
      var identityTypeMap = scala.collection.mutable.Map[String, String]()
      if(identityTypeCompanys != null) {
        for (identityTypeCompany <- identityTypeCompanys) {
          if(identityTypeCompany != null) {
            identityTypeMap.put(identityTypeCompany.getIdentity_type_code(), identityTypeCompany.getCompany_id())
          }
        }
      }

      val bi_user_calc_sql_new = bi_user_inc_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      println("sql:" + bi_user_calc_sql_new)
      val userDF = spark.sql(bi_user_calc_sql_new)
      val userSchema = userDF.schema
      // replace company_id with the one configured for the row's identity type, if any
      val userRdd = userDF.rdd.map(line => {
        var companyId = line.getAs[String]("company_id")
        val identityTypeCode = line.getAs[Int]("identity_type_code")
        // The Int code is turned into text to match the map keys, so code 3 looks up "3".
        val convertCompanuId = identityTypeMap.get(identityTypeCode + "")
        // When the lookup returns None, the row keeps its original company_id.
        if(convertCompanuId != None && convertCompanuId != null) {
          companyId = convertCompanuId.get
        }
        // Copies all 25 columns in their original order and swaps in only companyId at index 6.
        // Any change to the select list must be matched here.
        Row(line(0), line(1), line(2), line(3), line(4), line(5), companyId, line(7), line(8), line(9), line(10), line(11), line(12), line(13), line(14), line(15), line(16), line(17), line(18), line(19), line(20), line(21), line(22), line(23), line(24))
      })
      // Reuses the query's schema, so the replacement company id must have the same type as the
      // original column.
      val userResultDF = spark.createDataFrame(userRdd, userSchema)
      // Writes this day's result under the given env and dt.
      SQLUtil.doInsertNewDirectoryDFAtomic(table,userResultDF,dataSetRequest.env, dt,spark)
    }

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    // Builds the request, including env, dates and properties, from the command-line arguments.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
