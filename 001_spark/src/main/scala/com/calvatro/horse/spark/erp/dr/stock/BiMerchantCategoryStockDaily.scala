/*
 * Rolls the per-product daily stock snapshot up to one row per merchant, first-level product
 * category and company, for each day of the request's range. Each day's query sums the channel
 * in/out, stock, frozen and B2B sales columns, and counts distinct SKUs and SPUs. It also counts
 * SKUs with zero stock, SKUs with a B2B sale that day, and SKUs whose latest B2B sale is before a
 * cutoff 60 days back. Each day's result is written through SQLUtil's atomic directory insert into
 * that day's dt. Days are processed one after another with one shared Spark session.
 */
package com.calvatro.horse.spark.erp.dr.stock

import java.util.Date

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

//按商家、一级类目汇总的每日库存
object BiMerchantCategoryStockDaily extends DataSetCalcTrait[Object] {

  val tableName = DataBaseNameConstants.ERP_DR + "." + TableNameContants.BI_MERCHANT_CATEGORY_STOCK_DAILY

  /**
   * first() takes merchant and category descriptors from one row of each group, so they are only
   * consistent if every row in the group agrees. The conditional distinct counts rely on count
   * distinct skipping nulls. A SKU with stock_num 3 adds nothing to zero_stock_sku_num. A SKU with
   * a null latest_b2b_sale_date is never counted in unsale_b2b_sku_num, because the comparison
   * yields null. data_dt repeats the processed day on every output row.
   */
  val merchantCategoryStockSql =
    """
      |select
      |t.merchant_id merchant_id, t.product_first_category_id first_category_id, t.company_id,
      |first(t.root_merchant_id) root_merchant_id, first(t.merchant_code) merchant_code, first(t.merchant_name) merchant_name,first(t.product_first_category_code) first_category_code, first(t.product_first_category_name) first_category_name,
      |sum(change_in_stock_num) change_in_stock_num,sum(change_in_stock_amount_in_tax) change_in_stock_amount_in_tax,sum(change_in_stock_amount_no_tax) change_in_stock_amount_no_tax,sum(change_out_stock_num) change_out_stock_num,sum(change_out_stock_amount_in_tax) change_out_stock_amount_in_tax,sum(change_out_stock_amount_no_tax) change_out_stock_amount_no_tax,sum(erp_change_in_stock_num) erp_change_in_stock_num,sum(erp_change_in_stock_amount_in_tax) erp_change_in_stock_amount_in_tax,sum(erp_change_in_stock_amount_no_tax) erp_change_in_stock_amount_no_tax,sum(erp_change_out_stock_num) erp_change_out_stock_num,sum(erp_change_out_stock_amount_in_tax) erp_change_out_stock_amount_in_tax,sum(erp_change_out_stock_amount_no_tax) erp_change_out_stock_amount_no_tax,sum(b2b_change_in_stock_num) b2b_change_in_stock_num,sum(b2b_change_in_stock_amount_in_tax) b2b_change_in_stock_amount_in_tax,sum(b2b_change_in_stock_amount_no_tax) b2b_change_in_stock_amount_no_tax,sum(b2b_change_out_stock_num) b2b_change_out_stock_num,sum(b2b_change_out_stock_amount_in_tax) b2b_change_out_stock_amount_in_tax,sum(b2b_change_out_stock_amount_no_tax) b2b_change_out_stock_amount_no_tax,sum(b2c_change_in_stock_num) b2c_change_in_stock_num,sum(b2c_change_in_stock_amount_in_tax) b2c_change_in_stock_amount_in_tax,sum(b2c_change_in_stock_amount_no_tax) b2c_change_in_stock_amount_no_tax,sum(b2c_change_out_stock_num) b2c_change_out_stock_num,sum(b2c_change_out_stock_amount_in_tax) b2c_change_out_stock_amount_in_tax,sum(b2c_change_out_stock_amount_no_tax) b2c_change_out_stock_amount_no_tax,sum(opluso_change_in_stock_num) opluso_change_in_stock_num,sum(opluso_change_in_stock_amount_in_tax) opluso_change_in_stock_amount_in_tax,sum(opluso_change_in_stock_amount_no_tax) opluso_change_in_stock_amount_no_tax,sum(opluso_change_out_stock_num) opluso_change_out_stock_num,sum(opluso_change_out_stock_amount_in_tax) opluso_change_out_stock_amount_in_tax,sum(opluso_change_out_stock_amount_no_tax) opluso_change_out_stock_amount_no_tax,
      |sum(stock_num) stock_num, sum(stock_amount_in_tax) stock_amount_in_tax, sum(stock_amount_no_tax) stock_amount_no_tax,
      |sum(frozen_stock_num) frozen_stock_num, sum(frozen_stock_amount_in_tax) frozen_stock_amount_in_tax, sum(frozen_stock_amount_no_tax) frozen_stock_amount_no_tax,
      |sum(stock_age) stock_age,
      |count(distinct merchant_product_id) sku_num, count(distinct product_id) spu_num, count(distinct if(t.stock_num=0,t.merchant_product_id,null)) zero_stock_sku_num,
      |count(distinct if(t.latest_b2b_sale_date<'#unsaleStartDt#', t.merchant_product_id, null)) unsale_b2b_sku_num,
      |count(distinct if(t.b2b_sale_num>0, t.merchant_product_id, null)) b2b_sale_sku_num,
      |sum(t.b2b_sale_num) b2b_sale_num, sum(t.b2b_sale_amount_in_tax) b2b_sale_amount_in_tax, sum(t.b2b_sale_amount_no_tax) b2b_sale_amount_no_tax,
      |sum(t.b2b_actual_delivery_num) b2b_actual_delivery_num, sum(t.b2b_actual_delivery_amount_in_tax) b2b_actual_delivery_amount_in_tax, sum(t.b2b_actual_delivery_amount_no_tax) b2b_actual_delivery_amount_no_tax,
      |'#dt#' as data_dt
      |from erp_dr.bi_mp_store_stock_daily t
      |where t.env = '#env#' and t.dt = '#dt#'
      |group by t.merchant_id, t.product_first_category_id, t.company_id
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build

    // Each day gets its own substituted SQL and its own write, so a failure stops the loop after
    // earlier days are already written.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // The cutoff is computed per day: for day D it is D minus 60 days, as returned by
      // DateUtil.getDaysBefore. The joda DateTime is converted to java.util.Date because that
      // helper takes one.
      val unsaleStartDt = DateUtil.getDaysBefore(new Date(day.getMillis), 60)
      // Nothing is appended here: the query's own where clause already limits source rows to this
      // env and dt. The three placeholders are replaced with String.replaceAll, which treats $ and
      // backslash in the values as replacement syntax.
      val resultSql = merchantCategoryStockSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#unsaleStartDt#", unsaleStartDt)
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql, newDataSetRequest.env, dt, spark)
    })

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * Entry point: the arguments are converted into the request whose env and date range drive
   * calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
