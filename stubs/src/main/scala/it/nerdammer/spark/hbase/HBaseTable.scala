// Stands in for the table readers and writers of it.nerdammer's spark-hbase-connector (served for Scala 2.10
// only): sc.hbaseTable[T](table) and rdd.toHBaseTable(table), one column family, on hbase-client and
// hbase-mapreduce. The ZooKeeper quorum is spark.hbase.host, else the Hadoop configuration's hbase.zookeeper.quorum.
package it.nerdammer.spark.hbase

import it.nerdammer.spark.hbase.conversion.{FieldReader, FieldWriter}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.{HBaseConfiguration, HConstants}
import org.apache.hadoop.hbase.client.{Put, Result}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.{TableInputFormat, TableOutputFormat}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.mapreduce.Job
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

object HBaseSparkConf {
  def create(sc: SparkContext): Configuration = {
    val conf = HBaseConfiguration.create(sc.hadoopConfiguration)
    sc.getConf.getOption("spark.hbase.host").foreach(conf.set(HConstants.ZOOKEEPER_QUORUM, _))
    conf
  }
}

class HBaseSparkContextFunctions(sc: SparkContext) {
  def hbaseTable[R: ClassTag](table: String): HBaseReaderBuilder[R] = new HBaseReaderBuilder[R](sc, table)
}

/** Rows from startRow (inclusive) to stopRow (exclusive), the whole table by default. */
class HBaseReaderBuilder[R: ClassTag](sc: SparkContext, table: String, family: String = null,
                                      startRow: String = null, stopRow: String = null) {

  def inColumnFamily(family: String) = new HBaseReaderBuilder[R](sc, table, family, startRow, stopRow)

  def withStartRow(startRow: String) = new HBaseReaderBuilder[R](sc, table, family, startRow, stopRow)

  def withStopRow(stopRow: String) = new HBaseReaderBuilder[R](sc, table, family, startRow, stopRow)

  def toRDD(implicit reader: FieldReader[R]): RDD[R] = {
    require(family != null, "no column family: call inColumnFamily")
    val conf = HBaseSparkConf.create(sc)
    conf.set(TableInputFormat.INPUT_TABLE, table)
    conf.unset(TableInputFormat.SCAN) // a whole scan left in the context's configuration would win over the keys below
    conf.set(TableInputFormat.SCAN_COLUMNS, reader.columns.map(family + ":" + _).mkString(" "))
    Option(startRow).foreach(conf.set(TableInputFormat.SCAN_ROW_START, _))
    Option(stopRow).foreach(conf.set(TableInputFormat.SCAN_ROW_STOP, _))
    val familyBytes = Bytes.toBytes(family)
    val columns = reader.columns.map(c => Bytes.toBytes(c))
    sc.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])
      .map { case (_, result) => reader.map(Some(result.getRow) +: columns.map(c => Option(result.getValue(familyBytes, c)))) }
  }
}

class HBaseRDDFunctions[R](rdd: RDD[R]) {
  def toHBaseTable(table: String): HBaseWriterBuilder[R] = new HBaseWriterBuilder[R](rdd, table)
}

class HBaseWriterBuilder[R](rdd: RDD[R], table: String, family: String = null) {

  def inColumnFamily(family: String) = new HBaseWriterBuilder[R](rdd, table, family)

  /** One Put a record; the table must exist. */
  def save()(implicit writer: FieldWriter[R]): Unit = {
    require(family != null, "no column family: call inColumnFamily")
    val conf = HBaseSparkConf.create(rdd.sparkContext)
    conf.set(TableOutputFormat.OUTPUT_TABLE, table)
    val job = Job.getInstance(conf)
    job.setOutputFormatClass(classOf[TableOutputFormat[ImmutableBytesWritable]])
    val familyBytes = Bytes.toBytes(family)
    val columns = writer.columns.map(c => Bytes.toBytes(c))
    rdd.map { data =>
      val values = writer.map(data)
      val put = new Put(values.head.get)
      columns.zip(values.drop(1)).foreach { case (column, value) => value.foreach(put.addColumn(familyBytes, column, _)) }
      (new ImmutableBytesWritable, put)
    }.saveAsNewAPIHadoopDataset(job.getConfiguration)
  }
}
