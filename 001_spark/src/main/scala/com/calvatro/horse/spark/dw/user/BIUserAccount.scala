package com.calvatro.horse.spark.dw.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.UserJoinItem
import org.apache.spark.sql.Dataset

object BIUserAccount extends DataSetCalcTrait[UserJoinItem] {

	val table = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_USER_ACCOUNT}"

	/**
	 * Full snapshot with no dt filter. The account is matched on the user id alone (the account table
	 * has no company), so a user without an identity row is kept with empty identity columns.
	 * Several identities or accounts per user multiply the rows.
	 */
	val user_account_wide_sql =
		"""
      |select
      | u.company_id,
      | u.id as user_id,
      | ua.id as user_account_id,
      | ua.type,
      | ua.sub_type,
      | ua.entity_type,
      | b.nickname as nick_name,
      | b.mobile,
      | c.id AS member_level_id,
      | c.level_name AS member_level_name,
      | ua.cumulate_amount,
      | ua.used_amount,
      | ua.balance_amount,
      | ua.total_amount
      |FROM ods.ods_ouser_u_user u
      |left join ods.ods_ouser_u_user_identity b on b.env = '#env#' and u.id = b.user_id
      |left join ods.ods_ouser_uc_membership_level c on c.env='#env#' and b.env = '#env#' and b.company_id = c.company_id and  b.member_level_id = c.id
      |JOIN ods.ods_ouser_user_account ua ON ua.env='#env#' AND u.id = ua.entity_id
      |where u.env='#env#'
      |""".stripMargin

	override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

		val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
		val resultDF = spark.sql(user_account_wide_sql.replaceAll("#env#",dataSetRequest.env))
		// No dt argument, so each run writes the current whole state rather than a daily slice.
		SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, spark)
	}

	override def loadDS(dataSetRequest: DataSetRequest): Dataset[UserJoinItem] = ???

	def main(args: Array[String]): Unit = {

		val dataSetRequest = EnvUtil.convert(args)
		calcAndSave(dataSetRequest)
	}
}
