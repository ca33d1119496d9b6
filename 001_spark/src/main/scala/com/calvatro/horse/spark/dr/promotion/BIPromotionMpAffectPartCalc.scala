/*
 * Computes daily promotion metrics for the mps sold under one promotion, at store, merchant and
 * channel level, and returns them as one RDD of OrgPromotion. calc first registers the promotion's
 * mp set as a temp view. It then runs three queries: daily traffic and sales over the whole
 * calculation range, sales booked inside the promotion window, and distinct new users. Each
 * query's rows become keyed OrgPromotion records through their own converter, and the three sets
 * are unioned and merged per key by summing. The store-level result is then regrouped twice under
 * coarser keys, and the temp view is dropped before the combined RDD is returned.
 */
package com.calvatro.horse.spark.dr.promotion

import java.math.BigDecimal

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.OrgPromotion
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

/**
 * Holds SQL templates and row converters with no mutable state; every #name# token in a template
 * is filled by string replacement inside calc.
 */
object BIPromotionMpAffectPartCalc {

  /* 活动影响的mp

   */
  val promotionMpSql =
    """
      |select
      |t.mp_id, t.channel_code, t.merchant_id, t.store_id, t.company_id
      |from adw.bi_promotion_mp_sale t
      |where t.env = '#env#'
      |and t.promotion_id = #promotionId#
      |and t.company_id = #companyId#
      |and t.dt >= '#promotionStartDate#' and t.dt <= '#promotionEndDate#'
      |group by t.mp_id, t.channel_code, t.merchant_id, t.store_id, t.company_id
    """.stripMargin

  /**
   * Builds store-level daily totals from the merchant product table for the promotion's mps across
   * the whole calculation range. Each day gets calc_date_type 0 before the promotion start, 1
   * inside the promotion and 2 after its end. Dates are compared as strings, so all date arguments
   * must share one sortable format.
   */
  val biMerchantProductDailySql =
    """
      |select
      |t.company_id, '#promotionId#' as promotion_id, t.merchant_id as merchant_id, t.store_id as store_id, t.channel_code, 3 as org_flag, 1 as data_type, t.dt as calc_dt,
      |case
      |when dt<'#promotionStartDate#' then 0
      |when dt>'#promotionEndDate#' then 2
      |else 1
      |end as calc_date_type,
      |sum(nvl(t.pv, 0)) as pv, sum(nvl(t.uv, 0)) as uv, sum(nvl(t.sales_order_num, 0)) as sales_order_num, sum(nvl(t.sales_amount, 0)) as sales_amount, sum(nvl(t.sales_amount, 0)) as other_sales_amount, sum(nvl(t.purchase_total_amount, 0)) as purchase_total_amount, sum(nvl(pay_user_num, 0)) as order_user_num
      |from adr.bi_merchant_product_daily t
      |join #promotionMpTempView# mp on t.id = mp.mp_id and t.channel_code = mp.channel_code and t.store_id = mp.store_id and t.company_id = mp.company_id
      |where t.env = '#env#' and t.dt >= '#startDate#' and t.dt <= '#endDate#'
      |group by t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  /**
   * Reads sales for the promotion itself, always tagged calc_date_type 1 because only
   * promotion-window days are read; its converter ignores the other_sales_amount column and sets
   * that field to zero.
   */
  val biPromotionMpSaleSql =
    """
      |select
      |t.company_id, '#promotionId#' as promotion_id, t.merchant_id, t.store_id, t.channel_code, 3 as org_flag, 1 as data_type, t.dt as calc_dt, 1 as calc_date_type,
      |sum(nvl(sales_order_num, 0)) as sales_order_num, sum(nvl(t.sales_amount, 0)) as sales_amount, sum(-1 * nvl(t.sales_amount,0)) as other_sales_amount, sum(nvl(t.purchase_total_amount, 0)) as purchase_total_amount, sum(nvl(t.pay_user_num,0)) as order_user_num, sum(nvl(t.new_user_num, 0)) as new_user_num
      |from adw.bi_promotion_mp_sale t
      |where t.env = '#env#'
      |and t.promotion_id  = '#promotionId#'
      |and t.dt >= '#promotionStartDate#' and t.dt <= '#promotionEndDate#'
      |group by t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  /**
   * Counts distinct new users per store, channel and day among orders for the promotion's mps with
   * is_new_user_order = 1, using the same 0/1/2 date tagging as the daily query.
   */
  val biNewUserNumSql =
    """
      |select t.company_id, '#promotionId#' as promotion_id, t.merchant_id, t.store_id, t.channel_code, 1 as data_type, t.dt as calc_dt,
      |case
      |when dt<'#promotionStartDate#' then 0
      |when dt>'#promotionEndDate#' then 2
      |else 1
      |end as calc_date_type,
      |count(distinct t.user_id) as new_user_num
      |from adw.bi_order_item_inc t
      |join #promotionMpTempView# p on t.mp_id = p.mp_id and t.channel_code = p.channel_code and t.merchant_id = p.merchant_id and t.store_id = p.store_id
      |where t.env = '#env#' and t.dt >= '#startDate#' and t.dt <= '#endDate#'
      |and t.is_new_user_order = 1
      |group by t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  /**
    * 计算逻辑：计算出活动中mp在计算范围内的指标（按天），然后向上进行汇总
    * 按渠道、商户等多个级别聚合时, 需要将影响会员数求和。
    */
  def calc(spark: SparkSession, env: String, promotionId: Long, companyId: Long, promotionStartDate: String, promotionEndDate: String,
           calcStartDate: String, calcEndDate: String): RDD[OrgPromotion] = {
    // The name carries the promotion id and the current millisecond so that repeated calls in one
    // session register separate views; for example, promotion 42 gives promotion_mp_temp_view42
    // followed by the timestamp.
    val promotionMpTempView = s"promotion_mp_temp_view${promotionId}${System.currentTimeMillis()}"
    // 活动影响的mp临时表
    spark.sql(promotionMpSql
      .replaceAll("#env#", env)
      .replaceAll("#promotionId#", promotionId.toString)
      .replaceAll("#companyId#", companyId.toString)
      .replaceAll("#promotionStartDate#", promotionStartDate)
      .replaceAll("#promotionEndDate#", promotionEndDate)
    ).createOrReplaceTempView(promotionMpTempView)
    // Covers the whole calculation range, but its converter keeps sales counts only for days
    // outside the promotion, while pv and uv are kept for every day.
    val biMerchantProductDailyRdd = spark.sql(biMerchantProductDailySql
      .replaceAll("#env#", env)
      .replaceAll("#promotionId#", promotionId.toString)
      .replaceAll("#companyId#", companyId.toString)
      .replaceAll("#startDate#", calcStartDate)
      .replaceAll("#endDate#", calcEndDate)
      .replaceAll("#promotionStartDate#", promotionStartDate)
      .replaceAll("#promotionEndDate#", promotionEndDate)
      .replaceAll("#promotionMpTempView#", promotionMpTempView)
    ).rdd.map(convertOrgPromotionSale(_))

    // Only #env#, #promotionId# and the two promotion dates are substituted, since the template
    // holds no other tokens.
    val biPromotionMpSale = spark.sql(biPromotionMpSaleSql
      .replaceAll("#env#", env)
      .replaceAll("#promotionId#", promotionId.toString)
      .replaceAll("#promotionStartDate#", promotionStartDate)
      .replaceAll("#promotionEndDate#", promotionEndDate)
    ).rdd.map(convertOrgPromotionPromotionMpSale(_))

    // Its converter drops in-promotion counts, because the promotion sales rows already supply
    // new_user_num for those days.
    val newUserNumRdd = spark.sql(biNewUserNumSql
      .replaceAll("#env#", env)
      .replaceAll("#promotionId#", promotionId.toString)
      .replaceAll("#startDate#", calcStartDate)
      .replaceAll("#endDate#", calcEndDate)
      .replaceAll("#promotionStartDate#", promotionStartDate)
      .replaceAll("#promotionEndDate#", promotionEndDate)
      .replaceAll("#promotionMpTempView#", promotionMpTempView)
    ).rdd.map(convertOrgPromotionNewUser(_))

    // Records with equal generateKey values are merged by summing. Where keys match across
    // sources, a promotion day combines pv and uv from the daily rows with sales and new users
    // from the promotion sales rows, while other days take everything from the daily and new-user
    // rows.
    val rdd1 = biMerchantProductDailyRdd.union(newUserNumRdd).union(biPromotionMpSale)
      .groupByKey()
      .map(line => {
        convertOrgPromotionSaleGroupByKey(line)
      })

    // Builds the channel level. The key drops merchant and store, so all stores of one company and
    // channel on one day sum into a single record with org flag 1 and merchant and store set to
    // -1.
    val rdd2 = rdd1.map(orgPromotion => {
      val key = s"${orgPromotion.getCompanyId}_${orgPromotion.getChannelCode}_${orgPromotion.getCalcDt}"
      orgPromotion.setMerchantId(-1L)
      orgPromotion.setStoreId(-1L)
      orgPromotion.setOrgFlag("1")
      (key, orgPromotion)
    }).groupByKey()
      .map(line => {
        convertOrgPromotionSaleGroupByKey(line)
      })

    val rdd3 = rdd1.map(orgPromotion => {
      // Builds the merchant level. The key keeps the merchant but not the store, giving org flag 2
      // with store -1. Daily rows whose merchant was null carry -1 here and therefore group
      // together.
      val key = s"${orgPromotion.getCompanyId}_${orgPromotion.getMerchantId}_${orgPromotion.getChannelCode}_${orgPromotion.getCalcDt}"
      orgPromotion.setStoreId(-1L)
      orgPromotion.setOrgFlag("2")
      (key, orgPromotion)
    }).groupByKey()
      .map(line => {
        convertOrgPromotionSaleGroupByKey(line)
      })
    SQLUtil.dropTempTable(spark, promotionMpTempView)
    // Returns the store, channel and merchant level records together, told apart by org flag 3, 1
    // and 2.
    rdd1.union(rdd2).union(rdd3)
  }

  /**
   * Converts a daily-metrics row. A null merchant_id becomes -1, and store_id is read through
   * toString, so either a numeric or a string column parses. other_sales_amount is set to zero
   * whatever the query returned. On promotion days the sales fields stay unset, so the
   * null-skipping merge takes them only from the promotion sales rows.
   */
  def convertOrgPromotionSale(r: Row): (String, OrgPromotion) = {
    val companyId = r.getAs[Long]("company_id")
    val promotionId: Long = r.getAs[String]("promotion_id").toLong
    var merchantId: Long = -1l
    if (r.get(r.fieldIndex("merchant_id")) != null) {
      merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    }
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    val orgFlag = r.getAs[Int]("org_flag")
    val dataType = r.getAs[Int]("data_type")
    val calcDt = r.getAs[String]("calc_dt")

    val calcDateType = r.getAs[Int]("calc_date_type")

    val orgPromotion = new OrgPromotion(companyId = companyId, promotionId = promotionId, merchantId = merchantId, storeId = storeId, channelCode = channelCode,
      orgFlag = orgFlag.toString, dataType = dataType.toString, calcDt = calcDt, calcDateType = calcDateType.toString)

    val pv = r.getAs[Long]("pv")
    val uv = r.getAs[Long]("uv")
    val salesOrderNum = r.getAs[Long]("sales_order_num")
    val salesAmount = r.getAs[java.math.BigDecimal]("sales_amount")
    val otherSalesAmount = BigDecimal.ZERO
    val purchaseTotalAmount = r.getAs[java.math.BigDecimal]("purchase_total_amount")
    val orderUserNum = r.getAs[Long]("order_user_num")

    orgPromotion.setPv(pv)
    orgPromotion.setUv(uv)
    orgPromotion.setOtherSalesAmount(otherSalesAmount)
    // 计算日期类型，0 活动开始日期前，1 活动中，2 活动结束后
    if (calcDateType != 1) {
      orgPromotion.setSalesOrderNum(salesOrderNum)
      orgPromotion.setSalesAmount(salesAmount)
      orgPromotion.setPurchaseTotalAmount(purchaseTotalAmount)
      orgPromotion.setOrderUserNum(orderUserNum)
    }
    val key = orgPromotion.generateKey
    (key, orgPromotion)
  }

  /**
   * Converts a promotion-sales row. The org flag is fixed at 3 rather than read, and every sales
   * field plus new_user_num is set, because every row of this query is a promotion day.
   */
  def convertOrgPromotionPromotionMpSale(r: Row): (String, OrgPromotion) = {
    val companyId = r.getAs[Long]("company_id")
    val promotionId: Long = r.getAs[String]("promotion_id").toLong
    val merchantId: Long = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    val orgFlag = 3
    val dataType = r.getAs[Int]("data_type")
    val calcDt = r.getAs[String]("calc_dt")

    val calcDateType = r.getAs[Int]("calc_date_type")

    val orgPromotion = new OrgPromotion(companyId = companyId, promotionId = promotionId, merchantId = merchantId, storeId = storeId, channelCode = channelCode,
      orgFlag = orgFlag.toString, dataType = dataType.toString, calcDt = calcDt, calcDateType = calcDateType.toString)

    val salesOrderNum = r.getAs[Long]("sales_order_num")
    val salesAmount = r.getAs[java.math.BigDecimal]("sales_amount")
    val otherSalesAmount = BigDecimal.ZERO
    val purchaseTotalAmount = r.getAs[java.math.BigDecimal]("purchase_total_amount")
    val orderUserNum = r.getAs[Long]("order_user_num")
    val newUserNum = r.getAs[Long]("new_user_num")

    orgPromotion.setSalesOrderNum(salesOrderNum)
    orgPromotion.setSalesAmount(salesAmount)
    orgPromotion.setOtherSalesAmount(otherSalesAmount)
    orgPromotion.setPurchaseTotalAmount(purchaseTotalAmount)
    orgPromotion.setOrderUserNum(orderUserNum)
    orgPromotion.setNewUserNum(newUserNum)
    val key = orgPromotion.generateKey
    (key, orgPromotion)
  }

  /**
   * Converts a new-user row, setting only new_user_num and only for days outside the promotion.
   * Promotion-day rows still yield a keyed record with no metrics, which adds nothing when summed.
   * The query has no org_flag column, so 3 is fixed here.
   */
  def convertOrgPromotionNewUser(r: Row): (String, OrgPromotion) = {
    val companyId = r.getAs[Long]("company_id")
    val promotionId: Long = r.getAs[String]("promotion_id").toLong
    val merchantId: Long = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    val orgFlag = 3
    val dataType = r.getAs[Int]("data_type")
    val calcDt = r.getAs[String]("calc_dt")

    val calcDateType = r.getAs[Int]("calc_date_type")

    val orgPromotion = new OrgPromotion(companyId = companyId, promotionId = promotionId, merchantId = merchantId, storeId = storeId, channelCode = channelCode,
      orgFlag = orgFlag.toString, dataType = dataType.toString, calcDt = calcDt, calcDateType = calcDateType.toString)

    // 计算日期类型，0 活动开始日期前，1 活动中，2 活动结束后
    if (calcDateType != 1) {
      val newUserNum = r.getAs[Long]("new_user_num")
      orgPromotion.setNewUserNum(newUserNum)
    }

    val key = orgPromotion.generateKey
    (key, orgPromotion)
  }

  /**
   * Merges one key's group by reusing its first record as the result. It sums each metric over all
   * records, skipping nulls, and writes the totals back, so a metric that was null everywhere
   * becomes 0. groupByKey never yields an empty group, so head exists. For example, record A with
   * pv 10 and a null sales amount and record B with a null pv and sales amount 100 merge to pv 10,
   * sales amount 100 and every other metric 0.
   */
  def convertOrgPromotionSaleGroupByKey(line: (String, Iterable[OrgPromotion])): OrgPromotion = {
    val list = line._2.toList
    val head = line._2.head
    var pv: Long = 0L
    var uv: Long = 0L
    var salesOrderNum: Long = 0L
    var salesAmount: java.math.BigDecimal = BigDecimal.ZERO
    var otherSalesAmount: java.math.BigDecimal = BigDecimal.ZERO
    var purchaseTotalAmount: java.math.BigDecimal = BigDecimal.ZERO
    var orderUserNum: Long = 0L
    var newUserNum: Long = 0L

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
    })

    head.setPv(pv)
    head.setUv(uv)
    head.setSalesOrderNum(salesOrderNum)
    head.setSalesAmount(salesAmount)
    head.setOtherSalesAmount(otherSalesAmount)
    head.setPurchaseTotalAmount(purchaseTotalAmount)
    head.setOrderUserNum(orderUserNum)
    head.setNewUserNum(newUserNum)

    head
  }
}
