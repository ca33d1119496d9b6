/*
 * For each day in the requested range, builds per-user keyword search statistics from
 * dw.bi_user_behavior_inc and writes them into the DR daily search table for that day. Jump counts
 * come from a scan on the driver over the day's rows, ordered by user, company and time. Search
 * counts come from a SQL group-by. The two meet through temporary views that are left-joined into
 * the final insert.
 */
package com.calvatro.horse.spark.dr.userbeh

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.sql.types.{ByteType, LongType, StringType, StructField, StructType}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable.ListBuffer

object BIUserSearchDaily extends DataSetCalcTrait[Product] {

  val table = DataBaseNameConstants.DR+"."+TableNameContants.BI_USER_SEARCH_DAILY

  val selectSql =
    """select user_id, company_id, terminal_source, outer_source, keyword, pre_page, cur_page, create_time
                    |from dw.bi_user_behavior_inc""".stripMargin

  val selectSql2 =
    """select user_id, company_id, terminal_source, outer_source, keyword, count(1) as search_count
                    |from dw.bi_user_behavior_inc""".stripMargin

  val selectSql3 =
    """select a.user_id, a.company_id, a.terminal_source, a.outer_source, a.keyword, a.search_count, if(b.jump_count is null, 0, b.jump_count), '#dt#' as data_dt
                   """.stripMargin

  val orderSql =
    """order by user_id, company_id, create_time""".stripMargin

  val groupSql =
    """group by user_id, company_id, terminal_source, outer_source, keyword""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build()
    // Each day gets its own request, so getSQLCondition limits both queries to that single day.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // The scan below relies on this order: a search row must come before the later rows of the
      // same user and company that leave its page.
      val behaviorSql = selectSql + " " + SQLUtil.where + newDataSetRequest.getSQLCondition + " " + orderSql
      val behaviorDS = spark.sql(behaviorSql)
      val behaviorCollect = behaviorDS.collect()
      val jumpCountListBuffer = new ListBuffer[List[Any]]
      var currentKeyword: String = null
      var searchPageUrl: String = null
      var jumpCountKeyList: List[Any] = null
      // a row with keyword and current page opens a search; a later row whose previous page is that page counts as one jump
      for (i <- 0 until behaviorCollect.length) {
        // Indexes follow selectSql: 0 user_id, 1 company_id, 2 terminal_source, 3 outer_source, 4
        // keyword, 5 pre_page, 6 cur_page.
        if (behaviorCollect(i)(4) != null && behaviorCollect(i)(6) != null) {
          currentKeyword = behaviorCollect(i).getAs(4)
          searchPageUrl = behaviorCollect(i).getAs(6)
          jumpCountKeyList = List(behaviorCollect(i)(0), behaviorCollect(i)(1), behaviorCollect(i)(2), behaviorCollect(i)(3), behaviorCollect(i)(4))
        } else if (searchPageUrl != null && jumpCountKeyList(0) == behaviorCollect(i)(0) && jumpCountKeyList(1) == behaviorCollect(i)(1)) {
          if (searchPageUrl equals behaviorCollect(i).getAs(5)) {
            // Clearing the state after the first match means each search adds at most one jump.
            jumpCountListBuffer.append(jumpCountKeyList)
            currentKeyword = null
            jumpCountKeyList = null
            searchPageUrl = null
          }
        }
      }
      // Identical keys are summed. A key appended twice becomes (key, 2) and then a Row with
      // jump_count 2.
      val jumpCountRdd = spark.sparkContext.parallelize(jumpCountListBuffer).map((_, 1)).reduceByKey(_ + _).map(line => {
        Row(line._1(0), line._1(1), line._1(2), line._1(3), line._1(4), line._2.toLong)
      })
      // The Row values must match these types at runtime. terminal_source, for example, must
      // arrive as a Byte.
      val schema = StructType(
        Array(
          StructField("user_id", LongType, true),
          StructField("company_id", LongType, true),
          StructField("terminal_source", ByteType, true),
          StructField("outer_source", StringType, true),
          StructField("keyword", StringType, true),
          StructField("jump_count", LongType, true)
        )
      )
      val jumpCountDataFrame = spark.createDataFrame(jumpCountRdd,schema)
      val jumpCountTempview = "bi_user_search_jumpcount_tempview" + System.currentTimeMillis()
      val searchCountTempview = "bi_user_search_searchcount_tempview" + System.currentTimeMillis()
      jumpCountDataFrame.createOrReplaceTempView(jumpCountTempview)
      val behaviorSql2 = selectSql2 + " " + SQLUtil.where + newDataSetRequest.getSQLCondition + " " + groupSql
      val behaviorDS2 = spark.sql(behaviorSql2)
      behaviorDS2.createOrReplaceTempView(searchCountTempview)
      // #dt# becomes the data_dt column. The left join keeps searches with no jump, and if() turns
      // their null jump_count into 0. Null user_ids are matched to each other explicitly.
      val resultSql = selectSql3.replaceAll("#dt#", dt) + s" from ${searchCountTempview} a left join ${jumpCountTempview} b" +
        s"""
                         | on (a.user_id = b.user_id or (a.user_id is null and b.user_id is null))
                         | and a.company_id = b.company_id
                         | and a.terminal_source = b.terminal_source
                         | and a.outer_source = b.outer_source
                         | and a.keyword = b.keyword
                        """.stripMargin
      // Writes this day's result under the request's env and the day string.
      SQLUtil.doInsertNewDirectorySQLAtomic(table, resultSql, dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  /**
   * Builds the request from the command-line arguments and runs the whole day range.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest)
  }
}
