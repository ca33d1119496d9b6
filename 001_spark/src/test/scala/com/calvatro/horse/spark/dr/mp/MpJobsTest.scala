package com.calvatro.horse.spark.dr.mp

import com.calvatro.horse.spark.LocalKafka
import com.calvatro.horse.spark.LocalSpark.sql
import com.calvatro.horse.spark.dr.DrJobs.{job, written}
import com.calvatro.horse.spark.dr.merchant.BIMerchantChannelDaily
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

/** The dr.mp and dr.merchant jobs through their main on a few rows (envs 'mp11', 'kf11', 'cat11', 'ps11'). */
class MpJobsTest {

  private val day = "partition (env = 'mp11', dt = '2024-03-01')"

  @Test def brandDailySumsTheBrandsProductsWithoutThoseOfType3(): Unit = {
    sql(s"""insert overwrite table ads.ads_merchant_product_daily $day (company_id, merchant_id, merchant_name, store_id,
      store_name, channel_code, channel_name, terminal_source, brand_id, brand_code, brand_name, type_of_product,
      sales_amount, sale_amount, sale_mp_num) values
      (1, 10, 'm10', 5, 's5', 'C1', 'shop', 1, 7, 'B7', 'brand7', 1, 10.00, 8.00, 2),
      (1, 10, 'm10', 5, 's5', 'C1', 'shop', 1, 7, 'B7', 'brand7', 2, 5.50, 4.00, 1),
      (1, 10, 'm10', 5, 's5', 'C1', 'shop', 1, 7, 'B7', 'brand7', 3, 99.00, 99.00, 9),
      (1, 10, 'm10', 5, 's5', 'C1', 'shop', 1, 8, 'B8', 'brand8', null, 1.00, 1.00, 1)""")
    BIBrandDaily.main(job("mp11", "2024-03-01", "2024-03-01"))
    assertEquals(Seq("1|10|m10|5|s5|C1|shop|1|7|B7|brand7|15.50|12.00|3|2024-03-01"),
      written("ads.ads_brand_daily", "mp11", "2024-03-01"))
  }

  @Test def mpCommentDailyCountsCheckedCommentsPerRateAndPaidOrderSource(): Unit = {
    sql(s"""insert overwrite table ds.sns_merchant_product_comment_inc $day values
      (1, 10, 100, 'O1', 1, 0, 1, 0), (1, 10, 100, 'O2', 1, 0, 1, 2), (1, 10, 100, 'O3', 1, 0, 1, 1),
      (1, 10, 100, 'O4', 1, 0, 1, 0), (1, 10, 100, 'O5', 2, 1, 1, 0), (1, 10, 100, 'O6', 2, 0, 0, 0)""")
    sql(s"""insert overwrite table dw.bi_order_inc $day (order_code, is_pay_order, terminal_source, outer_source,
      inner_source, guide_source) values ('O1', 1, 1, 'out', 2, 3), ('O2', 1, 1, 'out', 2, 3), ('O4', 0, 1, 'out', 2, 3)""")
    BIMpCommentDaily.main(job("mp11", "2024-03-01", "2024-03-01"))
    // O3 is not checked, O5 deleted, O6 unavailable; O4 was not paid, so its comment has no source
    assertEquals(Seq("10|1|100|1|out|2|3|1|2", "10|1|100|null|null|null|null|1|1"),
      written("dr.bi_mp_comment_daily", "mp11", "2024-03-01"))
  }

  @Test def merchantProductIncDailyCountsTheDaysNewProductsPerMerchantBrandAndCategory(): Unit = {
    sql(s"""insert overwrite table dw.bi_merchant_product_inc $day (merchant_id, merchant_code, merchant_name,
      company_id, category_id, category_name, brand_id, brand_name, product_id) values
      (10, 'M10', 'm10', 1, 20, 'cup', 7, 'brand7', 1), (10, 'M10', 'm10', 1, 20, 'cup', 7, 'brand7', 2),
      (10, 'M10', 'm10', 1, 21, 'pot', 7, 'brand7', 3)""")
    BIMerchantProductIncDaily.main(job("mp11", "2024-03-01", "2024-03-01"))
    assertEquals(Seq("10|M10|m10|1|20|cup|null|null|null|null|null|7|brand7|null|null|2|2024-03-01",
      "10|M10|m10|1|21|pot|null|null|null|null|null|7|brand7|null|null|1|2024-03-01"),
      written("dr.bi_merchant_product_inc_daily", "mp11", "2024-03-01"))
  }

  @Test def merchantChannelDailySumsTheLeafRowsOfEachUserNumType(): Unit = {
    sql(s"""insert overwrite table dr.user_daily $day (company_id, parent_merchant_id, parent_merchant_name,
      merchant_id, merchant_name, terminal_source, uv, order_user_num, pay_user_num, is_leaf, user_num_type, pv,
      two_hop_num, new_user_count, old_user_count, pay_order_num, pay_order_amount) values
      (1, null, null, null, null, 1, 5, 2, 1, 1, 1, 9, 1, 1, 0, 1, 10.00),
      (1, null, null, null, null, 1, 3, 1, 1, null, 1, 4, 0, 0, 1, 2, 5.50),
      (1, null, null, null, null, 1, 50, 20, 10, 0, 1, 90, 10, 10, 0, 10, 100.00),
      (1, null, null, 10, 'm10', 1, 7, 7, 7, 1, 2, 7, 7, 7, 7, 7, 7.00),
      (1, 9, 'p9', 10, 'm10', 1, 2, 1, 1, 1, 3, null, 0, 1, 0, 1, 3.00)""")
    BIMerchantChannelDaily.main(job("mp11", "2024-03-01", "2024-03-01"))
    // is_leaf 0 is left out, as is type 2 without a parent merchant; a sum of nulls is 0
    assertEquals(Seq("1|3.00|1|1|1|0|1|10|m10|9|p9|0|2|0|3|1|2024-03-01",
      "3|15.50|2|3|1|1|1|null|null|null|null|13|8|1|1|1|2024-03-01"),
      written("dr.bi_merchant_channel_daily", "mp11", "2024-03-01"))
  }

  @Test def categoryDailyJoinsTheCategorysTrafficToItsOrderedProducts(): Unit = {
    val cat = "partition (env = 'cat11', dt = '2024-03-01')"
    sql(s"""insert overwrite table dwd.dwd_user_behavior_inc $cat (id, guid, event_name, company_id, channel_code,
      channel_name, merchant_id, store_id, store_name, category_id, mp_id) values
      (1, 'g1', 2, 1, 'C1', 'shop', 10, 5, 's5', 20, 100), (2, 'g1', 2, 1, 'C1', 'shop', 10, 5, 's5', 20, 100),
      (3, 'g2', 3, 1, 'C1', 'shop', 10, 5, 's5', 20, 101), (4, 'g3', 16, 1, 'C1', 'shop', 10, 5, 's5', 21, 102),
      (5, 'g4', 2, 1, 'C1', 'shop', 10, 5, 's5', 21, null), (6, 'g5', 5, 1, 'C1', 'shop', 10, 5, 's5', 21, 102)""")
    sql(s"""insert overwrite table ads.ads_merchant_product_daily $cat (id, company_id, channel_code, merchant_id,
      store_id, category_id, category_name, first_category_id, first_category_name, second_category_id,
      second_category_name, third_category_id, third_category_name, order_mp_num) values
      (100, 1, 'C1', 10, 5, 20, 'cup', '1', 'food', '2', 'drink', '20', 'cup', 2),
      (101, 1, 'C1', 10, 5, 20, 'cup', '1', 'food', '2', 'drink', '20', 'cup', 1),
      (103, 1, 'C1', 10, 5, 20, 'cup', '1', 'food', '2', 'drink', '20', 'cup', 0)""")
    BICategoryDaily.main(job("cat11", "2024-03-01", "2024-03-01"))
    // pv counts events 2 and 16, uv the guids of all seven events; category 21 has no ordered product
    assertEquals(Seq("1|C1|10|5|20|cup|2|2|2|1|food|2|drink|20|cup|2024-03-01",
      "1|C1|10|5|21|null|1|1|0|null|null|null|null|null|null|2024-03-01"),
      written("ads.ads_category_daily", "cat11", "2024-03-01"))
  }

  @Test def purchaseSellCountsTheStoresProductsOnSaleFirstShelvedAndUnsoldFor90Days(): Unit = {
    sql("""insert overwrite table ods.ods_bi_sys_channel partition (env = 'ps11') (company_id, channel_code, channel_name,
      version_no) values (1, 'C1', 'shop', 1)""")
    sql("""insert overwrite table dim.dim_mp partition (env = 'ps11') (id, company_id, product_id, merchant_id,
      merchant_name, store_id, channel_code, can_sale, category_id, type_of_product, first_shelf_time) values
      (1, 1, 11, 10, 'm10', 5, 'C1', 1, 20, 0, '2024-06-01 10:00:00'),
      (2, 1, 12, 10, 'm10', 5, 'C1', 1, 20, 2, '2024-01-01 10:00:00'),
      (3, 1, 13, 10, 'm10', 5, 'C1', 1, 20, 3, '2024-01-01 10:00:00'),
      (4, 1, 14, 10, 'm10', 5, 'C1', 1, 20, 0, '2024-01-01 10:00:00'),
      (5, 1, 15, 10, 'm10', -1, 'C1', 1, 20, 0, '2024-01-01 10:00:00')""")
    sql("""insert overwrite table ods.ods_product_mp_purchase_control partition (env = 'ps11') (merchant_product_id,
      company_id, merchant_id, channel_code, can_sale) values (2, 1, 10, 'C1', 1), (4, 1, 10, 'C1', 0)""")
    sql("""insert overwrite table ads.ads_merchant_product_daily partition (env = 'ps11', dt = '2024-05-01') (id,
      company_id, merchant_id, channel_code, store_id, product_id, sale_mp_num) values (2, 1, 10, 'C1', 5, 12, 3)""")
    sql("""insert overwrite table dim.dim_merchant partition (env = 'ps11') (org_id, company_id, merchant_id, org_name)
      values (5, 1, 10, 's5')""")
    sql("""insert overwrite table ods.ods_product_category partition (env = 'ps11') (id, name, full_id_path,
      full_name_path) values (20, 'cup', '0>1>2>20', 'all>food>drink>cup')""")
    PurchaseSellStockManagementSale.main(job("ps11", "2024-06-01", "2024-06-01"))
    // on sale: 1 and 2 (sku), 1 and 3 (spu), 4 is off sale by its purchase control and 5 has no store; 1 is shelved
    // that day; 2 sold within the 90 days, 3 did not
    assertEquals(Seq("1|10|m10|5|s5|C1|shop|20|2|2|1|1|0|1|2024-06-01|cup|2|drink|20|cup|1|food"),
      written("ads.ads_purchase_sell_stock_management_sale", "ps11", "2024-06-01"))
  }

  @Test def brandDailyInsertOrUpdateWritesTheTableAndSendsTheDaysDeleteThenEachRow(): Unit = {
    sql("""insert overwrite table ads.ads_merchant_product_daily partition (env = 'kf11', dt = '2024-03-01') (company_id,
      merchant_id, merchant_name, store_id, store_name, channel_code, channel_name, terminal_source, brand_id, brand_code,
      brand_name, type_of_product, sales_amount, sale_amount, sale_mp_num) values
      (1, 10, 'm10', 5, 's5', 'C1', 'shop', 1, 7, 'B7', 'brand7', 1, 10.00, 8.00, 2),
      (1, 10, 'm10', 5, 's5', 'C1', 'shop', 1, 7, 'B7', 'brand7', 3, 99.00, 99.00, 9)""")
    LocalKafka.createTopics("bigdata_export")
    val from = LocalKafka.end("bigdata_export")
    BIBrandDailyInsertOrUpdate.main(Array(s"""{"env":"kf11","startDate":"2024-03-01","endDate":"2024-03-01",
      "properties":{"kafka.servers":"${LocalKafka.servers}"}}"""))
    assertEquals(Seq("1|10|m10|5|s5|C1|shop|1|7|B7|brand7|10.00|8.00|2|2024-03-01"),
      written("ads.ads_brand_daily", "kf11", "2024-03-01"))
    val deadline = System.currentTimeMillis + 30000
    while (LocalKafka.end("bigdata_export") - from < 2 && System.currentTimeMillis < deadline) Thread.sleep(200)
    val sent = LocalKafka.read("bigdata_export", from)
    assertEquals(2, sent.size)
    assertEquals("""{"env":"kf11","tableName":"ads_brand_daily","type":"delete","startDt":"2024-03-01","endDt":"2024-03-01"}""",
      sent.head)
    assertTrue(sent(1), sent(1).startsWith("""{"env":"kf11","tableName":"ads_brand_daily","type":"insertOrUpdate","""))
    assertTrue(sent(1), sent(1).contains(""""className":"com.calvatro.horse.model.po.BIBrandDailyPO","data":{"companyId":1,"merchantId":10,"merchantName":"m10","storeId":5,"storeName":"s5","channelCode":"C1","channelName":"shop","terminalSource":1,"brandId":7,"brandCode":"B7","brandName":"brand7","salesAmount":10.00,"saleAmount":8.00,"saleMpNum":2,"dataDt":"2024-03-01"}"""))
  }
}
