/*
 * Builds a daily table of user account flow records, adding the user's company, membership level
 * name and the configured process type name, and writes it to the DWD table in table. For each day
 * of the request, calcAndSave fills env and dt into one SQL template, runs it and writes the
 * result under that env and day. Only users with a flow row for that day under the same company
 * produce output.
 */
package com.calvatro.horse.spark.dw.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.UserJoinItem
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIUserAccountRecordDaily extends DataSetCalcTrait[UserJoinItem] {

	val table = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_USER_ACCOUNT_RECORD_INC}"

	/**
	 * The flow join is inner and filtered on dt, so users with no flow that day drop out. The
	 * identity, level and config joins are left joins, so a missing match leaves member_level_name
	 * or type_name null. A user with several identity rows repeats each flow row once per
	 * identity.
	 */
	val user_account_wide_sql =
		"""
			|select
      | a.company_id,
      | a.id as user_id,
      | uaf.user_account_id,
      | uafc.name as type_name,
      | uaf.type,
      | uaf.sub_type,
      | uaf.entity_type,
      | uaf.process_type,
      | uaf.account_process_type,
      | c.level_name AS member_level_name,
      | uaf.change_amount,
      | uaf.cumulate_amount,
			| uaf.total_amount,
			| uaf.balance_amount,
			| uaf.freezen_amount,
			| uaf.cashing_out_amount,
			| uaf.cashed_out_amount,
			| uaf.used_amount,
			| uaf.change_detail,
			| uaf.create_time,
			| uaf.update_time
			|
      |FROM ods.ods_ouser_u_user a
      |left join ods.ods_ouser_u_user_identity b on b.env = '#env#' and a.id = b.user_id
      |left join ods.ods_ouser_uc_membership_level c on c.env='#env#' and b.env = '#env#' and b.company_id = c.company_id and  b.member_level_id = c.id
      |join ods.ods_ouser_user_account_flow_inc uaf on a.env = '#env#' and uaf.env='#env#' and uaf.dt='#dt#' and a.id=uaf.entity_id and a.company_id=uaf.company_id
      |left join ods.ods_ouser_user_account_process_type_config uafc on uafc.env='#env#' and uaf.type = uafc.type and uaf.sub_type = uafc.sub_type and uaf.entity_type = uafc.entity_type
      |                   and uaf.process_type = uafc.process_type and uaf.account_process_type = uafc.account_process_type and uaf.company_id = uafc.company_id
      |where a.env='#env#'
      |""".stripMargin

	override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

		val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

		// Days are handled one at a time in the same Spark session, with one query and one write
		// per day.
		DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)) foreach { day =>
			val dt = DateUtil.getDateDayString(day)
			val resultDF = spark.sql(user_account_wide_sql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#", dt))
			SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, dt, spark)
		}
	}

	override def loadDS(dataSetRequest: DataSetRequest): Dataset[UserJoinItem] = ???

	def main(args: Array[String]): Unit = {

		val dataSetRequest = EnvUtil.convert(args)
		calcAndSave(dataSetRequest)
	}
}
