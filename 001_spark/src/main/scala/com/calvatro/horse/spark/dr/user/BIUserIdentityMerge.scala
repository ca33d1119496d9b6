/*
 * Runs UserIdGuidRelationship, UserInfoRelationship and BiUserChannel in that order with the same
 * request, and each calcAndSave returns before the next one starts. A Spark session is first built
 * under this object's simple name, but the returned session is not kept here.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.crm.{UserIdGuidRelationship, UserInfoRelationship}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset

object BIUserIdentityMerge extends DataSetCalcTrait[Object] {

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    SparkSessionBuilder.build(this.getClass.getSimpleName)
    UserIdGuidRelationship.calcAndSave(dataSetRequest)
    UserInfoRelationship.calcAndSave(dataSetRequest)
    BiUserChannel.calcAndSave(dataSetRequest)

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]) {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
