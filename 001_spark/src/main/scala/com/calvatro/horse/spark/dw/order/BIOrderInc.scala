/*
 * Builds the daily order-level fact rows for the DWD layer from the raw order increments using
 * Spark SQL. For each day between the request's start and end date, calcAndSave first builds two
 * per-order helper temp views: the guide user taken from rebate records, and the order's promotion
 * ids joined by spaces. It then puts their generated names, the env and the day into the main
 * query template and writes the result into that day's partition through SQLUtil. Every template
 * holds #env#, #dt# or view-name placeholders, which must be filled by string replacement before
 * spark.sql can run it.
 */
package com.calvatro.horse.spark.dw.order

import com.calvatro.horse.spark.common.DataBaseNameConstants.DWD
import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.BIOrder
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIOrderInc extends DataSetCalcTrait[BIOrder] {

  /**
   * Target table written by calcAndSave, formed as database.table.
   */
  val tableName = DWD + "." + TableNameContants.DWD_TRADE_ORDER_INC
  /**
   * Main per-day query over leaf orders (is_leaf = 1) of ods_oms_so_inc. Every join is a left
   * join, so an order keeps its row even when user, area, channel or helper data is missing.
   * order_amount is converted by currency_rate unless the rate is null or not positive: 100.00 at
   * rate 6.5 gives 650.00, and at rate 0 it stays 100.00. For payment types 2 and 7, both
   * is_pay_order and payment_time follow create_time instead of the payment confirm date.
   * order_channel is recoded into terminal_source: 2 becomes 8, and any unlisted value becomes 99.
   */
  val order_calc_sql =
    """select
      |a.order_code,a.parent_order_code,a.is_leaf,
      |NVL(a.user_id, a.order_code) as user_id,
      |a.merchant_id,
      |round(a.order_amount*if(NVL(a.currency_rate,0)<=0,1,a.currency_rate),2) as order_amount,
      |a.product_amount, a.tax_amount,
      |a.order_status,
      |a.order_payment_type, a.order_payment_status,
      |a.order_payment_confirm_date,
      |a.order_delivery_fee,
      |a.order_paid_by_coupon,
      |a.order_promotion_discount,
      |a.order_give_points,
      |a.order_cance_operate_type,
      |a.order_delivery_method_id,
      |a.order_source, a.order_channel,
      |a.order_promotion_status,
      |a.order_logistics_time,
      |a.order_delete_status,
      |a.create_time, a.company_id,
      |a.order_before_amount,
      |a.order_before_delivery_fee,
      |a.out_order_code, a.source_code, a.order_type,
      |b.name as username,b.mobile, b.email,
      |if(to_date(a.create_time)='#dt#',1,0) is_create_order,
      |if(a.order_payment_type IN (2,7),if(to_date(a.create_time)='#dt#',1,0),
      |if(to_date(a.order_payment_confirm_date)='#dt#',1,0)) as is_pay_order,
      |if(to_date(a.order_logistics_time)='#dt#',1,0) is_logistics_order,
      |if(a.out_order_code is not null,1,0) is_outer_order,1 as is_owner_order,if(d.user_id is not null,1,0) as is_new_user_order,
      |case a.order_channel
      |when 1 then 1
      |when 2 then 8
      |when 3 then 9
      |when 4 then 4
      |when 5 then 2
      |else 99
      |end terminal_source,
      |if(a.out_order_code is not null,a.sys_source,'inner_sys') outer_source,
      |if(a.sys_source='INTEGRAL_MALL',101,a.order_source) inner_source,1 as guide_source,
      |e.product_item_num, e.order_item_num,
      |if(a.order_payment_type IN (2,7),a.create_time,a.order_payment_confirm_date) as payment_time,
      |NVL(a.store_id,-99) as store_id,
      |sc.channel_code, sc.channel_name,
      |if(g.level==1,a.good_receiver_province_code,null) as province_code,
      |if(g.level==1,g.name,null) as province_name,
      |if(h.level==2,a.good_receiver_city_code,null) as city_code,
      |if(h.level==2,h.name,null) as city_name,
      |if(i.level==3,a.good_receiver_area_code,null) as area_code,
      |if(i.level==3,i.name,null) as area_name,
      |ub.create_order_province_code, ub.create_order_province_name, ub.create_order_city_code, ub.create_order_city_name, ub.create_order_area_code, ub.create_order_area_name,
      |merchant.org_name as merchant_name, NVL(store.org_name,'其他店铺') as store_name,
      |f.guide_user_id,
      |if(pii.promotion_id is not null,1, 0) is_promotion_order,
      |pii.promotion_id,
      |a.third_user_id
      |
      |
      |from ods.ods_oms_so_inc a
      |left join
      |#promotionOrderTempView# pii on a.order_code = pii.order_code and a.company_id = pii.company_id
      |left join dim.dim_user b on b.env = '#env#' and a.company_id=b.company_id and a.user_id = b.id
      |left join dwd.dwd_trade_user_first_pay_order_inc d on d.env='#env#' and a.company_id=d.company_id and d.data_type = 1 and a.user_id = d.user_id and a.order_code=d.first_order_code
      | and d.dt ='#dt#'
      |left join
      | (select company_id,order_code,sum(product_item_num) as product_item_num,count(1) as order_item_num
      | from ods.ods_oms_so_item_inc
      | where env='#env#' and dt='#dt#'
      | group by company_id,order_code) e
      | on a.company_id=e.company_id and a.order_code=e.order_code
      |left join
      | (select
      | company_id, order_code,
      | collect_set(province_code)[0] as create_order_province_code,
      | collect_set(province_name)[0] as create_order_province_name,
      | collect_set(city_code)[0] as create_order_city_code,
      | collect_set(city_name)[0] as create_order_city_name,
      | collect_set(area_code)[0] as create_order_area_code,
      | collect_set(area_name)[0] as create_order_area_name
      | from dwd.dwd_user_behavior_inc
      | where env='#env#' and dt='#dt#' and event_name in (6,7) and order_code is not null
      | group by company_id,order_code) ub  on a.company_id=ub.company_id and a.order_code=ub.order_code
      |left join dim.dim_merchant merchant on a.company_id=merchant.company_id and a.merchant_id=merchant.org_id and merchant.env='#env#'
      |left join dim.dim_merchant store on a.company_id=store.company_id and a.store_id=store.org_id and store.env='#env#'
      |left join #orderGuideUserTempView# f on a.order_code = f.order_code and a.company_id = f.company_id
      |left join ods.ods_misc_area g on g.env='#env#' and a.good_receiver_province_code=g.code
      |left join ods.ods_misc_area h on h.env='#env#' and a.good_receiver_city_code=h.code
      |left join ods.ods_misc_area i on i.env='#env#' and a.good_receiver_area_code=i.code
	    |left join ods.ods_bi_sys_channel sc on sc.env='#env#' and sc.company_id = a.company_id and sc.channel_code=a.sys_source
      | where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1
      | """.stripMargin
  /**
   * Collapses an order's promotion ids into one space-separated string, with duplicates removed by
   * collect_set, giving one row per company and order. The main query sets is_promotion_order to 1
   * whenever such a row exists.
   */
  val promotionOrderSql =
    """
      |select company_id,order_code,concat_ws(' ',collect_set(promotion_id)) as promotion_id
      |from dwd.dwd_promotion_item_inc  where env='#env#' and dt='#dt#'
      |group by company_id,order_code
      |""".stripMargin

  /**
   * Keeps one rebate user of type 3 per order as guide_user_id. collect_set(...)[0] takes an
   * arbitrary element when an order has several distinct such users.
   */
  val orderGuideUserSql =
    """
      |select company_id, order_code, collect_set(rebate_user_id)[0] as guide_user_id
      |from ods.ods_oms_so_rebate_inc  where env='#env#' and dt='#dt#' and rebate_user_type=3
      |group by company_id, order_code
    """.stripMargin

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[BIOrder] = {
    ???
  }

  /**
   * Works through the requested range one day at a time, so each day's queries read only that
   * day's dt partitions and replace only that day's output.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // 单天运行
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      // dt is substituted for #dt# in all three queries and is also the partition written.
      val dt = DateUtil.getDateDayString(day)
      var newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // The timestamp suffix gives each day a fresh view name. The two prefixes differ, so both
      // views coexist even when the milliseconds match. Both views must exist before the main
      // query runs, because it joins them by name.
      val orderGuideUserTempView = "guideUserTempView" + System.currentTimeMillis()
      spark.sql(orderGuideUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(orderGuideUserTempView)

      val promotionOrderTempView = "promotionOrderTempView" + System.currentTimeMillis()
      spark.sql(promotionOrderSql.replaceAll("#dt#", dt).replaceAll("#env#", newDataSetRequest.env)).createOrReplaceTempView(promotionOrderTempView)
      val sql = order_calc_sql.replaceAll("#dt#", dt).replaceAll("#env#", newDataSetRequest.env).replaceAll("#orderGuideUserTempView#", orderGuideUserTempView).replaceAll("#promotionOrderTempView#", promotionOrderTempView)
      println("BIOrderIncDS sql is " + sql)
      val orderDF = spark.sql(sql)

      // Writes orderDF into the table's partition for this env and day through SQLUtil's atomic
      // new-directory insert.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, orderDF, dataSetRequest.env, dt, spark)

      // The views are dropped only after the insert, because orderDF is evaluated lazily and reads
      // them when the write executes it. Dropping them earlier would leave the query with missing
      // views.
      SQLUtil.dropTempTable(spark, orderGuideUserTempView)
      SQLUtil.dropTempTable(spark, promotionOrderTempView)
    }
  }

  /**
   * Command-line entry point: EnvUtil.convert turns args into the request whose env, startDate and
   * endDate drive calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest);
  }

}
