/*
 * Builds a daily report of order returns for each day in a requested date range. For each day it
 * fills the env and dt placeholders in one Spark SQL query and maps each resulting row to an
 * OrderModel. It then rolls those rows up eight ways: company alone, plus every combination of
 * merchant, store and channel. mergeOrderModel sums the metrics within each group. The eight
 * results are unioned, zeros and nulls become '0', the day is appended, and the frame is written
 * to the target table for that env and dt.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.{CombineUtil, DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.OrderModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.joda.time.{DateTime, Period}

// 退单
object BIOrderReturnDaily extends DataSetCalcTrait[Product] {

  /**
   * Target table written once per processed day by SQLUtil.doInsertNewDirectoryDFAtomic.
   */
  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_ORDER_RETURN_DAILY

  /**
   * Query template: #env# and #dt# are replaced by plain string substitution before running.
   * Metrics are filtered by comparing create_time or completion_time to the dt string. The item
   * subquery is pre-grouped by return_id and company_id, so the left join matches at most one row
   * per return and cannot inflate the sums. collect_set(...)[0] keeps one name per group when
   * several appear. Sums yield null when no row passes their condition.
   */
  val data_sql =
    """
      |select
      |or.company_id,
      |or.merchant_id,collect_set(or.merchant_name)[0] as merchant_name,
      |or.store_id,collect_set(or.store_name)[0] as store_name,
      |or.channel_code,collect_set(or.channel_name)[0] as channel_name,
      |count(distinct if(or.create_time='#dt#', or.order_code, null)) as return_order_num,
      |sum(if(or.create_time='#dt#', or.apply_return_amount, null)) as return_order_amount,
      |
      |count(distinct if(or.completion_time='#dt#' and or.return_status == 4099, or.order_code, null)) as return_complete_order_num,
      |sum(if(or.completion_time='#dt#' and or.return_status == 4099, or.actual_return_amount, null)) as return_complete_order_amount,
      |sum(if(or.completion_time='#dt#' and or.return_status == 4099,ori.return_product_item_num,null)) as return_mp_num,
      |count(if(or.create_time='#dt#' and or.return_status == 9000, or.order_code, null)) as return_cancel_order_num,
      |count(if(or.create_time='#dt#' and or.return_status == 4000, or.order_code, null)) as return_wait_audit_order_num
      |
      |from dwd.dwd_trade_order_return_inc or
      |left join (
      |select return_id, company_id, sum(return_product_item_num) as return_product_item_num
      |from dwd.dwd_trade_order_return_item_inc
      |where env='#env#' and dt='#dt#'
      |group by return_id, company_id
      |) ori on or.id = ori.return_id and or.company_id = ori.company_id
      |where or.env='#env#' and or.dt='#dt#'
      |group by or.company_id,or.merchant_id,or.store_id,or.channel_code
      |""".stripMargin

  /**
   * Processes each day independently, so a failure on one day leaves earlier days already written.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Iterates the days DateUtil.dateRange yields between startDate and endDate in one-day steps;
    // both dates are parsed by Joda DateTime.parse.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt: String = DateUtil.getDateDayString(day)
      // replaceAll treats the pattern as a regex; the placeholders contain no regex
      // metacharacters.
      val replaced_sql = data_sql
        .replaceAll("#env#", dataSetRequest.env)
        .replaceAll("#dt#", dt)

      // spark sql load data
      val detailRDD = spark.sql(replaced_sql).rdd.map(data => {
        val companyId = data.getAs[Long]("company_id")
        val merchantId = data.getAs[Long]("merchant_id")
        val merchantName = data.getAs[String]("merchant_name")
        val storeId = data.getAs[Long]("store_id")
        val storeName = data.getAs[String]("store_name")
        val channelCode = data.getAs[String]("channel_code")
        val channelName = data.getAs[String]("channel_name")

        val returnOrderNum = data.getAs[Long]("return_order_num")
        // The amount columns come from sum(...) and may be null; mergeOrderModel skips null values
        // when adding.
        val returnOrderAmount = data.getAs[java.math.BigDecimal]("return_order_amount")
        val returnCompleteOrderNum = data.getAs[Long]("return_complete_order_num")
        val returnCompleteOrderAmount = data.getAs[java.math.BigDecimal]("return_complete_order_amount")
        val returnMpNum = data.getAs[Long]("return_mp_num")
        val returnCancelOrderNum = data.getAs[Long]("return_cancel_order_num")
        val returnWaitAuditOrderNum = data.getAs[Long]("return_wait_audit_order_num")

        // The constructor carries the full dimension set of merchant, store and channel; each
        // rollup below overwrites the dimensions it drops.
        val orderModel = new OrderModel(companyId,merchantId,merchantName,storeId,storeName,channelCode,channelName)

        orderModel.setReturnOrderNum(returnOrderNum)
        orderModel.setReturnOrderAmount(returnOrderAmount)
        orderModel.setReturnCompleteOrderNum(returnCompleteOrderNum)
        orderModel.setReturnCompleteOrderAmount(returnCompleteOrderAmount)
        orderModel.setReturnMpNum(returnMpNum)
        orderModel.setReturnCancelOrderNum(returnCancelOrderNum)
        orderModel.setReturnWaitAuditOrderNum(returnWaitAuditOrderNum)

        orderModel
      })

      // 按公司维度统计
      val rdd1: RDD[OrderModel] = detailRDD.map(orderModel => {
        // Company-level rollup. -1L and "-1" mark a dimension that is aggregated away, and its
        // name is nulled so grouped rows agree. The eight blocks below cover all 2×2×2
        // keep-or-drop choices of merchant, store and channel.
        val key = CombineUtil.genKey(orderModel.getCompanyId,-1L,-1L,"-1")
        orderModel.setMerchantId(-1L)
        orderModel.setMerchantName(null)
        orderModel.setStoreId(-1L)
        orderModel.setStoreName(null)
        orderModel.setChannelCode("-1")
        orderModel.setChannelName(null)
        (key, orderModel)
      }).groupByKey().map(line => mergeOrderModel(line))

      // 按公司+店铺维度统计
      val rdd2: RDD[OrderModel]= detailRDD.map(orderModel => {
        // Keeps store; store name is left as read, so the name from the first row of each group
        // survives the merge.
        val key = CombineUtil.genKey(orderModel.getCompanyId,-1L,orderModel.getStoreId,"-1")
        orderModel.setMerchantId(-1L)
        orderModel.setMerchantName(null)
        orderModel.setStoreId(orderModel.getStoreId)
        orderModel.setChannelCode("-1")
        orderModel.setChannelName(null)
        (key, orderModel)
      }).groupByKey().map(line => mergeOrderModel(line))

      // 按公司+商家维度统计
      val rdd3: RDD[OrderModel] = detailRDD.map(orderModel => {
        // Keeps merchant and its name, drops store and channel.
        val key = CombineUtil.genKey(orderModel.getCompanyId,orderModel.getMerchantId,-1L,"-1")
        orderModel.setMerchantId(orderModel.getMerchantId)
        orderModel.setStoreId(-1L)
        orderModel.setStoreName(null)
        orderModel.setChannelCode("-1")
        orderModel.setChannelName(null)
        (key, orderModel)
      }).groupByKey().map(line => mergeOrderModel(line))

      // 按公司+商家+店铺维度统计
      val rdd4: RDD[OrderModel] = detailRDD.map(orderModel => {
        // Keeps merchant and store with their names, drops only channel.
        val key = CombineUtil.genKey(orderModel.getCompanyId,orderModel.getMerchantId,orderModel.getStoreId,"-1")
        orderModel.setMerchantId(orderModel.getMerchantId)
        orderModel.setStoreId(orderModel.getStoreId)
        orderModel.setChannelCode("-1")
        orderModel.setChannelName(null)
        (key, orderModel)
      }).groupByKey().map(line => mergeOrderModel(line))

      // 按公司+平台维度统计
      val rdd5: RDD[OrderModel] = detailRDD.map(orderModel => {
        // Keeps only channel and its name under the company.
        val key = CombineUtil.genKey(orderModel.getCompanyId,-1L,-1L,orderModel.getChannelCode)
        orderModel.setMerchantId(-1L)
        orderModel.setMerchantName(null)
        orderModel.setStoreId(-1L)
        orderModel.setStoreName(null)
        orderModel.setChannelCode(orderModel.getChannelCode)
        (key, orderModel)
      }).groupByKey().map(line => mergeOrderModel(line))

      // 按公司+店铺+平台维度统计
      val rdd6: RDD[OrderModel] = detailRDD.map(orderModel => {
        // Keeps store and channel, drops merchant.
        val key = CombineUtil.genKey(orderModel.getCompanyId,-1L,orderModel.getStoreId,orderModel.getChannelCode)
        orderModel.setMerchantId(-1L)
        orderModel.setMerchantName(null)
        orderModel.setStoreId(orderModel.getStoreId)
        orderModel.setChannelCode(orderModel.getChannelCode)
        (key, orderModel)
      }).groupByKey().map(line => mergeOrderModel(line))

      // 按公司+商家+平台维度统计
      val rdd7: RDD[OrderModel] = detailRDD.map(orderModel => {
        // Keeps merchant and channel, drops store.
        val key = CombineUtil.genKey(orderModel.getCompanyId,orderModel.getMerchantId,-1L,orderModel.getChannelCode)
        orderModel.setMerchantId(orderModel.getMerchantId)
        orderModel.setStoreId(-1L)
        orderModel.setStoreName(null)
        orderModel.setChannelCode(orderModel.getChannelCode)
        (key, orderModel)
      }).groupByKey().map(line => mergeOrderModel(line))

      //按公司+商家+店铺+平台维度统计
      val rdd8: RDD[OrderModel] = detailRDD.map(orderModel => {
        // Finest grain: all four dimensions kept, so each group normally holds one row unless the
        // same keys recur.
        val key = CombineUtil.genKey(orderModel.getCompanyId,orderModel.getMerchantId,orderModel.getStoreId,orderModel.getChannelCode)
        orderModel.setMerchantId(orderModel.getMerchantId)
        orderModel.setStoreId(orderModel.getStoreId)
        orderModel.setChannelCode(orderModel.getChannelCode)
        (key, orderModel)
      }).groupByKey().map(line => mergeOrderModel(line))

      // Each input row contributes to eight output groups, one per rollup level.
      val unionRDD = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6).union(rdd7).union(rdd8)

      // Column names come from OrderModel's bean getters, hence companyId, returnOrderNum and so
      // on in the select below.
      val resultDF: DataFrame = spark.sqlContext.createDataFrame(unionRDD,classOf[OrderModel])
      // Each metric turns 0 or null into the string '0'; for example, a null returnOrderAmount
      // becomes '0' and 12.50 stays 12.50. The last expression appends the day as a literal
      // column. The output column order is fixed by this list.
      val resultCovertDF = resultDF.selectExpr(
        "companyId",
        "merchantId",
        "merchantName",
        "storeId",
        "storeName",
        "channelCode",
        "channelName",
        "if(returnOrderNum=0 or returnOrderNum is null,'0',returnOrderNum)",
        "if(returnOrderAmount=0 or returnOrderAmount is null,'0',returnOrderAmount)",
        "if(returnCompleteOrderNum=0 or returnCompleteOrderNum is null,'0',returnCompleteOrderNum)",
        "if(returnCompleteOrderAmount=0 or returnCompleteOrderAmount is null,'0',returnCompleteOrderAmount)",
        "if(returnMpNum=0 or returnMpNum is null,'0',returnMpNum)",
        "if(returnCancelOrderNum=0 or returnCancelOrderNum is null,'0',returnCancelOrderNum)",
        "if(returnWaitAuditOrderNum=0 or returnWaitAuditOrderNum is null,'0',returnWaitAuditOrderNum)",
        s"'${dt}'")
      // Writes this day's frame for dataSetRequest.env and dt; the helper's name says the write is
      // atomic into a new directory.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultCovertDF, dataSetRequest.env, dt, spark)
    })
  }

  /**
   * Merges one group from groupByKey, which is never empty, so head always exists. The dimensions
   * and names of the first element are kept. Each metric is re-summed from zero over the whole
   * list, including head, then written back onto head, so head is not double-counted. Example: two
   * rows with returnOrderNum 3 and 2 and amounts 10.50 and null give 5 and 10.50.
   */
  def mergeOrderModel(line:Tuple2[String,Iterable[OrderModel]]): OrderModel = {
    val list = line._2.toList
    val head = line._2.head
    var returnOrderNum = 0L
    var returnOrderAmount = java.math.BigDecimal.ZERO
    var returnCompleteOrderNum = 0L
    var returnCompleteOrderAmount = java.math.BigDecimal.ZERO
    var returnMpNum = 0L
    var returnCancelOrderNum = 0L
    var returnWaitAuditOrderNum = 0L

    list.foreach(elem => {
      // Getters are compared to null, so boxed values are expected; null metrics add nothing.
      if (elem.getReturnOrderNum != null) {
        returnOrderNum += elem.getReturnOrderNum
      }
      if (elem.getReturnOrderAmount != null) {
        returnOrderAmount = returnOrderAmount.add(elem.getReturnOrderAmount)
      }
      if (elem.getReturnCompleteOrderNum != null) {
        returnCompleteOrderNum += elem.getReturnCompleteOrderNum
      }
      if (elem.getReturnCompleteOrderAmount != null) {
        returnCompleteOrderAmount = returnCompleteOrderAmount.add(elem.getReturnCompleteOrderAmount)
      }
      if (elem.getReturnMpNum != null) {
        returnMpNum += elem.getReturnMpNum
      }
      if (elem.getReturnCancelOrderNum != null) {
        returnCancelOrderNum += elem.getReturnCancelOrderNum
      }
      if (elem.getReturnWaitAuditOrderNum != null) {
        returnWaitAuditOrderNum += elem.getReturnWaitAuditOrderNum
      }
    })
    head.setReturnOrderNum(returnOrderNum)
    head.setReturnOrderAmount(returnOrderAmount)
    head.setReturnCompleteOrderNum(returnCompleteOrderNum)
    head.setReturnCompleteOrderAmount(returnCompleteOrderAmount)
    head.setReturnMpNum(returnMpNum)
    head.setReturnCancelOrderNum(returnCancelOrderNum)
    head.setReturnWaitAuditOrderNum(returnWaitAuditOrderNum)
    head
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    // EnvUtil.convert turns the command-line arguments into the request holding env, startDate and
    // endDate.
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
