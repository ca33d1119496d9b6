package com.calvatro.horse.spark.hbase

import com.calvatro.horse.spark.LocalSpark.{insert, rows, sql}
import org.junit.Assert.assertEquals
import org.junit.Test

/** CrawlerDataAnalyze through its main on a week of matches of one product (env 'test', end date 2024-03-01). */
class CrawlerDataAnalyzeTest {

  @Test def priceAndSaleVolatilityOfTheLastSevenDaysAndTodaysPrice(): Unit = {
    insert("dim.dim_mp", "env='test'", "id, company_id, store_id, store_name, category_name, category_id, merchant_id, merchant_name",
      "(100, 8, 3, 'store3', 'shampoo', 20, 1, 'shop')")
    val columns = "productId, productName, opponSiteId, oppoPrice, oppoTotalCount, oppoTotalPing"
    // older than seven days, two days of the week (sales "2.5万" = 25000), and the day after the end date ("32000+")
    for ((dt, row) <- Seq("2024-02-20" -> "(100, 'p', 1, 99.0, '1万', 900)", "2024-02-25" -> "(100, 'p', 1, 59.0, '2.5万', 1000)",
      "2024-02-28" -> "(100, 'p', 1, 49.9, '3万', 1100)", "2024-03-02" -> "(100, 'p', 1, 45.0, '32000+', 1200)"))
      insert("ods.ods_product_match_result_message", s"env='test', dt='$dt'", columns, row)
    CrawlerDataAnalyze.main(Array("""{"env":"test","startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    assertEquals(Seq("1|8|3|store3|shampoo|20|100|p|1|shop|45.0|59.0|14.0|45.0|25000.0|32000.0|7000.0|1200.0"),
      rows("select oppon_site_id, company_id, store_id, store_name, category_name, category_id, product_id, product_name, " +
        "merchant_id, merchant_name, price_min_value, price_max_value, price_volatility_value, current_price, sale_min_value, " +
        "sale_max_value, sale_volatility_value, comment_num from ads.ads_crawler_data_analyze where env = 'test' and dt = '2024-03-01'"))
  }

  @Test def aRowOfTheEndDateGivesTodaysPrice(): Unit = {
    insert("dim.dim_mp", "env='cda'", "id, company_id, store_id, store_name, category_name, category_id, merchant_id, merchant_name",
      "(200, 8, 3, 'store3', 'soap', 21, 1, 'shop')")
    val columns = "productId, productName, opponSiteId, oppoPrice, oppoTotalCount, oppoTotalPing"
    // the other case's rows are older than this run's week; these are dropped again, as its run reads every later day
    val days = Seq("2024-03-19" -> "(200, 's', 1, 12.0, '10', 5)", "2024-03-20" -> "(200, 's', 1, 10.0, '30', 7)")
    try {
      for ((dt, row) <- days) insert("ods.ods_product_match_result_message", s"env='cda', dt='$dt'", columns, row)
      CrawlerDataAnalyze.main(Array("""{"env":"cda","startDate":"2024-03-20","endDate":"2024-03-20"}"""))
    } finally days.foreach { case (dt, _) =>
      sql(s"alter table ods.ods_product_match_result_message drop if exists partition (env='cda', dt='$dt')") }
    assertEquals(Seq("200|10.0|12.0|10.0|7.0"), rows("select product_id, price_min_value, price_max_value, current_price, " +
      "comment_num from ads.ads_crawler_data_analyze where env = 'cda' and dt = '2024-03-20'"))
  }
}
