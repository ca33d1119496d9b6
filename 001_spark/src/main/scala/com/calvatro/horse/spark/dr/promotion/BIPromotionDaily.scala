/*
 * Builds one day's rows of a promotion reporting table from five queries over ads source tables.
 * Each SQL template selects the same ordered column list. It renames source metrics to prom_ names
 * and fills any metric a source lacks with null, so all results share one shape. calcAndSave walks
 * the requested date span one day at a time and puts env and the day into every template. It then
 * unions the five results and passes them, with the day, to SQLUtil for writing into the table
 * named by table.
 */
package com.calvatro.horse.spark.dr.promotion

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIPromotionDaily extends DataSetCalcTrait[Object] {

  /**
   * Fully qualified target table, built from the ADS database constant and the promotion daily
   * table constant; calcAndSave passes it to the writer.
   */
  val table = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_PROMOTION_DAILY}"


  /**
   * Per-promotion rows from the mp affect source. Of the three affect templates, only this one
   * fills prom_mp_sale_num, prom_mp_discount_amount and prom_sale_amount. It uses order_user_num
   * for both prom_sale_user_num and prom_order_user_num.
   */
  val BIPromotionMpAffectDailySql =
    """
      |select promotion_id, channel_code, merchant_id, store_id, company_id, pv as prom_store_pv, uv as prom_store_uv, sales_order_num as prom_store_sale_order_num, sales_amount as prom_store_sale_amount, purchase_total_amount, other_sales_amount as prom_store_no_prom_sale_amount, new_user_num as prom_new_sale_user_num, order_user_num as prom_sale_user_num, sales_num as prom_mp_sale_num, null as prom_mp_sale_sku_num, null as prom_mp_sale_amount, discount_amount as prom_mp_discount_amount, null as prom_mp_pv, null as prom_mp_uv, promotion_pay_order_amount as prom_sale_amount, order_user_num as prom_order_user_num, null as prom_order_num, null as prom_order_amount, null as prom_order_mp_num, null as prom_order_mp_amount, null as prom_cancel_user_num, null as prom_cancel_order_num, null as prom_cancel_order_amount, org_flag, data_type, calc_dt, calc_date_type, null as prom_type, null as prom_type_new_sale_user_num, null as prom_new_sale_user_sale_amount,null as prom_mp_sku_num, null as prom_num, 1 as statistic_type, '#dt#' as data_dt
      |from ads.ads_promotion_mp_affect_calc_daily where env = '#env#' and dt = '#dt#'
    """.stripMargin

  /**
   * Store-level measures only, tagged statistic_type 1. Every mp, order and cancel column is null,
   * but the column order still matches the other templates.
   */
  val BIPromotionUserMerchantAffectDailySql =
    """
      |select promotion_id, channel_code, merchant_id, store_id, company_id, pv as prom_store_pv, uv as prom_store_uv, sales_order_num as prom_store_sale_order_num, sales_amount as prom_store_sale_amount, purchase_total_amount, other_sales_amount as prom_store_no_prom_sale_amount, new_user_num as prom_new_sale_user_num, order_user_num as prom_sale_user_num, null as prom_mp_sale_num, null as prom_mp_sale_sku_num, null as prom_mp_sale_amount, null as prom_mp_discount_amount, null as prom_mp_pv, null as prom_mp_uv, null as prom_sale_amount, null as prom_order_user_num, null as prom_order_num, null as prom_order_amount, null as prom_order_mp_num, null as prom_order_mp_amount, null as prom_cancel_user_num, null as prom_cancel_order_num, null as prom_cancel_order_amount, org_flag, data_type, calc_dt, calc_date_type, null as prom_type, null as prom_type_new_sale_user_num, null as prom_new_sale_user_sale_amount, null as prom_mp_sku_num,null as prom_num, 1 as statistic_type, '#dt#' as data_dt
      |from ads.ads_promotion_user_merchant_affect_calc_daily where env = '#env#' and dt = '#dt#'
    """.stripMargin

  /**
   * Same select list as the user merchant template, reading a different source table. Its deeper
   * indentation has no effect, because stripMargin drops everything up to each bar.
   */
  val BIPromotionUserAffectDailySql =
    """
        |select promotion_id, channel_code, merchant_id, store_id, company_id, pv as prom_store_pv, uv as prom_store_uv, sales_order_num as prom_store_sale_order_num, sales_amount as prom_store_sale_amount, purchase_total_amount, other_sales_amount as prom_store_no_prom_sale_amount, new_user_num as prom_new_sale_user_num, order_user_num as prom_sale_user_num, null as prom_mp_sale_num, null as prom_mp_sale_sku_num, null as prom_mp_sale_amount, null as prom_mp_discount_amount, null as prom_mp_pv, null as prom_mp_uv, null as prom_sale_amount, null as prom_order_user_num, null as prom_order_num, null as prom_order_amount, null as prom_order_mp_num, null as prom_order_mp_amount, null as prom_cancel_user_num, null as prom_cancel_order_num, null as prom_cancel_order_amount, org_flag, data_type, calc_dt, calc_date_type, null as prom_type, null as prom_type_new_sale_user_num, null as prom_new_sale_user_sale_amount, null as prom_mp_sku_num,null as prom_num, 1 as statistic_type, '#dt#' as data_dt
        |from ads.ads_promotion_user_affect_calc_daily where env = '#env#' and dt = '#dt#'
      """.stripMargin

  /**
   * Rows from the total table where prom_type is null, tagged statistic_type 1. promotion_id is
   * fixed at -1, and org_flag, data_type, calc_dt and calc_date_type are null, since this source
   * does not supply them.
   */
  val BIPromotionTotalDailySql1 =
    """
      |select -1L as promotion_id, channel_code, merchant_id, store_id, company_id, null as prom_store_pv, null as prom_store_uv, prom_sale_order_num as prom_store_sale_order_num, null as prom_store_sale_amount, null purchase_total_amount, null as prom_store_no_prom_sale_amount, prom_new_sale_user_num, prom_sale_user_num, prom_mp_sale_num, null as prom_mp_sale_sku_num, prom_mp_sale_amount,discount_amount as prom_mp_discount_amount, prom_mp_pv, uv as prom_mp_uv, promotion_pay_order_amount as prom_sale_amount, promotion_create_user_num as prom_order_user_num, promotion_create_order_num as prom_order_num, promotion_create_order_amount as prom_order_amount, promotion_create_mp_num as prom_order_mp_num, promotion_create_mp_amount as prom_order_mp_amount, promotion_cancel_user_num as prom_cancel_user_num, promotion_cancel_order_num as prom_cancel_order_num, promotion_cancel_order_amount as prom_cancel_order_amount, null as org_flag, null as data_type, null as calc_dt, null as calc_date_type, prom_type, promotion_type_user_new_num as prom_type_new_sale_user_num, promotion_new_user_order_amount as prom_new_sale_user_sale_amount,promotion_mp_sku_num as prom_mp_sku_num,promotion_num as prom_num, 1 as statistic_type, '#dt#' as data_dt
      |from ads.ads_promotion_total_daily where env = '#env#' and dt = '#dt#' and prom_type is null
      |"""

    .stripMargin

  /**
   * Identical to the first total template except for the filter and the tag. Rows with a non-null
   * prom_type get statistic_type 2. Because is null and is not null are complementary, each total
   * row for the env and day appears in exactly one of the two queries. For example, a row with
   * prom_type null comes out with promotion_id -1 and statistic_type 1.
   */
  val BIPromotionTotalDailySql2 =
    """
      |select -1L as promotion_id, channel_code, merchant_id, store_id, company_id, null as prom_store_pv, null as prom_store_uv, prom_sale_order_num as prom_store_sale_order_num, null as prom_store_sale_amount, null purchase_total_amount, null as prom_store_no_prom_sale_amount, prom_new_sale_user_num, prom_sale_user_num, prom_mp_sale_num, null as prom_mp_sale_sku_num, prom_mp_sale_amount,discount_amount as prom_mp_discount_amount, prom_mp_pv, uv as prom_mp_uv, promotion_pay_order_amount as prom_sale_amount, promotion_create_user_num as prom_order_user_num, promotion_create_order_num as prom_order_num, promotion_create_order_amount as prom_order_amount, promotion_create_mp_num as prom_order_mp_num, promotion_create_mp_amount as prom_order_mp_amount, promotion_cancel_user_num as prom_cancel_user_num, promotion_cancel_order_num as prom_cancel_order_num, promotion_cancel_order_amount as prom_cancel_order_amount, null as org_flag, null as data_type, null as calc_dt, null as calc_date_type, prom_type, promotion_type_user_new_num as prom_type_new_sale_user_num, promotion_new_user_order_amount as prom_new_sale_user_sale_amount,promotion_mp_sku_num as prom_mp_sku_num,promotion_num as prom_num, 2 as statistic_type, '#dt#' as data_dt
      |from ads.ads_promotion_total_daily where env = '#env#' and dt = '#dt#' and prom_type is not null
      |"""

      .stripMargin

  /**
   * Writes once per day inside the loop. If one day's query or write throws, the loop stops, and
   * the days before it have already been written.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    // One session is built per call and shared by every day in the range.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Joda DateTime.parse reads startDate and endDate, so both must be in a format it accepts, or
    // the job fails before any day runs. Period.days(1) steps the range one day at a time.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach {

      day =>
        // This string both filters each source partition through dt and becomes the literal
        // data_dt value in every output row.
        val dt = DateUtil.getDateDayString(day)

        // Dataset.union matches columns by position, not by name. All five templates must
        // therefore keep the same column count and order, and a new column has to go at the same
        // place in each. coalesce(3) cuts the result to at most three partitions without a shuffle
        // before the write.
        val resultDF = spark.sql(BIPromotionMpAffectDailySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
          .union(spark.sql(BIPromotionUserMerchantAffectDailySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
          .union(spark.sql(BIPromotionUserAffectDailySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
          .union(spark.sql(BIPromotionTotalDailySql1.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
          .union(spark.sql(BIPromotionTotalDailySql2.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))).coalesce(3)

        // The table, the day's rows, env and dt all go to SQLUtil, which decides how they map onto
        // the stored output for that day.
        SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, dt, spark)

    }

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Command-line entry point. EnvUtil turns the arguments into the request that supplies env,
   * startDate and endDate.
   */
  def main(args: Array[String]): Unit = {

    val dataSetRequest = EnvUtil.convert(args)

    calcAndSave(dataSetRequest)

  }
}
