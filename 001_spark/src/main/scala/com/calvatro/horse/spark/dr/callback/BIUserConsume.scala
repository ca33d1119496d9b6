/*
 * Writes HBase records into the user consume table for every day in the request's date range. Each
 * record stands for one distinct store, user, SKU and channel found in that day's order items. For
 * each day the SQL runs with env and dt filled in, rows without a user are dropped, and a row key
 * is built for each remaining row. One HBaseWriteRequest serves every day; it is bound to the
 * Spark session before the loop begins.
 */
package com.calvatro.horse.spark.dr.callback

import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds._
import com.calvatro.horse.spark.hbase.{HBaseRDDStore, HBaseWriteRequest}
import com.calvatro.horse.spark.model.UserConsume
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * 用户消费明细回调表 BIUserConsume
 */
object BIUserConsume extends DataSetCalcTrait[AnyRef] {


  /**
   * The left join keeps order items with no matching channel user, which leaves user_id null. The
   * group by collapses repeat purchases of the same SKU at the same store and channel on one day
   * into a single row.
   */
  val user_consume_sql =
    """
      |select so.service_shop_id as store_id ,u.user_id , so.sku_id as mp_id, so.channel_code as channel_id
      |		FROM dwd.dwd_trade_order_item_inc so
      |		left join ods.ods_u_user_channel u on u.is_deleted = 0 and so.third_user_id = u.third_user_no and so.env = u.env
      |where so.env = '#env#' and so.dt = '#dt#'
      |group by so.service_shop_id,u.user_id, so.sku_id, so.channel_code
      |""".stripMargin

  val hbaseTableName = TableNameContants.USER_CONSUME

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env
    val hBaseWriteRequest = new HBaseWriteRequest(dataSetRequest.env, null, hbaseTableName)
    hBaseWriteRequest.setSparkSession(spark)
    // Dates advance one day at a time, and each day is queried and written before the next one
    // starts.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach {
      dt =>
        val dataDt = DateUtil.getDateDayString(dt)
        val userDF = spark.sql(user_consume_sql.replaceAll("#env#", env).replaceAll("#dt#", dataDt))
        // In Scala getAs[Long] returns 0 for a null, so this drops both unmatched rows from the
        // left join and rows whose user_id is stored as 0.
        val resultDF = userDF.rdd.filter(_.getAs[Long]("user_id")!=0).map {
          item => {
            val storeId = item.getAs[Long]("store_id")
            val userId = item.getAs[Long]("user_id")
            val mpId = item.getAs[String]("mp_id")
            val channel_id = item.getAs[String]("channel_id")
            // The key joins env, channel, store, SKU, day and user with underscores. For example,
            // prod, c1, 12, 99 and user 7 give prod_c1_12_99_<day>_7, so rerunning a day rebuilds
            // the same keys.
            val rowKey = env + "_" + channel_id + "_" + storeId + "_" + mpId + "_" + dataDt + "_" + userId
            new HBaseRecord(rowKey, new UserConsume(userId,storeId))
          }
        }
        HBaseRDDStore.write(hBaseWriteRequest, resultDF)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[AnyRef] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
