package com.calvatro.horse.spark.realtime

import com.calvatro.horse.spark.LocalKafka
import com.calvatro.horse.spark.common.EnvUtil
import com.calvatro.horse.spark.realtime.dstream.{DStreamManager, DStreamSource, DStreamType}
import org.apache.spark.streaming.StreamingContext
import org.junit.Assert.{assertThrows, assertTrue}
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

  @Test def onlyKafkaSourcesAreServed(): Unit = {
    assertThrows(classOf[MatchError], () => DStreamManager.getDstream(source("rt_socket", DStreamType.Socket)))
  }
}
