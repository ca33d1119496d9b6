/*
 * Builds the daily promotion-by-product metrics table for each day between the request's start and
 * end dates. For each day it fills the #env# and #dt# placeholders in four SQL templates and
 * registers each result as a temp view: sales per promotion and product, page views and visitors,
 * bargain participants, and group-buy counts. The result template joins these views and is unioned
 * with the rows from BIOrgPromotionProductDailyWithoutPromotion.calc, which carry promotion_id -1.
 * The combined rows are written as that day's partition, and the four views are then dropped.
 */
package com.calvatro.horse.spark.dr.promotion

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 运营推广商品分析表
  */
object BIOrgPromotionProductDaily extends DataSetCalcTrait[Object]{

  /**
   * Target table name, built as the ADS database name, a dot, then the table constant.
   */
  val table= DataBaseNameConstants.ADS + "." + TableNameContants.ADS_ORG_PROMOTION_PRODUCT_DAILY

  //促销活动维度指标表
  val tmp_data_sql1 =
    """
      |select
      |tmp.promotion_id,
      |tmp.store_mp_id,
      |SUM(tmp.sale_amount) sale_amount,
      |SUM(tmp.sale_num) sale_num,
      |count(distinct(tmp.user_id)) as sale_user_num,
      |count(distinct(tmp.create_order_code)) as create_sales_order_num,
      |SUM(tmp.discount_amount) discount_amount,
      |sum(ifnull(tmp.share_num,0)) as share_num,
      |sum(ifnull(tmp.share_user_num,0)) as share_user_num,
      |sum(ifnull(tmp.spell_group_user_num, 0)) as spell_group_user_num,
      |sum(ifnull(tmp.bargain_count,0)) as bargain_count,
      |tmp.channel_code,
      |tmp.merchant_id,
      |tmp.store_id,
      |tmp.company_id
      |
      |from (
      |select
      |a.order_code,
      |if(collect_set(b.is_pay_order)[0] == 1,b.user_id,null) as user_id,
      |a.promotion_id,
      |a.store_mp_id,
      |b.channel_code,
      |b.merchant_id,
      |b.store_id,
      |a.company_id,
      |SUM(if(b.is_pay_order = 1,b.product_item_amount,0)) sale_amount,
      |sum(if(b.is_pay_order = 1,b.product_item_num,0)) as sale_num,
      |sum(if(b.is_pay_order = 1,ssa.amount_share_promotion,0)) as discount_amount,
      |sum(ifnull(a.share_num,0)) as share_num,
      |sum(ifnull(a.share_user_num,0)) as share_user_num,
      |sum(ifnull(a.spell_group_user_num, 0)) as spell_group_user_num,
      |sum(ifnull(a.bargain_count,0)) as bargain_count,
      |if(collect_set(b.is_create_order)[0] == 1, a.order_code,null) as create_order_code
      |
      |from dwd.dwd_promotion_item_inc a
      |join dwd.dwd_trade_order_item_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.store_mp_id = b.store_mp_id and a.so_item_id = b.id
      |join dwd.dwd_trade_order_inc o on o.env='#env#' and o.dt='#dt#' and a.order_code = o.order_code
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and b.id = ssa.so_item_id and b.order_code = ssa.order_code
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.order_code,b.user_id,a.promotion_id, a.store_mp_id, b.channel_code, b.merchant_id, b.store_id, a.company_id
      |
      |) tmp
      |group by tmp.promotion_id, tmp.store_mp_id, tmp.channel_code, tmp.merchant_id, tmp.store_id, tmp.company_id
      |""".stripMargin

  //商品浏览量和访客数
  val tmp_data_sql2=
    """
      |select
      |a.promotion_id, a.store_mp_id, mp.channel_code, mp.merchant_id, mp.store_id, mp.company_id,
      |sum(mp.pv) pv,
      |sum(mp.uv) uv
      |
      |from (
      |
      |select
      |pii.company_id,
      |pii.promotion_id,
      |pii.store_mp_id
      |from dwd.dwd_promotion_item_inc pii
      |where env='#env#'
      |group by pii.company_id,pii.promotion_id,pii.store_mp_id
      |
      |) a
      |join ods.ods_promotion_promotion p on p.env='#env#' and a.promotion_id = p.id
      |join ads.ads_merchant_product_daily mp on mp.env='#env#' and mp.dt='#dt#' and mp.dt>=to_date(p.start_time) and mp.dt<=to_date(p.end_time) and a.store_mp_id = mp.id and mp.store_id != -1
      |group by a.promotion_id, a.store_mp_id, mp.channel_code, mp.merchant_id, mp.store_id, mp.company_id
    """.stripMargin

  //砍价参与人数
  val cutPriceDataSql =
    """
      |select
      |ref_theme_id as promotion_id,
      |mp_id as store_mp_id,
      |channel_code,
      |merchant_id,
      |store_id,
      |company_id,
      |count(distinct cut_user_id) as bargain_user_num
      |from ods.ods_promotion_cut_price_record_inc
      |where env='#env#'
      |group by ref_theme_id,mp_id,channel_code,merchant_id,store_id,company_id
      |""".stripMargin

  //拼团团次
  val patchDataSql=
    """
      |select
      |pgi.ref_patch_groupon_theme as promotion_id,
      |pgi.mp_id as store_mp_id,
      |pgi.channel_code as channel_code,
      |mp.merchant_id,
      |mp.store_id,
      |pgi.company_id,
      |count(1) as spell_group_count,
      |count(if(pgi.status=3,1,null)) as success_spell_group_count
      |from ods.ods_promotion_patch_groupon_inst pgi
      |left join ods.ods_product_merchant_product mp on mp.env='#env#' and pgi.company_id = mp.company_id and pgi.mp_id = mp.id
      |where pgi.env='#env#' and pgi.dt='#dt#'
      |group by pgi.ref_patch_groupon_theme,pgi.mp_id,pgi.channel_code,mp.merchant_id,mp.store_id,pgi.company_id
      |""".stripMargin

  //结果表
  val result_data_sql =
    """
      |select
      |
      |COALESCE(tmp1.promotion_id, tmp2.promotion_id) promotion_id,
      |COALESCE(tmp1.store_mp_id, tmp2.store_mp_id) store_mp_id,
      |tmp1.sale_amount,
      |tmp1.sale_num,
      |tmp1.sale_user_num,
      |tmp1.discount_amount,
      |tmp2.pv,
      |tmp2.uv,
      |tmp1.create_sales_order_num,
      |tmp1.share_num,
      |tmp1.share_user_num,
      |p.spell_group_count,
      |tmp1.spell_group_user_num,
      |tmp1.bargain_count,
      |cpr.bargain_user_num,
      |COALESCE(tmp1.channel_code, tmp2.channel_code) channel_code,
      |COALESCE(tmp1.merchant_id, tmp2.merchant_id) merchant_id,
      |COALESCE(tmp1.store_id, tmp2.store_id) store_id,
      |COALESCE(tmp1.company_id, tmp2.company_id) company_id,
      |'#dt#' as data_dt,
      |p.success_spell_group_count
      |
      |from #tempDataView1# tmp1
      |full outer join #tempDataView2# tmp2
      |on tmp1.promotion_id= tmp2.promotion_id and tmp1.store_mp_id = tmp2.store_mp_id and tmp1.channel_code = tmp2.channel_code and tmp1.merchant_id = tmp2.merchant_id
      |left join #cutDataView# cpr
      |on tmp1.promotion_id= cpr.promotion_id and tmp1.store_mp_id = cpr.store_mp_id and tmp1.channel_code = cpr.channel_code and tmp1.merchant_id = cpr.merchant_id
      |and tmp1.store_id = cpr.store_id and tmp1.company_id = cpr.company_id
      |left join #patchDataView# p
      |on tmp1.promotion_id= p.promotion_id and tmp1.store_mp_id = p.store_mp_id and tmp1.channel_code = p.channel_code and tmp1.merchant_id = p.merchant_id
      |and tmp1.store_id = p.store_id and tmp1.company_id = p.company_id
      |""".stripMargin

  /**
   * Builds one Spark session and reuses it for every day. Each day is computed and written on its
   * own, so one day's result does not depend on another day's views.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark= SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Parses both request dates with Joda DateTime.parse and loops over the days
    // DateUtil.dateRange yields for a one-day step. That day, formatted by getDateDayString,
    // becomes the #dt# value in every template.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1)).foreach(day=>{
      val dt = DateUtil.getDateDayString(day)
      // The millisecond suffix gives each day's view its own name. Without it,
      // createOrReplaceTempView would silently replace a view of the same name.
      val tempDataView1 = s"temp_data_view1${System.currentTimeMillis()}"
      // replaceAll treats its first argument as a regex and gives '$' and '\' special meaning in
      // the replacement. The placeholders contain neither, and env and dt must not contain them
      // either if they are to be inserted literally.
      spark.sql(tmp_data_sql1.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt)).createOrReplaceTempView(tempDataView1)
      val tempDataView2 = s"temp_data_view2${System.currentTimeMillis()}"
      // Unlike the sales view, the promotion items here are read across all dt values for the env.
      // Page views and visitors from ads_merchant_product_daily count only when the day lies
      // between the promotion's start_time and end_time dates. Rows with store_id -1 are excluded.
      spark.sql(tmp_data_sql2.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt)).createOrReplaceTempView(tempDataView2)
      val cutDataView= s"cutDataView${System.currentTimeMillis()}"
      // cutPriceDataSql has no #dt# placeholder, so the dt replacement does nothing. Bargain
      // participants are counted over every record for the env, with distinct cut_user_id per
      // promotion, product, channel, merchant, store and company.
      spark.sql(cutPriceDataSql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt)).createOrReplaceTempView(cutDataView)
      val patchDataView= s"patchDataView${System.currentTimeMillis()}"
      // Only group-buy instances for this dt are counted. Merchant and store come from a left join
      // on the merchant product table, so they are null when no product row matches.
      spark.sql(patchDataSql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt)).createOrReplaceTempView(patchDataView)
      // The view-name placeholders are replaced first and env and dt after them, so a view name
      // cannot be altered by the later replacements. Sales and traffic rows are full-outer-joined,
      // and bargain and group-buy counts are left-joined on tmp1's keys only. A product with
      // traffic but no sales therefore keeps pv and uv but gets null bargain and group-buy counts.
      val resultDF1 = spark.sql(result_data_sql.replaceAll("#tempDataView1#",tempDataView1).replaceAll("#tempDataView2#",tempDataView2)
        .replaceAll("#cutDataView#",cutDataView).replaceAll("#patchDataView#",patchDataView).replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt))
      // Adds the promotion-independent rows for the same day and env.
      val resultDF2= BIOrgPromotionProductDailyWithoutPromotion.calc(spark, dt, dataSetRequest.env)
      // Dataset.union matches columns by position, not name. Both result templates must list the
      // same 21 columns in the same order, for example with data_dt in position 20 and
      // success_spell_group_count last.
      val resultDF= resultDF1.union(resultDF2)

      // Writes the day's combined rows into the target table for this env and dt.
      SQLUtil.doInsertNewDirectoryDFAtomic(table,resultDF,dataSetRequest.env,dt,spark)
      // Removes this day's four views once the write is done, so they do not build up in the
      // session across the loop.
      SQLUtil.dropTempTable(spark,tempDataView1,tempDataView2,cutDataView,patchDataView)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    // Entry point: the command-line arguments are converted into the request that supplies env and
    // the date range.
    val dataSetRequest: DataSetRequest= EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
