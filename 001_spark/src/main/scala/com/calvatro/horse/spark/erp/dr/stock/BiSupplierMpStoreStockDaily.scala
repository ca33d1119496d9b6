/*
 * Builds a daily supplier stock summary from the stock-turnover table, one day at a time over a
 * requested date range. For each day, a SQL statement is assembled from three parts: the select
 * text, a per-day WHERE condition, and the GROUP BY text. That statement is then handed to
 * SQLUtil, which inserts the result into that day's partition of the target table. Days are
 * processed one after another in a loop and share a single Spark session.
 */
package com.calvatro.horse.spark.erp.dr.stock

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**  供应商库存每日明细表
 *   逻辑：
 *        按天迭代，汇总 erp_dw.bi_mp_store_stock_warehouse_turnover_inc 中当日的库存流水，写入当日分区
 */
object BiSupplierMpStoreStockDaily extends DataSetCalcTrait[Object] {

  /**
   * Destination table: the ERP_DR database name joined to the table-name constant with a dot.
   * Every day's result is written here, under its own dt.
   */
  val tableName = DataBaseNameConstants.ERP_DR + "." + TableNameContants.BI_SUPPLIER_MP_STORE_STOCK_DAILY

  // 库存流水：
  val stockSelectSql =
    """
      |select
      |merchant_id,merchant_product_id,supplier_id,contract_type,purchase_tax_rate,company_id,
      |collect_set(root_merchant_id)[0] as root_merchant_id,collect_set(merchant_code)[0] as merchant_code,collect_set(merchant_name)[0] as merchant_name,collect_set(merchant_product_code)[0] as merchant_product_code,collect_set(merchant_product_barcode)[0] as merchant_product_barcode,collect_set(merchant_product_name)[0] as merchant_product_name,collect_set(merchant_product_standard)[0] as merchant_product_standard,collect_set(third_party_category)[0] as third_party_category,collect_set(product_id)[0] as product_id,collect_set(product_category_id)[0] as product_category_id,collect_set(product_category_code)[0] as product_category_code,collect_set(product_category_name)[0] as product_category_name,collect_set(product_first_category_id)[0] as product_first_category_id,collect_set(product_first_category_code)[0] as product_first_category_code,collect_set(product_first_category_name)[0] as product_first_category_name,collect_set(brand_id)[0] as brand_id,collect_set(brand_name)[0] as brand_name,collect_set(supplier_code)[0] as supplier_code,collect_set(supplier_name)[0] as supplier_name,collect_set(merchant_category_id)[0] as merchant_category_id,collect_set(merchant_category_code)[0] as merchant_category_code,collect_set(merchant_category_name)[0] as merchant_category_name,
      |sum(if(turnover_type=1,change_stock_num,0)) change_in_stock_num,sum(if(turnover_type=1,change_stock_amount_in_tax,0)) change_in_stock_amount_in_tax,sum(if(turnover_type=1,change_stock_amount_no_tax,0)) change_in_stock_amount_no_tax,
      |sum(if(turnover_type=2,change_stock_num,0)) change_out_stock_num,sum(if(turnover_type=2,change_stock_amount_in_tax,0)) change_out_stock_amount_in_tax,sum(if(turnover_type=2,change_stock_amount_no_tax,0)) change_out_stock_amount_no_tax,
      |sum(if(turnover_type=1 and channel_type=1,change_stock_num,0)) erp_change_in_stock_num,sum(if(turnover_type=1 and channel_type=1,change_stock_amount_in_tax,0)) erp_change_in_stock_amount_in_tax,sum(if(turnover_type=1 and channel_type=1,change_stock_amount_no_tax,0)) erp_change_in_stock_amount_no_tax,
      |sum(if(turnover_type=2 and channel_type=1,change_stock_num,0)) erp_change_out_stock_num,sum(if(turnover_type=2 and channel_type=1,change_stock_amount_in_tax,0)) erp_change_out_stock_amount_in_tax,sum(if(turnover_type=2 and channel_type=1,change_stock_amount_no_tax,0)) erp_change_out_stock_amount_no_tax,
      |sum(if(turnover_type=1 and channel_type=2,change_stock_num,0)) b2b_change_in_stock_num,sum(if(turnover_type=1 and channel_type=2,change_stock_amount_in_tax,0)) b2b_change_in_stock_amount_in_tax,sum(if(turnover_type=1 and channel_type=2,change_stock_amount_no_tax,0)) b2b_change_in_stock_amount_no_tax,
      |sum(if(turnover_type=2 and channel_type=2,change_stock_num,0)) b2b_change_out_stock_num,sum(if(turnover_type=2 and channel_type=2,change_stock_amount_in_tax,0)) b2b_change_out_stock_amount_in_tax,sum(if(turnover_type=2 and channel_type=2,change_stock_amount_no_tax,0)) b2b_change_out_stock_amount_no_tax,
      |sum(if(turnover_type=1 and channel_type=3,change_stock_num,0)) b2c_change_in_stock_num,sum(if(turnover_type=1 and channel_type=3,change_stock_amount_in_tax,0)) b2c_change_in_stock_amount_in_tax,sum(if(turnover_type=1 and channel_type=3,change_stock_amount_no_tax,0)) b2c_change_in_stock_amount_no_tax,
      |sum(if(turnover_type=2 and channel_type=3,change_stock_num,0)) b2c_change_out_stock_num,sum(if(turnover_type=2 and channel_type=3,change_stock_amount_in_tax,0)) b2c_change_out_stock_amount_in_tax,sum(if(turnover_type=2 and channel_type=3,change_stock_amount_no_tax,0)) b2c_change_out_stock_amount_no_tax,
      |sum(if(turnover_type=1 and channel_type=4,change_stock_num,0)) opluso_change_in_stock_num,sum(if(turnover_type=1 and channel_type=4,change_stock_amount_in_tax,0)) opluso_change_in_stock_amount_in_tax,sum(if(turnover_type=1 and channel_type=4,change_stock_amount_no_tax,0)) opluso_change_in_stock_amount_no_tax,
      |sum(if(turnover_type=2 and channel_type=4,change_stock_num,0)) opluso_change_out_stock_num,sum(if(turnover_type=2 and channel_type=4,change_stock_amount_in_tax,0)) opluso_change_out_stock_amount_in_tax,sum(if(turnover_type=2 and channel_type=4,change_stock_amount_no_tax,0)) opluso_change_out_stock_amount_no_tax,
      |sum(nvl(frozen_stock_num,0)) frozen_stock_num, sum(nvl(frozen_stock_amount_in_tax,0)) frozen_stock_amount_in_tax, sum(nvl(frozen_stock_amount_no_tax,0)) frozen_stock_amount_no_tax,
      |'#dt#' as data_dt
      |from erp_dw.bi_mp_store_stock_warehouse_turnover_inc t
      |where
    """.stripMargin

  /**
   * These six keys are exactly the columns the select lists without an aggregate. Each
   * collect_set(x)[0] column in the select picks one of the group's non-null values, so the
   * descriptive fields are assumed to be constant within a group.
   */
  val groupSql =
    """
      |group by merchant_id,merchant_product_id,supplier_id,contract_type,purchase_tax_rate,company_id
    """.stripMargin

  /**
   * The input request only supplies the env and the date bounds. The work is split into one SQL
   * run per day, so each day's partition is computed and written on its own.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build()

    // The range is stepped one day at a time from startDate to endDate. Both dates must parse with
    // DateTime.parse, or the job fails before any day runs.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // A fresh request is made per day rather than reusing the caller's, so the WHERE condition
      // it generates covers only that day.
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      // Start and end are both set to the same day string.
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // The select text ends with "where", so the condition from getSQLCondition must start
      // straight with a predicate. Its alias "t" matches the table alias in the select. The "#dt#"
      // placeholder becomes the data_dt literal. turnover_type 1 feeds the in sums and 2 the out
      // sums, and channel_type 1 to 4 further splits them. Example: a row with turnover_type=2,
      // channel_type=3 and change_stock_num 5 adds 5 to change_out_stock_num and
      // b2c_change_out_stock_num, and 0 to every in column. Frozen values count null as 0.
      val calcSql = stockSelectSql.replaceAll("#dt#", dt) + newDataSetRequest.getSQLCondition("t") +" "+ groupSql
      // Each call writes a single day's result under partition dt. A later day's failure stops the
      // loop but leaves the days already written in place.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName,calcSql,newDataSetRequest.env, dt,spark)

    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    // Command-line arguments are turned into the request that carries env, startDate and endDate.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
