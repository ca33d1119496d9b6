/*
 * Holds the settings for one Spark job run in mutable bean fields: the date window, JDBC, Mongo,
 * Elasticsearch and Redis connections, data-quality, import/export, crawler and profile-search
 * parameters. Callers fill it through the setters. A shared Properties map is fed by
 * addProperties, read by getProperties and copied into Spark's configuration by injectSparkConf.
 */
package com.calvatro.horse.spark.model

import com.calvatro.horse.common.model.{SparkAddColsJobParams, SparkExportJobParams, SparkImportJobParams}
import com.calvatro.horse.model.crm.MarketUserProfileSearchRequest
import com.calvatro.horse.spark.common.DateUtil
import org.apache.spark.SparkConf

import scala.beans.BeanProperty
import scala.collection.JavaConverters._

/**
 * As a case class, its equality and hashCode use only env, so two contexts with different settings
 * but the same env compare equal.
 */
case class JobContext(var env:String) {

	@BeanProperty val driver: String = "com.mysql.jdbc.Driver"
	/**
	 * Both dates are set from DateUtil.yesterday() when the context is built, so the window covers
	 * a single day unless a setter changes it.
	 */
	@BeanProperty var startDate: String = DateUtil.yesterday()
	@BeanProperty var endDate: String = DateUtil.yesterday()
	@BeanProperty var jdbcUrl: String = ""
	@BeanProperty var username: String = ""
	@BeanProperty var password: String = ""
	@BeanProperty var properties: java.util.Properties = new java.util.Properties()

	def addProperties(prop: java.util.Properties): Unit = {
		// Not putAll: on Java 9+ Properties.putAll and Hashtable.putAll are both candidates and scalac finds the call ambiguous.
		prop.forEach((key, value) => this.properties.put(key, value))
	}

	/**
	 * A missing key makes get return null, and calling toString on it throws NullPointerException.
	 */
	def getProperties(key:String)=this.properties.get(key).toString

	@BeanProperty var mongoUrl: String = null

	@BeanProperty var esNodes: String = null
	@BeanProperty var esPort: String = null
	@BeanProperty var esUser: String = null
	@BeanProperty var esPass: String = null

	@BeanProperty var dataQualityRule: Array[Byte] = null
	@BeanProperty var dataQualityTableInfo: Array[Byte] = null
	@BeanProperty var dataQualityBatchId: String = null
	@BeanProperty var dataQualityJobName: String = null
	@BeanProperty var dataQualityJobId: Long = 0
	@BeanProperty var companyId: Long = -1 // 默认-1
	//画像
	@BeanProperty var request: MarketUserProfileSearchRequest = null

	//公共导入导出
	@BeanProperty var params: SparkImportJobParams = null
	@BeanProperty var exportParams: SparkExportJobParams = null

	@BeanProperty var redisUrl: String = null
	@BeanProperty var redisPort: String = null
	@BeanProperty var redisPassword: String = null

	//公共增加列
	@BeanProperty var addColsParams: SparkAddColsJobParams = null

	//爬虫
	@BeanProperty var crawlerCompanyId: Long = 0
	@BeanProperty var targetPlatform: String = null
	@BeanProperty var crawlerJobId: Long = 0

	// the product-matching job's message: the web service's SparkUtil puts its fields into the context instead
	@BeanProperty var productJobMessage: String = null

	@BeanProperty var batchId: String = null
	// 数据日期
	@BeanProperty var dataDate: String = null

	/**
	 * The env parameter hides the field of the same name; for example ("x", "prod", 3, 7) gives
	 * "prod_3_7_x".
	 */
	def getKey(configName: String, env: String, companyId: Long, merchantId: Long): String = {
		s"${env}_${companyId}_${merchantId}_${configName}"
	}

	/**
	 * Same layout as the four-argument form, with env, companyId and merchantId all set to -1.
	 */
	def getKey(configName: String): String = {
		s"-1_-1_-1_${configName}"
	}

	/**
	 * Each property is copied as a string, replacing any value the SparkConf already held under
	 * that key.
	 */
	def injectSparkConf(sparkConf: SparkConf): Unit = {
		this.properties.entrySet().asScala.foreach(config => {
			sparkConf.set(config.getKey.toString, config.getValue.toString)
		})
	}

}
