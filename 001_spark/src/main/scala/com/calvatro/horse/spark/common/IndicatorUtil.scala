/*
 * Loads indicator definitions for one environment from the ads.indicator_definition table and
 * looks up configured values per company, topic, channel and indicator code. The two readers run
 * the same query, collect every row to the driver as IndicatorDefinition, and then index them
 * differently: one key per definition, or one key per comma-separated value. The getters take a
 * map built by the matching reader. They try the exact channel first, then the channel "-1", and
 * then the caller's default. Keys are built with "_" separators, so the getters must format them
 * exactly as the readers do.
 */
package com.calvatro.horse.spark.common

import org.apache.spark.sql.SparkSession

import scala.collection.mutable
object IndicatorUtil {

  /**
   * Row-shaped copy of one definition; explain is filled from the "explains" column, and value
   * holds the raw configured text that the getters parse.
   */
  case class IndicatorDefinition(companyId:Long,topic:String,channelCode:String,name:String,code:String,explain:String,expression:String,symbol:String,value:String,version:String) {

  }

  def readIndicatorDefinition(env:String): mutable.Map[String,IndicatorDefinition] = {

    // The session comes from SparkSessionBuilder and is named after this object.
    val spark:SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // escape the value so it cannot leave the SQL string literal
    val safeEnv = if (env == null) env else env.replace("\\", "\\\\").replace("'", "\\'")
    // The environment filter is appended to the query as a single-quoted literal after the SQLUtil
    // fragments.
    val sql = "select * from ads.indicator_definition" + SQLUtil.where + SQLUtil.ENV + "'" + safeEnv + "'"

    val dataset = spark.sql(sql)
    import spark.implicits._
    val indicatorDefinitions = dataset
      .map(line => {
        // fieldIndex throws if the named column is absent, so the table must expose every column
        // read here.
        val companyId = line.getAs[Long](line.fieldIndex("company_id"))
        val topic = line.getAs[String](line.fieldIndex("topic"))
        val channelCode = line.getAs[String](line.fieldIndex("channel_code"))
        val name = line.getAs[String](line.fieldIndex("name"))
        val code = line.getAs[String](line.fieldIndex("code"))
        val explain = line.getAs[String](line.fieldIndex("explains"))
        val expression = line.getAs[String](line.fieldIndex("expression"))
        val symbol = line.getAs[String](line.fieldIndex("symbol"))
        val value = line.getAs[String](line.fieldIndex("value"))
        val version = line.getAs[String](line.fieldIndex("version"))

        IndicatorDefinition(companyId,topic,channelCode,name,code,explain,expression,symbol,value,version)
      }).collect()

    var map:mutable.Map[String,IndicatorDefinition] = mutable.Map[String,IndicatorDefinition]()
    indicatorDefinitions.filter(_ != null).foreach(indicatorDefinition => {
      // Key format is companyId_topic_channelCode_code; company 7, topic "t", channel "c1", code
      // "k" gives "7_t_c1_k". A later row with the same key overwrites an earlier one.
      val key = indicatorDefinition.companyId + "_" + indicatorDefinition.topic + "_" + indicatorDefinition.channelCode + "_" + indicatorDefinition.code
      map += (key -> indicatorDefinition)
    })

    map
  }

  /**
    * 指标配置系统（多值）
   */
  def readIndicatorDefinitionMultiple(env:String): mutable.Map[String,Int] = {

    val spark:SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // escape the value so it cannot leave the SQL string literal
    val safeEnv = if (env == null) env else env.replace("\\", "\\\\").replace("'", "\\'")
    val sql = "select * from ads.indicator_definition" + SQLUtil.where + SQLUtil.ENV + "'" + safeEnv + "'"

    val dataset = spark.sql(sql)
    import spark.implicits._
    val indicatorDefinitions = dataset
      .map(line => {
        val companyId = line.getAs[Long](line.fieldIndex("company_id"))
        val topic = line.getAs[String](line.fieldIndex("topic"))
        val channelCode = line.getAs[String](line.fieldIndex("channel_code"))
        val name = line.getAs[String](line.fieldIndex("name"))
        val code = line.getAs[String](line.fieldIndex("code"))
        val explain = line.getAs[String](line.fieldIndex("explains"))
        val expression = line.getAs[String](line.fieldIndex("expression"))
        val symbol = line.getAs[String](line.fieldIndex("symbol"))
        val value = line.getAs[String](line.fieldIndex("value"))
        val version = line.getAs[String](line.fieldIndex("version"))

        IndicatorDefinition(companyId,topic,channelCode,name,code,explain,expression,symbol,value,version)
      }).collect()

    var map:mutable.Map[String,Int] = mutable.Map[String,Int]()
    indicatorDefinitions.filter(_ != null).foreach(indicatorDefinition => {
      val valueString = indicatorDefinition.value
      if(valueString != null){
        // split(",") turns "a,b" into two keys ending in "_a" and "_b". Trailing empty pieces are
        // dropped, but an empty value still yields one empty piece and a key ending in "_".
        val values: Array[String] = valueString.split(",")
        if(values.length > 0){
          values.filter(_ != null).foreach(value => {
            val key = indicatorDefinition.companyId + "_" + indicatorDefinition.topic + "_" + indicatorDefinition.channelCode + "_" + indicatorDefinition.code + "_" + value
            // Only presence matters; every stored entry is 1, and duplicate values collapse into
            // one key.
            map += (key -> 1)
          })
        }
      }
    })

    map
  }

  def getValue(m:mutable.Map[String,IndicatorDefinition],companyId:Long,topic:String,channelCode:String,code:String,defaultValue:Int):Int = {
    val key = companyId + "_" + topic + "_" + channelCode + "_" + code
    val indicatorDefinition: Option[IndicatorDefinition] = m.get(key)
    var resultValue = 0
    if(indicatorDefinition != None && indicatorDefinition != null){
      // toInt throws NumberFormatException when the stored value is not an integer string, so
      // numeric indicators must store plain digits.
      resultValue = indicatorDefinition.get.value.toInt
    }else{//如果渠道纬度没匹配上，试下是否有全渠道配置
      // Fallback key uses channel "-1", e.g. "7_t_-1_k", so an all-channel definition applies when
      // no channel-specific one exists.
      val newKey = companyId + "_" + topic + "_" + "-1" + "_" + code
      val allChannelIndicatorDefinition = m.get(newKey)
      if(allChannelIndicatorDefinition != None && allChannelIndicatorDefinition != null){
        resultValue = allChannelIndicatorDefinition.get.value.toInt
      }else{
        resultValue = defaultValue
      }
    }
    resultValue
  }

  def getNewValue(m:mutable.Map[String,IndicatorDefinition],companyId:Long,topic:String,channelCode:String,code:String,defaultValue:Int):Int = {
    val key = companyId + "_" + topic + "_" + channelCode + "_" + code
    val indicatorDefinition: Option[IndicatorDefinition] = m.get(key)
    var resultValue = 0
    if(indicatorDefinition != None && indicatorDefinition != null){
      // A "~" range keeps its upper bound: "3~10" gives 10 and "5" gives 5. Three or more parts
      // leave the result at 0 rather than the default.
      val resA = indicatorDefinition.get.value.toString.split("~")
      if(resA.length==2){
        resultValue = resA(1).toInt
      }else if(resA.length==1){
        resultValue = resA(0).toInt
      }
    }else{
      val newKey = companyId + "_" + topic + "_" + "-1" + "_" + code
      val allChannelIndicatorDefinition = m.get(newKey)
      if(allChannelIndicatorDefinition != None && allChannelIndicatorDefinition != null){
        val resA = allChannelIndicatorDefinition.get.value.toString.split("~")
        if(resA.length==2){
          resultValue = resA(1).toInt
        }else if(resA.length==1){
          resultValue = resA(0).toInt
        }
      }else{
        resultValue = defaultValue
      }
    }
    resultValue
  }

  def getStringValue(m:mutable.Map[String,IndicatorDefinition],companyId:Long,topic:String,channelCode:String,code:String,defaultValue:String):String = {
    val key = companyId + "_" + topic + "_" + channelCode + "_" + code
    val indicatorDefinition: Option[IndicatorDefinition] = m.get(key)
    var resultValue = ""
    if(indicatorDefinition != None && indicatorDefinition != null){
      // Returns the raw text with no parsing, so any format is passed through to the caller.
      resultValue = indicatorDefinition.get.value.toString
    }else{//如果渠道纬度没匹配上，试下是否有全渠道配置
      val newKey = companyId + "_" + topic + "_" + "-1" + "_" + code
      val allChannelIndicatorDefinition = m.get(newKey)
      if(allChannelIndicatorDefinition != None && allChannelIndicatorDefinition != null){
        resultValue = allChannelIndicatorDefinition.get.value.toString
      }else{
        resultValue = defaultValue
      }
    }
    resultValue
  }

  /**
    * 有值返回1，无值返回默认值（多值类型)
   */
  def getHasValue(m:mutable.Map[String,Int],companyId:Long,topic:String,channelCode:String,code:String,value:Any,defaultValue:Int):Int = {
    // value is turned into text by concatenation, so it must print the same way as the split
    // pieces; Int 5 matches a stored "5".
    val key = companyId + "_" + topic + "_" + channelCode + "_" + code + "_" + value
    val hasValue: Option[Int] = m.get(key)
    var resultValue = 0
    if(hasValue != None && hasValue != null){
      // A hit returns the stored 1. A miss on both the exact channel and channel "-1" returns
      // defaultValue.
      resultValue = hasValue.get
    }else{//如果渠道纬度没匹配上，试下是否有全渠道配置
      val newKey = companyId + "_" + topic + "_" + "-1" + "_" + code + "_" + value
      val allChannelHasValue = m.get(newKey)
      if(allChannelHasValue != None && allChannelHasValue != null){
        resultValue = allChannelHasValue.get
      }else{
        resultValue = defaultValue
      }
    }
    resultValue
  }
}
