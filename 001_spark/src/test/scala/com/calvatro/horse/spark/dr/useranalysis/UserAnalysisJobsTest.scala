package com.calvatro.horse.spark.dr.useranalysis

import java.time.LocalDate

import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import com.calvatro.horse.spark.dr.useranalysis.baseinfo.BIUserBaseInfoAnalysisMonth
import com.calvatro.horse.spark.dr.useranalysis.behaviorinfo.BIUserBehaviorAnalysisMonth
import com.calvatro.horse.spark.dr.useranalysis.consumeinfo.BIUserConsumeAnalysisMonth
import com.calvatro.horse.spark.dr.useranalysis.fidelityinfo.BIUserFidelityInfoAnalysisMonth
import org.junit.Assert.assertEquals
import org.junit.Test

/** The monthly user analysis jobs, each run through its main for 2024-03-01 (month 2024-03, env 'ua'). */
class UserAnalysisJobsTest {

  private val job = """{"env":"ua","startDate":"2024-03-01","endDate":"2024-03-01"}"""
  private val env = "env='ua'"
  private def month(table: String) = s"from ads.$table where env = 'ua' and dt = '2024-03'"

  @Test def baseInfoCountsUsersAndTheirPaymentsBySexAgeAndPlace(): Unit = {
    // its own env: it reads every day of ads_user_daily. ann is 25 (her birthday 25 years ago today), bob gave no birthday, cy is 19.5
    insert("dim.dim_user", "env='uab'", "id, company_id, sex, birthday", s"(100, 8, 0, '${LocalDate.now.minusYears(25)}')", "(101, 8, 1, null)",
      s"(102, 8, 2, '${LocalDate.now.minusMonths(234)}')")
    insert("ads.ads_user_daily", "env='uab', dt='2024-02-10'", "company_id, user_id, pay_order_amount", "(8, 100, 30)")
    insert("dwd.dwd_user_behavior_inc", "env='uab', dt='2024-03-05'", "company_id, event_name, province_code, province_name, city_code, city_name",
      "(8, 5, 'P1', 'north', 'C1', 'port')", "(8, 5, 'P1', 'north', 'C2', 'hill')", "(8, 1, 'P2', 'south', 'C3', 'bay')")
    BIUserBaseInfoAnalysisMonth.main(Array(job.replace("ua", "uab")))
    assertEquals(Seq("10|hill|1", "10|port|1", "1|保密|1", "1|女|1", "1|男|1", "2|保密|0.00", "2|女|30.00", "2|男|0.00", "5|0-19|1",
      "5|20-29|1", "5|未填写|1", "6|0-19|0.00", "6|20-29|30.00", "6|未填写|0.00", "9|north|2"),
      rows("select flag, keyword, value from ads.ads_user_base_info_analysis_month where env = 'uab' and dt = '2024-03'"))
  }

  @Test def behaviorCountsDevicesAndSearchWordsOfTheLastYear(): Unit = {
    val columns = "company_id, channel_code, merchant_id, merchant_store_id, device_name, keyword"
    insert("dwd.dwd_user_behavior_inc", "env='ua', dt='2024-02-01'", columns,
      "(8, 'c', 1, '3', 'phone', 'milk')", "(8, 'c', 1, '3', 'phone', '*****')", "(8, 'c', 1, '3', null, 'milk')")
    insert("dwd.dwd_user_behavior_inc", "env='ua', dt='2023-01-01'", columns, "(8, 'c', 1, '3', 'old', 'old')")
    BIUserBehaviorAnalysisMonth.main(Array(job))
    assertEquals(Seq("1|3|c|milk|2|5|2024-03", "1|3|c|phone|2|2|2024-03"),
      rows(s"select merchant_id, store_id, channel_code, keyword, num, flag, data_dt ${month("ads_user_behavior_analysis_month")}"))
  }

  @Test def consumeCountsPaidOrdersOfTheYearBeforeTheMonth(): Unit = {
    insert("dim.dim_user", env, "id, company_id, create_time", "(100, 8, '2024-02-01 09:00:00.000')")
    val order = "order_code, user_id, company_id, channel_code, merchant_id, store_id, is_pay_order, order_amount, product_item_num, payment_time"
    insert("dwd.dwd_trade_order_inc", "env='ua', dt='2024-02-10'", order, "('o1', 100, 8, 'c', 1, 2, 1, 30, 2, '2024-02-10 10:15:00.000')")
    insert("dwd.dwd_trade_order_inc", "env='ua', dt='2024-02-20'", order, "('o2', 100, 8, 'c', 1, 2, 1, 20, 1, '2024-02-20 14:05:00.000')")
    insert("dwd.dwd_trade_order_inc", "env='ua', dt='2024-02-25'", order, "('o3', 100, 8, 'c', 1, 2, 0, 9, 1, null)")
    BIUserConsumeAnalysisMonth.main(Array(job))
    // the company-wide rows: pay hours, weekdays, order count, amount, unit price and pieces, days from register to first and last paid order
    assertEquals(Seq("10:00|1|3", "14:00|1|3", "19|1|4", "25|1|7", "2|1|10", "2|1|5", "2|1|9", "30.00|1|8", "50.00|1|6", "9|1|1",
      "周二|1|2", "周六|1|2"), rows(s"select keyword, num, flag ${month("ads_user_consume_analysis_month")} " +
      "and company_id = 8 and merchant_id = -1 and store_id = -1 and channel_code = '-1'"))
  }

  @Test def fidelityGroupsUsersByRfmAndLevelAndKeepsTheMonthsLastStatus(): Unit = {
    insert("dim.dim_user", env, "id, company_id, membership_level_name", "(100, 8, 'gold')", "(101, 8, 'gold')")
    insert("dim.dim_user_rfm_config", env, "recency_days, frequency, frequency_time_type, monetary, monetary_time_type, company_id",
      "(30, 1, 2, 10, 2, 8)")
    insert("ads.ads_user_daily", "env='ua', dt='2024-02-10'", "company_id, user_id, last_pay_time, pay_order_num, pay_order_amount",
      "(8, 100, '2024-02-20 14:05:00.000', 2, 50)")
    insert("ads.ads_user_daily", "env='ua', dt='2024-01-10'", "company_id, user_id, last_pay_time", "(8, 101, '2024-01-10 09:00:00.000')")
    insert("ads.ads_user_daily", "env='ua', dt='2024-03-20'", "company_id, user_id, last_pay_time", "(8, 101, '2024-03-20 09:00:00.000')")
    insert("dws.dws_user_status_daily", "env='ua', dt='2024-03-02'", "company_id, channel_code, total_user_num", "(8, '-1', 1)")
    insert("dws.dws_user_status_daily", "env='ua', dt='2024-03-05'", "company_id, channel_code, total_user_num", "(8, '-1', 2)")
    BIUserFidelityInfoAnalysisMonth.main(Array(job))
    // on 2024-03-01 ann last paid 10 days before (R <= 30), twice (F >= 1) for 50 (M >= 10); bob 51 days before
    // (his pay after the day is left out), nothing in the window; two gold users
    assertEquals(Seq("gold|2|3|2024-03", "一般挽留会员(R>=30,F<=1,M<=10.00)|1|1|2024-03", "重要价值会员(R<=30,F>=1,M>=10.00)|1|1|2024-03"),
      rows(s"select keyword, num, flag, data_dt ${month("ads_user_fidelity_info_analysis_month")} and company_id = 8"))
    assertEquals(Seq("-1|2|2024-03"), rows(s"select channel_code, total_user_num, data_dt ${month("ads_user_status_month")}"))
  }
}
