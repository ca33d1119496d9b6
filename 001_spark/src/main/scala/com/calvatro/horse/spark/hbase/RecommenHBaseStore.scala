/*
 * Stores and loads recommendation and user-profile records in HBase for Spark jobs. The typed
 * write and read methods use the nerdammer connector with column family "f", each importing the
 * implicit UserProfile converter that matches its record type. All of them target
 * recommend_result, except write_user_prefer_gu_user_info, which targets the table named by
 * TableNameContants.ADS_RECOMMEND_RESULT. The two read_recommen_aggs methods instead read through
 * HBaseRDDStore.read and turn each record into a RecommenPO Java bean.
 */
package com.calvatro.horse.spark.hbase

import com.calvatro.horse.api.model.original.RecommenPO
import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.spark.model.UserProfile.{UserIdentity, UserPrefer, UserTrade}
import it.nerdammer.spark.hbase._
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.common.TableNameContants

object RecommenHBaseStore {

    val defaultColumnFamily = "f"
    val defaultColumnFamilyBytes = "f".getBytes()

    val tableName = "recommend_result"

    val uidColumn = "guid"
    val itemsColumn = "items"
    val taskColumn = "taskid"
    val arithmeticColumn = "arithmetic"
    val companyColumn = "companyid"
    val envColumn = "env"

    def write_user_identity(rdd: RDD[UserIdentity]): Unit = {
        import com.calvatro.horse.spark.model.UserProfile.userIdentityWriter
        rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
    }

    def read_user_identity(spark: SparkSession): RDD[UserIdentity] = {
        import com.calvatro.horse.spark.model.UserProfile.userIdentityReader
        spark.sparkContext.hbaseTable[UserIdentity](tableName).inColumnFamily(defaultColumnFamily)
    }

    def write_user_trade(rdd: RDD[UserTrade]): Unit = {
        import com.calvatro.horse.spark.model.UserProfile.myDataWriter
        // Writes to the same recommend_result table and family as the identity and prefer writers;
        // which columns and row keys it writes is decided by the imported myDataWriter.
        rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
    }

    def read_user(spark: SparkSession): RDD[UserTrade] = {
        import com.calvatro.horse.spark.model.UserProfile.myDataReader
        spark.sparkContext.hbaseTable[UserTrade](tableName).inColumnFamily(defaultColumnFamily)
    }

    def write_user_prefer(rdd: RDD[UserPrefer]): Unit = {
        import com.calvatro.horse.spark.model.UserProfile.userPreferDataWriter
        rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
    }

    def write_user_prefer_gu_user_info(rdd: RDD[UserPrefer]): Unit = {
        import com.calvatro.horse.spark.model.UserProfile.userPreferDataWriter
        rdd.toHBaseTable(TableNameContants.ADS_RECOMMEND_RESULT).inColumnFamily(defaultColumnFamily).save()
    }

    def read_user_prefer(spark: SparkSession): RDD[UserPrefer] = {
        import com.calvatro.horse.spark.model.UserProfile.userPreferDataReader
        spark.sparkContext.hbaseTable[UserPrefer](tableName).inColumnFamily(defaultColumnFamily)
    }

    def read_recommen_aggs_guid(hBaseReadRequest: HBaseReadRequest): RDD[RecommenPO] = {
        val hBaseRecords = HBaseRDDStore.read(hBaseReadRequest)
        hBaseRecords.map(record => {
            var recommenPO: RecommenPO = new RecommenPO
            try {
                // If conversion throws IllegalArgumentException, the fresh RecommenPO is kept
                // instead, so one bad record does not fail the task; other exceptions still
                // propagate.
                recommenPO = record.toJavaBean(recommenPO.getClass)
            } catch {
                case iae: IllegalArgumentException => //do nothing
            }
            recommenPO
        })
    }

    def read_recommen_aggs_userid(hBaseReadRequest: HBaseReadRequest): RDD[RecommenPO] = {

        val columns = hBaseReadRequest.getColumns
        // When the request names no columns (null or an empty list), it is filled with the six
        // fixed names; this mutates the caller's request object before the read.
        if(columns == null || columns.size() == 0 ) {
            val columnList = new java.util.ArrayList[String]()
            columnList.add("guid")
            columnList.add("items")
            columnList.add("taskid")
            columnList.add("arithmetic")
            columnList.add("companyid")
            columnList.add("env")
            hBaseReadRequest.setColumns(columnList)
        }

        val hBaseRecords = HBaseRDDStore.read(hBaseReadRequest)
        // Printed on the driver; it is the partition count of the raw read, before coalescing.
        println("增加分区后的分区数：" + hBaseRecords.partitions.length)

        hBaseRecords.map(record => {
            var recommenPO: RecommenPO = new RecommenPO
            try {
                recommenPO = record.toJavaBean(recommenPO.getClass)
            } catch {
                case iae: IllegalArgumentException => //do nothing
            }
            recommenPO
        }).filter(recommenPO => recommenPO.getGuid != null).coalesce(math.max(hBaseRecords.partitions.length / 4, 1))
    }

    /**
     * Only builds a local two-thread session with the HBase host from local config; it reads or
     * writes nothing.
     */
    def main(args: Array[String]) {

        val sparkConf = new SparkConf()
        sparkConf.set("spark.master", "local[2]")
        sparkConf.set("spark.hbase.host", LocalConfigUtil.get("spark.hbase.host"))

        SparkSessionBuilder.build(sparkConf)

    }
}
