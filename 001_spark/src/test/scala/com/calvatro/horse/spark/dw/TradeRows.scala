package com.calvatro.horse.spark.dw

import java.io.File

import com.calvatro.horse.spark.LocalSpark
import com.calvatro.horse.spark.dw.order.{BIOrderInc, BIOrderItemInc, BIOrderShareAmountInc, BIUserOrderAttributeInc}
import com.calvatro.horse.spark.dw.promotion.BIPromotionItemInc
import redis.clients.jedis.Jedis

import scala.collection.JavaConverters._

/**
 * The rows of dw/trade.sql (env 'trade', 2024-03-01), loaded once, and the dwd tables that the later order and
 * promotion jobs read, each made once by the job that writes it.
 */
object TradeRows {

  val job = """{"env":"trade","startDate":"2024-03-01","endDate":"2024-03-01"}"""
  // the Redis settings as the web launcher sends them, in the JobContext's properties
  val redisJob = """{"env":"trade","startDate":"2024-03-01","endDate":"2024-03-01",""" +
    """"properties":{"redis.ip":"127.0.0.1","redis.port":"6379"}}"""

  lazy val input: Unit = LocalSpark.statements(new File(getClass.getResource("/dw/trade.sql").toURI)).foreach(LocalSpark.sql)
  lazy val firstOrders: Unit = { input; BIUserOrderAttributeInc.main(Array(redisJob)) }
  lazy val promotionItems: Unit = { input; BIPromotionItemInc.main(Array(job)) }
  lazy val shareAmounts: Unit = { input; BIOrderShareAmountInc.main(Array(job)) }
  lazy val orders: Unit = { firstOrders; promotionItems; BIOrderInc.main(Array(job)) }
  lazy val items: Unit = { orders; shareAmounts; BIOrderItemInc.main(Array(job)) }

  def redis[T](f: Jedis => T): T = {
    val jedis = new Jedis("127.0.0.1", 6379)
    try f(jedis) finally jedis.close()
  }

  /** Drops the new-user keys of env 'trade'. */
  def clearRedis(): Unit = redis(j => j.keys("new_user_trade_*").asScala.foreach(j.del(_)))

  /** The new-user keys of env 'trade' with their values, as key=value, sorted. */
  def redisKeys(): Seq[String] = redis(j => j.keys("new_user_trade_*").asScala.toSeq.map(k => k + "=" + j.get(k)).sorted)
}
