/*
 * Loads one env's channel rows through Spark SQL into a driver-side map and resolves a company's
 * channel by code or by name. Rows are reduced to the highest version_no per company and code,
 * then collected. Each row is stored under both its code key and its name key, so either spelling
 * returns the same SysChannel.
 */
package com.calvatro.horse.spark.common

import org.apache.spark.sql.Row

import scala.collection.mutable.Map

object SysChannelUtil {

  case class SysChannel(companyId:Long,channelCode:String,channelName:String,versionNo:Long)

  /**
   * Joins id and text with an underscore, e.g. 12 and "APP" give "12_APP"; codes and names share
   * this key space.
   */
  def genKey(companyId:Long,channelCodeOrChannelName:String):String={
    companyId+"_"+channelCodeOrChannelName
  }

  def readChannel(env: String):Map[String,SysChannel]={
    val spark=SparkSessionBuilder.build(this.getClass.getSimpleName)
    // 转义 env 中的反斜杠和单引号，避免拼接 SQL 注入
    val safeEnv = env.replace("\\", "\\\\").replace("'", "\\'")
    val sql = "select company_id,channel_code,channel_name,version_no from ods.ods_bi_sys_channel where env='"+safeEnv+"'"
    val data=spark.sql(sql).rdd.map((line: Row) => {
      var companyId=line.getAs[Long](line.fieldIndex("company_id"))
      var channelCode=line.getAs[String](line.fieldIndex("channel_code"))
      var channelName=line.getAs[String](line.fieldIndex("channel_name"))
      var versionNo=line.getAs[Long](line.fieldIndex("version_no"))

      var sysChannel= SysChannel(companyId,channelCode,channelName,versionNo)

      (genKey(companyId,channelCode),sysChannel)
    }).reduceByKey((a,b)=>{
      // Keeps the higher versionNo; on equal versions the left argument is kept.
      var highestVersionSysChannel=a

      if(a.versionNo<b.versionNo){
        highestVersionSysChannel=b
      }
      highestVersionSysChannel
    }).map(_._2).collect()

    var m = Map[String, SysChannel]()
    for (sysChannel <- data if sysChannel != null) {
      m += (genKey(sysChannel.companyId,sysChannel.channelCode) -> sysChannel)
      // When a channel's name equals another channel's code in the same company, whichever entry
      // is written last wins.
      m += (genKey(sysChannel.companyId,sysChannel.channelName) -> sysChannel)
    }

    m
  }

  def getChannelCode(m:Map[String, SysChannel],companyId:Long,channelCodeOrChannelName:String):String={
    val sysChannel = m.get(genKey(companyId,channelCodeOrChannelName))
    // A missing key yields "-99", while getChannelName yields an empty string.
    var resultValue="-99"
    if (sysChannel != None) {
      resultValue=sysChannel.get.channelCode
    }
    resultValue
  }

  def getChannelName(m:Map[String, SysChannel],companyId:Long,channelCodeOrChannelName:String):String={
    val sysChannel = m.get(genKey(companyId,channelCodeOrChannelName))
    var resultValue=""
    if (sysChannel != None) {
      resultValue=sysChannel.get.channelName
    }
    resultValue
  }

  /**
   * Only 7, 44, 45, 3, 9 and 10 map to a label; any other code gives "-99".
   */
  def convertChannelCode(identityTypeCode:Integer):String={
    var result="-99"

    if(identityTypeCode==7){
      result="B2B"
    }
    if(identityTypeCode==44){
      result="O2O"
    }
    if(identityTypeCode==45){
      result="B2C"
    }
    if(identityTypeCode==3||identityTypeCode==9||identityTypeCode==10){
      result="ERP"
    }

    result
  }

}
