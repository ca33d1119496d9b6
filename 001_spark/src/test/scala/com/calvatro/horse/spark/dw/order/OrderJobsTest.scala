package com.calvatro.horse.spark.dw.order

import com.calvatro.horse.spark.LocalSpark.rows
import com.calvatro.horse.spark.dw.TradeRows
import com.calvatro.horse.spark.dw.TradeRows._
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dw.order jobs, each run through its main on the rows of dw/trade.sql (env 'trade', 2024-03-01). */
class OrderJobsTest {

  TradeRows.input

  private val where = "where env = 'trade' and dt = '2024-03-01'"

  @Test def orderIncRatesAmountsAndFlagsTheDay(): Unit = {
    firstOrders
    promotionItems
    BIOrderInc.main(Array(job))
    // SO1: 100 at rate 0.15, paid by confirm date, user 100's first order; SO2: no user (its code does not read back
    // as a number), cash on delivery, outer order of the points mall; SO3 is not a leaf; SO4: type 7 paid on creation
    assertEquals(Seq(
      "SO1|100|15.00|0|1|0|1|8|inner_sys|1|5|2|2024-03-01 10:00:00|20|S20|Beijing|Shanghai City|555|11 51",
      "SO2|null|50.00|1|1|1|0|99|INTEGRAL_MALL|101|1|1|2024-03-01 08:00:00|-99|其他店铺|null|null|null|71",
      "SO4|101|30.00|1|1|0|0|1|inner_sys|1|1|1|2024-03-01 09:30:00|21|S21|null|null|null|31"),
      rows("select order_code, user_id, order_amount, is_create_order, is_pay_order, is_outer_order, is_new_user_order, " +
        "terminal_source, outer_source, inner_source, product_item_num, order_item_num, payment_time, store_id, " +
        "store_name, province_name, create_order_city_name, guide_user_id, " +
        s"array_join(array_sort(split(promotion_id, ' ')), ' ') from dwd.dwd_trade_order_inc $where"))
  }

  @Test def orderItemIncTakesPricesFromTheMpElseTheMerchant(): Unit = {
    orders
    shareAmounts
    BIOrderItemInc.main(Array(job))
    assertEquals(Seq(
      "1001|SO1|100|40.00|20|800|25.00|1|1|0.00|555",
      "1002|SO1|100|120.00|20|801|24.00|0|0|5.00|555",
      "1003|SO4|101|30.00|21|800|12.50|0|1|null|null",
      "1004|SO2|null|50.00|20|801|8.00|0|1|null|null"),
      rows("select id, order_code, user_id, product_item_amount, store_id, series_parent_id, purchase_total_amount, " +
        s"is_user_first_product, is_no_promotion_sale, amount_share_promotion, guide_user_id from dwd.dwd_trade_order_item_inc $where"))
  }

  @Test def orderRecordIncGivesARowPerPayment(): Unit = {
    BIOrderRecordInc.main(Array(job))
    assertEquals(Seq(
      "1|SO1|100|card|138|0.50|1|1|1", "1|SO1|100|wx|138|15.00|1|1|1", "1|SO2|null|null|null|null|1|1|11",
      "1|SO3|100|null|138|null|0|0|1", "1|SO4|101|null|null|null|1|1|1"),
      rows("select company_id, order_code, user_id, payment_channel, mobile, amount, is_pay_order, is_leaf, order_source " +
        s"from dwd.dwd_trade_order_record_inc $where"))
  }

  @Test def orderReturnIncFillsStoreAndTerminalDefaults(): Unit = {
    BIOrderReturnInc.main(Array(job))
    assertEquals(Seq(
      "9001|SO1|Ann|5|Gold|20|shop|S20|3|2024-03-01|2024-03-01|1",
      "9002|SO4|null|null|null|-99|null|其他店铺|99|2024-03-01|2024-03-02|0"),
      rows("select id, order_code, username, level_code, level_name, store_id, channel_name, store_name, terminal_source, " +
        s"create_time, completion_time, is_completion_order from dwd.dwd_trade_order_return_inc $where"))
  }

  @Test def orderReturnItemIncJoinsTheReturnOrderAndItem(): Unit = {
    items
    BIOrderReturnInc.main(Array(job))
    BIOrderReturnItemInc.main(Array(job))
    assertEquals(Seq("9001|1002|Ann|5|S20|Beijing|Food|C1|2024-03-01|2|1"),
      rows("select return_id, so_item_id, username, level_code, store_name, province_name, category_name, channel_code, " +
        s"data_dt, return_status, is_completion_order from dwd.dwd_trade_order_return_item_inc $where"))
  }

  @Test def orderShareAmountIncCopiesTheDay(): Unit = {
    BIOrderShareAmountInc.main(Array(job))
    assertEquals(Seq("1001|SO1|40.00|0.00|1", "1002|SO1|120.00|5.00|1"),
      rows(s"select so_item_id, order_code, amount, amount_share_promotion, company_id from dwd.dwd_trade_order_share_amount_inc $where"))
  }

  @Test def userOrderAttributeIncKeepsFirstOrdersPerGrainAndPutsNewKeysOnly(): Unit = {
    clearRedis()
    redis(_.set("new_user_trade_1_101_C1_11_21", "SO0"))
    BIUserOrderAttributeInc.main(Array(redisJob))
    // user 101's company-wide first order (data_type 1) is of an earlier day; SO2 has no user and SO3 is no leaf
    assertEquals(Seq(
      "100|SO1|2024-03-01 10:00:00|-1|-1|-1|1", "100|SO1|2024-03-01 10:00:00|-1|10|-1|3",
      "100|SO1|2024-03-01 10:00:00|C1|-1|-1|2", "100|SO1|2024-03-01 10:00:00|C1|10|-1|5",
      "100|SO1|2024-03-01 10:00:00|C1|10|20|4", "101|SO4|2024-03-01 09:30:00|-1|11|-1|3",
      "101|SO4|2024-03-01 09:30:00|C1|-1|-1|2", "101|SO4|2024-03-01 09:30:00|C1|11|-1|5",
      "101|SO4|2024-03-01 09:30:00|C1|11|21|4"),
      rows("select user_id, first_order_code, first_order_time, channel_code, merchant_id, store_id, data_type " +
        s"from dwd.dwd_trade_user_first_pay_order_inc $where"))
    assertEquals(Seq(
      "new_user_trade_1_100_-1_-1_-1=SO1", "new_user_trade_1_100_-1_10_-1=SO1", "new_user_trade_1_100_C1_-1_-1=SO1",
      "new_user_trade_1_100_C1_10_-1=SO1", "new_user_trade_1_100_C1_10_20=SO1", "new_user_trade_1_101_-1_11_-1=SO4",
      "new_user_trade_1_101_C1_-1_-1=SO4", "new_user_trade_1_101_C1_11_-1=SO4", "new_user_trade_1_101_C1_11_21=SO0"),
      redisKeys())
  }

  @Test def userOrderAttributeIncRedisPutsChannelKeysOfTheDays(): Unit = {
    firstOrders
    clearRedis()
    redis(_.set("new_user_trade_1_101_C1", "SO0"))
    BIUserOrderAttributeIncRedis.main(Array(redisJob))
    assertEquals(Seq("new_user_trade_1_100_-1=SO1", "new_user_trade_1_100_C1=SO1", "new_user_trade_1_101_-1=SO4",
      "new_user_trade_1_101_C1=SO0"), redisKeys())
  }

  @Test def userOrderRecordIncGroupsByUserChannelAndTerminal(): Unit = {
    orders
    BIUserOrderRecordInc.main(Array(job))
    assertEquals(Seq(
      "1|100|C1|shop|8|0|1|1|2024-01-01 00:00:00|2024-02-29 09:00:00|2024-03-01 10:00:00|2024-03-01 12:00:00|" +
        "2024-02-29 09:00:00|2024-03-01 10:00:00|2024-03-01 12:00:00",
      "1|101|C1|shop|1|1|1|0|null|2024-03-01 09:30:00|2024-03-01 09:30:00|null|2024-03-01 09:30:00|2024-03-01 09:30:00|null",
      "1|null|null|null|99|1|1|0|null|2024-03-01 08:00:00|2024-03-01 08:00:00|null|2024-03-01 08:00:00|" +
        "2024-03-01 08:00:00|null"),
      rows("select company_id, user_id, channel_code, channel_name, terminal_source, has_create_order, has_pay_order, " +
        "has_logistics_order, register_time, first_create_order_time, first_pay_order_time, first_logistics_order_time, " +
        s"last_create_order_time, last_pay_order_time, last_logistics_order_time from dwd.dwd_user_user_order_record_inc $where"))
  }
}
