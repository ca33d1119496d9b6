/*
 * Loads crawler store records for the request from HBase and exposes them to Spark SQL as the
 * crawlerStoreMp view. It then runs the product detail query over them and appends the result to
 * bi.product_message_details over JDBC. The URL, user and password for that write all come from
 * the request.
 */
package com.calvatro.horse.spark.hbase

import java.util.Properties

import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.{CrawlerStoreMp, SpiderTaskLogVO}
import com.calvatro.horse.spark.sparksql.SparkExportData
import com.calvatro.horse.spark.util.{ProductReadFromHbaseTableUtils, ProductSql}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, SaveMode, SparkSession}

object CrawlerProductToMysql extends DataSetCalcTrait[Product]{
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Spark SQL otherwise rejects joins without a join condition with an error, so this lets
    // cartesian joins in the query run.
    spark.conf.set("spark.sql.crossJoin.enabled", "true")
    val properties = new Properties()
    properties.put("user", dataSetRequest.getUsername)
    properties.put("password", dataSetRequest.getPassword)
    dataSetRequest.getJdbcUrl

    val spider = new SpiderTaskLogVO
    spider.setBatchId(dataSetRequest.getBatchId)
    spider.setCompanyId(dataSetRequest.getCrawlerCompanyId)
    spider.setDataDt(dataSetRequest.getDataDate)
    spider.setJobId(dataSetRequest.crawlerJobId)
    spider.setTargetPlatform(dataSetRequest.getTargetPlatform.toInt)

    import spark.implicits._
    val crawlerStoreMp: RDD[CrawlerStoreMp] = ProductReadFromHbaseTableUtils.getCrawlerStoreMp(dataSetRequest,spark)
    // The view is registered before spark.sql runs, so that SQL on this session can read these
    // rows under the crawlerStoreMp name.
    crawlerStoreMp.toDF().createOrReplaceTempView("crawlerStoreMp")

    val productDeailDF = spark.sql(ProductSql.productDetailSql)


    // Append mode keeps the rows already in the target table and adds the new ones.
    SparkExportData.exportData(productDeailDF,SaveMode.Append , dataSetRequest.getJdbcUrl,
      "bi.product_message_details", dataSetRequest.getUsername, dataSetRequest.getPassword)

  }


  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    calcAndSave(EnvUtil.convert(args))
  }

}
