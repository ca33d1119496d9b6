/*
 * For each day in the request's date range, aggregates order counts and amounts from
 * dwd.dwd_trade_order_inc per company, channel and region, and writes the rows to the ADS order
 * area map table. It groups the orders twice, once by receiving address (address_type '0') and
 * once by the address where the order was created (address_type '1'), and stacks the two results.
 * One Spark session is reused for every day, and the #env# and #dt# placeholders in both SQL
 * templates are filled in anew each day.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIOrderAreaMapDaily extends DataSetCalcTrait[Product] {

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Each day is queried and written on its own, so the dt passed to the insert always matches
    // the dt filled into both queries.
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {

      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      val receiveAddrDF=spark.sql(receiveAddrSQL.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))

      val orderAddrDF=spark.sql(orderAddrSQL.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))

      // union matches columns by position, so both SQL templates must keep the same select order;
      // rows whose company_id is null are then dropped.
      val resultDF=receiveAddrDF.union(orderAddrDF).where("company_id is not null")

      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)

    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???


  val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_ORDER_AREA_MAP}"

  /**
   * Groups by receiving address. In a group whose orders have is_pay_order 1, 1, 0 and amounts 10,
   * 20, 5, with both paid orders from one user, sale_order_num is 2, sale_order_amount is 30 and
   * sale_user_num is 1; collect_set(...)[0] takes one of the distinct names in the group.
   */
  val receiveAddrSQL =
    """
    |select
    |company_id,channel_code,
    |collect_set(channel_name)[0] as channel_name,
    |-1 as terminal_source,
    |sum(is_pay_order) as sale_order_num,
    |sum(if(is_pay_order==1,order_amount,0)) as sale_order_amount,
    |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
    |province_code,collect_set(province_name)[0] as province_name,
    |city_code,collect_set(city_name)[0] as city_name,
    |area_code as region_code,collect_set(area_name)[0] as region_name,
    |'0' as address_type,'#dt#' as data_dt
    |from dwd.dwd_trade_order_inc
    |where env='#env#' and dt='#dt#'
    |group by company_id,channel_code,province_code,city_code,area_code
    """.stripMargin

  /**
   * Uses the same measures as receiveAddrSQL but groups by the create_order_* address columns,
   * aliased to the receiving-address names so the union lines up.
   */
  val orderAddrSQL =
    """
   |select
   |company_id,channel_code,
   |collect_set(channel_name)[0] as channel_name,
   |-1 as terminal_source,
   |sum(is_pay_order) as sale_order_num,
   |sum(if(is_pay_order==1,order_amount,0)) as sale_order_amount,
   |count(distinct(if(is_pay_order==1,user_id,null))) as sale_user_num,
   |create_order_province_code as province_code,collect_set(create_order_province_name)[0] as province_name,
   |create_order_city_code as city_code,collect_set(create_order_city_name)[0] as city_name,
   |create_order_area_code as region_code,collect_set(create_order_area_name)[0] as region_name,
   |'1' as address_type,'#dt#' as data_dt
   |from dwd.dwd_trade_order_inc
   |where env='#env#' and dt='#dt#'
   |group by company_id,channel_code,create_order_province_code,create_order_city_code,create_order_area_code
    """.stripMargin

  def main(args: Array[String]) {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
