/*
 * Builds a daily aggregate table of user counts, page views and uv figures for each day in the
 * request's date range. For each day it unions four keyed UserDistinctModel RDDs and merges each
 * key's models into one with CombineUtil. It then writes the selected columns for that env and day
 * through SQLUtil, with no user-dimension join.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.common.TableNameContants._
import com.calvatro.horse.spark.dr.model.UserDistinctModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait

import org.apache.spark.sql.Dataset

import org.joda.time.{DateTime, Period}

object BIUserDistinctDaily  extends DataSetCalcTrait[Product] {
  val tableName = DataBaseNameConstants.ADS + "." + ADS_USER_DISTINCT_DAILY

  override def calcAndSave(dataSetRequest: DataSetRequest) = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Days are processed one after another, and each day is written before the next one is
    // computed.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest
      //设置数据库
      newDataSetRequest.setEnv(dataSetRequest.env)
      //设置日期
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // Only env and dt from the per-day request are passed to the part jobs.
      val orderRdd =  BIUserDistinctPartOrder.calc(spark, newDataSetRequest.env, dt)
      val repeatRdd = BIUserDistinctPartRepeat.calc(spark, newDataSetRequest.env, dt)
      val behaviorRdd = BIUserDistinctPartBehavior.calc(spark, newDataSetRequest.env, dt)
      val twoHopRdd = BIUserDistinctPartTwoHop.calc(spark, newDataSetRequest.env, dt)

      // Keys present in several parts produce multi-element groups; sameClassCombine folds each
      // group into one model, and map(_._2) drops the key.
      val resultRdd = orderRdd.union(repeatRdd).union(behaviorRdd).union(twoHopRdd)
        .groupByKey().map(source => {
        val result = CombineUtil.sameClassCombine(source)
        result
      }).map(_._2)

      val resultDF = spark.sqlContext.createDataFrame(resultRdd,classOf[UserDistinctModel])

      // This list fixes the column order of the written rows; the day appears as a quoted literal
      // column between orgFlag and newSaleUserNum.
      val resultCovertDF = resultDF.selectExpr("companyId",
        "merchantId",
        "merchantName",
        "storeId",
        "storeName",
        "channelCode",
        "channelName",
        "terminalSource",
        "orderUserNum",
        "saleUserNum",
        "repeatUserNum",
        "pv",
        "uv",
        "cartUv",
        "directAccessUv",
        "categoryUv",
        "searchUv",
        "detailPv",
        "detailUv",
        "searchOrderUv",
        "categoryOrderUv",
        "twoHopNumPv",
        "twoHopNumUv",
        "saleOrderUv",
        "orgFlag",
        s"'${dt}'",
        "newSaleUserNum",
        "newSaleUserSaleAmount"
      )
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultCovertDF, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]) {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
