/*
 * Runs four price calculations in a fixed order, all in one Spark session and for the request's
 * env, then closes the session.
 */
package com.calvatro.horse.spark.dr.price

import com.calvatro.horse.spark.common.SparkSessionBuilder

import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.common.EnvUtil
import org.apache.spark.sql.Dataset
import org.joda.time.DateTime

object BIPriceAnalysis extends DataSetCalcTrait[Object]{

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    //获取SparkSession
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env
    BIPriceDistributionDetail.calc(spark, env)
    BIPriceDistributionTotal.calc(spark,env)
    // Both this step and the elasticity total parse the request's startDate with DateTime.parse. A
    // malformed date throws here, after the first two calculations have already run.
    BIPriceSaleNumDetail.calc(spark,DateTime.parse(dataSetRequest.startDate),env)
    BIPriceElasticityTotal.calc(spark,DateTime.parse(dataSetRequest.startDate),env)
    spark.close()
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
