/*
 * Reads membership levels from the ds.uc_membership_level_inc partition picked by the request's
 * start date. It returns them as a Dataset of MemberShipLevel.
 */
package com.calvatro.horse.spark.ds.user

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.MemberShipLevel
import org.apache.spark.sql.{Dataset, Encoders}

object MemberShipLevelDS extends DataSetLoaderTrait[MemberShipLevel]{
  /**
   * stripMargin removes the bar and leading spaces, which leaves newlines between clauses, and
   * Spark SQL treats those as whitespace.
   */
  val memberShipLevelDFSql =
    """select merchant_id,level_code,level_name,menbership_level_type,member_type
      |from ds.uc_membership_level
    """.stripMargin

  // the start date and closing quote are appended in loadDS
  val memberShipLevelIncSql =
    """select merchant_id,level_code,level_name,menbership_level_type
      |from ds.uc_membership_level_inc where dt='""".stripMargin

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[MemberShipLevel] = {
    val MemberShipLevelEncoder = Encoders.product[MemberShipLevel]
    val spark = SparkSessionBuilder.build
    // For a start date D the query ends in where dt='D', so dt is compared with D as a quoted
    // string literal.
    val memberShipLevelDF = spark.sql(memberShipLevelIncSql+dataSetRequest.getStartDate()+"'").as(MemberShipLevelEncoder)
    memberShipLevelDF
  }
}
