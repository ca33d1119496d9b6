/*
 * Serializable stream settings: a name, a batch interval in seconds (default 5) and a checkpoint
 * directory. The Kafka variant adds client parameters and a topic set.
 */
package com.calvatro.horse.spark.realtime.dstream

class DStreamCreaterConfig extends Serializable {

  @scala.beans.BeanProperty
  var name: String = ""
  @scala.beans.BeanProperty
  var interval_seconds: Int = 5 //单位：秒
  @scala.beans.BeanProperty
  var checkPointDir: String = ""

}

case class KafkaDStreamCreaterConfig(kafkaParams: Map[String, String], topics: Set[String]) extends DStreamCreaterConfig
