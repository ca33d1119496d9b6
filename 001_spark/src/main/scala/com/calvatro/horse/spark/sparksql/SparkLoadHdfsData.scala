/*
 * Registers Hive partitions over per-day HDFS directories for a job described in JSON. main parses
 * the first argument into a JobContext for loadData. loadData opens one Spark session, walks the
 * date range in one-day steps and, for each day, drops and re-adds the table's (env, dt)
 * partition, with names and values escaped by the quoting helpers.
 */
package com.calvatro.horse.spark.sparksql

import com.calvatro.horse.spark.common.SparkSessionBuilder
import org.joda.time.{DateTime, Period}
import com.calvatro.horse.spark.common.DateUtil
import com.calvatro.horse.spark.model.JobContext
import org.apache.commons.lang.StringUtils
import com.calvatro.horse.spark.common.DataBaseNameConstants
import com.calvatro.horse.spark.common.GsonUtil

object SparkLoadHdfsData {

  /**
   * Doubles inner backticks, so a`b becomes `a``b`.
   */
  private def quoteIdent(name: String): String = "`" + name.replace("`", "``") + "`"

  /**
   * Backslashes are escaped before quotes, or the backslash added in front of a quote would itself
   * be doubled; it's becomes 'it\'s'.
   */
  private def quoteLiteral(value: String): String =
    "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

  def loadData(jobContext: JobContext) = {

    val params = jobContext.getParams
    // partitions are only re-attached when both start and end dates are given
    var is_inc = 1
    if(StringUtils.isEmpty(params.getStartDt) || StringUtils.isEmpty(params.getEndDt)) {
      is_inc = 0
    }
    val session = SparkSessionBuilder.build(params.getEnv + "_" + params.getHiveTable)
    DateUtil.dateRange(DateTime.parse(params.getStartDt), DateTime.parse(params.getEndDt), Period.days(1)).foreach {
      day => {
        val dt = DateUtil.getDateDayString(day)
          val hiveTable = params.getHiveTable
        println("=========hiveTable:"+hiveTable)
        var db = DataBaseNameConstants.ODS
        var table = params.getHiveTable
        // dw.events yields database dw and table events; without a dot, the ODS database and the
        // whole name are used.
        if(hiveTable!=null && hiveTable.contains(".")){
          db =  hiveTable.split("\\.")(0)
          table =  hiveTable.split("\\.")(1)
        }
        if(is_inc == 1){
          val qualifiedTable = quoteIdent(db) + "." + quoteIdent(table)
          val envLiteral = quoteLiteral(params.getEnv)
          val dtLiteral = quoteLiteral(dt)
          val locationLiteral = quoteLiteral(s"/flume/kafka/ads/user_behavior_source_inc/${params.getEnv}/$dt")
          // Dropping first lets the add succeed when the partition already exists, so reruns
          // repoint it.
          session.sql(s"""alter table $qualifiedTable drop if exists partition(env=$envLiteral,dt=$dtLiteral)""")
          session.sql(s"""alter table $qualifiedTable add partition(env=$envLiteral,dt=$dtLiteral) location $locationLiteral""")
        }
      }
    }

  }

  def main(args: Array[String]): Unit = {
    if (args.length > 0) println("args:" + args(0))
    try {
      if (args.length > 0) {
        // Only the first argument is read, as the whole JobContext in JSON.
        val jobContext = GsonUtil.getInstance().fromJson(args(0), classOf[JobContext])
        loadData(jobContext)
      }else{
        println("================SparkLoadData参数不存在===================")
      }

    } catch {
      // Failures are printed and rethrown, so the job ends with an error.
      case e: Exception =>
        println(e.getMessage)
        throw e
    }
  }
}
