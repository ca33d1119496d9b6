/*
 * Builds three DWD tables for CRM task reports from Spark SQL sources, with prepareData running
 * the steps in a fixed order. prepareAnalysisNodeData finds, for each "analysis" node of a
 * marketing task, its nearest offer ancestor (coupon, promotion or integral) and its nearest touch
 * ancestor (sms or wechat). It does so by walking depend_node_ids over a broadcast map of all
 * nodes. prepareAnalysisUserOrderData then joins those node rows to user records and each day's
 * orders, and prepareUserAddCardOrFavoriteData collects per-day add-cart and favorite rows. Each
 * query is a template whose #env# and #dt# placeholders are filled by string replacement, and its
 * result is written through SQLUtil.doInsertNewDirectoryDFAtomic.
 */
package com.calvatro.horse.spark.crm.report

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, GsonUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.crm.CrmTaskNode
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.sql.types.{DecimalType, IntegerType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SparkSession}
import org.joda.time.{DateTime, Period}

object CrmTaskReportPrepareData {

  /**
   * Selects every task node of one environment; it runs twice, once to build the id lookup map and
   * once to pick analysis nodes, so both see the same env filter. depend_node_ids is read as a
   * comma-separated list of parent ids and json_values as JSON text.
   */
  val taskNodeSql =
    """
      |select t.id,t.task_id,t.node_code, t.exec_start_time, t.exec_end_time,t.company_id,t.depend_node_ids, t.json_values
      |from ods.ods_ouser_mkt_task_node t
      |where t.env = '#env#'
    """.stripMargin

  /**
   * Order matters: the order step reads dwd.dwd_user_crm_task_analysis_node, whose columns match
   * the rows written by the node step, so the node step runs first.
   */
  def prepareData(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    prepareAnalysisNodeData(spark, dataSetRequest)
    prepareAnalysisUserOrderData(spark, dataSetRequest)
    prepareUserAddCardOrFavoriteData(spark, dataSetRequest)
  }

  def prepareAnalysisNodeData(spark: SparkSession, dataSetRequest: DataSetRequest): Unit = {
    import spark.implicits._
    val tableName = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_USER_CRM_TASK_ANALYSIS_NODE
    // Collects every node of the environment to the driver keyed by id, so the whole node table
    // must fit in driver memory; if ids repeat, toMap keeps the last row seen.
    val nodeParent: Map[Long, CrmTaskNode] = spark.sql(taskNodeSql.replaceAll("#env#", dataSetRequest.env)).as[CrmTaskNode].rdd.map(row => (row.id, row)).collect().toMap
    // Broadcast so each executor holds one read-only copy for the ancestor walk inside the map
    // closure below.
    val nodeParentMap: Broadcast[Map[Long, CrmTaskNode]] = spark.sparkContext.broadcast(nodeParent)
    val analysisNodeSet = spark.sql(taskNodeSql.replaceAll("#env#", dataSetRequest.env)).filter(row => {row.getAs[String]("node_code").equals("analysis")}).as[CrmTaskNode]
    val analysisNodeRdd = analysisNodeSet.rdd.map(row => {
      var analysisTemp = ""
      if (row.json_values != null && row.json_values != None) {
        // analysisTemp decides which order query later counts this node (common, payEndMoney or
        // growth); it stays empty when the JSON lacks the key, and an empty value matches none of
        // those queries.
        val analysisNodeDataMap = GsonUtil.getInstance.fromJson(row.json_values, classOf[java.util.Map[String, AnyRef]])
        if (analysisNodeDataMap.get("analysisTemp") != null) {
          analysisTemp = analysisNodeDataMap.get("analysisTemp").toString
        }
      }
      // -1 and the empty string mean "not found yet"; they are also the output values when no
      // matching ancestor exists, and the -1 checks are what keep the first match.
      var analysisNodeCode = ""
      var analysisNodeId = -1l
      var analysisNodeValue = ""

      var touchNodeCode = ""
      var touchNodeId = -1l

      // Walks up the depend_node_ids chain, recording analysis (coupon/promotion/integral) and touch (sms/wechat) parent nodes
      def calcParentNode(p: CrmTaskNode): Unit = {
        val parentIds = p.depend_node_ids
        if (parentIds != null && parentIds != None) {
          // Each id must parse as a Long; a non-numeric or blank entry throws
          // NumberFormatException and fails the Spark task.
          val parentIdArray = parentIds.split(",")
          parentIdArray.foreach(parentIdStr => {
            val parentId = parentIdStr.toLong
            val parent = nodeParentMap.value.get(parentId)
            // Ids missing from the broadcast map, such as a parent from another environment, are
            // skipped together with everything above them.
            if (parent != None) {
              val parentNode = parent.get
              // The first coupon, promotion or integral node met in depth-first order wins, and
              // later ones are ignored because analysisNodeId is no longer -1. Integral nodes set
              // the id and code but leave analysisNodeValue empty.
              if (analysisNodeId == -1l && (parentNode.node_code.equals("coupon") || parentNode.node_code.equals("promotion") || parentNode.node_code.equals("integral"))) {
                analysisNodeCode = parentNode.node_code
                analysisNodeId = parentNode.id
                val nodeJson = parentNode.json_values
                if (nodeJson != None) {
                  val nodeDataMap = GsonUtil.getInstance.fromJson(nodeJson, classOf[java.util.Map[String, AnyRef]])
                  if (parentNode.node_code.equals("coupon") && nodeDataMap != null && nodeDataMap.get("couponThemeId") != null) {
                    analysisNodeValue = nodeDataMap.get("couponThemeId").toString
                  }
                  if (parentNode.node_code.equals("promotion") && nodeDataMap != null && nodeDataMap.get("promotionId") != null) {
                    // Gson reads JSON numbers into a Map<String,Object> as Double, so promotionId
                    // 1234 arrives as 1234.0 and becomes "1234", the form compared with
                    // spi.promotion_id in promotionOrderSql; a promotionId given as JSON text
                    // throws ClassCastException here.
                    analysisNodeValue = nodeDataMap.get("promotionId").asInstanceOf[Double].toLong.toString
                  }
                }
              }
              if (touchNodeId == -1l && (parentNode.node_code.equals("sms") || parentNode.node_code.equals("wechat"))) {
                touchNodeCode = parentNode.node_code
                touchNodeId = parentNode.id
              }
              // Recursion climbs only while a slot is still empty, and foreach still visits the
              // remaining siblings. Example: node 9 depends on "7,8", 7 is sms depending on 5
              // (coupon), 8 is promotion. 7 fills touch, recursing into 7 fills analysis with 5,
              // and 8 is then ignored, giving analysis 5 and touch 7. The walk ends only if no
              // dependency cycle is met while a slot is empty.
              if(analysisNodeId == -1l || touchNodeId == -1l) {
                calcParentNode(parentNode)
              }
            }
          })
        }
      }

      // Starts from the analysis node itself; only its ancestors' codes are checked, never its
      // own.
      calcParentNode(row)

      // Field order must match the schema below exactly, since createDataFrame maps Row values by
      // position.
      Row(row.task_id, row.id, row.exec_start_time, row.exec_end_time, analysisNodeId, analysisNodeCode, touchNodeId, touchNodeCode, analysisNodeValue, analysisTemp)})

    val schema = StructType(List(
      StructField("task_id", LongType, true),
      StructField("node_id", LongType, true),
      StructField("exec_start_time", StringType, true),
      StructField("exec_end_time", StringType, true),
      StructField("analysis_node_id", LongType, true),
      StructField("analysis_node_code", StringType, true),
      StructField("touch_node_id", LongType, true),
      StructField("touch_node_code", StringType, true),
      StructField("analysis_node_value", StringType, true),
      StructField("analysis_temp", StringType, true)
    ))

    val resultDf = spark.createDataFrame(analysisNodeRdd, schema)
    // Writes the whole node table for env without a dt argument, unlike the two per-day writers
    // below.
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDf, dataSetRequest.env, spark)

  }

  /**
   * Counts promotion analysis nodes. A row needs a user reached by the node (r), an order by that
   * user on day #dt# inside the node's exec window, and a promotion item on that order whose
   * promotion_id equals analysis_node_value. Grouping per node, user and order, with
   * collect_set(...)[0], folds the extra rows from the item join into one row per order.
   */
  val promotionOrderSql =
    """
      |select r.node_id, r.user_id, o.order_code, collect_set(o.order_amount)[0] as order_amount, collect_set(o.is_pay_order)[0] as is_pay_order, collect_set(o.order_payment_status)[0] as order_payment_status, collect_set(o.is_new_user_order)[0] as is_new_user_order, collect_set(o.product_item_num)[0] as product_item_num, collect_set(o.province_name)[0] as province_name, collect_set(o.city_name)[0] as city_name, collect_set(o.area_name)[0] as area_name, collect_set(o.company_id)[0] as company_id
      |from dwd.dwd_user_crm_task_analysis_node t
      |join ods.ods_mongo_mkt_node_user_record r on t.env = '#env#' and r.env = '#env#' and t.node_id = r.node_id
      |join dwd.dwd_trade_order_inc o on t.env = '#env#' and o.env = '#env#' and o.dt = '#dt#' and r.user_id = o.user_id
      |join ods.ods_oms_so_promotion_item_inc spi on spi.env = '#env#' and spi.dt = '#dt#' and o.order_code = spi.order_code and spi.promotion_id = t.analysis_node_value
      |where t.env = '#env#' and (t.analysis_temp = 'common' OR (t.analysis_temp = 'payEndMoney' and o.order_source = 9))
      |and t.analysis_node_code = 'promotion' and o.create_time >= t.exec_start_time and o.create_time <= t.exec_end_time
      |group by r.node_id, r.user_id, o.order_code
    """.stripMargin

  /**
   * For coupon nodes the user must also have a record at the analysis node itself (r1) whose
   * ref_value is a coupon code that the day's coupon table ties to the order, so only orders that
   * used that issued coupon count.
   */
  val couponOrderSql =
    """
      |select r.node_id, r.user_id, o.order_code, collect_set(o.order_amount)[0] as order_amount, collect_set(o.is_pay_order)[0] as is_pay_order, collect_set(o.order_payment_status)[0] as order_payment_status, collect_set(o.is_new_user_order)[0] as is_new_user_order, collect_set(o.product_item_num)[0] as product_item_num, collect_set(o.province_name)[0] as province_name, collect_set(o.city_name)[0] as city_name, collect_set(o.area_name)[0] as area_name, collect_set(o.company_id)[0] as company_id
      |from dwd.dwd_user_crm_task_analysis_node t
      |join ods.ods_mongo_mkt_node_user_record r on t.env = '#env#' and r.env = '#env#' and t.node_id = r.node_id
      |join ods.ods_mongo_mkt_node_user_record r1 on r1.env = '#env#' and r1.node_id = t.analysis_node_id and r.user_id = r1.user_id
      |join ods.ods_oms_so_coupon_inc sci on sci.env = '#env#' and r1.env = '#env#' and sci.dt = '#dt#' and sci.user_id = r1.user_id and sci.coupon_code = r1.ref_value
      |join dwd.dwd_trade_order_inc o on t.env = '#env#' and o.env = '#env#' and o.dt = '#dt#' and o.order_code = sci.order_code
      |where t.env = '#env#' and (t.analysis_temp = 'common' OR (t.analysis_temp = 'payEndMoney' and o.order_source = 9))
      |and t.analysis_node_code = 'coupon' and o.create_time >= t.exec_start_time and o.create_time <= t.exec_end_time
      |group by r.node_id, r.user_id, o.order_code
    """.stripMargin

  /**
   * For integral nodes an order counts when it has an order-level share-amount row (so_item_id
   * null) with pm_used_points above zero.
   */
  val integralOrderSql =
    """
      |select r.node_id, r.user_id, o.order_code, collect_set(o.order_amount)[0] as order_amount, collect_set(o.is_pay_order)[0] as is_pay_order, collect_set(o.order_payment_status)[0] as order_payment_status, collect_set(o.is_new_user_order)[0] as is_new_user_order, collect_set(o.product_item_num)[0] as product_item_num, collect_set(o.province_name)[0] as province_name, collect_set(o.city_name)[0] as city_name, collect_set(o.area_name)[0] as area_name, collect_set(o.company_id)[0] as company_id
      |from dwd.dwd_user_crm_task_analysis_node t
      |join ods.ods_mongo_mkt_node_user_record r on t.env = '#env#' and r.env = '#env#' and t.node_id = r.node_id
      |join dwd.dwd_trade_order_inc o on t.env = '#env#' and o.env = '#env#' and o.dt = '#dt#' and r.user_id = o.user_id
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env = '#env#' and ssa.dt = '#dt#' and o.order_code = ssa.order_code and ssa.pm_used_points > 0 and ssa.so_item_id is null
      |where t.env = '#env#' and (t.analysis_temp = 'common' OR (t.analysis_temp = 'payEndMoney' and o.order_source = 9))
      |and t.analysis_node_code = 'integral'
      |and o.create_time >= t.exec_start_time and o.create_time <= t.exec_end_time
      |group by r.node_id, r.user_id, o.order_code
    """.stripMargin

  /**
   * Catch-all for analysis codes other than the three offer types, including the empty code left
   * when no offer ancestor was found: every order of the reached user in the window counts.
   */
  val otherOrderSql =
    """
      |select r.node_id, r.user_id, o.order_code, collect_set(o.order_amount)[0] as order_amount, collect_set(o.is_pay_order)[0] as is_pay_order, collect_set(o.order_payment_status)[0] as order_payment_status, collect_set(o.is_new_user_order)[0] as is_new_user_order, collect_set(o.product_item_num)[0] as product_item_num, collect_set(o.province_name)[0] as province_name, collect_set(o.city_name)[0] as city_name, collect_set(o.area_name)[0] as area_name, collect_set(o.company_id)[0] as company_id
      |from dwd.dwd_user_crm_task_analysis_node t
      |join ods.ods_mongo_mkt_node_user_record r on t.env = '#env#' and r.env = '#env#' and t.node_id = r.node_id
      |join dwd.dwd_trade_order_inc o on t.env = '#env#' and o.env = '#env#' and o.dt = '#dt#' and r.user_id = o.user_id
      |where t.env = '#env#' and (t.analysis_temp = 'common' OR (t.analysis_temp = 'payEndMoney' and o.order_source = 9))
      |and t.analysis_node_code != 'promotion' and t.analysis_node_code != 'coupon' and t.analysis_node_code != 'integral'
      |and o.create_time >= t.exec_start_time and o.create_time <= t.exec_end_time
      |group by r.node_id, r.user_id, o.order_code
    """.stripMargin

  val preSaleOrderSql =
    """
      |select r.node_id, r.user_id, o.order_code, collect_set(o.order_amount)[0] as order_amount, collect_set(o.is_pay_order)[0] as is_pay_order, collect_set(o.order_payment_status)[0] as order_payment_status, collect_set(o.is_new_user_order)[0] as is_new_user_order, collect_set(o.product_item_num)[0] as product_item_num, collect_set(o.province_name)[0] as province_name, collect_set(o.city_name)[0] as city_name, collect_set(o.area_name)[0] as area_name, collect_set(o.company_id)[0] as company_id
      |from dwd.dwd_user_crm_task_analysis_node t
      |join ods.ods_mongo_mkt_node_user_record r on t.env = '#env#' and r.env = '#env#' and t.node_id = r.node_id
      |join dwd.dwd_trade_order_inc o on t.env = '#env#' and o.env = '#env#' and o.dt = '#dt#' and o.order_source = 9 and r.user_id = o.user_id
      |where t.env = '#env#' and t.analysis_temp = 'payEndMoney'
      |and o.create_time >= t.exec_start_time and o.create_time <= t.exec_end_time
      |group by r.node_id, r.user_id, o.order_code
    """.stripMargin

  /**
   * Growth nodes count every order of the reached user in the window, whatever the analysis code
   * or order_source.
   */
  val growthOrderSql =
    """
      |select r.node_id, r.user_id, o.order_code, collect_set(o.order_amount)[0] as order_amount, collect_set(o.is_pay_order)[0] as is_pay_order, collect_set(o.order_payment_status)[0] as order_payment_status, collect_set(o.is_new_user_order)[0] as is_new_user_order, collect_set(o.product_item_num)[0] as product_item_num, collect_set(o.province_name)[0] as province_name, collect_set(o.city_name)[0] as city_name, collect_set(o.area_name)[0] as area_name, collect_set(o.company_id)[0] as company_id
      |from dwd.dwd_user_crm_task_analysis_node t
      |join ods.ods_mongo_mkt_node_user_record r on t.env = '#env#' and r.env = '#env#' and t.node_id = r.node_id
      |join dwd.dwd_trade_order_inc o on t.env = '#env#' and o.env = '#env#' and o.dt = '#dt#' and r.user_id = o.user_id
      |where t.env = '#env#' and t.analysis_temp = 'growth'
      |and o.create_time >= t.exec_start_time and o.create_time <= t.exec_end_time
      |group by r.node_id, r.user_id, o.order_code
    """.stripMargin

  def prepareAnalysisUserOrderData(spark: SparkSession, dataSetRequest: DataSetRequest): Unit = {
    val tableName = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_USER_CRM_TASK_ANALYSIS_USER_ORDER
    // One pass per day stepped by one day through DateUtil.dateRange from startDate to endDate;
    // each day's result is written separately under its own dt.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(day => {
        val dt = DateUtil.getDateDayString(day)
        val promotionOrderRdd = spark.sql(promotionOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
        val couponOrderRdd = spark.sql(couponOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
        val integralOrderRdd = spark.sql(integralOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
        val otherOrderRdd = spark.sql(otherOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
        val growthOrderRdd = spark.sql(growthOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
        // RDD union keeps duplicates, yet each node row meets at most one query: promotion,
        // coupon, integral and other split rows by analysis_node_code under common or payEndMoney,
        // and growth needs analysis_temp 'growth'.
        val rdd = promotionOrderRdd.union(couponOrderRdd).union(integralOrderRdd).union(otherOrderRdd).union(growthOrderRdd)

        // Positional: it must list the same columns in the same order and types as the select
        // lists of the five queries.
        val schema = StructType(List(
          StructField("node_id", LongType, true),
          StructField("user_id", LongType, true),
          StructField("order_code", StringType, true),
          StructField("order_amount", new DecimalType(18,2), true),
          StructField("is_pay_order", IntegerType, true),
          StructField("order_payment_status", IntegerType, true),
          StructField("is_new_user_order", IntegerType, true),
          StructField("product_item_num", LongType, true),
          StructField("province_name", StringType, true),
          StructField("city_name", StringType, true),
          StructField("area_name", StringType, true),
          StructField("company_id", LongType, true)
        ))

        val resultDf = spark.createDataFrame(rdd, schema)
        SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDf, dataSetRequest.env, dt, spark)
    })
  }

  /**
   * Add-cart rows tagged data_type 1, kept only for user and product pairs with a behavior event
   * of type 4 on day #dt#; the group by returns each company, user and mp_id once even when
   * several events match.
   */
  val addCartSql =
    """
      |select t.user_id, t.mp_id, 1 as data_type, t.company_id
      |from ods.ods_bi_user_add_cart_mp t
      |join dwd.dwd_user_behavior_inc t1 on t1.env = '#env#' and t1.dt = '#dt#' and t1.event_name = 4 and t.user_id = t1.user_id and t.mp_id = t1.mp_id
      |where t.env = '#env#'
      |group by t.company_id, t.user_id, t.mp_id
    """.stripMargin

  /**
   * Favorites of entity_type 1, with entity_id renamed to mp_id and tagged data_type 2, kept only
   * when a type-3 behavior event for the same user and product exists that day.
   */
  val favoriteSql =
    """
      |select t.user_id, t.entity_id as mp_id, 2 as data_type, t.company_id
      |from ods.ods_ouser_u_favorite t
      |join dwd.dwd_user_behavior_inc t1 on t1.env = '#env#' and t1.dt = '#dt#' and t.env = '#env#' and t.entity_type = 1 and t1.event_name = 3 and t.user_id = t1.user_id and t.entity_id = t1.mp_id
      |where t.env = '#env#' and t.entity_type = 1
      |group by t.company_id, t.user_id, t.entity_id
    """.stripMargin

  def prepareUserAddCardOrFavoriteData(spark: SparkSession, dataSetRequest: DataSetRequest): Unit = {
    val tableName = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_USER_ADDCART_FAVORITE_MP
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val rdd1 = spark.sql(addCartSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
      val rdd2 = spark.sql(favoriteSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
      // A product both added to cart and favorited yields two rows that differ only in data_type.
      val rdd = rdd1.union(rdd2)

      // Positional: it must follow the select order user_id, mp_id, data_type, company_id of both
      // queries.
      val schema = StructType(List(
        StructField("user_id", LongType, true),
        StructField("mp_id", LongType, true),
        StructField("data_type", IntegerType, true),
        StructField("company_id", LongType, true)
      ))

      val resultDf = spark.createDataFrame(rdd, schema)
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDf, dataSetRequest.env, dt, spark)
    })
  }

}
