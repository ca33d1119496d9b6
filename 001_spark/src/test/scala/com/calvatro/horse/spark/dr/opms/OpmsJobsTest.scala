package com.calvatro.horse.spark.dr.opms

import java.io.File

import com.calvatro.horse.spark.LocalSpark.{rows, sql, statements}
import com.calvatro.horse.spark.common.DateUtil
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dr.opms jobs through their main on the rows of dr/opms.sql (env 'opm', March 2024), loaded once. */
object OpmsRows {

  val days = Array("""{"env":"opm","startDate":"2024-03-01","endDate":"2024-03-02"}""")

  lazy val loaded: Unit = statements(new File(getClass.getResource("/dr/opms.sql").toURI)).foreach(sql)

  def written(table: String, columns: String = "*"): Seq[String] =
    rows(s"select $columns from $table where env = 'opm'").map(_.replaceAll("\\|opm\\|[-0-9]+$", ""))
}

class OpmsJobsTest {

  import OpmsRows.{days, loaded, written}

  @Test def purchaseAmountDailyMeasuresTheDaysPurchasesAgainstThePurchasableProducts(): Unit = {
    loaded
    BIPurchaseAmountAnalysisDaily.main(days)
    // 03-01: 2 of the 4 purchasable products in 1, 2 and 2 categories, 40 pieces over 4; merchant 11 bought nothing
    assertEquals(Seq("10|m10|1|0.2|2|0.4|2|0.4|2|0.5|10.00|2024-03-01|1", "10|m10|1|0.33|1|0.33|1|0.33|1|0.25|2.50|2024-03-02|1"),
      written("ads.ads_purchase_amount_analysis_daily"))
  }

  @Test def purchaseAmountMonthTakesTheMonthsPurchaseJournalRows(): Unit = {
    loaded
    BIPurchaseAmountAnalysisMonth.main(days)
    // 'SO', April and a product without a row add nothing; depth is pieces per purchased product
    assertEquals(Seq("10|m10|1|0.2|2|0.4|2|0.4|2|0.5|20.00|2024-03|1"), written("ads.ads_purchase_amount_analysis_month"))
  }

  @Test def purchaseMatchDailyGivesEachProductsShareOfTheDaysPurchasesAndSales(): Unit = {
    loaded
    BIPurchaseMatchAnalysisDaily.main(days)
    assertEquals(Seq("2024-03-01|10|100|10.0000|2|0.25|0.2|0.05|0.0000|8.0000",
      "2024-03-01|10|101|30.0000|6|0.75|0.6|0.15|0.0000|24.0000", "2024-03-01|11|110|0.0000|2|0.0|0.2|-0.2|5.0000|3.0000",
      "2024-03-02|10|100|0.0000|3|0.0|1.0|-1.0|8.0000|5.0000", "2024-03-02|10|101|10.0000|0|1.0|0.0|1.0|24.0000|34.0000"),
      written("dws.dws_purchase_match_analysis_daily", "dt, merchant_id, merchant_product_id, purchase_stock_num, " +
        "sale_mp_num, purchase_percent, sale_percent, purchase_sale_diff, begin_stock_num, stock_num"))
  }

  @Test def purchaseMatchMonthSharesTheMerchantsMonthFromTheFirstToTheLastDaysStock(): Unit = {
    loaded
    BIPurchaseMatchAnalysisMonth.main(days)
    // merchant 10 bought 50 and sold 11 in March; merchant 11 bought nothing (no share) and has no stock on 03-31
    assertEquals(Seq("10|100|10.0000|5|0.2|0.45|-0.25|0.0000|5.0000|2024-03",
      "10|101|40.0000|6|0.8|0.55|0.25|0.0000|34.0000|2024-03", "11|110|0.0000|2|null|1.0|-1.0|5.0000|null|2024-03"),
      written("ads.ads_purchase_match_analysis_month", "merchant_id, merchant_product_id, purchase_stock_num, " +
        "sale_mp_num, purchase_percent, sale_percent, purchase_sale_diff, begin_stock_num, stock_num, data_dt"))
  }

  @Test def shopGoodsDailyCountsTheStoresOfEachCodeForYesterdayAndEmptiesTheRange(): Unit = {
    loaded
    sql("insert overwrite table ads.ads_shop_goods_analysis_daily partition (env = 'opm', dt = '2024-03-01') " +
      "(merchant_id) values (99)")
    BIShopGoodsAnalysisDaily.main(days)
    val yesterday = DateUtil.yesterday()
    assertEquals(Seq(s"10|C1|shop|20|cup|cup|C100|B100|2|3|66.67|$yesterday|1",
      s"10|C1|shop|21|pot|pot|C101|B101|1|3|33.33|$yesterday|1"), written("ads.ads_shop_goods_analysis_daily",
      "merchant_id, channel_code, channel_name, category_id, category_name, mp_name, code, bar_code, store_count, " +
        "all_store_count, shop_good_rate, data_dt, company_id"))
  }

  @Test def shopGoodsMonthRatesCodesChannelsAndTheMerchant(): Unit = {
    loaded
    BIShopGoodsAnalysisMonth.main(days)
    // level 2: stores carrying a code of the channel's 2; level 1: store-code pairs over stores times the 3 pool codes;
    // channel C2 has a store but no products
    assertEquals(Seq("10|m10|-1|null|null|null|null|null|null|3|3|33.33|2024-03|1|1",
      "10|m10|C1|shop|20|cup|cup|C100|B100|2|2|100.0|2024-03|1|2", "10|m10|C1|shop|21|pot|pot|C101|B101|1|2|50.0|2024-03|1|2",
      "10|m10|C1|shop|null|null|null|null|null|3|2|50.0|2024-03|1|1",
      "10|null|null|null|null|null|null|null|null|null|1|null|2024-03|null|1",
      "10|null|null|null|null|null|null|null|null|null|1|null|2024-03|null|2"), written("ads.ads_shop_goods_analysis_month"))
  }
}
