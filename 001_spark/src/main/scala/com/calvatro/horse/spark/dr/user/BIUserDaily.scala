/*
 * Builds a per-user daily table of order, return, order-item and behaviour figures for each day in
 * the request's date range. For each day, four keyed UserModel RDDs are unioned, grouped and
 * merged per key, then turned into a DataFrame. That DataFrame is joined to dim.dim_user through a
 * temporary view to add profile fields, and the result is written for that env and day via
 * SQLUtil.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.common.TableNameContants._
import com.calvatro.horse.spark.dr.model.UserModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait

import org.apache.spark.sql.Dataset

import org.joda.time.{DateTime, Period}

object BIUserDaily extends DataSetCalcTrait[Product] {
  val tableName = DataBaseNameConstants.ADS + "." + ADS_USER_DAILY

  override def calcAndSave(dataSetRequest: DataSetRequest) = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Days are handled one after another; each day is computed and written before the next one
    // begins.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val env = dataSetRequest.env
      val newDataSetRequest = new DataSetRequest
      //设置数据库
      newDataSetRequest.setEnv(dataSetRequest.env)
      //设置日期
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // Only env and dt from the per-day request reach the part jobs, and each returns pairs keyed
      // by a String so the union below can be grouped per key.
      val orderRdd = BIUserPartOrder.calc(spark, newDataSetRequest.env, dt)
      val orderReturnRdd = BIUserPartOrderReturn.calc(spark, newDataSetRequest.env, dt)
      val orderItemRdd = BIUserPartOrderItem.calc(spark, newDataSetRequest.env, dt)
      val behaviorRdd = BIUserPartBehavior.calc(spark, newDataSetRequest.env, dt)

      // A key found in several parts, say both order and behavior, yields a two-element group that
      // sameClassCombine merges into one UserModel; the following map then drops the key.
      val resultRdd = orderRdd.union(orderReturnRdd).union(orderItemRdd).union(behaviorRdd)
        .groupByKey().map((source: (String, Iterable[UserModel])) => {
        // 合并同一用户的各部分结果
        val result = CombineUtil.sameClassCombine(source)
        result
      }).map((source: (String, UserModel)) => {
        source._2
      })

      val resultDF = spark.sqlContext.createDataFrame(resultRdd, classOf[UserModel])

      // The millisecond suffix gives each day its own view name, since createTempView throws if
      // that name is already registered in the session.
      val dataTempview = "bi_user_daily" + System.currentTimeMillis()

      val resultCovertDF = resultDF.selectExpr("companyId",
        "userId",
        "merchantId",
        "merchantName",
        "storeId",
        "storeName",
        "channelCode",
        "channelName",
        "terminalSource",
        "orderNum",
        "orderAmount",
        "saleOrderNum",
        "saleAmount",
        "saleMpNum",
        "purchaseTotalAmount",
        "pv",
        "uv",
        "lastPayTime",
        "orgFlag",
        "returnOrderNum",
        "returnOrderAmount",
        "returnReason",
        "returnType"
      )
      resultCovertDF.createTempView(dataTempview)
      // The inner join drops users with no dim_user row for this env. nick_name falls back from
      // nick_name to name to mobile, and the day is emitted as a literal column after orgFlag.
      val resultSql =
        s"""
            |select
            |a.companyId,a.userId,COALESCE(b.nick_name,b.name,b.mobile) as nick_name,b.head_pic_url,a.merchantId,a.merchantName,a.storeId,a.storeName,a.channelCode,a.channelName,a.terminalSource,
            |a.orderNum,a.orderAmount,a.saleOrderNum,a.saleAmount,a.saleMpNum,a.purchaseTotalAmount,
            |a.pv,a.uv,a.lastPayTime,a.orgFlag,'$dt',b.name as username, b.sex, b.age,a.returnOrderNum,a.returnOrderAmount,a.returnReason,a.returnType
            |from $dataTempview a
            |join dim.dim_user b on b.env = '$env' and a.companyId=b.company_id and a.userId=b.id
          """.stripMargin
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]) {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
