/*
 * Copies purchase order increments from the ODS table into the DWD trade table, one partition day
 * at a time. main parses the arguments through EnvUtil and calls calcAndSave. calcAndSave walks
 * the requested date range in one-day steps. For each day it fills the dt and env placeholders in
 * the query. It then passes the finished SQL, with the env and day, to SQLUtil for an atomic
 * insert.
 */
package com.calvatro.horse.spark.dw.opms

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIPurchaseOrderInc extends DataSetCalcTrait[Object] {

  /**
   * order_status is turned into 0/1 flags: status 3 gives is_audited = 1 and status 5 gives
   * is_completed = 1. Any other status gives 0 for both.
   */
  val bi_purchase_order_inc_sql=
    s"""
       |select
       |purchase_code,
       |source_code,
       |source_code_type,
       |purchase_merchant_code,
       |purchase_merchant_name,
       |supplier_code,
       |receive_store_id,
       |receive_store_code,
       |receive_store_name,
       |receive_warehouse_id,
       |receive_warehouse_code,
       |receive_warehouse_name,
       |receive_merchant_id,
       |receive_merchant_code,
       |receive_merchant_name,
       |receive_address_region_id,
       |receive_address_city_id,
       |receive_address_province_id,
       |receive_address_region,
       |receive_address_city,
       |receive_address_province,
       |is_foreign_trade,
       |cost_with_tax_amt,
       |cost_without_tax_amt,
       |cost_tax_amt,
       |exchange_rate,
       |cost_with_tax_bc_amt,
       |cost_without_tax_bc_amt,
       |cost_tax_bc_amt,
       |purchase_date,
       |audit_time,
       |expect_receive_date,
       |actual_receive_date,
       |complete_time,
       |order_status,
       |if(order_status==3,1,0) as is_audited,
       |if(order_status==5,1,0) as is_completed,
       |purchase_status,
       |company_id,
       |sale_with_tax_amt,
       |sale_without_tax_amt
       |from ods.ods_opms_purchase_order_inc
       |where dt='#dt#' and env='#env#'
     """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Joda's DateTime.parse must accept startDate and endDate, or the job fails before any day is
    // written. A range yielding three dates runs three separate inserts, each reading only its own
    // dt partition.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1)).foreach{
      dt => {
        val day = DateUtil.getDateDayString(dt)
        val table = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_TRADE_PURCHASE_ORDER_INC
        // The same day string both selects the source partition and is passed to SQLUtil with the
        // target table, so source and target days stay aligned.
        SQLUtil.doInsertNewDirectorySQLAtomic(table,bi_purchase_order_inc_sql.replaceAll("#dt#",day).replaceAll("#env#",dataSetRequest.env),dataSetRequest.env,day,spark)
      }
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
