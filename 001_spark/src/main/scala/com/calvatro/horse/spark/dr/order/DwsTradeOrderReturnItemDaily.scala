/*
 * Builds a daily table of product returns. For each day from the request's start date to its end
 * date, it loads that day's return items for the environment into a temp view, keeping one return
 * status. Six SQL aggregations over that view (category, brand, store, merchant, province and
 * return reason) each produce OrderModel rows grouped by channel, merchant and store.
 * groupByChannelMerchantStore then rolls each set up into eight combinations, keeping or replacing
 * merchant, store and channel with -1, and mergeOrderModel sums the counts of each rolled-up
 * group. The six results are unioned, turned into a DataFrame and written to tableName for that
 * day before the next day's view replaces the current one.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.{CombineUtil, DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.OrderModel
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{ Dataset, SparkSession}
import org.joda.time.{DateTime, Period}

/**
 * Job object started through main; calcAndSave runs the whole per-day pipeline.
 */
object DwsTradeOrderReturnItemDaily extends DataSetCalcTrait[Product] {

  /**
   * Target table in the DWS database; every day's result goes into it, with env and dt passed
   * alongside to SQLUtil.
   */
  val tableName = s"${DataBaseNameConstants.DWS}.${TableNameContants.DWS_TRADE_ORDER_RETURN_ITEM_DAILY}"

  /**
   * Per-day source query; #env# and #dt# are replaced by calcAndSave before it runs. The item side
   * is filtered on env and dt inside the join condition. Because the where clause also tests
   * ori.return_status, any return without a matching item row has a null status and is dropped, so
   * the result behaves like an inner join.
   */
  val data_sql =
    """
      |select
      |or.company_id,
      |or.merchant_id,or.merchant_name,
      |or.store_id,or.store_name,
      |or.channel_code,or.channel_name,
      |ori.brand_id,
      |ori.brand_name,
      |ori.category_id,
      |ori.category_name,
      |ori.order_code,
      |ori.store_mp_id,
      |ori.return_reason,
      |ori.province_code,
      |ori.province_name,
      |ori.city_code,
      |ori.city_name,
      |ori.area_code,
      |ori.area_name,
      |ori.return_product_item_num,
      |ori.data_dt,
      |ori.return_status
      |
      |from dwd.dwd_trade_order_return_inc or
      |left join dwd.dwd_trade_order_return_item_inc ori on  ori.env='#env#' and ori.dt='#dt#' and or.id = ori.return_id and or.company_id = ori.company_id
      |where or.env='#env#' and or.dt='#dt#' and ori.return_status in (4099)
      |""".stripMargin

  /**
   * Template that groups by brand alone, with every other dimension set to '-1' or ''. It reads
   * from a view named by the literal #returnOrderItemTempView# token. The sibling templates below
   * follow the same pattern for one dimension each.
   */
  val brand_id_sql =
    """
      |select company_id,'-1' as merchant_id,'' as merchant_name, '-1' as store_id,'' as store_name,
      |'-1' as channel_code,'' as channel_name,'-1' as category_id,'' as category_name,
      |brand_id,brand_name,
      |return_status,
      |collect_set(store_mp_id)[0] as store_mp_id,
      |count(distinct order_code) as return_order_num,
      |sum(return_product_item_num) as return_product_item_num,
      |collect_set(return_reason)[0] as return_reason,
      |'' as province_code,
      |'' as province_name,
      |'' as city_code,
      |'' as city_name, '' as area_code,'' as area_name,
      |data_dt,
      |'brand_id' as data_type
      |from #returnOrderItemTempView#
      |group by brand_id,brand_name,company_id,data_dt,return_status
      |""".stripMargin

  val category_id_sql =
    """
      |select company_id,'-1' as merchant_id,'' as merchant_name,'-1' as store_id,'' as store_name,
      |'-1' as channel_code,'' as channel_name,
      |category_id,category_name,'-1' as brand_id,'' as brand_name,
      |return_status,collect_set(store_mp_id)[0] as store_mp_id,
      |count(distinct order_code) as return_order_num,
      |sum(return_product_item_num) as return_product_item_num,
      |'' as return_reason,
      |'' as province_code,'' as province_name,'' as city_code,'' as city_name,'' as area_code,'' as area_name,
      |data_dt,
      |'category_id' as data_type
      |from #returnOrderItemTempView#
      |group by category_id,category_name,return_status,data_dt,company_id
      |""".stripMargin

  val store_id_sql =
    """
      |select company_id,'-1' as merchant_id,'' as merchant_name,store_id,store_name,
      |'-1' as channel_code,'' as channel_name,'-1' as category_id,'' as category_name,
      |'-1' as brand_id,'' as brand_name,
      |return_status,collect_set(store_mp_id)[0] as store_mp_id,
      |count(distinct order_code) as return_order_num,
      |sum(return_product_item_num) as return_product_item_num,
      |'' as return_reason,
      |'' as province_code,'' as province_name,'' as city_code,'' as city_name,'' as area_code,'' as area_name,
      |data_dt,
      |'store_id' as data_type
      |from #returnOrderItemTempView#
      |group by store_id,company_id,store_name,return_status,data_dt
      |""".stripMargin

  val merchant_id_sql =
    """
      |select company_id,merchant_id,merchant_name,'-1' as store_id,'' as store_name,'-1' as channel_code,'' as channel_name
      |,'-1' as category_id,'' as category_name,'-1' as brand_id,'' as brand_name,
      |return_status,collect_set(store_mp_id)[0] as store_mp_id,
      |count(distinct order_code) as return_order_num,
      |sum(return_product_item_num) as return_product_item_num,
      |'' as return_reason,
      |'' as province_code,'' as province_name,'' as city_code,'' as city_name,'' as area_code,'' as area_name,
      |data_dt,
      |'merchant_id' as data_type
      |from #returnOrderItemTempView#
      |group by data_dt,merchant_id,merchant_name,company_id,return_status
      |""".stripMargin

  val province_code_sql =
    """
      |select company_id,'-1' as merchant_id,'' as merchant_name,'-1' as store_id,'' as store_name,
      |'-1' as channel_code,'' as channel_name,'-1' as category_id,'' as category_name,'-1' as brand_id,'' as brand_name,
      |return_status,collect_set(store_mp_id)[0] store_mp_id,
      |count(distinct order_code) as return_order_num,
      |sum(return_product_item_num) as return_product_item_num,
      |'' as return_reason,
      |province_code,province_name,'' as city_code,'' as city_name,'' as area_code,'' as area_name,
      |data_dt,
      |'province_code' as data_type
      |from #returnOrderItemTempView#
      |group by province_code,province_name,data_dt,return_status,company_id
      |""".stripMargin

  val return_reason_sql =
    """
      |select company_id,'-1' as merchant_id,'' as merchant_name,'-1' as store_id,'' as store_name,'-1' as channel_code,'' as channel_name,'-1' as category_id,'' as category_name,'-1' as brand_id,'' as brand_name,
      |return_status,collect_set(store_mp_id)[0] as store_mp_id,
      |count(distinct order_code) as return_order_num,
      |sum(return_product_item_num) as return_product_item_num,
      |return_reason,
      |'' as province_code,'' as province_name,'' as city_code,'' as city_name,'' as area_code,'' as area_name,
      |data_dt,
      |'return_reason' as data_type
      |from #returnOrderItemTempView#
      |group by return_reason,return_status,data_dt,company_id
      |""".stripMargin

  /**
   * Runs one full compute-and-write cycle for each day in the range. A failure on any day stops
   * the loop, so days already written stay written.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session is built up front and shared by every day's queries.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // 按照时间去循环
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      // 设置时间
      val dt = DateUtil.getDateDayString(day)
      // Each day reuses this fixed name, so createOrReplaceTempView swaps in the new day's data.
      val returnOrderItemTempView = "returnOrderItemTempView"

      // The request's env and the formatted day string are pasted straight into the SQL text, so
      // they must be plain values.
      val replaced_sql = data_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      // The view must be registered before the six calc calls, because each one queries it by
      // name.
      spark.sql(replaced_sql).createOrReplaceTempView(returnOrderItemTempView)

      // Each call returns the eight rollup levels for one dimension; data_type on every row tells
      // the dimensions apart.
      val categoryRDD = calcCategoryData(spark, dataSetRequest.env, returnOrderItemTempView)
      val brandRDD = calcBrandData(spark, dataSetRequest.env, returnOrderItemTempView)
      val storeRDD = calcStoreData(spark, dataSetRequest.env, returnOrderItemTempView)
      val merchantRDD = calcMerchantData(spark, dataSetRequest.env, returnOrderItemTempView)
      val provinceRDD = calcProvinceData(spark, dataSetRequest.env, returnOrderItemTempView)
      val returnReasonRDD = calcReturnReasonData(spark, dataSetRequest.env, returnOrderItemTempView)
      // Plain union with no deduplication, so rows from different dimensions never merge here.
      val resultRDD = categoryRDD.union(brandRDD)
        .union(storeRDD).union(merchantRDD)
        .union(provinceRDD).union(returnReasonRDD)
      // The schema is inferred from OrderModel's bean getters. The selectExpr below fixes the
      // column order by naming each property.
      val resultDF = spark.sqlContext.createDataFrame(resultRDD, classOf[OrderModel])
      // Zero or null counts are written as '0'; every other column passes through unchanged.
      val resultCovertDF = resultDF.selectExpr("companyId",
        "merchantId","merchantName","storeId","storeName",
        "channelCode","channelName","categoryId",
        "categoryName","brandId","brandName",
        "returnStatus","storeMpId",
        "if(returnOrderNum=0 or returnOrderNum is null,'0',returnOrderNum)",
        "if(returnProductItemNum=0 or returnProductItemNum is null,'0',returnProductItemNum)",
        "returnReason","provinceCode",
        "provinceName","cityCode",
        "cityName","areaCode",
        "areaName","dataDt",
        "dataType")
      // The write happens inside the loop, so the day's Spark jobs all run before the next
      // iteration replaces the shared temp view.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName,resultCovertDF,dataSetRequest.env,dt,spark)
    }
  }

  /**
   * Category dimension: groups the view by channel, merchant, store, category, status, data_dt and
   * company, then rolls the result up by channel, merchant and store using the category id as the
   * extra key part.
   */
  def calcCategoryData(spark: SparkSession, env: String, dataViewTempName: String): RDD[OrderModel] = {

    // brand_id is fixed to -1L and every location and reason field is blank. store_mp_id keeps one
    // arbitrary value from each group's distinct set.
    var category_data_sql = s"""
         |select company_id, merchant_id, merchant_name, store_id, store_name, channel_code, channel_name,
         |category_id,category_name, -1L as brand_id,'' as brand_name,
         |return_status,collect_set(store_mp_id)[0] as store_mp_id,
         |count(distinct order_code) as return_order_num,
         |sum(return_product_item_num) as return_product_item_num,
         |'' as return_reason,
         |'' as province_code,'' as province_name,'' as city_code,'' as city_name,'' as area_code,'' as area_name,
         |data_dt,
         |'category_id' as data_type
         |from ${dataViewTempName}
         |group by channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |   category_id,category_name,return_status,data_dt,company_id
         |""".stripMargin

    val detailRDD = getDetailRDD(spark , category_data_sql)
    // The flag must be one of the six strings matched in groupByChannelMerchantStore.
    val unionRDD = groupByChannelMerchantStore(detailRDD, "categoryId")
    unionRDD
  }

  /**
   * Return-reason dimension: one row per reason within each channel, merchant, store, status and
   * day. Category and brand are fixed to -1L.
   */
  def calcReturnReasonData(spark: SparkSession, env: String, dataViewTempName: String): RDD[OrderModel] = {

    var return_reason_sql = s"""
         |select company_id,channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |-1L as category_id,'' as category_name,-1L as brand_id,'' as brand_name,
         |return_status,collect_set(store_mp_id)[0] as store_mp_id,
         |count(distinct order_code) as return_order_num,
         |sum(return_product_item_num) as return_product_item_num,
         |return_reason,
         |'' as province_code,'' as province_name,'' as city_code,'' as city_name,'' as area_code,'' as area_name,
         |data_dt,
         |'return_reason' as data_type
         |from ${dataViewTempName}
         |group by
         |    company_id,channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |    return_reason,return_status,data_dt
         |""".stripMargin

    val detailRDD = getDetailRDD(spark , return_reason_sql)
    val unionRDD = groupByChannelMerchantStore(detailRDD, "returnReason")
    unionRDD
  }

  /**
   * Province dimension: groups by province code and name. City and area stay blank, and the rollup
   * key uses only the province code.
   */
  def calcProvinceData(spark: SparkSession, env: String, dataViewTempName: String): RDD[OrderModel] = {

    var province_data_sql = s"""
         |select company_id,channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |-1L as category_id,'' as category_name,-1L as brand_id,'' as brand_name,
         |return_status,collect_set(store_mp_id)[0] store_mp_id,
         |count(distinct order_code) as return_order_num,
         |sum(return_product_item_num) as return_product_item_num,
         |'' as return_reason,
         |province_code,province_name,'' as city_code,'' as city_name,'' as area_code,'' as area_name,
         |data_dt,
         |'province_code' as data_type
         |from ${dataViewTempName}
         |group by
         |   company_id,channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |   province_code,province_name,data_dt,return_status
         |""".stripMargin

    val detailRDD = getDetailRDD(spark , province_data_sql)
    val unionRDD = groupByChannelMerchantStore(detailRDD, "provinceCode")
    unionRDD
  }

  /**
   * Merchant dimension: groups by the channel, merchant and store columns alone, with no extra
   * attribute. The rollup then appends the merchant id to its key.
   */
  def calcMerchantData(spark: SparkSession, env: String, dataViewTempName: String): RDD[OrderModel] = {

    var merchant_data_sql = s"""
         |select company_id,channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |-1L as category_id,'' as category_name,-1L as brand_id,'' as brand_name,
         |return_status,collect_set(store_mp_id)[0] as store_mp_id,
         |count(distinct order_code) as return_order_num,
         |sum(return_product_item_num) as return_product_item_num,
         |'' as return_reason,
         |'' as province_code,'' as province_name,'' as city_code,'' as city_name,'' as area_code,'' as area_name,
         |data_dt,
         |'merchant_id' as data_type
         |from ${dataViewTempName}
         |group by
         |   company_id,channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |   data_dt,return_status
         |""".stripMargin

    val detailRDD = getDetailRDD(spark , merchant_data_sql)
    val unionRDD = groupByChannelMerchantStore(detailRDD, "merchantId")
    unionRDD
  }

  /**
   * Store dimension: the grouping columns match calcMerchantData. Only data_type and the rollup
   * flag differ, so the rollup appends the store id.
   */
  def calcStoreData(spark: SparkSession, env: String, dataViewTempName: String): RDD[OrderModel] = {

    var store_data_sql = s"""
         |select company_id,channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |-1L as category_id,'' as category_name,
         |-1L as brand_id,'' as brand_name,
         |return_status,collect_set(store_mp_id)[0] as store_mp_id,
         |count(distinct order_code) as return_order_num,
         |sum(return_product_item_num) as return_product_item_num,
         |'' as return_reason,
         |'' as province_code,'' as province_name,'' as city_code,'' as city_name,'' as area_code,'' as area_name,
         |data_dt,
         |'store_id' as data_type
         |from ${dataViewTempName}
         |group by channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |   company_id,return_status,data_dt
         |""".stripMargin

    val detailRDD = getDetailRDD(spark , store_data_sql)
    val unionRDD = groupByChannelMerchantStore(detailRDD, "storeId")
    unionRDD
  }

  /**
   * Brand dimension: groups by brand. It is the one query that also keeps a return_reason, taken
   * as one arbitrary element of the group's distinct reasons.
   */
  def calcBrandData(spark: SparkSession, env: String, dataViewTempName: String): RDD[OrderModel] = {

    var brand_data_sql = s"""
         |select company_id,channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |-1L as category_id,'' as category_name,
         |brand_id,brand_name,
         |return_status,
         |collect_set(store_mp_id)[0] as store_mp_id,
         |count(distinct order_code) as return_order_num,
         |sum(return_product_item_num) as return_product_item_num,
         |collect_set(return_reason)[0] as return_reason,
         |'' as province_code,
         |'' as province_name,
         |'' as city_code,
         |'' as city_name, '' as area_code,'' as area_name,
         |data_dt,
         |'brand_id' as data_type
         |from ${dataViewTempName}
         |group by channel_code,channel_name,merchant_id,merchant_name,store_id,store_name,
         |   brand_id,brand_name,company_id,data_dt,return_status
         |""".stripMargin

    val detailRDD = getDetailRDD(spark , brand_data_sql)
    val unionRDD = groupByChannelMerchantStore(detailRDD, "brandId")
    unionRDD
  }


  /**
   * Turns each row of the given SQL into an OrderModel by column name. The SQL must therefore
   * supply every column read below under these exact names.
   */
  def getDetailRDD(spark: SparkSession, sql: String): RDD[OrderModel] = {
    val rdd = spark.sql(sql).rdd.map(data => {
      // 获取值
      val companyId = data.getAs[Long]("company_id")
      val merchantId = data.getAs[Long]("merchant_id")
      val merchantName = data.getAs[String]("merchant_name")
      val storeId = data.getAs[Long]("store_id")
      val storeName = data.getAs[String]("store_name")
      val channelCode = data.getAs[String]("channel_code")
      val channelName = data.getAs[String]("channel_name")

      // The constructor takes only company, merchant, store and channel fields. Everything else is
      // filled in through setters.
      val orderModel = new OrderModel(companyId, merchantId, merchantName, storeId, storeName, channelCode, channelName)

      val categoryId = data.getAs[Long]("category_id")
      val categoryName = data.getAs[String]("category_name")
      val brandId = data.getAs[Long]("brand_id")
      val brandName = data.getAs[String]("brand_name")
      // Read as a boxed Integer, so a null status stays null.
      val returnStatus = data.getAs[Integer]("return_status")
      val storeMpId = data.getAs[Long]("store_mp_id")
      val returnOrderNum = data.getAs[Long]("return_order_num")
      val returnProductItemNum = data.getAs[Long]("return_product_item_num")
      val returnReason = data.getAs[String]("return_reason")
      val provinceCode = data.getAs[String]("province_code")
      val provinceName = data.getAs[String]("province_name")
      val cityCode = data.getAs[String]("city_code")
      val cityName = data.getAs[String]("city_name")
      val areaCode = data.getAs[String]("area_code")
      val areaName = data.getAs[String]("area_name")
      val dataDt = data.getAs[String]("data_dt")
      val dataType = data.getAs[String]("data_type")

      orderModel.setCategoryId(categoryId)
      orderModel.setCategoryName(categoryName)
      orderModel.setBrandId(brandId)
      orderModel.setBrandName(brandName)
      orderModel.setReturnStatus(returnStatus)
      orderModel.setStoreMpId(storeMpId)
      orderModel.setReturnOrderNum(returnOrderNum)
      orderModel.setReturnProductItemNum(returnProductItemNum)
      orderModel.setReturnReason(returnReason)
      orderModel.setProvinceCode(provinceCode)
      orderModel.setProvinceName(provinceName)
      orderModel.setCityCode(cityCode)
      orderModel.setCityName(cityName)
      orderModel.setAreaCode(areaCode)
      orderModel.setAreaName(areaName)
      orderModel.setDataDt(dataDt)
      orderModel.setDataType(dataType)
      orderModel
    })
    rdd
  }

  /**
   * Rolls detail rows up to eight levels: every combination of keeping merchant, store and channel
   * or replacing them with -1/"-1". Each level keys on genKey of those ids plus "_" and the value
   * picked by groupByFlag, so rows differing only in other fields merge. return_status and data_dt
   * are not in the key. The records are mutated in place. This relies on detailRDD not being
   * persisted: each of the eight branches recomputes it and gets fresh objects, so one branch's
   * blanking never reaches another.
   */
  def groupByChannelMerchantStore(detailRDD: RDD[OrderModel], groupByFlag: String): RDD[OrderModel] = {
    val rdd1 = detailRDD.map(orderModel => {
      // Level 1: company only, with merchant, store and channel all collapsed.
      var key = CombineUtil.genKey(orderModel.getCompanyId, -1L, -1L, "-1")
      // The match has no default case, so any flag outside these six throws a MatchError when the
      // RDD is evaluated.
      groupByFlag match {
        case "returnReason" => {
          key = key + "_" + orderModel.getReturnReason
        }
        case "categoryId" => {
          key = key + "_" + orderModel.getCategoryId
        }
        case "provinceCode" => {
          key = key + "_" + orderModel.getProvinceCode
        }
        case "merchantId" => {
          key = key + "_" + orderModel.getMerchantId
        }
        case "storeId" => {
          key = key + "_" + orderModel.getStoreId
        }
        case "brandId" => {
          key = key + "_" + orderModel.getBrandId
        }
      }
      // The dimension being reported keeps its own merchant or store id and name. Every other
      // level below blanks them unconditionally.
      if (groupByFlag != "merchantId") {
        orderModel.setMerchantId(-1L)
        orderModel.setMerchantName(null)
      }
      if (groupByFlag != "storeId") {
        orderModel.setStoreId(-1L)
        orderModel.setStoreName(null)
      }
      // Setters run after the key is built, so the key still uses the original ids.
      orderModel.setChannelCode("-1")
      orderModel.setChannelName(null)
      (key, orderModel)
    }).groupByKey().map(mergeOrderModel(_))

    // Level 2: company plus store. Merchant and channel are collapsed, and the store name is left
    // as is.
    val rdd2 = detailRDD.map(orderModel => {

      var key = CombineUtil.genKey(orderModel.getCompanyId, -1L, orderModel.getStoreId, "-1")
      groupByFlag match {
        case "returnReason" => {
          key = key + "_" + orderModel.getReturnReason
        }
        case "categoryId" => {
          key = key + "_" + orderModel.getCategoryId
        }
        case "provinceCode" => {
          key = key + "_" + orderModel.getProvinceCode
        }
        case "merchantId" => {
          key = key + "_" + orderModel.getMerchantId
        }
        case "storeId" => {
          key = key + "_" + orderModel.getStoreId
        }
        case "brandId" => {
          key = key + "_" + orderModel.getBrandId
        }
      }
      orderModel.setMerchantId(-1L)
      orderModel.setMerchantName(null)
      orderModel.setStoreId(orderModel.getStoreId)
      orderModel.setChannelCode("-1")
      orderModel.setChannelName(null)
      (key, orderModel)
    }).groupByKey().map(mergeOrderModel(_))

    // Level 3: company plus merchant, with store and channel collapsed.
    val rdd3 = detailRDD.map(orderModel => {
      var key = CombineUtil.genKey(orderModel.getCompanyId, orderModel.getMerchantId, -1L, "-1")
      groupByFlag match {
        case "returnReason" => {
          key = key + "_" + orderModel.getReturnReason
        }
        case "categoryId" => {
          key = key + "_" + orderModel.getCategoryId
        }
        case "provinceCode" => {
          key = key + "_" + orderModel.getProvinceCode
        }
        case "merchantId" => {
          key = key + "_" + orderModel.getMerchantId
        }
        case "storeId" => {
          key = key + "_" + orderModel.getStoreId
        }
        case "brandId" => {
          key = key + "_" + orderModel.getBrandId
        }
      }
      orderModel.setMerchantId(orderModel.getMerchantId)
      orderModel.setStoreId(-1L)
      orderModel.setStoreName(null)
      orderModel.setChannelCode("-1")
      orderModel.setChannelName(null)
      (key, orderModel)
    }).groupByKey().map(mergeOrderModel(_))

    // Level 4: company, merchant and store, with only the channel collapsed.
    val rdd4 = detailRDD.map(orderModel => {

      var key = CombineUtil.genKey(orderModel.getCompanyId, orderModel.getMerchantId, orderModel.getStoreId, "-1")
      groupByFlag match {
        case "returnReason" => {
          key = key + "_" + orderModel.getReturnReason
        }
        case "categoryId" => {
          key = key + "_" + orderModel.getCategoryId
        }
        case "provinceCode" => {
          key = key + "_" + orderModel.getProvinceCode
        }
        case "merchantId" => {
          key = key + "_" + orderModel.getMerchantId
        }
        case "storeId" => {
          key = key + "_" + orderModel.getStoreId
        }
        case "brandId" => {
          key = key + "_" + orderModel.getBrandId
        }
      }
      orderModel.setMerchantId(orderModel.getMerchantId)
      orderModel.setStoreId(orderModel.getStoreId)
      orderModel.setChannelCode("-1")
      orderModel.setChannelName(null)
      (key, orderModel)
    }).groupByKey().map(mergeOrderModel(_))

    // Level 5: company plus channel. The channel name is left as is in this and the following
    // levels.
    val rdd5 = detailRDD.map(orderModel => {
      var key = CombineUtil.genKey(orderModel.getCompanyId, -1L, -1L, orderModel.getChannelCode)
      groupByFlag match {
        case "returnReason" => {
          key = key + "_" + orderModel.getReturnReason
        }
        case "categoryId" => {
          key = key + "_" + orderModel.getCategoryId
        }
        case "provinceCode" => {
          key = key + "_" + orderModel.getProvinceCode
        }
        case "merchantId" => {
          key = key + "_" + orderModel.getMerchantId
        }
        case "storeId" => {
          key = key + "_" + orderModel.getStoreId
        }
        case "brandId" => {
          key = key + "_" + orderModel.getBrandId
        }
      }
      orderModel.setMerchantId(-1L)
      orderModel.setMerchantName(null)
      orderModel.setStoreId(-1L)
      orderModel.setStoreName(null)
      orderModel.setChannelCode(orderModel.getChannelCode)
      (key, orderModel)
    }).groupByKey().map(mergeOrderModel(_))

    // Level 6: company, store and channel, with the merchant collapsed.
    val rdd6 = detailRDD.map(orderModel => {
      var key = CombineUtil.genKey(orderModel.getCompanyId, -1L, orderModel.getStoreId, orderModel.getChannelCode)
      groupByFlag match {
        case "returnReason" => {
          key = key + "_" + orderModel.getReturnReason
        }
        case "categoryId" => {
          key = key + "_" + orderModel.getCategoryId
        }
        case "provinceCode" => {
          key = key + "_" + orderModel.getProvinceCode
        }
        case "merchantId" => {
          key = key + "_" + orderModel.getMerchantId
        }
        case "storeId" => {
          key = key + "_" + orderModel.getStoreId
        }
        case "brandId" => {
          key = key + "_" + orderModel.getBrandId
        }
      }
      orderModel.setMerchantId(-1L)
      orderModel.setMerchantName(null)

      orderModel.setStoreId(orderModel.getStoreId)
      orderModel.setChannelCode(orderModel.getChannelCode)
      (key, orderModel)
    }).groupByKey().map(mergeOrderModel(_))

    // Level 7: company, merchant and channel, with the store collapsed.
    val rdd7 = detailRDD.map(orderModel => {

      var key = CombineUtil.genKey(orderModel.getCompanyId, orderModel.getMerchantId, -1L, orderModel.getChannelCode)
      groupByFlag match {
        case "returnReason" => {
          key = key + "_" + orderModel.getReturnReason
        }
        case "categoryId" => {
          key = key + "_" + orderModel.getCategoryId
        }
        case "provinceCode" => {
          key = key + "_" + orderModel.getProvinceCode
        }
        case "merchantId" => {
          key = key + "_" + orderModel.getMerchantId
        }
        case "storeId" => {
          key = key + "_" + orderModel.getStoreId
        }
        case "brandId" => {
          key = key + "_" + orderModel.getBrandId
        }
      }
      orderModel.setMerchantId(orderModel.getMerchantId)
      orderModel.setStoreId(-1L)
      orderModel.setStoreName(null)

      orderModel.setChannelCode(orderModel.getChannelCode)
      (key, orderModel)
    }).groupByKey().map(mergeOrderModel(_))

    // Level 8: no collapsing. The key holds company, merchant, store and channel, and the model is
    // left as read.
    val rdd8 = detailRDD.map(orderModel => {

      var key = CombineUtil.genKey(orderModel.getCompanyId, orderModel.getMerchantId, orderModel.getStoreId, orderModel.getChannelCode)
      groupByFlag match {
        case "returnReason" => {
          key = key + "_" + orderModel.getReturnReason
        }
        case "categoryId" => {
          key = key + "_" + orderModel.getCategoryId
        }
        case "provinceCode" => {
          key = key + "_" + orderModel.getProvinceCode
        }
        case "merchantId" => {
          key = key + "_" + orderModel.getMerchantId
        }
        case "storeId" => {
          key = key + "_" + orderModel.getStoreId
        }
        case "brandId" => {
          key = key + "_" + orderModel.getBrandId
        }
      }
      orderModel.setMerchantId(orderModel.getMerchantId)
      orderModel.setStoreId(orderModel.getStoreId)

      orderModel.setChannelCode(orderModel.getChannelCode)
      (key, orderModel)
    }).groupByKey().map(mergeOrderModel(_))
    // Each detail row feeds all eight levels. For flag categoryId, a row with company 7, merchant
    // 3, store 12, channel "A" and category 5 lands in the groups for (7,-1,-1,"-1"),
    // (7,-1,12,"-1"), (7,3,-1,"-1"), (7,3,12,"-1"), (7,-1,-1,"A"), (7,-1,12,"A"), (7,3,-1,"A") and
    // (7,3,12,"A"), each suffixed "_5".
    val unionRDD = rdd1.union(rdd2).union(rdd3).union(rdd4)
      .union(rdd5).union(rdd6).union(rdd7).union(rdd8)
    unionRDD
  }

  /**
   * Collapses one key's group into a single row by summing its two counts onto the first element.
   * All other fields, including names, store_mp_id, return_status and data_dt, come from whichever
   * element groupByKey yields first. The order countResult is the sum of per-group distinct
   * counts, not a fresh distinct count across the merged groups.
   */
  def mergeOrderModel(line: (String, Iterable[OrderModel])): OrderModel = {
    val list = line._2.toList
    // The first element is reused and returned, so no new OrderModel is made per group.
    val head = line._2.head
    var returnOrderNum: Long = 0L
    var returnProductItemNum: Long = 0L

    for (elem <- list) {
      // Null counts are skipped. For elements with (orders, items) of (2,5), (1,3) and (null,4),
      // the head ends with 3 orders and 12 items.
      if (elem.getReturnOrderNum != null) {
        returnOrderNum = returnOrderNum + elem.getReturnOrderNum
      }
      if (elem.getReturnProductItemNum != null) {
        returnProductItemNum = returnProductItemNum + elem.getReturnProductItemNum
      }
    }
    // These overwrite the head's own counts, which were already added in the loop, so nothing is
    // counted twice.
    head.setReturnOrderNum(returnOrderNum)
    head.setReturnProductItemNum(returnProductItemNum)
    head
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  /**
   * Builds the request from command-line arguments via EnvUtil and runs the per-day job.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
