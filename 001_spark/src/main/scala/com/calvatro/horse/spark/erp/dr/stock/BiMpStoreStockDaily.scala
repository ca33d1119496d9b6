/*
 * Builds a per-store, per-product stock snapshot one day at a time, keyed by merchant_id,
 * merchant_product_id and company_id, and writes it to the table named by tableName. For each day,
 * calcAndSave fills SQL templates by plain string substitution and registers each result as a temp
 * view whose name ends in a timestamp. It then chains the views: the day's summed changes are
 * full-joined onto the previous day's snapshot, that result is full-joined onto batch-level stock,
 * and the final step left-joins the day's B2B sales and actual deliveries. Each temp view is
 * dropped once no later template names it.
 */
package com.calvatro.horse.spark.erp.dr.stock

import java.util.Date

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.joda.time.{DateTime, Period}

/**
  * 账簿库存
  */
object BiMpStoreStockDaily extends DataSetCalcTrait[Object]
{
  /**
   * Target of the insert in calcAndSave, formed as database.table from the two constants.
   */
  val tableName = DataBaseNameConstants.ERP_DR  + "." + TableNameContants.BI_MP_STORE_STOCK_DAILY

  /**
   * Sums the day's in and out stock changes from erp_dr.bi_supplier_mp_store_stock_daily aliased
   * t, split into overall, erp, b2b, b2c and opluso columns, plus frozen stock. Descriptive
   * columns use first(), so when a key has several source rows only one row's attributes survive.
   * The text ends with a bare where: calcAndSave appends the per-day request's condition on alias
   * t and then groupSql, so that condition must be a non-empty predicate or the statement will not
   * parse.
   */
  val selectSql =
    """
      |select merchant_id, merchant_product_id, company_id,
      |first(root_merchant_id) root_merchant_id,first(merchant_code) merchant_code,first(merchant_name) merchant_name,first(merchant_product_code) merchant_product_code,first(merchant_product_barcode) merchant_product_barcode,first(merchant_product_name) merchant_product_name,first(merchant_product_standard) merchant_product_standard,first(third_party_category) third_party_category,first(product_id) product_id,first(product_category_id) product_category_id,first(product_category_code) product_category_code,first(product_category_name) product_category_name,first(product_first_category_id) product_first_category_id,first(product_first_category_code) product_first_category_code,first(product_first_category_name) product_first_category_name,first(brand_id) brand_id,first(brand_name) brand_name,first(merchant_category_id) merchant_category_id,first(merchant_category_code) merchant_category_code,first(merchant_category_name) merchant_category_name,
      |sum(change_in_stock_num) change_in_stock_num,sum(change_in_stock_amount_in_tax) change_in_stock_amount_in_tax,sum(change_in_stock_amount_no_tax) change_in_stock_amount_no_tax,sum(change_out_stock_num) change_out_stock_num,sum(change_out_stock_amount_in_tax) change_out_stock_amount_in_tax,sum(change_out_stock_amount_no_tax) change_out_stock_amount_no_tax,sum(erp_change_in_stock_num) erp_change_in_stock_num,sum(erp_change_in_stock_amount_in_tax) erp_change_in_stock_amount_in_tax,sum(erp_change_in_stock_amount_no_tax) erp_change_in_stock_amount_no_tax,sum(erp_change_out_stock_num) erp_change_out_stock_num,sum(erp_change_out_stock_amount_in_tax) erp_change_out_stock_amount_in_tax,sum(erp_change_out_stock_amount_no_tax) erp_change_out_stock_amount_no_tax,sum(b2b_change_in_stock_num) b2b_change_in_stock_num,sum(b2b_change_in_stock_amount_in_tax) b2b_change_in_stock_amount_in_tax,sum(b2b_change_in_stock_amount_no_tax) b2b_change_in_stock_amount_no_tax,sum(b2b_change_out_stock_num) b2b_change_out_stock_num,sum(b2b_change_out_stock_amount_in_tax) b2b_change_out_stock_amount_in_tax,sum(b2b_change_out_stock_amount_no_tax) b2b_change_out_stock_amount_no_tax,sum(b2c_change_in_stock_num) b2c_change_in_stock_num,sum(b2c_change_in_stock_amount_in_tax) b2c_change_in_stock_amount_in_tax,sum(b2c_change_in_stock_amount_no_tax) b2c_change_in_stock_amount_no_tax,sum(b2c_change_out_stock_num) b2c_change_out_stock_num,sum(b2c_change_out_stock_amount_in_tax) b2c_change_out_stock_amount_in_tax,sum(b2c_change_out_stock_amount_no_tax) b2c_change_out_stock_amount_no_tax,sum(opluso_change_in_stock_num) opluso_change_in_stock_num,sum(opluso_change_in_stock_amount_in_tax) opluso_change_in_stock_amount_in_tax,sum(opluso_change_in_stock_amount_no_tax) opluso_change_in_stock_amount_no_tax,sum(opluso_change_out_stock_num) opluso_change_out_stock_num,sum(opluso_change_out_stock_amount_in_tax) opluso_change_out_stock_amount_in_tax,sum(opluso_change_out_stock_amount_no_tax) opluso_change_out_stock_amount_no_tax,
      |sum(frozen_stock_num) frozen_stock_num, sum(frozen_stock_amount_in_tax) frozen_stock_amount_in_tax, sum(frozen_stock_amount_no_tax) frozen_stock_amount_no_tax
      |from erp_dr.bi_supplier_mp_store_stock_daily t
      |where
    """.stripMargin

  /**
   * Appended after the condition; it groups by the same three-column key that every join in this
   * object matches on.
   */
  val groupSql =
    """
      |group by merchant_id, merchant_product_id, company_id
    """.stripMargin

  /**
   * Reads stored snapshot rows of erp_dr.bi_mp_store_stock_daily for one env and dt, with #dt#
   * filled with the previous day. Downstream, only the descriptive columns and
   * latest_b2b_sale_date are used from it. If the previous day has no rows, the merge keeps only
   * today's change keys, and latest_b2b_sale_date starts as null for them.
   */
  val selectMpStockSql =
    """
      |select merchant_id, merchant_product_id,company_id,
      |root_merchant_id, merchant_code, merchant_name, merchant_product_code, merchant_product_barcode, merchant_product_name, merchant_product_standard, third_party_category, product_id, product_category_id, product_category_code, product_category_name, product_first_category_id, product_first_category_code, product_first_category_name, brand_id, brand_name, merchant_category_id, merchant_category_code, merchant_category_name,
      |change_in_stock_num, change_in_stock_amount_in_tax, change_in_stock_amount_no_tax, change_out_stock_num, change_out_stock_amount_in_tax, change_out_stock_amount_no_tax, erp_change_in_stock_num, erp_change_in_stock_amount_in_tax, erp_change_in_stock_amount_no_tax, erp_change_out_stock_num, erp_change_out_stock_amount_in_tax, erp_change_out_stock_amount_no_tax, b2b_change_in_stock_num, b2b_change_in_stock_amount_in_tax, b2b_change_in_stock_amount_no_tax, b2b_change_out_stock_num, b2b_change_out_stock_amount_in_tax, b2b_change_out_stock_amount_no_tax, b2c_change_in_stock_num, b2c_change_in_stock_amount_in_tax, b2c_change_in_stock_amount_no_tax, b2c_change_out_stock_num, b2c_change_out_stock_amount_in_tax, b2c_change_out_stock_amount_no_tax, opluso_change_in_stock_num, opluso_change_in_stock_amount_in_tax, opluso_change_in_stock_amount_no_tax, opluso_change_out_stock_num, opluso_change_out_stock_amount_in_tax, opluso_change_out_stock_amount_no_tax,
      |frozen_stock_num, frozen_stock_amount_in_tax, frozen_stock_amount_no_tax, stock_num, stock_amount_in_tax, stock_amount_no_tax, stock_age,
      |latest_b2b_sale_date, b2b_sale_num, b2b_sale_amount_in_tax, b2b_sale_amount_no_tax
      |from erp_dr.bi_mp_store_stock_daily
      |where env = '#env#' and dt = '#dt#'
    """.stripMargin

  /**
   * Totals batch-level stock per key for one env and dt from erp_dw.bi_inventory_batch_stock_inc.
   * The day's stock_num, stock amounts, frozen stock and stock_age all come from here, not from
   * yesterday's stock plus changes. stock_age is summed across batches, so a key with batches aged
   * 3 and 5 gets 8.
   */
  val inventoryBatchStockSql =
    """
      |select
      |merchant_id,merchant_product_id,company_id,
      |first(root_merchant_id) root_merchant_id,first(merchant_code) merchant_code,first(merchant_name) merchant_name,first(merchant_product_code) merchant_product_code,first(merchant_product_barcode) merchant_product_barcode,first(merchant_product_name) merchant_product_name,first(merchant_product_standard) merchant_product_standard,first(third_party_category) third_party_category,first(product_id) product_id,first(product_category_id) product_category_id,first(product_category_code) product_category_code,first(product_category_name) product_category_name,first(product_first_category_id) product_first_category_id,first(product_first_category_code) product_first_category_code,first(product_first_category_name) product_first_category_name,first(brand_id) brand_id,first(brand_name) brand_name,first(merchant_category_id) merchant_category_id,first(merchant_category_code) merchant_category_code,first(merchant_category_name) merchant_category_name,
      |sum(stock_num) stock_num, sum(stock_amount_in_tax) stock_amount_in_tax, sum(stock_amount_no_tax) stock_amount_no_tax,
      |sum(frozen_stock_num) frozen_stock_num, sum(frozen_stock_amount_in_tax) frozen_stock_amount_in_tax, sum(frozen_stock_amount_no_tax) frozen_stock_amount_no_tax,
      |sum(stock_age) stock_age
      |from erp_dw.bi_inventory_batch_stock_inc
      |where env = '#env#' and dt = '#dt#'
      |group by merchant_id, merchant_product_id, company_id
    """.stripMargin

  // 昨日数据与当日变动合并，当日变动为空时取 0
  val mpStoreStockChangeSql =
    """
      |select
      |COALESCE(d.merchant_id, t.merchant_id) merchant_id, COALESCE(d.merchant_product_id, t.merchant_product_id) merchant_product_id, COALESCE(d.company_id, t.company_id) company_id,
      |COALESCE(t.root_merchant_id,d.root_merchant_id) root_merchant_id,COALESCE(t.merchant_code,d.merchant_code) merchant_code,COALESCE(t.merchant_name,d.merchant_name) merchant_name,COALESCE(t.merchant_product_code,d.merchant_product_code) merchant_product_code,COALESCE(t.merchant_product_barcode,d.merchant_product_barcode) merchant_product_barcode,COALESCE(t.merchant_product_name,d.merchant_product_name) merchant_product_name,COALESCE(t.merchant_product_standard,d.merchant_product_standard) merchant_product_standard,COALESCE(t.third_party_category,d.third_party_category) third_party_category,COALESCE(t.product_id,d.product_id) product_id,COALESCE(t.product_category_id,d.product_category_id) product_category_id,COALESCE(t.product_category_code,d.product_category_code) product_category_code,COALESCE(t.product_category_name,d.product_category_name) product_category_name,COALESCE(t.product_first_category_id,d.product_first_category_id) product_first_category_id,COALESCE(t.product_first_category_code,d.product_first_category_code) product_first_category_code,COALESCE(t.product_first_category_name,d.product_first_category_name) product_first_category_name,COALESCE(t.brand_id,d.brand_id) brand_id,COALESCE(t.brand_name,d.brand_name) brand_name,COALESCE(t.merchant_category_id,d.merchant_category_id) merchant_category_id,COALESCE(t.merchant_category_code,d.merchant_category_code) merchant_category_code,COALESCE(t.merchant_category_name,d.merchant_category_name) merchant_category_name,
      |nvl(d.change_in_stock_num, 0) change_in_stock_num,nvl(d.change_in_stock_amount_in_tax, 0) change_in_stock_amount_in_tax,nvl(d.change_in_stock_amount_no_tax, 0) change_in_stock_amount_no_tax,nvl(d.change_out_stock_num, 0) change_out_stock_num,nvl(d.change_out_stock_amount_in_tax,0) change_out_stock_amount_in_tax,nvl(d.change_out_stock_amount_no_tax,0) change_out_stock_amount_no_tax,nvl(d.erp_change_in_stock_num,0) erp_change_in_stock_num,nvl(d.erp_change_in_stock_amount_in_tax,0) erp_change_in_stock_amount_in_tax,nvl(d.erp_change_in_stock_amount_no_tax,0) erp_change_in_stock_amount_no_tax,nvl(d.erp_change_out_stock_num,0) erp_change_out_stock_num,nvl(d.erp_change_out_stock_amount_in_tax,0) erp_change_out_stock_amount_in_tax,nvl(d.erp_change_out_stock_amount_no_tax,0) erp_change_out_stock_amount_no_tax,nvl(d.b2b_change_in_stock_num,0) b2b_change_in_stock_num,nvl(d.b2b_change_in_stock_amount_in_tax,0) b2b_change_in_stock_amount_in_tax,nvl(d.b2b_change_in_stock_amount_no_tax,0) b2b_change_in_stock_amount_no_tax,nvl(d.b2b_change_out_stock_num,0) b2b_change_out_stock_num,nvl(d.b2b_change_out_stock_amount_in_tax,0) b2b_change_out_stock_amount_in_tax,nvl(d.b2b_change_out_stock_amount_no_tax,0) b2b_change_out_stock_amount_no_tax,nvl(d.b2c_change_in_stock_num,0) b2c_change_in_stock_num,nvl(d.b2c_change_in_stock_amount_in_tax,0) b2c_change_in_stock_amount_in_tax,nvl(d.b2c_change_in_stock_amount_no_tax,0) b2c_change_in_stock_amount_no_tax,nvl(d.b2c_change_out_stock_num,0) b2c_change_out_stock_num,nvl(d.b2c_change_out_stock_amount_in_tax,0) b2c_change_out_stock_amount_in_tax,nvl(d.b2c_change_out_stock_amount_no_tax,0) b2c_change_out_stock_amount_no_tax,nvl(d.opluso_change_in_stock_num,0) opluso_change_in_stock_num,nvl(d.opluso_change_in_stock_amount_in_tax,0) opluso_change_in_stock_amount_in_tax,nvl(d.opluso_change_in_stock_amount_no_tax,0) opluso_change_in_stock_amount_no_tax,nvl(d.opluso_change_out_stock_num,0) opluso_change_out_stock_num,nvl(d.opluso_change_out_stock_amount_in_tax,0) opluso_change_out_stock_amount_in_tax,nvl(d.opluso_change_out_stock_amount_no_tax,0) opluso_change_out_stock_amount_no_tax,
      |t.latest_b2b_sale_date
      |from #yesterdayMpStockTempView# t
      |full join #mpStockDailyTempView# d on t.merchant_id = d.merchant_id and t.merchant_product_id = d.merchant_product_id and t.company_id = d.company_id
    """.stripMargin

  /**
   * Full-joins the merged change view t with the batch stock view d. Keys prefer d and descriptive
   * columns prefer t. Change columns come from t, while stock, frozen stock and stock_age come
   * from d, each defaulted to 0 when that side has no row. For example, a key with batch stock_num
   * 10 but no change or yesterday row gets all change columns 0, stock_num 10, descriptive values
   * from d's first() picks, and a null latest_b2b_sale_date.
   */
  val mpStoreStockDailySql =
    """
      |select
      |COALESCE(d.merchant_id, t.merchant_id) merchant_id, COALESCE(d.merchant_product_id, t.merchant_product_id) merchant_product_id, COALESCE(d.company_id, t.company_id) company_id,
      |COALESCE(t.root_merchant_id,d.root_merchant_id) root_merchant_id,COALESCE(t.merchant_code,d.merchant_code) merchant_code,COALESCE(t.merchant_name,d.merchant_name) merchant_name,COALESCE(t.merchant_product_code,d.merchant_product_code) merchant_product_code,COALESCE(t.merchant_product_barcode,d.merchant_product_barcode) merchant_product_barcode,COALESCE(t.merchant_product_name,d.merchant_product_name) merchant_product_name,COALESCE(t.merchant_product_standard,d.merchant_product_standard) merchant_product_standard,COALESCE(t.third_party_category,d.third_party_category) third_party_category,COALESCE(t.product_id,d.product_id) product_id,COALESCE(t.product_category_id,d.product_category_id) product_category_id,COALESCE(t.product_category_code,d.product_category_code) product_category_code,COALESCE(t.product_category_name,d.product_category_name) product_category_name,COALESCE(t.product_first_category_id,d.product_first_category_id) product_first_category_id,COALESCE(t.product_first_category_code,d.product_first_category_code) product_first_category_code,COALESCE(t.product_first_category_name,d.product_first_category_name) product_first_category_name,COALESCE(t.brand_id,d.brand_id) brand_id,COALESCE(t.brand_name,d.brand_name) brand_name,COALESCE(t.merchant_category_id,d.merchant_category_id) merchant_category_id,COALESCE(t.merchant_category_code,d.merchant_category_code) merchant_category_code,COALESCE(t.merchant_category_name,d.merchant_category_name) merchant_category_name,
      |nvl(t.change_in_stock_num, 0) change_in_stock_num,nvl(t.change_in_stock_amount_in_tax, 0) change_in_stock_amount_in_tax,nvl(t.change_in_stock_amount_no_tax, 0) change_in_stock_amount_no_tax,nvl(t.change_out_stock_num, 0) change_out_stock_num,nvl(t.change_out_stock_amount_in_tax,0) change_out_stock_amount_in_tax,nvl(t.change_out_stock_amount_no_tax,0) change_out_stock_amount_no_tax,nvl(t.erp_change_in_stock_num,0) erp_change_in_stock_num,nvl(t.erp_change_in_stock_amount_in_tax,0) erp_change_in_stock_amount_in_tax,nvl(t.erp_change_in_stock_amount_no_tax,0) erp_change_in_stock_amount_no_tax,nvl(t.erp_change_out_stock_num,0) erp_change_out_stock_num,nvl(t.erp_change_out_stock_amount_in_tax,0) erp_change_out_stock_amount_in_tax,nvl(t.erp_change_out_stock_amount_no_tax,0) erp_change_out_stock_amount_no_tax,nvl(t.b2b_change_in_stock_num,0) b2b_change_in_stock_num,nvl(t.b2b_change_in_stock_amount_in_tax,0) b2b_change_in_stock_amount_in_tax,nvl(t.b2b_change_in_stock_amount_no_tax,0) b2b_change_in_stock_amount_no_tax,nvl(t.b2b_change_out_stock_num,0) b2b_change_out_stock_num,nvl(t.b2b_change_out_stock_amount_in_tax,0) b2b_change_out_stock_amount_in_tax,nvl(t.b2b_change_out_stock_amount_no_tax,0) b2b_change_out_stock_amount_no_tax,nvl(t.b2c_change_in_stock_num,0) b2c_change_in_stock_num,nvl(t.b2c_change_in_stock_amount_in_tax,0) b2c_change_in_stock_amount_in_tax,nvl(t.b2c_change_in_stock_amount_no_tax,0) b2c_change_in_stock_amount_no_tax,nvl(t.b2c_change_out_stock_num,0) b2c_change_out_stock_num,nvl(t.b2c_change_out_stock_amount_in_tax,0) b2c_change_out_stock_amount_in_tax,nvl(t.b2c_change_out_stock_amount_no_tax,0) b2c_change_out_stock_amount_no_tax,nvl(t.opluso_change_in_stock_num,0) opluso_change_in_stock_num,nvl(t.opluso_change_in_stock_amount_in_tax,0) opluso_change_in_stock_amount_in_tax,nvl(t.opluso_change_in_stock_amount_no_tax,0) opluso_change_in_stock_amount_no_tax,nvl(t.opluso_change_out_stock_num,0) opluso_change_out_stock_num,nvl(t.opluso_change_out_stock_amount_in_tax,0) opluso_change_out_stock_amount_in_tax,nvl(t.opluso_change_out_stock_amount_no_tax,0) opluso_change_out_stock_amount_no_tax,
      |nvl(d.stock_num, 0) stock_num,nvl(d.stock_amount_in_tax, 0) stock_amount_in_tax,nvl(d.stock_amount_no_tax, 0) stock_amount_no_tax,
      |nvl(d.frozen_stock_num, 0) frozen_stock_num, nvl(d.frozen_stock_amount_in_tax, 0) frozen_stock_amount_in_tax, nvl(d.frozen_stock_amount_no_tax, 0) frozen_stock_amount_no_tax,
      |nvl(d.stock_age, 0) stock_age,t.latest_b2b_sale_date
      |from #mpStoreChangeStockTempView# t
      |full join #inventoryBatchStockTempView# d on t.merchant_id = d.merchant_id and t.merchant_product_id = d.merchant_product_id and t.company_id = d.company_id
    """.stripMargin

  /**
   * Sums the day's B2B wholesale sales from erp_ds.wholesale_product_inc rows with source_type 2,
   * grouped with sale_org_id renamed merchant_id so it can join on the common key. Amounts are
   * sale_count times unit price, summed: rows of 2 at 10 and 3 at 12 give 2*10 + 3*12 = 56.
   * latest_b2b_sale_date is the literal dt, so every key here is stamped with this day.
   */
  val b2bSaleAmountSql =
    """
      |select
      |t.sale_org_id as merchant_id, t.merchant_product_id, t.company_id,
      |'#dt#' latest_b2b_sale_date,
      |sum(t.sale_count) b2b_sale_num,
      |sum(t.sale_count*t.sale_price_include_tax) b2b_sale_amount_in_tax, sum(t.sale_count*t.sale_price_not_include_tax) b2b_sale_amount_no_tax
      |from erp_ds.wholesale_product_inc t
      |where t.source_type = 2 and t.env='#env#' and t.dt='#dt#'
      |group by t.sale_org_id, t.merchant_product_id, t.company_id
    """.stripMargin

  /**
   * Sums the day's actual B2B deliveries per key from
   * erp_dw.bi_mp_store_stock_warehouse_turnover_inc, counting only rows with channel_type 2 and
   * turnover_detail_type 93.
   */
  val b2bActualDeliveryAmountSql =
    """
      |select
      |t.merchant_id, t.merchant_product_id, t.company_id,
      |sum(t.change_stock_num) b2b_actual_delivery_num, sum(t.change_stock_amount_in_tax) b2b_actual_delivery_amount_in_tax, sum(t.change_stock_amount_no_tax) b2b_actual_delivery_amount_no_tax
      |from erp_dw.bi_mp_store_stock_warehouse_turnover_inc t
      |where t.env='#env#' and t.dt='#dt#' and t.channel_type=2 and t.turnover_detail_type=93
      |group by t.merchant_id, t.merchant_product_id, t.company_id
    """.stripMargin

  /**
   * Final projection: the total-stock view t left-joined with the day's sales d and deliveries v.
   * Only keys present in t are written, so sale or delivery keys absent from t are dropped.
   * latest_b2b_sale_date becomes dt when d has a row and otherwise keeps t's carried-over value.
   * Missing sale and delivery figures become 0, and data_dt is stamped with dt.
   */
  val biMpStoreStockDailySql =
    """
      |select
      |COALESCE(d.merchant_id, t.merchant_id) merchant_id, COALESCE(d.merchant_product_id, t.merchant_product_id) merchant_product_id, COALESCE(d.company_id, t.company_id) company_id,
      |t.root_merchant_id,t.merchant_code,t.merchant_name,t.merchant_product_code,t.merchant_product_barcode,t.merchant_product_name,t.merchant_product_standard,t.third_party_category,t.product_id,t.product_category_id,t.product_category_code,t.product_category_name,t.product_first_category_id,t.product_first_category_code,t.product_first_category_name,t.brand_id,t.brand_name,t.merchant_category_id,t.merchant_category_code,t.merchant_category_name,
      |t.change_in_stock_num,t.change_in_stock_amount_in_tax,t.change_in_stock_amount_no_tax,t.change_out_stock_num,t.change_out_stock_amount_in_tax,t.change_out_stock_amount_no_tax,t.erp_change_in_stock_num,t.erp_change_in_stock_amount_in_tax,t.erp_change_in_stock_amount_no_tax,t.erp_change_out_stock_num,t.erp_change_out_stock_amount_in_tax,t.erp_change_out_stock_amount_no_tax,t.b2b_change_in_stock_num,t.b2b_change_in_stock_amount_in_tax,t.b2b_change_in_stock_amount_no_tax,t.b2b_change_out_stock_num,t.b2b_change_out_stock_amount_in_tax,t.b2b_change_out_stock_amount_no_tax,t.b2c_change_in_stock_num,t.b2c_change_in_stock_amount_in_tax,t.b2c_change_in_stock_amount_no_tax,t.b2c_change_out_stock_num,t.b2c_change_out_stock_amount_in_tax,t.b2c_change_out_stock_amount_no_tax,t.opluso_change_in_stock_num,t.opluso_change_in_stock_amount_in_tax,t.opluso_change_in_stock_amount_no_tax,t.opluso_change_out_stock_num,t.opluso_change_out_stock_amount_in_tax,t.opluso_change_out_stock_amount_no_tax,
      |t.stock_num,t.stock_amount_in_tax, t.stock_amount_no_tax,
      |t.frozen_stock_num,t.frozen_stock_amount_in_tax,t.frozen_stock_amount_no_tax, t.stock_age,
      |nvl(d.latest_b2b_sale_date, t.latest_b2b_sale_date) latest_b2b_sale_date, nvl(d.b2b_sale_num,0), nvl(d.b2b_sale_amount_in_tax,0), nvl(d.b2b_sale_amount_no_tax,0),
      |nvl(v.b2b_actual_delivery_num,0) b2b_actual_delivery_num, nvl(v.b2b_actual_delivery_amount_in_tax,0) b2b_actual_delivery_amount_in_tax, nvl(v.b2b_actual_delivery_amount_no_tax,0) b2b_actual_delivery_amount_no_tax,
      |'#dt#' as data_dt
      |from #mpStoreStockTempView# t
      |left join #b2bSaleAmountTempView# d on t.merchant_id = d.merchant_id and t.merchant_product_id = d.merchant_product_id and t.company_id = d.company_id
      |left join #b2bActualDeliveryAmountTempView# v on t.merchant_id = v.merchant_id and t.merchant_product_id = v.merchant_product_id and t.company_id = v.company_id
    """.stripMargin

  /**
   * Runs the whole chain once for each day that DateUtil.dateRange yields between startDate and
   * endDate, finishing one day's insert before the next starts. Each iteration builds its own temp
   * views and drops them before the next, so days share no Spark state beyond the session.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // Obtained from the project's builder; it is marked implicit, but every call below passes
    // spark explicitly.
    implicit val spark = SparkSessionBuilder.build()
    // Both request dates go through Joda's DateTime.parse, so they must be in a form it accepts;
    // the range steps by one day.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      // dt fills the #dt# placeholders of the per-day templates and is passed with env to the
      // insert.
      val dt = DateUtil.getDateDayString(day)
      // A per-day request that copies env and sets both start and end to dt. Its condition on
      // alias t filters the change source, and its env is passed to the insert.
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // Concatenates the select, the per-day condition and the group by, with single spaces so the
      // where clause joins cleanly onto the predicate.
      val calcSql = selectSql.replaceAll("#dt#", dt) + " " + newDataSetRequest.getSQLCondition("t") + " " + groupSql
      // 新增
      val mpStockDailyTempView = "mp_stock_daily" + System.currentTimeMillis()
      // Registers the day's summed changes; the merge step below finds it by this name.
      spark.sql(calcSql).createOrReplaceTempView(mpStockDailyTempView)
      // 昨日
      val yesterdayDt = DateUtil.getDaysBefore(new Date(day.getMillis), 1)
      val yesterdayMpStockCalcSql = selectMpStockSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", yesterdayDt)
      val yesterdayMpStockTempView = "yesterday_mp_stock" + System.currentTimeMillis()
      // Yesterday's snapshot view, read only by the merge step.
      spark.sql(yesterdayMpStockCalcSql).createOrReplaceTempView(yesterdayMpStockTempView)
      // 批次库存
      val inventoryBatchStockTempView = "inventory_batch_stock" + System.currentTimeMillis()
      val inventoryBatchStockCalcSql = inventoryBatchStockSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      // Batch stock for the day, kept until the total-stock merge has been defined from it.
      spark.sql(inventoryBatchStockCalcSql).createOrReplaceTempView(inventoryBatchStockTempView)

      // 变动库存
      val mpStoreChangeStockTempView = "mp_store_change_stock" + System.currentTimeMillis()
      // Fills mpStoreStockChangeSql: yesterday's snapshot t full-joined with today's changes d.
      // Keys come from d first, descriptive columns from t first, change columns from d defaulted
      // to 0, and latest_b2b_sale_date from t. A key only in yesterday's snapshot gets all-zero
      // changes. A key only in today's changes gets d's attributes and a null
      // latest_b2b_sale_date.
      val mpStoreChangeStockCalcSql = mpStoreStockChangeSql.replaceAll("#mpStockDailyTempView#", mpStockDailyTempView)
        .replaceAll("#yesterdayMpStockTempView#", yesterdayMpStockTempView)
      spark.sql(mpStoreChangeStockCalcSql).createOrReplaceTempView(mpStoreChangeStockTempView)
      // Both inputs are dropped once the merged view has been defined from them; no later template
      // names them.
      SQLUtil.dropTempTable(spark, Seq(mpStockDailyTempView, yesterdayMpStockTempView): _*)

      // b2b出库数量和金额
      val b2bSaleAmountTempView = "b2b_sale_amount" + System.currentTimeMillis()
      val b2bSaleAmountCalcSql = b2bSaleAmountSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      // Sales view for this env and dt, read only in the final step.
      spark.sql(b2bSaleAmountCalcSql).createOrReplaceTempView(b2bSaleAmountTempView)

      // b2b实际出库数量和金额
      val b2bActualDeliveryAmountTempView = "b2b_actual_delivery_amount" + System.currentTimeMillis()
      val b2bActualDeliveryAmountCalcSql = b2bActualDeliveryAmountSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      // Delivery view for this env and dt, also read only in the final step.
      spark.sql(b2bActualDeliveryAmountCalcSql).createOrReplaceTempView(b2bActualDeliveryAmountTempView)

      // 总库存
      val mpStoreStockTempView = "mp_store_stock" + System.currentTimeMillis()
      // Fills mpStoreStockDailySql, merging the change view with batch stock into the total-stock
      // view.
      val mpStoreStockCalcSql = mpStoreStockDailySql.replaceAll("#mpStoreChangeStockTempView#", mpStoreChangeStockTempView)
        .replaceAll("#inventoryBatchStockTempView#", inventoryBatchStockTempView)
      spark.sql(mpStoreStockCalcSql).createOrReplaceTempView(mpStoreStockTempView)
      // The change and batch views are dropped after the total-stock view is defined; only the
      // final step remains, and it does not name them.
      SQLUtil.dropTempTable(spark, Seq(mpStoreChangeStockTempView, inventoryBatchStockTempView): _*)

      // All three view placeholders must be replaced, or the final query refers to a view name
      // that does not exist.
      val resultSql = biMpStoreStockDailySql.replaceAll("#mpStoreStockTempView#", mpStoreStockTempView)
        .replaceAll("#b2bSaleAmountTempView#", b2bSaleAmountTempView)
        .replaceAll("#b2bActualDeliveryAmountTempView#", b2bActualDeliveryAmountTempView)
      // Writes the result for this env and dt into tableName through SQLUtil's atomic
      // new-directory insert. The views the query reads are dropped only after this returns.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql, newDataSetRequest.env, dt, spark)
      // Drops the last three views for this day, leaving no temp views behind for the next
      // iteration.
      SQLUtil.dropTempTable(spark, Seq(mpStoreStockTempView, b2bSaleAmountTempView, b2bActualDeliveryAmountTempView): _*)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): org.apache.spark.sql.Dataset[Object] = ???

  /**
   * Entry point: EnvUtil.convert turns the command-line arguments into the request whose env,
   * startDate and endDate calcAndSave reads.
   */
  def main(args: Array[String]) {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
