/*
 * Builds per-day promotion metrics for the users who took part in a promotion, at three
 * organisation levels. calc first saves the promotion's participants as a temporary view. It then
 * joins that view against daily user stats, which convertOrgPromotionSale turns into keyed
 * OrgPromotion records, and against new-user orders. The per-store new-user counts are summed
 * again per merchant and per company and channel, giving rows with flags 3, 2 and 1 for each day.
 * All four keyed RDDs are returned as one union, and the view is dropped before that return.
 */
package com.calvatro.horse.spark.dr.promotion

import java.math.{BigDecimal => JBigDecimal}

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.OrgPromotion
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

/**
  * 活动新客来源于活动的参与用户（bi_user_daily，bi_order_inc）
  */
object BIPromotionUserAffectPartCalc {

  /**
   * Yields each participant once per company, because a user can appear on many days inside the
   * promotion window.
   */
  val promotionUserSql =
    """
      |select
      |user_id, company_id
      |from adw.bi_promotion_user
      |where env = '#env#'
      |and dt >= '#promotionStartDate#' and dt <= '#promotionEndDate#'
      |and promotion_id = #promotionId#
      |group by user_id, company_id
    """.stripMargin

  /**
   * Covers the whole calculation window, which may reach outside the promotion; calc_date_type
   * marks each day as before (0), during (1) or after (2) it. The promotion id comes back as a
   * string literal, and other_sales_amount is fixed at 0.
   */
  val biUserDailySql =
    """
      |select t.company_id, '#promotionId#' as promotion_id, t.merchant_id as merchant_id, t.store_id as store_id, t.channel_code, t.org_flag, 3 as data_type, t.dt as calc_dt,
      |case
      |when dt<'#promotionStartDate#' then 0
      |when dt>'#promotionEndDate#' then 2
      |else 1
      |end as calc_date_type,
      |sum(t.pv) as pv, sum(t.uv) as uv, sum(t.pay_order_num) as sales_order_num, sum(t.pay_order_amount) as sales_amount, 0 as other_sales_amount, sum(t.purchase_total_amount) as purchase_total_amount, count(distinct t.user_id) as order_user_num
      |from adr.bi_user_daily t
      |join #promotionUserTempView# u on t.user_id = u.user_id and t.company_id = u.company_id
      |where t.env = '#env#' and t.dt >= '#startDate#' and t.dt <= '#endDate#'
      |group by t.org_flag, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  /**
   * Counts distinct users with new-user orders per store and day; it has no org_flag or
   * calc_date_type column, so calc fills those in itself.
   */
  val biNewUserNumSql =
    """
      |select t.company_id, '#promotionId#' as promotion_id, t.merchant_id, t.store_id, t.channel_code, 3 as data_type, t.dt as calc_dt,
      |count(distinct t.user_id) as new_user_num
      |from adw.bi_order_inc t
      |join #promotionUserTempView# u on t.user_id = u.user_id and t.company_id = u.company_id
      |where t.env = '#env#' and t.dt >= '#startDate#' and t.dt <= '#endDate#'
      |and t.is_new_user_order = 1
      |group by t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  def calc(spark: SparkSession, env: String, promotionId: Long, companyId: Long
           , promotionStartDate: String, promotionEndDate: String, calcStartDate: String, calcEndDate: String): RDD[(String, OrgPromotion)] = {

    // The millisecond suffix keeps two runs for the same promotion in one session from replacing
    // each other's view.
    val promotionUserTempView = s"promotion_user${promotionId}${System.currentTimeMillis()}"

    // Must run before both queries below, since they join against this view by name.
    spark.sql(promotionUserSql.replaceAll("#env#", env)
      .replaceAll("#promotionId#", promotionId.toString)
      .replaceAll("#companyId#", companyId.toString)
      .replaceAll("#promotionStartDate#", promotionStartDate)
      .replaceAll("#promotionEndDate#", promotionEndDate)
    ).createOrReplaceTempView(promotionUserTempView)

    val rdd1 = spark.sql(
      biUserDailySql.replaceAll("#env#", env)
        .replaceAll("#promotionId#", promotionId.toString)
        .replaceAll("#companyId#", companyId.toString)
        .replaceAll("#startDate#", calcStartDate)
        .replaceAll("#endDate#", calcEndDate)
        .replaceAll("#promotionStartDate#", promotionStartDate)
        .replaceAll("#promotionEndDate#", promotionEndDate)
        .replaceAll("#promotionUserTempView#", promotionUserTempView)
    ).rdd.map(convertOrgPromotionSale)

    val newUserNumRdd = spark.sql(
      biNewUserNumSql.replaceAll("#env#", env)
        .replaceAll("#promotionId#", promotionId.toString)
        .replaceAll("#startDate#", calcStartDate)
        .replaceAll("#endDate#", calcEndDate)
        .replaceAll("#promotionUserTempView#", promotionUserTempView)
    ).rdd.map {
      r =>

        val companyId = r.getAs[Long]("company_id")
        val promotionId = r.getAs[String]("promotion_id").toLong
        // Read through toString so any column type whose text is a whole number converts to Long.
        val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
        val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
        val channelCode = r.getAs[String]("channel_code")
        val orgFlag = 3
        val dataType = r.getAs[Int]("data_type")
        val calcDt = r.getAs[String]("calc_dt")
        // Same split as the SQL CASE, done by string comparison: a calcDt equal to the start or
        // end date gives 1, one before the start stays 0, one after the end gives 2.
        var calcDateType = 0
        if (calcDt > promotionEndDate) {
          calcDateType = 2
        } else if (calcDt >= promotionStartDate) {
          calcDateType = 1
        }

        val orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag.toString, dataType.toString, calcDt, calcDateType.toString)

        val newUserNum = r.getAs[Long]("new_user_num")
        orgPromotion.setNewUserNum(newUserNum)

        orgPromotion
    }

    val rdd2 = newUserNumRdd.map {
      orgPromotion =>
        // Company, channel and day key, so every merchant and store of that company falls into one
        // group.
        val key = s"${orgPromotion.getCompanyId}_${orgPromotion.getChannelCode}_${orgPromotion.getCalcDt}"
        (key, orgPromotion)
    }.groupByKey().map {
      line =>
        val list = line._2.toList
        // The first record is reused and changed in place to become the company-level total.
        // Example: store rows with 2, 5 and 1 new users for one company, channel and day give one
        // row with merchant and store set to -1, flag "1" and newUserNum 8.
        val head = line._2.head
        head.setMerchantId(-1L)
        head.setStoreId(-1L)
        head.setOrgFlag("1")
        var newUserNum = 0L
        for (elem <- list) {
          newUserNum += elem.getNewUserNum
        }
        head.setNewUserNum(newUserNum)
        val key = head.generateKey
        (key, head)
    }

    val rdd3 = newUserNumRdd.map {
      orgPromotion =>
        val key = s"${orgPromotion.getCompanyId}_${orgPromotion.getMerchantId}_${orgPromotion.getChannelCode}_${orgPromotion.getCalcDt}"
        (key, orgPromotion)
    }.groupByKey().map {
      // Same summing as above, but per merchant: only the store becomes -1 and the flag becomes
      // "2".
      line =>
        val list = line._2.toList
        val head = line._2.head
        head.setStoreId(-1L)
        head.setOrgFlag("2")
        var newUserNum = 0L
        for (elem <- list) {
          newUserNum += elem.getNewUserNum
        }
        head.setNewUserNum(newUserNum)
        val key = head.generateKey
        (key, head)
    }

    val rdd4 = newUserNumRdd.map {
      orgPromotion =>
        // Store-level rows pass through unchanged, keeping flag 3 from the mapping above.
        val key = orgPromotion.generateKey
        (key, orgPromotion)
    }

    //临时表用完后删除
    SQLUtil.dropTempTable(spark, promotionUserTempView)

    // The union only places the rows side by side; records that share a key are not merged here.
    rdd1.union(rdd2).union(rdd3).union(rdd4)
  }

  def convertOrgPromotionSale(r: Row): (String, OrgPromotion) = {
    val companyId = r.getAs[Long]("company_id")
    val promotionId = r.getAs[String]("promotion_id").toLong
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    // Read as an int from the query, then stored on OrgPromotion as a string.
    val orgFlag = r.getAs[Int]("org_flag")
    val dataType = r.getAs[Int]("data_type")
    val calcDt = r.getAs[String]("calc_dt")
    val calcDateType = r.getAs[Int]("calc_date_type")

    val orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag.toString, dataType.toString, calcDt, calcDateType.toString)

    val pv = r.getAs[Long]("pv")
    val uv = r.getAs[Long]("uv")
    val salesOrderNum = r.getAs[Long]("sales_order_num")
    val salesAmount = r.getAs[JBigDecimal]("sales_amount")
    // The query column is a constant 0, so a BigDecimal zero is set directly instead of reading
    // it.
    val otherSalesAmount = JBigDecimal.ZERO
    val purchaseTotalAmount = r.getAs[JBigDecimal]("purchase_total_amount")
    val orderUserNum = r.getAs[Long]("order_user_num")

    orgPromotion.setPv(pv)
    orgPromotion.setUv(uv)
    orgPromotion.setSalesOrderNum(salesOrderNum)
    orgPromotion.setSalesAmount(salesAmount)
    orgPromotion.setOtherSalesAmount(otherSalesAmount)
    orgPromotion.setPurchaseTotalAmount(purchaseTotalAmount)
    orgPromotion.setOrderUserNum(orderUserNum)

    // The key comes from OrgPromotion.generateKey, the same method used for the new-user rows, so
    // both sets of records follow one key scheme.
    val key = orgPromotion.generateKey

    (key, orgPromotion)
  }
}
