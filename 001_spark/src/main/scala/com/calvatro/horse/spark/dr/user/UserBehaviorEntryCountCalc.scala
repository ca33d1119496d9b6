/*
 * Runs two user calculations in a fixed order, UserEntryCount and then UserBehaviorCount, for an
 * environment read from the command line.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.EnvUtil
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset

object UserBehaviorEntryCountCalc extends DataSetCalcTrait[Object] {

  /**
    * 计算并写DataSet
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    // The calls run one after another, so an exception here means UserBehaviorCount never runs.
    UserEntryCount.calcAndSave(dataSetRequest)

    UserBehaviorCount.calcAndSave(dataSetRequest)

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
      val dataSetRequest = EnvUtil.convert(args)
      calcAndSave(dataSetRequest)
  }
}
