/*
 * Builds, for each day in a requested range, one row per merchant product, channel, company,
 * terminal and outer, inner and guide source, holding sales, traffic, return, rating and promotion
 * figures for that day. The SQL templates held in the vals carry #env# and #dt# placeholders. For
 * each day, calcAndSave fills the placeholders and registers each query's result as a temp view. A
 * final query joins the order-item, behavior and rating views, enriches the rows from dim.dim_mp
 * and the promotion view, and hands the result to SQLUtil for the table's env and dt partition.
 * main turns command-line arguments into the DataSetRequest that drives the whole run.
 */
package com.calvatro.horse.spark.dr.mp

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.BIMerchantProduct
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * A singleton whose calcAndSave fills the daily table; main is the job's entry point, and the SQL
 * vals are immutable templates that every day's run reuses.
 */
object BIMerchantProductDaily extends DataSetCalcTrait[BIMerchantProduct]{

  /**
   * Fully qualified name of the target table, built as database dot table from the shared
   * constants; SQLUtil receives it on every daily write.
   */
  val table = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_MP_DAILY

  /**
   * Order-item side. It sums paid-order amounts and counts per mp, source fields, company,
   * merchant, store and channel, and joins share amounts for the discount. It then
   * full-outer-joins completed returns on company, mp, terminal and the three source fields. The
   * return side fixes outer, inner and guide source to 0. For example, if mp 10 sold only with
   * guide_source 2 and had a return, the two groups do not match, so the return appears as its own
   * row with null sales columns. mp, channel and store are taken from whichever side is present.
   */
  val biOrderItemIncSql =
    """
      |select
      |COALESCE(a.mp_id, b.mp_id) as mp_id,
      |COALESCE(a.outer_source, b.outer_source) as outer_source,
      |COALESCE(a.terminal_source, b.terminal_source) as terminal_source,
      |COALESCE(a.inner_source, b.inner_source) as inner_source,
      |COALESCE(a.guide_source, b.guide_source) as guide_source,
      |a.product_cname,a.sales_amount,a.sale_amount,a.sales_num,a.user_repeat_purchase_order_num,a.sales_order_num,COALESCE(a.company_id, b.company_id) as company_id,
      |COALESCE(a.channel_code, b.channel_code) as channel_code,
      |COALESCE(a.channel_name, b.channel_name) as channel_name,
      |a.sale_user_num,COALESCE(a.merchant_id, b.merchant_id) as merchant_id,COALESCE(a.store_id, b.store_id) as store_id,
      |a.store_name,
      |a.purchase_total_amount,
      |a.no_promotion_sale_count,
      |a.product_price_original,
      |a.no_promotion_sale_amount,
      |a.discount_amount,
      |b.return_order_num,
      |b.return_num,
      |b.return_order_amount,
      |a.point_mp_sales_num,
      |a.order_sales_num,
      |a.order_sales_order_num,
      |a.order_user_num
      |from
      |(select a.store_mp_id as mp_id,a.outer_source,a.terminal_source,a.inner_source,a.guide_source, collect_set(a.product_cname)[0] as product_cname,
      |sum(if(a.is_pay_order = 1, a.product_item_amount, 0)) as sales_amount,sum(if(a.is_pay_order = 1, a.product_item_amount, 0)) as sale_amount,
      |sum(if(a.is_pay_order = 1, a.product_item_num,0)) as sales_num,
      |count(distinct if(a.is_pay_order = 1 and a.is_user_first_product=0,a.order_code,null)) as user_repeat_purchase_order_num,
      |count(distinct if(a.is_pay_order = 1, a.order_code, null)) as sales_order_num,a.company_id,a.channel_code,
      |collect_set(a.channel_name)[0] as channel_name,
      |count(distinct if(a.is_pay_order = 1, a.user_id, null)) as sale_user_num,a.merchant_id,a.store_id,
      |collect_set(a.store_name)[0] as store_name,
      |sum(if(a.is_pay_order = 1, a.purchase_total_amount, 0)) as purchase_total_amount,
      |sum(if(a.is_pay_order = 1 and a.is_no_promotion_sale=1,a.product_item_num,0)) as no_promotion_sale_count,
      |first(a.product_price_original) as product_price_original,
      |sum(if(a.is_pay_order = 1 and a.is_no_promotion_sale==1,a.product_item_amount,0)) as no_promotion_sale_amount,
      |sum(if(a.is_pay_order = 1, ssa.amount_share_promotion, 0)) as discount_amount,
      |sum(if(a.is_pay_order = 1 and a.order_source==6,a.product_item_num,0)) as point_mp_sales_num,
      |sum(if(a.is_create_order = 1, a.product_item_num, 0)) as order_sales_num,
      |count(distinct if(a.is_create_order = 1, a.order_code, null)) as order_sales_order_num,
      |count(distinct if(a.is_create_order = 1, a.user_id, null)) as order_user_num
      |from dwd.dwd_trade_order_item_inc a
      |left join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and a.id = ssa.so_item_id and a.order_code = ssa.order_code
      |where a.dt =  '#dt#'
      |and a.env = '#env#'
      |group by a.store_mp_id,a.outer_source,a.terminal_source ,a.inner_source,a.guide_source,a.company_id,a.merchant_id,a.store_id,a.channel_code
      |) a
      |full outer join (
      |select
      |a.company_id,
      |a.merchant_id,
      |b.store_id,
      |a.store_mp_id as mp_id,
      |0 as outer_source,
      |b.terminal_source ,
      |0 as inner_source,
      |0 as guide_source,
      |b.channel_code,
      |collect_set(b.channel_name)[0] as channel_name,
      |count(distinct(a.order_code)) as return_order_num,
      |sum(a.return_product_item_num) as return_num,
      |sum(a.actual_return_amount) as return_order_amount
      |from dwd.dwd_trade_order_return_item_inc a
      |join dwd.dwd_trade_order_item_inc b on a.env = '#env#' and b.env = '#env#' and b.dt ='#dt#'  and a.so_item_id = b.id
      |where a.env='#env#' and a.dt='#dt#' and a.return_status = 4099 and a.is_completion_order = '1'
      |group by a.company_id,a.merchant_id,b.store_id,b.channel_code, a.store_mp_id, b.terminal_source
      |) b on a.company_id = b.company_id and a.mp_id = b.mp_id and a.outer_source = b.outer_source
      |and a.inner_source = b.inner_source and a.guide_source = b.guide_source and a.terminal_source = b.terminal_source
    """.stripMargin

  /**
   * Behavior side. Per mp, terminal, company, channel and store, it counts events '2' and '16' as
   * pv, distinct uid over those as uv, and the other listed codes as cart, favorite and share
   * counts. Rows with a null mp_id, or with any other event code, are dropped. dim.dim_mp is
   * left-joined, so an mp with no dimension row gets a null channel_code and store_id. Outer,
   * inner and guide source are fixed to 0, so in the final join behavior rows only match order
   * rows whose source fields are also 0.
   */
  val biUserBehaviorIncSql =
    """
      | select a.mp_id,0 as outer_source,a.terminal_source as terminal_source,0 as inner_source,0 as guide_source,
      | sum(if((a.event_name='2' or a.event_name='16'),1,0)) as pv,count(distinct if((a.event_name='2' or a.event_name='16'),a.uid,null)) as uv,
      | sum(if(a.event_name='4',1,0)) as add_cart_num,sum(if((a.event_name='12' or a.event_name='17'),1,0)) as remove_cart_num,
      | sum(if(a.event_name='3',1,0)) as favorite_sku_num,sum(if(a.event_name='18',1,0)) as share_sku_num,
      | a.company_id,mp.channel_code,
      | collect_set(mp.channel_name)[0] as channel_name,
      | collect_set(mp.merchant_id)[0] as merchant_id,mp.store_id,
      | collect_set(mp.store_name)[0] as store_name
      | from dwd.dwd_user_behavior_inc a
      | left join dim.dim_mp mp on mp.env='#env#' and a.mp_id = mp.id
      | where a.dt = '#dt#'
      | and a.env = '#env#' and a.mp_id is not null
      | and (a.event_name = '2' or a.event_name='3' or a.event_name='4' or a.event_name = '12' or a.event_name='16' or a.event_name='17' or a.event_name='18')
      | group by a.mp_id,a.terminal_source,a.company_id,mp.channel_code,mp.store_id 
    """.stripMargin

  //退货订单
  val biReturnOrderItemIncSql =
    """
      |select
      |company_id,
      |merchant_id,
      |store_mp_id as mp_id,
      |0 as outer_source,
      |count(distinct(order_code)) as return_order_num,
      |sum(return_product_item_num) as return_num,
      |sum(actual_return_amount) as return_order_amount
      |from dwd.dwd_trade_order_return_item_inc
      |where env='#env#' and dt='#dt#' and is_completion_order = '1'
      |group by company_id,merchant_id,store_mp_id
    """.stripMargin

  /**
   * Counts distinct promotion users per company and store_mp_id for the day; the final query
   * attaches this count by mp and by the order side's company.
   */
  val biPromotionItemSql =
    """
      |select
      |company_id,store_mp_id, count(distinct(user_id)) as prom_sale_user_num
      |from dwd.dwd_promotion_item_inc where env='#env#' and dt='#dt#'
      |group by company_id,store_mp_id
      |""".stripMargin

  //商品评论
  val biMPRatingSql =
    """
      |select
      |mpc.mp_id,mp.store_id,mpc.company_id,mpc.channel_code,mp.merchant_id,
      |count(distinct(mpc.user_id)) as rating_user_count,
      |sum(if(mpc.rate_flag=1,1,0)) as positive_count,
      |count(mpc.user_id) as rating_count
      |from ods.ods_front_sns_merchant_product_comment_inc mpc
      |left join dim.dim_mp mp on mpc.mp_id = mp.id and mpc.company_id = mp.company_id and mpc.channel_code = mp.channel_code and mp.env='#env#'
      |where mpc.env='#env#' and mpc.dt='#dt#' and mpc.is_add = 0
      |group by mpc.mp_id,mp.store_id,mpc.company_id,mpc.channel_code,mp.merchant_id
      |""".stripMargin

  /**
   * For each day, the five source queries are registered as temp views. They are then combined
   * into one row per mp, channel, store, company, terminal and outer, inner and guide source, and
   * the day's partition is written.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session is built before the loop and reused for every day in the range.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Each step is one day from startDate; both bounds are parsed with DateTime.parse, so they
    // must be in a format it accepts.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      // The day string is substituted for #dt#, so it becomes the partition both read from the dwd
      // tables and written to the target.
      val dt = DateUtil.getDateDayString(day)//每一天
      // A millisecond suffix gives each day's views fresh names; the prefixes differ, so two views
      // created in the same millisecond still get distinct names.
      val biOrderItemIncTempView = "bi_order_item_inc_temp_view" + System.currentTimeMillis()
      val biUserBehaviorIncTempView = "bi_user_behavior_inc_temp_view" + System.currentTimeMillis()
      val biReturnOrderItemIncTempView = "bi_return_order_item_inc_temp_view" + System.currentTimeMillis()
      val biPromotionItemTempView = "bi_promotion_item_temp_view" + System.currentTimeMillis()
      val biMPRatingTempView = "bi_mp_rating_temp_view" + System.currentTimeMillis()
      // env and dt go in as replaceAll replacement strings, so a '$' or backslash in them would be
      // read as a group reference or escape rather than copied.
      spark.sql(biOrderItemIncSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(biOrderItemIncTempView)//表功能：下单，流量
      spark.sql(biUserBehaviorIncSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(biUserBehaviorIncTempView)
      spark.sql(biReturnOrderItemIncSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(biReturnOrderItemIncTempView)
      spark.sql(biPromotionItemSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(biPromotionItemTempView)
      spark.sql(biMPRatingSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(biMPRatingTempView)
      // The combined query. It full-outer-joins order rows and behavior rows on all dimension
      // keys, including channel and store. Rating rows are then full-outer-joined on the coalesced
      // mp, channel and company, so an mp with only ratings still yields a row. Product, category,
      // brand, merchant and store attributes come from dim.dim_mp, and first_category_id defaults
      // to -1. conversions_rates is sales_order_num divided by uv, or 1 when uv is 0; for example,
      // 3 orders over 60 uv gives 0.05. is_visited is always 1, and data_dt is the day string.
      val resultSql =
        """
            |select COALESCE(COALESCE(a.mp_id,b.mp_id), mpci.mp_id) as id,collect_set(c.product_id)[0] as product_id,collect_set(nvl(c.chinese_name,a.product_cname))[0] as chinese_name,
            |    collect_set(c.english_name)[0] as english_name,collect_set(c.bar_code)[0] as bar_code,
            |    collect_set(c.code)[0] as code,collect_set(c.type_of_product)[0] as type_of_product,
            |    collect_set(c.category_id)[0] as category_id,collect_set(c.category_name)[0] as category_name,
            |    collect_set(c.category_code)[0] as category_code,collect_set(c.full_id_path)[0] as full_id_path,
            |    collect_set(c.full_name_path)[0] as full_name_path,collect_set(NVL(c.first_category_id,-1))[0] as first_category_id,
            |    collect_set(c.first_category_name)[0] as first_category_name,collect_set(c.brand_id)[0] as brand_id,collect_set(c.brand_name)[0] as brand_name,
            |    collect_set(c.brand_alias)[0] as brand_alias,collect_set(c.brand_code)[0] as brand_code,collect_set(c.merchant_id)[0] as merchant_id,
            |    collect_set(c.merchant_code)[0] as merchant_code,
            |    collect_set(c.merchant_name)[0] as merchant_name,COALESCE(COALESCE(a.company_id,b.company_id), mpci.company_id) as company_id,
            |    COALESCE(a.outer_source,b.outer_source)as outer_source,
            |    COALESCE(a.terminal_source,b.terminal_source)as terminal_source,
            |    COALESCE(a.inner_source,b.inner_source)as inner_source,
            |    collect_set(COALESCE(a.guide_source,b.guide_source))[0] as guide_source,
            |    collect_set(NVL(b.pv,0))[0] as pv,collect_set(NVL(b.uv,0))[0] as uv,
            |    collect_set(NVL(a.sales_amount,0))[0] as sales_amount, collect_set(NVL(a.sale_amount,0))[0] as sale_amount,
            |    collect_set(NVL(a.sales_num,0))[0] as sales_num, collect_set(NVL(a.sales_order_num,0))[0] as sales_order_num,
            |    collect_set(IF(NVL(b.uv,0)=0,1,NVL(a.sales_order_num,0)/NVL(b.uv,0)))[0] as conversions_rates,
            |    '#dt#' as data_dt, collect_set(a.sale_user_num)[0] as sale_user_num,
            |    collect_set(a.user_repeat_purchase_order_num)[0] as user_repeat_purchase_order_num,
            |    collect_set(b.add_cart_num)[0] as add_cart_num,collect_set(b.remove_cart_num)[0] as remove_cart_num,collect_set(b.favorite_sku_num)[0] as favorite_sku_num,
            |    collect_set(b.share_sku_num)[0] as share_sku_num,
            |    1 as is_visited,COALESCE(COALESCE(a.channel_code,b.channel_code), mpci.channel_code) as channel_code,
            |    collect_set(COALESCE(a.channel_name,b.channel_name))[0] as channel_name,
            |    collect_set(c.store_id)[0] as store_id,collect_set(c.store_name)[0] as store_name,
            |    collect_set(a.purchase_total_amount)[0] as purchase_total_amount,
            |    collect_set(mpci.rating_user_count)[0] as rating_user_count, collect_set(mpci.positive_count)[0] as positive_count,
            |    collect_set(c.second_category_id)[0] as second_category_id,
            |    collect_set(c.second_category_name)[0] as second_category_name,
            |    collect_set(c.third_category_id)[0] as third_category_id,
            |    collect_set(c.third_category_name)[0] as third_category_name,
            |    collect_set(c.mmp_id)[0] as mmp_id,
            |    collect_set(NVL(a.order_sales_num,0))[0] as order_sales_num,
            |    collect_set(NVL(a.order_sales_order_num,0))[0] as order_sales_order_num,
            |    collect_set(NVL(a.no_promotion_sale_count,0))[0] as no_promotion_sale_count,
            |    collect_set(a.product_price_original)[0] as product_price_original,
            |    first(a.return_num) return_num,
            |    first(a.return_order_num) return_order_num,
            |    collect_set(a.no_promotion_sale_amount)[0] as no_promotion_sale_amount,
            |    collect_set(a.order_user_num)[0] as order_user_num,
            |    collect_set(a.discount_amount)[0] as discount_amount,
            |    first(a.return_order_amount) return_order_amount,
            |    collect_set(pi.prom_sale_user_num)[0] as prom_sale_user_num,
            |    collect_set(mpci.rating_count)[0] as rating_count,
            |    collect_set(NVL(a.point_mp_sales_num,0))[0] as point_mp_sales_num,
            |    collect_set(c.parent_id)[0] as parent_id
            |from #biOrderItemIncTempView# a full outer join #biUserBehaviorIncTempView# b
            |on a.company_id = b.company_id and a.mp_id = b.mp_id and a.outer_source = b.outer_source
            |and a.inner_source = b.inner_source and a.guide_source = b.guide_source and a.terminal_source = b.terminal_source
            |and a.channel_code = b.channel_code and a.store_id = b.store_id
            |full outer join #biMPRatingTempView# mpci on COALESCE(a.mp_id,b.mp_id) = mpci.mp_id and COALESCE(a.channel_code,b.channel_code)=mpci.channel_code and COALESCE(a.company_id,b.company_id)=mpci.company_id
            |left join dim.dim_mp c on COALESCE(COALESCE(a.mp_id,b.mp_id),mpci.mp_id) = c.id and COALESCE(COALESCE(a.company_id,b.company_id),mpci.company_id) = c.company_id and c.env = '#env#'
            |left join #biPromotionItemTempView# pi on COALESCE(a.mp_id,b.mp_id) = pi.store_mp_id and a.company_id=pi.company_id
            |group by COALESCE(COALESCE(a.mp_id,b.mp_id),mpci.mp_id),COALESCE(COALESCE(a.channel_code,b.channel_code),mpci.channel_code),c.store_id,COALESCE(COALESCE(a.company_id,b.company_id),mpci.company_id),COALESCE(a.outer_source,b.outer_source),
            |COALESCE(a.terminal_source,b.terminal_source),COALESCE(a.inner_source,b.inner_source),COALESCE(a.guide_source,b.guide_source)
          """.stripMargin

      // The placeholder tokens are distinct and none contains another, so the order of these
      // replacements does not change the result.
      val replacedSQL=resultSql
        .replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#dt#", dt)
        .replaceAll("#biOrderItemIncTempView#", biOrderItemIncTempView)
        .replaceAll("#biUserBehaviorIncTempView#", biUserBehaviorIncTempView)
        .replaceAll("#biReturnOrderItemIncTempView#", biReturnOrderItemIncTempView)
        .replaceAll("#biPromotionItemTempView#", biPromotionItemTempView)
        .replaceAll("#biMPRatingTempView#", biMPRatingTempView)

      // dropDuplicates compares every column, so it removes only rows that are identical in all
      // fields.
      val dataFrame = spark.sql(replacedSQL).toDF.dropDuplicates()
      // Passes the day's rows to SQLUtil together with env and dt, which select the partition of
      // the target table that receives them.
      SQLUtil.doInsertNewDirectoryDFAtomic(table, dataFrame, dataSetRequest.env, dt, spark)
      // After the write, the order-item and behavior views registered for this day are dropped.
      SQLUtil.dropTempTable(spark, biOrderItemIncTempView, biUserBehaviorIncTempView)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[BIMerchantProduct] = {
    ???
  }
  /**
   * EnvUtil.convert builds the request, including env, startDate and endDate, from the raw
   * arguments, and calcAndSave then processes every day in that range.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
