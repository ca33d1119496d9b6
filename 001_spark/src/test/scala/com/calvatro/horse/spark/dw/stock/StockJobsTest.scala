package com.calvatro.horse.spark.dw.stock

import java.io.File

import com.calvatro.horse.spark.LocalSpark
import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dw.stock jobs, each run through its main on the rows of dw/stock.sql (env 'stock', 2024-03-01). */
class StockJobsTest {

  StockJobsTest.input

  private val job = StockJobsTest.job
  private val where = "where env = 'stock' and dt = '2024-03-01'"

  @Test def warehouseStockJournalRecordIncGivesWarehouseAndStoreRows(): Unit = {
    BIWarehouseStockJournalRecordInc.main(Array(job))
    // 4 adds, 3 takes out, 1 freezes; journal 4 has no product and its warehouse no store
    val warehouse = Seq("B1|-1|Aspirin|10.0000|10.0000|25.00|0.0000|0.00|null", "B2|-1|Aspirin|4.0000|-4.0000|-10.00|0.0000|0.00|null",
      "B3|-1|Aspirin|2.0000|0.0000|0.00|2.0000|5.00|null", "B5|-1|Gauze|5.0000|-5.0000|-5.00|0.0000|0.00|null")
    assertEquals((warehouse ++ warehouse.map(_.replace("|-1|", "|20|").replace("|null", "|S20"))).sorted,
      rows("select bill_code, store_id, merchant_product_name, stock_num, change_stock_num, change_stock_amount_with_tax, " +
        s"freeze_stock_num, freeze_stock_amount_with_tax, store_name from dwd.dwd_stock_record_inc $where"))
  }

  @Test def warehouseStockBatchRecordIncSplitsJournalsIntoBatches(): Unit = {
    BIWarehouseStockBatchRecordInc.main(Array(job))
    assertEquals(Seq("B1|501|BT501|6.0000|6.0000|15.00|2024-02-01", "B1|502|BT502|4.0000|4.0000|10.00|2024-02-15",
      "B2|-99|null|4.0000|-4.0000|-10.00|null", "B3|-99|null|2.0000|null|null|null"),
      rows("select bill_code, batch_id, batch_code, stock_num, change_stock_num, change_stock_amount_with_tax, " +
        s"batch_create_time from dwd.dwd_stock_batch_record_inc $where"))
  }

  @Test def merchantProductStockIncAddsTheDayToTheDayBefore(): Unit = {
    StockJobsTest.journal
    BIMerchantProductStockInc.main(Array(job))
    // 900: in and out on the day, age 0; 901: no change, age + 1; 902: only out, age 5 * 10 days / 20 last in + 1
    assertEquals(Seq(
      "900|26.0000|65.00|65.00|0.0|6.0000|4.0000|10.0000|10.0000|2024-03-01|10.0000",
      "901|7.0000|14.00|null|3.0|0.0000|null|null|null|2024-02-25|7.0000",
      "902|5.0000|5.00|5.00|3.5|-5.0000|5.0000|0.0000|0.0000|2024-02-20|20.0000"),
      rows("select merchant_product_id, stock_num, stock_amount_with_tax, purchase_price_with_tax_total, stock_age, " +
        "change_stock_num, change_out_stock_num, change_in_stock_num, purchase_stock_num, last_change_in_stock_dt, " +
        s"last_change_in_stock_num from dwd.dwd_stock_mp_stock_inc $where"))
  }

  @Test def merchantProductStockIncMatchesADayBeforeWithoutMerchantCategoryOrBrand(): Unit = {
    insert("dwd.dwd_stock_record_inc", "env='stockn', dt='2024-03-01'",
      "warehouse_id, process_type, merchant_product_id, company_id, stock_num, change_stock_num, store_id", "(5, 4, 903, 1, 2, 2, -1)")
    insert("dwd.dwd_stock_mp_stock_inc", "env='stockn', dt='2024-02-29'",
      "company_id, merchant_id, warehouse_id, merchant_product_id, stock_num", "(1, -99, 5, 903, 10)")
    BIMerchantProductStockInc.main(Array("""{"env":"stockn","startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    assertEquals(Seq("-99|903|12.0000"), rows("select merchant_id, merchant_product_id, stock_num from dwd.dwd_stock_mp_stock_inc " +
      "where env = 'stockn' and dt = '2024-03-01'"))
  }

  @Test def inventoryBatchStockIncCarriesNonEmptyBatches(): Unit = {
    StockJobsTest.batches
    BIInventoryBatchStockInc.main(Array(job))
    // 501: 5 the day before and 6 in; 503 was empty; ages in days since the batch was made
    assertEquals(Seq("501|2024-02-01|11.0000|27.50|24.20|29", "502|2024-02-15|4.0000|10.00|8.80|15",
      "504|2024-02-27|3.0000|7.50|6.60|3"),
      rows("select batch_id, batch_create_time, stock_num, stock_amount_with_tax, stock_amount_without_tax, stock_age " +
        s"from dwd.dwd_stock_inventory_stock_inc $where"))
  }
}

object StockJobsTest {
  val job = """{"env":"stock","startDate":"2024-03-01","endDate":"2024-03-01"}"""
  lazy val input: Unit = LocalSpark.statements(new File(getClass.getResource("/dw/stock.sql").toURI)).foreach(LocalSpark.sql)
  lazy val journal: Unit = BIWarehouseStockJournalRecordInc.main(Array(job))
  lazy val batches: Unit = BIWarehouseStockBatchRecordInc.main(Array(job))
}
