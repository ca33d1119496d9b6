/*
 * Moves HBase table data into and out of Spark RDDs. Writes either run a Hadoop TableOutputFormat
 * job (write) or open a store per partition from HBaseStoreManager, using the ZooKeeper quorum in
 * the context's Hadoop configuration (writeDirect, writeInc). Reads build a Scan, store it
 * Base64-encoded in the SparkContext's shared hadoopConfiguration together with the table name,
 * and let TableInputFormat produce (key, Result) pairs; read turns these into HBaseRecord and
 * readJavaBeanRDD turns those into beans. Because that configuration is shared, each read leaves
 * its table and scan settings there for later users of the context. getByColPrefix instead runs a
 * batch of Gets on the driver.
 */
package com.calvatro.horse.spark.hbase

import com.calvatro.horse.api.model.original.UserProfilePO
import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.store.hbasestore.HBaseStoreManager
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.hbase.client.{Get, Result, Scan}
import org.apache.hadoop.hbase.filter.{ColumnPrefixFilter, PrefixFilter}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.{TableInputFormat, TableOutputFormat}
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.mapreduce.Job
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD

import java.util.Base64

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

object HBaseRDDStore {


  /**
   * Family used when a column spec has no "family:" part, or when no columns are requested.
   */
  val defaultColumnFamily = "f"

  /**
    * rdd数据量不大的情况下，可以使用此方法
    *
    * @param hBaseWriteRequest
    * @param rdd
    */
  def write(hBaseWriteRequest: HBaseWriteRequest, rdd: RDD[HBaseRecord]): Unit = {

    val sc = hBaseWriteRequest.getSparkSession.sparkContext

    // Set on the shared configuration before the Job is built from it, so the job's output table
    // is the request's table.
    sc.hadoopConfiguration.set(TableOutputFormat.OUTPUT_TABLE, hBaseWriteRequest.getTableName)

    val job = new Job(sc.hadoopConfiguration)
    job.setOutputKeyClass(classOf[ImmutableBytesWritable])
    job.setOutputValueClass(classOf[Result])
    job.setOutputFormatClass(classOf[TableOutputFormat[ImmutableBytesWritable]])

    // The key stays empty; TableOutputFormat writes the Put that record.toPut returns.
    val newRdd = rdd.map(record => {
      (new ImmutableBytesWritable, record.toPut)
    })
    newRdd.saveAsNewAPIHadoopDataset(job.getConfiguration)

  }

  def writeDirect(hBaseWriteRequest: HBaseWriteRequest, rdd: RDD[HBaseRecord]): Unit = {
    val sc = hBaseWriteRequest.getSparkSession.sparkContext
    sc.hadoopConfiguration.set(TableOutputFormat.OUTPUT_TABLE, hBaseWriteRequest.getTableName)

    // The quorum is read on the driver and broadcast, so executors can reach HBase without the
    // Hadoop configuration.
    val zk = sc.hadoopConfiguration.get("hbase.zookeeper.quorum")
    val zkBroadcast = sc.broadcast(zk)
    val tableNameBroadcast = sc.broadcast(hBaseWriteRequest.getTableName)

    rdd.foreachPartition(records => {

      val zkValue = zkBroadcast.value
      // The store is looked up once per partition rather than once per record.
      val hbaseStore = HBaseStoreManager.getInstance(zkValue).getStore(tableNameBroadcast.value)
      records.foreach(record => {

        hbaseStore.put(record)
      })
    })
  }

  /**
   * Same flow as writeDirect, but each record is applied with inc instead of put.
   */
  def writeInc(hBaseWriteRequest: HBaseWriteRequest, rdd: RDD[HBaseRecord]): Unit = {
    val sc = hBaseWriteRequest.getSparkSession.sparkContext
    sc.hadoopConfiguration.set(TableOutputFormat.OUTPUT_TABLE, hBaseWriteRequest.getTableName)

    val zk = sc.hadoopConfiguration.get("hbase.zookeeper.quorum")
    val zkBroadcast = sc.broadcast(zk)

    val tableNameBroadcast = sc.broadcast(hBaseWriteRequest.getTableName)
    rdd.foreachPartition(records => {
      val hbaseStore = HBaseStoreManager.getInstance(zkBroadcast.value).getStore(tableNameBroadcast.value)
      records.foreach(record => {
        hbaseStore.inc(record)
      })
    })
  }

  def read(hBaseReadRequest: HBaseReadRequest): RDD[HBaseRecord] = {
    val sc = hBaseReadRequest.getSparkSession.sparkContext
    val conf = sc.hadoopConfiguration
    var scan = new Scan
    var prefix = hBaseReadRequest.getRowKeyPrefix
    // Both bounds get the prefix: with prefix "u_", start "100" and stop "200", rows from "u_100"
    // up to but excluding "u_200" are scanned, and the PrefixFilter also drops any row not
    // starting with "u_".
    scan.setStartRow(Bytes.toBytes(prefix + hBaseReadRequest.getStartRow))
    scan.setStopRow(Bytes.toBytes(prefix + hBaseReadRequest.getStopRow))
    // Fetches 200 rows per round trip and keeps the scanned blocks out of the region server block
    // cache.
    scan.setCaching(200)
    scan.setCacheBlocks(false)
    val preFilter = new PrefixFilter(Bytes.toBytes(prefix))
    scan.setFilter(preFilter)

    val columns = hBaseReadRequest.getColumns

    // A null or empty column list reads the whole default family.
    if (columns != null && columns.size() > 0) {
      columns.foreach(column => {
        // "g:age" gives family g and qualifier age; "age" gives family f and qualifier age; in
        // "a:b:c" only a and b are used.
        var cfcolumn = column.split(":")
        var cf = defaultColumnFamily
        var col = ""
        if (cfcolumn.length >= 2) {
          cf = cfcolumn(0)
          col = cfcolumn(1)
        } else {
          col = cfcolumn(0)
        }
        scan.addColumn(Bytes.toBytes(cf), Bytes.toBytes(col))
      })
    } else {
      scan.addFamily(Bytes.toBytes(defaultColumnFamily))
    }
    // Only the newest version is returned; a given version restricts cells to exactly that
    // timestamp.
    scan.setMaxVersions(1)
    val version = hBaseReadRequest.getVersion
    if (version == null) {
    } else {
      scan.setTimeStamp(version)
    }
    // TableInputFormat reads the scan back from the configuration as a Base64 string of its
    // protobuf form.
    val proto = ProtobufUtil.toScan(scan)
    val scanToString = Base64.getEncoder.encodeToString(proto.toByteArray)
    conf.set(TableInputFormat.INPUT_TABLE, hBaseReadRequest.getTableName)
    conf.set(TableInputFormat.SCAN, scanToString)

    val hbaseRdd: RDD[(ImmutableBytesWritable, Result)] =
      sc.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])
    println("从hbase读取数据的rdd分区数："+hbaseRdd.partitions.size)
    // The partition count becomes four times the input count, at least four: 3 input partitions
    // give 12, and 0 give 4.
    val datas =hbaseRdd.map(x => x._2).map(result => HBaseRecord.fromResult(result)).repartition(math.max(hbaseRdd.partitions.size, 1)*4)
    datas
  }

  /**
   * Runs read, then converts each HBaseRecord to clazz with toJavaBean.
   */
  def readJavaBeanRDD[T: ClassTag](hBaseReadRequest: HBaseReadRequest, clazz: Class[T]): RDD[T] = {

    val hBaseRecordRDD = read(hBaseReadRequest)
    val javaBeanRdd = hBaseRecordRDD.map(r => r.toJavaBean(clazz))
    javaBeanRdd

  }

  /**
   * Unlike read, there is no prefix, filter, caching or repartition, and raw Results are returned.
   * An empty but non-null column list adds no columns, so every family is scanned.
   */
  def readByScan(hBaseReadRequest: HBaseReadRequest): RDD[Result] = {
    val sc = hBaseReadRequest.getSparkSession.sparkContext
    val conf = sc.hadoopConfiguration
    val scan = new Scan
    scan.setStartRow(Bytes.toBytes(hBaseReadRequest.getStartRow))
    scan.setStopRow(Bytes.toBytes(hBaseReadRequest.getStopRow))

    var columns = hBaseReadRequest.getColumns
    if (columns == null) {
      scan.addFamily(Bytes.toBytes(defaultColumnFamily))
    } else {
      columns.foreach(column => {
        var cfcolumn = column.split(":")
        var cf = defaultColumnFamily
        var col = ""
        if (cfcolumn.length >= 2) {
          cf = cfcolumn(0)
          col = cfcolumn(1)
        } else {
          col = cfcolumn(0)
        }
        scan.addColumn(Bytes.toBytes(cf), Bytes.toBytes(col))
      })
    }
    scan.setMaxVersions(1)
    val version = hBaseReadRequest.getVersion
    if (version == null) {
    } else {
      scan.setTimeStamp(version)
    }

    val proto = ProtobufUtil.toScan(scan)
    val scanToString = Base64.getEncoder.encodeToString(proto.toByteArray)
    conf.set(TableInputFormat.INPUT_TABLE, hBaseReadRequest.getTableName)
    conf.set(TableInputFormat.SCAN, scanToString)

    val hbaseRdd: RDD[Result] =
      sc.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result]).map(x => x._2)
    hbaseRdd
  }

  /**
   * Runs on the caller's thread, not as a Spark job: one Get per row key, limited to colFamily,
   * where ColumnPrefixFilter keeps only qualifiers starting with colNamePrefix.
   */
  def getByColPrefix(zk: String, hBaseReadRequest: HBaseReadRequest, rowkeys: Array[String], colFamily: String, colNamePrefix: String): Array[Result] = {
    val hbaseStore = HBaseStoreManager.getInstance(zk).getStore(hBaseReadRequest.getTableName)
    val table = hbaseStore.getHTable()
    // 定义get对象集合
    val getList = new java.util.ArrayList[Get]()
    rowkeys.foreach(record => {
      // 定义get对象
      val get = new Get(Bytes.toBytes(record))
      get.addFamily(Bytes.toBytes(colFamily))
      val filter = new ColumnPrefixFilter(Bytes.toBytes(colNamePrefix))
      // 设置filter
      get.setFilter(filter)
      getList.add(get)
    })
    // The whole list is sent as one batch, and the table is closed even if the get throws.
    try {
      table.get(getList)
    } finally {
      table.close()
    }
  }

  /**
   * Local demo. It converts a hand-built record to a bean, then reads user_profile, sets mobile on
   * every bean and writes them back under random row keys "0" to "9", so at most ten rows are
   * written.
   */
  def main(args: Array[String]): Unit = {

    val columnDatas = new java.util.HashMap[String, Array[Byte]]()
    columnDatas.put("user_id", Bytes.toBytes(111l))
    columnDatas.put("gu", Bytes.toBytes("44444"))
    val qualifierDatas = new java.util.HashMap[String, java.util.Map[String, Array[Byte]]]()
    qualifierDatas.put("f", columnDatas)

    val hBaseRecord = new HBaseRecord("zfh_devv_33", 33l, qualifierDatas)
    val userProfilePO = hBaseRecord.toJavaBean(new UserProfilePO().getClass)
    println(userProfilePO)


    val sparkConf = new SparkConf().setMaster("local[2]")

    val esAdminUrl = LocalConfigUtil.get("admin_url")
    val esNodes = LocalConfigUtil.get("es.nodes")
    val esPort = LocalConfigUtil.get("es.port")
    sparkConf.set("es.nodes", esNodes)
    sparkConf.set("es.port", esPort)

    val spark = SparkSessionBuilder.build(sparkConf)

    val hBaseReadRequest = new HBaseReadRequest("ones1.1-prod_dev", null, "user_profile")
    hBaseReadRequest.setSparkSession(spark)

    val rdd = readJavaBeanRDD(hBaseReadRequest, new UserProfilePO().getClass)
    val newRDD = rdd.map{ r=>
      r.setMobile("2233")
       new HBaseRecord(new java.util.Random().nextInt(10) + "",r)
    }

    val hBaseWriteRequest = new HBaseWriteRequest("ones1.1-prod_dev"  ,null,"user_profile")
    hBaseWriteRequest.setSparkSession(spark)

    write(hBaseWriteRequest, newRDD)

  }
}
