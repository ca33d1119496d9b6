/*
 * Loads the whole ds.uc_user_membership_level table as a Dataset of UserMemberShipLevel. The
 * request argument is not used.
 */
package com.calvatro.horse.spark.ds.user

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.UserMemberShipLevel
import org.apache.spark.sql.{Dataset, Encoders}

object UserMemberShipLevelDS extends DataSetLoaderTrait[UserMemberShipLevel]{
  /**
   * After stripMargin, the trailing newline and spaces following the table name are harmless to
   * the SQL parser.
   */
  val userMemberShipLevelDFSql =
    """select entity_id,membership_level_code,entity_type
      |from ds.uc_user_membership_level
    """.stripMargin

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[UserMemberShipLevel] = {
    val UserMemberShipLevelEncoder = Encoders.product[UserMemberShipLevel]
    val spark = SparkSessionBuilder.build
    // The selected column names must match UserMemberShipLevel's fields, because the product
    // encoder binds them by name.
    val userMemberShipLevelDF = spark.sql(userMemberShipLevelDFSql).as(UserMemberShipLevelEncoder)
    userMemberShipLevelDF
  }
}
