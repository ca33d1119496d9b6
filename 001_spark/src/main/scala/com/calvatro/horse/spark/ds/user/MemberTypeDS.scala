/*
 * Loads member type codes and names from the ds.uc_member_type_inc partition whose dt equals the
 * request's start date, typed as MemberType.
 */
package com.calvatro.horse.spark.ds.user

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.MemberType
import org.apache.spark.sql.{Dataset, Encoders}

object MemberTypeDS extends DataSetLoaderTrait[MemberType]{

  val memberTypeDFSql =
    "select member_type,member_type_name from ds.uc_member_type"

  /**
   * Ends with an open quote, so loadDS must append the date followed by the closing quote.
   */
  val memberTypeIncSql =
    "select member_type,member_type_name from ds.uc_member_type_inc where dt='"

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[MemberType] = {
    val MemberTypeEncoder = Encoders.product[MemberType]
    val spark = SparkSessionBuilder.build
    // The encoder binds member_type and member_type_name to MemberType fields by column name.
    spark.sql(memberTypeIncSql+dataSetRequest.startDate+"'").as(MemberTypeEncoder)
  }

}
