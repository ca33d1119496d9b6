/*
 * For each day in the requested range, finds each user's first paid purchase of each product and
 * appends only combinations never seen before to that day's partition of the first-pay product
 * table. Each day it loads that day's paid order items and resolves a channel code per row. It
 * then keeps the earliest row per user, product, company and channel key, and removes keys already
 * present in any earlier partition. The surviving rows pass through a uniquely named temporary
 * view and are written under the day's dt.
 */
package com.calvatro.horse.spark.dw.mp

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, SysChannelUtil, TableNameContants}
import com.calvatro.horse.spark.common.SysChannelUtil.getChannelCode
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

object BIUserProductAttributeInc extends DataSetCalcTrait[Object] {

  case class BiUserProductAttribute(userId: Long, firstProductId: Long, firstProductTime: String, companyId: Long,
                                    orderCode: String, channelCode: String)

  /**
   * Payment types 2 and 7 are dated by order creation time and all others by payment confirmation
   * date. Only items whose chosen date equals #dt# are kept. channel_code is a '-99' placeholder
   * that is replaced per row below.
   */
  val soItemIncSql =
    """
      |select a.user_id,a.store_mp_id as first_product_id,if(b.order_payment_type IN (2,7),b.create_time,b.order_payment_confirm_date) as first_product_time,a.company_id,a.order_code,'-99' as channel_code,b.sys_source
      |from ods.ods_oms_so_item_inc a
      |join ods.ods_oms_so_inc b on b.env='#env#' and b.dt='#dt#' and a.company_id = b.company_id and a.order_code = b.order_code
      |where a.env='#env#' and  a.dt='#dt#' and ((date(b.order_payment_confirm_date)='#dt#' and b.order_payment_type NOT IN (2,7))
      | or (date(b.create_time)='#dt#' and b.order_payment_type IN (2,7)))
    """.stripMargin

  /**
   * The env and dt filter is appended inside the loop, so this selects every partition dated
   * before the day being processed.
   */
  val userProductAttributeSql =
    """
      |select user_id,first_product_id,first_product_time,company_id,order_code,channel_code from dwd.dwd_user_first_pay_mp_inc
    """.stripMargin

  val tableName = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_USER_FIRST_PAY_MP_INC

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    @transient
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Each day of the range is handled independently, with its own query, dedup and insert.
    val range = DateUtil.dateRange(
      DateTime.parse(dataSetRequest.startDate),
      DateTime.parse(dataSetRequest.endDate),
      Period.days(1))
    for (day <- range) {
      val dt = DateUtil.getDateDayString(day)
      //如果startDate与endDate不一样，则需要重写DataSetRequest内的startDate与endDate
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // Fills both placeholders at every occurrence in the query text.
      val newSelectSoItemIncSql = soItemIncSql.replaceAll("#dt#", dt).replaceAll("#env#", newDataSetRequest.env)
      println("BIUserProductAttributeInc sql is " + newSelectSoItemIncSql)
      val selectSoItemIncDS = spark.sql(newSelectSoItemIncSql)

      val sysChannelMap = SysChannelUtil.readChannel(dataSetRequest.env)

      //Get new inc user product attribute data
      val soItemIncRDD = selectSoItemIncDS.rdd.map(line => {
        val companyId = line.getAs[Long]("company_id")
        val userId = line.getAs[Long]("user_id")
        val sysSource = line.getAs[String]("sys_source")
        val firstProductId = line.getAs[Long]("first_product_id")
        val firstProductTime = line.getAs[String]("first_product_time")
        val orderCode = line.getAs[String]("order_code")
        // Derives the real channel from the company and the order source, overriding the '-99'
        // placeholder from the query.
        val channelCode = getChannelCode(sysChannelMap, companyId, sysSource)
        BiUserProductAttribute(userId, firstProductId, firstProductTime, companyId, orderCode, channelCode)
      }).map(line => (line.userId + "-" + line.firstProductId + "—" + line.companyId + "—" + line.channelCode, line))
        .reduceByKey((a, b) => {
          if (a.firstProductTime < b.firstProductTime) {
            a
          } else {
            b
          }
        }).map(line =>
        (line._1, Row(line._2.userId, line._2.firstProductId, line._2.firstProductTime, line._2.companyId, line._2.orderCode, line._2.channelCode)))

      //Get old user product attribute data
      val oldUserProductAttributeSql = userProductAttributeSql + SQLUtil.where + "env=" + "'" + dataSetRequest.env + "'" + " and dt < " + "'" + dt + "'"
      val oldUserProductAttributeDF = spark.sql(oldUserProductAttributeSql)

      val userProductAttributeRDD = oldUserProductAttributeDF.rdd.map(line =>
        (line.getAs[Long]("user_id") + "-" + line.getAs[Any]("first_product_id") + "—" + line.getAs[Any]("company_id") + "—" + line.getAs[String]("channel_code"), line)
      )

      // Drops every key already present in an earlier partition. Both sides build the key from the
      // same fields and separators, so they can match.
      val newUserProductAttributeRDD = soItemIncRDD.subtractByKey(userProductAttributeRDD)
      val rowRDD = newUserProductAttributeRDD.map(p => p._2)
      // Each Row was built in this schema's column order, from user_id through channel_code, so
      // the old table's schema fits the new rows.
      val schema = oldUserProductAttributeDF.schema

      val dataFrame = spark.createDataFrame(rowRDD, schema)
      // The millisecond suffix keeps the view name distinct for each day of the loop.
      val tempViewName: String = TableNameContants.DWD_USER_FIRST_PAY_MP_INC + System.currentTimeMillis()
      dataFrame.createOrReplaceTempView(tempViewName)
      val selectSql = " select user_id,first_product_id,first_product_time,company_id,order_code,channel_code from " + tempViewName
      println(" tempViewName selectSql " + selectSql)
      // Writes the day's new rows under dt, after which the temporary view is dropped.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, selectSql, dataSetRequest.env, dt, spark)
      SQLUtil.dropTempTable(spark, tempViewName)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    // The arguments become the request whose env, startDate and endDate drive the loop.
    calcAndSave(dataSetRequest)
  }
}
