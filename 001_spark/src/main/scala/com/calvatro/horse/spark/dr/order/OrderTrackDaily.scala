/*
 * Builds a daily per-store summary of order fulfilment times and counts and writes it to an ADS
 * table, once for each day from the request's start date to its end date. For each day it reads
 * order status events, folds them per company and order into one row of status timestamps, and
 * inner-joins that row with the payment confirmation data. From the joined row it derives minute
 * gaps and overtime flags, using thresholds read once from a per-company config table. The
 * per-order rows are then summed per company and store and full-joined with order counts taken
 * straight from the trade order tables. The result is written to the day's partition.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SparkSessionBuilder, SQLUtil, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.apache.spark.sql.types.{IntegerType, StringType, StructField, StructType, LongType => LT}
import org.joda.time.{DateTime, Period}

/**
 * Runs as a driver program: main turns the command-line arguments into a DataSetRequest and passes
 * it to calcAndSave.
 */
object OrderTrackDaily extends DataSetCalcTrait[Object] {

  /**
   * Fully qualified target name, built as database plus "." plus table.
   */
  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_ORDER_TRACK_DAILY

  //取时间阈值配置
  val timeConfigSql =
    """select company_id, key_, value_ from ods.ods_oms_so_baseinfo_item_config
      |where env='#env#'""".stripMargin

  //订单流转信息
  val trackSql =
    """select a.company_id, a.order_code, a.do_status, a.create_time,dt
      |from ods.ods_oms_do_inc a
      |where a.env='#env#' and (a.dt='#dt#' or date_add(if(a.dt is null,'1970-01-01',a.dt),1)='#dt#')""".stripMargin

  //订单付款确认时间
  val orderPaymentTimeSql =
    """select
      |a.company_id,
      |a.order_code,
      |a.merchant_id,
      |collect_set(a.merchant_name)[0] as merchant_name,
      |a.store_id,
      |collect_set(a.store_name)[0] as store_name,
      |max(a.order_payment_confirm_date) as order_payment_confirm_date
      |from dwd.dwd_trade_order_inc a
      |where a.env='#env#' and a.dt<='#dt#' and date_add(if(a.dt is null,'1970-01-01',a.dt),1)>='#dt#'
      |group by a.company_id, a.merchant_id, a.store_id, a.order_code
      |""".stripMargin

  //计算订单量、销售订单量、取消订单量、店铺取消订单量
  val orderDataSql =
    """select
      |a.company_id,
      |a.merchant_id,
      |collect_set(a.merchant_name)[0] as merchant_name,
      |a.store_id,
      |collect_set(a.store_name)[0] as store_name,
      |sum(a.is_create_order) as order_num,
      |sum(a.is_pay_order) as sale_order_num,
      |sum(if(a.is_pay_order==1,if(a.order_cance_operate_type==2,1,0),0)) as return_num,
      |count(distinct if(a.is_pay_order==1,b.order_code,null)) as shop_cancel_order_num
      |from dwd.dwd_trade_order_inc a
      |left join dwd.dwd_trade_order_return_inc b on b.env='#env#' and b.dt='#dt#' and a.order_code=b.order_code and a.company_id=b.company_id and a.merchant_id=b.merchant_id
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id, a.merchant_id, a.store_id
      |""".stripMargin

  /**
   * Days are processed one after another on the driver. An exception on one day ends the foreach,
   * so the days after it are not written.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // The config rows are collected to the driver once, before the day loop. The array is then
    // captured in the map closure below, so every order row scans it on the executors without a
    // join.
    val timeConfigCollect = spark.sql(timeConfigSql.replaceAll("#env#", dataSetRequest.env)).collect()

    // Both dates go through DateTime.parse, so they must be strings Joda can parse. Each step of
    // one day yields one dt string used in every query.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setEndDate(dt)
      newDataSetRequest.setStartDate(dt)

      // For day D this reads events from partition D and partition D-1, because date_add(dt,1)=D
      // picks the previous day. A null dt is treated as 1970-01-01 for that test.
      val trackDF = spark.sql(trackSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))

      // Each event row becomes a pair keyed by company_id + "_" + order_code. Only the field that
      // matches the row's do_status is set, and every other field stays null or 0.
      val trackRdd = trackDF.rdd.map(row => {
        val companyId = row.getAs[Long]("company_id")
        val orderCode = row.getAs[String]("order_code")
        val key = companyId + "_" + orderCode
        var orderDate: String = null
        var isPackGoodsSuspend = 0
        var packGoodsDate: String = null
        var inDeliveryDate: String = null
        var completeDeliveryDate: String = null
        val doStatus = row.getAs[Int]("do_status")
        val createTime = row.getAs[String]("create_time")
        val dataDt = row.getAs[String]("dt")

        if (doStatus == 1) orderDate = createTime
        // A status 3 event counts as a suspend only when it comes from partition D itself. The
        // same event from D-1 leaves the flag at 0.
        if (doStatus == 3 && dataDt == dt) isPackGoodsSuspend = 1
        if (doStatus == 5) packGoodsDate = createTime
        if (doStatus == 13) inDeliveryDate = createTime
        if (doStatus == 35) completeDeliveryDate = createTime

        // fields in the order of trackSchema below (a Row made here has no schema, so it is read by position)
        (key, Row(companyId, orderCode, orderDate, isPackGoodsSuspend, packGoodsDate, inDeliveryDate, completeDeliveryDate))
      }).reduceByKey((a, b) => {
        // The merge keeps the first non-null value for each timestamp field. If an order has two
        // events with the same status, the reduce order decides which timestamp survives.
        val companyId = a.getAs[Long](0)
        val orderCode = a.getAs[String](1)
        var orderDate = a.getAs[String](2)
        var isPackGoodsSuspend = a.getAs[Int](3)
        var packGoodsDate = a.getAs[String](4)
        var inDeliveryDate = a.getAs[String](5)
        var completeDeliveryDate = a.getAs[String](6)
        if (orderDate == null) orderDate = b.getAs[String](2)
        // The suspend flag acts as a logical OR: it becomes 1 if any event of the order set it.
        if (isPackGoodsSuspend == 0) isPackGoodsSuspend = b.getAs[Int](3)
        if (packGoodsDate == null) packGoodsDate = b.getAs[String](4)
        if (inDeliveryDate == null) inDeliveryDate = b.getAs[String](5)
        if (completeDeliveryDate == null) completeDeliveryDate = b.getAs[String](6)

        // The row is rebuilt in the same positional order, so the next merge and trackSchema read
        // the fields the same way.
        Row(companyId, orderCode, orderDate, isPackGoodsSuspend, packGoodsDate, inDeliveryDate, completeDeliveryDate)
      }).map(row => row._2)

      // The declared types must match the Scala values placed in the Row: company_id is a Long and
      // the suspend flag is an Int.
      val trackSchema = StructType(Array(
        StructField("company_id", LT, true),
        StructField("order_code", StringType, true),
        StructField("order_date", StringType, true),
        StructField("is_pack_goods_suspend", IntegerType, true),
        StructField("pack_goods_date", StringType, true),
        StructField("in_delivery_date", StringType, true),
        StructField("complete_delivery_date", StringType, true)
      ))

      //原rdd转dataframe后join付款确认时间dataframe
      val orderTrackDF = spark.createDataFrame(trackRdd, trackSchema).join(spark.sql(orderPaymentTimeSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)),
        Seq("company_id", "order_code"), "inner")

      // Each tracked order that has a payment row turns into one output row. Orders with no match
      // in orderPaymentTimeSql were already dropped by the inner join.
      val orderTrackRdd = orderTrackDF.rdd.map(line => {
        val companyId = line.getAs[Long]("company_id")
        val orderCode = line.getAs[String]("order_code")
        val orderDate = line.getAs[String]("order_date")
        val isPackGoodsSuspend = line.getAs[Int]("is_pack_goods_suspend")
        val packGoodsDate = line.getAs[String]("pack_goods_date")
        val inDeliveryDate = line.getAs[String]("in_delivery_date")
        val completeDeliveryDate = line.getAs[String]("complete_delivery_date")
        // merchant_id and store_id are passed through as they come from the payment query and are
        // not converted here.
        val merchantId = line.getAs[Any]("merchant_id")
        val merchantName = line.getAs[String]("merchant_name")
        val storeId = line.getAs[Any]("store_id")
        val storeName = line.getAs[String]("store_name")
        val orderPaymentConfirmDate = line.getAs[String]("order_payment_confirm_date")
        var acceptTime: Option[String] = None
        var pikingTime: Option[String] = None
        var distributionTime: Option[String] = None

        // thresholds configured for this company
        for(i <- 0 to timeConfigCollect.length-1){
          // A config row applies when its company_id equals this order's company. If a key appears
          // twice for one company, the later row wins. Values stay strings until toLong, which
          // throws on a non-numeric value.
          if(companyId == timeConfigCollect(i)(0)){
            if(timeConfigCollect(i)(1) == "ACCEPT_TIME") acceptTime=Some(timeConfigCollect(i).getAs[String](2))
            if(timeConfigCollect(i)(1) == "PICKING_TIME") pikingTime=Some(timeConfigCollect(i).getAs[String](2))
            if(timeConfigCollect(i)(1) == "DISTRIBUTION_TIME") distributionTime=Some(timeConfigCollect(i).getAs[String](2))
          }
        }
        // The minute gap uses the order creation time only when it sorts at or after dt as a
        // string. For example, "D 10:00:00" >= "D" holds, but a creation time from D-1 does not,
        // so null is passed instead.
        val orderTime = DateUtil.getDateGap(if (orderDate != null && orderDate >= dt) DateUtil.getDateTime(orderDate) else null, DateUtil.getDateTime(orderPaymentConfirmDate), DateUtil.minute)
        // The order counts as overtime only when both the gap and ACCEPT_TIME exist and the gap is
        // strictly greater than the threshold. Otherwise the flag is 0.
        val isOvertimeOrder = if (orderTime != None && acceptTime != None && orderTime.get > acceptTime.get.toLong) 1 else 0
        // The pack gap is measured between the pack time and the order creation time. The pack
        // time is used only if it falls on or after dt, and the creation time only if it is not
        // null.
        val packGoodsTime = DateUtil.getDateGap(if (packGoodsDate != null && packGoodsDate >= dt) DateUtil.getDateTime(packGoodsDate) else null, if (orderDate == null) null else DateUtil.getDateTime(orderDate), DateUtil.minute)
        val isPackGoodsOrder = if (packGoodsDate != null && packGoodsDate >= dt) 1 else 0
        val isOvertimePackGoodsOrder = if (packGoodsTime != None && pikingTime != None && packGoodsTime.get > pikingTime.get.toLong) 1 else 0
        // An order counts as delivered only when both the in-delivery and completion times exist
        // and the completion is on or after dt.
        val isDeliveryOrder = if (inDeliveryDate != null && completeDeliveryDate != null && completeDeliveryDate >= dt) 1 else 0
        val deliveryTime = DateUtil.getDateGap(if (completeDeliveryDate != null && completeDeliveryDate >= dt) DateUtil.getDateTime(completeDeliveryDate) else null, if (inDeliveryDate == null) null else DateUtil.getDateTime(inDeliveryDate), DateUtil.minute)
        val isOvertimeDeliveryOrder = if (deliveryTime != None && distributionTime != None && deliveryTime.get > distributionTime.get.toLong) 1 else 0

        // Option gaps are unwrapped to null so the nullable long columns get SQL NULL. Positions
        // must match the schema defined next.
        Row(companyId, orderCode, merchantId, merchantName, storeId, storeName, isOvertimeOrder, if (orderTime == None) null else orderTime.get,
          if (packGoodsTime == None) null else packGoodsTime.get, isPackGoodsOrder, isOvertimePackGoodsOrder, isPackGoodsSuspend,
          if (deliveryTime == None) null else deliveryTime.get, isDeliveryOrder, isOvertimeDeliveryOrder)
      })

      val schema = StructType(Array(
        StructField("company_id", LT, true),
        StructField("order_code", StringType, true),
        StructField("merchant_id", LT, true),
        StructField("merchant_name", StringType, true),
        StructField("store_id", LT, true),
        StructField("store_name", StringType, true),
        StructField("is_overtime_order", IntegerType, true),
        StructField("order_time", LT, true),
        StructField("pack_goods_time", LT, true),
        StructField("is_pack_goods_order", IntegerType, true),
        StructField("is_overtime_pack_goods_order", IntegerType, true),
        StructField("is_pack_goods_suspend_order", IntegerType, true),
        StructField("delivery_time", LT, true),
        StructField("is_delivery_order", IntegerType, true),
        StructField("is_overtime_delivery_order", IntegerType, true)
      ))

      val orderTrackDataFrame = spark.createDataFrame(orderTrackRdd, schema)
      // The millisecond suffix keeps each day's view name apart from earlier days' views in the
      // same session.
      val orderTrackTempview = "order_track_temp_" + System.currentTimeMillis()
      orderTrackDataFrame.createOrReplaceTempView(orderTrackTempview)

      val orderDataTempview = "order_data_temp_" + System.currentTimeMillis()
      // createTempView fails if the name already exists, unlike the createOrReplaceTempView used
      // for the track view.
      spark.sql(orderDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createTempView(orderDataTempview)

      // Side a sums the per-order track rows per company and store. Merchant and name come from
      // collect_set(...)[0], which is whichever element the set yields first. The full join keeps
      // stores found on only one side, and that side's measures come out null.
      val resultSql =
        s"""
            |select
            |coalesce(a.company_id,b.company_id) as company_id,
            |coalesce(a.merchant_id,b.merchant_id) as merchant_id,
            |coalesce(a.merchant_name,b.merchant_name) as merchant_name,
            |coalesce(a.store_id,b.store_id) as store_id,
            |coalesce(a.store_name,b.store_name) as store_name,
            |b.order_num,b.sale_order_num,a.overtime_order_num,a.total_order_time,b.shop_cancel_order_num,a.pack_goods_time,
            |a.pack_goods_order_num,a.overtime_pack_goods_order_num,a.pack_goods_suspend_order_num,a.delivery_time,a.delivery_order_num,
            |a.overtime_delivery_order_num,b.return_num,'${dt}' as data_dt
            |from
            |(
            | select company_id,
            | collect_set(merchant_id)[0] as merchant_id,
            | collect_set(merchant_name)[0] as merchant_name,
            | collect_set(store_id)[0] as store_id,
            | collect_set(store_name)[0] as store_name,
            | sum(is_overtime_order) as overtime_order_num, sum(order_time) as total_order_time,
            | sum(pack_goods_time) as pack_goods_time, sum(is_pack_goods_order) as pack_goods_order_num,
            | sum(is_overtime_pack_goods_order) as overtime_pack_goods_order_num, sum(is_pack_goods_suspend_order) as pack_goods_suspend_order_num,
            | sum(delivery_time) as delivery_time, sum(is_delivery_order) as delivery_order_num, sum(is_overtime_delivery_order) as overtime_delivery_order_num
            | from $orderTrackTempview
            | group by company_id,store_id
            |) a full join $orderDataTempview b
            |on a.company_id=b.company_id and a.store_id=b.store_id
          """.stripMargin

      // Hands the result query, the env and the day to SQLUtil. This happens once per loop
      // iteration, so each day is written separately.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * EnvUtil.convert builds the request, including env and the start and end dates, from the raw
   * arguments.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
