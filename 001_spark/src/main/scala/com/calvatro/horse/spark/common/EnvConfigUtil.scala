/*
 * Loads per-company, per-merchant configuration rows from a JDBC source through Spark and
 * publishes them to Redis with a 12-hour expiry. loadArray runs the caller's SQL as a subquery,
 * turns each row into an EnvConfig and collects the rows to the driver. loadMap keys those rows by
 * company, merchant and config key, while sendToRedis writes each value under an env-qualified key
 * and then one marker key per comma-separated element. The two getters read a key back and fall
 * back to the caller's default when Redis returns null.
 */
package com.calvatro.horse.spark.common;

import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.rdd.RDD

import scala.collection.mutable

object EnvConfigUtil {
  /**
    * 12小时的缓存时间
    */
  val TIME_OUT: Int = 12*60*60*1000

  /**
    * 配置的key:测试商家
    */
  val CONFIG_KEY: String = "is_test_merchant"

  /**
    * 配置的key:品类层级
    */
  val CONFIG_KEY_CATEGORY_LEVEL: String = "category_level"

  /**
    * 配置的key:价格敏感系数
    */
  val CONFIG_KEY_PRICE_ELASTIC: String = "price_elastic"

  /**
    * 配置的key:周期性常规品
    */
  val CONFIG_KEY_REGULAR_PRODUCT: String = "regular_product"

  /**
    * 配置的key:评论数
    */
  val CONFIG_KEY_PRODUCT_COMMENT: String = "product_comment"

  /**
    * 配置的key:大促层级
    */
  val CONFIG_KEY_PROMOTION_LEVEL: String = "promotion_level"
  /**
   * 规格
   */
  val CONFIG_KEY_CLOTH_SIZE: String = "cloth_size"

  /**
    * 数据文件夹
    */
  val CONFIG_KEY_SOURCE = "/user/mapred/spark-lib/horse-spark-source/dwdr/"
  /**
   * One configuration row; field names follow the company_id, merchant_id, env, config_key,
   * config_value and pool_name columns that loadArray reads.
   */
  case class EnvConfig(companyId:Long,merchantId:Long,env:String,configKey:String,configValue:String,poolName:String)

  def loadMap(dataSetRequest: DataSetRequest,selectSql:String) = {
    var m = mutable.Map[String,EnvConfig]()

    // The map key leaves out env, so rows that differ only by env overwrite each other and the
    // last row read wins.
    for (envConfig: EnvConfig <- loadArray(dataSetRequest,selectSql)){
      // key 不含 env: companyId_merchantId_configKey
      var key: String = envConfig.companyId+"_"+envConfig.merchantId+"_"+envConfig.configKey
      m+=(key->envConfig)
    }
    m
  }
  /**
   * Fields inside the selected rows are not checked for null.
   */
  def loadArray(dataSetRequest: DataSetRequest,selectSql:String) : Array[EnvConfig] = {

    val session = SparkSessionBuilder.build(this.getClass.getSimpleName)
    var params = dataSetRequest.getParams
    var jdbc=""
    var driver=""
    var username=""
    var password=""
    // Credentials come from params when it is set, or else straight from the request. The driver
    // is taken from the request in both branches.
    if(params==null){
      jdbc=dataSetRequest.getJdbcUrl
      driver=dataSetRequest.getDriver
      username=dataSetRequest.getUsername
      password=dataSetRequest.getPassword
    }else{
      jdbc=params.getJdbcUrl
      driver=dataSetRequest.getDriver
      username=params.getUsername
      password=params.getPassword
    }

    // Spark's JDBC dbtable option wraps the SQL as a subquery with an alias. The selected columns
    // must carry the names read in the map below.
    val df: RDD[EnvConfig] =     session.read.format("jdbc")
      .options(
        Map(
          "url" -> jdbc,
          "driver" -> driver,
          "dbtable" -> ("("+selectSql+") as temporary_table "),
          "user" -> username,
          "password" -> password
        )
      )
      .load()
      .rdd
      .map(
        line => {

          var companyId: Long = line.getAs[Long]("company_id")
          var merchantId: Long = line.getAs[Long]("merchant_id")
          var env: String = line.getAs[String]("env")
          var configKey: String = line.getAs[String]("config_key")
          var configValue: String = line.getAs[String]("config_value")
          var poolName: String = line.getAs[String]("pool_name")

          EnvConfig(companyId, merchantId, env, configKey, configValue, poolName)
        })
    // Brings every row back to the driver, so the whole result must fit in driver memory.
    df.collect()

  }

  /**
   * Redis gets the full value first, then the per-element markers.
   */
  def sendToRedis(envConfigArray : Array[EnvConfig],dataSetRequest: DataSetRequest) = {

    val redisUtil = DataUtil.getRedisUtil(dataSetRequest.getProperties)
    for (envConfig <- envConfigArray){
      redisUtil.put(genKey(envConfig.companyId, envConfig.merchantId,envConfig.env,envConfig.configKey),envConfig.configValue,TIME_OUT)
    }
    sendSubstratumToRedis(envConfigArray,dataSetRequest)
  }

  def sendSubstratumToRedis(envConfigArray : Array[EnvConfig],dataSetRequest: DataSetRequest): Unit ={
    val redisUtil = DataUtil.getRedisUtil(dataSetRequest.getProperties)
    for (envConfig <- envConfigArray){
      val value = envConfig.configValue
      if (value != null) {
        // With value "a,b" for 1_2_prod_category_level, the keys 1_2_prod_category_level_a and
        // 1_2_prod_category_level_b are each set to 1.
        val elements = value.split(",")
        for (element <- elements){
          if (element != null){
            redisUtil.put(genSubstratumKey(envConfig.companyId, envConfig.merchantId,envConfig.env,envConfig.configKey,element),1,TIME_OUT)
          }
        }
      }
    }
  }

  /**
   * With companyId 1, merchantId 2, env "prod" and configKey "price_elastic", the key is
   * "1_2_prod_price_elastic".
   */
  def genKey(companyId: Long, merchantId: Long,env: String,configKey: String):String = {
    companyId+"_"+merchantId+"_"+env+"_"+configKey
  }

  def genSubstratumKey(companyId: Long, merchantId: Long,env: String,configKey: String,element : String):String = {
    companyId+"_"+merchantId+"_"+env+"_"+configKey+"_"+element
  }


  def getIntFromRedis(dataSetRequest: DataSetRequest, key : String, defaultValue : Int) : Int = {
    val redisUtil = DataUtil.getRedisUtil(dataSetRequest.getProperties)

    var result : Int = defaultValue
    val value : String = redisUtil.getString(key)
    if (value != null) {
      // A stored value that is not a plain integer throws NumberFormatException, and the default
      // is not used in that case.
      result = value.toInt
    }
    result
  }

  def getStringFromRedis(dataSetRequest: DataSetRequest, key : String, defaultValue : String) : String = {
    val redisUtil = DataUtil.getRedisUtil(dataSetRequest.getProperties)

    var result : String = defaultValue
    val value : String = redisUtil.getString(key)
    if (value != null) {
      result = value
    }
    result
  }

}
