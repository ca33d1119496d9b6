package com.calvatro.horse.spark.dr.stock

import java.io.File
import java.math.BigDecimal

import com.calvatro.horse.spark.LocalSpark
import com.calvatro.horse.spark.LocalSpark.{rows, sql, statements}
import com.calvatro.horse.spark.dr.stock.BIMpStockRankingInc.MpStock
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rows of dr/stock.sql (env 'stk', 2024-03-01 and 02), loaded once, and the dr.stock jobs run in README order. */
object StockRows {

  def job(start: String): Array[String] = Array(s"""{"env":"stk","startDate":"$start","endDate":"2024-03-02",
    "properties":{"stk_-1_-1_stock_ranking_data_count":"2"}}""")

  lazy val loaded: Unit = statements(new File(getClass.getResource("/dr/stock.sql").toURI)).foreach(sql)

  lazy val warehouseDaily: Unit = { loaded; BIMerchantProductWarehouseStockDaily.main(job("2024-03-01")) }

  lazy val productDaily: Unit = { warehouseDaily; BIMerchantProductStockDaily.main(job("2024-03-01")) }

  def written(columns: String, table: String, where: String = "true"): Seq[String] =
    rows(s"select $columns from $table where env = 'stk' and $where")
}

class StockJobsTest {

  import StockRows.{job, written}

  @Test def warehouseStockDailyCarriesTheDayBeforeAndAgesTheStock(): Unit = {
    StockRows.warehouseDaily
    // in and out: age 0; only in: 1; only out: 4 out * 1 day / 10 last in + 1; no record: + 1 and the day before's turnover
    assertEquals(Seq(
      "2024-03-01|1|100|0.0000|10.0000|0.0000|0.0|1.0|2024-03-01", "2024-03-01|1|101|0.0000|3.0000|2.0000|1.5|0.0|2024-03-01",
      "2024-03-01|1|102|0.0000|1.0000|0.0000|0.0|1.0|2024-03-01", "2024-03-01|2|100|0.0000|6.0000|0.0000|0.0|1.0|2024-03-01",
      "2024-03-02|1|100|10.0000|6.0000|4.0000|1.5|1.4|2024-03-01", "2024-03-02|1|101|3.0000|3.0000|0.0000|1.5|1.0|2024-03-01",
      "2024-03-02|1|102|1.0000|1.0000|0.0000|0.0|2.0|2024-03-01", "2024-03-02|2|100|6.0000|6.0000|0.0000|0.0|2.0|2024-03-01"),
      written("dt, warehouse_id, merchant_product_id, begin_stock_num, stock_num, change_out_stock_num, turnover_age, " +
        "stock_age, last_change_in_stock_dt", "ads.ads_merchant_product_warehouse_stock_daily"))
  }

  @Test def productStockDailySumsTheWarehousesWithThePaidSalesAndCarriesTheLastSaleDate(): Unit = {
    StockRows.productDaily
    // purchases are the warehouses' bills 'POI'; 101 sold on 03-01 keeps that day as its last sale
    assertEquals(Seq(
      "2024-03-01|100|16.0000|32.00|10.0000|0|0.00|null|2.0|1.0",
      "2024-03-01|101|3.0000|12.00|5.0000|1|5.00|2024-03-01|0.0|0.0",
      "2024-03-01|102|1.0000|10.00|0.0000|0|0.00|null|1.0|1.0",
      "2024-03-02|100|12.0000|24.00|0.0000|3|9.00|2024-03-02|3.4|1.7",
      "2024-03-02|101|3.0000|12.00|0.0000|0|0.00|2024-03-01|1.0|1.0",
      "2024-03-02|102|1.0000|10.00|0.0000|0|0.00|null|2.0|2.0"),
      written("dt, merchant_product_id, stock_num, stock_amount_with_tax, purchase_stock_num, sale_mp_num, " +
        "sale_amount_with_tax, latest_sale_date, stock_age, stock_age_avg", "ads.ads_merchant_product_stock_daily"))
  }

  @Test def proMerchantCategoryStockRollsUpCompanyMerchantAndCategory(): Unit = {
    StockRows.productDaily
    BIProMerchantCategoryStockDaily.main(job("2024-03-02"))
    // 102 never sold and was shelved more than 90 days before: unsold stock, but not in the company row
    val merchantRow = "|16.0000|46.00|6.4|3|2|0|2|0|1|3|9.00|1.0000|10.00"
    assertEquals(Seq("-1|-1|null|16.0000|46.00|6.4|3|2|0|2|0|1|3|9.00|0.0000|0.00", s"-1|2|M10$merchantRow",
      s"10|-1|M10$merchantRow", s"10|2|M10$merchantRow"),
      written("merchant_id, first_category_id, merchant_code, stock_num, stock_amount_with_tax, stock_age, " +
        "stock_sku_num, stock_spu_num, no_stock_sku_num, brand_num, no_sale_sku_num, sale_sku_num, sale_mp_num, " +
        "sale_amount_with_tax, no_sale_mp_stock_num, no_sale_mp_stock_amount_with_tax",
        "ads.ads_pro_merchant_category_stock_daily", "dt = '2024-03-02'"))
  }

  @Test def brandStockIncSumsEachBrandOfAWarehouse(): Unit = {
    StockRows.loaded
    BIBrandStockInc.main(job("2024-03-02"))
    assertEquals(Seq("1|10|1|2|food|7|b7|22.00|7.0000|3.4|2024-03-02", "1|10|1|2|food|8|b8|12.00|3.0000|1.0|2024-03-02",
      "1|10|2|2|food|7|b7|12.00|6.0000|2.0|2024-03-02"), written("*", "dws.dws_brand_stock_inc", "dt = '2024-03-02'")
      .map(_.stripSuffix("|stk|2024-03-02")))
  }

  @Test def mpStockRankingIncRanksTheTopProductsOfEachLevel(): Unit = {
    StockRows.loaded
    BIMpStockRankingInc.main(job("2024-03-02"))
    val ranked = "merchant_id, warehouse_id, first_category_id, merchant_product_id, data"
    // the two largest stocks (of 12, 3 and 1) of the platform and of its category
    assertEquals(Seq("-99|-99|-99|100|12.00", "-99|-99|-99|101|3.00", "-99|-99|2|100|12.00", "-99|-99|2|101|3.00"),
      written(ranked, "ads.ads_mp_stock_ranking_inc", "time_type = '0' and ranking_type = '1' and data_type = '1' and " +
        "merchant_id = -99 and warehouse_id = -99"))
    // rise since the day before: 100 went from 16 to 12, so 101 and 102 (no change) lead
    assertEquals(Seq("-99|-99|-99|101|0.00", "-99|-99|-99|102|0.00"),
      written(ranked, "ads.ads_mp_stock_ranking_inc", "time_type = '1' and ranking_type = '2' and data_type = '1' and " +
        "merchant_id = -99 and warehouse_id = -99 and first_category_id = -99"))
    // turnover: stock amount over the day's paid sales, whole days, summed over the warehouses (12/9 + 12/9)
    assertEquals(Seq("10|1|2|100|1.00", "10|2|2|100|1.00"), written(ranked, "ads.ads_mp_stock_ranking_inc",
      "time_type = '0' and data_type = '4' and merchant_id = 10 and warehouse_id != -99 and first_category_id = 2"))
    assertEquals(Seq("-99|-99|-99|100|2.00"), written(ranked, "ads.ads_mp_stock_ranking_inc",
      "time_type = '0' and data_type = '4' and merchant_id = -99 and warehouse_id = -99 and first_category_id = -99 " +
        "and merchant_product_id = 100"))
  }

  @Test def rankingRollUpsPutMinus99ForEachDroppedDimension(): Unit = {
    def stock(warehouse: Long, num: Int) =
      MpStock(1L, 10L, warehouse, 2L, "food", 100L, "cup", "1", new BigDecimal(num), new BigDecimal(num), num, num)
    val ranked = BIMpStockRankingInc.calcStock(LocalSpark.spark.sparkContext.parallelize(Seq(stock(1L, 4), stock(2L, 6))),
      "0", "1", "2024-03-02", 1).filter(_.data_type == "1").map(r => Seq(r.merchant_id, r.warehouse_id,
      r.first_category_id, r.first_category_name, r.data).mkString("|")).toSeq.sorted
    // one row a level, the largest only at the detail level and the levels that keep the warehouse
    assertEquals(Seq("-99|-99|-99|null|10", "-99|-99|2|food|10", "-99|2|-99|null|6", "-99|2|2|food|6", "10|-99|-99|null|10",
      "10|-99|2|food|10", "10|2|-99|null|6", "10|2|2|food|6"), ranked)
  }
}
