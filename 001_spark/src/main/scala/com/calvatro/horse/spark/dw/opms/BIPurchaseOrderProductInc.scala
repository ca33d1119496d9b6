/*
 * Builds a DWD table of purchase-order product rows by running one Spark SQL statement for each
 * day in a requested date range. The SQL template reads the ODS purchase-order product increment
 * and joins it to the category table. It also splits the category path into three levels.
 * calcAndSave fills the template's #dt# and #env# placeholders and hands each day's statement to
 * SQLUtil for an atomic directory insert. main turns command-line args into a DataSetRequest and
 * runs calcAndSave.
 */
package com.calvatro.horse.spark.dw.opms

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIPurchaseOrderProductInc extends DataSetCalcTrait[Object] {
  /**
   * #dt# and #env# are placeholders that calcAndSave replaces as text. The left join keeps
   * purchase rows that have no matching undeleted category in the same env, and their
   * category-level columns are then null. Levels are taken by position from the '>'-separated
   * paths, so an id path of 'a>b>c' gives first 'a', second 'b' and third 'c'.
   */
  val bi_purchase_order_product_inc_sql =
    s"""
       |select
       |pop.purchase_code,
       |pop.request_code,
       |pop.request_product_id,
       |pop.mp_id,
       |pop.mp_code as code,
       |pop.mp_name,
       |pop.mp_barcode as bar_code,
       |pop.sale_without_tax_unit_amt,
       |pop.sale_with_tax_unit_amt,
       |pop.mp_type,
       |pop.mp_brand_code as brand_code,
       |pop.mp_brand_name as brand_name,
       |pop.mp_conversion_rate as conversion_rate,
       |split(c.full_id_path, '>')[0] first_category_id,
       |split(c.full_name_path, '>')[0] first_category_name,
       |split(c.full_id_path, '>')[1] second_category_id,
       |split(c.full_name_path, '>')[1] second_category_name,
       |split(c.full_id_path, '>')[2] third_category_id,
       |split(c.full_name_path, '>')[2] third_category_name,
       |pop.category_id,
       |pop.category_code,
       |pop.category_name,
       |pop.request_count,
       |pop.purchase_count,
       |pop.delivery_count,
       |pop.receive_count,
       |pop.storage_count,
       |pop.return_count,
       |pop.exchange_count,
       |pop.cost_with_tax_amt,
       |pop.cost_without_tax_amt,
       |pop.cost_tax_amt,
       |pop.exchange_rate,
       |pop.cost_without_tax_bc_unit_amt,
       |pop.cost_with_tax_bc_unit_amt,
       |pop.cost_with_tax_bc_amt,
       |pop.cost_without_tax_bc_amt,
       |pop.cost_tax_bc_amt,
       |pop.cost_tax_rate,
       |pop.cost_with_tax_unit_amt,
       |pop.cost_without_tax_unit_amt,
       |pop.promotion_id,
       |pop.promotion_name,
       |pop.purchase_merchant_code,
       |pop.purchase_merchant_name,
       |pop.receive_store_id,
       |pop.receive_store_code,
       |pop.receive_store_name,
       |pop.receive_warehouse_id,
       |pop.receive_warehouse_code,
       |pop.receive_warehouse_name,
       |pop.receive_merchant_id,
       |pop.receive_merchant_code,
       |pop.receive_merchant_name,
       |pop.expect_receive_date,
       |pop.actual_receive_date,
       |pop.company_id
       |from ods.ods_opms_purchase_order_product_inc  pop
       |left join ods.ods_product_category c on pop.category_id = c.id and c.is_deleted = 0 and c.env='#env#'
       |where pop.dt='#dt#' and pop.env='#env#'
     """.stripMargin

  /**
   * The Spark session is built once and reused for every day in the loop. Each iteration passes
   * the filled SQL, the env and that day's string to SQLUtil together with the target table name.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Both dates go through DateTime.parse, so they must be ISO-style strings; a malformed value
    // throws before any day is processed.
    for (dt <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val day = DateUtil.getDateDayString(dt)
      val table = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_TRADE_PURCHASE_ORDER_MP_INC
      // Every occurrence of each placeholder is replaced, so the env filter applies to both the
      // purchase rows and the category join.
      val sql = bi_purchase_order_product_inc_sql.replaceAll("#dt#", day).replaceAll("#env#", dataSetRequest.env)
      SQLUtil.doInsertNewDirectorySQLAtomic(table, sql, dataSetRequest.env, day, spark)

    }

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
