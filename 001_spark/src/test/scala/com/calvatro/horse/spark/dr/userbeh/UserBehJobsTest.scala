package com.calvatro.horse.spark.dr.userbeh

import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import com.calvatro.horse.spark.dr.DrJobs.{job, written}
import org.junit.Assert.assertEquals
import org.junit.Test

/** Each dr.userbeh job run through its main on a few behaviour, order and user rows; each test has its own env. */
class UserBehJobsTest {

  private val behavior = "dwd.dwd_user_behavior_inc"
  private val pageColumns = "company_id, channel_code, channel_name, terminal_source, page_id, uid, event_name, cur_page, " +
    "pre_page, create_time, x, y, browser_size"

  /**
   * Page 7 (Home) is viewed by u1 twice and by u2 once, page 8 once by u1 after page 7. u1's second view of page 7 comes
   * 120 s after the view of page 8 whose previous page is page 7; u1 clicks page 7 once, u2 twice (one click without
   * a browser size).
   */
  private def pageRows(env: String): Unit = {
    insert("dim.dim_cms_page_inc", s"env='$env', dt='2024-03-01'", "id, name, type, company_id", "(7, 'Home', 2, 1)")
    insert(behavior, s"env='$env', dt='2024-03-01'", pageColumns,
      "(1, 'C1', 'shop', 1, 7, 'u1', 13, '/home', null, '2024-03-01 10:00:00', null, null, null)",
      "(1, 'C1', 'shop', 1, 8, 'u1', 13, '/item', '/home', '2024-03-01 10:01:00', null, null, null)",
      "(1, 'C1', 'shop', 1, 7, 'u1', 13, '/home', null, '2024-03-01 10:03:00', null, null, null)",
      "(1, 'C1', 'shop', 1, 7, 'u1', 10, '/home', null, '2024-03-01 10:00:20', 300, 667, '750*1334')",
      "(1, 'C1', 'shop', 1, 7, 'u2', 13, '/home', null, '2024-03-01 11:00:00', null, null, null)",
      "(1, 'C1', 'shop', 1, 7, 'u2', 10, '/home', null, '2024-03-01 11:00:05', 10, 10, '375*667')",
      "(1, 'C1', 'shop', 1, 7, 'u2', 10, '/home', null, '2024-03-01 11:00:06', 10, 10, 'undefined*undefined')")
  }

  @Test def pageAnalysisCountsViewsClicksAndStayTime(): Unit = {
    pageRows("pg")
    BIPageAnalysisDaily.main(job("pg", "2024-03-01", "2024-03-01"))
    // stay time: u1's 60 s on page 7 before page 8 (1 minute) over page 7's 2 visitors; a page without a CMS row is 首页
    assertEquals(Seq(
      "1|-1|null|/home|7|Home|2|3|2|3|2|0.5|-1|1", "1|-1|null|/item|8|首页|1|1|1|0|0|0.0|-1|1",
      "1|C1|shop|/home|7|Home|2|3|2|3|2|0.5|-1|1", "1|C1|shop|/item|8|首页|1|1|1|0|0|0.0|-1|1"),
      rows("select company_id, channel_code, channel_name, page_link, page_id, page_name, page_type, page_pv, page_uv, " +
        "page_click_pv, page_click_uv, page_stay_time, merchant_id, terminal_source from ads.ads_page_analysis_daily " +
        "where env = 'pg' and dt = '2024-03-01'"))
  }

  @Test def pageModuleAnalysisPutsClicksOnTheGrid(): Unit = {
    pageRows("pgm")
    BIPageModuleAnalysisDaily.main(job("pgm", "2024-03-01", "2024-03-01"))
    // (300, 667) on 750*1334 is (150, 333.5) on the 375*667 page: cell (2, 3) of 5*5; (10, 10) on 375*667 is cell (1, 1)
    assertEquals(Seq("1|-1|null|7|2|1|1|1|1|1|1|1", "1|-1|null|7|2|2|3|1|1|1|1|1",
      "1|C1|shop|7|2|1|1|1|1|1|1|1", "1|C1|shop|7|2|2|3|1|1|1|1|1"),
      rows("select company_id, channel_code, channel_name, page_id, page_type, box_x, box_y, module_pv, module_uv, " +
        "module_click_pv, module_click_uv, terminal_source from ads.ads_page_module_analysis_daily " +
        "where env = 'pgm' and dt = '2024-03-01'"))
  }

  @Test def behaviorRetentionPairsEachLoginDayWithTheFirstDayOfEvent5(): Unit = {
    val columns = "id, event_name, terminal_source, province_code, channel_code, company_id"
    insert(behavior, "env='br', dt='2024-02-28'", columns, "(100, 5, 1, null, 'C1', 1)")
    insert(behavior, "env='br', dt='2024-03-01'", columns, "(100, 2, 1, null, 'C1', 1)", "(101, 2, 1, null, 'C1', 1)")
    BIUserBehaviorRetention.main(job("br", "2024-03-01", "2024-03-01"))
    assertEquals(Seq("1|-1|-1|-1|C1|1|2024-02-28|2024-02-28", "1|-1|-1|-1|C1|1|2024-03-01|2024-02-28"),
      written("ads.ads_user_behavior_retention", "br", "2024-03-01"))
  }

  @Test def userRetentionCountsReturnsOfTheDaysCohortAndTheIncCarriesThemForward(): Unit = {
    val users = Seq("(500, 1, '2024-03-01 09:00:00')", "(501, 1, '2024-03-01 10:00:00')")
    insert("dim.dim_user", "env='ret'", "id, company_id, create_time", users: _*)
    insert("ods.ods_ouser_u_user", "env='ret'", "id, company_id, create_time", users: _*)
    val columns = "user_id, event_name, terminal_source, province_code, city_code, area_code, channel_code, company_id"
    insert(behavior, "env='ret', dt='2024-03-01'", columns,
      "(500, 2, 1, 'P1', 'C', 'A', 'C1', 1)", "(501, 2, 1, 'P1', 'C', 'A', 'C1', 1)")
    insert(behavior, "env='ret', dt='2024-03-02'", columns, "(500, 3, 1, 'P1', 'C', 'A', 'C1', 1)")
    insert(behavior, "env='ret', dt='2024-03-03'", columns, "(500, 4, 1, 'P1', 'C', 'A', 'C1', 1)")
    val statis = "select start_date, start_event, end_date, end_event, return_visit_num, regis_user_num, data_dt " +
      "from ads.ads_user_behavior_ev_statis where env = 'ret' and terminal_source = 1 and province_code = 'P1' and dt = "
    BIUserRetention.main(job("ret", "2024-03-02", "2024-03-02"))
    // the cohort of 2024-03-01 (2 users): both come back that day, one the day after; per end event and all (-1)
    val first = Seq("2024-03-01|-1|2024-03-01|-1|2|2", "2024-03-01|-1|2024-03-01|2|2|2",
      "2024-03-01|-1|2024-03-02|-1|1|2", "2024-03-01|-1|2024-03-02|3|1|2")
    assertEquals(first.map(_ + "|2024-03-02"), rows(statis + "'2024-03-02'"))
    BIUserRetentionInc.main(job("ret", "2024-03-03", "2024-03-03"))
    assertEquals((first ++ Seq("2024-03-01|-1|2024-03-03|-1|1|2", "2024-03-01|-1|2024-03-03|4|1|2")).map(_ + "|2024-03-03"),
      rows(statis + "'2024-03-03'"))
  }

  @Test def userSearchCountsSearchesAndJumpsFromTheSearchPage(): Unit = {
    insert("dw.bi_user_behavior_inc", "env='us', dt='2024-03-01'",
      "user_id, company_id, terminal_source, outer_source, keyword, pre_page, cur_page, create_time",
      "(900, 1, 1, 'in', 'milk', null, '/s?milk', '2024-03-01 10:00:00')",
      "(900, 1, 1, 'in', null, '/s?milk', '/item', '2024-03-01 10:01:00')",
      "(900, 1, 1, 'in', 'tea', null, '/s?tea', '2024-03-01 10:02:00')",
      "(900, 1, 1, 'in', null, '/other', '/x', '2024-03-01 10:03:00')")
    BIUserSearchDaily.main(job("us", "2024-03-01", "2024-03-01"))
    assertEquals(Seq("900|1|1|in|milk|1|1|2024-03-01", "900|1|1|in|null|2|0|2024-03-01", "900|1|1|in|tea|1|0|2024-03-01"),
      written("dr.bi_user_search_daily", "us", "2024-03-01"))
  }

  /** User 600 pays first on Wednesday 2024-02-28 and again on Tuesday 2024-03-05. */
  @Test def orderRetentionKeepsPayersOfThePreviousPeriod(): Unit = {
    insert("dwd.dwd_trade_user_first_pay_order_inc", "env='or', dt='2024-02-28'", "user_id, company_id, channel_code",
      "(600, 1, '-1')", "(601, 1, 'C1')")
    insert("dwd.dwd_trade_order_inc", "env='or', dt='2024-03-05'", "order_code, user_id, company_id, is_pay_order",
      "('O1', 600, 1, 1)", "('O2', 600, 1, 1)")
    BiUserOrderRetentionInc.main(job("or", "2024-02-28", "2024-02-28"))
    BiUserOrderRetentionInc.main(job("or", "2024-03-05", "2024-03-05"))
    // kept for the week and the month after the first payment; the season and year have no earlier period
    assertEquals(Seq("1|600|2024-02-28|1|2024-02-26|2024-03-03|2024-03-04|2024-03-10",
      "1|600|2024-02-28|2|2024-02-01|2024-02-29|2024-03-01|2024-03-31"),
      written("ads.ads_user_order_retention_inc", "or", "2024-03-05"))
    BiUserOrderRetentionStatis.main(job("or", "2024-03-05", "2024-03-05"))
    assertEquals(Seq("1|2024-02-26|2024-03-03|2024-02-26|2024-03-03|1|1|1", "1|2024-03-04|2024-03-10|2024-02-26|2024-03-03|1|1|1",
      "2|2024-02-01|2024-02-29|2024-02-01|2024-02-29|1|1|1", "2|2024-03-01|2024-03-31|2024-02-01|2024-02-29|1|1|1",
      "3|2024-01-01|2024-03-31|2024-01-01|2024-03-31|1|1|1", "4|2024-01-01|2024-12-31|2024-01-01|2024-12-31|1|1|1")
      .map(_ + "|2024-03-05"),
      written("ads.ads_user_order_retention_statis", "or", "2024-03-05"))
  }

  /** User 700 registers on 2024-02-28 and visits on 2024-03-05. */
  @Test def visitRetentionKeepsVisitorsOfThePreviousPeriod(): Unit = {
    insert("dim.dim_user", "env='vr'", "id, company_id, create_time", "(700, 1, '2024-02-28 10:00:00')")
    insert(behavior, "env='vr', dt='2024-03-05'", "user_id, company_id, event_name", "(700, 1, 2)", "(700, 1, 13)")
    BiUserVisitRetentionInc.main(job("vr", "2024-02-28", "2024-02-28"))
    BiUserVisitRetentionInc.main(job("vr", "2024-03-05", "2024-03-05"))
    assertEquals(Seq("1|700|2024-02-28|1|2024-02-26|2024-03-03|2024-03-04|2024-03-10",
      "1|700|2024-02-28|2|2024-02-01|2024-02-29|2024-03-01|2024-03-31"),
      written("ads.ads_user_visit_retention_inc", "vr", "2024-03-05"))
    BiUserVisitRetentionStatis.main(job("vr", "2024-03-05", "2024-03-05"))
    assertEquals(Seq("1|2024-02-26|2024-03-03|2024-02-26|2024-03-03|1|1|1", "1|2024-03-04|2024-03-10|2024-02-26|2024-03-03|1|1|1",
      "2|2024-02-01|2024-02-29|2024-02-01|2024-02-29|1|1|1", "2|2024-03-01|2024-03-31|2024-02-01|2024-02-29|1|1|1",
      "3|2024-01-01|2024-03-31|2024-01-01|2024-03-31|1|1|1", "4|2024-01-01|2024-12-31|2024-01-01|2024-12-31|1|1|1")
      .map(_ + "|2024-03-05"),
      written("ads.ads_user_visit_retention_statis", "vr", "2024-03-05"))
  }

  @Test def channelAnalysisAppCountsLaunchesUseTimeAndPaidOrderLines(): Unit = {
    insert(behavior, "env='app', dt='2024-03-01'", "user_id, company_id, channel_code, terminal_source, event_name, create_time",
      "(800, 1, 'C1', 4, 911, '2024-03-01 10:00:00')", "(800, 1, 'C1', 4, 911, '2024-03-01 10:10:00')",
      "(800, 1, 'C1', 4, 2, '2024-03-01 10:30:59')", "(801, 1, 'C1', 4, 911, '2024-03-01 11:00:00')")
    insert("dwd.dwd_trade_order_item_inc", "env='app', dt='2024-03-01'",
      "order_code, user_id, company_id, channel_code, terminal_source, is_pay_order, product_item_amount, product_item_num",
      "('O1', 800, 1, 'C1', 4, 1, 9.90, 2)", "('O1', 800, 1, 'C1', 4, 1, 5.10, 1)", "('O2', 801, 1, 'C1', 4, 0, 3, 1)")
    ChannelAnalysisApp.main(job("app", "2024-03-01", "2024-03-01"))
    // 2 active users, 1 with one launch, 3 launches, 30 whole minutes of use, 2 paid lines of 15.00 and 3 pieces
    assertEquals(Seq("-1|-1", "-1|4", "C1|-1", "C1|4").map("2|1|3|30|2|15.00|3|direct|" + _ + "|1|2024-03-01"),
      written("dws.dws_channel_analysis_app", "app", "2024-03-01"))
  }

  @Test def channelAnalysisWebCountsSessionsAndOrdersPerChannelTerminalAndFlow(): Unit = {
    insert(behavior, "env='web', dt='2024-03-01'", "uid, company_id, channel_code, terminal_source, flow_type, " +
      "flow_source_name, session_id, event_name, order_code, order_total_price, product_count, create_time",
      "('u1', 1, 'C1', 1, '1', 'direct', 1, 13, null, null, null, '2024-03-01 10:00:00')",
      "('u1', 1, 'C1', 1, '1', 'direct', 1, 0, null, null, null, '2024-03-01 10:05:30')",
      "('u1', 1, 'C1', 1, '1', 'direct', 1, 7, 'O1', '20.5', '2', '2024-03-01 10:07:00')",
      "('u2', 1, 'C1', 1, '1', 'direct', 2, 2, null, null, null, '2024-03-01 11:00:00')")
    ChannelAnalysisWeb.main(job("web", "2024-03-01", "2024-03-01"))
    // u1's session has 2 views in 7 minutes and one order of 20.5 for 2 pieces; u2's session has no view
    val rollups = for (flow <- Seq("1", "-1"); terminal <- Seq("1", "-1"); channel <- Seq("C1", "-1"))
      yield s"2|1|1|7|1|20.5|2.0|1|$flow|direct|$terminal|$channel|2024-03-01|1"
    assertEquals(rollups.sorted,
      written("dws.dws_channel_analysis_web", "web", "2024-03-01"))
  }
}
