package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dr.user jobs of the older dw/dr schema, each run through its main for 2024-03-01 (env 'lg'). */
class LegacyUserJobsTest {

  private val job = """{"env":"lg","startDate":"2024-03-01","endDate":"2024-03-01"}"""
  private val day = "env='lg', dt='2024-03-01'"

  @Test def userDailyCountsVisitorsTwoHopsAndPayingUsersPerLevel(): Unit = {
    // user 100 views twice, an anonymous guid once; user 100 pays a new-user order, user 101 only creates one
    insert("dw.bi_user_behavior_inc", day, "id, guid, company_id, user_id, parent_merchant_id, parent_merchant_name, " +
      "merchant_id, merchant_name, terminal_source", "(1, 'g0', 8, 100, 1, 'P', 11, 'M', 1)",
      "(2, 'g0', 8, 100, 1, 'P', 11, 'M', 1)", "(3, 'g1', 8, null, 1, 'P', 11, 'M', 1)")
    insert("dw.bi_order_inc", day, "company_id, parent_merchant_id, parent_merchant_name, merchant_id, merchant_name, " +
      "terminal_source, user_id, is_create_order, is_pay_order, is_leaf, is_new_user_order, order_amount",
      "(8, 1, 'P', 11, 'M', 1, 100, 1, 1, 1, 1, 30)", "(8, 1, 'P', 11, 'M', 1, 101, 1, 0, 1, 0, 20)")
    UserDaily.main(Array(job))
    // traffic and orders join on every level, the platform and parent rows too (their null merchant keys match)
    assertEquals(Seq("11|0|2|2|1|1|3|3|1|1|0|1|30.00", "11|1|2|2|1|1|3|3|1|1|0|1|30.00"),
      rows("select merchant_id, terminal_source, uv, order_user_num, pay_user_num, is_leaf, user_num_type, pv, two_hop_num, " +
        "new_user_count, old_user_count, pay_order_num, pay_order_amount from dr.bi_user_daily " +
        "where env = 'lg' and dt = '2024-03-01' and user_num_type = 3"))
    assertEquals(Seq("2|2|1|3|1", "2|2|1|3|1"),
      rows("select uv, order_user_num, user_num_type, pv, two_hop_num from dr.bi_user_daily " +
        "where env = 'lg' and dt = '2024-03-01' and user_num_type = 1"))
  }

  @Test def memberDailyRenamesTheUserColumns(): Unit = {
    insert("dr.bi_user_daily", day, "user_id, username, mobile, terminal_source, member_type, level_code, " +
      "new_user_order_count, old_user_order_count, order_count, order_total, company_id, outer_source",
      "(100, 'ann', '139', 1, 2, 5, 1, 0, 1, 30, 8, 'wx')")
    BIMemberDaily.main(Array(job))
    assertEquals(Seq("100|ann|139|1|2|5|1|0|1|30.00|8|wx"), rows("select member_id, member_name, mobile, terminal_source, " +
      "member_type, member_level_code, new_member_order_count, old_member_order_count, order_count, order_total, company_id, " +
      "outer_source from dr.bi_member_daily where env = 'lg' and dt = '2024-03-01'"))
  }

  @Test def customerPurchaseKeepsEachMemberOfTheDay(): Unit = {
    insert("dr.bi_member_daily", day, "member_id, mobile, order_count, order_total, company_id, outer_source",
      "(100, '139', 2, 50, 8, 'wx')", "(101, '138', 0, 0, 8, 'wx')")
    BICustomerPurchaseDaily.main(Array(job))
    assertEquals(Seq("100|139|2|50.00|8|2024-03-01", "101|138|0|0.00|8|2024-03-01"), rows("select member_id, mobile, " +
      "order_count, order_total, company_id, data_dt from dr.bi_customer_purchase_daily where env = 'lg' and dt = '2024-03-01'"))
  }

  @Test def newOldMemberOrdersSumMembersWhoOrdered(): Unit = {
    insert("dr.bi_member_daily", day, "member_id, order_count, order_total, new_member_order_count, new_member_order_amount, " +
      "old_member_order_count, old_member_order_amount, company_id, outer_source",
      "(100, 2, 50, 1, 20, 1, 30, 8, 'wx')", "(101, 1, 10, 1, 10, 0, 0, 8, 'wx')", "(102, 0, 0, 0, 0, 0, 0, 8, 'wx')")
    BINewOldMemberOrdersDaily.main(Array(job))
    assertEquals(Seq("2|60.00|3|30.00|30.00|2|1|8|wx|2024-03-01"), rows("select order_member_num, order_amount, order_num, new_member_order_amount, old_member_order_amount, " +
      "new_member_order_num, old_member_order_num, company_id, outer_source, data_dt " +
      "from dr.bi_new_old_member_orders_daily where env = 'lg' and dt = '2024-03-01'"))
  }

  @Test def memberAddCartKeepsAddToCartEvents(): Unit = {
    insert("dw.bi_user_behavior_inc", day, "user_id, username, event_name, mp_id, product_name, product_num, company_id",
      "(100, 'ann', 4, 55, 'milk', '2', 8)", "(100, 'ann', 1, 56, 'tea', '1', 8)")
    BIMemberAddCartDaily.main(Array(job))
    assertEquals(Seq("100|ann|55|milk|2|8|2024-03-01"), rows("select member_id, member_name, product_code, product_name, " +
      "product_num, company_id, data_dt from dr.bi_member_add_cart_daily where env = 'lg' and dt = '2024-03-01'"))
  }
}
