/*
 * Builds a daily batch-level stock snapshot by adding each day's stock changes to the previous
 * day's snapshot and writing the result as that day's partition. For each day, one query sums the
 * day's turnover rows per warehouse_stock_ref and company_id into a temp view. A second query
 * reads the prior day's partition of erp_dw.bi_inventory_batch_stock_inc into another temp view. A
 * full join of the two gives the new quantities, amounts and a stock-age figure. Days run in
 * ascending order, so each day can read the partition written for the day before it.
 */
package com.calvatro.horse.spark.erp.dw.stock

import java.util.Date

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BiInventoryBatchStockInc extends DataSetCalcTrait[Object] {

  /**
   * Target of the insert. Because inventoryBatchStockSql reads
   * erp_dw.bi_inventory_batch_stock_inc, each day's output becomes the next day's input whenever
   * this name resolves to that table.
   */
  val tableName = DataBaseNameConstants.ERP_DW + "." + TableNameContants.BI_INVENTORY_BATCH_STOCK_INC

  /**
   * One row per warehouse_stock_ref and company_id. collect_set(...)[0] takes one arbitrary value
   * per group for descriptive columns. Rows whose change and frozen quantities and amounts are all 0
   * are excluded before summing, since they add nothing to the result.
   */
  val stockSelectSql =
    """
      |select
      |t.warehouse_stock_ref,t.company_id,
      |collect_set(t.merchant_id)[0] as merchant_id,collect_set(t.merchant_product_id)[0] as merchant_product_id,nvl(collect_set(t.supplier_id)[0],0) as supplier_id,nvl(collect_set(t.contract_type)[0],0) as contract_type,nvl(collect_set(t.purchase_tax_rate)[0],0) as purchase_tax_rate,collect_set(root_merchant_id)[0] as root_merchant_id,collect_set(merchant_code)[0] as merchant_code,collect_set(merchant_name)[0] as merchant_name,collect_set(merchant_product_code)[0] as merchant_product_code,collect_set(merchant_product_barcode)[0] as merchant_product_barcode,collect_set(merchant_product_name)[0] as merchant_product_name,collect_set(merchant_product_standard)[0] as merchant_product_standard,collect_set(third_party_category)[0] as third_party_category,collect_set(product_id)[0] as product_id,collect_set(product_category_id)[0] as product_category_id,collect_set(product_category_code)[0] as product_category_code,collect_set(product_category_name)[0] as product_category_name,collect_set(product_first_category_id)[0] as product_first_category_id,collect_set(product_first_category_code)[0] as product_first_category_code,collect_set(product_first_category_name)[0] as product_first_category_name,collect_set(brand_id)[0] as brand_id,collect_set(brand_name)[0] as brand_name,collect_set(supplier_code)[0] as supplier_code,collect_set(supplier_name)[0] as supplier_name,collect_set(merchant_category_id)[0] as merchant_category_id,collect_set(merchant_category_code)[0] as merchant_category_code,collect_set(merchant_category_name)[0] as merchant_category_name,collect_set(t.warehouse_id)[0] as warehouse_id,collect_set(t.manufacture_date)[0] as manufacture_date,collect_set(t.inventory_batch_create_time)[0] as inventory_batch_create_time,
      |sum(t.change_stock_num) change_stock_num,sum(t.change_stock_amount_in_tax) change_stock_amount_in_tax, sum(t.change_stock_amount_no_tax) change_stock_amount_no_tax,
      |sum(t.frozen_stock_num) frozen_stock_num,sum(t.frozen_stock_amount_in_tax) frozen_stock_amount_in_tax, sum(t.frozen_stock_amount_no_tax) frozen_stock_amount_no_tax
      |from erp_dw.bi_mp_store_stock_warehouse_turnover_inc t
      |where (t.change_stock_amount_in_tax <> 0 or t.change_stock_amount_no_tax <> 0 or t.change_stock_num <> 0 or t.frozen_stock_num <> 0 or t.frozen_stock_amount_in_tax <> 0 or t.frozen_stock_amount_no_tax <> 0)
    """.stripMargin

  /**
   * Kept apart from stockSelectSql so the request's filter condition can be placed after the WHERE
   * clause and before the grouping.
   */
  val groupSql =
    """
      |group by t.warehouse_stock_ref, t.company_id
    """.stripMargin

  /**
    * 某天之前的所有批次的库存信息
    */
  val inventoryBatchStockSql =
    """
      |select
      |warehouse_stock_ref,company_id,
      |merchant_id, merchant_product_id, supplier_id, contract_type, purchase_tax_rate, root_merchant_id, merchant_code, merchant_name, merchant_product_code, merchant_product_barcode, merchant_product_name, merchant_product_standard, third_party_category, product_id, product_category_id, product_category_code, product_category_name, product_first_category_id, product_first_category_code, product_first_category_name, brand_id, brand_name, supplier_code, supplier_name, merchant_category_id, merchant_category_code, merchant_category_name, warehouse_id, manufacture_date, inventory_batch_create_time, stock_num, stock_amount_in_tax, stock_amount_no_tax, frozen_stock_num, frozen_stock_amount_in_tax, frozen_stock_amount_no_tax
      |from erp_dw.bi_inventory_batch_stock_inc
      |where env = '#env#' and dt = '#dt#' and (stock_num <> 0 OR frozen_stock_num <> 0)
    """.stripMargin

  /**
    * 当天商品批次库存总表 = 所有当天之前的库存 + 当天的库存变化
    */
  val biInventoryBatchStockIncSql =
    """
      |select COALESCE(t.warehouse_stock_ref, d.warehouse_stock_ref),COALESCE(t.company_id, d.company_id),
      |COALESCE(t.merchant_id, d.merchant_id),COALESCE(t.merchant_product_id, d.merchant_product_id),COALESCE(t.supplier_id, d.supplier_id),COALESCE(t.contract_type, d.contract_type),COALESCE(t.purchase_tax_rate, d.purchase_tax_rate),COALESCE(t.root_merchant_id,d.root_merchant_id),COALESCE(t.merchant_code,d.merchant_code),COALESCE(t.merchant_name,d.merchant_name),COALESCE(t.merchant_product_code,d.merchant_product_code),COALESCE(t.merchant_product_barcode,d.merchant_product_barcode),COALESCE(t.merchant_product_name,d.merchant_product_name),COALESCE(t.merchant_product_standard,d.merchant_product_standard),COALESCE(t.third_party_category,d.third_party_category),COALESCE(t.product_id,d.product_id),COALESCE(t.product_category_id,d.product_category_id),COALESCE(t.product_category_code,d.product_category_code),COALESCE(t.product_category_name,d.product_category_name),COALESCE(t.product_first_category_id,d.product_first_category_id),COALESCE(t.product_first_category_code,d.product_first_category_code),COALESCE(t.product_first_category_name,d.product_first_category_name),COALESCE(t.brand_id,d.brand_id),COALESCE(t.brand_name,d.brand_name),COALESCE(t.supplier_code,d.supplier_code),COALESCE(t.supplier_name,d.supplier_name),COALESCE(t.merchant_category_id,d.merchant_category_id),COALESCE(t.merchant_category_code,d.merchant_category_code),COALESCE(t.merchant_category_name,d.merchant_category_name),COALESCE(t.warehouse_id, d.warehouse_id),COALESCE(t.manufacture_date, d.manufacture_date),COALESCE(t.inventory_batch_create_time, d.inventory_batch_create_time),
      |nvl(t.change_stock_num, 0)+nvl(d.stock_num,0), nvl(t.change_stock_amount_in_tax,0) + nvl(d.stock_amount_in_tax,0), nvl(t.change_stock_amount_no_tax,0) + nvl(d.stock_amount_no_tax, 0),
      |nvl(t.frozen_stock_num, 0)+nvl(d.frozen_stock_num,0), nvl(t.frozen_stock_amount_in_tax,0) + nvl(d.frozen_stock_amount_in_tax,0), nvl(t.frozen_stock_amount_no_tax,0) + nvl(d.frozen_stock_amount_no_tax, 0),
      |nvl(IF(nvl(t.change_stock_num, 0)+nvl(d.stock_num,0)>0, (nvl(t.change_stock_num, 0)+nvl(d.stock_num,0)) * datediff('#dt#', COALESCE(t.inventory_batch_create_time, d.inventory_batch_create_time)),0),0)
      |from #stockDailyTempView# t
      |full join #inventoryBatchStockTempView# d on t.warehouse_stock_ref = d.warehouse_stock_ref and t.company_id = d.company_id
    """.stripMargin

  /**
    * 按天计算：当天的库存变化 + 前一天的批次库存，写入当天分区
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session serves every day in the range, and the temp views for all days are registered in
    // it.
    val spark = SparkSessionBuilder.build()

    // Days run strictly in order because day N's join reads the partition written for day N-1. If
    // the day before startDate was never built, the first day starts from the day's changes alone.
    DateUtil.dateRange(
      DateTime.parse(dataSetRequest.startDate),
      DateTime.parse(dataSetRequest.endDate),
      Period.days(1))
      .foreach(day => {
        // dt is the partition being written and the reference date for the stock-age calculation.
        val dt = DateUtil.getDateDayString(day)
        // A copy of the request narrowed to this single day. It supplies the turnover filter and
        // the env and dt of the partition being written.
        val newDataSetRequest = new DataSetRequest()
        newDataSetRequest.setEnv(dataSetRequest.env)
        newDataSetRequest.setStartDate(dt)
        newDataSetRequest.setEndDate(dt)
        // The text is assembled as select plus the non-zero filter, then SQLUtil.and, then the
        // request condition on alias t, then the group-by clause.
        val stockCalcSql = stockSelectSql.replaceAll("#dt#", dt) + " " + SQLUtil.and + newDataSetRequest.getSQLCondition("t") + " " + groupSql
        val stockDailyTempView = "stock_daily" + System.currentTimeMillis()
        spark.sql(stockCalcSql).createOrReplaceTempView(stockDailyTempView)
        // The previous day's date, e.g. the day before 2 is 1. Its partition holds the running
        // totals that this day's changes are added to.
        val yesterdayDt = DateUtil.getDaysBefore(new Date(day.getMillis), 1)
        // Batches whose stock_num and frozen_stock_num are both 0 are not read. A fully depleted
        // and unfrozen batch therefore drops out of later snapshots unless it changes again.
        val inventoryBatchStockCalcSql = inventoryBatchStockSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", yesterdayDt)
        val inventoryBatchStockTempView = "inventory_batch_stock" + System.currentTimeMillis()
        spark.sql(inventoryBatchStockCalcSql).createOrReplaceTempView(inventoryBatchStockTempView)
        // The join has three placeholders: the two view names and #dt#, which datediff uses. For a
        // batch with 10 in stock yesterday, a change of -3 today and a creation time 5 days before
        // dt, the stock is 7 and the last column is 7 * 5 = 35. A total of 0 or less gives 0, and
        // a null datediff also falls back to 0.
        val resultSql = biInventoryBatchStockIncSql.replaceAll("#stockDailyTempView#", stockDailyTempView)
          .replaceAll("#inventoryBatchStockTempView#", inventoryBatchStockTempView).replaceAll("#dt#", dt)

        // The joined rows go into this day's dt partition for the request's env. They must land
        // before the next iteration reads this partition back as its previous day.
        SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql, newDataSetRequest.env, dt, spark)

        // Both temp views are removed at the end of each day so they do not pile up in the shared
        // session over a long range.
        SQLUtil.dropTempTable(spark, Seq(stockDailyTempView, inventoryBatchStockTempView): _*)
      })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    // Arguments are turned into a request whose env, startDate and endDate drive the whole loop in
    // calcAndSave.
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
