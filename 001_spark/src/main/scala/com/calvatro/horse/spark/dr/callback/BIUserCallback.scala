/*
 * Builds per-user medication callback records from daily order data and stores them in two HBase
 * tables: guides, keyed by order day, and remind, keyed by predicted end of treatment. calcAndSave
 * loads the chronic disease names once and broadcasts them. For each day in the request range it
 * runs the order query, derives a treatment cycle and end date per order line, and writes both
 * tables. It then reads guides rows back and left-joins the day's records to them on member,
 * product and store. From that join it rewrites remind rows either as cancelled or with an end
 * date counted from the earlier purchase.
 */
package com.calvatro.horse.spark.dr.callback

import java.time.{LocalDate, LocalDateTime}
import java.time.format.DateTimeFormatter

import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.hbase.{HBaseRDDStore, HBaseReadRequest, HBaseWriteRequest}
import com.calvatro.horse.spark.model.UserCallBack
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.spark.SparkConf
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIUserCallback extends DataSetCalcTrait[Object]{

  /**
   * These are the HBase table names given to the read and write requests; guides rows are keyed by
   * processing day and remind rows by predicted medicine end date.
   */
  val user_callback_guides = "user_callback_guides";
  val user_callback_remind = "user_callback_remind";
  case class CallbackBean(user_id: Long, callback_date: String, product_id: Long, store_id: Long, order_time: String, company_id: Long)

  /**
   * dtf formats the stored purchase_time and parses it back in the update step; dtf1 parses raw
   * payment_time, which must carry exactly one fractional-second digit.
   */
  private val dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd")
  private val dtf1 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S")

  /**
   * The query returns the order lines for one env and one dt; replaceAll substitutes #env# and
   * #dt# as plain text. Because these are left joins, product spec, channel user, profile and
   * mobile columns can be null, which the filter in calcAndSave screens.
   */
  private val userCallbackSql =
    s"""
       |select
       |uc.user_id as member_id, lb.medical_desease, oi.sku_id as product_id,
       |oi.product_cname as product_name, ps.specification as spec,
       |o.payment_time as purchase_time, oi.product_item_num as purchase_num,
       |oi.product_item_amount as purchase_amount, oi.service_shop_id as store_id,
       |ps.total_dose, ps.small_dose, ps.interval_time as interval, cast(ps.day_frequency as int) as frequency, ps.consumption ,du.mobile,
       |o.channel_code,oi.unit
       |from
       |dwd.dwd_trade_order_inc o
       |left join dwd.dwd_trade_order_item_inc oi
       |on o.order_code = oi.order_code and o.env = oi.env and o.dt = oi.dt
       |left join ods.ods_product_merchant_product p
       |on p.data_type = 1 and oi.sku_id = p.code and oi.env = p.env
       |left join ods.ods_product_spu_specs ps
       |on ps.id = p.spu_id and ps.env = p.env
       |left join ods.ods_u_user_channel uc on uc.env = o.env and uc.third_user_no = o.third_user_id and uc.channel_id = o.channel_code
       |left join ads.ads_temp_user_profile_export lb on lb.user_id = uc.user_id
       |left join dim.dim_user du on du.id = uc.user_id and du.env = '#env#'
       |where o.dt = '#dt#' and o.env = '#env#'
       |""".stripMargin
  /**
   * The query returns the distinct range_name values of atlas entries for one env under fixed
   * model and attribute filters; these are the disease names searched for in each user's
   * medical_desease text.
   */
  private val chronicDiseaseSql =
    """
      |SELECT
      |a.range_name
      |from
      |ods.ods_atlas a
      |left JOIN ods.ods_atlas_attribute atr on a.id = atr.atlas_id and a.env = atr.env
      |left JOIN ods.ods_ddjk_d0316002 d on atr.field_value = d.`code` and a.env = d.env
      |where a.env = '#env#' and a.directory_entity_model_id = 70 and atr.field_name = 'FH_B09019' and atr.code_table_name = 'D0316002'
      |and atr.delete_status = 0
      |group by a.range_name
      |""".stripMargin

  /**
   * This is the row shape of both temp views; its field names become the column names used in
   * updateSql and later getAs calls, such as channelId and drug_cycle. medicine_end_time and
   * is_cancel are vars so the update step can change them in place.
   */
  case class UserCallbackBean(member_id: Long,member_label: String,var medicine_end_time: String,product_id: Long,product_name: String,spec: String,var is_cancel: Long,purchase_time: String,
                              purchase_amount: BigDecimal,purchase_num: Long,store_id: Long,mobile: String,drug_cycle: Long,channelId: String)

  // 1.回调维度去重：channel_id + store_id + 预计购药时间 + 药品id + 用户id
  // 2.下单用户和患病标签关联
  // 3.预测 疗程结束时间
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val sparkConf = new SparkConf()
    val spark = SparkSessionBuilder.build(sparkConf)
    val env = dataSetRequest.env

    // 患病类型list
    val disease = spark.sql(chronicDiseaseSql.replaceAll("#env#", env)).collect().toList.map(row => row.getAs[String](0))
    val medicalDisease = spark.sparkContext.broadcast(disease)

    // Each day runs the full sequence on its own: query, write guides and remind, read guides
    // back, then rewrite remind.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val df = spark.sql(userCallbackSql.replaceAll("#env#", env).replaceAll("#dt#", dt))

      // Rows missing the member or any dosage input are dropped before the cycle is computed.
      val result = df.rdd.filter(row => row.getAs("member_id") != null && row.getAs("total_dose") != null && row.getAs("consumption") != null && row.getAs("interval") != null && row.getAs("frequency") != null).map(row => {
        // total_dose arrives as a string and is converted with toLong.
        val totalDose = if (row.getAs("total_dose") != null) {
          if (row.getAs("total_dose") == null) {
            0L
          } else {
            row.getAs[String]("total_dose").toLong
          }
        } else {
          0L
        }
        val consumption = if (row.getAs("consumption") == null) {
          0
        } else {
          // 无法解析的consumption按0处理
          try {
            row.getAs[String]("consumption").toDouble
          } catch {
            case ex: Exception => {
              // The parse error is printed, and the resulting 0 later forces a drug cycle of 0.
              println(ex)
              0
            }
          }
        }

        val interval = row.getAs[Long]("interval"); //用药间隔
        val frequency = row.getAs[Int]("frequency"); //用药频次
        //获取购买药品数量
        val productItemAmount =  row.getAs[Long]("purchase_num");
        //疗程
        val drugCycle = if (totalDose != 0 && frequency != 0 && interval != 0 && consumption != 0) {
          //总剂量 除以 每次消费 在除以 每天使用频次 再乘以 用药间隔 最后乘以药品数量
          totalDose / consumption / frequency * interval  * productItemAmount
        } else {
          // Any zero input gives a cycle of 0, so the end date equals the purchase date.
          0
        }
        // drugCycle is a Double. For example, total 60, consumption 2, frequency 3, interval 1 and
        // two units gives 60/2=30, /3=10, *1=10, *2=20 days; toLong truncates any fraction.
        println((drugCycle.toLong,totalDose, frequency,interval,consumption,productItemAmount))
        // 预计购药时间 + 疗程
        val orderDateStr = row.getAs[String]("purchase_time")
        // Only the date part of payment_time is kept. A null or empty purchase time gives an empty
        // end date, which then appears in the remind row key.
        val medicineEndTime = if (orderDateStr != null && orderDateStr != "") LocalDate.parse(orderDateStr, dtf1).plusDays(drugCycle.toLong).toString else ""
        // 会员id
        val memberId = row.getAs[Long]("member_id")
        val disease = row.getAs[String]("medical_desease")
        // The label lists each broadcast disease name found as a substring of the profile text,
        // each followed by a comma, so two matches give "A,B,". A null text or no match gives an
        // empty string.
        val sb = new StringBuffer()
        medicalDisease.value.foreach(r => {
          if (disease != null && disease.contains(r)) {
            sb.append(r).append(",")
          }
        })
        val medicalDesease = sb.toString
        // 购买的产品id
        val productId = if (row.getAs("product_id") == null) 0L else row.getAs[String]("product_id").toLong
        // 产品名称
        val productName = row.getAs[String]("product_name")
        // 规格
        val spec = row.getAs[String]("spec")
        val purchaseAmount = row.getAs[java.math.BigDecimal]("purchase_amount")
        val storeId = row.getAs[Long]("store_id")
        val mobile = row.getAs[String]("mobile")
        //渠道id
        val channel_id = row.getAs[String]("channel_code")

        // Both HBase tables store this bean, and fresh orders start with is_cancel 0.
        val back1 = new UserCallBack
        back1.setMember_id(memberId)
        back1.setMember_label(medicalDesease)
        back1.setMedicine_end_time(medicineEndTime)
        back1.setProduct_id(productId)
        back1.setProduct_name(productName)
        back1.setSpec(spec)
        back1.setIs_cancel(0L)
        // purchase_time is stored as yyyy-MM-dd so the update step can parse it with dtf; when it
        // is empty the field stays unset.
        if (orderDateStr != null && orderDateStr != "") {
          back1.setPurchase_time(LocalDateTime.parse(orderDateStr, dtf1).format(dtf))
        }
        back1.setPurchase_amount(purchaseAmount)
        back1.setPurchase_num(productItemAmount)
        back1.setStore_id(storeId)
        back1.setMobile(mobile)
        // total_dose is stored as its raw string.
        back1.setTotal_dose_unit(row.getAs("total_dose"))
        back1.setUnit(row.getAs("unit"))
        back1.setDrugCycle(drugCycle.toLong)
        back1.setChannelId(channel_id);
        back1
      })

      // 写hbase
      val guidesDF = result.map(row => {
        // The guides key joins env, channel, store, processing day, product and member with
        // underscores.
        val rowKey = env + "_" + row.getChannelId + "_" + row.getStore_id + "_" + dt + "_" + row.getProduct_id + "_" + row.getMember_id
        var hbaseRecord = new HBaseRecord(rowKey, row)
        hbaseRecord
      })
      val remindDF = result.map(row => {
        // The remind key puts the predicted end date in place of the day; the update step rebuilds
        // this same key from the joined row so its records target these remind rows.
        val rowKey = env + "_" + row.getChannelId + "_" + row.getStore_id + "_" + row.getMedicine_end_time + "_" + row.getProduct_id + "_" + row.getMember_id
        var hbaseRecord = new HBaseRecord(rowKey, row)
        hbaseRecord
      })
      val guidesWriteRequest = new HBaseWriteRequest(dataSetRequest.env, dataSetRequest.companyId, user_callback_guides)
      guidesWriteRequest.setSparkSession(spark)
      if (guidesDF != null){
        HBaseRDDStore.write(guidesWriteRequest, guidesDF)
      }
      val remindWriteRequest = new HBaseWriteRequest(dataSetRequest.env, dataSetRequest.companyId, user_callback_remind)
      remindWriteRequest.setSparkSession(spark)
      if (remindDF != null){
        HBaseRDDStore.write(remindWriteRequest, remindDF)
      }

      // Guides rows read from HBase are converted into UserCallbackBean and registered as
      // oldCallbackView, the history side of the join.
      val callbackGuidesReadRequest: HBaseReadRequest = new HBaseReadRequest(env, dataSetRequest.companyId, user_callback_guides)
      callbackGuidesReadRequest.setSparkSession(spark)

      import spark.implicits._
      // The same result RDD feeds both HBase maps and this conversion; is_cancel is set to 0 here.
      val rdd = result.map(row => UserCallbackBean(row.getMember_id, row.getMember_label, row.getMedicine_end_time, row.getProduct_id, row.getProduct_name, row.getSpec, 0l, row.getPurchase_time, row.getPurchase_amount, row.getPurchase_num, row.getStore_id, row.getMobile, row.getDrugCycle,row.getChannelId))

      rdd.toDF().createOrReplaceTempView("newCallbackView")
      val rdd1 = HBaseRDDStore.read(callbackGuidesReadRequest).map(row => {
        val bean = row.toJavaBean(classOf[UserCallBack])
        UserCallbackBean(bean.getMember_id, bean.getMember_label, bean.getMedicine_end_time, bean.getProduct_id, bean.getProduct_name, bean.getSpec, bean.getIs_cancel, bean.getPurchase_time, bean.getPurchase_amount,bean.getPurchase_num, bean.getStore_id, bean.getMobile, bean.getDrugCycle,bean.getChannelId)
      })
      rdd1.toDF().createOrReplaceTempView("oldCallbackView")


      // The join uses member, product and store, without channel. A new row with several stored
      // matches yields several joined rows, all mapped to one remind key, and a new row with no
      // match keeps null o_ columns.
      val updateSql =
        """
            |select
            |n.*,
            |o.medicine_end_time as o_medicine_end_time,o.channelId as o_channel_id,
            |o.purchase_time as o_purchase_time, o.store_id as o_store_id
            |from newCallbackView n left join oldCallbackView o
            |on o.member_id = n.member_id and o.product_id = n.product_id and o.store_id = n.store_id
            |""".stripMargin
      val resultDf = spark.sql(updateSql)

      // Rows without mobile or member are never rewritten.
      val rs = resultDf.rdd.filter(row => row.getAs("mobile") != null && row.getAs("member_id") != null).map(row => {
        var oldOrderTime = row.getAs[String]("o_purchase_time")
        var newOrderTime = row.getAs[String]("purchase_time")
        val drugCycle = row.getAs[Long]("drug_cycle")
        val channelId = row.getAs[String]("channelId")
        val storeId = row.getAs[Long]("store_id")
        val medicineEndTime = row.getAs[String]("medicine_end_time")
        val productId = row.getAs[Long]("product_id")
        val memberId = row.getAs[Long]("member_id")
        // The key is rebuilt from the new row's end date, matching the remind key written earlier
        // in the loop.
        val rowKey = env + "_" + channelId + "_" + storeId + "_" + medicineEndTime + "_" + productId + "_" + memberId

        // The bean starts as cancelled (is_cancel 1); the second branch sets it back to 0.
        val updateBean = UserCallbackBean(row.getAs[Long]("member_id"), row.getAs[String]("member_label"), medicineEndTime, row.getAs[Long]("product_id"), row.getAs[String]("product_name"), row.getAs[String]("spec"), 1L, row.getAs[String]("purchase_time"), BigDecimal(row.getAs[java.math.BigDecimal]("purchase_amount")), row.getAs[Long]("purchase_num"), row.getAs[Long]("store_id"), row.getAs[String]("mobile"), drugCycle, row.getAs[String]("channelId"))

        // The stored purchase date plus the new row's cycle is compared with the new purchase
        // date. With stored date D and cycle 20, a new purchase at D+10 falls before D+20, so the
        // reminder is cancelled. A new purchase at D+25 takes the next branch instead, and the end
        // date becomes D+20.
        if (oldOrderTime != null && LocalDate.parse(oldOrderTime, dtf).plusDays(drugCycle).isAfter(LocalDate.parse(newOrderTime, dtf))) {
          // 同一个渠道+门店，如果预计的疗程结束时间大于下次购药时间，这个疗程结束活动直接取消(最早的疗程为准)
          new HBaseRecord(rowKey, updateBean)
        } else if (oldOrderTime != null && !LocalDate.parse(oldOrderTime, dtf).plusDays(drugCycle).isAfter(LocalDate.parse(newOrderTime, dtf))) {
          // 同一个渠道+门店，预计的疗程结束时间不大于下次购药时间，这个疗程结束时间顺延到原购药时间+疗程
          val newMedicineEndTime = LocalDate.parse(row.getAs("o_purchase_time"), dtf).plusDays(drugCycle).toString
          updateBean.medicine_end_time = newMedicineEndTime
          updateBean.is_cancel = 0
          new HBaseRecord(rowKey, updateBean)
        } else {
          // With no stored match nothing is written; the null is removed by the filter below.
          null
        }
      }).filter(e => e != null)
      // Only joined rows that had a stored match reach this write into the remind table.
      val request = new HBaseWriteRequest(dataSetRequest.env, dataSetRequest.companyId, user_callback_remind)
      request.setSparkSession(spark)
      HBaseRDDStore.write(request, rs)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * EnvUtil.convert turns the arguments into the request, and all work then happens in
   * calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
