/*
 * Stores and loads GUID relation records in the HBase table gu_user_info, column family f, through
 * the spark-hbase connector's implicit RDD conversions. Both writers save into the same table and
 * family, so their rows share one row-key space. Readers either scan a row range into case classes
 * or convert generic records into GuidUserInfoPO beans.
 */
package com.calvatro.horse.spark.hbase

import com.calvatro.horse.api.model.original.GuidUserInfoPO
import com.calvatro.horse.spark.model.GuUserInfoClass.{GuIdUserIdRelation, GuIdUserInfoRelation}
import org.apache.spark.rdd.RDD

object GuUserInfoHBaseStore {

  import it.nerdammer.spark.hbase._
  import com.calvatro.horse.spark.model.GuUserInfoClass._

  val defaultColumnFamily = "f"
  val defaultColumnFamilyBytes = defaultColumnFamily.getBytes
  val tableName = "gu_user_info"

  def write_guid_userid_relation(rdd: RDD[GuIdUserIdRelation]): Unit = {
    rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
  }

  def read_guid_userid_relation(hBaseReadRequest: HBaseReadRequest): RDD[GuIdUserIdRelation] = {
    var spark = hBaseReadRequest.getSparkSession()
    // The scan covers rows from the request's start row up to, but not including, its stop row.
    spark.sparkContext.hbaseTable[GuIdUserIdRelation](tableName).inColumnFamily(defaultColumnFamily).withStartRow(hBaseReadRequest.getStartRow()).withStopRow(hBaseReadRequest.getStopRow())

  }

  def write_guid_userinfo_relation(rdd: RDD[GuIdUserInfoRelation]): Unit = {
    rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
  }

  def read_guid_userinfo_relation(hBaseReadRequest: HBaseReadRequest): RDD[GuidUserInfoPO] = {
    val hBaseRecords = HBaseRDDStore.read(hBaseReadRequest)
    hBaseRecords.map(hBaseRecord => {
      var guidUserInfo = new GuidUserInfoPO
      try guidUserInfo = hBaseRecord.toJavaBean(guidUserInfo.getClass)
      catch {
        // unconvertible records fall back to an empty bean carrying only the row key
        case _: IllegalArgumentException =>

      }
      // Runs after conversion, so the id always equals the row key, even for the empty fallback
      // bean.
      guidUserInfo.setId(hBaseRecord.getKey)
      guidUserInfo
    })
  }


}
