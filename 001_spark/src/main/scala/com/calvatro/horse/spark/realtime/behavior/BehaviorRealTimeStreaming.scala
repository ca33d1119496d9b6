/*
 * Turns JSON behaviour events into running per-day and per-hour visit counters and emits them as
 * BehaviorUpdate objects. Each event becomes a Record tagged with an org level, and is copied
 * upward so that store events also count at merchant and company level, and merchant events also
 * count at company level. Redis putIfNotExist marks users and SKUs seen for the first time in a
 * day or an hour by setting 1L flags on the record. mapWithState then adds those flags into Status
 * totals kept per key. Updates that share a key within a batch are merged by reduceByKey before
 * the stream is returned.
 */
package com.calvatro.horse.spark.realtime.behavior

import java.util

import com.google.gson.JsonObject
import com.calvatro.horse.constants.DataType
import com.calvatro.horse.model.behavior.Status
import com.calvatro.horse.model.message.BehaviorUpdate
import com.calvatro.horse.spark.common.{DataUtil, Dict, EnvUtil, GsonUtil}
import com.calvatro.horse.spark.model.JobContext
import com.calvatro.horse.spark.realtime.AbstractRealTimeKafkaStreaming
import com.calvatro.horse.spark.realtime.model.Record
import com.calvatro.horse.store.hdfs.HDFSUtil
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.{Minutes, State, StateSpec}

class BehaviorRealTimeStreaming(jobContext: JobContext) extends AbstractRealTimeKafkaStreaming[BehaviorUpdate, BehaviorUpdate](jobContext) {

  /**
   * Besides naming the output topic, this value is stamped on every emitted update through
   * setTopic.
   */
  val sourceTopic = "behavior_change"
  val sinkTopic = "realtime_behavior"
  override def genSourceTopic(): String = sourceTopic

  override def genSinkTopic(): String = sinkTopic

  override def transform(stream: DStream[JsonObject]): DStream[BehaviorUpdate] = {

    println("behavior transforming ....")
    // Per genKey, the state is a map from "dataDt" and "dataDt_hour" to a cumulative Status. For
    // example, a record with hour 9 updates the entries dataDt and dataDt + "_9". The function
    // yields null while the key is timing out or has no value.
    val stateUpdateFunction = (key: String, value: Option[Record], state: State[util.HashMap[String, Status]]) => {
      if (!state.isTimingOut) {
        if (!value.isEmpty) {
          //uv, pv, productUv, productPv
          if (!state.exists()) {
            // An empty map is stored on the first record for a key, so the state.get() below
            // returns a map that can be filled.
            val defaultState = new util.HashMap[String, Status]()
            state.update(defaultState)
          }
          val record: Record = value.getOrElse(null)
          val keyDay = record.dataDt
          val keyDayHour = record.dataDt + "_" + record.hour
          val eventName: Int = record.ev
          val currentState: util.HashMap[String, Status] = state.get()
          var updatedHourState = currentState.get(keyDayHour)
          var updatedDayState = currentState.get(keyDay)
          // The hour Status is updated first and the day Status second, each from its own family
          // of record flags.
          updatedHourState = getUpdatedState(updatedHourState, DataType.DATE_HOUR, record, eventName, updatedDayState)
          currentState.put(keyDayHour, updatedHourState)
          updatedDayState = getUpdatedState(updatedDayState, DataType.DATE, record, eventName, updatedDayState)
          currentState.put(keyDay, updatedDayState)
          // The map was changed in place, and update writes it back into Spark's state for the
          // next batch.
          state.update(currentState)
          val behaviorUpdate = new BehaviorUpdate(record.dataDt, record.hour, record.minute,
            record.merchant_id, record.companyId, record.env, record.org_flag, record.store_id, record.channel_code)

          // These are running totals from state, not per-event values, which is why merge takes
          // the maximum of them.
          behaviorUpdate.setDayUv(updatedDayState.getUv)
          behaviorUpdate.setDayProductDetailPageUv(updatedDayState.getDetailUv)
          behaviorUpdate.setDayPv(updatedDayState.getPv)
          behaviorUpdate.setDayProductPv(updatedDayState.getSkuPv)
          behaviorUpdate.setDayAccessSKUNum(updatedDayState.getAccessSKUNum)

          behaviorUpdate.setHourPv(updatedHourState.getPv)
          behaviorUpdate.setHourUv(updatedHourState.getUv)
          behaviorUpdate.setHourProductDetailPageUv(updatedHourState.getDetailUv)
          behaviorUpdate.setHourProductPv(updatedHourState.getSkuPv)
          behaviorUpdate.setHourAccessSKUNum(updatedHourState.getAccessSKUNum)
          // Each update stands for exactly one event, so minute pv is 1 and merge sums it. Minute
          // UVs are fixed at 0.
          behaviorUpdate.setMinutePv(1L)
          behaviorUpdate.setMinuteProductDetailPageUv(0L)
          behaviorUpdate.setMinuteUv(0L)
          behaviorUpdate.setTopic(sinkTopic)
          behaviorUpdate
        } else {
          null
        }
      } else {
        null
      }
    }

    val stream1 = stream.map(line => {
      GsonUtil.getInstance().fromJson(line, classOf[Record])
    }).map(line => {
      val merchantId = line.merchant_id
      val storeId = line.store_id
      // Org level: 1 when both merchant and store are -1, 2 when only the store is -1, and 3 for a
      // concrete store.
      if (merchantId == -1 && storeId == -1) {
        line.org_flag = 1
      } else if (storeId == -1) {
        line.org_flag = 2
      } else {
        line.org_flag = 3
      }
      line
    })
    // Store-level records are copied as merchant-level records, with store_id -1 and org_flag 2.
    val stream2 = stream1.filter(line => line.org_flag == 3).map(line => {
      new Record(line.companyId, line.merchant_id, line.dataDt, line.hour, line.minute, line.gu, line.userId, line.ev, line.env, line.channel_code, -1, 2, line.pri)
    })
    // Original merchant-level records and the copies from stream2 are copied again as
    // company-level records, with merchant and store -1 and org_flag 1. A single store event
    // therefore yields three records, with flags 3, 2 and 1.
    val stream3 = stream1.union(stream2).filter(line => line.org_flag == 2).map(line => {
      new Record(line.companyId, -1, line.dataDt, line.hour, line.minute, line.gu, line.userId, line.ev, line.env, line.channel_code, -1, 1, line.pri)
    })
    val allLevelRecords = stream1.union(stream2).union(stream3)
    // Counters are cumulative, so the larger value is the later one. For example, dayPv 5 and 6
    // merge to 6, while minutePv values 1 and 1 sum to 2.
    def merge (a: BehaviorUpdate, b: BehaviorUpdate) = {
      a.setDayPv(Math.max(a.getDayPv, b.getDayPv))
      a.setDayUv(Math.max(a.getDayUv, b.getDayUv))
      a.setDayProductDetailPageUv(Math.max(a.getDayProductDetailPageUv, b.getDayProductDetailPageUv))
      a.setDayProductPv(Math.max(a.getDayProductPv, b.getDayProductPv))
      a.setDayAccessSKUNum(Math.max(a.getDayAccessSKUNum, b.getDayAccessSKUNum))

      a.setHourPv(Math.max(a.getHourPv, b.getHourPv))
      a.setHourUv(Math.max(a.getHourUv, b.getHourUv))
      a.setHourProductDetailPageUv(Math.max(a.getHourProductDetailPageUv, b.getHourProductDetailPageUv))
      a.setHourProductPv(Math.max(a.getHourProductPv, b.getHourProductPv))
      a.setHourAccessSKUNum(Math.max(a.getHourAccessSKUNum, b.getHourAccessSKUNum))

      a.setMinutePv(a.getMinutePv + b.getMinutePv)
      a
    }
    val result = allLevelRecords.mapPartitions(partition => {
      // One Redis helper is obtained per partition and shared by every record in it.
      val redisUtil = DataUtil.getRedisUtil(jobContext.getProperties)
      // toList runs all the Redis checks while redisUtil is still in scope, before the iterator is
      // handed back.
      val newPartition = partition.map(record => {
        // Falls back to gu when userId is null or empty, so anonymous visitors are still counted.
        val userId = if (record.userId != null && !(record.userId equals ("")))
          record.userId
        else
          record.gu
        // The key includes the org fields and dataDt, so each level and day judges uniqueness on
        // its own. The TTL is 24 hours in milliseconds.
        val newDayUserAccessPageKey = DataUtil.genRedisNewDayAccessUserKey("new_user_access_", record.companyId, userId, jobContext.env, record.merchant_id, record.store_id, record.channel_code, record.org_flag, record.dataDt)
        val isNewDayUser = redisUtil.putIfNotExist(newDayUserAccessPageKey, record.userId, 1000 * 60 * 60 * 24)// 判断userid是否为今天访问的新用户
        if (isNewDayUser) { //如果是今天的新增用户，则记录
          record.setDayUv(1L)
        }
        val newDayHourUserAccessPageKey = DataUtil.genRedisNewDayHourAccessUserKey("new_user_access_", record.companyId, userId, jobContext.env, record.merchant_id, record.store_id, record.channel_code, record.org_flag, record.dataDt , record.hour)
        // The same check is repeated per hour, with a one-hour TTL.
        val isNewDayHourUser = redisUtil.putIfNotExist(newDayHourUserAccessPageKey, record.userId, 1000 * 60 * 60 )// 判断userid是否为本小时访问的新用户
        if (isNewDayHourUser) { //如果是本小时的新增用户，则记录
          record.setHourUv(1L)
        }
        // Every detail-page event counts toward product pv. The uniqueness checks below apply only
        // to detail pages.
        if (record.ev == Dict.detail_page_event_name) { //商品详情页pv
          record.setDayProductPv(1L)
          record.setHourProductPv(1L)
          val newDayUserAccessDetailPageKey = DataUtil.genRedisNewDayAccessUserKey("new_user_access_detail_", record.companyId, userId, jobContext.env, record.merchant_id, record.store_id, record.channel_code, record.org_flag, record.dataDt)
          val isNewDayDetailUser = redisUtil.putIfNotExist(newDayUserAccessDetailPageKey, record.userId, 1000 * 60 * 60 * 24)// 判断userid是否为今天访问的新商品详细页用户
          if (isNewDayDetailUser) { //如果是今天的新增用户，则记录
            record.setDayProductDetailPageUv(1L)
          }
          val newDayHourUserAccessDetailPageKey = DataUtil.genRedisNewDayHourAccessUserKey("new_user_access_detail_", record.companyId, userId, jobContext.env, record.merchant_id, record.store_id, record.channel_code, record.org_flag, record.dataDt, record.hour)
          val isNewDayHourDetailUser = redisUtil.putIfNotExist(newDayHourUserAccessDetailPageKey, record.userId, 1000 * 60 * 60 )// 判断userid是否为本小时访问的新商品详细页用户
          if (isNewDayHourDetailUser) { //如果是本小时的新增用户，则记录
            record.setHourProductDetailPageUv(1L)
          }
          // The SKU keys put record.pri where the user id goes, so they count distinct SKUs rather
          // than users.
          val newDaySkuAccessDetailPageKey = DataUtil.genRedisNewDayAccessUserKey("new_sku_access_", record.companyId, record.pri, jobContext.env, record.merchant_id, record.store_id, record.channel_code, record.org_flag, record.dataDt)
          val isNewDaySKU = redisUtil.putIfNotExist(newDaySkuAccessDetailPageKey, record.userId, 1000 * 60 * 60 * 24)// 判断sku是否属于今天访问的新商品
          if (isNewDaySKU) { //如果是今天的新增商品，则记录
            record.setDayAccessSKUNum(1L)
          }
          val newHourSkuAccessDetailPageKey = DataUtil.genRedisNewDayHourAccessUserKey("new_sku_access_", record.companyId, record.pri, jobContext.env, record.merchant_id, record.store_id, record.channel_code, record.org_flag, record.dataDt, record.hour)
          val isNewHourSKu = redisUtil.putIfNotExist(newHourSkuAccessDetailPageKey, record.userId, 1000 * 60 * 60 )// 判断sku是否属于本小时访问的新商品
          if (isNewHourSKu) { //如果是本小时的新增商品，则记录
            record.setHourAccessSKUNum(1L)
          }
        }
        record
      }).toList
      newPartition.iterator
    }).map(line => (line.genKey(), line)).mapWithState(StateSpec.function(stateUpdateFunction).timeout(Minutes(60 * 24)).numPartitions(3))
      .filter(line => line != None && line != null).map(line => (line.genKey(), line))
      .reduceByKey((a, b) => merge(a, b)).map(x => x._2)
    result
  }
  /**
   * Creates a fresh Status when none exists. pv always grows by 1, and the other counters add the
   * record's 0/1 flags from the day or the hour family, chosen by flag. For example, a day Status
   * with pv 4 and uv 2, given a record with dayUv 1, becomes pv 5 and uv 3.
   */
  def getUpdatedState(state: Status, flag: DataType, record: Record, eventName: Int, parentState: Status): Status = {
    var updatedState = state
    if (updatedState == null || (updatedState.equals(None))) {
      updatedState = new Status(flag)
    }
    if (flag.equals(DataType.DATE)) {
        updatedState.setPv(updatedState.getPv + 1)
        updatedState.setUv(updatedState.getUv + record.getDayUv)
        updatedState.setDetailUv(updatedState.getDetailUv + record.getDayProductDetailPageUv)
        updatedState.setSkuPv(updatedState.getSkuPv + record.getDayProductPv)
        updatedState.setAccessSKUNum(updatedState.getAccessSKUNum + record.getDayAccessSKUNum)
    } else if (flag.equals(DataType.DATE_HOUR)) {
      updatedState.setPv(updatedState.getPv + 1)
      updatedState.setUv(updatedState.getUv + record.hourUv)
      updatedState.setDetailUv(updatedState.getDetailUv + record.hourProductDetailPageUv)
      updatedState.setSkuPv(updatedState.getSkuPv + record.getHourProductPv)
      updatedState.setAccessSKUNum(updatedState.getAccessSKUNum + record.getHourAccessSKUNum)
    }
    updatedState
  }
}

object BehaviorRealTimeStreaming extends Serializable {
  /**
   * Builds the job context from args and exits early when it cannot be built.
   */
  def main(args: Array[String]): Unit = {
    val jobContext = EnvUtil.convertToJobContext(args)
    if (jobContext == null) {
      println("jobContext is null  !!!")
      return ;
    } else {
      println(GsonUtil.gson.toJson(jobContext.getProperties))
      // Uses fs.defaultFS from the properties, or the built-in default when it is absent.
      val hdfsUtil = new HDFSUtil(jobContext.getProperties.getProperty("fs.defaultFS", "hdfs://172.16.0.201:8020"))
      val checkPointDir = EnvUtil.genCheckPointDir(s"/realtime_behavior")
      // The checkpoint directory is deleted before its path is stored under check.point.dir, so
      // nothing from an earlier run is left in it when streaming starts.
      hdfsUtil.deletePath(checkPointDir)
      jobContext.getProperties.put("check.point.dir", checkPointDir)
      new BehaviorRealTimeStreaming(jobContext).startRecoverable()
    }
  }
}
