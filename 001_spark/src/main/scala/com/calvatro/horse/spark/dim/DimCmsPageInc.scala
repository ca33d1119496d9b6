/*
 * Copies CMS page rows one day at a time. For each day from the request's start date to its end
 * date, the page query is run for that env and dt, and its result is written to the DIM CMS page
 * table with that day passed along. Each day gets its own query and write, in order.
 */
package com.calvatro.horse.spark.dim

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.UserJoinItem
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object DimCmsPageInc extends DataSetCalcTrait[UserJoinItem] {

  val table = s"${DataBaseNameConstants.DIM}.${TableNameContants.DIM_CMS_PAGE_INC}"
  val cms_page_sql =
    """
			|select
      |  id,
      |  name,
      |  type,
      |  create_time,
      |  company_id
      |FROM ods.ods_cms_cms_page_inc a
      |where a.env='#env#' and a.dt = '#dt#'
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Both dates go through DateTime.parse, so they must be ISO-style strings; a malformed one
    // throws before any day is written.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)

      val resultDF = spark.sql(cms_page_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, dt, spark)
    })

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[UserJoinItem] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest)
  }
}
