/*
 * Builds a daily promotion-effect table for users. It splits each user's daily traffic and sales
 * into before, during and after a promotion, then rolls them up to store, merchant and platform
 * level. calcAndSave fills the #...# placeholders in the SQL strings by text replacement and
 * builds two session temp views. It aggregates the user-day view three ways, counts new ordering
 * users per store, and turns every row into an OrgPromotion keyed by generateKey. groupByKey with
 * convertOrgPromotionSaleGroupByKey merges beans with equal keys by summing their measures. The
 * union of all levels is written to the ADS table, with the request's env and endDate passed
 * along.
 */
package com.calvatro.horse.spark.dr.promotion

import java.math.BigDecimal

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.OrgPromotion
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, Row}

/**
 * Only calcAndSave and main do work here; loadDS is declared just to satisfy the trait.
 */
object BIPromotionUserMerchantAffectCalcDaily extends DataSetCalcTrait[Object] {

  val table = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_PROMOTION_USER_MERCHANT_AFFECT_CALC_DAILY}"

  /**
   * Gives one row per promotion, user, company, channel, merchant and store, with the promotion
   * dates and a comparison window of equal length on each side. For a promotion from day 10 to day
   * 12, datediff is 2, so 3 days are added each way: calc_start_time is day 7 and calc_end_time is
   * day 15. The join keeps promotions whose extended window overlaps startDate..endDate, and
   * collect_set(...)[0] picks one value per group.
   */
  val promotionUserSql =
    """
      |select t.promotion_id, t.user_id, t.company_id, t.channel_code,t.merchant_id,t.store_id,
      |collect_set(to_date(p.start_time))[0] as promotion_start_time,
      |collect_set(to_date(p.end_time))[0] as promotion_end_time,
      |collect_set(date_sub(p.start_time, datediff(p.end_time,p.start_time)+1))[0] as calc_start_time,
      |collect_set(date_add(p.end_time, datediff(p.end_time,p.start_time)+1))[0] as calc_end_time
      |from dws.dws_promotion_user t
      |join ods.ods_promotion_promotion p on t.promotion_id = p.id and t.company_id = p.company_id and p.env = '#env#' and to_date(p.start_time) <= '#endDate#' and date_add(end_time, datediff(end_time,start_time)+1) >= '#startDate#'
      |where t.env = '#env#'
      |group by t.promotion_id, t.user_id, t.company_id, t.channel_code,t.merchant_id,t.store_id
    """.stripMargin

  /**
   * Tags each user-day from ads_user_daily as '0' before the promotion, '1' during and '2' after.
   * The WHERE test on u.calc_start_time and u.calc_end_time drops rows that found no match,
   * despite the left join. So only rows passing the ON filters survive: org_flag 3,
   * terminal_source -1, real merchant, store and channel, inside the window. promotionUserSql is
   * inlined as text, and its placeholders are replaced later together with this query's.
   */
  val userTotalDataSql=
    s"""
      |select u.promotion_id, t.company_id,t.merchant_id, t.store_id, t.channel_code,
      |		t.pv,t.uv,t.sale_order_num,t.sale_amount as sales_amount,t.purchase_total_amount,t.user_id,
      |			case
      |			when t.dt < u.promotion_start_time then '0'
      |			when t.dt > u.promotion_end_time then '2'
      |			else '1'
      |			end as calc_date_type,
      |			t.dt
      |			from ads.ads_user_daily t
      |			left join
      |
      |			(${promotionUserSql})
      |
      |			 u on t.user_id = u.user_id and t.company_id = u.company_id and t.channel_code=u.channel_code and t.merchant_id=u.merchant_id and t.store_id=u.store_id
      |			 and t.terminal_source = -1  and t.merchant_id !=-1 and t.store_id != -1 and t.store_id != -99 and t.channel_code !='-1' and t.channel_code != '-99'
      |			 and t.org_flag = 3
      |			 where t.env = '#env#'  and t.dt >= u.calc_start_time and t.dt <= u.calc_end_time
      |""".stripMargin

  /**
   * Sums dws_promotion_user sales_amount per user and day. It matches that sum to the same
   * store-level ads_user_daily row on dt, giving the promotion-attributed part of each day's
   * sales.
   */
  val promotionDataSql=
    """
      |select u.promotion_id, t.company_id,t.merchant_id, t.store_id, t.channel_code,u.promotion_sales_amount,t.user_id,t.dt
      |			from ads.ads_user_daily t
      |			join
      |
      |			(
      |				select t.promotion_id, t.user_id, t.company_id, t.channel_code,t.merchant_id,t.store_id,sum(t.sales_amount) promotion_sales_amount,t.dt,
      |				collect_set(to_date(p.start_time))[0] as promotion_start_time,
      |				collect_set(to_date(p.end_time))[0] as promotion_end_time,
      |				collect_set(date_sub(p.start_time, datediff(p.end_time,p.start_time)+1))[0] as calc_start_time,
      |				collect_set(date_add(p.end_time, datediff(p.end_time,p.start_time)+1))[0] as calc_end_time
      |				from dws.dws_promotion_user t
      |				join ods.ods_promotion_promotion p on t.promotion_id = p.id and t.company_id = p.company_id and p.env = '#env#' and to_date(p.start_time) <= '#endDate#' and date_add(end_time, datediff(end_time,start_time)+1) >= '#startDate#'
      |				where t.env = '#env#'
      |				group by t.promotion_id, t.user_id, t.company_id, t.channel_code,t.merchant_id,t.store_id,t.dt
      |			)
      |			 u on t.env = '#env#'
      |			 and t.user_id = u.user_id and t.company_id = u.company_id and t.channel_code=u.channel_code and t.merchant_id=u.merchant_id and t.store_id=u.store_id
      |			 and t.terminal_source = -1  and t.merchant_id !=-1 and t.store_id != -1 and t.store_id != -99 and t.channel_code !='-1' and t.channel_code != '-99'
      |			 and t.org_flag = 3 and t.dt=u.dt
      |""".stripMargin

  /**
   * other_sales_amount is the day's sales minus that day's promotion sales, with ifnull making a
   * missing match count as 0. Sales of 100 with promotion sales of 30 give 70, and sales of 100
   * with no match give 100. dt is in the join key, so each day subtracts only its own promotion
   * amount.
   */
  val data_temp_sql=
    s"""
      |
      |select
      | a.promotion_id,a.company_id,a.merchant_id,a.store_id,a.channel_code,a.pv,a.uv,a.sale_order_num,a.sales_amount,a.purchase_total_amount,a.user_id,a.calc_date_type,(a.sales_amount-ifnull(b.promotion_sales_amount,0)) as other_sales_amount,a.dt
      |from (${userTotalDataSql}) a
      |left join (${promotionDataSql}) b on a.promotion_id = b.promotion_id and a.company_id = b.company_id and a.merchant_id=b.merchant_id and a.store_id=b.store_id and
      |a.channel_code = b.channel_code and a.user_id=b.user_id and a.dt = b.dt
      |
      |""".stripMargin

  /**
   * Platform level, org_flag '1': merchant and store are the literal -1L and are left out of GROUP
   * BY. order_user_num counts distinct users with sale_order_num above 0; the if(...,null) makes
   * users without orders add nothing.
   */
  val biPlatformPromotionUserDailySql =
    """
    |select promotion_id, '1' as org_flag, company_id, -1L merchant_id, -1L store_id, channel_code, dt as calc_dt, '2' as data_type, calc_date_type,
    |sum(pv) as pv, sum(uv) as uv, sum(sale_order_num) as sales_order_num, sum(sales_amount) as sales_amount,
    |sum(other_sales_amount) other_sales_amount,
    |sum(purchase_total_amount) as purchase_total_amount, count(distinct if(sale_order_num>0,user_id,null)) as order_user_num
    |from #dataTempView#
    |group by promotion_id, company_id, channel_code, calc_date_type, dt
    """.stripMargin

  /**
   * Merchant level, org_flag '2': store is -1L and merchant_id joins the grouping.
   */
  val biMerchantPromotionUserDailySql =
    """
      |select promotion_id, '2' as org_flag, company_id, merchant_id, -1L store_id, channel_code, dt as calc_dt, '2' as data_type, calc_date_type,
      |sum(pv) as pv, sum(uv) as uv, sum(sale_order_num) as sales_order_num, sum(sales_amount) as sales_amount,
      |sum(other_sales_amount) other_sales_amount,
      |sum(purchase_total_amount) as purchase_total_amount, count(distinct if(sale_order_num>0,user_id,null)) as order_user_num
      |from #dataTempView#
      |group by promotion_id, company_id, merchant_id, channel_code, calc_date_type, dt
    """.stripMargin

  /**
   * Store level, org_flag '3': grouped by every id column, so each row sums the users of one
   * store, channel, date type and day.
   */
  val biStorePromotionUserDailySql =
    """
      |select promotion_id, '3' as org_flag, company_id, merchant_id, store_id, channel_code, dt as calc_dt, '2' as data_type, calc_date_type,
      |sum(pv) as pv, sum(uv) as uv, sum(sale_order_num) as sales_order_num, sum(sales_amount) as sales_amount,
      |sum(other_sales_amount) other_sales_amount,
      |sum(purchase_total_amount) as purchase_total_amount, count(distinct if(sale_order_num>0,user_id,null)) as order_user_num
      |from #dataTempView#
      |group by promotion_id, company_id, merchant_id, store_id, channel_code, calc_date_type, dt
    """.stripMargin

  /**
   * Counts distinct users with new-user orders (is_new_user_order = 1) inside the promotion
   * window, per store, channel and day. Only stores listed for the promotion in
   * dim_promotion_merchant are kept. calc_date_type is not grouped, so the promotion dates are
   * read through collect_set(...)[0]. No org_flag column is selected; convertNewUserNum sets it.
   */
  val biNewUserNumSql =
    """
      |select u.promotion_id, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt as calc_dt, '2' as data_type,
      |case
      |when dt < collect_set(u.promotion_start_time)[0] then '0'
      |when dt > collect_set(u.promotion_end_time)[0] then '2'
      |else '1'
      |end as calc_date_type,
      |count(distinct t.user_id) as new_user_num
      |from dwd.dwd_trade_order_inc t
      |join #promotionUserTempView# u on t.user_id = u.user_id and t.company_id = u.company_id and t.env = '#env#' and t.is_new_user_order = 1 and t.dt >= u.calc_start_time and t.dt <= u.calc_end_time
      |join dim.dim_promotion_merchant m on m.env = '#env#' and m.promotion_id = u.promotion_id and m.company_id = t.company_id and m.merchant_id = t.merchant_id and m.store_id = t.store_id
      |group by u.promotion_id, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // The millisecond suffix keeps these view names from clashing with views of the same base name
    // already in the session.
    val promotionUserTempView = "promotion_user" + System.currentTimeMillis()
    val dataTempView = "dataTempView" + System.currentTimeMillis()

    // This query inlines promotionUserSql itself, so it does not depend on promotionUserTempView;
    // both views get the same env and date range.
    spark.sql(data_temp_sql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#startDate#", dataSetRequest.startDate)
      .replaceAll("#endDate#", dataSetRequest.endDate))
      .createOrReplaceTempView(dataTempView)

    // Must be registered before the new-user query below is built, because that query reads it by
    // name.
    spark.sql(promotionUserSql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#startDate#", dataSetRequest.startDate)
      .replaceAll("#endDate#", dataSetRequest.endDate))
      .createOrReplaceTempView(promotionUserTempView)

    // #env# does not occur in the three level queries, so only the view name changes; each row
    // becomes a (generateKey, OrgPromotion) pair.
    val biPlatformPromotionUserDailyRdd = spark.sql(biPlatformPromotionUserDailySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dataTempView#", dataTempView)).rdd.map(convertOrgPromotionSale)
    val biMerchatPromotionUserDailyRdd = spark.sql(biMerchantPromotionUserDailySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dataTempView#", dataTempView)).rdd.map(convertOrgPromotionSale)
    val biStorePromotionUserDailyRdd = spark.sql(biStorePromotionUserDailySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dataTempView#", dataTempView)).rdd.map(convertOrgPromotionSale)

    // Beans come out at org_flag '3', carrying only newUserNum among the measures.
    val newUserNumRdd = spark.sql(biNewUserNumSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#promotionUserTempView#", promotionUserTempView)).rdd.map(convertNewUserNum)

    // Merges store-level new-user rows sharing a generateKey by summing newUserNum; the two
    // roll-ups below start from rdd1.
    val rdd1 = newUserNumRdd.groupByKey().map(convertOrgPromotionSaleGroupByKey)

    // roll store-level new user counts up to platform level
    val rdd2 = rdd1.map(orgPromotion => {
      // Leaves merchant and store out of the key, so all stores of a promotion, company, channel
      // and day sum together. calcDateType follows from the promotion's dates and the day, which
      // the key already holds.
      val key = s"${orgPromotion.getPromotionId}_${orgPromotion.getCompanyId}_${orgPromotion.getChannelCode}_${orgPromotion.getCalcDt}"
      // Resetting ids and flag makes the merged bean match the platform rows of the sales queries.
      orgPromotion.setMerchantId(-1l)
      orgPromotion.setStoreId(-1l)
      orgPromotion.setOrgFlag("1")
      (key, orgPromotion)
    }).groupByKey().map(convertOrgPromotionSaleGroupByKey)

    // roll store-level new user counts up to merchant level
    val rdd3 = rdd1.map(orgPromotion => {
      // Same roll-up at merchant level: merchant stays in the key and only the store is reset.
      val key = s"${orgPromotion.getPromotionId}_${orgPromotion.getCompanyId}_${orgPromotion.getMerchantId}_${orgPromotion.getChannelCode}_${orgPromotion.getCalcDt}"
      orgPromotion.setStoreId(-1l)
      orgPromotion.setOrgFlag("2")
      (key, orgPromotion)
    }).groupByKey().map(convertOrgPromotionSaleGroupByKey)

    // Merges rows with equal generateKey across the three level datasets by summing their
    // measures.
    val rdd5 = biStorePromotionUserDailyRdd.union(biPlatformPromotionUserDailyRdd).union(biMerchatPromotionUserDailyRdd).groupByKey().map(convertOrgPromotionSaleGroupByKey)

    // Dropped once the new-user query has been built from it.
    SQLUtil.dropTempTable(spark,  promotionUserTempView)
    val newRdd = rdd1.union(rdd2).union(rdd3).union(rdd5)
    // Builds the DataFrame from OrgPromotion's bean properties, which supply the camel-case column
    // names used below.
    val resultDF = spark.sqlContext.createDataFrame(newRdd, classOf[OrgPromotion])

    // selectExpr fixes the column set and order for the insert, and coalesce(3) cuts the output to
    // at most 3 partitions without a shuffle.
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
      "calcDateType").coalesce(3)
    // Passes env and endDate with the frame to SQLUtil for the write into the ADS table.
    SQLUtil.doInsertNewDirectoryDFAtomic(table, resultCovertDF, dataSetRequest.env, dataSetRequest.endDate, spark)

  }

  /**
   * Reads one aggregated row into a keyed bean. merchant_id and store_id go through
   * toString.toLong, so both the -1L literals and the tables' own column types are accepted. The
   * column names read here must match the aliases in the three level queries, for example
   * sales_order_num.
   */
  def convertOrgPromotionSale(r: Row): (String, OrgPromotion) = {
    val companyId = r.getAs[Long]("company_id")
    val promotionId = r.getAs[Long]("promotion_id")
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    val orgFlag = r.getAs[String]("org_flag")
    val dataType = r.getAs[String]("data_type")
    val calcDt = r.getAs[String]("calc_dt")
    val calcDateType = r.getAs[String]("calc_date_type")
    val orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag, dataType, calcDt, calcDateType)

    val pv = r.getAs[Long]("pv")
    val uv = r.getAs[Long]("uv")
    val salesOrderNum = r.getAs[Long]("sales_order_num")
    val salesAmount = r.getAs[BigDecimal]("sales_amount")
    val otherSalesAmount = r.getAs[BigDecimal]("other_sales_amount")
    val purchaseTotalAmount = r.getAs[BigDecimal]("purchase_total_amount")
    val orderUserNum = r.getAs[Long]("order_user_num")

    orgPromotion.setPv(pv)
    orgPromotion.setUv(uv)
    orgPromotion.setSalesOrderNum(salesOrderNum)
    orgPromotion.setSalesAmount(salesAmount)
    orgPromotion.setOtherSalesAmount(otherSalesAmount)
    orgPromotion.setPurchaseTotalAmount(purchaseTotalAmount)
    orgPromotion.setOrderUserNum(orderUserNum)

    val key = orgPromotion.generateKey()
    (key, orgPromotion)
  }

  /**
   * Builds a store-level ('3'), during-promotion ('1') bean from a row carrying data_type, calc_dt
   * and other_sales_amount. otherSalesAmount is the only measure it sets.
   */
  def convertPromotionUserBuyPromotion(r: Row): (String, OrgPromotion) = {
    val companyId = r.getAs[Long]("company_id")
    val promotionId = r.getAs[Long]("promotion_id")
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    val orgFlag = "3"
    val dataType = r.getAs[String]("data_type")
    val calcDt = r.getAs[String]("calc_dt")
    val calcDateType = "1"
    val orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag, dataType, calcDt, calcDateType)

    val otherSalesAmount = r.getAs[BigDecimal]("other_sales_amount")
    orgPromotion.setOtherSalesAmount(otherSalesAmount)

    val key = orgPromotion.generateKey()
    (key, orgPromotion)
  }

  /**
   * orgFlag is fixed at '3' because biNewUserNumSql returns store-level rows without an org_flag
   * column.
   */
  def convertNewUserNum(r: Row): (String, OrgPromotion) = {
    val companyId = r.getAs[Long]("company_id")
    val promotionId = r.getAs[Long]("promotion_id")
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    val orgFlag = "3"
    val dataType = r.getAs[String]("data_type")
    val calcDt = r.getAs[String]("calc_dt")
    val calcDateType = r.getAs[String]("calc_date_type")
    val orgPromotion = new OrgPromotion(companyId, promotionId, merchantId, storeId, channelCode, orgFlag, dataType, calcDt, calcDateType)

    val newUserNum = r.getAs[Long]("new_user_num")
    orgPromotion.setNewUserNum(newUserNum)

    val key = orgPromotion.generateKey()
    (key, orgPromotion)
  }

  /**
   * Sums every measure of a key's group into its first bean, skipping nulls, and returns that
   * bean. For pv values 5, null and 3 the result is 8, and an all-null group gives 0. The head's
   * own values are included in the sum before being overwritten.
   */
  def convertOrgPromotionSaleGroupByKey(line: (String, Iterable[OrgPromotion])): OrgPromotion = {
    val list = line._2.toList

    // groupByKey never yields an empty group, so head exists. Its ids, flags and dates become
    // those of the merged result.
    val head = line._2.head
    var pv = 0L
    var uv = 0L
    var salesOrderNum = 0L
    // BigDecimal sums start at ZERO, so a group whose amounts are all null still writes 0 rather
    // than null.
    var salesAmount: java.math.BigDecimal = BigDecimal.ZERO
    var otherSalesAmount: java.math.BigDecimal = BigDecimal.ZERO
    var purchaseTotalAmount: java.math.BigDecimal = BigDecimal.ZERO
    var orderUserNum = 0L
    var newUserNum = 0L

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

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    // EnvUtil.convert turns the command-line arguments into the request holding env, startDate and
    // endDate.
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)

    calcAndSave(dataSetRequest)
  }
}
