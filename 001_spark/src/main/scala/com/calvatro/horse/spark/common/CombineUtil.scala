/*
 * Helpers that merge a key's group of records into its first record, plus genKey overloads that
 * join store and channel identifiers with underscores into one string key.
 */
package com.calvatro.horse.spark.common

import com.calvatro.horse.common.util.ObjectMapper

object CombineUtil {

  def sameClassCombine[T](
                         source:(String,Iterable[T])
                         ):(String,T) = {
    val key = source._1
    val userTargets = source._2.toList
    // An empty group throws NoSuchElementException here, so every group passed in must hold at
    // least one record.
    val headUserTarget = userTargets.head
    val leftUserTargets = userTargets.drop(1)
    // Each later record is passed to copyFieldValue together with the first record, in list order,
    // and the first record's object is returned under the unchanged key.
    leftUserTargets.foreach(u => {
      ObjectMapper.copyFieldValue(u,headUserTarget)
    })
    (key,headUserTarget)
  }
  /**
   * For example, genKey(1, 2, 3, "a") gives "1_2_3_a".
   */
  def genKey(companyId:Long,merchantId:Long,storeId:Long,channelCode:String):String = {
    companyId+"_"+merchantId+"_"+storeId+"_"+channelCode
  }
  def genKey(companyId:Long,merchantId:Long,storeId:Long,channelCode:String,terminalSource:Int):String = {
    companyId+"_"+merchantId+"_"+storeId+"_"+channelCode+"_"+terminalSource
  }
  def genKey(companyId:Long,merchantId:Long,storeId:Long,channelCode:String,terminalSource:Int,orgFlag:Int):String = {
    companyId+"_"+merchantId+"_"+storeId+"_"+channelCode+"_"+terminalSource+"_"+orgFlag
  }
  def genKey(companyId:Long,userId:Long,merchantId:Long,storeId:Long,channelCode:String,terminalSource:Int,orgFlag:Int):String = {
    companyId+"_"+userId+"_"+merchantId+"_"+storeId+"_"+channelCode+"_"+terminalSource+"_"+orgFlag
  }


}
