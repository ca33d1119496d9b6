/*
 * Computes user profile tags and writes them to the HBase user profile table. calcAndSave builds
 * six RDDs of partial UserBaseInfo records keyed by user: gender and age, life cycle, payment
 * type, all-channel payment type, terminal, and all-channel terminal. It unions them, groups them
 * by key and merges each group into one record for writing. main only turns the arguments into a
 * DataSetRequest and passes it on.
 */
package com.calvatro.horse.spark.crm

import com.calvatro.horse.common.util.ObjectMapper
import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.UserBaseInfo
import com.calvatro.horse.spark.hbase.{HBaseRDDStore, HBaseWriteRequest}
import com.calvatro.horse.store.hbasestore.HBaseRecord
import com.calvatro.horse.spark.common.GsonUtil._;

import org.apache.spark.rdd.RDD

/**
  * 用户画像用户标签计算
  */
object UserBaseInfoCalcMain {

  def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    println(s"env: ${dataSetRequest.env}, startDate: ${dataSetRequest.startDate}, endDate: ${dataSetRequest.endDate}")
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    //用户性别，年龄
    val userGenderAndAgeLevel = UserIdentityInfoCalc.calcUserGenderAndAgeLevel(dataSetRequest, spark)
    //用户生命周期
    val userLifeCycleRDD = UserIdentityInfoCalc.calcUserLifeCycle(dataSetRequest, spark)
    //用户支付方式
    val userPayTypeRDD = UserPreferCountCalc.calcUserPayType(dataSetRequest, spark)
    //用户全渠道支付方式
    val userAllPayTypeRDD = UserPreferCountCalc.calcUserAllPayType(dataSetRequest, spark)
    //用户常用端
    val userTerminalSourceRDD = UserPreferCountCalc.calcTerminalSource(dataSetRequest, spark)
    //用户全渠道常用端
    val userAllTerminalSourceRDD = UserPreferCountCalc.calcAllTerminalSource(dataSetRequest, spark)

    // union does not remove duplicates, so a user found by several calculations gets several
    // entries here, which groupByKey then gathers together.
    val userBaseInfoUnionRDD: RDD[(String, UserBaseInfo)] = userGenderAndAgeLevel.union(userLifeCycleRDD)
      .union(userPayTypeRDD).union(userAllPayTypeRDD).union(userTerminalSourceRDD).union(userAllTerminalSourceRDD)

    // 按用户合并各项标签：其余记录的字段值复制到第一条记录上
    val resultToHBaseRDD = userBaseInfoUnionRDD.groupByKey()
      .map((m: (String, Iterable[UserBaseInfo])) => {

        val rowKey: String = m._1
        val userBaseInfoList: List[UserBaseInfo] = m._2.toList
        // A groupByKey group always holds at least one value, so head cannot fail, but the order
        // of records inside a group is not fixed.
        val headUserBaseInfo: UserBaseInfo = userBaseInfoList.head
        val otherUserBaseInfos: List[UserBaseInfo] = userBaseInfoList.drop(1)
        otherUserBaseInfos.foreach((u: UserBaseInfo) => {
          ObjectMapper.copyFieldValue(u, headUserBaseInfo)
        })
        new HBaseRecord(rowKey, headUserBaseInfo)
      })
    val hBaseWriteRequest: HBaseWriteRequest = new HBaseWriteRequest(dataSetRequest.env, null, TableNameContants.USER_PROFILE)
    // The Spark session is attached to the request before HBaseRDDStore.write receives the merged
    // records.
    hBaseWriteRequest.setSparkSession(spark)
    HBaseRDDStore.write(hBaseWriteRequest, resultToHBaseRDD)
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
