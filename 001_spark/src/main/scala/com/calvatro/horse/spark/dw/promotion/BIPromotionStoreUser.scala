/*
 * Sums each promotion user's order amounts per day over a window around the promotion. Users from
 * dws_promotion_user are joined with their promotion's start and end dates. Their orders inside
 * the widened window are joined in, and amounts are summed per promotion, user, channel, merchant,
 * store, company and day. calcAndSave fills in the env and passes the frame to SQLUtil for the DWS
 * table, and main builds the request from arguments.
 */
package com.calvatro.horse.spark.dw.promotion

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset

object BIPromotionStoreUser extends DataSetCalcTrait[Object]{

    val table = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_PROMOTION_STORE_USER

    /**
     * The window extends the promotion by its own length plus one day on each side: for a
     * promotion from day 10 to day 12, datediff is 2, so three days are subtracted and added, and
     * orders dated day 7 to day 15 inclusive are read. An order counts toward sales_amount only
     * when its promotion_id equals the user's promotion; other orders in the window still yield a
     * row with amount 0. The middle group by includes order_code and order_amount, so identical
     * rows for one order are collapsed before the sum. Such rows arise when several user rows join
     * the same order.
     */
    val promotionStoreUserSql =
    """
      |select 
      |promotion_id,collect_set(promotion_start_time)[0] as promotion_start_time,collect_set(promotion_end_time)[0] as promotion_end_time,
      |user_id,channel_code,merchant_id,store_id,company_id,sum(order_amount) sales_amount,dt as data_dt
      |from(
      |
      |	select
      |		company_id,promotion_id,promotion_start_time,promotion_end_time,user_id,channel_code,merchant_id,store_id,company_id,order_amount,dt
      |	from 
      |	(
      |		select 
      |		u.company_id,u.promotion_id,u.promotion_start_time,u.promotion_end_time,
      |		u.user_id,o.channel_code,o.merchant_id,o.store_id,u.company_id,if(o.promotion_id is null or (o.promotion_id != u.promotion_id), 0, o.order_amount) order_amount,o.order_code,o.dt
      |		from dwd.dwd_trade_order_inc o
      |		join 
      |
      |		(
      |
      |		select t.promotion_id, t.user_id, t.company_id, t.channel_code,t.merchant_id,t.store_id,
      |		collect_set(to_date(p.start_time))[0] as promotion_start_time,
      |		collect_set(to_date(p.end_time))[0] as promotion_end_time,
      |		collect_set(date_sub(p.start_time, datediff(p.end_time,p.start_time)+1))[0] as calc_start_time,
      |		collect_set(date_add(p.end_time, datediff(p.end_time,p.start_time)+1))[0] as calc_end_time
      |		from dws.dws_promotion_user t
      |		join ods.ods_promotion_promotion p on t.promotion_id = p.id and t.company_id = p.company_id and p.env = '#env#'
      |		where t.env = '#env#'
      |		group by t.promotion_id, t.user_id, t.company_id, t.channel_code,t.merchant_id,t.store_id
      |
      |		)
      |
      |		u on o.env='#env#' and o.user_id = u.user_id and o.company_id = u.company_id and o.dt >= u.calc_start_time and o.dt <= u.calc_end_time
      |	)
      |	group by company_id,promotion_id,promotion_start_time,promotion_end_time,user_id,channel_code,merchant_id,store_id,company_id,order_code,order_amount,dt
      |) tmp
      | group by promotion_id,user_id,channel_code,merchant_id,store_id,company_id,dt
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // All #env# occurrences are replaced, so the orders, promotion users and promotions are all
    // filtered to the same environment.
    val dataFrame = spark.sql(promotionStoreUserSql.replaceAll("#env#", dataSetRequest.env)).toDF()
    SQLUtil.doInsertNewDirectoryDFAtomicFull(table, dataFrame, dataSetRequest.env, spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
