/*
 * Hands out one DStreamWrapper of JsonObject per DStreamSource and caches each in a shared mutable
 * map, so later calls with an equal source get the same wrapper. For a Kafka source, getDstream
 * builds a KafkaDStreamCreaterConfig from the source and passes creation to KafkaDStreamCreater;
 * the overload with calcFunc also forwards that function. Creation runs inside a lock on this
 * object, and cache hits skip the lock. main is a small local run that prints every batch.
 */
package com.calvatro.horse.spark.realtime.dstream

import com.google.gson.JsonObject
import com.calvatro.horse.common.util.LocalConfigUtil
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.spark.streaming.dstream.DStream

import scala.collection.mutable

object DStreamManager extends Serializable {
  /**
   * Keys are case-class DStreamSource values, so two sources match only when name, type, servers
   * and checkpoint dir are all equal.
   */
  private var dstreamMap: mutable.Map[DStreamSource, DStreamWrapper[JsonObject]] = new mutable.HashMap()

  def getDstream(dStreamSource: DStreamSource): DStreamWrapper[JsonObject] = {
    // double-checked so each source is created only once
    if (dstreamMap.get(dStreamSource) == None) {
      synchronized {
        if (dstreamMap.get(dStreamSource) == None) {
          dStreamSource.dStreamType match {
            case DStreamType.Kafka => {
              // The source name serves as both the single topic and the consumer group id, so
              // order_change reads topic order_change as group order_change.
              val topics: Set[String] = Set[String](dStreamSource.name)
              val kafkaParams = Map[String, String]("bootstrap.servers" -> dStreamSource.kafkaServers, "group.id" -> dStreamSource.name, "enable.auto.commit" -> "false", "key.deserializer" -> classOf[StringDeserializer].getName, "value.deserializer" -> classOf[StringDeserializer].getName)
              val config = KafkaDStreamCreaterConfig(kafkaParams, topics)
              // checkPointDir is a var inherited from DStreamCreaterConfig rather than a
              // case-class parameter, so it is set after construction.
              config.checkPointDir = dStreamSource.checkPointDir
              dstreamMap(dStreamSource) = KafkaDStreamCreater.createDStream(config)
            }
          }
        }
      }
    }
    dstreamMap.get(dStreamSource).get
  }

  def getDstream(dStreamSource: DStreamSource, calcFunc: (DStream[JsonObject]) => Unit): DStreamWrapper[JsonObject] = {
    // double-checked so each source is created only once
    if (dstreamMap.get(dStreamSource) == None) {
      synchronized {
        if (dstreamMap.get(dStreamSource) == None) {
          dStreamSource.dStreamType match {
            case DStreamType.Kafka => {
              val topics: Set[String] = Set[String](dStreamSource.name)
              val kafkaParams = Map[String, String]("bootstrap.servers" -> dStreamSource.kafkaServers, "group.id" -> dStreamSource.name, "enable.auto.commit" -> "false", "key.deserializer" -> classOf[StringDeserializer].getName, "value.deserializer" -> classOf[StringDeserializer].getName)
              val config = KafkaDStreamCreaterConfig(kafkaParams, topics)
              config.checkPointDir = dStreamSource.checkPointDir
              // calcFunc reaches the creater only on this creation path; if the source is already
              // cached, the function is not forwarded.
              dstreamMap(dStreamSource) = KafkaDStreamCreater.createDStream(config, calcFunc)
            }
          }
        }
      }
    }
    dstreamMap.get(dStreamSource).get
  }

  def main(args: Array[String]) {
    // The property is set before the first LocalConfigUtil lookup on the next line.
    System.setProperty("global.config.path", "/data/env")
    val dstreamSource = DStreamSource("order_change", DStreamType.Kafka, LocalConfigUtil.get("kafka.servers"), "")
    val dStreamWrapper = DStreamManager.getDstream(dstreamSource)

    dStreamWrapper.getDStream.foreachRDD(rrd => {
      rrd.foreachPartition(ele => {
        println(ele.toList.toString())
      })
    })
    // Start is called after the foreachRDD output above is registered.
    dStreamWrapper.start()
  }
}
