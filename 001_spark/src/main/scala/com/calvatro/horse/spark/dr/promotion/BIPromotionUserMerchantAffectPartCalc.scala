/*
 * Computes how a promotion's participating users contributed to sales over a recalculation date
 * range, returning OrgPromotion records per channel and day at three levels: company (orgFlag 1,
 * merchant and store -1), merchant (orgFlag 2, store -1) and store detail (orgFlag 3). calc first
 * registers a temp view of users who took part during the promotion period. It then runs three
 * queries that use the promotion's users: daily store sales, negated promotion sales and new-user
 * counts. It rolls each result up to company and merchant level beside the store detail. The nine
 * resulting RDDs are unioned and merged by generateKey(), so the three measures for the same
 * level, channel and day end up on one record.
 */
package com.calvatro.horse.spark.dr.promotion

import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.dr.model.OrgPromotion
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

object BIPromotionUserMerchantAffectPartCalc {
  /**
   * Every placeholder such as #env# or #promotionId# is swapped in with replaceAll, so each
   * argument is pasted into the SQL text exactly as given. The temp view has to be registered
   * before the queries that join it are built.
   */
  def calc(spark: SparkSession, env: String, promotionId: Long, companyId: Long, promotionStartDate: String, promotionEndDate: String, calcStartDate: String, calcEndDate: String): RDD[OrgPromotion] = {
    // 活动周期内参与活动的用户
    val promotionUserAllTempView = s"promotion_user_all${promotionId}${System.currentTimeMillis()}"
    // The view name appends promotionId and the current millisecond, so separate calls register
    // separately named views. The view holds the distinct user_id/company_id pairs recorded for
    // the promotion between its start and end dates.
    spark.sql(promotionUserAllSql.replaceAll("#env#", env).replaceAll("#promotionId#", promotionId.toString).replaceAll("#companyId#", companyId.toString).replaceAll("#promotionStartDate#", promotionStartDate).replaceAll("#promotionEndDate#", promotionEndDate)).createOrReplaceTempView(promotionUserAllTempView)

    // 重算日期内每天的促销订单销售
    val biUserDailyRdd = spark.sql(biUserDailySql.replaceAll("#env#", env).replaceAll("#promotionId#", promotionId.toString).replaceAll("#companyId#", companyId.toString).replaceAll("#startDate#", calcStartDate).replaceAll("#endDate#", calcEndDate).replaceAll("#promotionStartDate#", promotionStartDate).replaceAll("#promotionEndDate#", promotionEndDate).replaceAll("#promotionUserAllTempView#", promotionUserAllTempView)).rdd.map(convertOrgPromotionSale(_))

    // 按企业汇总
    val rdd1 = biUserDailyRdd
      .map(orgPromotion => {
        // The company key leaves out merchant and store, so all stores of one company, channel and
        // day form one group. Blanking merchant and store to -1 before grouping means the first
        // record of each group already carries company-level identity when the helper reuses it as
        // the total.
        val key = orgPromotion.getCompanyId + "_" + orgPromotion.getChannelCode() + "_" + orgPromotion.getCalcDt()
        orgPromotion.setMerchantId(-1L)
        orgPromotion.setStoreId(-1L)
        orgPromotion.setOrgFlag("1")
        (key, orgPromotion)
      }).groupByKey.map(line => {
      // The helper sums the measures into the group's first record and keys it with generateKey(),
      // which is the key the final merge groups by.
      convertOrgPromotionSaleGroupByKey(line)
    })

    // 按商家汇总
    val rdd2 = biUserDailyRdd
      .map(orgPromotion => {
        // Adding the merchant to the key gives one group per merchant, channel and day; only the
        // store is blanked.
        val key = orgPromotion.getCompanyId + "_" + orgPromotion.getMerchantId + "_" + orgPromotion.getChannelCode() + "_" + orgPromotion.getCalcDt()
        orgPromotion.setStoreId(-1L)
        // 商家
        orgPromotion.setOrgFlag("2")
        (key, orgPromotion)
      }).groupByKey.map(line => {
      convertOrgPromotionSaleGroupByKey(line)
    })

    // 门店明细
    val rdd3 = biUserDailyRdd
      .map(orgPromotion => {
        // Store detail is passed through unsummed and keyed the same way as the rolled-up rows, so
        // the final merge can pair it with other-sales and new-user rows.
        val key = orgPromotion.generateKey()
        (key, orgPromotion)
      })

    // 促销活动用户活动设定范围内其他订单销售统计
    val otherSalesAnountRdd = spark.sql(promotionUserBuyPromotionSql.replaceAll("#env#", env).replaceAll("#promotionId#", promotionId.toString).replaceAll("#companyId#", companyId.toString).replaceAll("#promotionStartDate#", promotionStartDate).replaceAll("#promotionEndDate#", promotionEndDate)).rdd.map(r => {
      // promotion_id arrives as a string literal from the SQL. merchant_id and store_id are read
      // through toString, so either a numeric or a text column converts; a value that is not a
      // whole number throws NumberFormatException.
      val companyId = r.getAs[Long]("company_id")
      val promotionId = r.getAs[String]("promotion_id").toLong
      val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
      val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
      val channelCode = r.getAs[String]("channel_code")
      val orgFlag = 3
      val dataType = r.getAs[Int]("data_type")
      val calcDt = r.getAs[String]("calc_dt")
      // Dates compare as strings, which follows calendar order only when both use one fixed-width
      // format. This mirrors the CASE in biUserDailySql; since promotionUserBuyPromotionSql
      // returns only days inside the promotion period, these rows get 1.
      val calcDateType = if (calcDt > promotionEndDate) 2 else if (calcDt >= promotionStartDate) 1 else 0
      val orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag.toString, dataType.toString, calcDt, calcDateType.toString)
      // This amount is the negated sum of promotion-order sales, which the final merge adds to the
      // store's full paid amount.
      val otherSalesAmount = r.getAs[java.math.BigDecimal]("other_sales_amount")
      orgPromotion.setOtherSalesAmount(otherSalesAmount)
      orgPromotion
    })
    // 按企业分组
    val rdd4 = otherSalesAnountRdd
      .map(orgPromotion => {
        val key = orgPromotion.getCompanyId + "_" + orgPromotion.getChannelCode() + "_" + orgPromotion.getCalcDt()
        (key, orgPromotion)
      }).groupByKey.map(line => {
      // The helper marks the group merchant level and keeps the first record's merchant, so its
      // key is discarded. Merchant is cleared and orgFlag set to 1 here, and the key is
      // regenerated after those changes; store is already -1 from the helper.
      val (_, head) = convertOrgPromotionOtherSaleGroupByKey(line)
      head.setMerchantId(-1L)
      head.setOrgFlag("1")
      (head.generateKey(), head)
    })

    // 按商家分组
    val rdd5 = otherSalesAnountRdd
      .map(orgPromotion => {
        val key = orgPromotion.getCompanyId + "_" + orgPromotion.getMerchantId + "_" + orgPromotion.getChannelCode() + "_" + orgPromotion.getCalcDt()
        (key, orgPromotion)
      }).groupByKey.map(line => {
      // Used as is, the helper already yields merchant level: store -1, orgFlag 2, key built after
      // those changes.
      convertOrgPromotionOtherSaleGroupByKey(line)
    })

    // 门店明细
    val rdd6 = otherSalesAnountRdd
      .map(orgPromotion => {
        val key = orgPromotion.generateKey()
        (key, orgPromotion)
      })

    // 促销活动订单中包含新用户的订单统计
    val newUserNumRdd = spark.sql(biNewUserNumSql.replaceAll("#env#", env).replaceAll("#promotionId#", promotionId.toString).replaceAll("#startDate#", calcStartDate).replaceAll("#endDate#", calcEndDate).replaceAll("#promotionUserAllTempView#", promotionUserAllTempView)).rdd.map(r => {
      // Parsing matches the other-sales branch; new_user_num is the distinct count of new-user
      // buyers from biNewUserNumSql.
      val companyId = r.getAs[Long]("company_id")
      val promotionId = r.getAs[String]("promotion_id").toLong
      val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
      val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
      val channelCode = r.getAs[String]("channel_code")
      val orgFlag = 3
      val dataType = r.getAs[Int]("data_type")
      val calcDt = r.getAs[String]("calc_dt")
      // New-user rows span the recalculation range rather than the promotion period, so 0, 1 and 2
      // can all occur here.
      val calcDateType = if (calcDt > promotionEndDate) 2 else if (calcDt >= promotionStartDate) 1 else 0
      val orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag.toString, dataType.toString, calcDt, calcDateType.toString)
      val newUserNum = r.getAs[Long]("new_user_num")
      orgPromotion.setNewUserNum(newUserNum)
      orgPromotion
    })
    // 促销活动订单中包含新用户的订单统计
    val rdd7 = newUserNumRdd
      .map(orgPromotion => {
        val key = orgPromotion.getCompanyId + "_" + orgPromotion.getChannelCode() + "_" + orgPromotion.getCalcDt()
        (key, orgPromotion)
      }).groupByKey.map(line => {
      // The helper turns each group into a company-level record holding the summed new-user count.
      convertOrgPromotionNewUserNumGroupByKey(line)
    })

    // 促销活动订单中包含新用户的订单统计
    val rdd8 = newUserNumRdd
      .map(orgPromotion => {
        val key = orgPromotion.getCompanyId + "_" + orgPromotion.getMerchantId + "_" + orgPromotion.getChannelCode() + "_" + orgPromotion.getCalcDt()
        (key, orgPromotion)
      }).groupByKey.map(line => {
      // The helper always writes merchant -1 and orgFlag 1, so the merchant id is read first;
      // every member shares it through the key. It is written back along with orgFlag 2 before the
      // key is regenerated.
      val merchantId = line._2.head.getMerchantId
      val (_, head) = convertOrgPromotionNewUserNumGroupByKey(line)
      head.setMerchantId(merchantId)
      head.setOrgFlag("2")
      (head.generateKey(), head)
    })

    // 促销活动订单中包含新用户的订单统计
    val rdd9 = newUserNumRdd
      .map(orgPromotion => {
        val key = orgPromotion.generateKey()
        (key, orgPromotion)
      })

    // Dropped only after the last query that references the view has been built.
    SQLUtil.dropTempTable(spark, promotionUserAllTempView)

    // Records from all nine branches that share a generated key are merged here. head is the first
    // record in shuffle order. Every measure except otherSalesAmount is overwritten by any
    // non-null value, the last one seen winning, while otherSalesAmount is summed over all members
    // including head.
    val resultRdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6).union(rdd7).union(rdd8).union(rdd9).groupByKey().map(row => {
      val head = row._2.head
      val list = row._2.toList
      // 其他订单销售额累加
      var otherSalesAmount = java.math.BigDecimal.ZERO
      list.foreach(elem => {
        if (elem.getPv != null) {
          head.setPv(elem.getPv)
        }
        if (elem.getUv != null) {
          head.setUv(elem.getUv)
        }
        if (elem.getSalesOrderNum != null) {
          head.setSalesOrderNum(elem.getSalesOrderNum)
        }
        if (elem.getSalesAmount != null) {
          head.setSalesAmount(elem.getSalesAmount)
        }
        if (elem.getOtherSalesAmount != null) {
          otherSalesAmount = otherSalesAmount.add(elem.getOtherSalesAmount)
        }
        if (elem.getPurchaseTotalAmount != null) {
          head.setPurchaseTotalAmount(elem.getPurchaseTotalAmount)
        }
        if (elem.getOrderUserNum != null) {
          head.setOrderUserNum(elem.getOrderUserNum)
        }
        if (elem.getNewUserNum != null) {
          head.setNewUserNum(elem.getNewUserNum)
        }
      })
      // Set after the loop so head's own earlier value is replaced by a total that already counted
      // it.
      head.setOtherSalesAmount(otherSalesAmount)
      head
    })

    resultRdd
  }

  /**
   * Sums newUserNum over the group into the first record and stamps it company level (merchant and
   * store -1, orgFlag 1) before generating its key. The adding has no null guard, so every member
   * must carry newUserNum, which the new-user branch always sets.
   */
  def convertOrgPromotionNewUserNumGroupByKey(line: (String, Iterable[OrgPromotion])): (String, OrgPromotion) = {
    val list = line._2.toList
    val head = line._2.head
    head.setMerchantId(-1L)
    head.setStoreId(-1L)
    head.setOrgFlag("1")
    var newUserNum = 0L
    list.foreach(elem => {
      newUserNum += elem.getNewUserNum
    })
    head.setNewUserNum(newUserNum)
    val key = head.generateKey()
    (key, head)
  }

  /**
   * Sums otherSalesAmount into the first record and marks it merchant level (store -1, orgFlag 2)
   * while keeping its merchant id; rdd4 widens the result to company level. Each member needs a
   * non-null otherSalesAmount, since the adding is unguarded.
   */
  def convertOrgPromotionOtherSaleGroupByKey(line: (String, Iterable[OrgPromotion])): (String, OrgPromotion) = {
    val list = line._2.toList
    val head = line._2.head
    head.setStoreId(-1L)
    head.setOrgFlag("2")
    var otherSalesAmount = java.math.BigDecimal.ZERO
    list.foreach(elem => {
      otherSalesAmount = otherSalesAmount.add(elem.getOtherSalesAmount)
    })
    head.setOtherSalesAmount(otherSalesAmount)
    val key = head.generateKey()
    (key, head)
  }

  /**
   * Adds up pv, uv, order count, sales, other sales, purchase total and orderUserNum, skipping
   * nulls, and writes the totals onto the first record, whose identity fields the caller has
   * already rewritten. newUserNum is left as it was, because those counts come from a separate
   * branch.
   */
  def convertOrgPromotionSaleGroupByKey(line: (String, Iterable[OrgPromotion])): (String, OrgPromotion) = {
    val list = line._2.toList
    val head = line._2.head
    var pv = 0L
    var uv = 0L
    var salesOrderNum = 0L
    var salesAmount = java.math.BigDecimal.ZERO
    var otherSalesAmount = java.math.BigDecimal.ZERO
    var purchaseTotalAmount = java.math.BigDecimal.ZERO
    var orderUserNum = 0L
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
    })
    head.setPv(pv)
    head.setUv(uv)
    head.setSalesOrderNum(salesOrderNum)
    head.setSalesAmount(salesAmount)
    head.setOtherSalesAmount(otherSalesAmount)
    head.setPurchaseTotalAmount(purchaseTotalAmount)
    head.setOrderUserNum(orderUserNum)
    val key = head.generateKey()
    (key, head)
  }

  /**
   * Maps one biUserDailySql row to a store-level record, keeping org_flag and calc_date_type as
   * the query computed them and copying all seven sales measures.
   */
  def convertOrgPromotionSale(r: Row): OrgPromotion = {
    val companyId = r.getAs[Long]("company_id")
    val promotionId = r.getAs[String]("promotion_id").toLong
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    val orgFlag = r.getAs[Int]("org_flag")
    val dataType = r.getAs[Int]("data_type")
    val calcDt = r.getAs[String]("calc_dt")
    val calcDateType = r.getAs[Int]("calc_date_type")
    val orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag.toString, dataType.toString, calcDt, calcDateType.toString)
    val pv = r.getAs[Long]("pv")
    val uv = r.getAs[Long]("uv")
    val salesOrderNum = r.getAs[Long]("sales_order_num")
    val salesAmount = r.getAs[java.math.BigDecimal]("sales_amount")
    val otherSalesAmount = r.getAs[java.math.BigDecimal]("other_sales_amount")
    val purchaseTotalAmount = r.getAs[java.math.BigDecimal]("purchase_total_amount")
    val orderUserNum = r.getAs[Long]("order_user_num")
    orgPromotion.setPv(pv)
    orgPromotion.setUv(uv)
    orgPromotion.setSalesOrderNum(salesOrderNum)
    orgPromotion.setSalesAmount(salesAmount)
    orgPromotion.setOtherSalesAmount(otherSalesAmount)
    orgPromotion.setPurchaseTotalAmount(purchaseTotalAmount)
    orgPromotion.setOrderUserNum(orderUserNum)
    orgPromotion
  }

  //------------------------------------------------------------------------------ sql ---------------------------------------------------------------------------------------------

  /**
    * 活动周期内参与活动的用户
    */
  val promotionUserAllSql =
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
    * 促销活动用户活动设定范围内其他订单销售统计
    */
  val promotionUserBuyPromotionSql =
    """
      |select t.company_id, '#promotionId#' as promotion_id, t.merchant_id, t.store_id, t.channel_code, 2 as data_type, t.dt as calc_dt,
      |sum(-1 * t.sales_amount) as other_sales_amount
      |from adw.bi_promotion_user t
      |where t.env = '#env#' and t.promotion_id = '#promotionId#' and t.company_id = #companyId#
      |and t.dt >= '#promotionStartDate#' and t.dt <= '#promotionEndDate#'
      |group by t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  /**
   * Daily store-level (org_flag 3) activity from adr.bi_user_daily within the recalculation range.
   * It keeps only stores listed for the promotion in bi_promotion_merchant and only users in the
   * temp view. other_sales_amount starts as the full paid amount, so the negated promotion sales
   * added later leave non-promotion sales.
   */
  val biUserDailySql =
    """
      |select t.company_id, '#promotionId#' as promotion_id, t.merchant_id as merchant_id, t.store_id as store_id, t.channel_code, t.org_flag, 2 as data_type, t.dt as calc_dt,
      |case
      |when dt<'#promotionStartDate#' then 0
      |when dt>'#promotionEndDate#' then 2
      |else 1
      |end as calc_date_type,
      |sum(t.pv) as pv, sum(t.uv) as uv, sum(t.pay_order_num) as sales_order_num, sum(t.pay_order_amount) as sales_amount, sum(t.pay_order_amount) as other_sales_amount, sum(t.purchase_total_amount) as purchase_total_amount, count(distinct t.user_id) as order_user_num
      |from adr.bi_user_daily t
      |join adw.bi_promotion_merchant m on m.env = '#env#' and m.promotion_id = '#promotionId#' and m.company_id = t.company_id and m.merchant_id = t.merchant_id and m.store_id = t.store_id
      |join #promotionUserAllTempView# u on t.user_id = u.user_id and t.company_id = u.company_id
      |where t.env = '#env#' and t.dt >= '#startDate#' and t.dt <= '#endDate#' and t.org_flag = 3
      |group by t.org_flag, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  /**
   * Counts distinct users from the temp view who placed new-user orders, per company, merchant,
   * store, channel and day within the recalculation range.
   */
  val biNewUserNumSql =
    """
      |select t.company_id, '#promotionId#' as promotion_id, t.merchant_id, t.store_id, t.channel_code, 2 as data_type, t.dt as calc_dt,
      |count(distinct t.user_id) as new_user_num
      |from adw.bi_order_inc t
      |join #promotionUserAllTempView# u on t.user_id = u.user_id and t.company_id = u.company_id
      |where t.env = '#env#' and t.dt >= '#startDate#' and t.dt <= '#endDate#'
      |and t.is_new_user_order = 1
      |group by t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin
}
