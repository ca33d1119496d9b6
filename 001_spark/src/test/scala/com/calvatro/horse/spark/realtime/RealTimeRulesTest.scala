package com.calvatro.horse.spark.realtime

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.calvatro.horse.spark.LocalKafka
import com.calvatro.horse.spark.common.EnvUtil
import com.calvatro.horse.spark.realtime.behavior.BehaviorRealTimeStreaming
import com.calvatro.horse.spark.realtime.order.{OrderRealTimeStreaming, TrackRealTimeStreaming}
import com.calvatro.horse.spark.realtime.dstream.{DStreamManager, DStreamSource, DStreamType}
import com.google.gson.JsonObject
import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.DStream
import org.junit.Assert.{assertEquals, assertNull, assertThrows, assertTrue}
import org.junit.Test

/** How messages reach the jobs: one stream per Kafka topic, each message parsed as a JSON object. */
class RealTimeRulesTest {

  private def source(topic: String, kind: DStreamType.DStreamType) =
    DStreamSource(topic, kind, LocalKafka.servers, EnvUtil.genCheckPointDir(s"/$topic"))

  @Test def aMessageThatIsNoJsonObjectIsSkipped(): Unit = {
    LocalKafka.createTopics("rt_bad_json")
    // the plain and the recoverable stream (the jobs' one); each its first batch, which holds the message
    for (recoverable <- Seq(false, true)) {
      LocalKafka.startAtEnd("rt_bad_json", "rt_bad_json")
      LocalKafka.send("rt_bad_json", Seq("{not json"))
      val counts = new LinkedBlockingQueue[java.lang.Long]()
      val count = (events: DStream[JsonObject]) => events.foreachRDD(rdd => counts.add(rdd.count()))
      val kafka = DStreamSource("rt_bad_json", DStreamType.Kafka, LocalKafka.servers,
        EnvUtil.genCheckPointDir(s"/rt_bad_json_${System.nanoTime}"))
      val wrapper = if (recoverable) DStreamManager.getDstream(kafka, count)
      else { val plain = DStreamManager.getDstream(kafka); count(plain.getDStream()); plain }
      var failure: Throwable = null
      val thread = new Thread(() => try wrapper.start() catch { case e: Throwable => failure = e })
      thread.start()
      val first = try counts.poll(60, TimeUnit.SECONDS)
      finally { StreamingContext.getActive.foreach(_.stop(stopSparkContext = false)); thread.join(30000) }
      assertNull(s"recoverable: $recoverable", failure)
      assertEquals(s"recoverable: $recoverable", java.lang.Long.valueOf(0), first)
    }
  }

  @Test def eachJobEndsWithItsMessageOnAnUnreadableJobContext(): Unit = {
    val out = new java.io.ByteArrayOutputStream
    Console.withOut(out)(Seq[Array[String] => Unit](OrderRealTimeStreaming.main, TrackRealTimeStreaming.main,
      BehaviorRealTimeStreaming.main).foreach(_(Array("{not json"))))
    assertEquals(3, out.toString.split("\n").count(_ == "jobContext is null  !!!"))
  }

  @Test def onlyKafkaSourcesAreServed(): Unit = {
    assertThrows(classOf[MatchError], () => DStreamManager.getDstream(source("rt_socket", DStreamType.Socket)))
  }
}
