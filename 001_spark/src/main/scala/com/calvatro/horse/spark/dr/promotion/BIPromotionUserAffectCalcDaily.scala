/*
 * Builds a daily report, per promotion, of how the users in each promotion behaved before, during
 * and after it, at platform, merchant and store level, and writes it to an ADS table. calcAndSave
 * fills SQL templates by text replacement and registers two temp views. It runs three grouping
 * queries over daily user data and one new-user query over order data, and turns each result row
 * into an OrgPromotion keyed by generateKey. The new-user rows are rolled up to merchant and
 * platform level in Scala. Then all six keyed streams are unioned and merged per key by
 * convertOrgPromotionSaleGroupByKey before the insert. The promotion-user view must be registered
 * before the new-user query is built.
 */
package com.calvatro.horse.spark.dr.promotion

import java.math.BigDecimal

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.dr.model.OrgPromotion
import org.apache.spark.sql.Row

/**
 * Holds the SQL templates as fields and the calcAndSave pipeline that runs them; main is the entry
 * point.
 */
object  BIPromotionUserAffectCalcDaily extends DataSetCalcTrait[Object]{

  /**
   * Target table for the final insert, qualified with the ADS database name.
   */
  val table = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_PROMOTION_USER_AFFECT_CALC_DAILY

  /**
   * One row per promotion, user and company, for promotions whose extended window overlaps the
   * requested startDate to endDate range. The comparison window reaches one promotion length
   * before the start and one after the end. A promotion from day 10 to day 12 has datediff 2, plus
   * 1 gives 3, so calc_start_time is day 7 and calc_end_time is day 15. collect_set(...)[0]
   * supplies a single value per group for columns outside the GROUP BY.
   */
  val promotionUserSql =
    """
      |select t.promotion_id, t.user_id, t.company_id,
      |collect_set(to_date(p.start_time))[0] as promotion_start_time,
      |collect_set(to_date(p.end_time))[0] as promotion_end_time,
      |collect_set(date_sub(p.start_time, datediff(p.end_time,p.start_time)+1))[0] as calc_start_time,
      |collect_set(date_add(p.end_time, datediff(p.end_time,p.start_time)+1))[0] as calc_end_time
      |from dws.dws_promotion_user t
      |join ods.ods_promotion_promotion p on t.promotion_id = p.id and t.company_id = p.company_id and p.env = '#env#' and to_date(p.start_time) <= '#endDate#' and date_add(end_time, datediff(end_time,start_time)+1) >= '#startDate#'
      |where t.env = '#env#'
      |group by t.promotion_id, t.user_id, t.company_id
    """.stripMargin

  /**
   * Daily user activity inside each promotion's window, tagged by calc_date_type: '0' before the
   * promotion start, '1' from start to end inclusive, '2' after the end. Rows with no matching
   * promotion user get null window columns and are dropped by the WHERE range check, so only
   * matched users remain. The ON clause also restricts rows to terminal_source -1, org_flag 3 and
   * real merchant, store and channel values.
   */
  val userTotalDataSql =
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
       |			 u on t.user_id = u.user_id and t.company_id = u.company_id
       |			 and t.terminal_source = -1  and t.merchant_id !=-1 and t.store_id != -1 and t.store_id != -99 and t.channel_code !='-1' and t.channel_code != '-99'
       |			 and t.org_flag = 3
       |			 where t.env = '#env#'  and t.dt >= u.calc_start_time and t.dt <= u.calc_end_time
       |""".stripMargin

  /**
   * Per user, org unit, channel and day, sums the promotion's own sales_amount from
   * dws_promotion_user. It keeps only days present in ads_user_daily under the same filters as
   * userTotalDataSql.
   */
  val promotionDataSql =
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
   * Combines the two. other_sales_amount is the user's day total minus the sales attributed to the
   * promotion, with missing promotion sales counted as 0: a total of 100 and promotion sales of 30
   * give 70. It embeds promotionUserSql directly, so it does not depend on the temp view.
   */
  val data_temp_sql =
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
   * Platform level (org_flag '1'): merchant and store are fixed at -1 and summed over all
   * merchants and stores. order_user_num counts the distinct users with at least one order that
   * day.
   */
  val biPlatformPromotionUserDailySql =
    """
      |select promotion_id, '1' as org_flag, company_id, -1L merchant_id, -1L store_id, channel_code, dt as calc_dt, '3' as data_type, calc_date_type,
      |sum(pv) as pv, sum(uv) as uv, sum(sale_order_num) as sales_order_num, sum(sales_amount) as sales_amount,
      |sum(other_sales_amount) other_sales_amount,
      |sum(purchase_total_amount) as purchase_total_amount, count(distinct if(sale_order_num>0,user_id,null)) as order_user_num
      |from #dataTempView#
      |group by promotion_id, company_id, channel_code, calc_date_type, dt
    """.stripMargin

  /**
   * Merchant level (org_flag '2'): store is fixed at -1 and summed over the merchant's stores.
   */
  val biMerchantPromotionUserDailySql =
    """
      |select promotion_id, '2' as org_flag, company_id, merchant_id, -1L store_id, channel_code, dt as calc_dt, '3' as data_type, calc_date_type,
      |sum(pv) as pv, sum(uv) as uv, sum(sale_order_num) as sales_order_num, sum(sales_amount) as sales_amount,
      |sum(other_sales_amount) other_sales_amount,
      |sum(purchase_total_amount) as purchase_total_amount, count(distinct if(sale_order_num>0,user_id,null)) as order_user_num
      |from #dataTempView#
      |group by promotion_id, company_id, merchant_id, channel_code, calc_date_type, dt
    """.stripMargin

  /**
   * Store level (org_flag '3'), the finest grain of the three.
   */
  val biStorePromotionUserDailySql =
    """
      |select promotion_id, '3' as org_flag, company_id, merchant_id, store_id, channel_code, dt as calc_dt, '3' as data_type, calc_date_type,
      |sum(pv) as pv, sum(uv) as uv, sum(sale_order_num) as sales_order_num, sum(sales_amount) as sales_amount,
      |sum(other_sales_amount) other_sales_amount,
      |sum(purchase_total_amount) as purchase_total_amount, count(distinct if(sale_order_num>0,user_id,null)) as order_user_num
      |from #dataTempView#
      |group by promotion_id, company_id, merchant_id, store_id, channel_code, calc_date_type, dt
    """.stripMargin

  /**
   * Counts distinct users placing a new-user order inside a promotion's window, per promotion,
   * store, channel and day. The start and end times are not grouping columns, so
   * collect_set(...)[0] feeds them into the calc_date_type CASE. It reads the promotion-user temp
   * view instead of embedding the query again.
   */
  val biNewUserNumSql =
    """
      |select u.promotion_id, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt as calc_dt, '3' as data_type,
      |case
      |when t.dt < collect_set(u.promotion_start_time)[0] then '0'
      |when t.dt > collect_set(u.promotion_end_time)[0] then '2'
      |else '1'
      |end as calc_date_type,
      |count(distinct t.user_id) as new_user_num
      |from dwd.dwd_trade_order_inc t
      |join #promotionUserTempView# u on t.user_id = u.user_id and t.company_id = u.company_id and t.env = '#env#' and t.is_new_user_order = '1'
      |and t.dt >= u.calc_start_time and t.dt <= u.calc_end_time
      |group by u.promotion_id, t.company_id, t.merchant_id, t.store_id, t.channel_code, t.dt
    """.stripMargin

  /**
   * Runs the whole job for the request's env and date range. Placeholders are filled with
   * replaceAll, so each template must be replaced before spark.sql parses it.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // The timestamp suffix keeps these view names apart from views registered by earlier runs in
    // the same session.
    val promotionUserTempView = "affect_promotion_user" + System.currentTimeMillis()
    val dataTempView = "dataTempView" + System.currentTimeMillis()
    // #startDate# and #endDate# appear only inside the promotion filters, so they select
    // promotions, not the days of activity.
    spark.sql(data_temp_sql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#startDate#", dataSetRequest.startDate)
      .replaceAll("#endDate#", dataSetRequest.endDate)).createOrReplaceTempView(dataTempView)
    // Registers the promotion-user query as a view so that biNewUserNumSql can join it.
    spark.sql(promotionUserSql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#startDate#", dataSetRequest.startDate)
      .replaceAll("#endDate#", dataSetRequest.endDate))
      .createOrReplaceTempView(promotionUserTempView)
    //平台
    val platformPromotionUserRDD = spark.sql(biPlatformPromotionUserDailySql
      .replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#dataTempView#", dataTempView))
      .rdd
      .map(convertOrgPromotionSale(_))

    //商家
    val merchantPromotionUserRDD = spark.sql(biMerchantPromotionUserDailySql
      .replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#dataTempView#", dataTempView))
      .rdd
      .map(convertOrgPromotionSale(_))

    //门店
    val storePromotionUserRDD = spark.sql(biStorePromotionUserDailySql
      .replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#dataTempView#", dataTempView))
      .rdd
      .map(convertOrgPromotionSale(_))

    // New-user counts come from order data, not ads_user_daily. They arrive as separate
    // store-level OrgPromotion records with only newUserNum set among the metrics.
    val newUserNumRdd = spark.sql(biNewUserNumSql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#promotionUserTempView#", promotionUserTempView))
      .rdd
      .map(convertNewUserNum(_))

    // Rolls store-level new-user counts up to platform level by grouping on company, promotion,
    // channel and day and summing newUserNum.
    val rdd2 = newUserNumRdd.map(orgPromotion => {
      val key = orgPromotion.getCompanyId + "_" + orgPromotion.getPromotionId + "_" + orgPromotion.getChannelCode + "_" + orgPromotion.getCalcDt
      (key, orgPromotion)
    }).groupByKey().map(line => {
      val list = line._2.toList
      // The first record is reused as the output. Its merchant and store become -1 and its flag
      // '1' before generateKey runs, so the key is built from platform-level values, matching the
      // platform sales rows.
      val head = line._2.head
      head.setMerchantId(-1L)
      head.setStoreId(-1L)
      head.setOrgFlag("1")
      var newUserNum: Long = 0
      list.foreach(elem => {
        newUserNum = newUserNum + elem.getNewUserNum
      })
      head.setNewUserNum(newUserNum)
      val key = head.generateKey()
      (key, head)
    })

    // The same roll-up at merchant level: merchant id joins the grouping key, only the store
    // becomes -1, and the flag becomes '2'.
    val rdd3 = newUserNumRdd.map(orgPromotion => {
      val key = orgPromotion.getCompanyId + "_" + orgPromotion.getPromotionId + "_" + orgPromotion.getMerchantId + "_" + orgPromotion.getChannelCode + "_" + orgPromotion.getCalcDt
      (key, orgPromotion)
    }).groupByKey().map(line => {
      val list = line._2.toList
      val head = line._2.head
      head.setStoreId(-1L)
      head.setOrgFlag("2")
      var newUserNum: Long = 0
      list.foreach(elem => {
        newUserNum = newUserNum + elem.getNewUserNum
      })
      head.setNewUserNum(newUserNum)
      val key = head.generateKey()
      (key, head)
    })

    // Store-level new-user records need no roll-up and are keyed directly.
    val rdd4 = newUserNumRdd.map(orgPromotion => {
      val key = orgPromotion.generateKey()
      (key, orgPromotion)
    })

    // The promotion-user view is dropped only after every query that reads it has been built by
    // spark.sql.
    SQLUtil.dropTempTable(spark, promotionUserTempView)

    //维度聚合计算
    val resultRdd = platformPromotionUserRDD
      .union(merchantPromotionUserRDD)
      .union(storePromotionUserRDD)
      .union(rdd2)
      .union(rdd3)
      .union(rdd4)
      .groupByKey().map(convertOrgPromotionSaleGroupByKey(_))

    // Builds the DataFrame from OrgPromotion's bean properties. selectExpr then fixes the column
    // order for the insert, and coalesce(3) caps the write at three partitions.
    val resultDF = spark.sqlContext.createDataFrame(resultRdd, classOf[OrgPromotion])
    val resultCovertDF = resultDF.selectExpr("promotionId", "merchantId", "storeId", "channelCode", "companyId",
      "pv", "uv", "salesOrderNum", "salesAmount", "purchaseTotalAmount", "otherSalesAmount", "newUserNum",
      "orderUserNum", "orgFlag", "dataType", "calcDt", "calcDateType")
      .coalesce(3)
    // Writes the result through SQLUtil, passing the request's env and endDate along.
    SQLUtil.doInsertNewDirectoryDFAtomic(table, resultCovertDF, dataSetRequest.env, dataSetRequest.endDate, spark)
  }

  /**
   * Turns one row of the three org-level queries into a keyed OrgPromotion carrying the sales
   * metrics; newUserNum is not set here.
   */
  def convertOrgPromotionSale(r: Row): Tuple2[String, OrgPromotion] = {
    val companyId = r.getAs[Long]("company_id")
    val promotionId = r.getAs[Long]("promotion_id")
    // merchant_id and store_id are read untyped and parsed from their string form. The platform
    // and merchant queries supply them as literals, while the store query reads table columns, and
    // any value whose text is an integer is accepted.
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
   * Builds a store-level record (flag '3') from a new-user row. Only newUserNum is set among the
   * metrics, and the record is left unkeyed because calcAndSave keys it at three levels.
   */
  def convertNewUserNum(r: Row): OrgPromotion = {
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
    orgPromotion
  }

  /**
   * Merges all records that share a key (sales records from the three queries and new-user
   * records) into the first one. Each metric is summed over the records where it is non-null, so a
   * field absent from every record becomes 0 rather than null. A sales record with pv 5 and a
   * new-user record with newUserNum 2 give one record with pv 5 and newUserNum 2.
   */
  def convertOrgPromotionSaleGroupByKey(line: Tuple2[String, Iterable[OrgPromotion]]): OrgPromotion = {
    val list = line._2.toList
    val head = line._2.head
    var pv: Long = 0
    var uv: Long = 0
    var salesOrderNum: Long = 0
    var salesAmount: BigDecimal = BigDecimal.ZERO
    var otherSalesAmount: BigDecimal = BigDecimal.ZERO
    var purchaseTotalAmount: BigDecimal = BigDecimal.ZERO
    var orderUserNum: Long = 0
    var newUserNum: Long = 0

    list.foreach(elem => {
      if(elem.getPv != null) {
        pv = pv + elem.getPv
      }
      if(elem.getUv != null) {
        uv = uv + elem.getUv
      }
      if(elem.getSalesOrderNum != null) {
        salesOrderNum = salesOrderNum + elem.getSalesOrderNum
      }
      if(elem.getSalesAmount != null) {
        salesAmount = salesAmount.add(elem.getSalesAmount)
      }
      if(elem.getOtherSalesAmount != null) {
        otherSalesAmount = otherSalesAmount.add(elem.getOtherSalesAmount)
      }
      if(elem.getPurchaseTotalAmount != null) {
        purchaseTotalAmount = purchaseTotalAmount.add(elem.getPurchaseTotalAmount)
      }
      if(elem.getOrderUserNum != null) {
        orderUserNum = orderUserNum + elem.getOrderUserNum
      }
      if(elem.getNewUserNum != null) {
        newUserNum = newUserNum + elem.getNewUserNum
      }
    })
    // The totals are written back into the first record, whose key fields, org flag and
    // calcDateType stay as they are.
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

  override def loadDS(dataSetRequest: DataSetRequest): org.apache.spark.sql.Dataset[Object] = ???

  /**
   * Parses the command-line arguments into the request through EnvUtil, then runs the job.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
