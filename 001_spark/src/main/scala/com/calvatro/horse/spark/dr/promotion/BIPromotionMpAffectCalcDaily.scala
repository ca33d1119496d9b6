/*
 * Builds a daily table of how promotions affect their products. For each day in the requested
 * range it finds the promotions whose extended window touches that day. For their products it
 * gathers traffic before, during and after the promotion, counts new buyers, and adds the sales
 * made during the promotion. Store-level rows (org flag 3) are merged per key by
 * convertOrgPromotionSaleGroupByKey, then rolled up to merchant (2) and chain (1) levels by
 * setting ids to -1 and merging again; sales rows come at all three levels from separate queries.
 * The promotion product set is shared through a temp view that lives for one day's iteration, and
 * each day's OrgPromotion rows are written to the ADS table.
 */
package com.calvatro.horse.spark.dr.promotion

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.OrgPromotion
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{DataFrame, Dataset}
import org.joda.time.{DateTime, Period}

/**
 * 1. 促销商品销售数据 dws_promotion_mp_sale
 * 2. 无促销商品数据 商品流量数据 ads_merchant_product_daily
 */
object BIPromotionMpAffectCalcDaily extends DataSetCalcTrait[AnyRef] {

  /**
   * Target table that every day's result is written into: the ADS database name joined by a dot to
   * the table name.
   */
  val table = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_PROMOTION_MP_AFFECT_CALC_DAILY

  /**
   * One row per promotion and product, channel, merchant, store and company that has sale records.
   * The comparison window spans one promotion length plus one day on each side. Example: a
   * promotion from day 10 to day 12 has a datediff of 2, so it shifts by 3, giving calc_start_time
   * day 7 and calc_end_time day 15. The where clause keeps promotions that start on or before the
   * day and whose extended end is on or after it. With both placeholders set to the same day, this
   * means the day falls inside the widened window.
   */
  val promotionMpSql =
    """
      |select
      |m.promotion_id, m.mp_id, m.channel_code, m.merchant_id, m.store_id, m.company_id,
      |collect_set(to_date(p.start_time))[0] as promotion_start_time,
      |collect_set(to_date(p.end_time))[0] as promotion_end_time,
      |collect_set(date_sub(p.start_time, datediff(p.end_time,p.start_time)+1))[0] as calc_start_time,
      |collect_set(date_add(p.end_time, datediff(p.end_time,p.start_time)+1))[0] as calc_end_time
      |from ods.ods_promotion_promotion p
      |join dws.dws_promotion_mp_sale m on m.env = '#env#' and m.promotion_id = p.id
      |where p.env = '#env#'
      |and to_date(p.start_time) <= '#endDate#' and date_add(end_time, datediff(end_time,start_time)+1) >= '#startDate#'
      |group by m.promotion_id, m.mp_id, m.channel_code, m.merchant_id, m.store_id, m.company_id
    """.stripMargin

  /**
   * Daily product traffic and sales from calc_start_time up to, but not including, the promotion
   * start, tagged calc_date_type 0. The join is on product, channel, store and company, not
   * merchant, so merchant_id comes from the product table. other_sales_amount is null because it
   * only has meaning for promotion sales.
   */
  val beforePromotionDataSql =
    """
      |select
      |mp.promotion_id, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt as calc_dt, '3' as org_flag, '1' as data_type,
      |'0' as calc_date_type,
      |sum(nvl(t.pv, 0)) as pv, sum(nvl(t.uv, 0)) as uv, sum(nvl(t.sales_order_num, 0)) as sales_order_num, sum(nvl(t.sales_amount, 0)) as sales_amount, null as other_sales_amount, sum(nvl(t.purchase_total_amount, 0)) as purchase_total_amount, sum(nvl(sale_user_num, 0)) as order_user_num,
      |sum(nvl(t.sale_mp_num, 0)) as sales_num,
      |sum(nvl(t.order_user_num, 0)) as create_order_user_num,
      |sum(t.discount_amount) as discount_amount
      |from ads.ads_merchant_product_daily t
      |join #promotionMpTempView# mp on t.env = '#env#'
      |and t.id = mp.mp_id and t.channel_code = mp.channel_code and t.store_id = mp.store_id and t.company_id = mp.company_id
      |where  t.dt >= mp.calc_start_time and t.dt < mp.promotion_start_time
      |group by mp.promotion_id, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
      |"""stripMargin

  /**
   * Promotion-period rows with calc_date_type 1, both ends inclusive. Only pv and uv are kept; the
   * sales columns are null because sales during the promotion come from the dws sale queries
   * instead.
   */
  val runningPromotionDataSql =
    """
      |select
      |mp.promotion_id, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt as calc_dt, '3' as org_flag, '1' as data_type,
      |'1' as calc_date_type,
      |sum(nvl(t.pv, 0)) as pv, sum(nvl(t.uv, 0)) as uv, null as sales_order_num,
      | null as sales_amount, null as other_sales_amount, null as purchase_total_amount, null as order_user_num,
      |null as sales_num,
      |null as create_order_user_num,
      |null as discount_amount
      |from ads.ads_merchant_product_daily t
      |join #promotionMpTempView# mp on t.env = '#env#'
      |and t.id = mp.mp_id and t.channel_code = mp.channel_code and t.store_id = mp.store_id and t.company_id = mp.company_id
      |where  t.dt >= mp.promotion_start_time and t.dt <= mp.promotion_end_time
      |group by mp.promotion_id, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
      |"""stripMargin

  /**
   * Same shape as the pre-promotion query, but covers the days after the promotion end through
   * calc_end_time, tagged calc_date_type 2.
   */
  val afterPromotionDataSql =
    """
      |select
      |mp.promotion_id, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt as calc_dt, '3' as org_flag, '1' as data_type,
      |'2' as calc_date_type,
      |sum(nvl(t.pv, 0)) as pv, sum(nvl(t.uv, 0)) as uv, sum(nvl(t.sales_order_num, 0)) as sales_order_num, sum(nvl(t.sales_amount, 0)) as sales_amount, null as other_sales_amount, sum(nvl(t.purchase_total_amount, 0)) as purchase_total_amount, sum(nvl(sale_user_num, 0)) as order_user_num,
      |sum(nvl(t.sale_mp_num, 0)) as sales_num,
      |sum(nvl(t.order_user_num, 0)) as create_order_user_num,
      |sum(t.discount_amount) as discount_amount
      |from ads.ads_merchant_product_daily t
      |join #promotionMpTempView# mp on t.env = '#env#'
      |and t.id = mp.mp_id and t.channel_code = mp.channel_code and t.store_id = mp.store_id and t.company_id = mp.company_id
      |where  t.dt > mp.promotion_end_time and t.dt <= mp.calc_end_time
      |group by mp.promotion_id, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
      |"""stripMargin

  /**
   * Store-level (org flag 3) sales of promoted products on each promotion day, using only dws rows
   * with data_type 2. other_sales_amount takes one distinct order_amount from collect_set,
   * subtracts the summed sales_amount, and is floored at 0. Example: an order amount of 100
   * against summed sales of 120 gives 0, not -20.
   */
  val biPromotionMpSaleSql =
    """
      |select
      |t.company_id, t.promotion_id, t.merchant_id, t.store_id, t.channel_code, '3' as org_flag, '1' as data_type, t.dt as calc_dt, '1' as calc_date_type,
      |count(distinct t.order_code) as sales_order_num, sum(nvl(t.sales_amount, 0)) as sales_amount,
      |(if(collect_set(t.order_amount)[0] - sum(nvl(t.sales_amount,0))<0,0,collect_set(t.order_amount)[0] - sum(nvl(t.sales_amount,0)))) as other_sales_amount,
      |sum(nvl(t.purchase_total_amount, 0)) as purchase_total_amount, count(distinct t.user_id) as order_user_num,
      |sum(nvl(t.new_user_num, 0)) as new_user_num,
      |sum(nvl(t.sales_num, 0)) as sales_num,
      |count(distinct t.create_order_user_id)  as create_order_user_num,
      |sum(nvl(t.discount_amount, 0)) as discount_amount,
      |sum(t.order_amount) as order_amount
      |from dws.dws_promotion_mp_sale t
      |join ods.ods_promotion_promotion p on t.env = '#env#' and p.env = '#env#' and t.promotion_id = p.id and to_date(p.start_time) <= '#endDate#' and date_add(p.end_time, datediff(p.end_time,p.start_time)+1) >= '#startDate#'
      |where t.dt >= to_date(p.start_time) and t.dt <= to_date(p.end_time) and t.data_type = '2'
      |group by t.company_id, t.promotion_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  /**
   * Chain-level version of the sales query: merchant and store are fixed to -1 and org flag is 1.
   * Grouping drops merchant and store, so one row covers all of a company's stores for a
   * promotion, channel and day.
   */
  val biPromotionMpSaleSql_1 =
    """
      |select
      |t.company_id, t.promotion_id, -1L merchant_id, -1L store_id, t.channel_code, '1' as org_flag, '1' as data_type, t.dt as calc_dt, '1' as calc_date_type,
      |count(distinct t.order_code) as sales_order_num, sum(nvl(t.sales_amount, 0)) as sales_amount,
      |(if(collect_set(t.order_amount)[0] - sum(nvl(t.sales_amount,0))<0,0,collect_set(t.order_amount)[0] - sum(nvl(t.sales_amount,0)))) as other_sales_amount,
      |sum(nvl(t.purchase_total_amount, 0)) as purchase_total_amount, count(distinct t.user_id) as order_user_num,
      |sum(nvl(t.new_user_num, 0)) as new_user_num,
      |sum(nvl(t.sales_num, 0)) as sales_num,
      |count(distinct t.create_order_user_id)  as create_order_user_num,
      |sum(nvl(t.discount_amount, 0)) as discount_amount,
      |sum(t.order_amount) as order_amount
      |from dws.dws_promotion_mp_sale t
      |join ods.ods_promotion_promotion p on t.env = '#env#' and p.env = '#env#' and t.promotion_id = p.id and to_date(p.start_time) <= '#endDate#' and date_add(p.end_time, datediff(p.end_time,p.start_time)+1) >= '#startDate#'
      |where t.dt >= to_date(p.start_time) and t.dt <= to_date(p.end_time) and t.data_type = '2'
      |group by t.company_id, t.promotion_id, t.channel_code, t.dt
      |""".stripMargin

  /**
   * Merchant-level version: store is fixed to -1, org flag is 2, and grouping keeps merchant_id.
   */
  val biPromotionMpSaleSql_2 =
    """
      |select
      |t.company_id, t.promotion_id, t.merchant_id, -1L store_id, t.channel_code, '2' as org_flag, '1' as data_type, t.dt as calc_dt, '1' as calc_date_type,
      |count(distinct t.order_code) as sales_order_num, sum(nvl(t.sales_amount, 0)) as sales_amount,
      |(if(collect_set(t.order_amount)[0] - sum(nvl(t.sales_amount,0))<0,0,collect_set(t.order_amount)[0] - sum(nvl(t.sales_amount,0)))) as other_sales_amount,
      |sum(nvl(t.purchase_total_amount, 0)) as purchase_total_amount, count(distinct t.user_id) as order_user_num,
      |sum(nvl(t.new_user_num, 0)) as new_user_num,
      |sum(nvl(t.sales_num, 0)) as sales_num,
      |count(distinct t.create_order_user_id)  as create_order_user_num,
      |sum(nvl(t.discount_amount, 0)) as discount_amount,
      |sum(t.order_amount) as order_amount
      |from dws.dws_promotion_mp_sale t
      |join ods.ods_promotion_promotion p on t.env = '#env#' and p.env = '#env#' and t.promotion_id = p.id and to_date(p.start_time) <= '#endDate#' and date_add(p.end_time, datediff(p.end_time,p.start_time)+1) >= '#startDate#'
      |where t.dt >= to_date(p.start_time) and t.dt <= to_date(p.end_time) and t.data_type = '2'
      |group by t.company_id, t.promotion_id, t.merchant_id, t.channel_code, t.dt
      |""".stripMargin


  /**
   * Counts distinct new-user buyers per day across the whole comparison window of each promoted
   * product. The case expression sorts each day into before (0), during (1) or after (2). It
   * compares the day with the single promotion start and end collected for the group. The query
   * has no org_flag column; convertOrgPromotionNewUser supplies it.
   */
  val biNewUserNumSql =
    """
      |select t.company_id, p.promotion_id, t.merchant_id, t.store_id, t.channel_code, '1' as data_type, t.dt as calc_dt,
      |case
      |when dt < collect_set(p.promotion_start_time)[0] then '0'
      |when dt > collect_set(p.promotion_end_time)[0] then '2'
      |else '1'
      |end as calc_date_type,
      |count(distinct t.user_id) as new_user_num
      |from dwd.dwd_trade_order_item_inc t
      |join #promotionMpTempView# p on t.env = '#env#' and t.dt >= p.calc_start_time and t.dt <= p.calc_end_time and t.is_new_user_order = '1'
      |and t.mp_id = p.mp_id and t.channel_code = p.channel_code and t.merchant_id = p.merchant_id and t.store_id = p.store_id
      |group by t.company_id, p.promotion_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  /**
   * Runs the whole pipeline once per day. Each day's output depends only on that day's string,
   * which goes into both the start and end placeholders.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    var spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {

      val dt = DateUtil.getDateDayString(day)

      // The millisecond suffix gives each day its own view name, so one day's product set is not
      // read by the next day's queries.
      val promotionMpTempView = "promotion_mp" + System.currentTimeMillis()
      //促销的商品
      spark.sql(promotionMpSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#startDate#", dt).replaceAll("#endDate#", dt)).createOrReplaceTempView(promotionMpTempView)

      //促销开始前一个周期内的数据 ，周期 = 活动天数
      val beforePromotionDataRDD = spark.sql(beforePromotionDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd.map(convertOrgPromotionSale)
      //促销期间的流量数据
      val runningPromotionDataRDD = spark.sql(runningPromotionDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd.map(convertOrgPromotionSale)
      //参加促销后一个周期无促销经历数据
      val afterPromotionDataRDD = spark.sql(afterPromotionDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd.map(convertOrgPromotionSale)
      //促销商品销售数据
      val biPromotionMpSale = spark.sql(biPromotionMpSaleSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#startDate#", dt).replaceAll("#endDate#", dt)).rdd.map(convertOrgPromotionPromotionMpSale)
      // The chain-level and merchant-level sales rows use the same date filter as the store-level
      // query, so all three levels cover the same promotions.
      val biPromotionMpSale1 = spark.sql(biPromotionMpSaleSql_1.replaceAll("#env#", dataSetRequest.env).replaceAll("#startDate#", dt).replaceAll("#endDate#", dt)).rdd.map(convertOrgPromotionPromotionMpSale)
      val biPromotionMpSale2 = spark.sql(biPromotionMpSaleSql_2.replaceAll("#env#", dataSetRequest.env).replaceAll("#startDate#", dt).replaceAll("#endDate#", dt)).rdd.map(convertOrgPromotionPromotionMpSale)

      // 新用户数
      val newUserNumRdd = spark.sql(biNewUserNumSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#promotionMpTempView#", promotionMpTempView)).rdd.map(convertOrgPromotionNewUser)
      //shop级别
      val rdd1 = beforePromotionDataRDD.union(runningPromotionDataRDD).union(afterPromotionDataRDD).union(newUserNumRdd).groupByKey().map(convertOrgPromotionSaleGroupByKey)
      //chain级别
      val rdd2 = rdd1.map(orgPromotion => {
        // The chain key leaves out merchant and store, so every store row of a promotion, company,
        // channel and day falls into one group. The key is built before the ids are overwritten,
        // and the ids are not part of it.
        val key = "" + orgPromotion.getPromotionId + "_" + orgPromotion.getCompanyId + "_" + orgPromotion.getChannelCode + "_" + orgPromotion.getCalcDt
        orgPromotion.setMerchantId(-1L)
        orgPromotion.setStoreId(-1L)
        // Marks the merged row as chain level. convertOrgPromotionSaleGroupByKey keeps the ids and
        // flag of the first element in each group, so every element must carry them.
        orgPromotion.setOrgFlag("1")
        (key, orgPromotion)
      }).groupByKey().map(convertOrgPromotionSaleGroupByKey)

      //merchant级别
      val rdd3 = rdd1.map(orgPromotion => {
        // The merchant key includes merchantId, so stores are merged only within their own
        // merchant.
        val key = "" + orgPromotion.getPromotionId + "_" + orgPromotion.getCompanyId + "_" + orgPromotion.getMerchantId + "_" + orgPromotion.getChannelCode + "_" + orgPromotion.getCalcDt
        orgPromotion.setStoreId(-1L)
        orgPromotion.setOrgFlag("2")
        (key, orgPromotion)
      }).groupByKey().map(convertOrgPromotionSaleGroupByKey)

      //促销门店商品销售数据
      val rdd4 = biPromotionMpSale.union(biPromotionMpSale1).union(biPromotionMpSale2).groupByKey().map(convertOrgPromotionSaleGroupByKey)

      // The view is dropped before any action runs. spark.sql has already analysed each query
      // against it, so the lazy RDD jobs below do not look the view up again.
      SQLUtil.dropTempTable(spark,promotionMpTempView)
      // The four levels are unioned without further grouping. A store-level promotion-day row from
      // rdd1 (traffic) and one from rdd4 (sales) stay as separate output rows.
      val newRdd = rdd1.union(rdd2).union(rdd3).union(rdd4)

      // Builds the frame by JavaBean reflection on OrgPromotion, so column names are the bean
      // property names used in selectExpr.
      val resultDF: DataFrame = spark.sqlContext.createDataFrame(newRdd, classOf[OrgPromotion])
      // selectExpr fixes the column order for the insert. coalesce(3) caps the partitions at three
      // without a shuffle, and dropDuplicates removes rows that are identical in every selected
      // column.
      val resultCovertDF = resultDF.selectExpr(
        "promotionId",
        "merchantId",
        "storeId",
        "channelCode",
        "companyId",
        "pv",
        "uv",
        "salesOrderNum",
        "salesAmount",
        "purchaseTotalAmount",
        "otherSalesAmount",
        "newUserNum",
        "orderUserNum",
        "orgFlag",
        "dataType",
        "calcDt",
        "calcDateType",
        "salesNum",
        "createOrderUserNum",
        "discountAmount",
        "promotionPayOrderAmount"
      ).coalesce(3).dropDuplicates()

      // Hands the day's frame, env and day string to SQLUtil, which writes it into the target
      // table.
      SQLUtil.doInsertNewDirectoryDFAtomic(table, resultCovertDF, dataSetRequest.env, dt, spark)
    })

  }

  /**
   * Maps a before, during or after traffic row to its generateKey key and an OrgPromotion, ready
   * for groupByKey.
   */
  def convertOrgPromotionSale(r: org.apache.spark.sql.Row): (String, OrgPromotion) = {
    var companyId = r.getAs[Long]("company_id")
    var promotionId = r.getAs[Long]("promotion_id")
    var merchantId = -1L
    // merchant_id may be null, because it comes from the product table rather than the join key;
    // null becomes -1.
    if (r.get(r.fieldIndex("merchant_id")) != null) {
      merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    }
    // Reading through toString.toLong accepts any numeric column type for store_id.
    var storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    var orgFlag = r.getAs[String]("org_flag")
    var dataType = r.getAs[String]("data_type")
    var calcDt = r.getAs[String]("calc_dt")
    val calcDateType = r.getAs[String]("calc_date_type")

    var orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag, dataType, calcDt, calcDateType)

    var pv = r.getAs[Long]("pv")
    var uv = r.getAs[Long]("uv")
    var salesOrderNum = r.getAs[Long]("sales_order_num")
    var salesAmount = r.getAs[java.math.BigDecimal]("sales_amount")
    var otherSalesAmount = r.getAs[java.math.BigDecimal]("other_sales_amount")
    var purchaseTotalAmount = r.getAs[java.math.BigDecimal]("purchase_total_amount")
    var orderUserNum = r.getAs[Long]("order_user_num")
    var salesNum = r.getAs[Long]("sales_num")
    var createOrderUserNum = r.getAs[Long]("create_order_user_num")
    var discountAmount = r.getAs[java.math.BigDecimal]("discount_amount")

    orgPromotion.setPv(pv)
    orgPromotion.setUv(uv)
    orgPromotion.setOtherSalesAmount(otherSalesAmount)
    // Sales fields are set only outside the promotion period. For calc_date_type 1 the query
    // returns them as null, and promotion-day sales come from the sale queries instead. pv, uv and
    // otherSalesAmount are set for every period.
    if (calcDateType != "1") {
      orgPromotion.setSalesOrderNum(salesOrderNum)
      orgPromotion.setSalesAmount(salesAmount)
      orgPromotion.setPurchaseTotalAmount(purchaseTotalAmount)
      orgPromotion.setOrderUserNum(orderUserNum)
      orgPromotion.setSalesNum(salesNum)
      orgPromotion.setCreateOrderUserNum(createOrderUserNum)
      orgPromotion.setDiscountAmount(discountAmount)
    }
    val key = orgPromotion.generateKey()
    (key, orgPromotion)
  }

  /**
   * Maps a sales row from any of the three sale queries. The org flag and the -1 ids come from the
   * query, so one converter serves all levels.
   */
  def convertOrgPromotionPromotionMpSale(r: org.apache.spark.sql.Row): (String, OrgPromotion) = {
    var companyId = r.getAs[Long]("company_id")
    var promotionId = r.getAs[Long]("promotion_id")
    var merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    var storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    var orgFlag = r.getAs[String]("org_flag")
    var dataType = r.getAs[String]("data_type")
    var calcDt = r.getAs[String]("calc_dt")
    val calcDateType = r.getAs[String]("calc_date_type")

    var orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag, dataType, calcDt, calcDateType)

    val salesOrderNum = r.getAs[Long]("sales_order_num")
    val salesAmount = r.getAs[java.math.BigDecimal]("sales_amount")
    val otherSalesAmount = r.getAs[java.math.BigDecimal]("other_sales_amount")
    val purchaseTotalAmount = r.getAs[java.math.BigDecimal]("purchase_total_amount")
    val orderUserNum = r.getAs[Long]("order_user_num")
    val newUserNum = r.getAs[Long]("new_user_num")
    val salesNum = r.getAs[Long]("sales_num")
    val createOrderUserNum = r.getAs[Long]("create_order_user_num")
    val discountAmount = r.getAs[java.math.BigDecimal]("discount_amount")
    val orderAmount = r.getAs[java.math.BigDecimal]("order_amount")

    // 促销商品销售数据
    orgPromotion.setSalesOrderNum(salesOrderNum)
    orgPromotion.setSalesAmount(salesAmount)
    orgPromotion.setOtherSalesAmount(otherSalesAmount)
    orgPromotion.setPurchaseTotalAmount(purchaseTotalAmount)
    orgPromotion.setOrderUserNum(orderUserNum)
    orgPromotion.setNewUserNum(newUserNum)
    orgPromotion.setSalesNum(salesNum)
    orgPromotion.setCreateOrderUserNum(createOrderUserNum)
    orgPromotion.setDiscountAmount(discountAmount)
    // Total order amount of the promotion's sale records, written out as promotionPayOrderAmount.
    orgPromotion.setPromotionPayOrderAmount(orderAmount)

    val key = orgPromotion.generateKey()
    (key, orgPromotion)
  }

  /**
   * Maps a new-user count row into the same key space as the traffic rows, so both merge in rdd1.
   */
  def convertOrgPromotionNewUser(r: org.apache.spark.sql.Row): (String, OrgPromotion) = {
    val companyId = r.getAs[Long]("company_id")
    val promotionId = r.getAs[Long]("promotion_id")
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    // Fixed at store level because the new-user query has no org_flag column and groups by store.
    val orgFlag = "3"
    val dataType = r.getAs[String]("data_type")
    val calcDt = r.getAs[String]("calc_dt")
    val calcDateType = r.getAs[String]("calc_date_type")
    val orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag, dataType, calcDt, calcDateType)
    // New-user counts are kept only before and after the promotion. For promotion days, newUserNum
    // comes from the dws sale rows instead.
    if (calcDateType != "1") {
      val newUserNum = r.getAs[Long]("new_user_num")
      orgPromotion.setNewUserNum(newUserNum)
    }
    val key = orgPromotion.generateKey()
    (key, orgPromotion)
  }

  /**
   * Merges all rows that share a key into the group's first element. Each metric is summed over
   * the group, with null values skipped, and written back onto that element.
   */
  def convertOrgPromotionSaleGroupByKey(line: (String, Iterable[OrgPromotion])): OrgPromotion = {
    val list = line._2.toList
    // Ids, flags, date and calc_date_type come from this first element. Groups built by
    // generateKey or the roll-up keys share these values, so any element would serve.
    val head = line._2.head

    var pv: Long = 0L
    var uv: Long = 0L
    var salesOrderNum: Long = 0L
    var salesAmount: java.math.BigDecimal = java.math.BigDecimal.ZERO
    var otherSalesAmount: java.math.BigDecimal = java.math.BigDecimal.ZERO
    var purchaseTotalAmount: java.math.BigDecimal = java.math.BigDecimal.ZERO
    var orderUserNum: Long = 0L
    var newUserNum: Long = 0L
    var salesNum: Long = 0L
    var createOrderUserNum: Long = 0L
    var discountAmount: java.math.BigDecimal = java.math.BigDecimal.ZERO
    var orderAmount: java.math.BigDecimal = java.math.BigDecimal.ZERO
    // Example: a pre-promotion traffic row with pv 5 and a new-user row with a null pv and
    // newUserNum 2 merge to pv 5 and newUserNum 2.
    list.foreach(elem => {
      if (elem.getPv != null) {
        pv += elem.getPv
      }
      if (elem.getUv != null) {
        uv += elem.getUv
      }
      if (elem.getSalesOrderNum != null) {
        salesOrderNum += elem.getSalesOrderNum
      }
      if (elem.getSalesAmount != null) {
        salesAmount = salesAmount.add(elem.getSalesAmount)
      }
      if (elem.getOtherSalesAmount != null) {
        otherSalesAmount = otherSalesAmount.add(elem.getOtherSalesAmount)
      }
      if (elem.getPurchaseTotalAmount != null) {
        purchaseTotalAmount = purchaseTotalAmount.add(elem.getPurchaseTotalAmount)
      }
      if (elem.getOrderUserNum != null) {
        orderUserNum += elem.getOrderUserNum
      }
      if (elem.getNewUserNum != null) {
        newUserNum += elem.getNewUserNum
      }
      if (elem.getSalesNum != null) {
        salesNum += elem.getSalesNum
      }
      if (elem.getCreateOrderUserNum != null) {
        createOrderUserNum += elem.getCreateOrderUserNum
      }
      if (elem.getDiscountAmount != null) {
        discountAmount = discountAmount.add(elem.getDiscountAmount)
      }
      if (elem.getPromotionPayOrderAmount != null) {
        orderAmount = orderAmount.add(elem.getPromotionPayOrderAmount)
      }
    })

    // Every metric is written, so a metric that was null in all elements comes out as 0.
    head.setPv(pv)
    head.setUv(uv)
    head.setSalesOrderNum(salesOrderNum)
    head.setSalesAmount(salesAmount)
    head.setOtherSalesAmount(otherSalesAmount)
    head.setPurchaseTotalAmount(purchaseTotalAmount)
    head.setOrderUserNum(orderUserNum)
    head.setNewUserNum(newUserNum)
    head.setSalesNum(salesNum)
    head.setCreateOrderUserNum(createOrderUserNum)
    head.setDiscountAmount(discountAmount)
    head.setPromotionPayOrderAmount(orderAmount)
    head
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[AnyRef] = ???

  /**
   * Entry point: EnvUtil turns the command-line arguments into the request with env and date
   * range, then the daily loop runs.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
