/*
 * Computes daily order and sales measures per company and membership level for each day in a
 * requested range. For each day both templates get env and dt filled in. One totals all channels
 * under the channel code '-1', and the other splits the same measures by the order's channel_code.
 * Their union is written to table for that env and dt.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.DataBaseNameConstants
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.common.DateUtil
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import com.calvatro.horse.spark.common._
import org.joda.time.{DateTime, Period}

object UserLevelTradeDaily extends DataSetCalcTrait[Object] {


  val table = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_USER_LEVEL_TRADE_DAILY

  /**
   * Each count(distinct if(cond, x, null)) counts only rows that meet cond, because count ignores
   * nulls. For example, a user with two paid orders with different codes adds 1 to sale_user_num
   * and 2 to sale_order_num. A sum whose condition matches no row in a group is null, not 0.
   * repeat_user_num counts paying users on orders not flagged as new-user orders.
   */
  val orderSql =
    """
      |select u.membership_level_code, u.membership_level_name, '-1' as channel_code,
      |count(distinct if(o.is_create_order = 1, o.user_id, null)) as order_user_num,
      |count(distinct if(o.is_create_order = 1, o.order_code, null)) as order_num,
      |sum(if(o.is_create_order = 1, o.order_amount, null)) as order_amount,
      |count(distinct if(o.is_pay_order = 1, o.user_id, null)) as sale_user_num,
      |count(distinct if(o.is_pay_order = 1, o.order_code, null)) as sale_order_num,
      |sum(if(o.is_pay_order = 1, o.order_amount, null)) as sale_amount,
      |count(distinct if(o.is_new_user_order = 1, o.user_id, null)) as new_sale_user_num,
      |sum(if(o.is_new_user_order = 1, o.order_amount, null)) as new_sale_user_sale_amount,
      |count(distinct if(o.is_pay_order = 1 and o.is_new_user_order = 0, o.user_id, null)) as repeat_user_num,
      |o.company_id,
      |'#dt#' as data_dt
      |from dim.dim_user u
      |join dwd.dwd_trade_order_inc o on u.env = '#env#' and o.env = '#env#'  and o.dt = '#dt#' and o.user_id = u.id
      |group by o.company_id, u.membership_level_code, u.membership_level_name
    """.stripMargin


  /**
   * Has the same measures as orderSql, with channel_code added to the select and the grouping.
   * Each level therefore gets one row per channel next to its '-1' total row.
   */
  val orderChannelSql =
    """
      |select u.membership_level_code, u.membership_level_name, o.channel_code,
      |count(distinct if(o.is_create_order = 1, o.user_id, null)) as order_user_num,
      |count(distinct if(o.is_create_order = 1, o.order_code, null)) as order_num,
      |sum(if(o.is_create_order = 1, o.order_amount, null)) as order_amount,
      |count(distinct if(o.is_pay_order = 1, o.user_id, null)) as sale_user_num,
      |count(distinct if(o.is_pay_order = 1, o.order_code, null)) as sale_order_num,
      |sum(if(o.is_pay_order = 1, o.order_amount, null)) as sale_amount,
      |count(distinct if(o.is_new_user_order = 1, o.user_id, null)) as new_sale_user_num,
      |sum(if(o.is_new_user_order = 1, o.order_amount, null)) as new_sale_user_sale_amount,
      |count(distinct if(o.is_pay_order = 1 and o.is_new_user_order = 0, o.user_id, null)) as repeat_user_num,
      |o.company_id,
      |'#dt#' as data_dt
      |from dim.dim_user u
      |join dwd.dwd_trade_order_inc o on u.env = '#env#' and o.env = '#env#' and o.dt = '#dt#' and o.user_id = u.id
      |group by o.company_id, u.membership_level_code, u.membership_level_name, o.channel_code
    """.stripMargin
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Each day in the range is computed and written on its own, with dt as the formatted day
    // string used both in the SQL and in the insert.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)

      val orderDF = spark.sql(orderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))

      val orderChannelDF = spark.sql(orderChannelSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))

      // union pairs columns by position, so both templates must select the same columns in the
      // same order, with channel_code third.
      val resultDF = orderDF.union(orderChannelDF)

      SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
