/*
 * Moves user records between Spark RDDs and the HBase table "user_profile", always in column
 * family "f". Writers save typed case-class RDDs through the nerdammer connector, and the import
 * inside each method supplies the field mappings the connector needs. Readers either use the
 * connector's typed table scan or read generic records through HBaseRDDStore and map them onto
 * UserIdUserInfoPO beans. main runs one local read from a fixed start row.
 */
package com.calvatro.horse.spark.hbase

import com.calvatro.horse.api.model.original.UserIdUserInfoPO
import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.model.UserProfile.UserTrade
import com.calvatro.horse.store.hbasestore.HBaseRecord
import it.nerdammer.spark.hbase._
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession

object UserIdUserInfoHBaseStore {

  val defaultColumnFamily = "f"

  val defaultColumnFamilyBytes = defaultColumnFamily.getBytes()

  val tableName = "user_profile"

  def write_userid_guid_relation(rdd: RDD[com.calvatro.horse.spark.model.UserIdUserInfoClass.UserIdGuIdRelation]): Unit = {
    import com.calvatro.horse.spark.model.UserIdUserInfoClass._
    rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
  }

  def writeUserChannel(rdd: RDD[com.calvatro.horse.spark.model.UserIdChannelClass.UserChannel]): Unit = {
    import com.calvatro.horse.spark.model.UserIdChannelClass._
    rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
  }

  def read_userid_guid_relation1(spark: SparkSession): RDD[com.calvatro.horse.spark.model.UserIdUserInfoClass.UserIdGuIdRelation] = {
    import com.calvatro.horse.spark.model.UserIdUserInfoClass._
    // Scans the table in family "f" and builds each row with the reader that the preceding import
    // brings into scope.
    val hBaseRDD = spark.sparkContext.hbaseTable[UserIdGuIdRelation](tableName).inColumnFamily(defaultColumnFamily)
    hBaseRDD
  }

  def read_userid_guid_relation(hBaseReadRequest: HBaseReadRequest): RDD[UserIdUserInfoPO] = {

    val hBaseRecords: RDD[HBaseRecord] = HBaseRDDStore.read(hBaseReadRequest)

    val value: RDD[UserIdUserInfoPO] = hBaseRecords.map(hBaseRecord => {
      var userIdUserInfoPO: UserIdUserInfoPO = new UserIdUserInfoPO
      try {
        // If the bean conversion throws IllegalArgumentException, the empty bean is kept, so a bad
        // row still yields an object that carries only its id.
        userIdUserInfoPO = hBaseRecord.toJavaBean(userIdUserInfoPO.getClass)
      } catch {
        case e: IllegalArgumentException =>
      }
      // The id is set after the conversion, so the row key overwrites any id that came from the
      // columns.
      userIdUserInfoPO.setId(hBaseRecord.getKey)
      userIdUserInfoPO
    })

    value
  }

  def write_userid_userinfo_relation(rdd: RDD[com.calvatro.horse.spark.model.UserIdUserInfoClass.UserIdUserInfoRelation]): Unit = {
    import com.calvatro.horse.spark.model.UserIdUserInfoClass._
    rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
  }

  def read_userid_userinfo_relation(spark: SparkSession): RDD[com.calvatro.horse.spark.model.UserIdUserInfoClass.UserIdUserInfoRelation] = {
    import com.calvatro.horse.spark.model.UserIdUserInfoClass._
    val hBaseRDD = spark.sparkContext.hbaseTable[UserIdUserInfoRelation](tableName).inColumnFamily(defaultColumnFamily)
    hBaseRDD
  }

  def write_user_trade(rdd: RDD[UserTrade]): Unit = {
    import com.calvatro.horse.spark.model.UserProfile._
    rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
  }

  def main(args: Array[String]): Unit = {
    // The property is set before the session is built, so it is already in place when Hadoop
    // client code reads it.
    System.setProperty("HADOOP_USER_NAME", "mapred")

    val sparkConf: SparkConf = new SparkConf
    sparkConf.set("spark.master", "local[2]")
    sparkConf.set("spark.hbase.host", LocalConfigUtil.get("spark.hbase.host"))
    // 构建sparkSession
    val spark: SparkSession = SparkSessionBuilder.build(sparkConf)

    val hbaseReadRequest = new HBaseReadRequest("prod_branch", 76L, tableName)
    hbaseReadRequest.setSparkSession(spark)
    hbaseReadRequest.setStartRow("1651062500007981")
    val userIdGuidRdd = read_userid_guid_relation(hbaseReadRequest)
    // collect pulls every row from the start row onward to the driver, and the result is then
    // thrown away.
    userIdGuidRdd.collect()
  }
}
