/*
 * Builds a turnover detail table one day at a time. For each day in the request's range, it fills
 * the env placeholders of a fixed Spark SQL query and appends that day's request condition on
 * alias t. It then writes the result through SQLUtil's atomic directory insert for that env and
 * dt. The query enriches each turnover row with merchant, product, category, brand and supplier
 * attributes. It also derives signed stock quantity, amount and frozen-stock columns from
 * turnover_type and turnover_detail_type. One Spark session is built once and reused for every
 * day.
 */
package com.calvatro.horse.spark.erp.dr

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BiMpStoreStockWarehouseTurnoverInc extends DataSetCalcTrait[Object] {

  val tableName = DataBaseNameConstants.ERP_DW + "." + TableNameContants.BI_MP_STORE_STOCK_WAREHOUSE_TURNOVER_INC
  /**
   * Each row gets signed deltas. Detail types 5, 6 and 51 flip the default sign. Types 52, 55, 97
   * and 98 leave change_stock_num at 0, and only 97 and 98 fill the frozen columns. Example:
   * turnover_type 1, stock_change_standard 10 and price 2.5 give +10 and +25 by default, but -10
   * and -25 for type 5. Type 52 with overflow 30, offset 10 and tax rate 0.2 gives 20 with tax and
   * 20 / 1.2 ≈ 16.67 without tax; a null rate counts as 0.
   */
  val selectSql = """
      |select t.id, t.merchant_product_id, t.root_merchant_id, t.supplier_id, t.merchant_id, t.store_stock_ref, t.warehouse_stock_ref, t.adjust_sheet_ref, t.ref_type, t.ref_obj,t.inventory_batch,t.turnover_type, t.turnover_detail_type, t.mp_bar_code_ref, t.stock_change_standard, t.stock_change,  t.stock_measure, t.purchase_price_with_tax, t.purchase_tax_rate, t.purchase_price_without_tax, t.init_cost, t.overflow_amount,  t.discount_price, t.sales_price, t.offset_amount, t.trade_time,t.create_time, t.source, t.company_id, t.ref_code, t.receipt_source, t.goods_quantity_left,  t.contract_type, t.first_category_id, t.category_id, t.overflow_amount_without_tax, t.offset_amount_without_tax, t.call_batch_id, t.warehouse_id, t.manufacture_date, t.inventory_batch_create_time, t.inventory_supplier_id, t.channel_type,
      |m.merchant_code,m.name,
      |mp.code, mp.barcode, mp.chinese_name, mp.standard, mp.third_party_category,
      |mp.product_id,
      |p.category_tree_node_id, c.category_code, c.name,
      |c.first_category_id, fc.category_code, fc.name,
      |p.brand_id, b.name,
      |si.supplier_code, si.supplier_name,
      |mp.merchant_category_id,mc.category_code, mc.name,
      |case
      |when t.turnover_detail_type IN (5, 6, 51) then IF(t.turnover_type=1,-1*t.stock_change_standard,t.stock_change_standard)
      |when t.turnover_detail_type IN (52, 55, 97, 98) then 0
      |else IF(t.turnover_type=1,t.stock_change_standard,-1*t.stock_change_standard)
      |end as change_stock_num,
      |case
      |when t.turnover_detail_type IN (5, 6, 51) then IF(t.turnover_type=1,-1*t.stock_change_standard*t.purchase_price_with_tax,t.stock_change_standard*t.purchase_price_with_tax)
      |when t.turnover_detail_type IN (52) then IF(t.turnover_type=1,t.overflow_amount-t.offset_amount,t.offset_amount-t.overflow_amount)
      |when t.turnover_detail_type IN (55) then IF(t.turnover_type=1,t.overflow_amount,-t.overflow_amount)
      |when t.turnover_detail_type IN (97, 98) then 0
      |else IF(t.turnover_type=1,t.stock_change_standard*t.purchase_price_with_tax,-1*t.stock_change_standard*t.purchase_price_with_tax)
      |end as change_stock_amount_in_tax,
      |case
      |when t.turnover_detail_type IN (5, 6, 51) then IF(t.turnover_type=1,-1*t.stock_change_standard*t.purchase_price_without_tax,t.stock_change_standard*t.purchase_price_without_tax)
      |when t.turnover_detail_type IN (52) then IF(t.turnover_type=1,t.overflow_amount-t.offset_amount,t.offset_amount-t.overflow_amount) / (1 + nvl(t.purchase_tax_rate, 0))
      |when t.turnover_detail_type IN (55) then IF(t.turnover_type=1,t.overflow_amount,-t.overflow_amount) / (1 + nvl(t.purchase_tax_rate, 0))
      |when t.turnover_detail_type IN (97, 98) then 0
      |else IF(t.turnover_type=1,t.stock_change_standard*t.purchase_price_without_tax,-1*t.stock_change_standard*t.purchase_price_without_tax)
      |end as change_stock_amount_no_tax,
      |case
      |when t.turnover_detail_type IN (97, 98) then IF(t.turnover_type=1,t.stock_change_standard,-1*t.stock_change_standard)
      |else 0
      |end as frozen_stock_num,
      |case
      |when t.turnover_detail_type IN (97, 98) then IF(t.turnover_type=1,t.stock_change_standard*t.purchase_price_with_tax,-1*t.stock_change_standard*t.purchase_price_with_tax)
      |else 0
      |end as frozen_stock_amount_in_tax,
      |case
      |when t.turnover_detail_type IN (97, 98) then IF(t.turnover_type=1,t.stock_change_standard*t.purchase_price_without_tax,-1*t.stock_change_standard*t.purchase_price_without_tax)
      |else 0
      |end as frozen_stock_amount_no_tax
      |from erp_ds.mp_store_stock_warehouse_turnover_inc t
      |join erp_ds.merchant m on t.merchant_id = m.id and t.company_id = m.company_id and m.env = '#env#'
      |join erp_ds.merchant_product mp on t.merchant_product_id = mp.id and t.company_id = mp.company_id and mp.env='#env#'
      |left join erp_ds.product p on mp.product_id = p.id and p.company_id = mp.company_id and p.env = '#env#'
      |left join erp_ds.category c on p.category_tree_node_id = c.id and p.company_id = c.company_id and c.env = '#env#'
      |left join erp_ds.category fc on c.first_category_id = fc.id and c.company_id = fc.company_id and fc.env = '#env#'
      |left join erp_ds.brand b on p.brand_id = b.id and p.company_id = b.company_id and b.env = '#env#'
      |left join erp_ds.supplier_info si on t.supplier_id = si.id and t.company_id = si.company_id and si.env = '#env#'
      |left join erp_ds.category mc on mp.merchant_category_id = mc.id and mp.company_id = mc.company_id and mc.env = '#env#'
      |where
    """.stripMargin

  /**
   * Days run one after another, each as a separate atomic write. If a later day throws, earlier
   * days are already written.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // The per-day request keeps the caller's env and sets start and end both to dt. Its
      // condition, not the whole range's, is what gets appended below.
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // The text ends in a bare where, so the appended condition is required for valid SQL.
      // String.replaceAll treats $ and backslash in the env value as replacement syntax. The inner
      // joins on merchant and merchant_product drop turnover rows with no same-company, same-env
      // match. Left-joined lookups just yield null columns.
      val calcSql = selectSql.replaceAll("#dt#", dt).replaceAll("#env#", newDataSetRequest.env) + " " + newDataSetRequest.getSQLCondition("t")
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, calcSql, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * Entry point: EnvUtil.convert turns the arguments into the request whose env and date range
   * drive calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
