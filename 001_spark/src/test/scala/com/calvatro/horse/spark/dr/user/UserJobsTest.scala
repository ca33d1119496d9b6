package com.calvatro.horse.spark.dr.user

import java.sql.DriverManager

import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dr.user jobs on the dwd/dim/ads schema, each run through its main for 2024-03-01 (env 'ub'). */
class UserJobsTest {

  private val job = """{"env":"ub","startDate":"2024-03-01","endDate":"2024-03-01"}"""
  private val day = "env='ub', dt='2024-03-01'"
  private val env = "env='ub'"
  private val user = "id, name, company_id, create_time, membership_level_code, membership_level_name, sex, age"
  private val item = "order_code, user_id, company_id, merchant_id, store_id, channel_code, terminal_source, is_create_order, " +
    "is_pay_order, product_item_amount, product_item_num, purchase_total_amount, mp_id"

  /** User 100 (registered 2024-02-01, gold) pays order o1 (30.00, two pieces); user 101 only creates o2 (20.00). */
  private def orders(): Unit = {
    insert("dim.dim_user", env, user, "(100, 'ann', 8, '2024-02-01 09:00:00', 5, 'gold', 1, 30)",
      "(101, 'bob', 8, '2024-03-01 09:00:00', 1, 'new', 0, 20)")
    val order = "order_code, user_id, company_id, merchant_id, store_id, channel_code, terminal_source, is_create_order, " +
      "is_pay_order, is_new_user_order, order_amount, order_payment_type, order_payment_confirm_date, create_time"
    insert("dwd.dwd_trade_order_inc", day, order, "('o1', 100, 8, 1, 2, 'c', 1, 1, 1, 1, 30, 1, '2024-03-01 10:00:00', '2024-03-01 09:30:00')",
      "('o2', 101, 8, 1, 2, 'c', 1, 1, 0, 0, 20, 1, null, '2024-03-01 11:00:00')")
    insert("dwd.dwd_trade_order_item_inc", day, item, "('o1', 100, 8, 1, 2, 'c', 1, 1, 1, 30, 2, 20, 55)",
      "('o2', 101, 8, 1, 2, 'c', 1, 1, 0, 20, 1, 15, 56)")
  }

  @Test def eventFlowCountsEveryInOrderChainOnceAUserAndOnceAnOccurrence(): Unit = {
    // g1 goes home (0) -> search (1) -> detail (2); g2 home -> search
    insert("dwd.dwd_user_behavior_inc", day, "id, guid, company_id, channel_code, terminal_source, event_name, create_time",
      "(1, 'g1', 8, 'c', 1, 0, '2024-03-01 10:00:01')", "(2, 'g1', 8, 'c', 1, 1, '2024-03-01 10:00:02')",
      "(3, 'g1', 8, 'c', 1, 2, '2024-03-01 10:00:03')", "(4, 'g2', 8, 'c', 1, 0, '2024-03-01 11:00:00')",
      "(5, 'g2', 8, 'c', 1, 1, '2024-03-01 11:00:01')")
    BIEventNameFlowCount.main(Array(job))
    val counts = Seq("0|2|null|null", "0|null|0,1,2|1", "0|null|0,1|2", "0|null|0,2|1", "1|2|null|null", "1|null|1,2|1", "2|1|null|null")
    for (kind <- Seq("1", "2")) assertEquals(counts, rows("select start_event, event_count, event_steps, steps_count " +
      s"from dws.dws_flow_funnel_daily where env = 'ub' and dt = '2024-03-01' and type = '$kind' and company_id = 8"))
  }

  @Test def userDailySumsOrdersItemsVisitsAndReturnsOfEachUser(): Unit = {
    orders()
    // o1 as two items, each of one piece
    insert("dwd.dwd_trade_order_item_inc", day, item, "('o1', 100, 8, 1, 2, 'c', 1, 1, 1, 20, 1, 10, 55)",
      "('o1', 100, 8, 1, 2, 'c', 1, 1, 1, 10, 1, 10, 55)", "('o2', 101, 8, 1, 2, 'c', 1, 1, 0, 20, 1, 15, 56)")
    insert("dwd.dwd_user_behavior_inc", day, "company_id, user_id, uid, merchant_id, store_id, channel_code, terminal_source",
      "(8, 100, 'u1', 1, 2, 'c', 1)", "(8, 100, 'u1', 1, 2, 'c', 1)")
    insert("dwd.dwd_trade_order_return_inc", day, "company_id, user_id, merchant_id, store_id, channel_code, terminal_source, " +
      "actual_return_amount, return_reason, type", "(8, 100, 1, 2, 'c', 1, 5, 'size', 1)")
    BIUserDaily.main(Array(job))
    val userLevel = "from ads.ads_user_daily where env = 'ub' and dt = '2024-03-01' and org_flag = 1 and channel_code = '-1'"
    assertEquals(Seq("100|ann|1|30.00|1|30.00|2|20.00|2|1|2024-03-01 10:00:00|2024-03-01|1|30|1|5.00|size"),
      rows("select user_id, nick_name, order_num, order_amount, sale_order_num, sale_amount, sale_mp_num, purchase_total_amount, " +
        s"pv, uv, last_pay_time, data_dt, sex, age, return_order_num, return_order_amount, return_reason $userLevel and user_id = 100"))
    assertEquals(Seq("101|bob|1|20.00|null|null|null"),
      rows(s"select user_id, nick_name, order_num, order_amount, pv, last_pay_time, return_order_num $userLevel and user_id = 101"))
  }

  @Test def userDistinctCountsOrderingPayingAndVisitingUsers(): Unit = {
    orders()
    insert("dwd.dwd_user_behavior_inc", day, "company_id, uid, merchant_id, store_id, channel_code, terminal_source, event_name, " +
      "cur_page, pre_page", "(8, 'u1', 1, 2, 'c', 1, 13, 'cart.html', null)", "(8, 'u1', 1, 2, 'c', 1, 13, 'p', 'x')",
      "(8, 'u2', 1, 2, 'c', 1, 2, 'd', 'x')")
    insert("dwd.dwd_trade_user_first_pay_order_inc", day, "company_id, user_id, first_order_code, data_type", "(8, 100, 'o1', 2)")
    BIUserDistinctDaily.main(Array(job))
    assertEquals(Seq("2|1|3|2|1|1|1|1|1|1|1|30.00"),
      rows("select order_user_num, sale_user_num, pv, uv, cart_uv, direct_access_uv, detail_pv, detail_uv, two_hop_num_pv, " +
        "two_hop_num_uv, new_sale_user_num, new_sale_user_sale_amount from ads.ads_user_distinct_daily " +
        "where env = 'ub' and dt = '2024-03-01' and org_flag = 1 and channel_code = '-1' and terminal_source = -1"))
  }

  @Test def userDistinctCountsTheMerchantsNewPayersByTheirFirstOrderThere(): Unit = {
    orders()
    // o1 is user 100's first paid order at merchant 1 (data type 3), not in the channel (type 2)
    insert("dwd.dwd_trade_user_first_pay_order_inc", day, "company_id, user_id, first_order_code, merchant_id, data_type",
      "(8, 100, 'o1', 1, 3)")
    BIUserDistinctDaily.main(Array(job))
    assertEquals(Seq("1|30.00"), rows("select new_sale_user_num, new_sale_user_sale_amount from ads.ads_user_distinct_daily " +
      "where env = 'ub' and dt = '2024-03-01' and org_flag = 2 and merchant_id = 1 and channel_code = '-1' and terminal_source = -1"))
  }

  @Test def levelChangeComparesWithTheDayBefore(): Unit = {
    insert("dim.dim_user", env, user + ", update_time", "(100, 'ann', 8, '2024-02-01 09:00:00', 5, 'gold', 1, 30, '2024-03-01 08:00:00')",
      "(101, 'bob', 8, '2024-03-01 09:00:00', 1, 'new', 0, 20, null)")
    insert("dws.dws_user_level_change_daily", "env='ub', dt='2024-02-29'", "company_id, user_id, member_level_id, member_level_name, update_dt",
      "(8, 100, 4, 'silver', date'2024-02-10')")
    BIUserLevelChangeDaily.main(Array(job))
    assertEquals(Seq("100|2024-02-01|5|gold|2024-03-01|4|silver|2024-02-10|1", "101|2024-03-01|1|new|null|null|null|2024-03-01|1"),
      rows("select user_id, register_dt, member_level_id, member_level_name, update_dt, before_member_level_id, " +
        "before_member_level_name, before_update_dt, is_change from dws.dws_user_level_change_daily where env = 'ub' and dt = '2024-03-01'"))
  }

  @Test def levelTradeCountsOrdersPerMembershipLevel(): Unit = {
    orders()
    UserLevelTradeDaily.main(Array(job))
    assertEquals(Seq("1|new|-1|1|1|20.00|0|0|null|0|null|0", "1|new|c|1|1|20.00|0|0|null|0|null|0",
      "5|gold|-1|1|1|30.00|1|1|30.00|1|30.00|0", "5|gold|c|1|1|30.00|1|1|30.00|1|30.00|0"),
      rows("select membership_level_code, membership_level_name, channel_code, order_user_num, order_num, order_amount, " +
        "sale_user_num, sale_order_num, sale_amount, new_sale_user_num, new_sale_user_sale_amount, repeat_user_num " +
        "from ads.ads_user_level_trade_daily where env = 'ub' and dt = '2024-03-01'"))
  }

  @Test def entryCountCountsTimeSlotsWeekdaysAndPurchaseLevels(): Unit = {
    orders()
    insert("dim.dim_mp", env, "id, company_id, level_flag", "(55, 8, 'high')")
    insert("dwd.dwd_user_behavior_inc", day, "company_id, user_id, time_flag", "(8, 100, 1)", "(8, 100, 1)", "(8, 100, 4)")
    UserEntryCount.main(Array(job))
    assertEquals(Seq("100|用户行为周偏好|星期五|3", "100|用户行为时段|上午|2", "100|用户行为时段|晚上|1", "100|购买力|高|1"),
      rows("select user_id, entity_type, entity, count from ads.ads_user_entry_count where env = 'ub' and dt = '2024-03-01'"))
  }

  @Test def statusCountsActiveAndRegisteredWithoutOrderUsers(): Unit = {
    insert("dim.dim_user", env, user + ", channel_code", "(100, 'ann', 8, '2024-02-01 09:00:00', 5, 'gold', 1, 30, 7)",
      "(101, 'bob', 8, '2024-03-01 09:00:00', 1, 'new', 0, 20, 7)")
    insert("ods.ods_bi_sys_channel", env, "company_id, channel_code, channel_name, version_no", "(8, '7', 'shop', 1)")
    val record = "company_id, user_id, channel_code, channel_name, terminal_source, has_create_order, has_pay_order, " +
      "register_time, first_create_order_time, first_pay_order_time, last_create_order_time, last_pay_order_time"
    insert("dwd.dwd_user_user_order_record_inc", "env='ub', dt='2024-02-10'", record,
      "(8, 100, '7', 'shop', 1, 1, 1, '2024-02-01 09:00:00', '2024-02-10', '2024-02-10', '2024-02-10', '2024-02-10')")
    insert("dwd.dwd_user_user_order_record_inc", day, record,
      "(8, 100, '7', 'shop', 1, 1, 1, '2024-02-01 09:00:00', '2024-03-01', '2024-03-01', '2024-03-01', '2024-03-01')",
      "(8, 101, '7', 'shop', 1, 0, 0, '2024-03-01 09:00:00', null, null, null, null)")
    BIUserStatusDaily.main(Array(job))
    // ann paid before and on the day (active, new to active, newly active); bob registered on the day; both count in total
    assertEquals(Seq("-1|null|-1|1|0|0|1|2|0|1|1", "-1|null|1|1|0|0|0|0|0|1|1", "7|shop|-1|1|0|0|1|2|0|1|1", "7|shop|1|1|0|0|0|0|0|1|1"),
      rows("select channel_code, channel_name, terminal_source, active_user_num, silence_user_num, lose_user_num, " +
        "new_add_user_num, total_user_num, new_user_num, new_user_to_active_user_num, new_active_user_num " +
        "from dws.dws_user_status_daily where env = 'ub' and dt = '2024-03-01' and company_id = 8"))
  }

  @Test def statusCountsUsersWhoLastPaidBetweenTheActiveAndSilenceCutOffsAsSilent(): Unit = {
    insert("dim.dim_user", "env='sl'", user + ", channel_code", "(100, 'ann', 8, '2023-01-01 09:00:00', 5, 'gold', 1, 30, 7)")
    insert("ods.ods_bi_sys_channel", "env='sl'", "company_id, channel_code, channel_name, version_no", "(8, '7', 'shop', 1)")
    val record = "company_id, user_id, channel_code, channel_name, terminal_source, has_create_order, has_pay_order, " +
      "register_time, first_create_order_time, first_pay_order_time, last_create_order_time, last_pay_order_time"
    // 100 and 101 last paid 91 and 121 days before 2024-03-01, 104 exactly 90 (first 121); 102 and 103 never paid
    insert("dwd.dwd_user_user_order_record_inc", "env='sl', dt='2023-12-01'", record,
      "(8, 100, '7', 'shop', 1, 1, 1, '2023-01-01 09:00:00', '2023-12-01', '2023-12-01', '2023-12-01', '2023-12-01')",
      "(8, 104, '7', 'shop', 1, 1, 1, '2023-01-01 09:00:00', '2023-11-01', '2023-11-01', '2023-12-02', '2023-12-02')",
      "(8, 101, '7', 'shop', 1, 1, 1, '2023-01-01 09:00:00', '2023-11-01', '2023-11-01', '2023-11-01', '2023-11-01')",
      "(8, 102, '7', 'shop', 1, 0, 0, '2023-01-01 09:00:00', null, null, null, null)",
      "(8, 103, '7', 'shop', 1, 0, 0, '2023-01-01 09:00:00', null, null, null, null)")
    BIUserStatusDaily.main(Array(job.replace("ub", "sl")))
    // past the 90 days of the active users, within the 180 days of the silent ones; 104 leaves the active ones today
    assertEquals(Seq("-1|-1", "-1|1", "7|-1", "7|1").map(_ + "|0|3|2|1|1"), rows("select channel_code, terminal_source, " +
      "active_user_num, silence_user_num, register_no_order_num, lose_active_user_num, new_increase_silence_user_num " +
      "from dws.dws_user_status_daily where env = 'sl' and dt = '2024-03-01' and company_id = 8"))
  }

  @Test def repeatTradePeriodIsTheDaysBetweenFirstAndLastOrderPerOrder(): Unit = {
    val yesterday = java.time.LocalDate.now.minusDays(1)
    insert("dim.dim_user", env, user, "(100, 'ann', 8, '2024-02-01 09:00:00', 5, 'gold', 1, 30)")
    for (d <- Seq(yesterday, yesterday.minusDays(10)))
      insert("dwd.dwd_trade_order_inc", s"env='ub', dt='$d'", "order_code, user_id, company_id, is_pay_order, order_amount",
        s"('o$d', 100, 8, 1, 15)")
    val url = "jdbc:mysql://127.0.0.1:3306/bi"
    UserRepeatTradePeriod.main(Array(s"""{"env":"ub","jdbcUrl":"$url","username":"root","password":""}"""))
    // two paid orders 10 days apart: a period of 10 / 2 = 5 days in each window
    val expected = Seq(30, 60, 90, 180).map(range => s"$range|5|5|gold|1|2|30.00|8")
    assertEquals(expected.sorted, rows("select time_range, repeat_period, member_level_id, member_level_name, sale_user_num, " +
      "sale_order_num, sale_amount, company_id from ads.ads_user_repeat_trade_period where env = 'ub'"))
    val mysql = DriverManager.getConnection(url, "root", "")
    try {
      val rs = mysql.createStatement().executeQuery("select * from bi.ads_user_repeat_trade_period where company_id = 8")
      assertEquals(expected.sorted, Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to 8).map(r.getString).mkString("|")).toSeq.sorted)
    } finally mysql.close()
  }
}
