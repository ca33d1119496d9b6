/*
 * Reads one partition of promotion order items through Spark SQL and rolls the per-item sums up
 * into eight levels of detail, one for each on/off mix of merchant, store and channel, with
 * company always kept. calc turns each SQL row into an OrgPromotion, then runs eight map,
 * groupByKey and merge passes over those rows and unions the results. Each pass blanks the
 * dimensions it drops to -1 or "-1" and keys on what is left. mergeOrgPromotion folds each key's
 * group into one record.
 */
package com.calvatro.horse.spark.dr.promotion

import com.calvatro.horse.spark.common.CombineUtil
import com.calvatro.horse.spark.dr.model.OrgPromotion
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession

object BIPromotionOrderItemPart {

  /**
   * Returns (key, totals) pairs from all eight levels together; env and dt pick the partition the
   * SQL reads.
   */
  def calc(spark: SparkSession, env: String, dt: String): RDD[(String,OrgPromotion)] ={
    // The plain text replaceAll fills every #env# and #dt# placeholder in data_sql before the
    // query runs.
    val detailRDD = spark.sql(data_sql.replaceAll("#env#", env).replaceAll("#dt#", dt))
      .rdd.map(r=>{
      val companyId = r.getAs[Long]("company_id")
      val channelCode = r.getAs[String]("channel_code")
      val merchantId = r.getAs[Long]("merchant_id")
      val storeId = r.getAs[Long]("store_id")

      val promotion_create_mp_num = r.getAs[Long]("promotion_create_mp_num")
      val promotion_create_mp_amount = r.getAs[java.math.BigDecimal]("promotion_create_mp_amount")
      // The SQL's prom_mp_sale_* and prom_mp_discount_amount columns feed the pay and discount
      // fields here.
      val promotion_pay_mp_num = r.getAs[Long]("prom_mp_sale_num")
      val promotion_pay_mp_amount = r.getAs[java.math.BigDecimal]("prom_mp_sale_amount")
      val discount_amount = r.getAs[java.math.BigDecimal]("prom_mp_discount_amount")

      val orgPromotion = new OrgPromotion(companyId,merchantId,storeId,channelCode)
      orgPromotion.setPromotionCreateMpNum(promotion_create_mp_num)
      orgPromotion.setPromotionCreateMpAmount(promotion_create_mp_amount)
      orgPromotion.setPromotionPayMpNum(promotion_pay_mp_num)
      orgPromotion.setPromotionPayMpAmount(promotion_pay_mp_amount)
      orgPromotion.setDiscountAmount(discount_amount)

      orgPromotion
    })

    // This is the company-only level. For a row with company 7, merchant 3, store 12 and channel
    // "A", the key is built from (7, -1, -1, "-1"). The record is blanked the same way, so the
    // merged output carries the rollup's own dimensions. detailRDD is not persisted here, so each
    // branch recomputes its own OrgPromotion objects, and these setters do not reach the other
    // branches.
    val rdd1 = detailRDD.map(orgPromotion=>{
      val key = CombineUtil.genKey(orgPromotion.getCompanyId,-1L,-1L,"-1")
      orgPromotion.setMerchantId(-1L)
      orgPromotion.setStoreId(-1L)
      orgPromotion.setChannelCode("-1")
      (key,orgPromotion)
    }).groupByKey().map(mergeOrgPromotion)

    // This level groups by company and store. For the row above, the key comes from (7, -1, 12,
    // "-1").
    val rdd2 = detailRDD.map(orgPromotion=>{
      val key = CombineUtil.genKey(orgPromotion.getCompanyId,-1L,orgPromotion.getStoreId,"-1")
      orgPromotion.setMerchantId(-1L)
      orgPromotion.setStoreId(orgPromotion.getStoreId)
      orgPromotion.setChannelCode("-1")
      (key,orgPromotion)
    }).groupByKey().map(mergeOrgPromotion)

    // This level groups by company and merchant, with store and channel blanked.
    val rdd3 = detailRDD.map(orgPromotion=>{
      val key = CombineUtil.genKey(orgPromotion.getCompanyId,orgPromotion.getMerchantId,-1L,"-1")
      orgPromotion.setMerchantId(orgPromotion.getMerchantId)
      orgPromotion.setStoreId(-1L)
      orgPromotion.setChannelCode("-1")
      (key,orgPromotion)
    }).groupByKey().map(mergeOrgPromotion)

    val rdd4 = detailRDD.map(orgPromotion=>{
      val key = CombineUtil.genKey(orgPromotion.getCompanyId,orgPromotion.getMerchantId,orgPromotion.getStoreId,"-1")
      orgPromotion.setMerchantId(orgPromotion.getMerchantId)
      orgPromotion.setStoreId(orgPromotion.getStoreId)
      orgPromotion.setChannelCode("-1")
      (key,orgPromotion)
    }).groupByKey().map(mergeOrgPromotion)

    // rdd5 to rdd8 repeat the four merchant and store patterns with the real channel kept in both
    // the key and the record.
    val rdd5 = detailRDD.map(orgPromotion=>{
      val key = CombineUtil.genKey(orgPromotion.getCompanyId,-1L,-1L,orgPromotion.getChannelCode)
      orgPromotion.setMerchantId(-1L)
      orgPromotion.setStoreId(-1L)
      orgPromotion.setChannelCode(orgPromotion.getChannelCode)
      (key,orgPromotion)
    }).groupByKey().map(mergeOrgPromotion)

    val rdd6 = detailRDD.map(orgPromotion=>{
      val key = CombineUtil.genKey(orgPromotion.getCompanyId,-1L,orgPromotion.getStoreId,orgPromotion.getChannelCode)
      orgPromotion.setMerchantId(-1L)
      orgPromotion.setStoreId(orgPromotion.getStoreId)
      orgPromotion.setChannelCode(orgPromotion.getChannelCode)
      (key,orgPromotion)
    }).groupByKey().map(mergeOrgPromotion)

    val rdd7 = detailRDD.map(orgPromotion=>{
      val key = CombineUtil.genKey(orgPromotion.getCompanyId,orgPromotion.getMerchantId,-1L,orgPromotion.getChannelCode)
      orgPromotion.setMerchantId(orgPromotion.getMerchantId)
      orgPromotion.setStoreId(-1L)
      orgPromotion.setChannelCode(orgPromotion.getChannelCode)
      (key,orgPromotion)
    }).groupByKey().map(mergeOrgPromotion)

    val rdd8 = detailRDD.map(orgPromotion=>{
      val key = CombineUtil.genKey(orgPromotion.getCompanyId,orgPromotion.getMerchantId,orgPromotion.getStoreId,orgPromotion.getChannelCode)
      orgPromotion.setMerchantId(orgPromotion.getMerchantId)
      orgPromotion.setStoreId(orgPromotion.getStoreId)
      orgPromotion.setChannelCode(orgPromotion.getChannelCode)
      (key,orgPromotion)
    }).groupByKey().map(mergeOrgPromotion)

    // Each detail row feeds every one of the eight sets once, so totals agree across levels.
    rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6).union(rdd7).union(rdd8)

  }

  /**
   * Rows are one per company, merchant, store and channel. Each measure adds up only promotion
   * items whose create or pay flag is 1. The join on distinct so_item_id keeps an item that
   * appears more than once in the promotion table from multiplying the sums. Rows with store_id -1
   * are excluded, so in the output a store of -1 only appears as a rollup.
   */
  val data_sql =
    """
      |select
      |
      |a.company_id,
      |a.channel_code,
      |a.merchant_id,
      |a.store_id,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1, a.product_item_num, 0)) as promotion_create_mp_num,
      |sum(if(a.is_create_order==1 and a.is_promotion_order==1, a.product_item_amount, 0)) as promotion_create_mp_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1, a.product_item_num, 0)) as prom_mp_sale_num,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1, a.product_item_amount, 0)) as prom_mp_sale_amount,
      |sum(if(a.is_pay_order==1 and a.is_promotion_order==1, ssa.amount_share_promotion, 0)) as prom_mp_discount_amount
      |
      |from
      |dwd.dwd_trade_order_item_inc a
      |join dwd.dwd_trade_order_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.company_id = b.company_id and b.is_leaf=1
      |join (select distinct so_item_id from dwd.dwd_promotion_item_inc where env = '#env#' and dt = '#dt#') c on c.so_item_id = a.id
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env='#env#' and ssa.dt='#dt#' and a.id = ssa.so_item_id and a.order_code = ssa.order_code
      |where a.env='#env#' and a.dt='#dt#' and a.store_id != -1
      |group by a.company_id,a.merchant_id,a.store_id,a.channel_code
    """.stripMargin

  // Sums the grouped values into the first element of the group.
  def mergeOrgPromotion(line:Tuple2[String,Iterable[OrgPromotion]]): (String,OrgPromotion) ={
    // groupByKey never yields an empty group, so head always exists. Head is also the first
    // element of the list, so its own values are read before they are overwritten.
    val list = line._2.toList
    val head = line._2.head

    var promotion_create_mp_num = 0L
    var promotion_create_mp_amount = java.math.BigDecimal.ZERO
    var promotion_pay_mp_num = 0L
    var promotion_pay_mp_amount = java.math.BigDecimal.ZERO
    var discount_amount = java.math.BigDecimal.ZERO

    // A null field is skipped rather than added, so a group whose values are all null ends with 0
    // or ZERO. For example, create nums of 5 and null give 5, and amounts of 2.50 and 1.00 give
    // 3.50.
    list.foreach(elem => {
      if(elem.getPromotionCreateMpNum!=null){
        promotion_create_mp_num+=elem.getPromotionCreateMpNum
      }
      if(elem.getPromotionCreateMpAmount !=null){
        promotion_create_mp_amount=promotion_create_mp_amount.add(elem.getPromotionCreateMpAmount)
      }
      if(elem.getPromotionPayMpNum !=null){
        promotion_pay_mp_num+=elem.getPromotionPayMpNum
      }
      if(elem.getPromotionPayMpAmount !=null){
        promotion_pay_mp_amount=promotion_pay_mp_amount.add(elem.getPromotionPayMpAmount)
      }
      if(elem.getDiscountAmount!=null){
        discount_amount = discount_amount.add(elem.getDiscountAmount)
      }

      // The write-back runs on every pass, so the values the group's head ends up with are the
      // running totals after the last element.
      head.setPromotionCreateMpNum(promotion_create_mp_num)
      head.setPromotionCreateMpAmount(promotion_create_mp_amount)
      head.setPromotionPayMpNum(promotion_pay_mp_num)
      head.setPromotionPayMpAmount(promotion_pay_mp_amount)
      head.setDiscountAmount(discount_amount)
    })

    (line._1,head)
  }
}
