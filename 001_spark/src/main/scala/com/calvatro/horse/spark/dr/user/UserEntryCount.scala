/*
 * Builds per-user tag counts for each day in a requested range. Two templates count a user's
 * behaviour rows by time-of-day slot and by weekday. A third counts order-item rows by the
 * purchasing-power level of each item's dim_mp row. For each day, calcAndSave fills in #env# and
 * #dt#, unions the three results into a temporary view, keeps the rows whose label is not null,
 * writes them to tableName for that env and dt, and then drops the view.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.{Dataset, SparkSession}
import org.joda.time.{DateTime, Period}

object UserEntryCount extends DataSetCalcTrait[Object] {

  /**
   * Emits one row per company, user and time_flag. A time_flag outside 0 to 4, such as 5, falls
   * through the case and gives a null entity, and resultSql later drops that row.
   */
  val timeCountSql =
    """
      |select user_id,'用户行为时段' as entity_type,
      |case time_flag
      |when 0 then '凌晨'
      |when 1 then '上午'
      |when 2 then '中午'
      |when 3 then '下午'
      |when 4 then '晚上'
      |end entity,
      |count(1) as count,
      |company_id
      |from dwd.dwd_user_behavior_inc where env='#env#' and dt='#dt#'
      |group by company_id,user_id,time_flag
    """.stripMargin

  /**
   * Counts order-item rows per user by the item's level_flag. A flag other than low, middle or
   * high gives a null entity.
   */
  val levelCountSql =
    """
      |select a.user_id,'购买力' as entity_type,
      |case b.level_flag
      |when 'low' then '低'
      |when 'middle' then '中'
      |when 'high' then '高'
      |end entity,count(1) as count,a.company_id 
	    |from dim.dim_mp b
      |right join dwd.dwd_trade_order_item_inc a on a.env='#env#'  and a.dt='#dt#' and a.company_id = b.company_id  and a.mp_id = b.id
      |where b.env='#env#' and b.level_flag is not null
      |group by a.company_id,a.user_id,b.level_flag
      """.stripMargin

  // 1920-01-01 was a Thursday, so shifting by 3 maps Sunday to 0
  val weekCountSql =
    """
      |select user_id,'用户行为周偏好' as entity_type,
      |case pmod(datediff(dt, '1920-01-01') - 3, 7)
      |when 0 then '星期天'
      |when 1 then '星期一'
      |when 2 then '星期二'
      |when 3 then '星期三'
      |when 4 then '星期四'
      |when 5 then '星期五'
      |when 6 then '星期六'
      |end entity,
      |count(1) as count,
      |company_id
      |from dwd.dwd_user_behavior_inc where env='#env#' and dt='#dt#'
      |group by dt,company_id,user_id
    """.stripMargin

  var tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_USER_ENTRY_COUNT

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)


    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // The millisecond suffix gives each day's view its own name within this session.
      val userEntryCountTempView = "user_entry_count" + System.currentTimeMillis()
      // union matches columns by position, so all three templates must keep the order user_id,
      // entity_type, entity, count, company_id.
      spark.sql(timeCountSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
        .union(spark.sql(levelCountSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
        .union(spark.sql(weekCountSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
        .createOrReplaceTempView(userEntryCountTempView)

      val resultSql =
        """
            |select user_id,entity_type,entity,count,company_id from
            |#userEntryCountTempView#
            |where entity is not null
          """.stripMargin

      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql.replaceAll("#userEntryCountTempView#", userEntryCountTempView), dataSetRequest.env, dt, spark)
      // The view is dropped only after the insert has read from it, so views do not pile up across
      // the days of the loop.
      SQLUtil.dropTempTable(spark, userEntryCountTempView)
    }
    )

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
