package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.dr.model.UserRepeatPeriod
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the dr.user jobs rest on: funnel flows and chains, label merging, repeat-period sums. */
class UserRulesTest {

  private def flows(events: Int*) = BIEventNameFlowCount.calcUserEventFlow(
    events.map(e => (e, BIEventNameFlowCount.eventNameSortMap.getOrElse(e, -1))).toList).map(_.map(_._1)).toList

  @Test def aFlowEndsWhereTheStageDrops(): Unit = {
    assertEquals(List(List(0, 1, 2), List(0, 2)), flows(0, 1, 2, 0, 2))
    // a last single event is dropped, an earlier one is kept
    assertEquals(List(List(2), List(0, 1)), flows(2, 0, 1, 0))
    assertEquals(Nil, flows(0))
  }

  @Test def eventsOfOneStageBranchTheFlow(): Unit = {
    // search (1) and category (10) share stage 2: each ends a branch, the last one also goes on
    assertEquals(List(List(0, 1), List(0, 10), List(0, 10, 2)), flows(0, 1, 10, 2))
    // at stage 4 an add to cart (4) goes on, a buy-now (11) stops
    assertEquals(List(List(2, 4, 6), List(2, 11)), flows(2, 4, 11, 6))
    // a later run of one stage branches the flow again, and the detail (2) between the runs stays in it
    assertEquals(List(List(0, 1), List(0, 10), List(0, 10, 2, 4), List(0, 10, 2, 11)), flows(0, 1, 10, 2, 4, 11))
  }

  @Test def chainsAreTheInOrderSubsequencesOfAFlow(): Unit = {
    val keys = BIEventNameFlowCount.calcFlowCount("8#placeholder#c#placeholder#1", scala.collection.mutable.ArrayBuffer(List((0, 1), (1, 2), (2, 3))))
    assertEquals(Seq("0", "0,1", "0,1,2", "0,2", "1", "1,2", "2"), keys.map(_.split("#placeholder#").last).sorted)
    assertEquals("8#placeholder#c#placeholder#1#placeholder#0,1", BIEventNameFlowCount.genDelGuidKey("8#placeholder#c#placeholder#1#placeholder#g#placeholder#0,1"))
    assertEquals((8L, "c", 1, "0,1"), BIEventNameFlowCount.getKeySplitValues("8#placeholder#c#placeholder#1#placeholder#0,1"))
  }

  @Test def labelsOfTwoGuidsAddUp(): Unit = {
    assertEquals("""{"4":3.0,"5":1.0}""", BIUserProfileResultMerge.mergeJsonString("""{"4":1}""", """{"4":2,"5":1}"""))
    assertEquals("""{"4":1}""", BIUserProfileResultMerge.mergeJsonString(" ", """{"4":1}"""))
    assertEquals(null, BIUserProfileResultMerge.mergeJsonString(null, null))
  }

  @Test def repeatPeriodsOfOneKeyAddUp(): Unit = {
    def period(orders: Long, amount: String) = {
      val p = new UserRepeatPeriod(8L, 30, 5, 2L, "gold")
      p.setSaleUserNum(1L); p.setSaleOrderNum(orders); p.setSaleAmount(new java.math.BigDecimal(amount))
      p
    }
    val sum = UserRepeatTradePeriod.convertUserRepeatPeriodGroupByKey(("k", Seq(period(2, "10.50"), period(3, "4"))))
    assertEquals(Seq[Any](2L, 5L, new java.math.BigDecimal("14.50"), "8_30_5_2_gold_"), Seq(sum.getSaleUserNum, sum.getSaleOrderNum, sum.getSaleAmount, sum.key))
  }
}
