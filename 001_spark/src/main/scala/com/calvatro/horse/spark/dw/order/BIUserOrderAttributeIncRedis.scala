/*
 * Loads each user's first paid order code into Redis, keyed by company, user, env and channel.
 * calcAndSave appends the request's SQL condition to the select, then walks the result partition
 * by partition on the executors, opening one Redis client per non-empty partition and issuing one
 * putIfNotExist per row.
 */
package com.calvatro.horse.spark.dw.order

import com.calvatro.horse.common.util.RedisUtil
import com.calvatro.horse.spark.common.{DataUtil, EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.{Dataset, Row}

object BIUserOrderAttributeIncRedis extends DataSetCalcTrait[Product] {

  val selectUserOrderAttributeSql =
    """ select user_id,first_order_code,first_order_time,company_id,channel_code
      | from dwd.dwd_trade_user_first_pay_order_inc
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // The request's condition becomes the entire WHERE clause, so it must be a valid predicate
    // over this table's columns.
    val selectSql = selectUserOrderAttributeSql + " where " + dataSetRequest.getSQLCondition

    val userOrderAttributeDS = spark.sql(selectSql)
    userOrderAttributeDS.rdd.foreachPartition(partition => {
      // Empty partitions are skipped so no Redis client is opened for them; the client is built
      // here, inside the partition, because this code runs on an executor.
      if (!partition.isEmpty) {
        val redisUtil: RedisUtil = DataUtil.getRedisUtil(dataSetRequest.getProperties)

        partition.foreach((record: Row) => {
          val companyId = record.getAs[Long]("company_id")
          val userId = record.getAs[Long]("user_id")
          val orderCode = record.getAs[String]("first_order_code")
          val channelCode = record.getAs[String]("channel_code")
          val newUserKey = DataUtil.genRedisNewUserKey(companyId, userId, dataSetRequest.env, channelCode)
          redisUtil.putIfNotExist(newUserKey, orderCode)
          // 只插入 不更新
        })
      }
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
