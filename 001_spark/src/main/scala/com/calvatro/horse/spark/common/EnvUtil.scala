/*
 * Turns the job's command-line JSON into request and context objects, and builds names prefixed
 * with an environment. convert and convertToJobContext both parse args(0) into a JobContext with
 * the shared Gson from GsonUtil. convert then copies the context's fields onto a new
 * DataSetRequest and folds connection settings into the context's properties, which become the
 * request's properties. genTopic and the genCheckPointDir overloads only join strings.
 */
package com.calvatro.horse.spark.common

import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.JobContext
import org.apache.commons.lang3.StringUtils

object EnvUtil {

  val prod_branch = "prod_branch"

  /**
   * Always returns a DataSetRequest. With no arguments it is the default instance. If parsing or
   * any copy step throws, the error is printed and the request keeps whatever fields were set
   * before the exception. Only the first argument is read.
   */
  def convert(args: Array[String]): DataSetRequest = {
    val dataSetRequest = new DataSetRequest
    if (args.length > 0) {
      try {
        val jobContext: JobContext = GsonUtil.getInstance.fromJson(args(0), classOf[JobContext])
        println("convert:" + jobContext)
        // 环境变量
        dataSetRequest.env = jobContext.env
        dataSetRequest.params = jobContext.params
        dataSetRequest.exportParams = jobContext.exportParams
        // Blank or null dates are skipped, so the request keeps its own default start and end
        // dates.
        if (StringUtils.isNotBlank(jobContext.startDate)) {
          dataSetRequest.startDate = jobContext.startDate
        }

        if (StringUtils.isNotBlank(jobContext.endDate)) {
          dataSetRequest.endDate = jobContext.endDate
        }

        // Redis settings here, and the Elasticsearch and Mongo settings further down, go into
        // jobContext.properties rather than onto the request. They reach the request only through
        // the properties assignment at the end, so that assignment must stay after them.
        if (jobContext.redisUrl != null) {
          jobContext.properties.setProperty("redis.ip", jobContext.redisUrl)
        }
        if (jobContext.redisPort != null) {
          jobContext.properties.setProperty("redis.port", jobContext.redisPort)
        }
        if (jobContext.redisPassword != null) {
          jobContext.properties.setProperty("redis.password", jobContext.redisPassword)
        }
        if (jobContext.jdbcUrl != null) {
          dataSetRequest.jdbcUrl = jobContext.jdbcUrl
        }
        if (jobContext.username != null) {
          dataSetRequest.username = jobContext.username
        }
        if (jobContext.password != null) {
          dataSetRequest.password = jobContext.password
        }
        if (jobContext.mongoUrl != null) {
          dataSetRequest.mongoUrl = jobContext.mongoUrl
        }

        if (jobContext.request != null) {
          dataSetRequest.request = jobContext.request
        }

        if (jobContext.dataQualityRule != null) {
          dataSetRequest.dataQualityRule = jobContext.dataQualityRule
        }
        if (jobContext.dataQualityTableInfo != null) {
          dataSetRequest.dataQualityTableInfo = jobContext.dataQualityTableInfo
        }
        if (jobContext.dataQualityJobName != null) {
          dataSetRequest.dataQualityJobName = jobContext.dataQualityJobName
        }
        // This id and the other ids below are copied without a null check, unlike the reference
        // fields around them.
        dataSetRequest.dataQualityJobId = jobContext.dataQualityJobId
        if (jobContext.dataQualityBatchId != null) {
          dataSetRequest.dataQualityBatchId = jobContext.dataQualityBatchId
        }

        dataSetRequest.companyId = jobContext.companyId
        dataSetRequest.crawlerCompanyId = jobContext.crawlerCompanyId
        if (jobContext.targetPlatform != null) {
          dataSetRequest.targetPlatform = jobContext.targetPlatform
        }

        dataSetRequest.crawlerJobId = jobContext.crawlerJobId
        if (jobContext.batchId != null) {
          dataSetRequest.batchId = jobContext.batchId
        }
        if (jobContext.dataDate != null) {
          dataSetRequest.dataDate = jobContext.dataDate
        }

        if (jobContext.esNodes != null) {
          jobContext.properties.setProperty("es.nodes", jobContext.esNodes)
        }
        if (jobContext.esPort != null) {
          jobContext.properties.setProperty("es.port", jobContext.esPort)
        }
        if (jobContext.esUser != null) {
          jobContext.properties.setProperty("es.net.http.auth.user", jobContext.esUser)
        }
        if (jobContext.esPass != null) {
          jobContext.properties.setProperty("es.net.http.auth.pass", jobContext.esPass)
        }
        if (jobContext.mongoUrl != null) {
          jobContext.properties.setProperty("mongoUrl", jobContext.mongoUrl)
          dataSetRequest.mongoUrl = jobContext.mongoUrl
        }

        dataSetRequest.properties = jobContext.properties
      } catch {
        case e: Exception => {
          println(" GsonUtil fromJson error !!!")
        }
      }
    }
    dataSetRequest
  }

  /**
   * Parses only args(0). Returns null when there are no arguments or the JSON cannot be parsed, so
   * callers must check for null. On failure the stack trace is printed to standard error before
   * the message line.
   */
  def convertToJobContext(args: Array[String]): JobContext ={
    if (args.length > 0) {
      try {
        val jobContext: JobContext = GsonUtil.getInstance.fromJson(args(0), classOf[JobContext])

        return jobContext
      } catch {
        case e: Exception => {
          println(" GsonUtil fromJson error !!!" + e.getMessage +" " + e.printStackTrace())
        }
      }
    }

    return null
  }

  /**
   * Joins with an underscore: env "prod" and topic "orders" give "prod_orders".
   */
  def genTopic(env: String, topic: String): String = {
    env + "_" + topic
  }

  /**
   * A leading slash on checkPointDir is kept and no extra separator is added. Env "prod" with
   * "ckpt" or with "/ckpt" both give "/user/mapred/spark_streaming/prod/ckpt".
   */
  def genCheckPointDir(env: String, checkPointDir: String): String = {
    val sep = if (checkPointDir.startsWith("/")) "" else "/"
    "/user/mapred/spark_streaming/" + env + sep + checkPointDir
  }

  /**
   * Same as the two-argument form, with env fixed to "real_time".
   */
  def genCheckPointDir(checkPointDir: String): String = {
    val sep = if (checkPointDir.startsWith("/")) "" else "/"
    "/user/mapred/spark_streaming/" + "real_time" + sep + checkPointDir
  }
}
