/*
 * Builds the daily order-item fact rows by joining each day's raw order items to that day's rows
 * in dwd.dwd_trade_order_inc. That table supplies the user, channel, source, store-name, guide and
 * promotion columns. calcAndSave joins selectSql and whereSql into one query per day, fills #env#
 * and #dt#, removes duplicate rows and writes the result into that day's partition. The order join
 * is an inner join, so an item is kept only when its order already has a row for the same env and
 * day.
 */
package com.calvatro.horse.spark.dw.order

import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}
import com.calvatro.horse.spark.common.DataBaseNameConstants._

object BIOrderItemInc extends DataSetCalcTrait[Product] {

  val tableName = DWD + "." + TableNameContants.DWD_TRADE_ORDER_ITEM_INC
  /**
   * Column list, with the FROM part kept separately in whereSql. product_item_amount is converted
   * by its currency rate unless the rate is null or not positive. store_id falls back to the
   * product's store when the item's store_id is not above 0. purchase_total_amount is quantity
   * times the tax-inclusive purchase price, taken from dim_mp first and from the price table
   * otherwise: 3 items at 12.5 give 37.5. is_no_promotion_sale is 1 when the sale price equals the
   * original price.
   */
  val selectSql =
    """ select
      |b.order_code,  NVL(b.user_id, b.order_code) as user_id,  b.merchant_id, b.product_id, b.mp_id,
      |round(b.product_item_amount*if(NVL(b.product_item_currency_rate,0)<=0,1,b.product_item_currency_rate),2) as product_item_amount,
      |b.product_item_currency, b.product_item_currency_rate, b.product_item_num,
      |b.product_cname, b.product_pic_path, b.product_sale_type,
      |b.product_price_original,
      |b.product_price_market,
      |b.product_price_sale,
      |b.product_tax_amount,
      |b.buy_type,
      |b.pm_give_points,
      |b.product_gross_weight,
      |b.create_time, b.update_time, b.company_id,
      |b.parent_order_code,
      |b.product_item_before_amount,
      |b.code,
      |b.third_merchant_product_code, b.unit,
      |b.product_price_before_final,
      |b.comment_status, b.brand_id, b.brand_name, b.category_id, b.category_name,
      |b.whole_category_name,
      |mp.parent_id as series_parent_id,
      |b.relation_mp_id, b.type, b.bar_code,
      |a.username, a.mobile, a.email, a.is_create_order,
      |a.is_pay_order, a.order_channel,a .is_new_user_order,
      |a.terminal_source,a.outer_source,a.inner_source,a.guide_source,if(c.user_id is not null,1,0) is_user_first_product,if(b.store_id>0,b.store_id,mp.store_id) as store_id,a.channel_code,a.channel_name,a.merchant_name,NVL(a.store_name,'其他店铺') as store_name,
      |b.product_item_num*NVL(mp.purchase_price_with_tax,p.purchase_price_with_tax) as purchase_total_amount,b.id,a.guide_user_id,if(b.product_price_sale == b.product_price_original, 1, 0) as is_no_promotion_sale,b.store_mp_id,
      |if(a.promotion_id is not null,1, 0) is_promotion_order,
      |a.promotion_id,
      |a.order_source,
      |ssa.amount_share_promotion,
      |a.third_user_id,
      |b.service_shop_id,
      |b.sku_id
    """.stripMargin
  /**
   * is_user_first_product is 1 when dwd_user_first_pay_mp_inc, read up to and including dt,
   * records this order and store product as the user's first paid one. The order-level filter on
   * a.dt limits the orders to the single day dt.
   */
  val whereSql =
    """ from dwd.dwd_trade_order_inc a
                 | join ods.ods_oms_so_item_inc b on b.env = '#env#' and b.dt='#dt#' and a.order_code=b.order_code and a.company_id=b.company_id
                 | left join dim.dim_mp mp on mp.env = '#env#' and b.env = '#env#' and b.dt='#dt#' and mp.company_id=b.company_id and mp.id=b.store_mp_id
                 | left join dwd.dwd_user_first_pay_mp_inc c on c.env='#env#' and c.dt<='#dt#' and b.company_id = c.company_id and b.user_id = c.user_id and b.store_mp_id = c.first_product_id and b.order_code=c.order_code
                 | left join ods.ods_product_merchant_product_price p on p.env='#env#' and a.company_id=p.company_id and b.mp_id=p.merchant_product_id and a.merchant_id=p.merchant_id
                 | left join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and b.id = ssa.so_item_id and b.order_code = ssa.order_code
                 | where a.env='#env#' and a.dt>='#dt#' and a.dt<='#dt#'
                 | """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // 单天运行
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)

      var newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // Both fragments share the same #env# and #dt# placeholders, so one replacement pass fills
      // the whole query.
      var sql = selectSql + whereSql
      var replacedSql = sql.replaceAll("#env#", newDataSetRequest.env).replaceAll("#dt#", dt)
      println("bi_order_item_inc sql is " + replacedSql)
      // dropDuplicates removes rows that are identical in every column, such as repeats that arise
      // when a left-joined table matches one item with several rows.
      val df = spark.sql(replacedSql).toDF().dropDuplicates()

      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, df, dataSetRequest.env, dt, spark)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {
    ???
  }

  /**
   * Entry point: the arguments become the request whose date range calcAndSave walks day by day.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest);
  }
}
