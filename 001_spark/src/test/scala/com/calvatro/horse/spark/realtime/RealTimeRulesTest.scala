package com.calvatro.horse.spark.realtime

import com.calvatro.horse.spark.LocalKafka
import com.calvatro.horse.spark.common.EnvUtil
import com.calvatro.horse.spark.realtime.behavior.BehaviorRealTimeStreaming
import com.calvatro.horse.spark.realtime.order.{OrderRealTimeStreaming, TrackRealTimeStreaming}
import com.calvatro.horse.spark.realtime.dstream.{DStreamManager, DStreamSource, DStreamType}
import org.apache.spark.streaming.StreamingContext
import org.junit.Assert.{assertEquals, assertThrows, assertTrue}
import org.junit.Test

/** How messages reach the jobs: one stream per Kafka topic, each message parsed as a JSON object. */
class RealTimeRulesTest {

  private def source(topic: String, kind: DStreamType.DStreamType) =
    DStreamSource(topic, kind, LocalKafka.servers, EnvUtil.genCheckPointDir(s"/$topic"))

  @Test def aMessageThatIsNoJsonObjectFailsTheStream(): Unit = {
    LocalKafka.createTopics("rt_bad_json")
    LocalKafka.startAtEnd("rt_bad_json", "rt_bad_json")
    LocalKafka.send("rt_bad_json", Seq("{not json"))
    val wrapper = DStreamManager.getDstream(source("rt_bad_json", DStreamType.Kafka))
    wrapper.getDStream().foreachRDD(rdd => rdd.count())
    val e = try assertThrows(classOf[Exception], () => wrapper.start())
    finally StreamingContext.getActive.foreach(_.stop(stopSparkContext = false))
    assertTrue(e.getMessage, e.getMessage.contains("JsonSyntaxException"))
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
