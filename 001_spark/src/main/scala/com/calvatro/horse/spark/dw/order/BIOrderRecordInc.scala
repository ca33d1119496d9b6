/*
 * Builds one day of order records at a time. For each day from the request's start date to its end
 * date, the code fills the #env# and #dt# placeholders in a fixed query over orders, their payment
 * flow and users. It runs the query in Spark and passes the result to SQLUtil, which writes it to
 * the target table under that env and day.
 */
package com.calvatro.horse.spark.dw.order

import org.joda.time.{DateTime, Period}
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.UserJoinItem
object BIOrderRecordInc extends DataSetCalcTrait[UserJoinItem]{

  val table = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_TRADE_ORDER_RECORD_INC}"
	/**
	 * Both joins are left joins, so an order with no payment-flow or user match is kept.
	 * is_pay_order is 1 for payment types 2 or 7 when the order was created on #dt#, and for other
	 * types when payment was confirmed on #dt#. For example, type 2 created on #dt# gives 1, and
	 * type 1 confirmed the day before gives 0.
	 */
	val order_record_sql =
		"""
			|select
      |a.company_id,
      |a.order_code,
      |a.user_id,
      |b.payment_channel,
      |c.mobile,
      |b.amount,
      |if(a.order_payment_type IN (2,7),if(to_date(a.create_time)='#dt#',1,0),
      |if(to_date(a.order_payment_confirm_date)='#dt#',1,0)) as is_pay_order,
      |a.is_leaf,
      |a.order_source
      |from ods.ods_oms_so_inc a
      |left join ods.ods_oms_so_orderpay_fllow_inc b on  b.env='#env#' and b.dt='#dt#' and a.order_code = b.order_code and a.company_id = b.company_id
      |left join dim.dim_user c on c.env = '#env#' and a.company_id=c.company_id and a.user_id = c.id
      |where a.env='#env#' and a.dt='#dt#'
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val dateList = DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
    dateList.foreach(day => {
      val dt = DateUtil.getDateDayString(day)
	    // replaceAll swaps every placeholder occurrence, so each #env# and #dt# in the query gets
	    // the same value.
	    val resultDF =spark.sql(order_record_sql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt))
      SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): org.apache.spark.sql.Dataset[UserJoinItem] = ???

  def main(args: Array[String]): Unit = {
	  val dataSetRequest = EnvUtil.convert(args)
	  calcAndSave(dataSetRequest)
  }
}
