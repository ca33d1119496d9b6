package com.calvatro.horse.spark.dr.order

import java.math.BigDecimal

import com.calvatro.horse.spark.common.CombineUtil
import com.calvatro.horse.spark.dr.model.OrderModel
import org.junit.Assert.{assertEquals, assertSame}
import org.junit.Test

/** The rules the dr.order jobs merge their parts with. */
class OrderRulesTest {

  private def model(): OrderModel = new OrderModel(1L, 5L, "m5", 7L, "s7", "C1", "c1", Integer.valueOf(1))

  @Test def keysJoinTheDimensionsWithRolledUpOnesAsMinusOne(): Unit = {
    assertEquals("1_5_7_C1_1", CombineUtil.genKey(1L, 5L, 7L, "C1", 1))
    assertEquals("1_-1_-1_-1", CombineUtil.genKey(1L, -1L, -1L, "-1"))
    assertEquals("1_5_7_null", CombineUtil.genKey(1L, 5L, 7L, null))
  }

  @Test def partsMergeIntoTheFirstModelWhichKeepsItsValuesOverZeros(): Unit = {
    val order = model()
    order.setOrderNum(2L)
    val returns = model()
    returns.setOrderNum(0L)
    returns.setReturnOrderNum(1L)
    returns.setReturnOrderAmount(new BigDecimal("2.50"))
    val (key, merged) = CombineUtil.sameClassCombine(("k", Iterable(order, returns)))
    assertEquals("k", key)
    assertSame(order, merged)
    assertEquals(Seq(2L, 1L), Seq(merged.getOrderNum, merged.getReturnOrderNum).map(_.longValue))
    assertEquals(new BigDecimal("2.50"), merged.getReturnOrderAmount)
  }

  @Test def returnRollUpsCountNullsAsZero(): Unit = {
    val done = model()
    done.setReturnOrderNum(1L)
    done.setReturnCompleteOrderAmount(new BigDecimal("2.50"))
    val cancelled = model()
    cancelled.setReturnOrderNum(1L)
    cancelled.setReturnCancelOrderNum(1L)
    val merged = BIOrderReturnDaily.mergeOrderModel(("k", Iterable(done, cancelled)))
    assertEquals(Seq(2L, 0L, 1L, 0L),
      Seq(merged.getReturnOrderNum, merged.getReturnCompleteOrderNum, merged.getReturnCancelOrderNum, merged.getReturnMpNum)
        .map(_.longValue))
    assertEquals(new BigDecimal("2.50"), merged.getReturnCompleteOrderAmount)
    assertEquals(BigDecimal.ZERO, merged.getReturnOrderAmount)
  }

  @Test def rankRollUpsSumTheValuesOfOneKey(): Unit = {
    def view(store: Long, value: Long) =
      BIOrderReturnRankDaily.DataView(1L, 5L, "m5", store, "s", "C1", "c1", "return_reason", "broken", value, "2024-03-01")
    val merged = BIOrderReturnRankDaily.mergeDataView(("k", Iterable(view(7L, 2L), view(8L, 1L))))
    assertEquals((7L, "broken", 3L), (merged.storeId, merged.key, merged.value))
  }
}
