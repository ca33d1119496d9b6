package com.calvatro.horse.spark.crm

import com.calvatro.horse.spark.LocalHBase
import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import com.google.gson.JsonParser
import org.apache.hadoop.hbase.util.Bytes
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
}
