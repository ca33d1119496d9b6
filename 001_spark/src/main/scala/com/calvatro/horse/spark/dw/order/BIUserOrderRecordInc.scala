/*
 * Builds a per-user order summary for each day in the requested range and writes it to the DWD
 * user-order-record table. For each day the SQL template gets its env and dt filled in; it groups
 * that day's orders by company, user, channel code and terminal source, flags whether any order
 * was created, paid or shipped, and takes the first and last time of each, plus the user's
 * registration time. SQLUtil then writes each day's result for that env and dt.
 */
package com.calvatro.horse.spark.dw.order

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * @description bi中间表 用户订单注册信息中间表
 */
object BIUserOrderRecordInc extends DataSetCalcTrait[Product] {

	/**
	 * Example: a group whose rows have is_pay_order 0, 1, 1 gets has_pay_order 1, and
	 * first_pay_order_time is the earlier of the two paid payment times, because the unpaid row
	 * yields null and min skips nulls. The left join keeps users absent from dim_user, giving them
	 * a null register_time.
	 */
	val calc_sql =
		"""
      |select a.company_id,a.user_id,a.channel_code,collect_set(a.channel_name)[0] as channel_name,a.terminal_source,
      |if(sum(a.is_create_order)>0,1,0) as has_create_order,
      |if(sum(a.is_pay_order)>0,1,0) as has_pay_order,
      |if(sum(a.is_logistics_order)>0,1,0) as has_logistics_order,
      |collect_set(b.create_time)[0] as register_time,
      |min(a.create_time) as first_create_order_time,
      |min(if (a.is_pay_order = 1, a.payment_time, null)) as first_pay_order_time,
      |min(a.order_logistics_time) as first_logistics_order_time,
      |max(a.create_time) as last_create_order_time,
      |max(if (a.is_pay_order = 1, a.payment_time, null)) as last_pay_order_time,
      |max(a.order_logistics_time) as last_logistics_order_time
      |from dwd.dwd_trade_order_inc a
      |left join dim.dim_user b on b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where  a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,a.user_id,a.channel_code,a.terminal_source
    """.stripMargin

	val tableName = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_USER_USER_ORDER_RECORD_INC}"

	override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
		val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
		DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
			.foreach(day => {
				val dt = DateUtil.getDateDayString(day)
				val newDataSetRequest = new DataSetRequest()
				newDataSetRequest.setEnv(dataSetRequest.env)
				newDataSetRequest.setStartDate(dt)
				newDataSetRequest.setEndDate(dt)
				SQLUtil.doInsertNewDirectorySQLAtomic(tableName,
					calc_sql.replaceAll("#env#", dataSetRequest.env)
						.replaceAll("#dt#", dt),
					dataSetRequest.env, dt, spark)
			})
	}

	override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

	def main(args: Array[String]): Unit = {
		val dataSetRequest = EnvUtil.convert(args)
		calcAndSave(dataSetRequest)
	}
}
