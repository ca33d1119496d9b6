/*
 * Runs a Spark Streaming job that reads JSON records from a Kafka topic, lets a subclass transform
 * them, and publishes each result back to Kafka as JSON. Subclasses supply the source topic, the
 * sink topic and the transform. `start` builds the stream from the job properties `kafka.servers`
 * and `check.point.dir` and attaches the output itself. `startRecoverable` instead gives the
 * transform and output to DStreamManager as one function, with a 30-second checkpoint interval, to
 * support checkpoint recovery. Both paths use `doProcess` to serialize and send each record.
 */
package com.calvatro.horse.spark.realtime

import com.google.gson.JsonObject
import com.calvatro.horse.common.util.{KafkaSender, KafkaUtil}
import com.calvatro.horse.spark.common.GsonUtil
import com.calvatro.horse.spark.model.JobContext
import com.calvatro.horse.spark.realtime.dstream.{DStreamManager, DStreamSource, DStreamType}
import org.apache.spark.streaming.Seconds
import org.apache.spark.streaming.dstream.DStream

import scala.reflect.ClassTag

abstract class AbstractRealTimeKafkaStreaming[T:ClassTag,U](jobContext:JobContext) extends Serializable {

  def genSourceTopic():String

  def genSinkTopic():String

  def transform(stream: DStream[JsonObject]): DStream[U]

  def start():Unit={
    println("starting........  !!!")

    val topic: String = genSourceTopic()
    println(s"topic : ${topic}")

    // If `kafka.servers` is unset, a fixed broker list is used; the same default is read again
    // inside each partition.
    val kafkaServers: String = jobContext.getProperties.getProperty("kafka.servers", "172.16.0.205:9092,172.16.0.206:9092,172.16.0.207:9092")

    val checkPointDir = jobContext.getProperties.getProperty("check.point.dir", "")
    val streamSource = new DStreamSource(topic, DStreamType.Kafka,kafkaServers,checkPointDir)
    val wrapper = DStreamManager.getDstream(streamSource)
    println("get stream ........  !!!")

    val stream: DStream[U] = transform(wrapper.getDStream)

    // Empty batches are skipped, so no sender is built for them.
    stream.foreachRDD(rdd=>{
      if(!rdd.isEmpty()){
        // The sender is created inside `foreachPartition`, so it is built on the executor, once
        // per partition per batch, and is not serialized from the driver.
        rdd.foreachPartition(partitionOfRecords=> {
          //初始化 Kafka Sender
          val properties = KafkaUtil.genDefaultProperties(jobContext.getProperties.getProperty("kafka.servers", "172.16.0.205:9092,172.16.0.206:9092,172.16.0.207:9092"))
          val kafkaSender: KafkaSender[String, String] = KafkaUtil.getSender(properties)
          partitionOfRecords.foreach(record => {
            doProcess(record,kafkaSender)
          })
        })

    }})
    wrapper.start()

    println("started.........  !!!")
  }

  /**
    * 支持 checkpoint 恢复
    */
  def startRecoverable(): Unit = {
    println("starting........  !!!")
    // This function is not applied here; it is passed to `getDstream`, which receives the input
    // stream and applies it.
    val process=(dStream:DStream[JsonObject])=>{
      val stream = transform(dStream)
      /**
        * 设置 checkpoint
        */
      stream.checkpoint(Seconds(30))
      println("end transform stream ........  !!!")

      stream.foreachRDD(rdd=>{
          if(!rdd.isEmpty()){
            rdd.foreachPartition(partitionOfRecords=> {
              //初始化 Kafka Sender
              val properties = KafkaUtil.genDefaultProperties(jobContext.getProperties.getProperty("kafka.servers", "172.16.0.205:9092,172.16.0.206:9092,172.16.0.207:9092"))
              val kafkaSender: KafkaSender[String, String] = KafkaUtil.getSender(properties)
              partitionOfRecords.foreach(record => {
                doProcess(record,kafkaSender)
              })
            })
      }})
    }

    val topic: String = genSourceTopic()
    println(s"topic : ${topic}")

    val kafkaServers: String = jobContext.getProperties.getProperty("kafka.servers", "172.16.0.205:9092,172.16.0.206:9092,172.16.0.207:9092")

    val checkPointDir = jobContext.getProperties.getProperty("check.point.dir", "")
    val streamSource = new DStreamSource(topic, DStreamType.Kafka,kafkaServers,checkPointDir)
    val wrapper = DStreamManager.getDstream(streamSource,process)
    println("get stream ........  !!!")

    wrapper.start()

    println("started.........  !!!")
  }

  /**
   * Each record is turned into JSON by the shared Gson instance and sent to the sink topic.
   * `genSinkTopic` runs for every record, so it should be cheap.
   */
  def doProcess(record:U,kafkaSender:KafkaSender[String, String]): Unit = {
    genSinkTopic()
    val msg: String = GsonUtil.getInstance().toJson(record)
    kafkaSender.sendMessage(genSinkTopic(),msg)
  }

}
