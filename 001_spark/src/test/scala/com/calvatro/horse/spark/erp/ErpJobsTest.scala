package com.calvatro.horse.spark.erp

import com.calvatro.horse.spark.LocalSpark.{rows, spark, sql}
import com.calvatro.horse.spark.erp.dr.BiMpStoreStockWarehouseTurnoverInc
import com.calvatro.horse.spark.erp.dr.stock.{BiMerchantCategoryStockDaily, BiMpStoreStockDaily, BiSupplierMpStoreStockDaily}
import com.calvatro.horse.spark.erp.dw.stock.BiInventoryBatchStockInc
import org.junit.Assert.assertEquals
import org.junit.Test

/** Each erp stock job run through its main for 2024-03-01 (env 'test') on rows put into its input tables. */
class ErpJobsTest {

  private val job = """{"env":"test","startDate":"2024-03-01","endDate":"2024-03-01"}"""
  private val mp = Map("merchant_id" -> "1", "merchant_product_id" -> "10", "company_id" -> "8")

  /** Replaces a partition of a wide table by rows that name only some columns; the others are null. */
  private def put(table: String, partition: String, rowsOfColumns: Map[String, String]*): Unit = {
    val columns = spark.table(table).schema.fieldNames.filterNot(Set("env", "dt"))
    sql(s"insert overwrite table $table partition ($partition) " + rowsOfColumns.map(row =>
      "select " + columns.map(c => row.getOrElse(c, "null")).mkString(", ")).mkString(" union all "))
  }

  @Test def turnoverIncJoinsMovementsToTheirMerchantProductAndSplitsFrozenStock(): Unit = {
    sql("insert overwrite table erp_ds.merchant partition (env='test') values (1, 8, 'M1', 'shop')")
    sql("insert overwrite table erp_ds.merchant_product partition (env='test') values (10, 8, 'MP10', 'BC10', 'milk', '1L', 'tp', 100, 50)")
    sql("insert overwrite table erp_ds.product partition (env='test') values (100, 8, 300, 400)")
    sql("insert overwrite table erp_ds.category partition (env='test') values (300, 8, 'C300', 'dairy', 301), (301, 8, 'C301', 'food', 301), (50, 8, 'MC50', 'shelf', null)")
    sql("insert overwrite table erp_ds.brand partition (env='test') values (400, 8, 'brandA')")
    sql("insert overwrite table erp_ds.supplier_info partition (env='test') values (7, 8, 'S7', 'sup')")
    // an inbound line, an outbound one, a frozen one (detail type 97) and one of a merchant that is not in erp_ds.merchant
    val move = Map("merchant_product_id" -> "10", "supplier_id" -> "7", "company_id" -> "8", "purchase_price_with_tax" -> "5",
      "purchase_price_without_tax" -> "4", "turnover_type" -> "1", "turnover_detail_type" -> "1", "merchant_id" -> "1")
    put("erp_ds.mp_store_stock_warehouse_turnover_inc", "env='test', dt='2024-03-01'",
      move ++ Map("id" -> "1", "stock_change_standard" -> "10"),
      move ++ Map("id" -> "2", "stock_change_standard" -> "3", "turnover_type" -> "2", "turnover_detail_type" -> "93"),
      move ++ Map("id" -> "3", "stock_change_standard" -> "2", "turnover_detail_type" -> "97"),
      move ++ Map("id" -> "4", "stock_change_standard" -> "9", "merchant_id" -> "99"))
    BiMpStoreStockWarehouseTurnoverInc.main(Array(job))
    assertEquals(Seq(
      "1|M1|MP10|milk|C300|dairy|C301|food|brandA|S7|MC50|10.00|50.00|40.00|0.00|0.00",
      "2|M1|MP10|milk|C300|dairy|C301|food|brandA|S7|MC50|-3.00|-15.00|-12.00|0.00|0.00",
      "3|M1|MP10|milk|C300|dairy|C301|food|brandA|S7|MC50|0.00|0.00|0.00|2.00|10.00"),
      rows("select id, merchant_code, merchant_product_code, merchant_product_name, product_category_code, product_category_name, " +
        "product_first_category_code, product_first_category_name, brand_name, supplier_code, merchant_category_code, change_stock_num, " +
        "change_stock_amount_in_tax, change_stock_amount_no_tax, frozen_stock_num, frozen_stock_amount_in_tax " +
        "from erp_dw.bi_mp_store_stock_warehouse_turnover_inc where env = 'test' and dt = '2024-03-01'"))
  }

  @Test def supplierStockSumsInAndOutByChannel(): Unit = {
    val line = mp ++ Map("supplier_id" -> "7", "contract_type" -> "1", "purchase_tax_rate" -> "0.13", "supplier_name" -> "'sup'")
    put("erp_dw.bi_mp_store_stock_warehouse_turnover_inc", "env='test', dt='2024-03-01'",
      line ++ Map("turnover_type" -> "1", "channel_type" -> "2", "change_stock_num" -> "10", "change_stock_amount_in_tax" -> "50"),
      line ++ Map("turnover_type" -> "2", "channel_type" -> "1", "change_stock_num" -> "-3", "change_stock_amount_in_tax" -> "-15"),
      line ++ Map("turnover_type" -> "1", "channel_type" -> "4", "change_stock_num" -> "0", "frozen_stock_num" -> "2"))
    BiSupplierMpStoreStockDaily.main(Array(job))
    assertEquals(Seq("1|10|7|sup|10.00|50.00|-3.00|-15.00|0.00|-3.00|10.00|0.00|0.00|2.00|2024-03-01"),
      rows("select merchant_id, merchant_product_id, supplier_id, supplier_name, change_in_stock_num, change_in_stock_amount_in_tax, " +
        "change_out_stock_num, change_out_stock_amount_in_tax, erp_change_in_stock_num, erp_change_out_stock_num, b2b_change_in_stock_num, " +
        "b2b_change_out_stock_num, opluso_change_in_stock_num, frozen_stock_num, data_dt " +
        "from erp_dr.bi_supplier_mp_store_stock_daily where env = 'test' and dt = '2024-03-01'"))
  }

  @Test def batchStockIsYesterdaysStockPlusTodaysPricedChanges(): Unit = {
    put("erp_dw.bi_inventory_batch_stock_inc", "env='test', dt='2024-02-29'",
      mp ++ Map("warehouse_stock_ref" -> "21", "stock_num" -> "5", "stock_amount_in_tax" -> "25"),
      mp ++ Map("warehouse_stock_ref" -> "22", "stock_num" -> "0", "frozen_stock_num" -> "0"))
    put("erp_dw.bi_mp_store_stock_warehouse_turnover_inc", "env='test', dt='2024-03-01'",
      mp ++ Map("warehouse_stock_ref" -> "21", "change_stock_num" -> "7", "change_stock_amount_in_tax" -> "35",
        "inventory_batch_create_time" -> "'2024-02-20'"),
      mp ++ Map("warehouse_stock_ref" -> "23", "change_stock_num" -> "4", "change_stock_amount_in_tax" -> "0"))
    BiInventoryBatchStockInc.main(Array(job))
    // stock_age: (change + yesterday's stock) * days since the batch was made ((7 + 5) * 10); 23's change has no amount
    assertEquals(Seq("21|12.00|60.00|120.00", "23|4.00|0.00|0.00"), rows("select warehouse_stock_ref, stock_num, stock_amount_in_tax, stock_age " +
      "from erp_dw.bi_inventory_batch_stock_inc where env = 'test' and dt = '2024-03-01'"))
  }

  @Test def mpStockAddsChangesBatchStockAndB2bSales(): Unit = {
    put("erp_dr.bi_supplier_mp_store_stock_daily", "env='test', dt='2024-03-01'",
      mp ++ Map("supplier_id" -> "7", "merchant_product_name" -> "'milk'", "change_in_stock_num" -> "10"),
      mp ++ Map("supplier_id" -> "6", "merchant_product_name" -> "'milk'", "change_in_stock_num" -> "2", "change_out_stock_num" -> "-1"))
    put("erp_dr.bi_mp_store_stock_daily", "env='test', dt='2024-02-29'",
      mp ++ Map("stock_num" -> "99", "latest_b2b_sale_date" -> "'2024-02-10'"),
      Map("merchant_id" -> "1", "merchant_product_id" -> "11", "company_id" -> "8", "latest_b2b_sale_date" -> "'2024-02-11'"))
    put("erp_dw.bi_inventory_batch_stock_inc", "env='test', dt='2024-03-01'",
      mp ++ Map("warehouse_stock_ref" -> "21", "stock_num" -> "12", "stock_age" -> "57"))
    sql("insert overwrite table erp_ds.wholesale_product_inc partition (env='test', dt='2024-03-01') values " +
      "(1, 10, 8, 2, 3, 5.00, 4.00), (1, 10, 8, 1, 9, 1.00, 1.00)")
    put("erp_dw.bi_mp_store_stock_warehouse_turnover_inc", "env='test', dt='2024-03-01'",
      mp ++ Map("channel_type" -> "2", "turnover_detail_type" -> "93", "change_stock_num" -> "-3", "change_stock_amount_in_tax" -> "-15"))
    BiMpStoreStockDaily.main(Array(job))
    assertEquals(Seq(
      "10|milk|12.00|-1.00|12.00|57.00|2024-03-01|3.00|15.00|-3.00|-15.00|2024-03-01",
      "11|null|0.00|0.00|0.00|0.00|2024-02-11|0.00|0.00|0.00|0.00|2024-03-01"),
      rows("select merchant_product_id, merchant_product_name, change_in_stock_num, change_out_stock_num, stock_num, stock_age, " +
        "latest_b2b_sale_date, b2b_sale_num, b2b_sale_amount_in_tax, b2b_actual_delivery_num, b2b_actual_delivery_amount_in_tax, data_dt " +
        "from erp_dr.bi_mp_store_stock_daily where env = 'test' and dt = '2024-03-01'"))
  }

  @Test def merchantCategoryStockCountsSkusPerFirstCategory(): Unit = {
    val cat = Map("merchant_id" -> "1", "company_id" -> "8", "product_first_category_id" -> "301", "merchant_code" -> "'M1'")
    put("erp_dr.bi_mp_store_stock_daily", "env='test', dt='2024-03-01'",
      cat ++ Map("merchant_product_id" -> "10", "product_id" -> "100", "stock_num" -> "12", "b2b_sale_num" -> "3"),
      cat ++ Map("merchant_product_id" -> "11", "product_id" -> "100", "stock_num" -> "0", "b2b_sale_num" -> "0"),
      cat ++ Map("merchant_product_id" -> "12", "product_id" -> "101", "stock_num" -> "1", "product_first_category_id" -> "302"))
    BiMerchantCategoryStockDaily.main(Array(job))
    assertEquals(Seq("1|301|M1|12.00|2|1|1|1|3.00|2024-03-01", "1|302|M1|1.00|1|1|0|0|null|2024-03-01"),
      rows("select merchant_id, first_category_id, merchant_code, stock_num, sku_num, spu_num, zero_stock_sku_num, b2b_sale_sku_num, " +
        "b2b_sale_num, data_dt from erp_dr.bi_merchant_category_stock_daily where env = 'test' and dt = '2024-03-01'"))
  }
}
