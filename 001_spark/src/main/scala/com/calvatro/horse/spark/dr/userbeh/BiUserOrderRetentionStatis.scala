/*
 * Builds order-retention statistics and writes them as a single partition dated by the request end
 * date. The statistics count, for each period and cohort of first-order users, how many distinct
 * users ordered. calcAndSave first resets the partitions for each day in the requested range. It
 * then fills the SQL template with env and a window from DateUtil.getPreviousYearStart(endDate) to
 * endDate, and passes the query to an atomic insert.
 */
package com.calvatro.horse.spark.dr.userbeh

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BiUserOrderRetentionStatis  extends DataSetCalcTrait[Object] {
    def main(args: Array[String]): Unit = {
        val dataSetRequest = EnvUtil.convert(args)
        calcAndSave(dataSetRequest)
    }

    /**
     * The subquery counts distinct users whose new_order_date equals dt, giving the cohort size.
     * Its join keys are a subset of the outer GROUP BY, so collect_set(...)[0] yields that one
     * cohort count per output row. The #env#, #startDt# and #endDt# placeholders are filled in by
     * calcAndSave.
     */
    val orderRetentionSql = {
        """
      |select t.period_type, t.start_date, t.end_date, t.new_order_start_date, t.new_order_end_date, collect_set(t1.new_order_user_num)[0] as new_order_user_num, count(distinct t.user_id) as order_user_num, t.company_id, '#endDt#' as data_dt
      |from ads.ads_user_order_retention_inc t
      |join (
      |select period_type, new_order_start_date, new_order_end_date, company_id, count(distinct user_id) as new_order_user_num
      |from ads.ads_user_order_retention_inc
      |where env = '#env#' and dt >= '#startDt#' and dt <= '#endDt#' and new_order_date = dt
      |group by period_type, new_order_start_date, new_order_end_date, company_id
      |) t1 on t.period_type = t1.period_type and t.new_order_start_date = t1.new_order_start_date and t.new_order_end_date = t1.new_order_end_date and t.company_id = t1.company_id
      |where t.env = '#env#' and t.dt >= '#startDt#' and t.dt <= '#endDt#'
      |group by t.period_type, t.start_date, t.end_date, t.new_order_start_date, t.new_order_end_date, t.company_id
    """.stripMargin
    }

    val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_USER_ORDER_RETENTION_STATIS

    override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
        // 初始化spark运行环境
        val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
        import spark.implicits._

        val env = dataSetRequest.env

        // For every day between start and end date, in one-day steps, the partition is dropped and
        // re-added at the location from SQLUtil.genFullLocation.
        DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
            val dt = DateUtil.getDateDayString(day)
            val tempLocation = SQLUtil.genFullLocation(tableName, env, dt)
            spark.sql(SQLUtil.getDropPartitionSQL(tableName, env, dt))
            spark.sql(SQLUtil.getAddPartitionLocationSQL(tableName, env, dt, tempLocation))
        })

        val startDt = DateUtil.getPreviousYearStart(DateTime.parse(dataSetRequest.endDate))
        val endDt = dataSetRequest.endDate

        val sql = orderRetentionSql.replaceAll("#env#", env).replaceAll("#startDt#", startDt).replaceAll("#endDt#", endDt)
        // The rows are written only under endDt, so a multi-day request still yields one
        // statistics partition.
        SQLUtil.doInsertNewDirectorySQLAtomic(tableName, sql, dataSetRequest.env, endDt, spark)
    }

    override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???
}
