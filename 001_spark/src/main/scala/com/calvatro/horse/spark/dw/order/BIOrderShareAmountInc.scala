/*
 * Copies each day's order-item amount shares (item and order code, discount, coupon, referral,
 * points and delivery-fee shares) from the ODS share-amount table into the DWD table named by
 * table, for every day in the requested range. calcAndSave walks the days, fills the env and day
 * into the SQL template and hands each day's result to SQLUtil for an atomic write; main builds
 * the request from the command-line arguments.
 */
package com.calvatro.horse.spark.dw.order

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIOrderShareAmountInc extends DataSetCalcTrait[Object] {

  val table = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_TRADE_ORDER_SHARE_AMOUNT_INC}"

  val sql =
    """
		  |select
		  | so_item_id, order_code,
		  | amount, amount_share_promotion, amount_share_coupon,
		  | order_referral_amount,
		  | pm_used_points, pm_used_money, pm_paid_by_account,
		  | amount_share_delivery_fee, company_id
		  |from ods.ods_oms_so_share_amount
		  |where env='#env#' and dt='#dt#'
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Steps one day at a time from startDate to endDate, so each day is queried and written
    // separately under its own dt.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(day => {
        val dt = DateUtil.getDateDayString(day)

        // Every #env# and #dt# in the template is replaced, so both appear in the filter.
        val dataFrame = spark.sql(
          sql.replaceAll("#env#", dataSetRequest.env)
            .replaceAll("#dt#", dt)
        )

        SQLUtil.doInsertNewDirectoryDFAtomic(table, dataFrame, dataSetRequest.env, dt, spark)
      })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
