/*
 * For each day of the request's date range, sums paid promotion orders per promotion, user,
 * channel, merchant, store and company. It then writes that day's result with
 * SQLUtil.doInsertNewDirectorySQLAtomic into the DWS promotion user table. Promotion items are
 * matched to order items on store_mp_id, user, company, promotion and order code.
 */
package com.calvatro.horse.spark.dw.promotion

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIPromotionUser extends DataSetCalcTrait[Object]{

    val table = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_PROMOTION_USER

    /**
     * Only order items flagged as paid and as promotion orders are kept. sales_amount and
     * sales_amount_total are the same sum. sales_order_num counts distinct order codes, so an
     * order with three matching items counts once. is_new_user_order takes one of the collected
     * flags.
     */
    val promotionUserSql =
    """
      |select
      |a.promotion_id, a.user_id, b.channel_code, b.merchant_id, b.store_id, a.company_id,
      |collect_set(b.is_new_user_order)[0] is_new_user_order,
      |sum(b.product_item_amount) sales_amount,
      |sum(b.product_item_amount) as sales_amount_total,
      |sum(b.product_item_num) as sales_num,
      |sum(b.purchase_total_amount) purchase_total_amount,
      |count(distinct b.order_code) as sales_order_num
      |from dwd.dwd_promotion_item_inc a
      |join dwd.dwd_trade_order_item_inc b on b.env='#env#' and b.dt='#dt#' and a.store_mp_id = b.store_mp_id
      | and a.user_id = b.user_id and a.company_id = b.company_id and a.promotion_id = b.promotion_id and a.order_code = b.order_code
      |where a.env = '#env#' and a.dt = '#dt#'
      |and b.is_pay_order = 1 and b.is_promotion_order = 1
      |group by a.promotion_id, a.user_id, b.channel_code, b.merchant_id, b.store_id, a.company_id
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // one partition per day in the requested range
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt: String = DateUtil.getDateDayString(day)
      // The template itself is never changed, so each day starts from fresh placeholders; dt is
      // both put into the query and passed as the partition to write.
      SQLUtil.doInsertNewDirectorySQLAtomic(table, promotionUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt), dataSetRequest.env, dt, spark)

    })

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * The request built by EnvUtil.convert supplies the env and the start and end dates that
   * calcAndSave parses.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
