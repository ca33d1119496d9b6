package com.calvatro.horse.spark.crm

import com.calvatro.horse.spark.{LocalEs, LocalHBase}
import com.calvatro.horse.api.model.request.UserProfileEnumMapping
import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import com.calvatro.horse.spark.crm.usersearch.MarketUserSearchTest
import com.calvatro.horse.spark.sparksql.SparkSqlJobsTest.{mysql, url}
import com.google.gson.JsonParser
import org.apache.hadoop.hbase.util.Bytes
import org.apache.http.HttpHost
import org.apache.http.entity.{ContentType, StringEntity}
import org.elasticsearch.client.{Request, RestClient}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.collection.JavaConverters._

/** The crm jobs through their mains on a few rows. */
class CrmJobsTest {

  @Test def preferDataCalcGivesEachCompanysSharesOfBrandsAndTerminalsAndItsBuyingPowerAndPayments(): Unit = {
    insert("ads.ads_user_behavior_count", "env='up', dt='2024-03-01'", "tag_type, tag, count, company_id",
      "('brand', 'b1', 3, 7)", "('brand', 'b2', 1, 7)", "('brand', '', 5, 7)")
    insert("ads.ads_user_entry_count", "env='up', dt='2024-02-01'", "entity_type, entity, count, company_id",
      "('购买力', 'high', 2, 7)", "('购买力', 'high', 1, 7)")
    insert("dwd.dwd_user_behavior_inc", "env='up', dt='2024-03-01'", "terminal_source, company_id", "(1, 7)", "(1, 7)", "(1, 7)", "(4, 7)")
    insert("ods.ods_oms_so_orderpay_fllow_inc", "env='up', dt='2024-03-01'", "order_code, payment_channel, company_id",
      "('O1', '1', 7)", "('O1', '1', 7)", "('O2', '9', 7)", "('O3', '99', 7)")
    UserPreferDataCalc.main(Array("""{"env":"up","startDate":"2024-03-01","endDate":"2024-03-01","properties":{}}"""))
    // brands (1) and terminals (4) in percent of the company's counts over 180 days; buying power (3) summed;
    // payments (5) counted by order and channel name
    assertEquals(Seq("7|b1|75.00|1", "7|b2|25.00|1", "7|high|3.00|3", "7|ios|25.00|4", "7|pc|75.00|4", "7|其他|1.00|5",
      "7|微信支付|1.00|5", "7|支付宝|1.00|5"),
      rows("select company_id, ref_name, ref_value, ref_type from ads.ads_user_prefer_count where env = 'up' and dt = '2024-03-01'"))
  }

  @Test def preferCalcWritesEachUsersBrandsAndCategoriesByWeightToTheProfile(): Unit = {
    LocalHBase.quorum
    insert("ads.ads_user_behavior_count", "env='uc', dt='2024-03-01'", "guid, `date`, behavior_type, tag_type, tag, count, company_id, user_id, mobile, tag_id",
      "('g1', '2024-03-01', 'payOrder', 'brand', 'b1', 2, 7, 100, '139', 5)", "('g1', '2024-03-01', 'viewDetailPage', 'brand', 'b2', 1, 7, 100, '139', 6)",
      "('g2', '2024-03-01', 'viewDetailPage', 'category', 'c1', 1, 7, 9, null, 3)")
    UserPreferCalc.main(Array("""{"env":"uc","properties":{}}"""))
    def json(key: String, column: String) = JsonParser.parseString(Bytes.toString(LocalHBase.row("user_profile", key)(column))).getAsJsonObject
    // under the mobile, else the user id; a paid brand outweighs a viewed one
    val brands = json("uc_7_139", "brand_label")
    assertEquals(Set("b1", "b2"), brands.keySet.asScala.toSet)
    assertTrue(brands.get("b1").getAsDouble > brands.get("b2").getAsDouble)
    assertEquals(Set("5", "6"), json("uc_7_139", "brandId_label").keySet.asScala.toSet)
    assertEquals(0, json("uc_7_139", "category_label").size)
    assertEquals(Set("c1"), json("uc_7_9", "category_label").keySet.asScala.toSet)
    assertEquals(Set("3"), json("uc_7_9", "categoryId_label").keySet.asScala.toSet)
  }

  @Test def userInfoRelationshipKeepsUsersWithAnEmptyMobileUnderTheirIds(): Unit = {
    LocalHBase.quorum
    insert("dim.dim_user", "env='ue'", "id, mobile, email, membership_level_name, member_type_name, city_name, age, company_id, " +
      "province_name, region_name, sex", "(101, '', 'a@x', null, null, 'port', 30, 7, 'north', null, 1)",
      "(102, '', 'b@x', null, null, 'port', 40, 7, 'north', null, 2)")
    UserInfoRelationship.main(Array("""{"env":"ue","properties":{}}"""))
    assertEquals(Seq("a@x", "b@x"), Seq("ue_7_101", "ue_7_102").map(key => Bytes.toString(LocalHBase.row("user_profile", key)("email"))))
  }

  @Test def manualUserLabelCalcRelatesEachLabelToTheProfilesItsConditionFinds(): Unit = {
    // the profiles of MarketUserSearchTest: users 1 and 6 of company 7 and user 3 of company 8 have gender 1
    MarketUserSearchTest.indexed
    val gender = """{"action":"must","children":[{"select":"et","key":"gender","value":"1"}]}"""
    mysql("delete from bi.label where label_classify_code like 'crm%'", "delete from bi.label_classify where code like 'crm%'",
      "insert into bi.label_classify (code, company_id, label_classify_type, label_type, change_type) values " +
        "('crm1', 7, 2, 1, 1), ('crm1', 8, 2, 1, 1), ('crm2', 7, 2, 1, 0)",
      s"insert into bi.label (id, label_classify_code, label_name, label_value, company_id) values (901, 'crm1', 'men', '$gender', 7), " +
        s"(902, 'crm1', 'men', '$gender', 8), (903, 'crm2', 'auto', '$gender', 7)")()
    ManualUserLabelCalc.main(Array(s"""{"env":"ml","jdbcUrl":"$url","username":"root","password":"",""" +
      """"properties":{"es.nodes":"127.0.0.1","es.port":"9200"}}"""))
    // label 903's class changes by itself (change_type 0), so it is left out
    assertEquals(Seq("7|901|1", "7|901|6", "8|902|3"), mysql()("select company_id, label_id, user_id from bi.user_manual_label_relation"))
  }

  @Test def manualMpAndStoreLabelCalcsRelateEachLabelToTheCompanysProductsAndStoresItsConditionFinds(): Unit = {
    // products of company 7 (document id <company>_<merchant>_<product>) and its stores (<company>_<store>)
    val client = RestClient.builder(HttpHost.create(LocalEs.url)).build()
    try for ((id, doc) <- Seq(
      "7_1_31" -> """{"companyId":7,"join_field":"mp","mp_flag":3,"typeOfProduct":0,"categoryId":5}""",
      "7_1_32" -> """{"companyId":7,"join_field":"mp","mp_flag":3,"typeOfProduct":1,"categoryId":5}""",
      "7_1_33" -> """{"companyId":7,"join_field":"mp","mp_flag":3,"typeOfProduct":4,"categoryId":6}""",
      "7_41" -> """{"companyId":7,"join_field":"merchant","isStore":1,"merchantId":1}""",
      "7_42" -> """{"companyId":7,"join_field":"merchant","isStore":0,"merchantId":1}""")) {
      val put = new Request("PUT", s"/opluso_alias/_doc/$id?refresh=true")
      put.setEntity(new StringEntity(doc, ContentType.APPLICATION_JSON))
      client.performRequest(put)
    } finally client.close()
    def condition(key: String, value: Int) = s"""{"action":"must","children":[{"select":"et","key":"$key","value":"$value"}]}"""
    mysql("delete from bi.label where label_classify_code like 'crmo%'", "delete from bi.label_classify where code like 'crmo%'",
      "insert into bi.label_classify (code, company_id, label_classify_type, label_type, change_type, label_relevance_object) values " +
        "('crmo2', 7, 2, 1, 1, 2), ('crmo3', 7, 2, 1, 1, 3)",
      s"insert into bi.label (id, label_classify_code, label_name, label_value, company_id) values " +
        s"(911, 'crmo2', 'brand 5', '${condition("categoryId", 5)}', 7), (912, 'crmo3', 'merchant 1', '${condition("merchantId", 1)}', 7)")()
    val job = s"""{"env":"ml","jdbcUrl":"$url","username":"root","password":"","properties":{"es.nodes":"127.0.0.1","es.port":"9200"}}"""
    ManualMPLabelCalc.main(Array(job))
    ManualStoreLabelCalc.main(Array(job))
    // product 32 is of another type, 33 of another category
    assertEquals(Seq("7|911|31"), mysql()("select company_id, label_id, mp_id from bi.mp_manual_label_relation"))
    // the store search names the scope "merchant", which the converter does not know, so no store clause: 42 counts too
    assertEquals(Seq("7|912|41", "7|912|42"), mysql()("select company_id, label_id, store_id from bi.store_manual_label_relation"))
  }

  @Test def baseInfoCalcMergesEachUsersMostUsedPaymentAndTerminalIntoTheProfile(): Unit = {
    LocalHBase.quorum
    val created = java.time.LocalDate.now.minusDays(10).toString + " 10:00:00"
    insert("dim.dim_user", "env='ub'", "id, mobile, company_id, create_time", s"(100, '139', 7, '$created')")
    insert("dwd.dwd_trade_order_record_inc", "env='ub', dt='2024-03-01'", "company_id, user_id, payment_channel, mobile",
      "(7, 100, '9', '139')", "(7, 100, '22', '139')", "(7, 100, '1', '139')")
    insert("dwd.dwd_user_behavior_inc", "env='ub', dt='2024-03-01'", "guid, terminal_source, user_id, mobile, company_id",
      "('g1', 4, 100, '139', 7)")
    UserBaseInfoCalcMain.main(Array("""{"env":"ub","startDate":"2024-03-01","endDate":"2024-03-01","properties":{}}"""))
    // paid by wechat twice and alipay once, seen on ios, under the mobile (the merge drops zero values such as
    // alipay's and a new user's life cycle when they are not on the record merged into, so they are not checked)
    val profile = LocalHBase.row("user_profile", "ub_7_139")
    assertEquals(Seq(UserProfileEnumMapping.USER_PAY_WECHAT.key.intValue, UserProfileEnumMapping.USER_TERMINAL_SOURCE_IOS.key.intValue),
      Seq("pay_type", "terminal_source").map(c => Bytes.toInt(profile(c))))
    assertEquals("4", Bytes.toString(profile("all_terminal_source")))
  }
}
