/*
 * Builds the daily return-item table. It joins that day's return rows from
 * dwd.dwd_trade_order_return_inc with raw return items, then adds the order's region and the order
 * item's category and channel. For each day in the request's range, the placeholders are filled,
 * the query runs, exact duplicate rows are dropped and the result is written for that day. The
 * code reads the return table, so that table's partition for a day must be filled before this runs
 * for the same day.
 */
package com.calvatro.horse.spark.dw.order

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.joda.time.{DateTime, Period}

object BIOrderReturnItemInc extends DataSetCalcTrait[Product]{
  val tableName = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_TRADE_ORDER_RETURN_ITEM_INC}"
  /**
   * Items use an inner join, so returns with no item rows for the day drop out. A missing order or
   * order item only leaves the region or category columns null. data_dt stores the processed day
   * as a column.
   */
  val selectSql =
    """ select
                  |b.return_id, b.order_code, b.merchant_id, b.mp_id,
                  |b.product_price_final,
                  |b.product_item_num, b.piecework_unit,
                  |b.product_total_amount,
                  |b.return_product_item_num,
                  |b.amount_share_actual_return,
                  |b.product_cname, b.create_time, b.update_time, b.company_id,
                  |b.product_pic_path,
                  |b.so_item_id,
                  |b.product_price_sale,
                  |b.buy_type,
                  |b.product_price_settle,
                  |b.code, b.brand_name, b.brand_id,
                  |b.apply_return_amount, b.actual_return_amount,
                  |a.username,a.mobile, a.email,a.level_code,a.level_name,a.member_type,b.store_mp_id,
                  |a.store_id,a.store_name,a.return_reason,o.province_code,o.province_name,o.city_code,o.city_name,o.area_code,o.area_name,oi.category_id,oi.category_name,oi.channel_code,oi.channel_name,
                  |'#dt#' as data_dt,
                  |a.return_status,a.is_completion_order
                  |from dwd.dwd_trade_order_return_inc a
                  | join ods.ods_oms_so_return_item_inc b on  b.env = '#env#' and b.dt='#dt#' and a.id=b.return_id and a.company_id=b.company_id
                  | left join dwd.dwd_trade_order_inc o on o.env='#env#' and o.dt='#dt#' and a.order_code = o.order_code and a.company_id = o.company_id
                  | left join dwd.dwd_trade_order_item_inc oi on oi.env='#env#' and oi.dt='#dt#' and b.so_item_id = oi.id and a.company_id = oi.company_id
                  | where a.env='#env#' and a.dt='#dt#'
                |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val dateList = DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
    dateList.foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // Only env comes from the new request here; the day is taken from dt directly.
      val sql = selectSql.replaceAll("#env#",newDataSetRequest.env).replaceAll("#dt#",dt)
      println("bi_order_return_item_inc sql is "+sql)

      // dropDuplicates removes rows that are equal in every column, such as rows repeated when a
      // joined table has several matches.
      val df = spark.sql(sql).toDF().dropDuplicates
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, df, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): org.apache.spark.sql.Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
