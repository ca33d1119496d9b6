/*
 * Reads and writes two face-id/user-id mapping directions as Spark RDDs in HBase through the
 * nerdammer connector, using column family "f" for both. Each method imports its own implicit
 * reader or writer from InsightUserMergeClass, and that converter decides how record fields map to
 * row keys and columns. The faceId-to-userId direction uses table insight_user_merge, while the
 * userId-to-faceId direction uses user_profile.
 */
package com.calvatro.horse.spark.hbase

import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.model.InsightUserMergeClass.{FaceIdUserIdInsightUserMerge, UserIdFaceIdInsightUserMerge}
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import it.nerdammer.spark.hbase._

object InsightUserMergeHBaseStore
{
	val defaultColumnFamily = "f"
	val faceId_userId_tableName = "insight_user_merge"
	val user_profile_table = "user_profile"

	//写 faceId_userId 关联关系
	def write_faceId_userId(rdd: RDD[FaceIdUserIdInsightUserMerge]): Unit =
	{
		import com.calvatro.horse.spark.model.InsightUserMergeClass.FaceIdUserIdInsightUserMergeDataWriter
		// The connector takes the HBase host from the spark.hbase.host setting of the
		// SparkContext, which main sets from local config.
		rdd.toHBaseTable(faceId_userId_tableName).inColumnFamily(defaultColumnFamily).save()
	}

	//读 faceId_userId 关联关系
	def read_faceId_userId(spark: SparkSession): RDD[FaceIdUserIdInsightUserMerge] =
	{
		import com.calvatro.horse.spark.model.InsightUserMergeClass.FaceIdUserIdInsightUserMergeDataReader
		// Lazy: the table is scanned only when an action runs on the returned RDD.
		spark.sparkContext.hbaseTable[FaceIdUserIdInsightUserMerge](faceId_userId_tableName).inColumnFamily(defaultColumnFamily)

	}

	//写 user_id_faceId 关联关系
	def write_userId_faceId(rdd: RDD[UserIdFaceIdInsightUserMerge]): Unit =
	{
		import com.calvatro.horse.spark.model.InsightUserMergeClass.UserIdFaceIdInsightUserMergeDataWriter
		rdd.toHBaseTable(user_profile_table).inColumnFamily(defaultColumnFamily).save()
	}

	//读 userId_faceId 关联关系
	def read_userId_faceId(spark: SparkSession): RDD[UserIdFaceIdInsightUserMerge] =
	{
		import com.calvatro.horse.spark.model.InsightUserMergeClass.UserIdFaceIdInsightUserMergeDataReader
		spark.sparkContext.hbaseTable[UserIdFaceIdInsightUserMerge](user_profile_table).inColumnFamily(defaultColumnFamily)

	}


	/**
	 * Only builds a local two-thread session with the HBase host set; the session is discarded and
	 * nothing is read or written.
	 */
	def main(args: Array[String])
	{
		val sparkConf = new SparkConf()
		sparkConf.set("spark.master", "local[2]")
		sparkConf.set("spark.hbase.host", LocalConfigUtil.get("spark.hbase.host"))


		SparkSessionBuilder.build(sparkConf)
	}

}
