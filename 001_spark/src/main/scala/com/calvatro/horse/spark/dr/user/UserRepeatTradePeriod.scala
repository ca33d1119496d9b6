/*
 * Groups paying users by the average number of days between their orders, over windows of 30, 60,
 * 90 and 180 days ending yesterday, and totals users, orders and amount per group.
 * calcUserRepeatTradeRdd runs one aggregate query per window and turns each user row into a keyed
 * UserRepeatPeriod that counts as one user. calcAndSave unions the four windows, groups them by
 * key and merges each group with convertUserRepeatPeriodGroupByKey. The merged records are written
 * to an ADS table through SQLUtil and also exported, overwriting, to a JDBC table.
 */
package com.calvatro.horse.spark.dr.user

import java.math.BigDecimal

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dr.model.UserRepeatPeriod
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.sparksql.SparkExportData
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, Row, SaveMode, SparkSession}
import org.apache.spark.sql.types.{DecimalType, IntegerType, LongType, StringType, StructField, StructType}

object UserRepeatTradePeriod extends DataSetCalcTrait[Object] {

  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_USER_REPEAT_TRADE_PERIOD

  /**
   * Gives one row per company and user with the first and last paid order date, the distinct order
   * count and the summed amount; level id and name are taken as element 0 of collect_set, so a
   * user with several levels gets only one of them.
   */
  val userTradeSql =
    """
      |select
      |o.company_id, o.user_id,
      |cast(collect_set(u.membership_level_code)[0] as bigint) as member_level_id, collect_set(u.membership_level_name)[0] as member_level_name,
      |min(o.dt) as tradeMinDt,
      |max(o.dt) as tradeMaxDt,
      |count(distinct o.order_code) as sale_order_num,
      |sum(o.order_amount) as sale_amount
      |from dim.dim_user u
      |join dwd.dwd_trade_order_inc o on u.env = '#env#' and o.env = '#env#' and o.user_id = u.id
      |where o.dt >= '#startDt#' and o.dt <= '#endDt#'
      |and o.is_pay_order = 1
      |group by o.company_id, o.user_id
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // 默认计算昨天的
    val dt: String = DateUtil.yesterday()

    // Each window yields its own records, each one tagged with the timeRange passed here.
    val past30Rdd = calcUserRepeatTradeRdd(spark, dataSetRequest.env, dt, 30)
    val past60Rdd = calcUserRepeatTradeRdd(spark, dataSetRequest.env, dt, 60)
    val past90Rdd = calcUserRepeatTradeRdd(spark, dataSetRequest.env, dt, 90)
    val past180Rdd = calcUserRepeatTradeRdd(spark, dataSetRequest.env, dt, 180)

    // groupByKey brings together records with equal keys from all four windows so each group is
    // summed into one record.
    val userRepeatPeriodRdd =
      past30Rdd.union(past60Rdd)
      .union(past90Rdd)
      .union(past180Rdd)
        .groupByKey().map(convertUserRepeatPeriodGroupByKey)

    val resultDF = spark.sqlContext.createDataFrame(userRepeatPeriodRdd, classOf[UserRepeatPeriod])
    // selectExpr fixes the column order for the insert, and coalesce(3) caps the output at three
    // partitions.
    val resultCovertDF = resultDF.selectExpr("companyId", "timeRange", "repeatPeriod", "memberLevelId", "memberLevelName", "saleUserNum", "saleOrderNum", "saleAmount").coalesce(3)
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultCovertDF, dataSetRequest.env, spark)

    val table = "bi.ads_user_repeat_trade_period"
    // The JDBC column order differs from the ADS one, with company_id last; the Row built below
    // must list its values in exactly this order.
    val schema = StructType(List(
      StructField("time_range", IntegerType, true),
      StructField("repeat_period", IntegerType, true),
      StructField("member_level_id", LongType, true),
      StructField("member_level_name", StringType, true),
      StructField("sale_user_num", LongType, true),
      StructField("sale_order_num", LongType, true),
      StructField("sale_amount", DecimalType(18, 2), true),
      StructField("company_id", LongType, true)
    ))

    val userRepeatPeriodRow = userRepeatPeriodRdd.map(item=>Row(item.getTimeRange, item.getRepeatPeriod, item.getMemberLevelId,
      item.getMemberLevelName, item.getSaleUserNum, item.getSaleOrderNum, item.getSaleAmount, item.getCompanyId))
    val df = spark.createDataFrame(userRepeatPeriodRow, schema)

    SparkExportData.exportData(df, SaveMode.Overwrite, dataSetRequest.getJdbcUrl, table, dataSetRequest.getUsername, dataSetRequest.getPassword)
  }

  def calcUserRepeatTradeRdd(spark: SparkSession, env: String, dt: String, timeRange: Int): RDD[(String, UserRepeatPeriod)] = {
    // Both bounds are inclusive in the query, and the placeholders are filled by text replacement.
    val startDt = DateUtil.getDaysBefore(dt, timeRange)
    spark
      .sql(userTradeSql.replaceAll("#env#", env).replaceAll("#startDt#", startDt).replaceAll("#endDt#", dt)).rdd
      .map((row: Row) => {
        val tradeMinDt = row.getAs[String]("tradeMinDt")
        val tradeMaxDt = row.getAs[String]("tradeMaxDt")
        // Number of days between the user's first and last paid order in the window.
        val tradeDtDiff = DateUtil.getDateDiff(DateUtil.getDateTime(tradeMinDt), DateUtil.getDateTime(tradeMaxDt))
        val companyId = row.getAs[java.lang.Long]("company_id")
        val memberLevelId = row.getAs[Long]("member_level_id")
        val memberLevelName = row.getAs[String]("member_level_name")
        val saleOrderNum = row.getAs[java.lang.Long]("sale_order_num")
        val saleAmount = row.getAs[java.math.BigDecimal]("sale_amount")
        // -1 marks users with only one order in the window, for whom no interval exists.
        var repeatPeriod: Int = -1
        if (saleOrderNum > 1L) {
          // The interval is the day span divided by the order count, rounded half up: a span of 20
          // with 3 orders gives 6.67, so 7, and a span of 5 with 2 orders gives 2.5, so 3.
          repeatPeriod = new BigDecimal(tradeDtDiff).divide(new BigDecimal(saleOrderNum), 0, BigDecimal.ROUND_HALF_UP).intValue()
        }

        val userRepeatPeriod = new UserRepeatPeriod(companyId, timeRange, repeatPeriod, memberLevelId, memberLevelName)
        // Each row is one user, so summing this field in the merge counts users.
        userRepeatPeriod.setSaleUserNum(1L)
        userRepeatPeriod.setSaleOrderNum(saleOrderNum)
        userRepeatPeriod.setSaleAmount(saleAmount)
        (userRepeatPeriod.key, userRepeatPeriod)
      })
  }

  // 按key汇总用户数、订单数和金额，结果写回分组中的第一个元素
  def convertUserRepeatPeriodGroupByKey(line: (String, Iterable[UserRepeatPeriod])): UserRepeatPeriod = {
    val list = line._2.toList
    // groupByKey never yields an empty group, so head exists; its totals are overwritten, and its
    // other fields stand for the whole group.
    val head = line._2.head
    var saleUserNum: Long = 0L
    var saleOrderNum: Long = 0L
    var saleAmount: BigDecimal = BigDecimal.ZERO
    list.foreach((elem: UserRepeatPeriod)=>{
      saleUserNum += elem.getSaleUserNum
      saleOrderNum += elem.getSaleOrderNum
      saleAmount = saleAmount.add(elem.getSaleAmount)
    })
    head.setSaleUserNum(saleUserNum)
    head.setSaleOrderNum(saleOrderNum)
    head.setSaleAmount(saleAmount)
    head
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[_root_.java.lang.Object] = ???

  def main(args: Array[String]): Unit = {

    // 将传入的参数解析成DataSetRequest对象
    val dataSetRequest = EnvUtil.convert(args)
    // Runs for yesterday regardless of the parsed request's date fields.
    calcAndSave(dataSetRequest)
  }
}
