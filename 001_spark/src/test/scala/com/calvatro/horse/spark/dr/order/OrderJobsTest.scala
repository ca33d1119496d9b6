package com.calvatro.horse.spark.dr.order

import java.io.File

import com.calvatro.horse.spark.LocalSpark.{insert, rows, sql, statements}
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rows of dr/order.sql (env 'ord', 2024-03-01), loaded once, and what the dr.order jobs wrote from them. */
object OrderRows {

  val day = Array("""{"env":"ord","startDate":"2024-03-01","endDate":"2024-03-01"}""")

  lazy val loaded: Unit = statements(new File(getClass.getResource("/dr/order.sql").toURI)).foreach(sql)

  /** The rows a job wrote for the day, restricted by a condition. */
  def written(table: String, where: String = "true"): Seq[String] =
    rows(s"select * from $table where env = 'ord' and dt = '2024-03-01' and $where").map(_.stripSuffix("|ord|2024-03-01"))
}

class OrderJobsTest {

  import OrderRows.{day, written}

  @Test def areaMapCountsPaidOrdersByReceivingAndOrderingAddress(): Unit = {
    OrderRows.loaded
    BIOrderAreaMapDaily.main(day)
    assertEquals(Seq(
      "1|C1|c1|-1|0|0.00|0|P1|pv1|T1|ct1|A1|ar1|1|2024-03-01",
      "1|C1|c1|-1|1|10.00|1|P1|pv1|T1|ct1|A1|ar1|0|2024-03-01",
      "1|C1|c1|-1|1|10.00|1|P2|pv2|T2|ct2|A2|ar2|1|2024-03-01"), written("ads.ads_order_area_daily"))
  }

  @Test def orderDailyMergesTheFiveParts(): Unit = {
    OrderRows.loaded
    BIOrderDaily.main(day)
    assertEquals(Seq("1|5|m5|7|s7|C1|c1|1|2|14.00|1|10.00|2|1|2.50|1|4.00|1|10.00|3|1|10.00|1|10.00|2|2024-03-01|6.00|3|" +
      "50.50|1000.00"), written("ads.ads_order_daily"))
  }

  @Test def returnDailyRollsUpOverMerchantStoreAndChannel(): Unit = {
    OrderRows.loaded
    BIOrderReturnDaily.main(day)
    assertEquals(Seq(
      "1|-1|null|-1|null|-1|null|2|7.00|1|2.50|3|1|0|2024-03-01",
      "1|5|m5|7|s7|C1|c1|1|3.00|1|2.50|3|0|0|2024-03-01",
      "1|5|m5|8|s8|C1|c1|1|4.00|0|0.00|0|1|0|2024-03-01"),
      written("ads.ads_order_return_daily", "(merchant_id = -1 and store_id = -1 and channel_code = '-1' or channel_code = 'C1' and merchant_id = 5 and store_id != -1)"))
  }

  @Test def returnRankCountsOrdersPerValueOfEachDimension(): Unit = {
    OrderRows.loaded
    BIOrderReturnRankDaily.main(day)
    assertEquals(Seq(
      "1|-1|null|-1|null|-1|null|brand|b40|2|2024-03-01",
      "1|-1|null|-1|null|-1|null|return_reason|broken|2|2024-03-01",
      "1|-1|null|-1|null|-1|null|return_reason|late|1|2024-03-01"),
      written("ads.ads_order_return_rank_daily", "merchant_id = -1 and store_id = -1 and channel_code = '-1' and data_type in ('return_reason', 'brand')"))
    assertEquals(Seq("1|5|m5|7|s7|C1|c1|return_reason|late|1|2024-03-01"),
      written("ads.ads_order_return_rank_daily", "store_id = 7 and channel_code = 'C1' and merchant_id = 5 and key = 'late'"))
  }

  @Test def returnRankCountsOnlyTheDaysReturns(): Unit = {
    val columns = "company_id, order_code, merchant_id, merchant_name, store_id, store_name, channel_code, channel_name, return_reason"
    insert("dwd.dwd_trade_order_return_item_inc", "env='ord2', dt='2024-02-29'", columns, "(1, 'Z', 5, 'm5', 7, 's7', 'C1', 'c1', 'broken')")
    insert("dwd.dwd_trade_order_return_item_inc", "env='ord2', dt='2024-03-01'", columns, "(1, 'A', 5, 'm5', 7, 's7', 'C1', 'c1', 'broken')")
    BIOrderReturnRankDaily.main(Array("""{"env":"ord2","startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    // order Z's return belongs to 02-29 and is not counted again on 03-01
    assertEquals(Seq("1|-1|null|-1|null|-1|null|return_reason|broken|1|2024-03-01|ord2|2024-03-01"),
      rows("select * from ads.ads_order_return_rank_daily where env = 'ord2' and dt = '2024-03-01' and merchant_id = -1 " +
        "and store_id = -1 and channel_code = '-1' and data_type = 'return_reason'"))
  }

  @Test def returnRankKeepsTheTopValuesOfEachStore(): Unit = {
    val columns = "company_id, order_code, merchant_id, merchant_name, store_id, store_name, channel_code, channel_name, return_reason"
    insert("dwd.dwd_trade_order_return_item_inc", "env='ord3', dt='2024-03-01'", columns,
      (1 to 11).map(store => s"(1, 'O$store', 5, 'm5', $store, 's$store', 'C1', 'c1', 'broken')"): _*)
    BIOrderReturnRankDaily.main(Array("""{"env":"ord3","startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    // each of the eleven stores gets its own ranking
    assertEquals(Seq("11"), rows("select count(*) from ads.ads_order_return_rank_daily where env = 'ord3' and dt = '2024-03-01' " +
      "and merchant_id = -1 and store_id != -1 and channel_code = '-1' and data_type = 'return_reason'"))
  }

  @Test def returnItemDailyKeepsDoneReturnsPerDimension(): Unit = {
    OrderRows.loaded
    DwsTradeOrderReturnItemDaily.main(day)
    assertEquals(Seq(
      "1|-1|null|-1|null|-1|null|-1||-1||4099|900|1|1|late|||||||2024-03-01|return_reason",
      "1|-1|null|-1|null|-1|null|-1||-1||4099|900|1|2|broken|||||||2024-03-01|return_reason",
      "1|-1|null|-1|null|-1|null|30|cat|-1||4099|900|1|3||||||||2024-03-01|category_id"),
      written("dws.dws_trade_order_return_item_daily", "merchant_id = -1 and store_id = -1 and channel_code = '-1' and data_type in ('return_reason', 'category_id')"))
  }

  @Test def orderTrackMeasuresStepsAgainstTheCompanysTimeLimits(): Unit = {
    OrderRows.loaded
    OrderTrackDaily.main(day)
    // DateUtil.getDateTime keeps the day only: paid on 02-29, accepted 03-01 gives 1440 minutes, over the limit of 10;
    // store 7 has two orders (A paid, B unpaid)
    assertEquals(Seq("1|5|m5|7|s7|2|1|1|1440|1|0|1|0|0|1440|1|0|0|2024-03-01"), written("ads.ads_order_track_daily"))
  }

  @Test def orderCriteriaSumsLegacyLeafOrdersPerFlags(): Unit = {
    OrderRows.loaded
    BIOrderCriteriaDaily.main(day)
    assertEquals(Seq("1|1|0|0|1|0|1|o|2|0|1|1|2|7.00"), written("dr.bi_order_criteria_daily"))
  }
}
