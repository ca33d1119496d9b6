/*
 * Expands sales-forecast plans into one row per product per forecast day, and stores them one run
 * day at a time. For each day in the requested range, it selects the plan products whose plan is
 * effective that day, together with the model code each one uses. It turns each of them into rows
 * for the following 30 days. It passes those rows, with a request narrowed to that forecast
 * window, to `getPredictionPlanDF`, and writes the result to the run day's partition of the plan
 * table.
 */
package com.calvatro.horse.spark.salesprediction

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.common.TableNameContants._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}
import com.calvatro.horse.spark.salesprediction.BIMerchantProductTrainingDaily.getPredictionPlanDF
import com.calvatro.horse.spark.salesprediction.BIMerchantProductTrainingUtil.getSchema

import scala.collection.mutable.ListBuffer

/**
  * 商家pop商品售卖model
  * 输入数据源，输出到表
  */
object BIMerchantProductPredictionPlanDaily extends DataSetCalcTrait[Object] {

  /**
   * Only products whose plan has `effective_start_dt<=dt<=effective_end_dt` are returned; `mp_id`
   * comes back as `id`, and the run day is stamped as a literal `dt` column.
   */
  val productPredictionConfigSql =
    """
      |select a.company_id,a.mp_id as id,a.sales_forecast_plan_id as plan_id,c.sales_forecast_model_code as mode_code,'#dt#' as dt from
      |ods.ods_bi_bi_sales_forecast_plan_product a
      |join ods.ods_bi_bi_sales_forecast_plan b on b.env='#env#' and a.company_id = b.company_id and a.sales_forecast_plan_id = b.id
      |join ods.ods_bi_bi_sales_forecast_model c on c.env='#env#' and a.company_id = c.company_id and a.sales_forecast_model_id = c.id
      |where  a.env='#env#' and b.effective_start_dt<='#dt#' and b.effective_end_dt>='#dt#'
    """.stripMargin

  val tableName = s"${DataBaseNameConstants.DWD}.${DWD_MP_MERCHANT_PRODUCT_PREDICTION_PLAN_INC}"

  override def calcAndSave(dataSetRequest: DataSetRequest) {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    //当取某个时间假设为A 区间则为:[A+1,A+30]
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach {
      day => {
        val dt = DateUtil.getDateDayString(day)
        val calcStartDt = DateUtil.getDaysAfter(day, 1)
        // For run day D the window is D+1 through D+30, matching the comment above; D itself is
        // never forecast.
        val calcEndDate = DateUtil.getDaysAfter(dt, 30)
        // Each Row built below holds company_id, id, plan_id, mode_code, dt in that order, and its
        // values must line up with this schema's columns.
        val schema = getSchema(2)
        val productPredictionConfigDF = spark.sql(productPredictionConfigSql.replaceAll("#dt#", dt).replaceAll("#env#", dataSetRequest.env))

        val newRDD = productPredictionConfigDF.rdd.flatMap {
          row => {
            val company_id = row.getAs[Long]("company_id")
            val id = row.getAs[Long]("id")
            val plan_id = row.getAs[Long]("plan_id")
            val mode_code = row.getAs[String]("mode_code")
            val list = ListBuffer[Row]()
            DateUtil.dateRange(DateTime.parse(calcStartDt), DateTime.parse(calcEndDate), Period.days(1)).foreach {
              d => {
                // This `dt` shadows the run day: each generated row carries its forecast day, not
                // the day the plan was read.
                val dt = DateUtil.getDateDayString(d)
                list += Row(company_id, id, plan_id, mode_code, dt)
              }
            }
            list
          }
        }
        val productPredictionDF = spark.createDataFrame(newRDD, schema)
        // A fresh request carries the same env but the forecast window, so `getPredictionPlanDF`
        // works on D+1..D+30 rather than the outer range.
        val newDataSetRequest = new DataSetRequest
        newDataSetRequest.setEnv(dataSetRequest.env)
        newDataSetRequest.setStartDate(calcStartDt)
        newDataSetRequest.setEndDate(calcEndDate)
        val resultDF = getPredictionPlanDF(productPredictionDF, newDataSetRequest, dt)
        // The output is written under the run day's partition, so each day of the outer loop is
        // stored on its own.
        SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)
      }
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
