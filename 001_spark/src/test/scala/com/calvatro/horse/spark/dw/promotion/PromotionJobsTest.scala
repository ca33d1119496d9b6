package com.calvatro.horse.spark.dw.promotion

import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import com.calvatro.horse.spark.dw.TradeRows
import com.calvatro.horse.spark.dw.TradeRows._
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dw.promotion jobs, each run through its main on the rows of dw/trade.sql (env 'trade', 2024-03-01). */
class PromotionJobsTest {

  TradeRows.input

  private val where = "where env = 'trade' and dt = '2024-03-01'"

  @Test def promotionCopiesTheEnv(): Unit = {
    BIPromotion.main(Array(job))
    assertEquals(Seq("11|2024-03-01 00:00:00|2024-03-02 23:59:59|1|1|trade", "31|2024-03-01 00:00:00|2024-03-01 23:59:59|2|1|trade"),
      rows("select * from dim.dim_promotion where env = 'trade'"))
  }

  @Test def promotionSkuCopiesTheEnv(): Unit = {
    BIPromotionSku.main(Array(job))
    assertEquals(Seq("11|701|10|20|C1|1|trade"), rows("select * from dim.dim_promotion_sku where env = 'trade'"))
  }

  @Test def promotionMerchantKeepsStoresWithTheirMerchant(): Unit = {
    BIPromotionMerchant.main(Array(job))
    // store 20 belongs to merchant 10, whose merchant-level row is left out as it has store rows; store 99 is unknown
    assertEquals(Seq("11|1|10|20|trade"), rows("select * from dim.dim_promotion_merchant where env = 'trade'"))
  }

  @Test def promotionMerchantWritesMerchantLevelRowsWithTheirStores(): Unit = {
    insert("ods.ods_promotion_promotion_merchant", "env='pmm'", "promotion_id, company_id, merchant_id, merchant_type",
      "(13, 1, 11, 1)")
    insert("dim.dim_merchant", "env='pmm'", "org_id, org_type, company_id, merchant_id", "(11, 1, 1, null)", "(21, 2, 1, 11)")
    BIPromotionMerchant.main(Array("""{"env":"pmm"}"""))
    // merchant 11 on its own (store -99) and on its store 21
    assertEquals(Seq("13|1|11|-99|pmm", "13|1|11|21|pmm"), rows("select * from dim.dim_promotion_merchant where env = 'pmm'"))
  }

  @Test def cutPriceRecordIncCopiesTheDay(): Unit = {
    insert("ods.ods_promotion_cut_price_record_inc", "env='trade', dt='2024-02-29'", "id", "(2)")
    BIPromotionCutPriceRecordInc.main(Array(job.replaceFirst("03-01", "02-29")))
    assertEquals(Seq("1|71|61|100|Ann|601|C1|10|20|1|trade|2024-03-01", "2|null|null|null|null|null|null|null|null|null|trade|2024-02-29"),
      rows("select * from dwd.dwd_promotion_cut_price_record_inc where env = 'trade'"))
  }

  @Test def patchGrouponInstIncCopiesTheDay(): Unit = {
    BIPromotionPatchGrouponInstInc.main(Array(job))
    assertEquals(Seq("41|51|1|0|1|2024-02-28 10:00:00|2024-03-01 10:00:00|C1|700|3|0|trade"),
      rows("select * from dwd.dwd_promotion_patch_groupon_inst_inc where env = 'trade'"))
  }

  @Test def promotionItemIncMergesTheFourSources(): Unit = {
    BIPromotionItemInc.main(Array(job))
    // promotion 11 on an item; groupon 51 (no members yet counts one) on SO1's items; bargain 71 on SO2;
    // type 1012 (21) becomes seckill activity 31
    assertEquals(Seq(
      "11|SO1|701|100|null|null|null|so_promotion_item|1002",
      "31|SO4|700|101|null|null|null|seckill|1003",
      "51|SO1|700|100|1|1|null|patch_groupon_inst|1001",
      "51|SO1|701|100|1|1|null|patch_groupon_inst|1002",
      "71|SO2|701|null|null|null|4|cut_price_inst|1004"),
      rows("select promotion_id, order_code, store_mp_id, user_id, spell_group_count, spell_group_user_num, bargain_count, " +
        s"type, so_item_id from dwd.dwd_promotion_item_inc $where"))
  }

  @Test def promotionUserSumsPaidItemsOfSinglePromotionOrders(): Unit = {
    items
    BIPromotionUser.main(Array(job))
    // SO1 carries two promotions ("11 51"), so only SO4's seckill matches
    assertEquals(Seq("31|101|C1|11|21|1|0|30.00|30.00|1|12.50|1|trade|2024-03-01"),
      rows(s"select * from dws.dws_promotion_user $where"))
  }

  @Test def promotionMpSaleGivesItemAndOrderRows(): Unit = {
    items
    shareAmounts
    BIPromotionMpSale.main(Array(job))
    // data_type 1 a store mp, 2 an order ('-1L'); 31 and 71 were created but not paid (71 has no user)
    assertEquals(Seq(
      "11|-1L|3|120.00|24.00|5.00|15.00|1|100|2|null",
      "11|701|3|120.00|24.00|5.00|15.00|1|100|1|0",
      "31|-1L|0|0.00|0.00|0.00|null|0|null|2|1",
      "31|700|0|0.00|0.00|0.00|0.00|0|null|1|1",
      "51|-1L|5|160.00|49.00|5.00|15.00|2|100|2|null",
      "51|700|2|40.00|25.00|0.00|15.00|1|100|1|0",
      "51|701|3|120.00|24.00|5.00|15.00|1|100|1|0",
      "71|-1L|0|0.00|0.00|0.00|null|0|null|2|0",
      "71|701|0|0.00|0.00|0.00|0.00|0|null|1|0"),
      rows("select promotion_id, mp_id, sales_num, sales_amount, purchase_total_amount, discount_amount, order_amount, " +
        s"new_user_num, user_id, data_type, create_order_user_id from dws.dws_promotion_mp_sale $where"))
  }

  @Test def promotionStoreUserSumsOrdersAroundThePromotion(): Unit = {
    items
    BIPromotionUser.main(Array(job))
    BIPromotionStoreUser.main(Array(job))
    assertEquals(Seq("31|2024-03-01|2024-03-01|101|C1|11|21|1|30.00|2024-03-01|trade"),
      rows("select * from dws.dws_promotion_store_user where env = 'trade'"))
  }

  @Test def promotionStoreUserSumsTwoOrdersOfEqualAmount(): Unit = {
    insert("ods.ods_promotion_promotion", "env='psu'", "id, start_time, end_time, prom_type, company_id",
      "(31, '2024-03-01 00:00:00', '2024-03-01 23:59:59', 2, 1)")
    insert("dws.dws_promotion_user", "env='psu', dt='2024-03-01'",
      "promotion_id, user_id, channel_code, merchant_id, store_id, company_id", "(31, 101, 'C1', 11, 21, 1)")
    insert("dwd.dwd_trade_order_inc", "env='psu', dt='2024-03-01'",
      "order_code, user_id, company_id, channel_code, merchant_id, store_id, order_amount, promotion_id",
      "('SO4', 101, 1, 'C1', 11, 21, 30.00, '31')", "('SO5', 101, 1, 'C1', 11, 21, 30.00, '31')")
    BIPromotionStoreUser.main(Array("""{"env":"psu"}"""))
    assertEquals(Seq("31|2024-03-01|2024-03-01|101|C1|11|21|1|60.00|2024-03-01|psu"),
      rows("select * from dws.dws_promotion_store_user where env = 'psu'"))
  }
}
