/*
 * Builds per-node effect figures for CRM marketing tasks from Hive tables, filling the
 * placeholders #env#, #dt#, #calcDt# and #smsCost# with replaceAll before running each query. The
 * SMS and WeChat send counts go to HBase, keyed env_taskId_nodeId. The node-touch query is only
 * returned as a DataFrame. Sales figures come from four sources: promotion, coupon, integral and
 * growth nodes. Each source yields (rowKey, CrmTaskNodeAnalysis) pairs on the same key.
 * calcTaskNodeSaleData unions and sums these pairs per node, then writes them to an ADS table with
 * an atomic directory insert for the dt partition.
 */
package com.calvatro.horse.spark.crm.report

import com.google.common.base.Optional
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, SQLUtil, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.hbase.{CrmTaskNodeAnalysisHBaseStore, HBaseRDDStore, HBaseWriteRequest}
import com.calvatro.horse.spark.model.crm.CrmTaskNodeAnalysis
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

/**
 * Holds no mutable state; every query string is a val, and each call fills in the placeholders
 * again for its own env and dt.
 */
object CrmTaskNodeReportCalc {

  //AB效果
  //短信、微信消息，节点数据来自ouser_mkt_task_statistics表
  val smsWechatCalcSql =
    """
      |select
      |t.env, t.task_id, t.node_id, t.company_id,
      |sum(t.sms_count) as sms_send_num,
      |sum(t.sms_fail_count) as sms_fail_num,
      |sum(t.sms_success_count * #smsCost#) as sms_send_amount,
      |sum(t.wechat_count) as wechat_send_num,
      |sum(t.wechat_fail_count) as wechat_fail_num
      |from ods.ods_ouser_mkt_task_statistics t
      |join ods.ods_ouser_mkt_task t1 on t.env = '#env#' and t1.env = '#env#' and t.task_id = t1.id
      |where t.env = '#env#'
      |group by t.env, t.task_id, t.node_id, t.company_id
    """.stripMargin

  /**
   * Turns each aggregated row into an HBaseRecord and writes the whole RDD through HBaseRDDStore.
   * Nothing is returned to the caller beyond what write returns.
   */
  def calcSmsWechatNodeData(spark: SparkSession, dataSetRequest: DataSetRequest) = {
    val smsCostKey = dataSetRequest.getKey("sms_cost",dataSetRequest.env,-1L,-1L)
    val smsCost = dataSetRequest.properties.getProperty(smsCostKey,"0.1").toDouble

    // replaceAll substitutes every occurrence, so all three #env# placeholders in the join and
    // where clauses get the same env.
    val recordRdd = spark.sql(smsWechatCalcSql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#smsCost#",smsCost.toString)
    ).rdd

    val rdd = recordRdd.map(row => {
      val env = row.getAs[String]("env")
      val taskId = row.getAs[Long]("task_id")
      val nodeId = row.getAs[Long]("node_id")
      val companyId = row.getAs[Long]("company_id")
      val smsSendNum = row.getAs[Long]("sms_send_num")
      val smsFailNum = row.getAs[Long]("sms_fail_num")
      val smsSendAmount = row.getAs[Double]("sms_send_amount")
      val wechatSendNum = row.getAs[Long]("wechat_send_num")
      val wechatFailNum = row.getAs[Long]("wechat_fail_num")

      val nodeData = new CrmTaskNodeAnalysis(
        companyId,
        taskId,
        nodeId,
        smsSendNum,
        smsFailNum,
        smsSendAmount,
        wechatSendNum,
        wechatFailNum
      )
      // Uses the same key shape as the sales calculators, env_taskId_nodeId, so one node's
      // SMS/WeChat and sales data line up on one HBase row.
      val rowKey = dataSetRequest.env + "_" + taskId + "_" + nodeId
      new HBaseRecord(rowKey, nodeData)
    })

    // The session is set on the request after construction and before write, so the store can use
    // it.
    val hBaseWriteRequest = new HBaseWriteRequest(dataSetRequest.env,null,CrmTaskNodeAnalysisHBaseStore.tableName)
    hBaseWriteRequest.setSparkSession(spark)
    HBaseRDDStore.write(hBaseWriteRequest,rdd)
  }

  //流程效果
  val analysisSmsWechatCalcSql =
    """
      |select t.node_id,
      |sum(r.sms_count) as sms_send_num,
      |sum(r.sms_fail_count) as sms_fail_num,
      |sum(r.sms_success_count * #smsCost#) as sms_send_amount,
      |sum(r.wechat_count) as wechat_send_num,
      |sum(r.wechat_fail_count) as wechat_fail_num
      |from dwd.dwd_user_crm_task_analysis_node t
      |left join ods.ods_ouser_mkt_task_statistics r on t.env = '#env#' and r.env = '#env#' and r.node_id = t.touch_node_id
      |where t.env = '#env#'
      |group by t.node_id
    """.stripMargin

  /**
   * Unlike calcSmsWechatNodeData, this only builds and returns the DataFrame; the caller decides
   * where it goes.
   */
  def calcAnalysisNodeTouchData(spark: SparkSession, dataSetRequest: DataSetRequest):DataFrame = {
    val smsCostKey = dataSetRequest.getKey("sms_cost",dataSetRequest.env,-1L,-1L)
    val smsCost = dataSetRequest.properties.getProperty(smsCostKey,"0.1").toDouble
    spark.sql(analysisSmsWechatCalcSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#smsCost#",smsCost.toString))
  }

  /**
   * Collects promotion, coupon, integral and growth node data for day dt. It merges them per node
   * key and replaces the dt partition of the ADS node analysis table with the result.
   */
  def calcTaskNodeSaleData(spark: SparkSession, dataSetRequest: DataSetRequest,dt:String) = {
    val calcDayKey = dataSetRequest.getKey("crm_report_calc_day",dataSetRequest.env,-1L,-1L)
    //默认计算前5天
    val calcDay = dataSetRequest.properties.getProperty(calcDayKey,"5").toInt
    // calcDt is calcDay days before dt, five days by default. The source queries use it so that
    // tasks in status 4 count only if updated on or after that day.
    val calcDt = DateUtil.getDaysBefore(dt,calcDay)
    val promotionRdd = calcPromotionNodeData(spark,dataSetRequest,dt,calcDt)
    val couponRdd = calcCouponNodeData(spark,dataSetRequest,dt,calcDt)
    val integralRdd = calcIntegralNodeData(spark,dataSetRequest,dt,calcDt)
    val growthRdd = calcGrowthNodeData(spark,dataSetRequest,dt,calcDt)

    // All four sources key on env_taskId_nodeId, so groupByKey puts every partial record for one
    // node into a single group, whichever sources produced it.
    val rdd = promotionRdd.union(couponRdd).union(integralRdd).union(growthRdd)
      .groupByKey().map(row => {
      // Task, node and company ids come from the first record in the group. Every record in a
      // group was built from the same task and node, because those ids form the key.
      val head = row._2.head
      val list = row._2.toList
      var orderAmount:java.math.BigDecimal = java.math.BigDecimal.ZERO
      var orderNum = 0L
      var payOrderNum = 0L
      var payOrderAmount:java.math.BigDecimal = java.math.BigDecimal.ZERO
      var payOrderMpNum = 0L
      var orderMpNum = 0L
      var orderUserNum = 0L
      var newUserNum = 0L
      var oldUserNum = 0L
      var couponSendNum = 0L
      var couponUseNum = 0L
      var couponReceiveNum = 0L
      var levelUpNum = 0L
      // Each source fills only some fields; for example, growth sets only level_up_num. Every
      // getter is wrapped in Optional so that a null field adds zero instead of failing the sum.
      list.foreach(elem => {
        // Amounts are summed as BigDecimal built from the double values, matching the
        // DecimalType(18,2) columns of the schema below.
        orderAmount = orderAmount.add(new java.math.BigDecimal(Optional.fromNullable(elem.getOrder_amount).or(0.0)))
        orderNum = orderNum + Optional.fromNullable(elem.getOrder_num).or(0L)
        payOrderNum = payOrderNum + Optional.fromNullable(elem.getPay_order_num).or(0L)
        payOrderAmount = payOrderAmount.add(new java.math.BigDecimal(Optional.fromNullable(elem.getPay_order_amount).or(0.0)))
        payOrderMpNum = payOrderMpNum + Optional.fromNullable(elem.getPay_order_mp_num).or(0L)
        orderMpNum = orderMpNum + Optional.fromNullable(elem.getOrder_mp_num).or(0L)
        orderUserNum = orderUserNum + Optional.fromNullable(elem.getParticipate_user_num).or(0L)
        newUserNum = newUserNum + Optional.fromNullable(elem.getNew_user_num).or(0L)
        couponSendNum = couponSendNum + Optional.fromNullable(elem.getCoupon_send_num).or(0L)
        couponUseNum = couponUseNum + Optional.fromNullable(elem.getCoupon_use_num).or(0L)
        couponReceiveNum = couponReceiveNum + Optional.fromNullable(elem.getCoupon_receive_num).or(0L)
        levelUpNum = levelUpNum + Optional.fromNullable(elem.getLevel_up_num).or(0L)
      })
      // Derived rather than read: 10 participating users with 3 new gives 7 old users.
      oldUserNum = orderUserNum - newUserNum

      // Field order must match the schema StructFields one for one. This includes pay_order_amount
      // and pay_order_mp_num at the end, after data_dt.
      Row(
        head.getTaskId,
        head.getNodeId,
        orderAmount,
        orderNum,
        payOrderNum,
        orderMpNum,
        orderUserNum,
        newUserNum,
        oldUserNum,
        couponSendNum,
        couponUseNum,
        couponReceiveNum,
        levelUpNum,
        head.getCompanyId,
        dt,
        payOrderAmount,
        payOrderMpNum
      )
    })

    //create dataframe
    val schema = StructType(List(
      StructField("task_id",LongType,true),
      StructField("node_id",LongType,true),
      StructField("order_amount",DecimalType(18,2),true),
      StructField("order_num",LongType,true),
      StructField("pay_order_num",LongType,true),
      StructField("order_mp_num",LongType,true),
      StructField("participate_user_num",LongType,true),
      StructField("new_user_num",LongType,true),
      StructField("old_user_num",LongType,true),
      StructField("coupon_send_num",LongType,true),
      StructField("coupon_use_num",LongType,true),
      StructField("coupon_receive_num",LongType,true),
      StructField("level_up_num",LongType,true),
      StructField("company_id",LongType,true),
      StructField("data_dt",StringType,true),
      StructField("pay_order_amount",DecimalType(18,2),true),
      StructField("pay_order_mp_num",LongType,true)
    ))

    // createDataFrame checks each Row against the schema, so a change in the Row's field order or
    // types has to be made in both places.
    val resultDf = spark.createDataFrame(rdd,schema)
    val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_CRM_TASK_NODE_ANALYSIS}"
    // Writes the frame for env and partition dt through the atomic new-directory insert, replacing
    // what an earlier run for the same dt produced.
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName,resultDf,dataSetRequest.env,dt,spark)

  }

  /**
   * Links promotion order items to node records through the same user and promotion_id =
   * ref_value. It keeps only items created at or after the task's exec_start_time. Orders and
   * users are counted distinct, while amounts and item numbers are summed per item.
   */
  val promotionAffectSql =
    """
      |select
      |r.env, r.task_id, r.node_id, a.company_id,
      |SUM(if(b.is_create_order = 1, b.product_item_amount, null)) sales_amount,
      |sum(if(b.is_create_order = 1, b.product_item_num, null)) as sales_num,
      |count(distinct if(b.is_create_order = 1, b.order_code, null)) as sales_order_num,
      |count(distinct if(b.is_pay_order = 1, b.order_code, null)) as pay_order_num,
      |sum(if(b.is_pay_order = 1, b.product_item_amount, null)) as pay_order_amount,
      |sum(if(b.is_pay_order = 1, b.product_item_num, null)) as pay_order_mp_num,
      |count(distinct if(b.is_create_order = 1, b.user_id, null)) as order_user_num,
      |count(distinct if(b.is_create_order = 1 and b.is_new_user_order = 1, b.user_id, null)) as new_user_num
      |from ods.ods_oms_so_promotion_item_inc a
      |join dwd.dwd_trade_order_item_inc b on a.env = '#env#' and b.env='#env#' and b.dt='#dt#' and a.so_item_id = b.id
      |join dwd.dwd_user_mkt_node_user_record r on a.env = '#env#' and b.env = '#env#' and r.env = '#env#' and b.user_id = r.user_id and a.promotion_id = r.ref_value and r.node_code = 'promotion'
      |join ods.ods_ouser_mkt_task mt on mt.env = '#env#' and r.task_id = mt.id
      |where a.env = '#env#' and a.dt = '#dt#'
      |and b.create_time >= mt.exec_start_time
      |and (mt.status = 3 OR (mt.status = 4 and mt.update_time >= '#calcDt#'))
      |group by r.env, r.task_id, r.node_id, a.company_id
    """.stripMargin

  /**
   * Returns keyed pairs without writing them; calcTaskNodeSaleData unions and groups them with the
   * other sources.
   */
  def calcPromotionNodeData(spark: SparkSession, dataSetRequest: DataSetRequest,dt:String, calcDt:String):RDD[Tuple2[String, CrmTaskNodeAnalysis]] = {
    val nodeDataRdd = spark.sql(promotionAffectSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#",dt).replaceAll("#calcDt#",calcDt)).rdd
      .map(row => {
        val env = row.getAs[String]("env")
        val taskId = row.getAs[Long]("task_id")
        val nodeId = row.getAs[Long]("node_id")
        val companyId = row.getAs[Long]("company_id")
        // SUM over only null if() branches yields null, so the decimal is checked before
        // doubleValue and the amount stays 0 when no item matched.
        var salesAmount: Double = 0
        if(row.getAs[java.math.BigDecimal]("sales_amount") != null){
          salesAmount = row.getAs[java.math.BigDecimal]("sales_amount").doubleValue()
        }
        val salesNum = row.getAs[Long]("sales_num")
        val salesOrderNum = row.getAs[Long]("sales_order_num")
        val payOrderNum = row.getAs[Long]("pay_order_num")
        var payOrderAmount: Double = 0
        if(row.getAs[java.math.BigDecimal]("pay_order_amount") != null) {
          payOrderAmount = row.getAs[java.math.BigDecimal]("pay_order_amount").doubleValue()
        }
        val payOrderMpNum = row.getAs[Long]("pay_order_mp_num")
        //销售下单用户数
        val orderUserNum = row.getAs[Long]("order_user_num")
        val newUserNum = row.getAs[Long]("new_user_num")
        val rowKey = env + "_" + taskId + "_"+ nodeId
        // The constructor is positional: sales amount, order count, paid count, paid amount, paid
        // item count, item count, users and new users. It is not in SQL column order, so
        // reordering arguments silently moves values between fields.
        val promotionNodeData = new CrmTaskNodeAnalysis(
          companyId,
          taskId,
          nodeId,
          salesAmount,
          salesOrderNum,
          payOrderNum,
          payOrderAmount,
          payOrderMpNum,
          salesNum,
          orderUserNum,
          newUserNum
        )
        (rowKey, promotionNodeData)
      })
    nodeDataRdd
  }

  /**
   * Starts from coupon node records with non-zero status and left-joins coupon usage, orders and
   * coupon definitions. The clause b.order_code is null keeps nodes whose coupons have no order on
   * dt. Sent coupons count only if send_time falls on dt.
   */
  val couponAffectSql =
    """
      |select
      |r.env, r.task_id, r.node_id, r.company_id,
      |SUM(if(b.is_create_order = 1, b.product_item_amount, null)) sales_amount,
      |sum(if(b.is_create_order = 1, b.product_item_num, null)) as sales_num,
      |count(distinct if(b.is_create_order = 1, b.order_code, null)) as sales_order_num,
      |count(distinct if(b.is_pay_order = 1, b.order_code, null)) as pay_order_num,
      |sum(if(b.is_pay_order = 1, b.product_item_amount, null)) as pay_order_amount,
      |sum(if(b.is_pay_order = 1, b.product_item_num, null)) as pay_order_mp_num,
      |count(distinct if(b.is_create_order = 1, b.user_id, null)) as order_user_num,
      |count(distinct if(b.is_create_order = 1 and b.is_new_user_order = 1, b.user_id, null)) as new_user_num,
      |count(distinct if(to_date(r.send_time)='#dt#',r.ref_value, null)) as coupon_send_num,
      |count(distinct if(c.id is not null and c.status = 2, c.id, null)) as coupon_use_num,
      |count(distinct if(r.status = 1, a.coupon_id, null)) as coupon_receive_num
      |from dwd.dwd_user_mkt_node_user_record r
      |join ods.ods_ouser_mkt_task mt on mt.env = '#env#' and r.task_id = mt.id
      |left join ods.ods_oms_so_coupon_inc a on a.env = '#env#' and r.env = '#env#' and a.dt = '#dt#' and a.user_id = r.user_id and a.coupon_code = r.ref_value
      |left join dwd.dwd_trade_order_item_inc b on a.env = '#env#' and b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code
      |left join ods.ods_promotion_coupon c on a.env = '#env#' and c.env='#env#' and a.coupon_id = c.id
      |where r.env = '#env#' and r.status != 0 and r.node_code = 'coupon'
      |and (b.order_code is null or b.create_time >= mt.exec_start_time)
      |and (mt.status = 3 OR (mt.status = 4 and mt.update_time >= '#calcDt#'))
      |group by r.env, r.task_id, r.node_id, r.company_id
    """.stripMargin

  /**
   * Same mapping as the promotion calculator, plus three coupon counters passed after newUserNum.
   */
  def calcCouponNodeData(spark: SparkSession, dataSetRequest: DataSetRequest,dt:String, calcDt:String) = {
    val nodeDataRdd = spark.sql(couponAffectSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#",dt).replaceAll("#calcDt#",calcDt)).rdd
      .map(row => {
        val env = row.getAs[String]("env")
        val nodeId = row.getAs[Long]("node_id")
        val taskId = row.getAs[Long]("task_id")
        val companyId = row.getAs[Long]("company_id")
        var salesAmount: Double = 0
        if(row.getAs[java.math.BigDecimal]("sales_amount") != null){
          salesAmount = row.getAs[java.math.BigDecimal]("sales_amount").doubleValue()
        }
        val salesNum = row.getAs[Long]("sales_num")
        val salesOrderNum = row.getAs[Long]("sales_order_num")
        val payOrderNum = row.getAs[Long]("pay_order_num")
        var payOrderAmount: Double = 0
        if(row.getAs[java.math.BigDecimal]("pay_order_amount") != null) {
          payOrderAmount = row.getAs[java.math.BigDecimal]("pay_order_amount").doubleValue()
        }
        val payOrderMpNum = row.getAs[Long]("pay_order_mp_num")
        //销售下单用户数
        val orderUserNum = row.getAs[Long]("order_user_num")
        val newUserNum = row.getAs[Long]("new_user_num")
        val couponSendNum = row.getAs[Long]("coupon_send_num")
        val couponUseNum = row.getAs[Long]("coupon_use_num")
        val couponReceiveNum = row.getAs[Long]("coupon_receive_num")

        val rowKey = env + "_" + taskId + "_"+ nodeId
        // This overload takes the three coupon counts last. Their order must be send, use,
        // receive, as read from the row above.
        val couponNodeData = new CrmTaskNodeAnalysis(
          companyId,
          taskId,
          nodeId,
          salesAmount,
          salesOrderNum,
          payOrderNum,
          payOrderAmount,
          payOrderMpNum,
          salesNum,
          orderUserNum,
          newUserNum,
          couponSendNum,
          couponUseNum,
          couponReceiveNum
        )
        (rowKey, couponNodeData)
      })
    nodeDataRdd
  }

  /**
   * The inner query collapses each order to one row per node with collect_set(...)[0], because the
   * join with the share-amount table can repeat an order. The outer sums then count each order's
   * amount once. Only paid orders that used points are included.
   */
  val integralOrderDataSql =
    """
      |select a.env, a.task_id, a.node_id, a.company_id,
      |SUM(if(a.is_create_order = 1, a.order_amount, null)) sales_amount,
      |sum(if(a.is_create_order = 1, a.product_item_num, null)) as sales_num,
      |count(distinct if(a.is_create_order = 1, a.order_code, null)) as sales_order_num,
      |count(distinct if(a.is_pay_order = 1, a.order_code, null)) as pay_order_num,
      |sum(if(a.is_pay_order = 1, a.order_amount, null)) as pay_order_amount,
      |sum(if(a.is_pay_order = 1, a.product_item_num, null)) as pay_order_mp_num,
      |count(distinct if(a.is_create_order = 1, a.user_id, null)) as order_user_num,
      |count(distinct if(a.is_create_order = 1 and a.is_new_user_order = 1, a.user_id, null)) as new_user_num
      |from (
      | select r.env, r.task_id, r.node_id, r.company_id, o.order_code,
      | collect_set(o.order_amount)[0] as order_amount, collect_set(o.product_item_num)[0] as product_item_num, collect_set(o.is_create_order)[0] as is_create_order, collect_set(o.is_pay_order)[0] as is_pay_order, collect_set(o.user_id)[0] as user_id,
      | collect_set(o.is_new_user_order)[0] as is_new_user_order
      | from dwd.dwd_user_mkt_node_user_record r
      | join ods.ods_ouser_mkt_task mt on mt.env = '#env#' and r.task_id = mt.id
      |join dwd.dwd_trade_order_inc o on r.env = '#env#' and o.env = '#env#' and o.dt = '#dt#' and r.user_id = o.user_id
      |and o.is_pay_order = 1
      |join dwd.dwd_trade_order_share_amount_inc ssa on ssa.env = '#env#' and ssa.dt = '#dt#' and o.order_code = ssa.order_code and ssa.pm_used_points > 0
      |where r.env = '#env#' and r.node_code = 'integral'
      |and o.create_time >= mt.exec_start_time
      |and (mt.status = 3 OR (mt.status = 4 and mt.update_time >= '#calcDt#'))
      |group by r.env, r.task_id, r.node_id, r.company_id, o.order_code
      |) a
      |group by a.env, a.task_id, a.node_id, a.company_id
    """.stripMargin

  /**
   * Amounts here come from order-level order_amount, not item amounts. The mapping otherwise
   * matches the promotion calculator.
   */
  def calcIntegralNodeData(spark: SparkSession, dataSetRequest: DataSetRequest,dt:String, calcDt:String) = {
    val nodeDataRdd = spark.sql(integralOrderDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#",dt).replaceAll("#calcDt#",calcDt)).rdd
      .map(row => {
        val env = row.getAs[String]("env")
        val nodeId = row.getAs[Long]("node_id")
        val taskId = row.getAs[Long]("task_id")
        val companyId = row.getAs[Long]("company_id")
        var salesAmount: Double = 0
        if(row.getAs[java.math.BigDecimal]("sales_amount") != null){
          salesAmount = row.getAs[java.math.BigDecimal]("sales_amount").doubleValue()
        }
        val salesNum = row.getAs[Long]("sales_num")
        val salesOrderNum = row.getAs[Long]("sales_order_num")
        val payOrderNum = row.getAs[Long]("pay_order_num")
        var payOrderAmount: Double = 0
        if(row.getAs[java.math.BigDecimal]("pay_order_amount") != null) {
          payOrderAmount = row.getAs[java.math.BigDecimal]("pay_order_amount").doubleValue()
        }
        val payOrderMpNum = row.getAs[Long]("pay_order_mp_num")
        //销售下单用户数
        val orderUserNum = row.getAs[Long]("order_user_num")
        val newUserNum = row.getAs[Long]("new_user_num")
        val rowKey = env + "_" + taskId + "_"+ nodeId
        val integralNodeData = new CrmTaskNodeAnalysis(
          companyId,
          taskId,
          nodeId,
          salesAmount,
          salesOrderNum,
          payOrderNum,
          payOrderAmount,
          payOrderMpNum,
          salesNum,
          orderUserNum,
          newUserNum
        )
        (rowKey, integralNodeData)
      })
    nodeDataRdd
  }

  /**
   * Counts distinct users reached by a growth node on dt who also have a level change logged on
   * dt, created at or after the task's exec_start_time.
   */
  val growthDataSql =
    """
      |select r.env, r.task_id, r.node_id, r.company_id,
      |count(distinct r.user_id) as level_up_num
      |from dwd.dwd_user_mkt_node_user_record r
      |join ods.ods_ouser_mkt_task mt on mt.env = '#env#' and r.task_id = mt.id
      |join ods.ods_bi_user_level_change_log o on r.env = '#env#' and o.env = '#env#' and o.dt = '#dt#' and r.user_id = o.user_id
      |where r.env = '#env#' and r.node_code = 'growth' and to_date(r.send_time) = '#dt#'
      |and o.create_time >= mt.exec_start_time
      |and (mt.status = 3 OR (mt.status = 4 and mt.update_time >= '#calcDt#'))
      |group by r.env, r.task_id, r.node_id, r.company_id
    """.stripMargin

  /**
   * Growth rows carry only the level-up count; every other counter in them is left for the
   * null-as-zero handling during the merge.
   */
  def calcGrowthNodeData(spark: SparkSession, dataSetRequest: DataSetRequest,dt:String, calcDt:String) = {
    val nodeDataRdd = spark.sql(growthDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#",dt).replaceAll("#calcDt#",calcDt)).rdd
      .map(row => {
        val env = row.getAs[String]("env")
        val nodeId = row.getAs[Long]("node_id")
        val taskId = row.getAs[Long]("task_id")
        val companyId = row.getAs[Long]("company_id")
        var levelUpNum = row.getAs[Long]("level_up_num")

        val rowKey = env + "_" + taskId + "_"+ nodeId
        val growthNodeData = new CrmTaskNodeAnalysis(
          companyId,
          taskId,
          nodeId
        )
        // Set through the setter because the three-argument constructor takes only the ids.
        growthNodeData.setLevel_up_num(levelUpNum)
        (rowKey, growthNodeData)
      })
    nodeDataRdd
  }

  /**
   * Copies node-to-order links for the env and dt partition, stamping each row with dt as data_dt.
   */
  val analysisOrderSql =
    """
      |select node_id, order_code, company_id, '#dt#' as data_dt
      |from dwd.dwd_user_crm_task_analysis_user_order
      |where env = '#env#' and dt = '#dt#'
    """.stripMargin

  /**
   * Replaces the dt partition of the ADS node order table with the query result, using the atomic
   * SQL insert rather than a DataFrame.
   */
  def calcAnalysisOrder(spark: SparkSession, dataSetRequest: DataSetRequest,dt:String) = {
    val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_CRM_ANALYSIS_NODE_ORDER}"
    SQLUtil.doInsertNewDirectorySQLAtomic(
      tableName,
      analysisOrderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt),
      dataSetRequest.env, dt, spark
    )
  }

}
