package com.calvatro.horse.spark

import java.io.File
import java.net.ServerSocket

import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.store.hbasestore.{HBaseStore, HBaseStoreManager}
import com.calvatro.horse.stubs.hbase.HBaseLocal
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.apache.hadoop.hbase.client.ConnectionFactory

import scala.collection.JavaConverters._
import scala.io.Source

/**
 * The HBase of 001_spark's tests: stubs' HBaseLocal started once in this JVM, with the tables of
 * src/main/resources/hbase/tables.txt, and stopped when the JVM exits. Its ZooKeeper takes a free port (bin/hbase-local
 * or another test run may hold the one of conf/config/hbase.properties), which becomes the quorum settings of this JVM
 * (LocalConfigUtil's hbase.zookeeper.quorum, spark.hbase.host, zookeeper) and of the shared SparkSession's Hadoop
 * configuration, as bin/spark-env.sh gives a run.
 */
object LocalHBase {

  lazy val quorum: String = {
    val free = new ServerSocket(0)
    val port = try free.getLocalPort finally free.close()
    val quorum = "127.0.0.1:" + port
    Seq("hbase.zookeeper.quorum", "spark.hbase.host", "zookeeper").foreach(LocalConfigUtil.get().setProperty(_, quorum))
    val home = new File(new File(getClass.getResource("/").toURI).getParentFile, "hbase")
    val util = HBaseLocal.start(port, home.getPath)
    sys.addShutdownHook(util.shutdownMiniCluster())
    val tables = Source.fromInputStream(getClass.getResourceAsStream("/hbase/tables.txt"), "UTF-8")
    try HBaseLocal.createTables(util, tables.getLines.toList.asJava) finally tables.close()
    LocalSpark.spark.sparkContext.hadoopConfiguration.set("hbase.zookeeper.quorum", quorum)
    quorum
  }

  def store(table: String): HBaseStore = HBaseStoreManager.getInstance(quorum).getStore(table)

  /** Deletes every row of the table (tests that read a whole table start from an empty one). */
  def clear(table: String): Unit = {
    val scanner = store(table).getHBaseScanner("", "~")
    try store(table).remove(scanner.next(100000).asScala.map(_.getKey).asJava) finally scanner.close()
  }

  /** Empties the table as a new one is: one region without store files (deleted rows would still leave its size). */
  def truncate(table: String): Unit = {
    val conf = HBaseConfiguration.create()
    conf.set("hbase.zookeeper.quorum", quorum)
    val connection = ConnectionFactory.createConnection(conf)
    try {
      val admin = connection.getAdmin
      admin.disableTable(TableName.valueOf(table))
      admin.truncateTable(TableName.valueOf(table), false)
    } finally connection.close()
  }

  /** The row's cells of family f, or an empty map when the row does not exist. */
  def row(table: String, key: String): Map[String, Array[Byte]] =
    store(table).get(java.util.Collections.singletonList(key)).asScala.headOption
      .map(_.getQualifierDatas.get("f").asScala.toMap).getOrElse(Map.empty)
}
