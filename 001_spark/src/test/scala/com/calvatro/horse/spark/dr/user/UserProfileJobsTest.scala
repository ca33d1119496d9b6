package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.api.model.original.{GuidUserInfoPO, UserIdUserInfoPO}
import com.calvatro.horse.api.model.request.UserProfileEnumMapping
import com.calvatro.horse.spark.LocalHBase.{row, store}
import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import com.calvatro.horse.spark.{LocalHBase, LocalSpark}
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.hbase.util.Bytes
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dr.user jobs that write the HBase table user_profile, each in its own env, on the tests' HBase. */
class UserProfileJobsTest {

  LocalSpark.spark
  LocalHBase.quorum

  /** The run's JobContext; the behaviour counts read the number of products kept per user from its properties. */
  private def job(env: String) =
    s"""{"env":"$env","startDate":"2024-03-01","endDate":"2024-03-01","properties":{"${env}_-1_-1_crm_max_num":"5"}}"""

  /** ann (mobile 139) views product 55 twice in the evening and pays order o1 (30.00, two pieces) for it on 2024-03-01. */
  private def userAndOrder(env: String): Unit = {
    val day = s"env='$env', dt='2024-03-01'"
    insert("dim.dim_user", s"env='$env'", "id, name, mobile, company_id, create_time, sex", "(100, 'ann', '139', 8, '2024-02-01 09:00:00', 1)")
    insert("dwd.dwd_trade_order_inc", day, "order_code, user_id, company_id, store_id, is_create_order, is_pay_order, " +
      "is_new_user_order, order_status, order_amount, product_item_num, payment_time, create_time",
      "('o1', 100, 8, 2, 1, 1, 1, 1, 30, 2, '2024-03-01 10:00:00', '2024-03-01 09:30:00')")
    insert("dwd.dwd_trade_order_item_inc", day, "order_code, user_id, company_id, mp_id, store_mp_id, brand_id, brand_name, " +
      "category_id, category_name, channel_code, is_create_order, is_pay_order", "('o1', 100, 8, 55, 77, 3, 'br', 4, 'ca', 'c', 1, 1)")
    val view = "(1, 'g1', 8, 100, 2, 55, 3, 'br', 4, 'ca', 'c', 4)"
    insert("dwd.dwd_user_behavior_inc", day, "id, guid, company_id, user_id, event_name, mp_id, brand_id, brand_name, " +
      "category_id, category_name, channel_code, time_flag", view, view)
    insert("dws.dws_user_status_daily", day, "company_id, channel_code, terminal_source, total_user_num, data_dt",
      "(8, '-1', -1, 2, '2024-03-01')")
  }

  /** What a behaviour count job wrote for ann: its Hive rows, then her user_profile cells. */
  private def assertCounts(env: String, jobRun: => Unit, payOrders: Int = 1): Map[String, Array[Byte]] = {
    userAndOrder(env)
    jobRun
    val where = s"where env = '$env' and dt = '2024-03-01'"
    assertEquals(Seq("g1|viewDetailPage|brand|br|2|100|139|3", "g1|viewDetailPage|category|ca|2|100|139|4",
      s"null|payOrder|brand|br|$payOrders|100|139|3", s"null|payOrder|category|ca|$payOrders|100|139|4", "null|submitOrder|brand|br|1|100|139|3",
      "null|submitOrder|category|ca|1|100|139|4"), rows("select guid, behavior_type, tag_type, tag, count, user_id, mobile, tag_id " +
      s"from ads.ads_user_behavior_count $where"))
    assertEquals(Seq(s"100|c|55|payOrder|$payOrders|3|4", "100|c|55|submitOrder|1|3|4", "g1|c|55|viewDetailPage|2|3|4"),
      rows(s"select guid, channel_code, mp_id, behavior_type, count, brand_id, category_id from ads.ads_user_behavior_channel_count $where"))
    // one buyer of the two users, in the last 30 days, one order of 30.00
    assertEquals(Seq("8|0|30|1|1|50.00|30.00|30.00"), rows("select company_id, start_day_num, end_day_num, tra_count, " +
      s"tra_customer_num, tra_customer_rate, tra_customer_amount, tra_customer_per_price from ads.ads_rfm_daily $where"))
    val profile = row("user_profile", s"${env}_8_139")
    assertEquals(Seq(1, 2, 1, 1), Seq("total_tra_cou", "total_tra_mp_num", "rec_one_year_tra_cou", "create_order_num").map(c => Bytes.toInt(profile(c))))
    assertEquals(Seq(30.0, 30.0, 15.0), Seq("total_tra_mon", "create_order_amount", "total_unit_price").map(c => Bytes.toDouble(profile(c))))
    assertEquals(Seq("2024-03-01 10:00:00", "77", "77", "1"), Seq("recent_trade_time", "create_order_mp_search",
      "pay_order_mp_search", "order_payment_status").map(c => Bytes.toString(profile(c))))
    profile
  }

  @Test def behaviorCountWritesCountsRfmAndTheUsersTradeProfile(): Unit = {
    val profile = assertCounts("up", {
      insert("ads.ads_user_entry_count", "env='up', dt='2024-03-01'", "user_id, entity_type, entity, count, company_id",
        "(100, '用户行为时段', '上午', 2, 8)")
      UserBehaviorCount.main(Array(job("up")))
    })
    assertEquals(UserProfileEnumMapping.USER_PREFER_AM.key.intValue, Bytes.toInt(profile("prefer_period")))
  }

  @Test def behaviorCountFullCountsTheWholeHistory(): Unit = {
    // an older paid item of the same product counts too
    insert("dwd.dwd_trade_order_item_inc", "env='uf', dt='2023-01-01'", "order_code, user_id, company_id, mp_id, brand_id, " +
      "brand_name, category_id, category_name, channel_code, is_create_order, is_pay_order", "('o0', 100, 8, 55, 3, 'br', 4, 'ca', 'c', 0, 1)")
    assertCounts("uf", UserBehaviorCountFull.main(Array(job("uf"))), payOrders = 2)
  }

  @Test def entryCountCalcCountsEntriesThenBehavior(): Unit = {
    val profile = assertCounts("ue", UserBehaviorEntryCountCalc.main(Array(job("ue"))))
    assertEquals(Seq("100|用户行为周偏好|星期五|2", "100|用户行为时段|晚上|2"),
      rows("select user_id, entity_type, entity, count from ads.ads_user_entry_count where env = 'ue' and dt = '2024-03-01'"))
    // the evening on a Friday, from the entry counts just written
    assertEquals(Seq(UserProfileEnumMapping.USER_PREFER_NIGHT.key.intValue, UserProfileEnumMapping.USER_PREFER_FRI.key.intValue),
      Seq("prefer_period", "prefer_week").map(c => Bytes.toInt(profile(c))))
  }

  @Test def identityMergeKeepsTheUsersGuidsInfoAndChannels(): Unit = {
    insert("dim.dim_user", "env='ui'", "id, mobile, email, membership_level_name, member_type_name, city_name, age, company_id, " +
      "province_name, region_name, sex", "(100, '139', 'a@x', 'x', null, 'port', 30, 8, 'north', null, 1)")
    insert("dwd.dwd_user_behavior_inc", "env='ui', dt='2024-03-01'", "guid, user_id, company_id", "('g1', 100, 8)", "('g1', 100, 8)", "('g2', 100, 8)")
    insert("ods.ods_u_user_channel", "env='ui'", "user_id, third_user_no, channel_id", "(100, 't100', 5)")
    insert("ods.ods_bi_sys_channel", "env='ui'", "company_id, channel_code, channel_name", "(8, '5', 'app')")
    BIUserIdentityMerge.main(Array(job("ui")))
    val profile = row("user_profile", "ui_8_139")
    // the guid seen most, every guid's count, the user's info and channel under the key of the mobile
    assertEquals(Seq("g1", """{"g1":2,"g2":1}""", "a@x", "north port ", "app"),
      Seq("guid", "guid_relation", "email", "area_name_search", "channel").map(c => Bytes.toString(profile(c))))
    assertEquals(Seq(100L, 30L), Seq("user_id", "age").map(c => Bytes.toLong(profile(c))))
  }

  @Test def profileResultMergeAddsUpTheGuidsLabels(): Unit = {
    val user = new UserIdUserInfoPO
    user.setUser_id(100L); user.setMobile("139"); user.setCompany_id(8L); user.setGuid("g2"); user.setCity("port")
    store("user_profile").put(new HBaseRecord("upm_8_139", user))
    for ((guid, label) <- Seq("g1" -> """{"4":1.0}""", "g2" -> """{"4":2.0}""")) {
      val gu = new GuidUserInfoPO
      gu.setCompany_id(8L); gu.setUser_id(100L); gu.setGuid(guid); gu.setCategory_label(label)
      store("gu_user_info").put(new HBaseRecord(s"upm_8_$guid", gu))
    }
    BIUserProfileResultMerge.main(Array(job("upm")))
    // both guids' category counts added up under the mobile's key, with the user's own guid
    val profile = row("user_profile", "upm_8_139")
    assertEquals(Seq("""{"4":3.0}""", "g2", "port", "139"), Seq("category_label", "guid", "city", "mobile").map(c => Bytes.toString(profile(c))))
  }
}
