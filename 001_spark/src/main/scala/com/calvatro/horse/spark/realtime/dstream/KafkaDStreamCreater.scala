/*
 * Builds Spark Streaming sources that read Kafka topics and yield Gson JSON objects. Both
 * overloads subscribe to the configured topics with a direct stream and keep only record values
 * that parse as JSON objects. The first overload always builds a fresh context and returns the
 * parsed stream. The second lets StreamingContext.getOrCreate restore from the checkpoint
 * directory and attaches processing through calcFunc.
 */
package com.calvatro.horse.spark.realtime.dstream

import com.google.gson.{JsonObject, JsonParser}
import com.calvatro.horse.spark.common.SparkSessionBuilder
import org.apache.spark.streaming.dstream.DStream
import org.apache.spark.streaming.kafka010.{ConsumerStrategies, KafkaUtils, LocationStrategies}
import org.apache.spark.streaming.{Seconds, StreamingContext}

import scala.util.Try

object KafkaDStreamCreater extends DStreamCreater[JsonObject, KafkaDStreamCreaterConfig] {
  override def createDStream(kafkaDStreamCreaterConfig: KafkaDStreamCreaterConfig): DStreamWrapper[JsonObject] = {
    def createContext(checkpointDirectory: String): StreamingContext = {

      val ssc = new StreamingContext(SparkSessionBuilder.build(KafkaDStreamCreater.getClass.getSimpleName).sparkContext, Seconds(kafkaDStreamCreaterConfig.interval_seconds))
      ssc.checkpoint(checkpointDirectory)
      ssc
    }

    val checkpointDirectory = kafkaDStreamCreaterConfig.checkPointDir
    println(s"checkpointDirectory: $checkpointDirectory")

    val ssc = createContext(checkpointDirectory)
    val kafkaParams = kafkaDStreamCreaterConfig.kafkaParams
    val topics = kafkaDStreamCreaterConfig.topics
    println(s"topic: $topics")
    println(s"kafkaParams: $kafkaParams")

    val kafkaStream = KafkaUtils.createDirectStream[String, String](ssc, LocationStrategies.PreferConsistent,
      ConsumerStrategies.Subscribe[String, String](topics, kafkaParams)).map(record => (record.key, record.value))
    // A value that fails to parse, or is not a JSON object, becomes None and is dropped by
    // flatMap, so malformed messages are skipped instead of failing the batch.
    val events: DStream[JsonObject] = kafkaStream.flatMap(line => Try(new JsonParser().parse(line._2).getAsJsonObject).toOption)
    // Checkpoints every five batch intervals; for example, 10-second batches checkpoint every 50
    // seconds.
    events.checkpoint(Seconds(kafkaDStreamCreaterConfig.interval_seconds * 5))
    new DStreamWrapper[JsonObject](events, ssc)
  }

  override def createDStream(kafkaDStreamCreaterConfig: KafkaDStreamCreaterConfig, calcFunc: DStream[JsonObject] => Unit): DStreamWrapper[JsonObject] = {
    // Runs only when no usable checkpoint exists, because on recovery the DStream graph is rebuilt
    // from checkpoint data. All stream setup and calcFunc must therefore happen inside this
    // function.
    def createContext(checkpointDirectory: String): StreamingContext = {

      val ssc = new StreamingContext(SparkSessionBuilder.build(KafkaDStreamCreater.getClass.getSimpleName).sparkContext, Seconds(kafkaDStreamCreaterConfig.interval_seconds))

      ssc.checkpoint(checkpointDirectory)

      val kafkaParams = kafkaDStreamCreaterConfig.kafkaParams
      val topics = kafkaDStreamCreaterConfig.topics
      println(s"topic: $topics")
      println(s"kafkaParams: $kafkaParams")
      try {
        val kafkaStream = KafkaUtils.createDirectStream[String, String](ssc, LocationStrategies.PreferConsistent,
          ConsumerStrategies.Subscribe[String, String](topics, kafkaParams)).map(record => (record.key, record.value))
        kafkaStream.checkpoint(Seconds(kafkaDStreamCreaterConfig.interval_seconds * 5))
        val events: DStream[JsonObject] = kafkaStream.flatMap(line => Try(new JsonParser().parse(line._2).getAsJsonObject).toOption)

        calcFunc(events)
      } catch {
        // Logs the message and rethrows, so a failure while wiring the stream still aborts context
        // creation.
        case ex: Exception =>
          println(ex.getMessage)
          throw ex
      }
      ssc
    }

    val checkpointDirectory = kafkaDStreamCreaterConfig.checkPointDir
    println(s"checkpointDirectory: $checkpointDirectory")

    // Get StreamingContext from checkpoint data or create a new one
    val ssc = StreamingContext.getOrCreate(checkpointDirectory, () => {
      createContext(checkpointDirectory)
    })

    // The stream here is null, so getDStream() returns null; processing is already attached
    // through calcFunc, and callers only need start().
    new DStreamWrapper[JsonObject](null, ssc)
  }
}
