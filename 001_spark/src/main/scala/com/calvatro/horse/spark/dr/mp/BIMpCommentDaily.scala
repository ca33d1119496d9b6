/*
 * Counts product comments for each day and writes the counts into a DR table. Counts are grouped
 * by merchant, company, product, order source fields and rate flag. calcAndSave builds one Spark
 * session, then for each day fills the #env# and #dt# markers. It appends the single-day condition
 * of a new request on alias com, then the group-by, and inserts through
 * SQLUtil.doInsertNewDirectorySQLAtomic.
 */
package com.calvatro.horse.spark.dr.mp

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIMpCommentDaily  extends DataSetCalcTrait[Product]{
  val table=DataBaseNameConstants.DR+"."+TableNameContants.BI_MP_COMMENT_DAILY

  /**
   * The left join keeps comments that have no matching paid order. Their source columns come back
   * null and are counted together. Only comments that are not deleted, are available and have
   * check_flag 0 or 2 are counted.
   */
  val selectSql =
    """select com.merchant_id, com.company_id, com.mp_id, o.terminal_source, o.outer_source, o.inner_source, o.guide_source, com.rate_flag, count(1) as rate_num
      |from ds.sns_merchant_product_comment_inc com
      |left join dw.bi_order_inc o on o.env='#env#' and o.is_pay_order=1 and com.order_code=o.order_code and com.env='#env#' and com.dt='#dt#'
      |where com.is_deleted=0 and com.is_available=1 and com.check_flag in(0,2)""".stripMargin

  val groupSql="group by com.merchant_id, com.company_id, com.mp_id, o.terminal_source, o.outer_source, o.inner_source, o.guide_source, com.rate_flag".stripMargin
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build()
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day=>{
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest=new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // A space goes before groupSql because, unlike the other group-by texts here, it starts with
      // no leading whitespace.
      val calcSql=selectSql.replaceAll("#dt#",dt).replaceAll("#env#",dataSetRequest.env)+SQLUtil.and+newDataSetRequest.getSQLCondition("com")+" "+groupSql
      SQLUtil.doInsertNewDirectorySQLAtomic(table,calcSql,dataSetRequest.env,dt,spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
