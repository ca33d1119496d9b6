/*
 * Entry point that reads a DataSetRequest from the command-line arguments, points a Spark session
 * at the Elasticsearch nodes given in its properties, and hands the session to
 * MarketUserSearchConvert.dealMarketSearch before closing it.
 */
package com.calvatro.horse.spark.crm.usersearch

import com.calvatro.horse.spark.common.{EnvUtil, GsonUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.SparkConf

object MarketUserSearchCalcMain {

  def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    println(GsonUtil.gson.toJson(dataSetRequest.request))
    val request = dataSetRequest.request
    val env = dataSetRequest.env
    // The request is printed first, even when it is null. If request or env is missing, the method
    // returns before any Spark session is created.
    if (request == null || env == null) {
      return
    }
    println("start calc MarketUserSearchCalcMain")
    val sparkConf = new SparkConf()
    val esNodes = dataSetRequest.properties.getProperty("es.nodes")
    val esPort = dataSetRequest.properties.getProperty("es.port")
    val esUser = dataSetRequest.properties.getProperty("es.net.http.auth.user")
    val esPass = dataSetRequest.properties.getProperty("es.net.http.auth.pass")

    // Credentials are set only when present. Nodes and port are set unconditionally.
    if (esUser != null) {
      sparkConf.set("es.net.http.auth.user", esUser)
    }
    if (esPass != null) {
      sparkConf.set("es.net.http.auth.pass", esPass)
    }
    println("esNodes: " + esNodes)
    println("esPort: " + esPort)
    sparkConf.set("es.nodes", esNodes)
    sparkConf.set("es.port", esPort)
    // With discovery off and wan.only on, the connector talks only to the listed nodes.
    sparkConf.set("es.nodes.discovery", "false")
    sparkConf.set("es.nodes.wan.only", "true")
    val spark = SparkSessionBuilder.build(sparkConf)

    MarketUserSearchConvert.dealMarketSearch(spark, dataSetRequest)

    spark.close()
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
