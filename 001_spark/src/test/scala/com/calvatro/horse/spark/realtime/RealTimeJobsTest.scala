package com.calvatro.horse.spark.realtime

import com.calvatro.horse.spark.LocalKafka
import com.calvatro.horse.spark.realtime.behavior.BehaviorRealTimeStreaming
import com.calvatro.horse.spark.realtime.order.{OrderRealTimeStreaming, TrackRealTimeStreaming}
import com.google.gson.{JsonElement, JsonParser}
import org.junit.Assert.assertEquals
import org.junit.Test
import redis.clients.jedis.Jedis

import scala.collection.JavaConverters._
import scala.io.Source

/**
 * Each streaming job run through its main on the messages of src/test/resources/realtime/<topic>.json (env rt_test)
 * put on the test broker; the messages it wrote to its sink topic and to Redis are read back.
 */
class RealTimeJobsTest {

  private val job = s"""{"env":"rt_test","properties":{"kafka.servers":"${LocalKafka.servers}",""" +
    """"fs.defaultFS":"viewfs://horse/","redis.ip":"127.0.0.1","redis.port":"6379"}}"""

  private def messages(topic: String): Seq[String] = {
    val source = Source.fromInputStream(getClass.getResourceAsStream(s"/realtime/$topic.json"), "UTF-8")
    try source.getLines.map(_.replace("\"env\":\"dev\"", "\"env\":\"rt_test\"")).toList finally source.close()
  }

  private def fields(json: String, names: String*): String = {
    val o = JsonParser.parseString(json).getAsJsonObject
    names.map(n => n.split('.').foldLeft(o: JsonElement)((e, k) =>
      if (e == null || e.isJsonNull) null else e.getAsJsonObject.get(k))).map(e => if (e == null || e.isJsonNull) "null" else e.getAsString)
      .mkString("|")
  }

  private def redis[T](f: Jedis => T): T = {
    val jedis = new Jedis("127.0.0.1", 6379)
    try f(jedis) finally jedis.close()
  }

  private def clearRedis(): Unit = redis(j => j.keys("new_*rt_test_*").asScala.foreach(j.del(_)))

  @Test def orderCountsEachLevelAndOperate(): Unit = {
    clearRedis()
    // a topic the job does not read: this return would add 1000 to the amounts
    LocalKafka.send("return_order_change", messages("order_change").take(1).map(_.replace("\"orderAmount\":50", "\"orderAmount\":1000")))
    val out = LocalKafka.runJob(OrderRealTimeStreaming.main, job, "order_change", messages("order_change"), "realtime_order", 10)
    val levels = Seq("-1|-1|-1|1", "-1|-1|app|1", "3|-1|-1|2", "3|-1|app|2", "3|11|app|3")
    // create: A1 and the cash-on-delivery B1; pay: A1 and B1 copied from its create (its own pay event is dropped)
    assertEquals(levels.flatMap(l => Seq(s"$l|10|80|3|0|2|0|2|0", s"$l|20|80|3|2|0|2|0|2")).sorted,
      out.map(fields(_, "merchantId", "storeId", "channelCode", "orgFlag", "order.operate", "order.orderAmount", "order.num",
        "order.newOrder", "dayUserNum", "dayPayUserNum", "daySkuNum", "dayPaySkuNum")).sorted)
    assertEquals(Set("realtime_order"), out.map(fields(_, "topic")).toSet)
    assertEquals(Seq("A1", "B1", "B1"), redis(j => Seq("new_user_rt_test_7_100_-1_-1_-1", "new_user_rt_test_7_200_-1_-1_-1",
      "new_user_rt_test_7_200_app_3_11").map(j.get)))
  }

  @Test def behaviorCountsStoreMerchantAndCompany(): Unit = {
    clearRedis()
    val out = LocalKafka.runJob(BehaviorRealTimeStreaming.main, job, "behavior_change", messages("behavior_change"),
      "realtime_behavior", 3)
    // u1 views a page and a product, the anonymous g2 a product: 3 pv, 2 visitors, 2 product views of 2 products
    assertEquals(Seq("-1|-1|app|1", "3|-1|app|2", "3|11|app|3").map(_ + "|3|2|2|2|2|3|2|3|realtime_behavior"),
      out.map(fields(_, "merchantId", "storeId", "channelCode", "orgFlag", "dayPv", "dayUv", "dayProductDetailPageUv",
        "dayProductPv", "dayAccessSKUNum", "hourPv", "hourUv", "minutePv", "topic")).sorted)
    assertEquals(true, redis(_.exists("new_user_access_rt_test_7_g2_3_11_app_3_2026-12-14")))
  }

  @Test def trackKeepsDoneAndLateDeliveries(): Unit = {
    val out = LocalKafka.runJob(TrackRealTimeStreaming.main, job, "order_track_change", messages("order_track_change"),
      "realtime_track", 3)
    // C1 is neither done (0, 13) nor late; A1 and A2 share a key and are summed into A1
    assertEquals(Seq("A1|0|3|realtime_track", "B1|5|1|null", "D1|13|4|null"),
      out.map(fields(_, "doTrack.orderCode", "doTrack.doStatus", "doTrack.num", "topic")).sorted)
  }
}
