/*
 * Publishes export instructions as JSON to the Kafka topic "bigdata_export". The sender is built
 * once at construction from the request's "kafka.servers" property, and env is also taken from the
 * request. Each method wraps its arguments in an ExportDataMessage tagged with a delete or
 * insert-or-update type, serializes it with the shared Gson and sends it.
 */
package com.calvatro.horse.spark.common

import java.util

import com.calvatro.horse.common.util.{KafkaSender, KafkaUtil}
import com.calvatro.horse.model.message.ExportDataMessage
import com.calvatro.horse.spark.ds.DataSetRequest

class ExportDataSender(dataSetRequest: DataSetRequest) extends Serializable {

  val kafkaSender: KafkaSender[String, String] = KafkaUtil.getSender(KafkaUtil.genDefaultProperties(dataSetRequest.properties.getProperty("kafka.servers")))
  val env = dataSetRequest.env

  def sendDelete(tableName: String, startDt: String, endDt: String): Unit = {
    val message = new ExportDataMessage(env, tableName, ExportDataMessage.DELETE_TYPE, startDt, endDt)
    kafkaSender.sendMessage("bigdata_export", GsonUtil.getInstance.toJson(message))
  }

  def sendInsertOrUpdate(fieldList: util.List[String], updateList: util.List[String], tableName: String, className: String, data: Any): Unit = {
    val message = new ExportDataMessage(env, tableName, fieldList, updateList, ExportDataMessage.INSERT_OR_UPDATE_TYPE, className, data)
    kafkaSender.sendMessage("bigdata_export", GsonUtil.getInstance.toJson(message))
  }
}
