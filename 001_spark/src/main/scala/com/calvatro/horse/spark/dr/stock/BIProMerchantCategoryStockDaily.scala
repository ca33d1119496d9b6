/*
 * Builds a daily stock summary from the per-product daily stock table at four levels: company,
 * merchant, first category, and merchant by first category. It writes all four into one ADS table.
 * For each day in the requested range, calcAndSave puts the environment, the date and a 90-day
 * unsold cutoff into four SQL templates, runs them, unions the results by column position and
 * hands them to SQLUtil for the write. Rows at coarser levels carry -1 in merchant_id or
 * first_category_id for the dimension they roll over, so readers filter on those columns to pick a
 * level.
 */
package com.calvatro.horse.spark.dr.stock

import com.calvatro.horse.spark.common.DataBaseNameConstants
import com.calvatro.horse.spark.common.DateUtil
import com.calvatro.horse.spark.common.EnvUtil
import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.common.TableNameContants
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 经营品仓明细
  */
object BIProMerchantCategoryStockDaily extends DataSetCalcTrait[Object] {

  /**
   * Target table in database.table form; it is passed to SQLUtil together with each day's date
   * value.
   */
  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_PRO_MERCHANT_CATEGORY_STOCK_DAILY

  /**
   * Company-level rollup with one row per company_id, where merchant and category are -1 and their
   * names are null. It is the only template without dimension joins, so product rows lacking a
   * dim_merchant or dim_mp match still count here. Its unsold stock sums test only
   * latest_sale_date, and a null latest_sale_date fails the comparison and adds 0. The begin_stock
   * columns use first, which takes one row's value from the group rather than a sum.
   */
  val companyCategoryStockSql =
    """
      |select
      |-1 as  merchant_id,
      |-1 as first_category_id ,
      |t.company_id,
      |null as merchant_code,
      |null as merchant_name,
      |null first_category_name,
      |sum(t.change_in_stock_num) as change_in_stock_num, sum(t.change_in_stock_amount_with_tax) as change_in_stock_amount_with_tax, sum(t.change_in_stock_amount_without_tax) as change_in_stock_amount_without_tax,
      |sum(t.change_out_stock_num) as change_out_stock_num, sum(t.change_out_stock_amount_with_tax) as change_out_stock_amount_with_tax, sum(t.change_out_stock_amount_without_tax) as change_out_stock_amount_without_tax,
      |sum(t.stock_num) as stock_num, sum(t.stock_amount_with_tax) as stock_amount_with_tax, sum(t.stock_amount_without_tax) as stock_amount_without_tax,
      |sum(t.freeze_stock_num) as freeze_stock_num, sum(t.freeze_stock_amount_with_tax) as freeze_stock_amount_with_tax, sum(t.freeze_stock_amount_without_tax) as freeze_stock_amount_without_tax,
      |sum(t.stock_age) as stock_age, count(distinct t.merchant_product_id) as stock_sku_num,
      |count(distinct if(t.parent_id is null, t.merchant_product_id, t.parent_id)) as stock_spu_num, count(distinct if(t.stock_num <= 0, t.merchant_product_id, null)) as no_stock_sku_num,
      |count(distinct t.brand_id) as brand_num,
      |count(distinct if(t.latest_sale_date < '#unsaleStartDt#', t.merchant_product_id, null)) as no_sale_sku_num, count(distinct if(sale_mp_num > 0, t.merchant_product_id, null)) as sale_sku_num,
      |sum(t.sale_mp_num) as sale_mp_num, sum(t.sale_amount_with_tax) as sale_amount_with_tax,sum(t.sale_amount_without_tax) as sale_amount_without_tax,
      |sum(t.return_num) as return_num, sum(t.return_amount_with_tax) as return_amount_with_tax,sum(t.return_amount_without_tax) as return_amount_without_tax,
      |sum(t.actual_delivery_num) as actual_delivery_num, sum(t.actual_delivery_amount_with_tax) as actual_delivery_amount_with_tax,sum(t.actual_delivery_amount_without_tax) as actual_delivery_amount_without_tax,
      |'#dt#' as data_dt,
      |first(t.begin_stock_num) begin_stock_num,
      |first(t.begin_stock_amount_with_tax) begin_stock_amount_with_tax,
      |first(t.begin_stock_amount_without_tax) begin_stock_amount_without_tax,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#', t.stock_num, 0)) as no_sale_mp_stock_num,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#', t.stock_amount_with_tax, 0)) as no_sale_mp_stock_amount_with_tax,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#', t.stock_amount_without_tax, 0)) as no_sale_mp_stock_amount_without_tax
      |from ads.ads_merchant_product_stock_daily t
      |where t.env = '#env#' and t.dt = '#dt#' and t.store_id = -1
      |group by  t.company_id
    """.stripMargin


  /**
   * Merchant-by-category level, grouped on merchant, first category and company. The inner joins
   * to dim_merchant and dim_mp keep only products that have matching rows in both for the env.
   * Names come from collect_set(...)[0], which is one of the distinct values in the group. With
   * the cutoff 90 days back, a product last sold 100 days ago counts as unsold stock and one sold
   * 30 days ago does not. A never-sold product counts only if first shelved before the cutoff, so
   * one shelved 10 days ago does not.
   */
  val merchantCategoryStockSql =
    """
      |select
      |t.merchant_id, t.first_category_id , t.company_id,
      |collect_set(m.org_code)[0] as merchant_code, collect_set(m.org_name)[0] as merchant_name,
      |collect_set(t.first_category_name)[0] first_category_name,
      |sum(t.change_in_stock_num) as change_in_stock_num, sum(t.change_in_stock_amount_with_tax) as change_in_stock_amount_with_tax, sum(t.change_in_stock_amount_without_tax) as change_in_stock_amount_without_tax,
      |sum(t.change_out_stock_num) as change_out_stock_num, sum(t.change_out_stock_amount_with_tax) as change_out_stock_amount_with_tax, sum(t.change_out_stock_amount_without_tax) as change_out_stock_amount_without_tax,
      |sum(t.stock_num) as stock_num, sum(t.stock_amount_with_tax) as stock_amount_with_tax, sum(t.stock_amount_without_tax) as stock_amount_without_tax,
      |sum(t.freeze_stock_num) as freeze_stock_num, sum(t.freeze_stock_amount_with_tax) as freeze_stock_amount_with_tax, sum(t.freeze_stock_amount_without_tax) as freeze_stock_amount_without_tax,
      |sum(t.stock_age) as stock_age, count(distinct t.merchant_product_id) as stock_sku_num,
      |count(distinct if(t.parent_id is null, t.merchant_product_id, t.parent_id)) as stock_spu_num, count(distinct if(t.stock_num <= 0, t.merchant_product_id, null)) as no_stock_sku_num,
      |count(distinct t.brand_id) as brand_num,
      |count(distinct if(t.latest_sale_date < '#unsaleStartDt#', t.merchant_product_id, null)) as no_sale_sku_num, count(distinct if(sale_mp_num > 0, t.merchant_product_id, null)) as sale_sku_num,
      |sum(t.sale_mp_num) as sale_mp_num, sum(t.sale_amount_with_tax) as sale_amount_with_tax,sum(t.sale_amount_without_tax) as sale_amount_without_tax,
      |sum(t.return_num) as return_num, sum(t.return_amount_with_tax) as return_amount_with_tax,sum(t.return_amount_without_tax) as return_amount_without_tax,
      |sum(t.actual_delivery_num) as actual_delivery_num, sum(t.actual_delivery_amount_with_tax) as actual_delivery_amount_with_tax,sum(t.actual_delivery_amount_without_tax) as actual_delivery_amount_without_tax,
      |'#dt#' as data_dt,
      |first(t.begin_stock_num) begin_stock_num,
      |first(t.begin_stock_amount_with_tax) begin_stock_amount_with_tax,
      |first(t.begin_stock_amount_without_tax) begin_stock_amount_without_tax,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#' or (t.latest_sale_date is null and mp.first_shelf_time < '#unsaleStartDt#'), t.stock_num, 0)) as no_sale_mp_stock_num,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#' or (t.latest_sale_date is null and mp.first_shelf_time < '#unsaleStartDt#'), t.stock_amount_with_tax, 0)) as no_sale_mp_stock_amount_with_tax,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#' or (t.latest_sale_date is null and mp.first_shelf_time < '#unsaleStartDt#'), t.stock_amount_without_tax, 0)) as no_sale_mp_stock_amount_without_tax
      |from ads.ads_merchant_product_stock_daily t
      |join dim.dim_merchant m on m.org_id=t.merchant_id and m.company_id=t.company_id and m.env = '#env#'
      |join dim.dim_mp mp on mp.env = '#env#' and t.merchant_product_id = mp.id
      |where t.env = '#env#' and t.dt = '#dt#' and t.store_id = -1
      |group by t.merchant_id, t.first_category_id, t.company_id
    """.stripMargin

  /**
   * Merchant level, with the same measures and joins as merchantCategoryStockSql but grouped by
   * merchant and company, and first_category_id set to -1. first_category_name is still taken from
   * one row of the group, although the group spans several categories.
   */
  val merchantStockSql =
    """
      |select
      |t.merchant_id, -1 as first_category_id , t.company_id,
      |collect_set(m.org_code)[0] as merchant_code, collect_set(m.org_name)[0] as merchant_name,
      |collect_set(t.first_category_name)[0] first_category_name,
      |sum(t.change_in_stock_num) as change_in_stock_num, sum(t.change_in_stock_amount_with_tax) as change_in_stock_amount_with_tax, sum(t.change_in_stock_amount_without_tax) as change_in_stock_amount_without_tax,
      |sum(t.change_out_stock_num) as change_out_stock_num, sum(t.change_out_stock_amount_with_tax) as change_out_stock_amount_with_tax, sum(t.change_out_stock_amount_without_tax) as change_out_stock_amount_without_tax,
      |sum(t.stock_num) as stock_num, sum(t.stock_amount_with_tax) as stock_amount_with_tax, sum(t.stock_amount_without_tax) as stock_amount_without_tax,
      |sum(t.freeze_stock_num) as freeze_stock_num, sum(t.freeze_stock_amount_with_tax) as freeze_stock_amount_with_tax, sum(t.freeze_stock_amount_without_tax) as freeze_stock_amount_without_tax,
      |sum(t.stock_age) as stock_age, count(distinct t.merchant_product_id) as stock_sku_num,
      |count(distinct if(t.parent_id is null, t.merchant_product_id, t.parent_id)) as stock_spu_num, count(distinct if(t.stock_num <= 0, t.merchant_product_id, null)) as no_stock_sku_num,
      |count(distinct t.brand_id) as brand_num,
      |count(distinct if(t.latest_sale_date < '#unsaleStartDt#', t.merchant_product_id, null)) as no_sale_sku_num, count(distinct if(sale_mp_num > 0, t.merchant_product_id, null)) as sale_sku_num,
      |sum(t.sale_mp_num) as sale_mp_num, sum(t.sale_amount_with_tax) as sale_amount_with_tax,sum(t.sale_amount_without_tax) as sale_amount_without_tax,
      |sum(t.return_num) as return_num, sum(t.return_amount_with_tax) as return_amount_with_tax,sum(t.return_amount_without_tax) as return_amount_without_tax,
      |sum(t.actual_delivery_num) as actual_delivery_num, sum(t.actual_delivery_amount_with_tax) as actual_delivery_amount_with_tax,sum(t.actual_delivery_amount_without_tax) as actual_delivery_amount_without_tax,
      |'#dt#' as data_dt,
      |first(t.begin_stock_num) begin_stock_num,
      |first(t.begin_stock_amount_with_tax) begin_stock_amount_with_tax,
      |first(t.begin_stock_amount_without_tax) begin_stock_amount_without_tax,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#' or (t.latest_sale_date is null and mp.first_shelf_time < '#unsaleStartDt#'), t.stock_num, 0)) as no_sale_mp_stock_num,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#' or (t.latest_sale_date is null and mp.first_shelf_time < '#unsaleStartDt#'), t.stock_amount_with_tax, 0)) as no_sale_mp_stock_amount_with_tax,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#' or (t.latest_sale_date is null and mp.first_shelf_time < '#unsaleStartDt#'), t.stock_amount_without_tax, 0)) as no_sale_mp_stock_amount_without_tax
      |from ads.ads_merchant_product_stock_daily t
      |join dim.dim_merchant m on m.org_id=t.merchant_id and m.company_id=t.company_id and m.env = '#env#'
      |join dim.dim_mp mp on mp.env = '#env#' and t.merchant_product_id = mp.id
      |where t.env = '#env#' and t.dt = '#dt#' and t.store_id = -1
      |group by t.merchant_id, t.company_id
    """.stripMargin

  /**
   * Category level, grouped by first category and company with merchant_id -1. Here merchant_code
   * and merchant_name come from one of the merchants in the group. stock_spu_num, as in every
   * template, counts parent_id, or the product's own id when it has no parent: products A and B
   * under parent P plus parentless C give 2.
   */
  val categoryStockSql =
    """
      |select
      |-1 as merchant_id, t.first_category_id , t.company_id,
      |collect_set(m.org_code)[0] as merchant_code, collect_set(m.org_name)[0] as merchant_name,
      |collect_set(t.first_category_name)[0] first_category_name,
      |sum(t.change_in_stock_num) as change_in_stock_num, sum(t.change_in_stock_amount_with_tax) as change_in_stock_amount_with_tax, sum(t.change_in_stock_amount_without_tax) as change_in_stock_amount_without_tax,
      |sum(t.change_out_stock_num) as change_out_stock_num, sum(t.change_out_stock_amount_with_tax) as change_out_stock_amount_with_tax, sum(t.change_out_stock_amount_without_tax) as change_out_stock_amount_without_tax,
      |sum(t.stock_num) as stock_num, sum(t.stock_amount_with_tax) as stock_amount_with_tax, sum(t.stock_amount_without_tax) as stock_amount_without_tax,
      |sum(t.freeze_stock_num) as freeze_stock_num, sum(t.freeze_stock_amount_with_tax) as freeze_stock_amount_with_tax, sum(t.freeze_stock_amount_without_tax) as freeze_stock_amount_without_tax,
      |sum(t.stock_age) as stock_age, count(distinct t.merchant_product_id) as stock_sku_num,
      |count(distinct if(t.parent_id is null, t.merchant_product_id, t.parent_id)) as stock_spu_num, count(distinct if(t.stock_num <= 0, t.merchant_product_id, null)) as no_stock_sku_num,
      |count(distinct t.brand_id) as brand_num,
      |count(distinct if(t.latest_sale_date < '#unsaleStartDt#', t.merchant_product_id, null)) as no_sale_sku_num, count(distinct if(sale_mp_num > 0, t.merchant_product_id, null)) as sale_sku_num,
      |sum(t.sale_mp_num) as sale_mp_num, sum(t.sale_amount_with_tax) as sale_amount_with_tax,sum(t.sale_amount_without_tax) as sale_amount_without_tax,
      |sum(t.return_num) as return_num, sum(t.return_amount_with_tax) as return_amount_with_tax,sum(t.return_amount_without_tax) as return_amount_without_tax,
      |sum(t.actual_delivery_num) as actual_delivery_num, sum(t.actual_delivery_amount_with_tax) as actual_delivery_amount_with_tax,sum(t.actual_delivery_amount_without_tax) as actual_delivery_amount_without_tax,
      |'#dt#' as data_dt,
      |first(t.begin_stock_num) begin_stock_num,
      |first(t.begin_stock_amount_with_tax) begin_stock_amount_with_tax,
      |first(t.begin_stock_amount_without_tax) begin_stock_amount_without_tax,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#' or (t.latest_sale_date is null and mp.first_shelf_time < '#unsaleStartDt#'), t.stock_num, 0)) as no_sale_mp_stock_num,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#' or (t.latest_sale_date is null and mp.first_shelf_time < '#unsaleStartDt#'), t.stock_amount_with_tax, 0)) as no_sale_mp_stock_amount_with_tax,
      |sum(if(t.latest_sale_date < '#unsaleStartDt#' or (t.latest_sale_date is null and mp.first_shelf_time < '#unsaleStartDt#'), t.stock_amount_without_tax, 0)) as no_sale_mp_stock_amount_without_tax
      |from ads.ads_merchant_product_stock_daily t
      |join dim.dim_merchant m on m.org_id=t.merchant_id and m.company_id=t.company_id and m.env = '#env#'
      |join dim.dim_mp mp on mp.env = '#env#' and t.merchant_product_id = mp.id
      |where t.env = '#env#' and t.dt = '#dt#' and t.store_id = -1
      |group by  t.first_category_id,t.company_id
    """.stripMargin

  /**
   * Each day's four queries are built afresh from the templates, so the Spark session is the only
   * thing carried from one day to the next.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    // Session is created once, before the loop, and reused by every day's queries and write.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Parses the request's start and end dates and steps between them in one-day periods through
    // DateUtil.dateRange.
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      // dt serves both as the filter on the source rows and as the data_dt value and date written
      // out.
      val dt = DateUtil.getDateDayString(day)
      // Unsold cutoff, 90 days before the day being processed; the templates compare it as a
      // string against latest_sale_date and first_shelf_time.
      val unsaleStartDt = DateUtil.getDaysBefore(day.toDate, 90)
      // Placeholders are replaced as plain text. Every template uses #env#, #dt# and
      // #unsaleStartDt#, so each needs all three replacements before spark.sql can parse it.
      val companyStockDF= spark.sql(companyCategoryStockSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#unsaleStartDt#", unsaleStartDt))
      val merchantStockDF = spark.sql(merchantStockSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#unsaleStartDt#", unsaleStartDt))
      val merchantCategoryStockDF = spark.sql(merchantCategoryStockSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#unsaleStartDt#", unsaleStartDt))
      val categoryStockDF = spark.sql(categoryStockSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#unsaleStartDt#", unsaleStartDt))
      // union matches columns by position, not by name, so all four templates must keep the same
      // column list in the same order. Adding a measure means adding it to every template at the
      // same place.
      val resultDF = companyStockDF.union(merchantStockDF).union(merchantCategoryStockDF).union(categoryStockDF)
      // Writes all four levels of this day together for the request's env and this dt.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * EnvUtil.convert turns the command-line arguments into the DataSetRequest, whose env, startDate
   * and endDate then drive the whole range in calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
