package com.calvatro.horse.spark.dr.global

import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import com.calvatro.horse.spark.dr.DrJobs.{job, written}
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dr.global jobs run through their mains for 2024-03-01 on a few rows of company 1. */
class GlobalJobsTest {

  private val day = "env='gl', dt='2024-03-01'"
  private val gl = job("gl", "2024-03-01", "2024-03-01")

  @Test def globalFlowJoinsVisitsPaidOrdersAndLinesAndIncAddsNewUsers(): Unit = {
    insert("dw.bi_user_behavior_inc", day, "company_id, terminal_source, user_id, guid",
      "(1, 1, 900, 'g0')", "(1, 1, 900, 'g0')", "(1, 1, null, 'g1')")
    insert("dw.bi_order_inc", day, "order_code, is_leaf, is_pay_order, company_id, terminal_source",
      "('O1', 2, 1, 1, 1)", "('O2', 2, 0, 1, 1)", "('O3', 1, 1, 1, 1)")
    insert("dw.bi_order_item_inc", day, "order_code, company_id, terminal_source, is_pay_order, product_item_num, " +
      "product_item_amount", "('O1', 1, 1, 1, 2, 9.90)", "('O1', 1, 1, 1, 1, 5.10)")
    BIGlobalFlowDaily.main(gl)
    // 3 views of 2 visitors (a user, an anonymous guid), 1 paid leaf order, its 2 lines of 3 pieces
    assertEquals(Seq("1|1|1|3|2|1|3|15.00|2024-03-01"), written("dr.bi_global_flow_daily", "gl", "2024-03-01"))
    insert("dw.bi_user_inc", day, "company_id, terminal_source", "('1', 1)", "('1', 1)")
    BIGlobaIncDaily.main(gl)
    assertEquals(Seq("1|1|2|3|2|1|15.00|2024-03-01"), written("dr.bi_global_inc_daily", "gl", "2024-03-01"))
  }

  @Test def globalMemberSumsOrderCriteriaAndTotalAddsNewMembersToTheDayBefore(): Unit = {
    insert("dr.bi_order_criteria_daily", day, "is_create_order, is_pay_order, is_logistics_order, is_outer_order, " +
      "is_new_user_order, terminal_source, outer_source, member_type, company_id, order_num, order_amount",
      "(1, 1, 0, 0, 1, 1, 'in', 1, 1, 2, 30.00)", "(1, 0, 0, 0, 0, 1, 'in', 1, 1, 1, 5.00)")
    BIGlobalMemberDaily.main(gl)
    assertEquals(Seq("1|1|1|in|3|2|0|0|2|2|0|35.00|30.00|0|2024-03-01|2"),
      written("dr.bi_global_member_daily", "gl", "2024-03-01"))
    insert("dr.bi_global_total_daily", "env='gl', dt='2024-02-29'", "company_id, member_count", "(1, 100)")
    BIGlobaTotalDaily.main(gl)
    assertEquals(Seq("1|102|0|0|0|0|2024-03-01"), written("dr.bi_global_total_daily", "gl", "2024-03-01"))
  }

  @Test def totalDailyJoinsVisitorsWithOrderRollupsAndUnsoldProducts(): Unit = {
    insert("ads.ads_order_daily", day, "company_id, merchant_id, merchant_name, store_id, store_name, channel_code, " +
      "terminal_source, order_num, order_amount, sale_order_num, sale_amount", "(1, 10, 'M', 20, 'S', '101', 1, 2, 30, 1, 20)")
    insert("ads.ads_user_distinct_daily", day, "company_id, merchant_id, store_id, channel_code, terminal_source, pv, uv, " +
      "org_flag", "(1, -1, -1, '-1', -1, 50, 20, 1)", "(1, 10, 20, '-1', -1, 30, 10, 3)")
    insert("dim.dim_mp", "env='gl'", "id, company_id, merchant_id, store_id, channel_code, type_of_product, can_sale",
      "(1, 1, 10, 20, '101', 0, 1)", "(2, 1, 10, 20, '101', 0, 1)", "(3, 1, 10, 20, '101', 0, 1)")
    insert("dwd.dwd_trade_order_item_inc", day, "order_code, mp_id, company_id, merchant_id, store_id, channel_code, " +
      "is_pay_order", "('O1', 1, 1, 10, 20, '101', 1)", "('O1', 1, 1, 10, 20, '101', 1)")
    BITotalDaily.main(gl)
    // the platform and the store row of the visitors, each with its order rollup; 1 of the 3 products on sale was sold
    // (channel codes are numbers: the job compares them with -1); the other 10 order rollups have no visitor row and
    // are kept without visitor counts
    val total = rows("select pv, uv, order_num, order_amount, sale_order_num, sale_amount, no_sale_sku_num, terminal_source, " +
      "channel_code, merchant_id, merchant_name, store_id, store_name, company_id, org_flag, data_dt, sale_sku_num " +
      "from ads.ads_total_daily where env = 'gl' and dt = '2024-03-01'")
    assertEquals(Seq("30|10|2|30.00|1|20.00|2|-1|-1|10|M|20|S|1|3|2024-03-01|1", "50|20|2|30.00|1|20.00|2|-1|-1|-1||-1||1|1|2024-03-01|1"),
      total.filterNot(_.startsWith("null|")))
    assertEquals(10, total.count(_.startsWith("null|null|2|30.00|1|20.00|")))
  }

  @Test def indicatorWarningTrackEmitsRowsPastTheLinesAndForMissingValues(): Unit = {
    val iw = "env='iw', dt='2024-03-01'"
    insert("ads.ads_total_daily", iw, "pv, uv, sale_order_num, terminal_source, channel_code, merchant_id, store_id, " +
      "company_id, org_flag", "(50, 20, 4, -1, '-1', -1, -1, 1, 1)", "(30, 10, 4, -1, '-1', 10, 20, 1, 3)")
    insert("ads.ads_order_track_daily", iw, "company_id, merchant_id, merchant_name, store_id, store_name, pack_goods_time, " +
      "pack_goods_order_num, pack_goods_suspend_order_num, delivery_time, delivery_order_num", "(1, 10, 'M', 20, 'S', 3000, 3, 1, 40, 2)")
    insert("dwd.dwd_flow_indicator_warning", "env='iw'", "company_id, indicator_code, redline_value, alertline_value, " +
      "effective_role, effective_role_org_id, setting_role, setting_role_org_id, data_type, difference_type, warning_mailbox",
      "(1, 'pv', '100', '60', '1', 1, '1', 1, 'd', 2, 'a@x')", "(1, 'uv', '100', '10', '1', 1, '1', 1, 'd', 1, 'a@x')",
      "(1, 'average_pick_order_time', '1000', '500', '3', 20, '3', 20, 'd', 1, 's@x')",
      "(1, 'pay_order_num', '5', '10', '2', 10, '1', 1, 'd', 2, 'm@x')")
    BIIndicatorWarningTrackDaily.main(job("iw", "2024-03-01", "2024-03-01"))
    // pv 50 is under both lines (type 2), uv 20 over the alert line only (type 1), the store's pick time 3000/3 reaches
    // both; merchant 10 has no value for its setting, which counts as under both lines
    assertEquals(Seq("1|-1||-1||1|1|pv|1|1|50.00|100.00|60.00|d|a@x|2024-03-01",
      "1|-1||-1||1|1|uv|0|1|20.00|100.00|10.00|d|a@x|2024-03-01",
      "1|10|M|20|S|3|3|average_pick_order_time|1|1|1000.00|1000.00|500.00|d|s@x|2024-03-01",
      "1|10||-1||1|2|pay_order_num|1|1|0.00|5.00|10.00|d|m@x|2024-03-01").sorted,
      written("ads.ads_indicator_warning_track_daily", "iw", "2024-03-01"))
  }
}
