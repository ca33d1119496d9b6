/*
 * Computes, for each day in a requested date range, which configured indicator thresholds are
 * crossed at company, merchant and store level, and writes the hits to the indicator-warning track
 * table. Threshold settings are read once, turned into IndicatorWarning values, grouped into a
 * nested map keyed by company, setting org and effective org, and broadcast. For each day, store
 * order-fulfilment rows are rolled up to merchant and company level and full-joined with the daily
 * totals. Each joined row's org_flag then picks the threshold groups that getWarningResultList
 * checks. Lower-bound thresholds that have no metric row at all are added by SQL anti-joins, and
 * the union is written per dt.
 */
package com.calvatro.horse.spark.dr.global

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DecimalType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable

/**
  * 按日计算指标预警结果并写入指标预警跟踪表
  */
object BIIndicatorWarningTrackDaily extends DataSetCalcTrait[Object] {

  /**
   * Platform-level settings: both roles are '1' and both org ids are the company id, which
   * calcAndSave later turns into -1. A non-null default value takes precedence over the company's
   * own value. The columns are read back as strings and parsed with BigDecimal.
   */
  val platformIndicatorSql =
    """
      |select
      |a.indicator_code,
      |a.company_id,
      |NVL(a.default_redline_value,if(a.redline_value=0,'0',a.redline_value)) as redline_value,
      |NVL(a.default_alert_value,if(a.alertline_value=0,'0',a.alertline_value)) as alertline_value,
      |'1' as effective_role,
      |a.company_id as effective_role_org_id,
      |'1' as setting_role,
      |a.company_id as setting_role_org_id,
      |a.data_type,a.difference_type,a.warning_mailbox
      |from dwd.dwd_flow_indicator_warning a
      |where a.setting_role = '1' and a.effective_role = '1' and a.env='#env#'
    """.stripMargin

  /**
   * Merchant and store settings (effective role 2 or 3) keep their own org ids and have no default
   * fallback. Column order matches platformIndicatorSql because the two results are unioned by
   * position.
   */
  val merchantAndStoreIndicatorSql =
    """
      |select a.indicator_code,
      |a.company_id,
      |if(a.redline_value=0,'0',a.redline_value) as redline_value,
      |if(a.alertline_value=0,'0',a.alertline_value) as alertline_value,
      |a.effective_role,
      |a.effective_role_org_id,
      |a.setting_role,
      |a.setting_role_org_id,
      |a.data_type,
      |a.difference_type,a.warning_mailbox
      |from dwd.dwd_flow_indicator_warning a
      |where a.effective_role in ('2','3') and a.env='#env#'
    """.stripMargin

  /**
   * Store-level fulfilment rows for one dt. Rows with store_id -1 are excluded, so the rollups
   * below are built only from real stores.
   */
  val orderTrackDailyStoreSql =
    """
      |select
      |a.pack_goods_time,
      |a.delivery_time,
      |a.pack_goods_suspend_order_num,
      |a.pack_goods_order_num,
      |a.delivery_order_num,
      |a.store_id,
      |a.store_name,
      |a.merchant_id,
      |a.merchant_name,
      |a.company_id
      |from ads.ads_order_track_daily a
      |where env='#env#' and dt='#dt#' and store_id!=-1
      |
    """.stripMargin

  /**
   * Sums store rows per merchant and marks the level with store_id -1 and an empty store_name.
   * Columns follow the store query's order because the results are unioned by position.
   */
  val orderTrackDailyMerchantSql =
    """
      |select
      |sum(a.pack_goods_time) as pack_goods_time,
      |sum(a.delivery_time) as delivery_time,
      |sum(a.pack_goods_suspend_order_num) as pack_goods_suspend_order_num,
      |sum(a.pack_goods_order_num) as pack_goods_order_num,
      |sum(a.delivery_order_num) as delivery_order_num,
      |-1L as store_id,
      |'' as store_name,
      |a.merchant_id,
      |a.merchant_name,
      |a.company_id
      |from
      |#orderTrackTempView# a where merchant_id!=-1 and store_id!=-1
      |group by company_id,merchant_id,merchant_name
    """.stripMargin

  /**
   * Company-level rollup of the same store rows, marked by merchant_id and store_id both -1.
   */
  val orderTrackDailySql =
    """
      |select
      |sum(a.pack_goods_time) as pack_goods_time,
      |sum(a.delivery_time) as delivery_time,
      |sum(a.pack_goods_suspend_order_num) as pack_goods_suspend_order_num,
      |sum(a.pack_goods_order_num) as pack_goods_order_num,
      |sum(a.delivery_order_num) as delivery_order_num,
      |-1L as store_id,
      |'' as store_name,
      |-1L as merchant_id,
      |'' as merchant_name,
      |company_id
      |from #orderTrackTempView# a
      |group by company_id
    """.stripMargin

  /**
   * Full-joins the daily totals for one dt (only rows with terminal_source '-1' and channel_code
   * -1) with the three-level fulfilment view on company, merchant and store ids. The coalesce
   * calls keep the ids of rows found on only one side. org_flag comes only from the totals side,
   * so rows found only in fulfilment data have a null org_flag.
   */
  val totalDailySql =
    """
      |select a.pv,a.uv,
      |a.detail_uv,
      |a.new_sale_user_num,
      |a.sale_mp_num,
      |a.sale_user_num,
      |a.sale_amount,
      |a.sale_order_num,
      |a.order_num,
      |a.two_hop_num_pv,
      |a.return_order_num,
      |a.no_sale_sku_num,
      |b.pack_goods_time,
      |b.delivery_time,
      |b.pack_goods_suspend_order_num,
      |b.pack_goods_order_num,
      |b.delivery_order_num,
      |b.pack_goods_time,
      |coalesce(a.company_id,b.company_id) as company_id,
      |coalesce(a.merchant_id,b.merchant_id) as merchant_id,
      |coalesce(a.merchant_name,b.merchant_name) as merchant_name,
      |coalesce(a.store_id,b.store_id) as store_id,
      |coalesce(a.store_name,b.store_name) as store_name,
      |a.org_flag
      |from(
      |select pv,uv,detail_uv,new_sale_user_num,sale_mp_num,sale_user_num,sale_amount,sale_order_num,order_num,two_hop_num_pv,return_order_num,no_sale_sku_num,
      |company_id,merchant_id,merchant_name,store_id,store_name,org_flag
      |from ads.ads_total_daily
      |where env='#env#' and dt='#dt#' and terminal_source = '-1' and channel_code = -1
      |) a full join
      |(
      |select pack_goods_time,delivery_time,pack_goods_suspend_order_num,pack_goods_order_num,delivery_order_num,pack_goods_time,company_id,merchant_id,merchant_name,store_id,store_name
      |from #orderTrackTotalTempView#
      |) b on a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.store_id = b.store_id
    """.stripMargin

  /**
   * Target table; each day's result goes to the dt handed to SQLUtil.
   */
  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_INDICATOR_WARNING_TRACK_DAILY

  /**
   * One threshold setting. Org ids equal to the company id are stored as -1. A null threshold
   * stays null, and getWarningResultList then skips that indicator.
   */
  case class IndicatorWarning(indicatorCode: String, companyId: BigInt, redlineValue: BigDecimal, alertValue: BigDecimal, effectiveRole: String,
                              effectiveRoleOrgId: BigInt, settingRole: String, settingRoleOrgId: BigInt, dataType: String, differenceType: Int, warningMailbox: String)

  /**
   * Threshold settings are loaded once, before the date loop. Each day then builds the three-level
   * metrics, evaluates the broadcast thresholds row by row, adds the no-result warnings and writes
   * the union.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Union by position, so both queries must keep the same column order. The dataset is persisted
    // because it is collected here and registered again as a view on every day of the loop.
    val totalIndicatorWarningsDs = spark.sql(platformIndicatorSql.replaceAll("#env#", dataSetRequest.env)).union(spark.sql(merchantAndStoreIndicatorSql.replaceAll("#env#", dataSetRequest.env)))
    totalIndicatorWarningsDs.persist()

    import spark.implicits._
    // The whole setting set is collected to the driver so it can be broadcast as a map.
    val totalIndicatorWarnings: Array[IndicatorWarning] = totalIndicatorWarningsDs.map { line => {
      val indicatorCode = line.getAs[String]("indicator_code")
      // company_id is read as Long and converts implicitly to the BigInt field.
      val companyId = line.getAs[Long]("company_id")
      val redlineValueStr = line.getAs[String]("redline_value")
      val alertlineValueStr = line.getAs[String]("alertline_value")
      var redlineValue: BigDecimal = 0
      var alertlineValue: BigDecimal = 0
      // A null string stays null, so that indicator is later skipped in threshold checks. A
      // non-numeric string makes BigDecimal throw and fails the job.
      if (redlineValueStr == null) {
        redlineValue = null
      } else {
        redlineValue = BigDecimal(redlineValueStr)
      }
      if (alertlineValueStr == null) {
        alertlineValue = null
      } else {
        alertlineValue = BigDecimal(alertlineValueStr)
      }
      val effectiveRole = line.getAs[String]("effective_role")
      var effectiveRoleOrgId = line.getAs[Long]("effective_role_org_id")
      //公司层级的组织ID统一置为-1
      if (effectiveRoleOrgId == companyId) {
        effectiveRoleOrgId = -1
      }
      val settingRole = line.getAs[String]("setting_role")
      var settingRoleOrgId = line.getAs[Long]("setting_role_org_id")
      // Same normalisation for the setting org. Example: a platform row for company 100 has both
      // org ids 100 and ends up keyed "100_-1_-1".
      if (settingRoleOrgId == companyId) {
        settingRoleOrgId = -1
      }
      val dataType = line.getAs[String]("data_type")
      val differenceType = line.getAs[Int]("difference_type")
      val warningMailbox = line.getAs[String]("warning_mailbox")
      IndicatorWarning(indicatorCode, companyId, redlineValue, alertlineValue, effectiveRole, effectiveRoleOrgId, settingRole, settingRoleOrgId, dataType, differenceType, warningMailbox)
    }
    }.collect()

    // Outer key is companyId_settingOrgId_effectiveOrgId and inner key is the indicator code. For
    // a duplicate code under the same outer key, the first row in collected order wins.
    val totalIndicatorMap = mutable.Map[String, mutable.Map[String, IndicatorWarning]]()
    for (indicatorWarning <- totalIndicatorWarnings) {
      if (indicatorWarning != null) {
        // Examples for company 100: merchant 7's own setting gives "100_7_7", a platform setting
        // aimed at merchant 7 gives "100_-1_7", and merchant 7 setting store 55 gives "100_7_55".
        val outerKey = indicatorWarning.companyId.toString + "_" + indicatorWarning.settingRoleOrgId + "_" + indicatorWarning.effectiveRoleOrgId
        val innerKey = indicatorWarning.indicatorCode
        // A fresh map is built each time but kept only when the outer key is new; otherwise the
        // existing inner map is reused.
        var innerMap: mutable.Map[String, IndicatorWarning] = mutable.Map[String, IndicatorWarning]()
        if (totalIndicatorMap.contains(outerKey)) {
          innerMap = totalIndicatorMap.get(outerKey).get
          if (!innerMap.contains(innerKey)) {
            innerMap.put(innerKey, indicatorWarning)
          }
        } else {
          innerMap.put(innerKey, indicatorWarning)
          totalIndicatorMap.put(outerKey, innerMap)
        }
      }
    }

    // Broadcast so that executors can read the map inside totalDailyDF.rdd.map without the
    // driver-side variable being captured.
    val broadcast = spark.sparkContext.broadcast(totalIndicatorMap)

    for (date <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(date)
      //汇总店铺、商家、公司三个层级的订单履约数据
      val orderTrackTempView = "orderTrackTempView" + System.currentTimeMillis()
      val orderTrackStoreRDD = spark.sql(orderTrackDailyStoreSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      orderTrackStoreRDD.createOrReplaceTempView(orderTrackTempView)

      val orderTrackTotalTempView = "orderTrackTotalTempView" + System.currentTimeMillis()
      // Merchant, company and store rows are unioned by position into one view. The company and
      // merchant rows carry -1 ids so they join to the matching totals rows.
      val orderTrackTotalRDD = spark.sql(orderTrackDailyMerchantSql.replaceAll("#orderTrackTempView#", orderTrackTempView))
        .union(spark.sql(orderTrackDailySql.replaceAll("#orderTrackTempView#", orderTrackTempView)))
        .union(orderTrackStoreRDD)
      orderTrackTotalRDD.createOrReplaceTempView(orderTrackTotalTempView)

      // Placeholders are substituted by plain string replacement, so env and dt are inserted into
      // the SQL text as given.
      val totalDailyDF = spark.sql(totalDailySql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
        .replaceAll("#orderTrackTotalTempView#", orderTrackTotalTempView))

      val totalDailyTempView = "totalDailyTempView" + System.currentTimeMillis()
      // Registered for the no-result anti-joins below.
      totalDailyDF.createOrReplaceTempView(totalDailyTempView)

      // Each totals row maps to zero or more warning Rows. A row whose org_flag is not 1, 2 or 3,
      // including null, produces nothing. flatMap then flattens the per-row buffers.
      val warningResultRDD: RDD[Row] = totalDailyDF.rdd.map(line => {
        // Read as Integer so that null is possible; comparing it with == 1 is false for null.
        val orgFlag = line.getAs[Integer]("org_flag")
        val companyId = line.getAs[Long]("company_id")
        val merchantId = line.getAs[Long]("merchant_id")
        val storeId = line.getAs[Long]("store_id")
        val warningResultList = mutable.ListBuffer[Row]()
        val indicatorMapBroadCast = broadcast.value
        if (orgFlag == 1) {
          // Company rows only use company-wide settings. Example: company 100 looks up
          // "100_-1_-1".
          val outerKey = companyId + "_-1_-1"
          if (indicatorMapBroadCast.contains(outerKey)) {
            val indicatorMap = indicatorMapBroadCast.get(outerKey).get
            warningResultList ++= getWarningResultList(indicatorMap, line, dt)
          }
        } else if (orgFlag == 2) {
          //配置的商家预警指标
          var outerKey = companyId + "_" + merchantId + "_" + merchantId
          if (indicatorMapBroadCast.contains(outerKey)) {
            val indicatorMap = indicatorMapBroadCast.get(outerKey).get
            warningResultList ++= getWarningResultList(indicatorMap, line, dt)
          }
          //配置的平台预警指标
          outerKey = companyId + "_-1_" + merchantId
          // A platform setting aimed at this merchant; its setting org was normalised to -1.
          if (indicatorMapBroadCast.contains(outerKey)) {
            val indicatorMap = indicatorMapBroadCast.get(outerKey).get
            warningResultList ++= getWarningResultList(indicatorMap, line, dt)
          }
        } else if (orgFlag == 3) {
          //配置的店铺预警指标
          var outerKey = companyId + "_" + storeId + "_" + storeId
          // Store rows check two groups: the store's own setting and the one its merchant set for
          // it.
          if (indicatorMapBroadCast.contains(outerKey)) {
            val indicatorMap = indicatorMapBroadCast.get(outerKey).get
            warningResultList ++= getWarningResultList(indicatorMap, line, dt)
          }
          //配置的商家预警指标
          outerKey = companyId + "_" + merchantId + "_" + storeId
          // Example: merchant 7 setting for store 55 under company 100 gives "100_7_55", the key
          // built in the threshold map.
          if (indicatorMapBroadCast.contains(outerKey)) {
            val indicatorMap = indicatorMapBroadCast.get(outerKey).get
            warningResultList ++= getWarningResultList(indicatorMap, line, dt)
          }
        }
        warningResultList
      }).flatMap(x => x)

      val totalIndicatorWarningsTempView = "totalIndicatorWarningsTempView" + System.currentTimeMillis()
      // Lets the three queries below anti-join the threshold settings against this day's totals.
      // The persisted dataset is reused on every day.
      totalIndicatorWarningsDs.createOrReplaceTempView(totalIndicatorWarningsTempView)

      //针对指标设置了阈值但是没有计算出值的情况
      val noResultIndicatorWarningCompanySql =
        """
            |select a.company_id,
            |a.effective_role_org_id as merchant_id,
            |'' as merchant_name,
            |-1L as store_id,
            |'' as store_name,
            |a.setting_role,
            |a.effective_role,
            |a.indicator_code,
            |1L as red_num,
            |1L as alert_num,
            |'0' as indicator_value,
            |a.redline_value,
            |a.alertline_value,
            |a.data_type,
            |a.warning_mailbox,
            |'#dt#' as data_dt
            |from #totalIndicatorWarningsTempView# a
            |left join #totalDailyTempView# b
            |on a.company_id = b.company_id
            |and a.effective_role_org_id = b.company_id and b.org_flag = 1
            |where a.difference_type = 2 and a.setting_role = '1' and a.effective_role='1' and b.company_id is null
            |and a.redline_value is not null and a.alertline_value is not null
          """.stripMargin

      // As in the company query, a lower-bound setting (difference_type 2) whose target has no
      // totals row of its level that day is reported as value 0 with both red_num and alert_num
      // set to 1. Here the target is a merchant, set by the platform or by the merchant itself.
      // Both thresholds must be non-null.
      val noResultIndicatorWarningMerchantSql =
        """
            |select a.company_id,
            |a.effective_role_org_id as merchant_id,
            |'' as merchant_name,
            |-1L as store_id,
            |'' as store_name,
            |a.setting_role,
            |a.effective_role,
            |a.indicator_code,
            |1L as red_num,
            |1L as alert_num,
            |'0' as indicator_value,
            |a.redline_value,
            |a.alertline_value,
            |a.data_type,
            |a.warning_mailbox,
            |'#dt#' as data_dt
            |from #totalIndicatorWarningsTempView# a
            |left join #totalDailyTempView# b
            |on a.company_id = b.company_id
            |and a.effective_role_org_id = b.merchant_id and b.org_flag = 2
            |where a.difference_type = 2 and a.setting_role in ('1','2') and a.effective_role='2' and b.company_id is null
            |and a.redline_value is not null and a.alertline_value is not null
          """.stripMargin

      // For store targets, merchant_id is taken from the setting org, so for a store's own setting
      // (setting_role '3') it holds the store id rather than a merchant id.
      val noResultIndicatorWarningStoreSql =
        """
            |select a.company_id,
            |a.setting_role_org_id as merchant_id,
            |'' as merchant_name,
            |a.effective_role_org_id as store_id,
            |'' as store_name,
            |a.setting_role,
            |a.effective_role,
            |a.indicator_code,
            |1L as red_num,
            |1L as alert_num,
            |'0' as indicator_value,
            |a.redline_value,
            |a.alertline_value,
            |a.data_type,
            |a.warning_mailbox,
            |'#dt#' as data_dt
            |from #totalIndicatorWarningsTempView# a left join #totalDailyTempView# b
            |on a.company_id = b.company_id
            |and a.effective_role_org_id = b.store_id and b.org_flag = 3
            |where a.difference_type = 2 and a.setting_role in('2','3') and a.effective_role='3' and b.company_id is null
            |and a.redline_value is not null and a.alertline_value is not null
          """.stripMargin

      // The three result sets are unioned by position and have identical column lists.
      val noResultRdd = spark.sql(noResultIndicatorWarningCompanySql.replaceAll("#totalIndicatorWarningsTempView#", totalIndicatorWarningsTempView).replaceAll("#totalDailyTempView#", totalDailyTempView))
        .union(spark.sql(noResultIndicatorWarningMerchantSql.replaceAll("#totalIndicatorWarningsTempView#", totalIndicatorWarningsTempView).replaceAll("#totalDailyTempView#", totalDailyTempView)))
        .union(spark.sql(noResultIndicatorWarningStoreSql.replaceAll("#totalIndicatorWarningsTempView#", totalIndicatorWarningsTempView).replaceAll("#totalDailyTempView#", totalDailyTempView))).rdd

      // Reshapes the no-result rows into the output schema order and parses the string thresholds
      // and the '0' value into BigDecimal. The SQL filters guarantee that neither threshold is
      // null here.
      val newNoResultRdd = noResultRdd.map(row => {
        val companyId = row.getAs[Long]("company_id")
        var merchantId = row.getAs[Long]("merchant_id")
        // Ids equal to the company id become -1, as in the threshold normalisation. Example: a
        // company-level row for company 100 has merchant_id 100, which becomes -1.
        if (merchantId == companyId) {
          merchantId = -1
        }
        val merchantName = row.getAs[String]("merchant_name")
        var storeId = row.getAs[Long]("store_id")
        if (storeId == companyId) {
          storeId = -1
        }
        val storeName = row.getAs[String]("store_name")
        val settingRole = row.getAs[String]("setting_role")
        val effectiveRole = row.getAs[String]("effective_role")
        val indicatorCode = row.getAs[String]("indicator_code")
        val redNum = row.getAs[Long]("red_num")
        val alertNum = row.getAs[Long]("alert_num")
        val indicatorValue = row.getAs[String]("indicator_value")
        val redlineConfig = row.getAs[String]("redline_value")
        val alertConfig = row.getAs[String]("alertline_value")
        val dataType = row.getAs[String]("data_type")
        val warningMailbox = row.getAs[String]("warning_mailbox")
        Row(companyId, merchantId, merchantName, storeId, storeName, settingRole, effectiveRole, indicatorCode, redNum, alertNum,
          BigDecimal(indicatorValue), BigDecimal(redlineConfig), BigDecimal(alertConfig), dataType, warningMailbox, dt)
      })

      // Both Row builders (getWarningResultList and newNoResultRdd) must emit exactly these 16
      // fields in this order. Decimal values are stored with scale 2.
      val schema = StructType(Array(
        StructField("company_id", LongType, true),
        StructField("merchant_id", LongType, true),
        StructField("merchant_name", StringType, true),
        StructField("store_id", LongType, true),
        StructField("store_name", StringType, true),
        StructField("setting_role", StringType, true),
        StructField("effective_role", StringType, true),
        StructField("indicator_code", StringType, true),
        StructField("red_num", LongType, true),
        StructField("alert_num", LongType, true),
        StructField("indicator_value", DecimalType(18, 2), true),
        StructField("redline_value", DecimalType(18, 2), true),
        StructField("alertline_value", DecimalType(18, 2), true),
        StructField("data_type", StringType, true),
        StructField("warning_mailbox", StringType, true),
        StructField("data_dt", StringType, true)
      ))

      // Prints up to ten computed warning rows to the driver's stdout, which runs a separate Spark
      // job.
      warningResultRDD.take(10).foreach(println)

      // Computed warnings and no-result warnings share the schema above.
      val warningResultDF = spark.createDataFrame(warningResultRDD.union(newNoResultRdd), schema)
      // Hands the day's frame to SQLUtil together with env and dt for the write to the track
      // table.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, warningResultDF, dataSetRequest.env, dt, spark)
    }
  }

  /**
   * For each setting in the group, derives the indicator value from the joined totals row and
   * compares it with both thresholds. A Row is added only when the red line or the alert line is
   * hit. indicatorValue and the two counts are declared once and reassigned for each setting.
   */
  def getWarningResultList(indicatorMap: mutable.Map[String, IndicatorWarning], line: Row, dt: String): mutable.ListBuffer[Row] = {
    val warningResultList = mutable.ListBuffer[Row]()
    val companyId = line.getAs[Long]("company_id")
    val merchantId = line.getAs[Long]("merchant_id")
    val storeId = line.getAs[Long]("store_id")
    val merchantName = line.getAs[String]("merchant_name")
    val storeName = line.getAs[String]("store_name")
    var indicatorValue: BigDecimal = 0
    var redNum = 0L
    var alertNum = 0L
    // Rows are produced in the inner map's iteration order, which mutable.Map does not define.
    for (indicatorWarning <- indicatorMap.values) {
      if (indicatorWarning != null) {
        val indicatorCode = indicatorWarning.indicatorCode
        val differenceType = indicatorWarning.differenceType
        val redlineConfig = indicatorWarning.redlineValue
        val alertConfig = indicatorWarning.alertValue
        val settingRole = indicatorWarning.settingRole
        val effectiveRole = indicatorWarning.effectiveRole
        val dataType = indicatorWarning.dataType
        val warningMailbox = indicatorWarning.warningMailbox
        // Settings with a null or empty indicator code produce nothing.
        if (indicatorCode != null && !"".equals(indicatorCode)) {
          indicatorCode match {
            case "pv" => {
              // A null Long column, for example from the fulfilment-only side of the full join,
              // unboxes to 0 through getAs[Long].
              val pv = line.getAs[Long]("pv")
              indicatorValue = pv
            }
            case "uv" => {
              val uv = line.getAs[Long]("uv")
              indicatorValue = uv
            }
            case "detail_uv" => {
              val detailUv = line.getAs[Long]("detail_uv")
              indicatorValue = detailUv
            }
            case "new_user_count" => {
              val newUserCount = line.getAs[Long]("new_sale_user_num")
              indicatorValue = newUserCount
            }
            case "number_of_unmarketable_goods" => {
              indicatorValue = line.getAs[Long]("no_sale_sku_num")
            }
            case "pay_order_mp_num" => {
              val payOrderMpNum = line.getAs[Long]("sale_mp_num")
              indicatorValue = payOrderMpNum
            }
            case "pay_user_num" => {
              val payUserNum = line.getAs[Long]("sale_user_num")
              indicatorValue = payUserNum
            }
            // Percentage of pv that made a second hop. Example: 30 two-hop pv over 400 pv gives
            // 3000/400 = 7.50.
            case "two_hop_rate" => {
              val twoHopPv = line.getAs[Long]("two_hop_num_pv")
              val pv = line.getAs[Long]("pv")
              if (pv > 0) {
                indicatorValue = (BigDecimal(twoHopPv * 100) / pv).setScale(2, BigDecimal.RoundingMode.HALF_UP)
              } else {
                indicatorValue = 0
              }
            }
            // Average pick time per packed order. Example: 950 over 4 orders gives 237.50. Zero
            // orders gives 0.
            case "average_pick_order_time" => {
              val packGoodsOrderNum = line.getAs[Long]("pack_goods_order_num")
              val packGoodsTime = line.getAs[Long]("pack_goods_time")
              if (packGoodsOrderNum != 0) {
                indicatorValue = (BigDecimal(packGoodsTime) / packGoodsOrderNum).setScale(2, BigDecimal.RoundingMode.HALF_UP)
              } else {
                indicatorValue = 0
              }
            }
            // Suspended pick orders as a percentage of paid orders. Example: 3 over 40 gives 7.50.
            case "pick_order_putup_rate" => {
              val packGoodsSuspendOrderNum = line.getAs[Long]("pack_goods_suspend_order_num")
              val payOrderNum = line.getAs[Long]("sale_order_num")
              if (payOrderNum != 0) {
                indicatorValue = (BigDecimal(packGoodsSuspendOrderNum * 100) / payOrderNum).setScale(2, BigDecimal.RoundingMode.HALF_UP)
              } else {
                indicatorValue = 0
              }
            }
            // Average delivery time per delivered order, rounded HALF_UP to 2 places. A
            // non-positive order count gives 0.
            case "average_dispatch_order_time" => {
              val deliveryTime = line.getAs[Long]("delivery_time")
              val deliveryOrderNum = line.getAs[Long]("delivery_order_num")
              if (deliveryOrderNum > 0) {
                indicatorValue = (BigDecimal(deliveryTime) / deliveryOrderNum).setScale(2, BigDecimal.RoundingMode.HALF_UP)
              } else {
                indicatorValue = 0
              }
            }
            // Return orders as a percentage of paid orders. Example: 2 over 50 gives 4.00.
            case "after_sale_order_rate" => {
              val refundOrderNum = line.getAs[Long]("return_order_num")
              val payOrderNum = line.getAs[Long]("sale_order_num")
              if (payOrderNum > 0) {
                indicatorValue = (BigDecimal(refundOrderNum * 100) / payOrderNum).setScale(2, BigDecimal.RoundingMode.HALF_UP)
              } else {
                indicatorValue = 0
              }
            }
            case "pay_order_amount" => {
              // Read as a Java decimal so that null can be detected; non-null values convert
              // implicitly to Scala BigDecimal.
              val payOrderAmount = line.getAs[java.math.BigDecimal]("sale_amount")
              if (payOrderAmount == null) {
                indicatorValue = 0
              } else {
                indicatorValue = payOrderAmount
              }
            }
            case "pay_order_num" => {
              val payOrderNum = line.getAs[Long]("sale_order_num")
              indicatorValue = payOrderNum
            }
            // Paying users as a percentage of uv. Example: 12 over 300 gives 4.00.
            case "turnover_rate" => {
              val payUserNum = line.getAs[Long]("sale_user_num")
              val uv = line.getAs[Long]("uv")
              if (uv > 0) {
                indicatorValue = (BigDecimal(payUserNum * 100) / uv).setScale(2, BigDecimal.RoundingMode.HALF_UP)
              } else {
                indicatorValue = 0
              }
            }
            // An unknown code gets value 0 and is still compared with its thresholds.
            case _ => indicatorValue = 0
          }

          // Both thresholds are required; a setting with either one missing emits nothing.
          if (redlineConfig != null && alertConfig != null) {
            if (differenceType == 1) { //指标值大于等于阈值时预警
              // Example: red 100, alert 80 and value 90 give red 0 and alert 1, so a row is
              // emitted.
              redNum = if (indicatorValue.compare(redlineConfig) >= 0) 1 else 0
              alertNum = if (indicatorValue.compare(alertConfig) >= 0) 1 else 0
            } else if (differenceType == 2) { //指标值小于等于阈值时预警
              redNum = if (indicatorValue.compare(redlineConfig) <= 0) 1 else 0
              // Example: red 5, alert 10 and value 7 give red 0 and alert 1.
              alertNum = if (indicatorValue.compare(alertConfig) <= 0) 1 else 0
            }

            // Field order matches the schema built in calcAndSave.
            if (redNum == 1 || alertNum == 1) {
              val warningResult = Row(companyId, merchantId, merchantName, storeId, storeName, settingRole, effectiveRole,
                indicatorCode, redNum, alertNum, indicatorValue, redlineConfig, alertConfig, dataType, warningMailbox, dt)
              warningResultList += warningResult
            }
          }
        }
      }
    }
    warningResultList
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Builds the request from command-line args through EnvUtil and runs the whole calculation.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
