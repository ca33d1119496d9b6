/*
 * For each day in the request's date range, reads that day's leaf orders, turns each order into
 * five dimension combinations, and keeps the earliest order for each user and combination. It then
 * drops combinations already stored in earlier-dated partitions of the first-order table. The
 * remaining rows are written for the day and also put into Redis, but only under keys that are not
 * already present. The history filter reads only partitions with dt before the day being
 * processed.
 */
package com.calvatro.horse.spark.dw.order

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, SysChannelUtil, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}
import com.calvatro.horse.spark.common.DataUtil

object BIUserOrderAttributeInc extends DataSetCalcTrait[Product] {
   /**
    * For payment types 2 and 7 the first order time is create_time, otherwise the payment confirm
    * date. The WHERE clause picks each order by that same date, through one branch only.
    */
   val selectSoIncSql =
		"""
		  | select
		  | user_id,order_code as first_order_code,if(order_payment_type IN (2,7),create_time,order_payment_confirm_date) as first_order_time,company_id,sys_source,merchant_id,store_id
		  | from ods.ods_oms_so_inc
		  | where ((date(order_payment_confirm_date)='#dt#' and order_payment_type NOT IN (2,7))
		  | or (date(create_time)='#dt#' and order_payment_type IN (2,7))) and user_id is not null and is_leaf= 1
    """.stripMargin

	/**
		*  获取历史用户首单记录
		*/
	val selectUserOrderAttributeSql =
		"""
		  | select user_id,first_order_code,first_order_time,company_id,channel_code,merchant_id,store_id,data_type
		  | from dwd.dwd_trade_user_first_pay_order_inc
    """.stripMargin

	 // The target table, which is also read back as history through selectUserOrderAttributeSql.
	 val tableName = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_TRADE_USER_FIRST_PAY_ORDER_INC

	/**
	 * Runs the whole pipeline once per day, one day at a time. Each day does its own query, write
	 * and Redis update.
	 */
	override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
		val spark =  SparkSessionBuilder.build(this.getClass.getSimpleName)
		// Builds a range from startDate to endDate with a one-day step, and each day in it becomes
		// dt.
		DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1)).foreach{ day =>

			val dt = DateUtil.getDateDayString(day)
			// A copy of the request whose start and end are both dt. Its SQL condition is appended
			// to the day's order query with SQLUtil.and.
			val newDataSetRequest = new DataSetRequest()
			newDataSetRequest.setEnv(dataSetRequest.env)
			newDataSetRequest.setStartDate(dt)
			newDataSetRequest.setEndDate(dt)

			val newSelectSoIncSql = selectSoIncSql.replaceAll("#dt#",dt)
			//用户维度
			var sql = newSelectSoIncSql + SQLUtil.and + newDataSetRequest.getSQLCondition()
			println("BIUserOrderAttribute sql is " + sql)
			//获取数据
			val selectSoIncDS = spark.sql(sql)
			//公司维度
			val sysChannelMap = SysChannelUtil.readChannel(dataSetRequest.env)

			// data_type 1 keys on company only. Unused dimensions are filled with "-1" or -1L, so
			// these keys are built from the same five fields as every other type.
			val companyRDD = selectSoIncDS.rdd.map { line =>
				val companyId = line.getAs[Long]("company_id")
				val userId = line.getAs[Long]("user_id")
				val firstOrderCode = line.getAs[String]("first_order_code")
				val firstOrderTime =  line.getAs[String]("first_order_time")
				BiUserOrderAttribute(userId, firstOrderCode, firstOrderTime, companyId, "-1", -1L,-1L, 1)
			}

			// data_type 2 adds the channel code, which SysChannelUtil looks up from company_id and
			// sys_source.
			val companyChannelRDD = selectSoIncDS.rdd.map { line =>
				val companyId = line.getAs[Long]("company_id")
				val userId = line.getAs[Long]("user_id")
				val sysSource = line.getAs[String]("sys_source")
				val firstOrderCode = line.getAs[String]("first_order_code")
				val firstOrderTime =  line.getAs[String]("first_order_time")
				val channelCode = SysChannelUtil.getChannelCode(sysChannelMap, companyId, sysSource)
				BiUserOrderAttribute(userId, firstOrderCode, firstOrderTime, companyId, channelCode, -1L,-1L, 2)
			}

			// data_type 3 keys on company plus merchant.
			val companyMerchantRDD = selectSoIncDS.rdd.map { line =>
				val companyId = line.getAs[Long]("company_id")
				val userId = line.getAs[Long]("user_id")
				val merchantId = line.getAs[Long]("merchant_id")
				val firstOrderCode = line.getAs[String]("first_order_code")
				val firstOrderTime =  line.getAs[String]("first_order_time")

				BiUserOrderAttribute(userId, firstOrderCode,firstOrderTime,companyId, "-1", merchantId,-1L, 3)
			}

			// data_type 4 fills all five dimensions: company, channel, merchant and store.
			val companyStoreRDD = selectSoIncDS.rdd.map { line =>
				val companyId = line.getAs[Long]("company_id")
				val userId = line.getAs[Long]("user_id")
				val sysSource = line.getAs[String]("sys_source")
				val merchantId = line.getAs[Long]("merchant_id")
				val storeId = line.getAs[Long]("store_id")
				val firstOrderCode = line.getAs[String]("first_order_code")
				val firstOrderTime =  line.getAs[String]("first_order_time")
				val channelCode = SysChannelUtil.getChannelCode(sysChannelMap, companyId, sysSource)
				BiUserOrderAttribute(userId, firstOrderCode, firstOrderTime, companyId, channelCode, merchantId,storeId, 4)
			}

			// data_type 5 keys on company, channel and merchant, with store left at -1.
			val companyChannelMerchantRDD = selectSoIncDS.rdd.map { line =>
				val companyId = line.getAs[Long]("company_id")
				val userId = line.getAs[Long]("user_id")
				val sysSource = line.getAs[String]("sys_source")
				val merchantId = line.getAs[Long]("merchant_id")
				val firstOrderCode = line.getAs[String]("first_order_code")
				val firstOrderTime =  line.getAs[String]("first_order_time")
				val channelCode = SysChannelUtil.getChannelCode(sysChannelMap, companyId, sysSource)
				BiUserOrderAttribute(userId, firstOrderCode, firstOrderTime, companyId, channelCode, merchantId,-1L, 5)
			}

			// The key joins user, company, channel, merchant and store with "—". Several orders
			// with the same key collapse to the one whose first_order_time string sorts lower; on
			// a tie, b is kept. For example, a user with two orders that day yields ten rows,
			// which reduce to five, each holding the earlier order. Each Row follows the column
			// order of the history query.
			val soIncRDD = companyRDD.union(companyChannelRDD).union(companyMerchantRDD).union(companyStoreRDD).union(companyChannelMerchantRDD).map{ line =>
				(line.userId + "—" + line.companyId  + "—" + line.channelCode  + "—" + line.merchantId  + "—" + line.storeId ,line)
			}.reduceByKey((a,b) => if(a.firstOrderTime < b.firstOrderTime) a else b).map(line => (line._1, Row(line._2.userId,line._2.firstOorderCode,line._2.firstOrderTime,line._2.companyId,line._2.channelCode,line._2.merchantId,line._2.storeId, line._2.dataType)))


			//读取历史新用户记录
			//以date (<= date-1)表作为历史用户
			sql = selectUserOrderAttributeSql +  SQLUtil.where +  " env="+ "'" +dataSetRequest.env+ "'" + " and dt < " + "'" +dt+ "'"
			// Reads only partitions for the same env that are dated before dt.
			val userOrderAttributeDS = spark.sql(sql)
			// This schema is reused for the new rows, so the Row values built above must match its
			// column order and types.
			val schema = userOrderAttributeDS.schema

			// The key is built with the same field order and separator as soIncRDD, so
			// subtractByKey can match a user's combination against history.
			val userOrderAttributeRDD =  userOrderAttributeDS.rdd.map{ line =>
				(line.getAs[Long]("user_id") + "—" + line.getAs("company_id") + "—" + line.getAs("channel_code") + "—" + line.getAs("merchant_id") + "—" + line.getAs("store_id"),line)
			}

			//求当天新增用户,过滤老用户
			val newUserOrderAttributeRDD = soIncRDD.subtractByKey(userOrderAttributeRDD)

			// Drops the keys and keeps only the Row values.
			val rowRDD = newUserOrderAttributeRDD.map(line => line._2)

			val dataFrame = spark.createDataFrame(rowRDD,schema)

			// Adding the current millisecond time gives each day's view a distinct name.
			val tempViewName = TableNameContants.DWD_TRADE_USER_FIRST_PAY_ORDER_INC +  System.currentTimeMillis()
			dataFrame.createOrReplaceTempView(tempViewName)

			val selectSql = " select user_id,first_order_code,first_order_time,company_id,channel_code,merchant_id,store_id,data_type from " + tempViewName
			println(" tempViewName selectSql " + selectSql)
			// Writes the day's new first-order rows into tableName for this env and dt.
			SQLUtil.doInsertNewDirectorySQLAtomic(tableName, selectSql, dataSetRequest.env, dt,spark)

			// Reads the same view again and pushes each row to Redis, partition by partition.
			spark.sql(selectSql).rdd.foreachPartition{ partition =>
				// Checking isEmpty on the iterator does not consume it, and it means a Redis
				// client is created only for partitions that contain rows.
				if(!partition.isEmpty){
					val redisUtil = DataUtil.getRedisUtil(dataSetRequest.getProperties())
					partition.foreach{ record =>
						val companyId = record.getAs[Long]("company_id")
						val userId = record.getAs[Long]("user_id")
						val orderCode = record.getAs[String]("first_order_code")
						val channelCode = record.getAs[String]("channel_code")
						val merchantId = record.getAs[Long]("merchant_id")
						val storeId = record.getAs[Long]("store_id")
						// The key is derived from company, user, env, channel, merchant and store,
						// so each data_type combination gets its own Redis entry holding the order
						// code.
						val newUserKey = DataUtil.genRedisNewUserKey(companyId, userId, dataSetRequest.env, channelCode, merchantId, storeId)

						println("newUserKey: " + newUserKey)
						//放入redis前先进行判断
						redisUtil.putIfNotExist(newUserKey, orderCode)
					}
				}
			}

		}
	}

	/**
	 * One candidate first order. firstOrderTime is a string, and reduceByKey compares it as text.
	 */
	case class BiUserOrderAttribute(userId: Long, firstOorderCode: String, firstOrderTime: String, companyId: Long, channelCode: String, merchantId: Long, storeId: Long, dataType: Long)

	override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  // Converts the command-line arguments into a request and runs calcAndSave.
  def main(args: Array[String]): Unit = {
		val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
