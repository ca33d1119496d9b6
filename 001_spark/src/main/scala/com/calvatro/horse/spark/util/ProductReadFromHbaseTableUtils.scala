/*
 * Reads one crawl run's rows from four HBase tables and turns each row into a Spark RDD of model
 * records. Every method takes the same path: it copies the request into a SpiderTaskLogVO, builds
 * a row-key prefix from its fields and encodes a prefix-filtered scan. It then sets the table and
 * scan on the SparkContext's shared Hadoop configuration and maps each HBase Result to a
 * case-class record. Because that configuration is shared, each call overwrites the table and scan
 * keys that the previous call set. The RDDs are lazy, so HBase is read only when an action runs on
 * them.
 */
package com.calvatro.horse.spark.util

import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.{CrawlerCategory, CrawlerStore, CrawlerStoreMp, CrawlerStoreMpAttribute, SpiderTaskLogVO}
import java.util.Base64
import org.apache.hadoop.hbase.client.Scan
import org.apache.hadoop.hbase.filter.PrefixFilter
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.shaded.protobuf.ProtobufUtil
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.client.Result
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession

object ProductReadFromHbaseTableUtils {

  /**
   * Returns one CrawlerStore per crawler_store row whose key starts with the run prefix, or an
   * empty RDD if no row matches.
   */
  def getCrawlerStore(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[CrawlerStore]={
    val spider: SpiderTaskLogVO = new SpiderTaskLogVO
    spider.setBatchId(dataSetRequest.getBatchId)
    spider.setCompanyId(dataSetRequest.getCrawlerCompanyId)
    spider.setDataDt(dataSetRequest.getDataDate)
    spider.setJobId(dataSetRequest.crawlerJobId)
    // The platform is stored as an Int, so the prefix below holds its numeric text; a value that
    // toInt cannot convert fails here, on the driver.
    spider.setTargetPlatform(dataSetRequest.getTargetPlatform.toInt)

    val sc = spark.sparkContext
    // This is the context's own configuration, so the keys set below stay set after the method
    // returns.
    val conf = sc.hadoopConfiguration

    // For env "prod", company 1, platform 2, job 3 and batch 4 the prefix is "prod_1_2_3_4".
    // The filter appends a trailing "_", so it does not match keys for batch 41.
    val prefix = dataSetRequest.getEnv + "_" + spider.getCompanyId + "_" + spider.getTargetPlatform + "_" + spider.getJobId + "_" + spider.getBatchId
    // The prefix is broadcast once, so the mapper reads it from each executor's copy and stamps it
    // on every record.
    val prefixBroadcast = sc.broadcast(prefix)

    val scan = new Scan()
    val preFilter = new PrefixFilter(Bytes.toBytes(prefix + "_"))
    scan.setFilter(preFilter)
    // Only the newest version of each cell is kept, so a rewritten column yields one value.
    scan.setMaxVersions(1)
    // Fetches 200 rows per round trip to the region server, using more memory in exchange for
    // fewer calls.
    scan.setCaching(200)
    // Without this, a one-pass full scan would push frequently used blocks out of the region
    // servers' block cache.
    scan.setCacheBlocks(false)

    val proto = ProtobufUtil.toScan(scan)
    // TableInputFormat takes the scan from the configuration as a Base64 string of its protobuf
    // form, so the filter and options must be set before this step.
    val scanToString = Base64.getEncoder.encodeToString(proto.toByteArray)
    conf.set(TableInputFormat.INPUT_TABLE, "crawler_store")
    conf.set(TableInputFormat.SCAN, scanToString)
    // The map below uses only the Result half of each pair; the row key is taken again from
    // Result.getRow.
    val hbaseRdd = sc.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])

    val crawlerStoreRdd = hbaseRdd.map(x => {
      val rowKey = Bytes.toString(x._2.getRow)
      // All columns are read from family "f"; a column missing from a row makes getValue return
      // null, which Bytes.toString passes on as a null field.
      val store_id = Bytes.toString(x._2.getValue("f".getBytes, "store_id".getBytes()))
      val store_image_url = Bytes.toString(x._2.getValue("f".getBytes, "store_image_url".getBytes()))
      val store_name = Bytes.toString(x._2.getValue("f".getBytes, "store_name".getBytes()))
      CrawlerStore(rowKey, store_id,store_image_url,store_name,prefixBroadcast.value)
    })
    crawlerStoreRdd
  }
  /**
   * Takes the same steps as getCrawlerStore against crawler_store_mp_attribute and keeps only the
   * store id and name columns.
   */
  def getCrawlerStoreMpAttribute(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[CrawlerStoreMpAttribute] = {
    val spider: SpiderTaskLogVO = new SpiderTaskLogVO
    spider.setBatchId(dataSetRequest.getBatchId)
    spider.setCompanyId(dataSetRequest.getCrawlerCompanyId)
    spider.setDataDt(dataSetRequest.getDataDate)
    spider.setJobId(dataSetRequest.crawlerJobId)
    spider.setTargetPlatform(dataSetRequest.getTargetPlatform.toInt)

    val sc = spark.sparkContext
    val conf = sc.hadoopConfiguration

    val prefix = dataSetRequest.getEnv + "_" + spider.getCompanyId + "_" + spider.getTargetPlatform + "_" + spider.getJobId + "_" + spider.getBatchId
    val prefixBroadcast = sc.broadcast(prefix)

    val scan = new Scan()
    val preFilter = new PrefixFilter(Bytes.toBytes(prefix + "_"))
    scan.setFilter(preFilter)
    scan.setMaxVersions(1)
    scan.setCaching(200)
    scan.setCacheBlocks(false)

    val proto = ProtobufUtil.toScan(scan)
    val scanToString = Base64.getEncoder.encodeToString(proto.toByteArray)
    conf.set(TableInputFormat.INPUT_TABLE, "crawler_store_mp_attribute")
    conf.set(TableInputFormat.SCAN, scanToString)
    val hbaseRdd = sc.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])

    val crawlerStoreMpRdd = hbaseRdd.map(x => {
      val rowKey = Bytes.toString(x._2.getRow)

      val store_id = Bytes.toString(x._2.getValue("f".getBytes, "store_id".getBytes()))

      val store_name = Bytes.toString(x._2.getValue("f".getBytes, "store_name".getBytes()))

      CrawlerStoreMpAttribute(rowKey, store_id, store_name,prefixBroadcast.value)

    })
    crawlerStoreMpRdd
  }

  /**
   * Reads product rows from crawler_store_mp. Unlike the other readers, its prefix holds the data
   * date after the env, so rows from another day with the same job and batch are left out.
   */
  def getCrawlerStoreMp(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[CrawlerStoreMp] = {
    val spider: SpiderTaskLogVO = new SpiderTaskLogVO
    spider.setBatchId(dataSetRequest.getBatchId)
    spider.setCompanyId(dataSetRequest.getCrawlerCompanyId)
    spider.setDataDt(dataSetRequest.getDataDate)
    spider.setJobId(dataSetRequest.crawlerJobId)
    spider.setTargetPlatform(dataSetRequest.getTargetPlatform.toInt)

    val sc = spark.sparkContext
    val conf = sc.hadoopConfiguration

    // With env "prod", date D, company 1, platform 2, job 3 and batch 4 this gives
    // "prod_D_1_2_3_4", and the scan matches keys that start with "prod_D_1_2_3_4_".
    val prefix = dataSetRequest.getEnv  + "_" + spider.getDataDt+"_" + spider.getCompanyId + "_" + spider.getTargetPlatform + "_" + spider.getJobId + "_" + spider.getBatchId
    // Prints the prefix to the driver's standard output so the scanned key range can be checked in
    // the job log.
    println(prefix)
    val prefixBroadcast = sc.broadcast(prefix)
    val scan = new Scan()
    val preFilter = new PrefixFilter(Bytes.toBytes(prefix + "_"))
    scan.setFilter(preFilter)
    scan.setMaxVersions(1)
    scan.setCaching(200)
    scan.setCacheBlocks(false)

    val proto = ProtobufUtil.toScan(scan)
    val scanToString = Base64.getEncoder.encodeToString(proto.toByteArray)
    conf.set(TableInputFormat.INPUT_TABLE, "crawler_store_mp")
    conf.set(TableInputFormat.SCAN, scanToString)
    val hbaseRdd = sc.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])

    val crawlerStoreMpRdd = hbaseRdd.map(x => {
      val rowKey = Bytes.toString(x._2.getRow)
      val category_name = Bytes.toString(x._2.getValue("f".getBytes, "category_name".getBytes()))
      val store_name = Bytes.toString(x._2.getValue("f".getBytes, "store_name".getBytes()))
      val store_id = Bytes.toString(x._2.getValue("f".getBytes, "store_id".getBytes()))
      // The column mp_spu_name fills the record's mp_name field, and brand_name below fills
      // mp_brand.
      val mp_name = Bytes.toString(x._2.getValue("f".getBytes, "mp_spu_name".getBytes()))
      val mp_origin_price = Bytes.toString(x._2.getValue("f".getBytes, "mp_origin_price".getBytes()))
      val mp_current_price = Bytes.toString(x._2.getValue("f".getBytes, "mp_current_price".getBytes()))
      val mp_month_sale_volume = Bytes.toString(x._2.getValue("f".getBytes, "mp_month_sale_volume".getBytes()))
      val score = Bytes.toString(x._2.getValue("f".getBytes, "score".getBytes()))
      val ping_count = Bytes.toString(x._2.getValue("f".getBytes, "ping_count".getBytes()))
      val mp_image_url = Bytes.toString(x._2.getValue("f".getBytes, "mp_image_url".getBytes()))
      val mp_brand = Bytes.toString(x._2.getValue("f".getBytes, "brand_name".getBytes()))

      // The closure captures dataSetRequest and spider, so Spark must serialize both into each
      // task; env, company, job, platform and batch come from them rather than from the row.
      CrawlerStoreMp(dataSetRequest.getEnv, spider.getCompanyId.toString(),
        rowKey, spider.getJobId.toString(), store_name, store_id, spider.getTargetPlatform.toString(),
        category_name, mp_name, mp_origin_price, mp_current_price, mp_month_sale_volume, score, ping_count, mp_image_url,
        prefixBroadcast.value,mp_brand,spider.getBatchId
      )
    })
    crawlerStoreMpRdd
  }
  /**
   * Takes the same steps as getCrawlerStore against crawler_store_category and yields one
   * CrawlerCategory, with its category id and name, per matching row.
   */
  def getCrawlerStoreCategory(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[CrawlerCategory] = {
    val spider: SpiderTaskLogVO = new SpiderTaskLogVO
    spider.setBatchId(dataSetRequest.getBatchId)
    spider.setCompanyId(dataSetRequest.getCrawlerCompanyId)
    spider.setDataDt(dataSetRequest.getDataDate)
    spider.setJobId(dataSetRequest.crawlerJobId)
    spider.setTargetPlatform(dataSetRequest.getTargetPlatform.toInt)

    val sc = spark.sparkContext
    val conf = sc.hadoopConfiguration

    val prefix = dataSetRequest.getEnv + "_" + spider.getCompanyId + "_" + spider.getTargetPlatform + "_" + spider.getJobId + "_" + spider.getBatchId
    val prefixBroadcast = sc.broadcast(prefix)
    val scan = new Scan()
    val preFilter = new PrefixFilter(Bytes.toBytes(prefix + "_"))
    scan.setFilter(preFilter)
    scan.setMaxVersions(1)
    scan.setCaching(200)
    scan.setCacheBlocks(false)

    val proto = ProtobufUtil.toScan(scan)
    val scanToString = Base64.getEncoder.encodeToString(proto.toByteArray)
    conf.set(TableInputFormat.INPUT_TABLE, "crawler_store_category")
    conf.set(TableInputFormat.SCAN, scanToString)
    val hbaseRdd = sc.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])

    val crawlerCategoryRdd = hbaseRdd.map(x => {
      val rowKey = Bytes.toString(x._2.getRow)
      val category_id = Bytes.toString(x._2.getValue("f".getBytes, "category_id".getBytes()))
      val category_name = Bytes.toString(x._2.getValue("f".getBytes, "category_name".getBytes()))
      CrawlerCategory(rowKey,category_id,category_name,prefixBroadcast.value)
    })
    crawlerCategoryRdd
  }

}
