/*
 * Builds per-user profile records for one environment. Lifecycle stage labels come from Spark SQL
 * over dim.dim_user joined with behavior and order tables, and gender and age level come from an
 * HBase scan. Lifecycle records carry a UserBaseInfo whose fifth argument is set, while HBase
 * records fill only the first two arguments. calcUserLifeCycle runs the new-stage query itself,
 * calls the other three stage methods and unions all four RDDs. Every date bound is recomputed
 * from the current date on each call.
 */
package com.calvatro.horse.spark.crm

import java.util
import java.util.Date

import com.calvatro.horse.api.model.request.UserProfileEnumMapping
import com.calvatro.horse.spark.common.DateUtil
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.hbase.{HBaseRDDStore, HBaseReadRequest}
import com.calvatro.horse.spark.model.UserBaseInfo
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession

/**
  * 类型，性别，年龄
  */
object UserIdentityInfoCalc {

	/**
	 * HBase table scanned by calcUserGenderAndAgeLevel.
	 */
	val hbase_result_table = "user_profile"

	val colFamily = "f"
	val user_id_user_info_table = "user_id_user_info"

	/**
	 * Only the new-stage rows always carry a real stage key; the other three methods also emit -1
	 * for users their rule rejects.
	 */
	def calcUserLifeCycle(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[(String, UserBaseInfo)] = {

		val env = dataSetRequest.env
		val endDt = DateUtil.today()
		// Users created from 30 days ago through today, both ends inclusive, are labelled new.
		val inOneMonth = DateUtil.getDaysBefore(new Date, 30)
		val twoMonth = DateUtil.getDaysBefore(new Date, 60)
		val threeMonth = DateUtil.getDaysBefore(new Date, 90)

		val new_guest_stage = s"""
			 				|select a.env, a.company_id, a.id as user_id, a.mobile
							|from dim.dim_user a
							| where a.env = '${env}' and a.create_time >= '${inOneMonth}' and a.create_time <= '${endDt}'
						""".stripMargin

		// No activity check is made here; every returned user gets USER_LIFE_CYCLE_NEW.
		val newGusetStageRdd = spark.sql(new_guest_stage).rdd.map {
			r =>
				val env = r(r.fieldIndex("env"))
				val companyId = r(r.fieldIndex("company_id"))
				// Reading as Any and parsing the string accepts numeric or string id columns; a
				// null id throws NullPointerException on toString.
				val userId = r.getAs[Any]("user_id").toString.toLong
				val mobile = r.getAs[String]("mobile")
				// Example: env prod, company 7, user 42 gives prod_7_42; the same user with a
				// mobile gets prod_7_ followed by the mobile, so both keys never coexist for one
				// row.
				var rowKey = s"${env}_${companyId}_${userId}"
				//有手机号时以手机号作为rowKey
				if (mobile != null && !mobile.isEmpty) {
					rowKey = s"${env}_${companyId}_${mobile}"
				}
				val result = UserProfileEnumMapping.USER_LIFE_CYCLE_NEW.key

				(rowKey, new UserBaseInfo(null, null, null, null, result, null, null))
		}

		val ripeGusetStageRdd = calcRipeLifeCycle(dataSetRequest, spark)

		val recessionGusetStageRdd = calcRecessionLifeCycle(dataSetRequest, spark)

		val loseGusetStageRdd = calcLoseLifeCycle(dataSetRequest, spark)

		// union does not deduplicate, so one row key can appear several times with different
		// lifecycle values, including -1.
		newGusetStageRdd.union(ripeGusetStageRdd).union(recessionGusetStageRdd).union(loseGusetStageRdd)

	}

	/**
	  * 成熟期 -> 转化周期：前15天与15到45天，45天到120天比较，>=50%
	  */
	def calcRipeLifeCycle(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[(String, UserBaseInfo)] = {

		val env = dataSetRequest.env
		val endDt = DateUtil.today()
		val inOneMonth = DateUtil.getDaysBefore(new Date, 30)
		// Windows have exclusive lower bounds: (15 days ago, today], (45, 15] and (120, 45], all
		// taken relative to now.
		val fifteenDay = DateUtil.getDaysBefore(new Date, 15)
		val fortyFiveDay = DateUtil.getDaysBefore(new Date, 45)
		val fourMonth = DateUtil.getDaysBefore(new Date, 120)

		// Each half groups per user and counts either behavior events or orders, and the outer
		// query sums them into one row of six counts. The left joins keep users without activity;
		// their null dt makes IF return 0, so counts are 0 rather than missing. Only users created
		// at least 30 days ago are included.
		val ripe_guset_stage = s"""
				|select aa.env, aa.id as user_id, aa.company_id, aa.mobile, sum(aa.pv15) as pv15, sum(aa.pv45) as pv45, sum(aa.pv120) as pv120, sum(aa.so15) as so15, sum(aa.so45) as so45, sum(aa.so120) as so120
				|from (
				|select u.env, u.id, u.mobile, u.company_id,
				|sum(IF(ubi.dt<='${endDt}' and ubi.dt > '${fifteenDay}', 1, 0)) pv15,
				|sum(IF(ubi.dt<='${fifteenDay}' and ubi.dt > '${fortyFiveDay}', 1, 0)) pv45,
				|sum(IF(ubi.dt<='${fortyFiveDay}' and ubi.dt > '${fourMonth}', 1, 0)) pv120,
				| 0 as so15,
				| 0 as so45,
				| 0 as so120
				|from dim.dim_user u
				|left join dwd.dwd_user_behavior_inc ubi on ubi.env = '${env}' and ubi.dt >= '${fourMonth}' and ubi.user_id = u.id and u.company_id = ubi.company_id
				|where u.env = '${env}' and u.create_time <= '${inOneMonth}'
				|group by u.env, u.id, u.mobile, u.company_id
				|union all
				|select u.env, u.id, u.mobile, u.company_id,
				| 0 as pv15,
				| 0 as pv45,
				| 0 as pv120,
				|sum(IF(oia.dt<='${endDt}' and oia.dt > '${fifteenDay}', 1, 0)) so15,
				|sum(IF(oia.dt<='${fifteenDay}' and oia.dt > '${fortyFiveDay}', 1, 0)) so45,
				|sum(IF(oia.dt<='${fortyFiveDay}' and oia.dt > '${fourMonth}', 1, 0)) so120
				|from dim.dim_user u
				|left join dwd.dwd_trade_order_inc oia on oia.env = '${env}' and oia.dt >= '${fourMonth}' and oia.user_id = u.id and oia.company_id = u.company_id
				|where u.env = '${env}' and u.create_time <= '${inOneMonth}'
				|group by u.env, u.id, u.mobile, u.company_id
				|) aa
				|group by aa.env, aa.id, aa.mobile, aa.company_id
      """.stripMargin

		val ripeGusetRdd = spark.sql(ripe_guset_stage).rdd.map {
			r =>
				val env = r(r.fieldIndex("env"))
				val companyId = r(r.fieldIndex("company_id"))
				val userId = r.getAs[Any]("user_id").toString.toLong
				val mobile = r.getAs[String]("mobile")
				var rowKey = s"${env}_${companyId}_${userId}"
				if (mobile != null && !mobile.isEmpty) {
					rowKey = s"${env}_${companyId}_${mobile}"
				}

				// sum may come back as Long, so values go through toString.toInt; a total above
				// Int range throws NumberFormatException.
				val firstCount1 = r.getAs[Any]("pv15").toString.toInt

				val secondCount1 = r.getAs[Any]("pv45").toString.toInt

				val threeCount1 = r.getAs[Any]("pv120").toString.toInt

				val firstBuyCount = r.getAs[Any]("so15").toString.toInt

				val secondBuyCount = r.getAs[Any]("so45").toString.toInt

				val threeBuyCount = r.getAs[Any]("so120").toString.toInt

				// Views and orders are weighted equally within each window.
				val firstCount = firstCount1 + firstBuyCount
				val secondCount = secondCount1 + secondBuyCount
				val threeCount = threeCount1 + threeBuyCount

				// -1 means no stage matched; such rows are still emitted.
				var result = -1
				// Integer half of the last-15-day count. Example: firstCount 5 gives 2. Then
				// secondCount 3 with threeCount 0 matches the second branch, and threeCount 2
				// matches the first. firstCount 1 gives 0, so that user is never ripe.
				val standard_count = firstCount / 2
				if (standard_count > 0 && secondCount >= standard_count && threeCount >= standard_count) {
					result = UserProfileEnumMapping.USER_LIFE_CYCLE_RIPE.key
				} else if (standard_count > 0 && secondCount >= standard_count && threeCount == 0) {
					result = UserProfileEnumMapping.USER_LIFE_CYCLE_RIPE.key
				}

				(rowKey, new UserBaseInfo(null, null, null, null, result, null, null))

		}

		ripeGusetRdd
	}

	/**
	  * 消退期 最近60天浏览、购买次数+成交次数<=前60至120天浏览、购买次数+成交次数的1/3
	  */
	def calcRecessionLifeCycle(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[(String, UserBaseInfo)] = {

		val env = dataSetRequest.env
		val endDt = DateUtil.today()
		// Windows are (60 days ago, today] and the earlier 60 days; the order count's older window
		// also includes the 120-day boundary date itself.
		val twoMothDays = DateUtil.getDaysBefore(new Date, 60)
		val fourMonthDays = DateUtil.getDaysBefore(new Date, 120)

		// Inner joins drop users with no behavior and no orders since 120 days ago entirely. Users
		// created after that date are excluded as well.
		val recession_stage = s"""
         select aa.env, aa.id as user_id, aa.company_id, aa.mobile, sum(aa.pv60) as pv60, sum(aa.pv120) as pv120, sum(aa.so60) as so60, sum(aa.so120) as so120
				|from (
				|select u.env, u.id, u.mobile, u.company_id,
				|sum(IF(ubi.dt<='${endDt}' and ubi.dt > '${twoMothDays}', 1, 0)) pv60,
				|sum(IF(ubi.dt<='${twoMothDays}' and ubi.dt > '${fourMonthDays}', 1, 0)) pv120,
				| 0 as so60,
				| 0 as so120
				|from dim.dim_user u
				|join dwd.dwd_user_behavior_inc ubi on ubi.env = '${env}' and ubi.dt >= '${fourMonthDays}' and ubi.user_id = u.id and ubi.company_id = u.company_id
				|where u.env = '${env}' and u.create_time <= '${fourMonthDays}'
				|group by u.env, u.id, u.mobile, u.company_id
				|union all
				|select u.env, u.id, u.mobile, u.company_id,
				| 0 as pv60,
				| 0 as pv120,
				|sum(IF(oia.dt<='${endDt}' and oia.dt > '${twoMothDays}', 1, 0)) so60,
				|sum(IF(oia.dt<='${twoMothDays}' and oia.dt >= '${fourMonthDays}', 1, 0)) so120
				|from dim.dim_user u
				|join dwd.dwd_trade_order_inc oia on oia.env = '${env}' and oia.dt >= '${fourMonthDays}' and oia.user_id = u.id and oia.company_id = u.company_id
				|where u.env = '${env}' and u.create_time <= '${fourMonthDays}'
				|group by u.env, u.id, u.mobile, u.company_id
				|) aa
				|group by aa.env, aa.id, aa.mobile, aa.company_id
      """.stripMargin

		val recessionStageRdd = spark.sql(recession_stage).rdd.map {
			r =>
				val env = r(r.fieldIndex("env"))
				val companyId = r(r.fieldIndex("company_id"))
				val userId = r.getAs[Any]("user_id").toString.toLong
				val mobile = r.getAs[String]("mobile")
				var rowKey = s"${env}_${companyId}_${userId}"
				if (mobile != null && !mobile.isEmpty) {
					rowKey = s"${env}_${companyId}_${mobile}"
				}

				// Each pair is summed into a recent and an earlier total below.
				val firstCount1 = r.getAs[Any]("pv60").toString.toInt

				val secondCount1 = r.getAs[Any]("pv120").toString.toInt

				val firstBuyCount = r.getAs[Any]("so60").toString.toInt

				val secondBuyCount = r.getAs[Any]("so120").toString.toInt

				val firstCount = firstCount1 + firstBuyCount
				val secondCount = secondCount1 + secondBuyCount
				// Integer division. Example: earlier total 10 gives 3, so a recent total of 3 is
				// recession and 4 gives -1. An earlier total below 3 gives 0, which never
				// qualifies.
				val oneThirdCount = secondCount / 3
				var result = -1
				if (firstCount <= oneThirdCount && oneThirdCount > 0) {
					result = UserProfileEnumMapping.USER_LIFE_CYCLE_RECESSION.key
				}

				(rowKey, new UserBaseInfo(null, null, null, null, result, null, null))

		}

		recessionStageRdd
	}

	/**
	  * 流失期 最近180天登陆、浏览、收藏、加购物车、成交次数=0
	  */
	def calcLoseLifeCycle(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[(String, UserBaseInfo)] = {

		val env = dataSetRequest.env
		val endDt = DateUtil.today()
		// Users must have been created at least 180 days ago.
		val sixMonth = DateUtil.getDaysBefore(new Date, 180)

		// The behavior half uses a left join with count(c.user_id), so users with no events get 0.
		// The order half uses an inner join, so users without orders add no row. Its join admits
		// the boundary date, but IF counts only dates after it.
		val lose_guest_stage = s"""
						|select aa.env, aa.company_id, aa.id as user_id, aa.mobile, sum(aa.pv180) as pv180, sum(aa.so180) as so180
						|from
						|(
						|    select a.env, a.company_id, a.id, a.mobile, count(c.user_id) as pv180, 0 as so180
						|    from dim.dim_user a
						|    left join dwd.dwd_user_behavior_inc c on a.id = c.user_id and a.company_id = c.company_id and c.env = '${env}' and c.dt > '${sixMonth}' and c.dt <= '${endDt}'
						|    where a.env = '${env}' and a.create_time <= '${sixMonth}'
						|    group by a.id, a.company_id, a.env, a.mobile
						|    union all
						|    select a.env, a.company_id, a.id, a.mobile, 0 as pv180,
						|    sum(if(boia.dt <= '${endDt}' and boia.dt > '${sixMonth}', 1, 0)) as so180
						|    from dim.dim_user a
						|    join dwd.dwd_trade_order_inc boia on boia.env = '${env}' and boia.user_id = a.id and boia.company_id = a.company_id and boia.dt >= '${sixMonth}'
						|    where a.env = '${env}' and a.create_time <= '${sixMonth}'
						|     group by a.id, a.company_id, a.env, a.mobile
						|)aa
						|group by aa.env, aa.id, aa.mobile, aa.company_id
      """.stripMargin

		val loseGusetStageRdd = spark.sql(lose_guest_stage).rdd.map {
			r =>
				val env = r(r.fieldIndex("env"))
				val companyId = r(r.fieldIndex("company_id"))
				val userId = r.getAs[Any]("user_id").toString.toLong
				val mobile = r.getAs[String]("mobile")
				var rowKey = s"${env}_${companyId}_${userId}"
				if (mobile != null && !mobile.isEmpty) {
					rowKey = s"${env}_${companyId}_${mobile}"
				}
				val theVisitCount = r.getAs[Any]("pv180").toString.toInt
				val theBuyCount = r.getAs[Any]("so180").toString.toInt
				val theTotalCount = theVisitCount + theBuyCount

				var result = -1
				// Any recorded event or order in the window leaves result at -1.
				if (theTotalCount == 0) {
					result = UserProfileEnumMapping.USER_LIFE_CYCLE_LOSE.key
				}

				(rowKey, new UserBaseInfo(null, null, null, null, result, null, null))
		}

		loseGusetStageRdd

	}

	/**
	  * 获取用户性别、年龄
	  * 用户画像结果表查询
	  */
	def calcUserGenderAndAgeLevel(dataSetRequest: DataSetRequest, spark: SparkSession): RDD[(String, UserBaseInfo)] = {

		// The second constructor argument is left null.
		val hBaseReadRequest = new HBaseReadRequest(dataSetRequest.env, null, hbase_result_table)
		// The scan is bounded to row keys sorting between env_ and env__, so it stays within this
		// environment's prefix.
		hBaseReadRequest.setStartRow(s"${dataSetRequest.getEnv}_")
		hBaseReadRequest.setStopRow(s"${dataSetRequest.getEnv}__")
		hBaseReadRequest.setSparkSession(spark)

		// Columns are named family:qualifier; all four live in family f.
		hBaseReadRequest.getColumns.add("f:guid")
		hBaseReadRequest.getColumns.add("f:gender")
		hBaseReadRequest.getColumns.add("f:age_level")
		hBaseReadRequest.getColumns.add("f:sex")

		// Keeps rows that have a non-empty guid plus either a gender or a sex cell; rows without
		// either never reach the map.
		val userGenderAndAgeLevel = HBaseRDDStore.readByScan(hBaseReadRequest).filter(
			r => {
				val colNameAndVals: util.NavigableMap[Array[Byte], Array[Byte]] = r.getFamilyMap(Bytes.toBytes("f"))
				val guid = Bytes.toString(colNameAndVals.get(Bytes.toBytes("guid")))
				val gender = colNameAndVals.get(Bytes.toBytes("gender"))
				val sex = colNameAndVals.get(Bytes.toBytes("sex"))

				(gender != null || sex != null) && guid != null && guid != ""
			}
		).map(
			r => {
				// The stored HBase row key is passed through unchanged rather than rebuilt from
				// env, company and user.
				val rowKey = Bytes.toString(r.getRow)
				val colNameAndVals: util.NavigableMap[Array[Byte], Array[Byte]] = r.getFamilyMap(Bytes.toBytes("f"))
				val guid = Bytes.toString(colNameAndVals.get(Bytes.toBytes("guid")))
				// sex takes precedence and is decoded as a 4-byte int widened to Double. Otherwise
				// gender is decoded as an 8-byte double. The 0 default stays only if neither cell
				// exists, which the filter above excludes.
				var gender = 0D
				if (colNameAndVals.get(Bytes.toBytes("sex")) == null) {
					if (colNameAndVals.get(Bytes.toBytes("gender")) != null) {
						gender = Bytes.toDouble(colNameAndVals.get(Bytes.toBytes("gender")))
					}
				} else {
					gender = Bytes.toInt(colNameAndVals.get(Bytes.toBytes("sex")))
				}

				val ageLevelBytes = colNameAndVals.get(Bytes.toBytes("age_level"))
				// A boxed Integer lets a missing age level stay null instead of becoming 0.
				val ageLevel: Integer = if (ageLevelBytes == null) null else Bytes.toInt(ageLevelBytes)
				(rowKey, new UserBaseInfo(gender, ageLevel, null, null, null, null, null))
			}
		)

		// Returns one record per surviving HBase row.
		userGenderAndAgeLevel
	}


}
