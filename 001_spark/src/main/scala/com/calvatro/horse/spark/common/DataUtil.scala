/*
 * Shared helpers for Spark jobs: they build a Redis client from a Properties bag, assemble
 * underscore-joined Redis keys for new and accessing users, read MySQL tables into DataFrames over
 * JDBC, and parse a delimited category string into an RDD of rows. The MySQL URL and credentials
 * come from ConfigUtils once, when the object is first used, and every read without an explicit
 * URL reuses them. The object keeps only immutable vals, and each method builds its result from
 * its arguments.
 */
package com.calvatro.horse.spark.common

import java.util
import java.util.Properties

import com.calvatro.horse.common.util.RedisUtil
import org.apache.commons.lang3.StringUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import redis.clients.jedis.JedisPoolConfig

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object DataUtil extends Serializable {


  /**
   * Read once per JVM at object initialisation, so a later configuration change is not seen by
   * code already running.
   */
  private val MYSQL_URL = ConfigUtils.get("MYSQL_URL")
  private val MYSQL_USERNAME = ConfigUtils.get("MYSQL_USERNAME")
  private val MYSQL_PWD = ConfigUtils.get("MYSQL_PWD")

  /**
   * Every setting has a default except redis.ip. Numeric values go through toInt, so a non-numeric
   * property throws NumberFormatException. A missing, empty or "null" password becomes "", and the
   * log shows only a mask.
   */
  def getRedisUtil(properties: Properties) = {
    val jedisPoolConfig = new JedisPoolConfig()
    jedisPoolConfig.setMaxTotal(properties.getProperty("redis.max", "100").toInt)
    jedisPoolConfig.setMaxIdle(properties.getProperty("redis.idle", "30").toInt)
    jedisPoolConfig.setMaxWaitMillis(properties.getProperty("redis.maxWait", "200").toInt)
    // The pool validates each connection before lending it out.
    jedisPoolConfig.setTestOnBorrow(true)
    val ip: String = properties.getProperty("redis.ip")
    println("redis server:" + ip)
    val port = properties.getProperty("redis.port", "6379").toInt
    val connection_timeout = properties.getProperty("redis.connection.timeout", "2000").toInt
    val so_timeout = properties.getProperty("redis.socket.timeout", "10000").toInt
    val password = filterNullString(properties.getProperty("redis.password", ""), "")
    println("redis password:" + (if (password.isEmpty) "" else "******"))
    println("redis ip : " + ip)
    new RedisUtil(jedisPoolConfig, ip, port, connection_timeout, so_timeout, password)
  }

  /**
   * Fields are joined with "_" in argument order; (1, 42, "prod", "web") gives
   * "new_user_prod_1_42_web".
   */
  def genRedisNewUserKey(companyId: Long, userId: Long, env: String, channelCode: String) = {
    "new_user" + "_" + env + "_" + companyId + "_" + userId + "_" + channelCode
  }

  def genRedisNewUserKey(companyId: Long, userId: Long, env: String, channelCode: String, merchantId: Long, storeId: Long) = {
    "new_user" + "_" + env + "_" + companyId + "_" + userId + "_" +
      channelCode + "_" + merchantId + "_" + storeId
  }

  /**
   * merchantFlag is a boxed Integer, so a null flag shows up as "null" in the key.
   */
  def genRedisNewUserKey(companyId: Long, userId: Long, env: String, merchantId: Long, merchantFlag: Integer) = {
    "new_user" + "_" + env + "_" + companyId + "_" + userId + "_" + merchantId + "_" + merchantFlag
  }

  def genRedisNewAccessUserKey(prefix: String, companyId: Long, userId: String,
                               env: String, merchantId: Long,
                               storeId: Long, channelCode: String, orgFlag: Int): String = {
    // prefix is joined to env with no separator, so the caller supplies any trailing "_"; ("acc_",
    // 1, "u9", "prod", 3, 7, "web", 1) gives "acc_prod_1_u9_3_7_web_1".
    prefix + env + "_" + companyId + "_" + userId + "_" + merchantId + "_" + storeId + "_" + channelCode + "_" + orgFlag
  }

  def genRedisNewDayAccessUserKey(prefix: String, companyId: Long, userId: String,
                                  env: String, merchantId: Long,
                                  storeId: Long, channelCode: String,
                                  orgFlag: Int, day: String): String = {
    // Same layout as the access-user key with "_" and the day appended, so keys for different days
    // stay distinct.
    prefix + env + "_" + companyId + "_" + userId + "_" + merchantId + "_" + storeId + "_" + channelCode + "_" + orgFlag + "_" + day
  }

  def genRedisNewDayHourAccessUserKey(prefix: String, companyId: Long, userId: String,
                                      env: String, merchantId: Long,
                                      storeId: Long, channelCode: String,
                                      orgFlag: Int, day: String, hour: Int): String = {
    // Adds "_" and the hour after the day, giving one key per user per hour.
    prefix + env + "_" + companyId + "_" + userId + "_" + merchantId + "_" + storeId + "_" + channelCode + "_" + orgFlag + "_" + day + "_" + hour
  }

  /**
   * Uses the "user" and "password" keys that Spark's JDBC reader expects.
   */
  def createDefaultProperties() = {
    val connectionProperties = new Properties
    connectionProperties.put("user", MYSQL_USERNAME)
    connectionProperties.put("password", MYSQL_PWD)
    connectionProperties
  }

  private val connectionProperties: Properties = createDefaultProperties()


  def getDataJdbc(jdbcUrl: String, tableName: String, connectionProperties: Properties): DataFrame = {
    // The session is requested with this object's simple class name as its application name.
    SparkSessionBuilder.build(this.getClass.getSimpleName).read.jdbc(jdbcUrl, tableName, connectionProperties)
  }

  def getDataJdbc(tableName: String, connectionProperties: Properties): DataFrame = {
    // Same as the overload above, but always against the configured MYSQL_URL.
    SparkSessionBuilder.build(this.getClass.getSimpleName).read.jdbc(MYSQL_URL, tableName, connectionProperties)
  }

  /**
   * Returns defaulValue for null, the literal "null" or ""; ("null", "x") gives "x", while " " is
   * kept because whitespace counts as content.
   */
  def filterNullString(str: String, defaulValue: String): String = {
    var result = defaulValue
    if (str != null && !("null").equals(str) && StringUtils.isNotEmpty(str)) {
      result = str
    }
    result
  }

  // Parses entries separated by "%", fields by "|" and key/value by ":" into rows of
  // (category_name, category_level, start price, end price); the price is "start,end".
  def splitCategoryLevelString(str: String, sparkSession: SparkSession): RDD[Row] = {

    // Each "%" chunk becomes its own map; when a key repeats within a chunk, the last value wins.
    val strings: Array[String] = str.split("%")
    var list: ListBuffer[Row] = ListBuffer[Row]()
    val array = new util.ArrayList[mutable.HashMap[String, String]]
    for (s <- strings if s != null) {
      val fileMap = new mutable.HashMap[String, String]
      val strings1: Array[String] = s.split("\\|")
      for (s1 <- strings1 if s1 != null) {
        val strings2: Array[String] = s1.split(":")
        fileMap.put(strings2(0), strings2(1))
      }
      array.add(fileMap)
    }

    // One Row per chunk, in input order; the list is built on the driver and then distributed with
    // parallelize.
    for (i <- 0 to array.size() - 1) {
      val mapI = array.get(i)
      val categoryName = mapI.get("category_name").getOrElse(()).toString
      val categoryPrice = mapI.get("category_price").getOrElse(()).toString
      // A price of "10,20" yields start "10" and end "20"; every value stays a String.
      val startPrice: String = categoryPrice.split(",")(0)
      val endPrice: String = categoryPrice.split(",")(1)
      val categoryLevel = mapI.get("category_level").getOrElse(()).toString
      list.+=(Row(categoryName, categoryLevel, startPrice, endPrice))

    }
    sparkSession.sparkContext.parallelize(list.toList)

  }
  /**
   * Parses the same way with caller-chosen separators. String.split reads each one as a regular
   * expression, so a pipe must be passed as "\\|". The price is still split on ",".
   */
  def splitCategoryLevelString(str: String,outerCuter:String,middleCuter:String,lowerCuter:String, sparkSession: SparkSession): RDD[Row] = {

    val strings: Array[String] = str.split(outerCuter)
    var list: ListBuffer[Row] = ListBuffer[Row]()
    val array = new util.ArrayList[mutable.HashMap[String, String]]
    for (s <- strings if s != null) {
      val fileMap = new mutable.HashMap[String, String]
      val strings1: Array[String] = s.split(middleCuter)
      for (s1 <- strings1 if s1 != null) {
        val strings2: Array[String] = s1.split(lowerCuter)
        fileMap.put(strings2(0), strings2(1))
      }
      array.add(fileMap)
    }

    for (i <- 0 to array.size() - 1) {
      val mapI = array.get(i)
      val categoryName = mapI.get("category_name").getOrElse(()).toString
      val categoryPrice = mapI.get("category_price").getOrElse(()).toString
      val startPrice: java.lang.String = categoryPrice.split(",")(0)
      val endPrice: java.lang.String = categoryPrice.split(",")(1)
      val categoryLevel = mapI.get("category_level").getOrElse(()).toString
      list.+=(Row(categoryName, categoryLevel, startPrice, endPrice))

    }
    sparkSession.sparkContext.parallelize(list.toList)

  }

}
