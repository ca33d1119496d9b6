/*
 * Names a stream by name, type, Kafka servers and checkpoint dir; stream types are enumeration
 * values labelled "1" to "3".
 */
package com.calvatro.horse.spark.realtime.dstream

case class DStreamSource(name: String, dStreamType: DStreamType.DStreamType, kafkaServers: String, checkPointDir: String)

object DStreamType extends Enumeration {
  type DStreamType = Value
  val Kafka = Value("1")
  val Socket = Value("2")
  val HDFSDict = Value("3")

}
