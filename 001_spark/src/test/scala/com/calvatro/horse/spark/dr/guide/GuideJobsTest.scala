package com.calvatro.horse.spark.dr.guide

import java.io.File

import com.calvatro.horse.spark.LocalSpark.{insert, sql, statements}
import com.calvatro.horse.spark.dr.DrJobs.{job, written}
import org.junit.Assert.assertEquals
import org.junit.Test

/** dr.guide.GuideUserDaily through its main on the rows of dr/guide.sql (env 'gd', 2024-03-01). */
class GuideJobsTest {

  @Test def guideUserDailySumsEachGuidesPaidOrdersPerStoreWithReturnsAndCommission(): Unit = {
    statements(new File(getClass.getResource("/dr/guide.sql").toURI)).foreach(sql)
    GuideUserDaily.main(job("gd", "2024-03-01", "2024-03-01"))
    // store 5: order A online, 5 % commission, its refunded return in 90 minutes, B unpaid counts as an ordering user;
    // store 6: order C offline under an expired rule (no commission); 502 has no bound user, 503 no orders
    assertEquals(Seq(
      "501|u501|Ann|p501|2|1|1|1|200.00|2|1|20.00|10.00|-1|null|1|2024-03-01|1|0|200.00|null|90|2|5|C1",
      "501|u501|Ann|p501|2|1|1|1|50.00|1|null|null|0.00|-1|null|1|2024-03-01|0|1|null|50.00|null|1|6|C2",
      "503|u503|Cid|p503|1|0|null|null|null|null|null|null|null|-1|null|1|2024-03-01|null|null|null|null|null|null|null|null"),
      written("ads.ads_guideuser_daily", "gd", "2024-03-01"))
  }

  @Test def guideUserDailyTakesOneCommissionRuleAndKeepsReturnsOnTheirChannel(): Unit = {
    insert("dim.dim_employee", "env='gd2'", "guide_user_id, username, identity_card_name, head_pic_url, user_id, " +
      "employee_bind_create_time, company_id", "(501, 'u501', 'Ann', 'p501', 9001, '2024-02-01 10:00:00', 1)")
    insert("dim.dim_sale_commission_rule", "env='gd2'", "company_id, merchant_id, status, position_code, " +
      "sale_commission_type_rule, mp_scope_type, commission_type, sale_commission_type, audit_time, effective_date, expire_date",
      """(1, 10, 3, 'shoppingGuider', '[{"commissionPercent":"5","singleAmount":"0"},{"commissionPercent":"8","singleAmount":"0"}]', """ +
        "1, 3, 2, '2024-01-01 00:00:00', '2024-01-01', '2024-12-31')")
    insert("dim.dim_sys_channel", "env='gd2'", "company_id, channel_code, channel_name, on_or_off_line", "(1, 'C1', 'shop', 1)",
      "(1, 'C2', 'pos', 2)")
    insert("dwd.dwd_trade_order_inc", "env='gd2', dt='2024-03-01'", "order_code, is_leaf, user_id, company_id, merchant_id, " +
      "store_id, channel_code, order_amount, product_item_num, is_pay_order, guide_user_id",
      "('A', 1, 9001, 1, 10, 5, 'C1', 200.00, 2, 1, 501)", "('C', 1, 9001, 1, 10, 5, 'C2', 50.00, 1, 1, 501)")
    insert("dwd.dwd_trade_order_return_inc", "env='gd2', dt='2024-03-01'", "company_id, order_code, return_code, refund_status, " +
      "actual_return_amount, create_time, completion_time", "(1, 'A', 'R1', 2, 20.00, '2024-03-01 10:00:00', '2024-03-01 11:30:00')")
    GuideUserDaily.main(job("gd2", "2024-03-01", "2024-03-01"))
    // a rule array of two elements counts each order once, at the first element's 5 %; A's return stays on channel C1
    assertEquals(Seq(
      "501|u501|Ann|p501|1|0|1|1|200.00|2|1|20.00|10.00|-1|null|1|2024-03-01|1|0|200.00|null|90|1|5|C1",
      "501|u501|Ann|p501|1|0|1|1|50.00|1|null|null|2.50|-1|null|1|2024-03-01|0|1|null|50.00|null|1|5|C2"),
      written("ads.ads_guideuser_daily", "gd2", "2024-03-01"))
  }
}
