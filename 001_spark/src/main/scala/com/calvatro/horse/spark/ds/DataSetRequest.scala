/*
 * Holds the mutable bean-style settings that a dataset load reads: env and date range, JDBC
 * credentials, data-quality job data, import and export job params, and Redis, Mongo and crawler
 * fields. The SQL condition methods turn env, startDate and endDate into a quoted filter fragment,
 * optionally prefixed by a table alias. The getKey methods build underscore-joined key strings.
 */
package com.calvatro.horse.spark.ds

import java.util.Properties

import com.calvatro.horse.common.model.{SparkExportJobParams, SparkImportJobParams}
import com.calvatro.horse.model.crm.MarketUserProfileSearchRequest
import com.calvatro.horse.spark.common.{DateUtil, EnvUtil}

import scala.beans.BeanProperty

case class DataSetRequest() {

  @BeanProperty var env: String = EnvUtil.prod_branch
  /**
   * startDate and endDate both default to DateUtil.yesterday(), so unless one is set the range
   * starts and ends on the same date.
   */
  @BeanProperty var startDate: String = DateUtil.yesterday()
  @BeanProperty var endDate: String = DateUtil.yesterday()
  @BeanProperty var jdbcUrl: String = ""
  @BeanProperty var username: String = ""
  @BeanProperty var password: String = ""

  @BeanProperty var dataQualityRule:Array[Byte] = null
  @BeanProperty var dataQualityTableInfo:Array[Byte] = null
  @BeanProperty var dataQualityJobId:Long = 0l
  @BeanProperty var dataQualityJobName :String = ""
  @BeanProperty var dataQualityBatchId :String = ""

  /**
   * Defaults to -1, the same value the single-argument getKey writes into every id slot.
   */
  @BeanProperty var companyId: Long = -1l

  @BeanProperty var properties = new Properties()
  /**
   * Because this is a val, the bean annotation generates only a getter, so the driver class name
   * cannot be set per request.
   */
  @BeanProperty val driver = "com.mysql.jdbc.Driver"

  @BeanProperty var params: SparkImportJobParams = null

  @BeanProperty var exportParams: SparkExportJobParams = null

  // for redis
  @BeanProperty var redisUrl: String = null
  @BeanProperty var redisPort: String = null
  @BeanProperty var redisPassword: String = null
  // for mongo
  @BeanProperty var mongoUrl: String = null
  @BeanProperty var request: MarketUserProfileSearchRequest = null

  @BeanProperty var crawlerCompanyId: Long = 0l
  @BeanProperty var targetPlatform: String = null
  @BeanProperty var crawlerJobId: Long = 0l
  @BeanProperty var batchId: String = null
  @BeanProperty var dataDate: String = null

  /*
  i.e. where env='prod' and dt >= '2019-09-01' and dt <= '2019-09-05'
   */
  def getSQLCondition(): String = {
    " env=" + quoteLiteral(env) +
      " and dt >= " + quoteLiteral(startDate) +
      " and dt <= " + quoteLiteral(endDate) + " "
  }

  /*
  i.e. where t1.env='prod' and t1.dt >= '2019-09-01' and t1.dt <= '2019-09-05'
   */
  def getSQLCondition(tableAlias: String): String = {
    " " + tableAlias  + "." +  "env=" + quoteLiteral(env) +
      " and " + tableAlias  + "." +  "dt >= " + quoteLiteral(startDate) +
      " and " + tableAlias  + "." +  "dt <= " + quoteLiteral(endDate) + " "
  }

  /**
   * Wraps a value in single quotes for the SQL conditions. Backslashes are doubled before quotes
   * are escaped, so the backslashes added for quotes are not doubled again: O'Brien becomes
   * 'O\'Brien'. String.valueOf turns null into the text null, giving 'null'.
   */
  private def quoteLiteral(value: String): String = {
    "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'"
  }

  //for redis get
  def getKey(configName: String, env: String, companyId: Long, merchantId: Long): String = {
    // Joins the parts with underscores, env first and configName last: ("cfg", "prod", 5, 7) gives
    // prod_5_7_cfg. The env parameter shadows the field.
    env + "_" + companyId + "_" + merchantId + "_" + configName
  }

  /**
   * Puts -1 in all three id slots, so "cfg" gives -1_-1_-1_cfg.
   */
  def getKey(configName: String): String = {
    "-1" + "_" + "-1" + "_" + "-1" + "_" + configName
  }
}
