/*
 * Builds a Spark Streaming job that reads order change events as JSON from the order_change topic
 * and emits aggregated OrderUpdate records tagged for realtime_order. transform first parses and
 * filters the records. It adds paid copies of payment-type-2 orders and sets an organisation level
 * on each record. Each record is then fanned out into five views (company, company+channel,
 * merchant, store, merchant+channel), and each view flags a user's first paid order through Redis.
 * The views are keyed and passed through mapWithState, which keeps growing sets of user ids and
 * store SKU ids per day, hour and minute to fill distinct counts; reduceByKey then merges records
 * sharing genKey within a batch, and the companion main prepares a fresh checkpoint directory and
 * starts the job.
 */
package com.calvatro.horse.spark.realtime.order

import java.util

import com.google.gson.JsonObject
import com.calvatro.horse.constants.DataType
import com.calvatro.horse.model.message.OrderUpdate
import com.calvatro.horse.model.order.{Order, OrderItem}
import com.calvatro.horse.spark.common.{DataUtil, EnvUtil, GsonUtil}
import com.calvatro.horse.spark.model.JobContext
import com.calvatro.horse.spark.realtime.AbstractRealTimeKafkaStreaming
import com.calvatro.horse.store.hdfs.HDFSUtil
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.{State, _}

import scala.collection.JavaConversions._

/**
 * Both type parameters are OrderUpdate: transform turns parsed JSON objects into OrderUpdate
 * records and returns a stream of the same type.
 */
class OrderRealTimeStreaming(jobContext: JobContext) extends AbstractRealTimeKafkaStreaming[OrderUpdate, OrderUpdate](jobContext) {

  val sourceTopic = "order_change"

  /**
   * Stamped on each record returned by the state step via setTopic.
   */
  val sinkTopic = "realtime_order"

  override def genSourceTopic(): String = sourceTopic

  override def genSinkTopic(): String = sinkTopic

  override def transform(stream: DStream[JsonObject]): DStream[OrderUpdate] = {
    println("transforming ....~")

    // Adds order2's amount, num and newOrder into order and returns that same mutated object, so
    // the first record of a reduce pair accumulates the totals.
    def mergeOrder(order: Order, order2: Order) = {
      order.setOrderAmount(order.getOrderAmount.add(order2.getOrderAmount))
      order.setNum(order.getNum + order2.getNum)
      order.setNewOrder(order.getNewOrder + order2.getNewOrder)
      order
    }

    //合并同skuId的统计金额
    def mergerOrderItem(orderItemList: util.List[OrderItem], orderItemList1: util.List[OrderItem]): util.List[OrderItem] = {
      // Keyed by mpId; the first item seen for an mpId is stored as it is, and later items with
      // that mpId are folded into it, so that first item object is mutated.
      val map = new util.HashMap[Long, OrderItem]()

      def convertToMap(orderItemList: util.List[OrderItem]): Unit = {
        // Null or empty lists are skipped, so merging two null lists gives an empty list. Example:
        // items (mpId 7, num 2) and (mpId 7, num 3) become one item with num 5 and the two amounts
        // summed.
        if (null != orderItemList && orderItemList.size() > 0) {
          for (orderItem <- orderItemList if null != orderItem) {
            val mpId = orderItem.getMpId()
            val item: OrderItem = map.get(mpId)
            if (item == null) {
              map.put(mpId, orderItem)
            } else {
              item.setNum(item.getNum + orderItem.getNum)
              item.setProductItemAmount(item.getProductItemAmount.add(orderItem.getProductItemAmount))
            }
          }
        }
      }

      convertToMap(orderItemList)
      convertToMap(orderItemList1)

      // Result order follows HashMap iteration, not input order.
      new util.ArrayList[OrderItem](map.values())
    }

    // State per composite key maps a time key (day, day_hour or day_hour_minute) to an operate
    // code, then to "user_num" or "sku_num", then to a set of ids. The sets only grow while the
    // key stays active, so their sizes are running distinct counts.
    val stateUpdateFunction = (key: String, newData: Option[OrderUpdate], stateData: State[util.HashMap[String, util.HashMap[Int, util.HashMap[String, util.HashSet[Long]]]]]) => {
      // A timing-out key or a call without data yields null, which the filter after mapWithState
      // drops.
      if (stateData.isTimingOut() || newData.isEmpty) {
        null
      } else {
        val orderUpdate = newData.get
        if (orderUpdate != null && !orderUpdate.equals(None)) {
          // Locks on the streaming instance, so updates in one JVM run one at a time.
          OrderRealTimeStreaming.this.synchronized({
            //此方法在executor端执行

            def doUpdate(k: String, a: util.HashMap[String, util.HashMap[Int, util.HashMap[String, util.HashSet[Long]]]], b: OrderUpdate, timeFlag: Int): Unit = {
              // Creates each missing level of the nested map on the way down, so the first event
              // for a time key builds the whole path.
              var updateSession = a.get(k)
              if (updateSession == null) {
                updateSession = new util.HashMap[Int, util.HashMap[String, util.HashSet[Long]]]()
                a.put(k, updateSession)
              }
              var sessionMap = updateSession.get(b.getOrder.getOperate)
              if (sessionMap == null) {
                sessionMap = new util.HashMap[String, util.HashSet[Long]]()
                updateSession.put(b.getOrder.getOperate, sessionMap)
              }
              var userSet = sessionMap.get("user_num")
              if (userSet == null) {
                userSet = new util.HashSet[Long]()
                sessionMap.put("user_num", userSet)
              }
              userSet.add(b.getOrder.getUserId)

              var skuSet = sessionMap.get("sku_num")
              if (skuSet == null) {
                skuSet = new util.HashSet[Long]()
                sessionMap.put("sku_num", skuSet)
              }
              // Only non-null storeMpId values count toward sku_num; a null item list leaves the
              // set unchanged, but its current size is still reported.
              if (b.getOrderItemList != null) {
                for (oi <- b.getOrderItemList if oi != null) {
                  val storeMpId = oi.getStoreMpId()
                  if (storeMpId != null) {
                    skuSet.add(storeMpId)
                  }
                }
              }
              // timeFlag picks the day, hour or minute fields that receive the set sizes. Operate
              // 20 fills the Pay counters and 10 fills the plain ones; any other operate code sets
              // nothing, though its sets still grow.
              if (timeFlag == DataType.DATE.getValue) {
                if (orderUpdate.getOrder.getOperate == 20) {
                  b.setDayPayUserNum(userSet.size())
                  b.setDayPaySkuNum(skuSet.size())
                } else if (orderUpdate.getOrder.getOperate == 10) {
                  b.setDayUserNum(userSet.size())
                  b.setDaySkuNum(skuSet.size())
                }
              } else if (timeFlag == DataType.DATE_HOUR.getValue) {
                if (orderUpdate.getOrder.getOperate == 20) {
                  b.setHourPayUserNum(userSet.size())
                  b.setHourPaySkuNum(skuSet.size())
                } else if (orderUpdate.getOrder.getOperate == 10) {
                  b.setHourUserNum(userSet.size())
                  b.setHourSkuNum(skuSet.size())
                }
              } else if (timeFlag == DataType.DATE_HOUR_MINUTE.getValue) {
                if (orderUpdate.getOrder.getOperate == 20) {
                  b.setMinutePayUserNum(userSet.size())
                  b.setMinutePaySkuNum(skuSet.size())
                } else if (orderUpdate.getOrder.getOperate == 10) {
                  b.setMinuteUserNum(userSet.size())
                  b.setMinuteSkuNum(skuSet.size())
                }
              }
            }

            // A key with no state yet starts from an empty map, which the update below then
            // stores.
            var currentSession = new util.HashMap[String, util.HashMap[Int, util.HashMap[String, util.HashSet[Long]]]]()
            if (stateData.exists()) {
              currentSession = stateData.get()
            }
            val keyDay = orderUpdate.getDataDt
            val keyDayHour = orderUpdate.getDataDt + "_" + orderUpdate.getHour
            // Example: dataDt D, hour 9 and minute 5 give the keys D, D_9 and D_9_5, so one event
            // updates all three granularities.
            val keyDayHourMinute = orderUpdate.getDataDt + "_" + orderUpdate.getHour + "_" + orderUpdate.getMinute
            doUpdate(keyDay, currentSession, orderUpdate, DataType.DATE.getValue)
            doUpdate(keyDayHour, currentSession, orderUpdate, DataType.DATE_HOUR.getValue)
            doUpdate(keyDayHourMinute, currentSession, orderUpdate, DataType.DATE_HOUR_MINUTE.getValue)
            stateData.update(currentSession)
          })
        }
        // The returned record carries the counts set above plus the sink topic.
        orderUpdate.setTopic(sinkTopic)
        orderUpdate
      }
    }

    //转化成对象并过滤
    val stream1 = stream.map(line => {
      // Parses each JSON object into an OrderUpdate. The filters that follow drop records lacking
      // an order, companyId or userId, and payment-type-2 records whose operate is already 20.
      GsonUtil.getInstance().fromJson(line, classOf[OrderUpdate])
    }).filter(line => line != null && !line.equals(None)
      && line.getOrder != null && line.getOrder.getCompanyId != null && line.getOrder.getUserId != null)
      .filter(line => {
        line.getOrder.getOrderPaymentType != 2 || (line.getOrder.getOrderPaymentType == 2 && line.getOrder.getOperate != 20)
      })
    //在线支付orderPaymentType！=2的，不需要修改
    //货到付款orderPaymentType=2的，默认操作是下单，将下单的数据复制成支付的数据

    val stream2 = stream1.filter(line => {
      // Copies of payment-type-2 records are switched to operate 20 and unioned back, so each such
      // order yields its original event plus a paid one.
      line.getOrder.getOrderPaymentType == 2
    }).map(line => {
      line.getOrder.setOperate(20)
      line
    })
    val stream3 = stream1.union(stream2).map(line => {
      val merchantId = line.getMerchantId
      val storeId = line.getStoreId
      // orgFlag is 1 when merchantId and storeId are both -1, 2 when only storeId is -1, and 3
      // otherwise; for example, merchant 5 with store -1 gives 2.
      if (merchantId == -1 && storeId == -1) {
        line.setOrgFlag(1)
      } else if (storeId == -1) {
        line.setOrgFlag(2)
      } else {
        line.setOrgFlag(3)
      }
      line
    })

    //===========分公司（公司+日期）
    val companyStream = stream3.map(line => {
      // Collapses merchant, store and channel to -1 so the record counts at company level.
      line.setMerchantId(-1L)
      line.setStoreId(-1L)
      line.setChannelCode("-1")
      line.setOrgFlag(1)
      line
    }).mapPartitions(partition => {
      // Opens one Redis client per partition. For paid records, putIfNotExist on a per-user key
      // succeeds only the first time, and that success sets newOrder to 1. toList runs every Redis
      // call while the partition result is built, not lazily afterwards.
      val redisUtil = DataUtil.getRedisUtil(jobContext.getProperties())
      partition.map(record => {
        if (record.getOrder.getOperate == 20) {
          val newUserKey = DataUtil.genRedisNewUserKey(record.getCompanyId, record.getOrder.getUserId, record.getEnv, "-1", -1L, -1L)
          println(s"orderReal newUserKey: ${newUserKey}")
          val isNew = redisUtil.putIfNotExist(newUserKey, record.getOrder.getOrderCode)
          if (isNew) {
            record.getOrder.setNewOrder(1)
          }
        }
        record
      }).toList.iterator
    })

    //===========分公司（公司+渠道+日期）
    val companyChannelStream = stream3.map(line => {
      // Same as the company view but keeps channelCode, so both the Redis key and the state key
      // are per channel.
      line.setMerchantId(-1L)
      line.setStoreId(-1L)
      line.setOrgFlag(1)
      line
    }).mapPartitions(partition => {
      val redisUtil = DataUtil.getRedisUtil(jobContext.getProperties())
      partition.map(record => {
        if (record.getOrder.getOperate == 20) {
          val newUserKey = DataUtil.genRedisNewUserKey(record.getCompanyId, record.getOrder.getUserId, record.getEnv, record.getChannelCode, -1L, -1L)
          println(s"orderReal newUserKey: ${newUserKey}")
          val isNew = redisUtil.putIfNotExist(newUserKey, record.getOrder.getOrderCode)
          if (isNew) {
            record.getOrder.setNewOrder(1)
          }
        }
        record
      }).toList.iterator
    })

    //===========分商家（公司+商家+日期）
    val companyMerchantStream = stream3.filter(line => line.getOrgFlag == 3).map(line => {
      // Only records with a store (orgFlag 3) feed the merchant level; they are relabelled 2, with
      // store and channel collapsed to -1.
      line.setOrgFlag(2)
      line.setMerchantId(line.getMerchantId)
      line.setStoreId(-1L)
      line.setChannelCode("-1")
      line
    }).mapPartitions(partition => {
      val redisUtil = DataUtil.getRedisUtil(jobContext.getProperties())
      partition.map(record => {
        if (record.getOrder.getOperate == 20) {
          val newUserKey = DataUtil.genRedisNewUserKey(record.getCompanyId, record.getOrder.getUserId, record.getEnv, record.getChannelCode, record.getMerchantId, -1L)
          println(s"orderReal newUserKey: ${newUserKey}")
          val isNew = redisUtil.putIfNotExist(newUserKey, record.getOrder.getOrderCode)
          if (isNew) {
            record.getOrder.setNewOrder(1)
          }
        }
        record
      }).toList.iterator
    })

    //===========分门店（公司+商家+门店+渠道+日期）
    val companyStoreStream = stream3.filter(line => line.getOrgFlag == 3).map(line => {
      // Keeps all dimensions; the Redis key includes the store, so first payment is tracked per
      // store.
      line.setOrgFlag(3)
      line
    }).mapPartitions(partition => {
      val redisUtil = DataUtil.getRedisUtil(jobContext.getProperties())
      partition.map(record => {
        if (record.getOrder.getOperate == 20) {
          val newUserKey = DataUtil.genRedisNewUserKey(record.getCompanyId, record.getOrder.getUserId, record.getEnv, record.getChannelCode, record.getMerchantId, record.getStoreId)
          println(s"orderReal newUserKey: ${newUserKey}")
          val isNew = redisUtil.putIfNotExist(newUserKey, record.getOrder.getOrderCode)
          if (isNew) {
            record.getOrder.setNewOrder(1)
          }
        }
        record
      }).toList.iterator
    })

    //===========分渠道来源（公司+商家+渠道来源+日期）
    val companyChannelMerchantStream = stream3.filter(line => line.getOrgFlag == 3).map(line => {
      // Like the merchant view but keeps channelCode, giving merchant+channel rows that share
      // orgFlag 2.
      line.setOrgFlag(2)
      line.setMerchantId(line.getMerchantId)
      line.setStoreId(-1L)
      line
    }).mapPartitions(partition => {
      val redisUtil = DataUtil.getRedisUtil(jobContext.getProperties())
      partition.map(record => {
        if (record.getOrder.getOperate == 20) {
          val newUserKey = DataUtil.genRedisNewUserKey(record.getCompanyId, record.getOrder.getUserId, record.getEnv, record.getChannelCode, record.getMerchantId, -1L)
          println(s"orderReal newUserKey: ${newUserKey}")
          val isNew = redisUtil.putIfNotExist(newUserKey, record.getOrder.getOrderCode)
          if (isNew) {
            record.getOrder.setNewOrder(1)
          }
        }
        record
      }).toList.iterator
    })

    // The state key joins company, merchant, dataDt, orgFlag, channel, store and env, so each
    // view's rows keep separate sets. numPartitions 3 and a 1440-minute (one-day) idle timeout
    // bound the state.
    companyStream.union(companyChannelStream).union(companyMerchantStream).union(companyStoreStream).union(companyChannelMerchantStream).map(line => (line.getCompanyId + "_" + line.getMerchantId + "_" + line.getDataDt + "_" + line.getOrgFlag + "_" + line.getChannelCode + "_" + line.getStoreId + "_" + line.getEnv, line))
      .mapWithState(StateSpec.function(stateUpdateFunction).numPartitions(3).timeout(Minutes(1440)))
      .filter(line => {
        // Drops the nulls returned for empty or timing-out calls.
        line != null && !line.equals(None) && line.getOrder != null
      })
      .map(line => (line.genKey(), line)).reduceByKey((a, b) => {
      // Within a batch, records with the same genKey are combined. Amounts, nums and newOrder add
      // up, and items merge by mpId. Distinct counts take the max because they are snapshots of
      // sets that only grow.
      a.setOrder(mergeOrder(a.getOrder, b.getOrder))
      a.setOrderItemList(mergerOrderItem(a.getOrderItemList, b.getOrderItemList))
      a.setDayUserNum(Math.max(a.getDayUserNum, b.getDayUserNum))
      a.setDayPayUserNum(Math.max(a.getDayPayUserNum, b.getDayPayUserNum))
      a.setHourUserNum(Math.max(a.getHourUserNum, b.getHourUserNum))
      a.setHourPayUserNum(Math.max(a.getHourPayUserNum, b.getHourPayUserNum))
      a.setMinuteUserNum(Math.max(a.getMinuteUserNum, b.getMinuteUserNum))
      a.setMinutePayUserNum(Math.max(a.getMinutePayUserNum, b.getMinutePayUserNum))
      try {
        a.setDaySkuNum(Math.max(a.getDaySkuNum, b.getDaySkuNum))
        a.setDayPaySkuNum(Math.max(a.getDayPaySkuNum, b.getDayPaySkuNum))
        a.setHourSkuNum(Math.max(a.getHourSkuNum, b.getHourSkuNum))
        a.setHourPaySkuNum(Math.max(a.getHourPaySkuNum, b.getHourPaySkuNum))
        a.setMinuteSkuNum(Math.max(a.getMinuteSkuNum, b.getMinuteSkuNum))
        a.setMinutePaySkuNum(Math.max(a.getMinutePaySkuNum, b.getMinutePaySkuNum))
      } catch {
        // A failure here is only printed; a keeps whatever sku counts were already set before the
        // failing line.
        case e: Exception => println(e)
      }
      a
    }).map(pair => {
      // Keeps the merged record and drops the genKey.
      pair._2
    })
  }
}

object OrderRealTimeStreaming extends Serializable {

  def main(args: Array[String]) {
    // A null context means the arguments could not be converted, and then the job does not start.
    val jobContext = EnvUtil.convertToJobContext(args)
    if (jobContext != null) {
      println(GsonUtil.gson.toJson(jobContext.getProperties()))
      // fs.defaultFS picks the HDFS cluster, with a built-in fallback when the property is unset.
      val hdfsUtil = new HDFSUtil(jobContext.getProperties().getProperty("fs.defaultFS", "hdfs://172.16.1.200:8020"))
      val checkPointDir: String = EnvUtil.genCheckPointDir("/realtime_order")
      // Deleting the checkpoint first means each launch starts without recovered state, including
      // the mapWithState sets.
      hdfsUtil.deletePath(checkPointDir)
      // Published in the job properties under check.point.dir before the job starts.
      jobContext.getProperties().put("check.point.dir", checkPointDir)
      new OrderRealTimeStreaming(jobContext).startRecoverable()
    } else {
      println("jobContext is null  !!!")
    }
  }
}
