/*
 * Produces daily sales predictions and writes them to a table. For each day in the requested
 * range, calcAndSave runs two predictors on a one-day copy of the request and unions their rows.
 * It then applies correctResult, which caps outliers and negatives per key, and correctResult2,
 * which blanks both counts for keys with few distinct values. Finally persist writes the
 * six-column result for that day. Both correction steps group by the first two fields, so all rows
 * for a key are judged together whichever predictor produced them.
 */
package com.calvatro.horse.spark.salesprediction

import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable.ListBuffer

/**
  * 销量预测
  * 将预测结果保存到数据库中
  */
object SalesPrediction extends DataSetCalcTrait[Object] {
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val dateList = DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),
      DateTime.parse(dataSetRequest.endDate), Period.days(1))
    // Each day is predicted, corrected and written separately, so one day's rows never mix with
    // another's in the corrections below.
    dateList.foreach(day => {

      val dt = DateUtil.getDateDayString(day)
      // The copy carries only env, JDBC settings and credentials; start and end are both set to
      // the current day, so each predictor works on that single day.
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      newDataSetRequest.setJdbcUrl(dataSetRequest.getJdbcUrl())
      newDataSetRequest.setUsername(dataSetRequest.getUsername())
      newDataSetRequest.setPassword(dataSetRequest.getPassword())

      val xgboostResult = XGBoostSalesPrediction.predict(newDataSetRequest)
      val expSmoothingResult = BIExpSmoothingDaily.predict(newDataSetRequest)
      val result = xgboostResult.union(expSmoothingResult)

      val newResult = correctResult(result)
      val newResult2 = correctResult2(newResult)
      persist(newResult2, newDataSetRequest)
    })

  }

  /**
   * Rows must already be in the schema's six-field order: ids, corrected count, raw prediction,
   * date, then algorithm name.
   */
  private def persist(rows: RDD[Row], dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val resultSchema = StructType(Array(
      StructField("company_id", LongType, true),
      StructField("mp_id", LongType, true),
      StructField("sale_num", IntegerType, true),
      StructField("predict_sale_num", IntegerType, true),
      StructField("predict_dt", StringType, true),
      StructField("arithmetic", StringType, true)
    ))
    val dataFrame = spark.createDataFrame(rows, resultSchema)
    val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_SALE_NUM_PREDICT_RESULT
    // The start date of the one-day request is the day being written, and it is passed along with
    // the table as dt.
    val dt = dataSetRequest.getStartDate()
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName, dataFrame, dataSetRequest.env, dt, spark)
  }

  //异常值判断与替换
  private def correctResult(result: RDD[Row]): RDD[Row] = {
    // The key joins the first two fields with an underscore, e.g. 7 and 42 give "7_42".
    val newResult = result.map(r => (r.get(0) + "_" + r.get(1), r)).groupByKey().map(r => {
      val sales = r._2
      var totalSale = 0
      var newSales = ListBuffer[Row]()
      sales.foreach(line => {
        totalSale = totalSale + line.get(2).asInstanceOf[Int]
      })
      // Integer division truncates before rounding: a total of 205 over 2 rows gives a mean of
      // 102, not 103.
      val mean = Math.round(totalSale / sales.size)
      //借用对数函数，对均值比较下的不同销量区间设定不同的容忍度，销量基数越大，容忍度越低，反之容忍度越高
      val limit = Math.round(mean * (1 + 2 / Math.log(mean + 10)))
      sales.foreach(sale => {
        val predictSaleNum = sale.get(2).asInstanceOf[Int]
        var saleNum = predictSaleNum
        //超出上限的预测数据替换为上限
        if (predictSaleNum > limit) {
          saleNum = limit.toInt
        }
        //将小于0的异常值替换为0
        if (saleNum < 0) {
          saleNum = 0
        }
        // The capped value becomes sale_num, while the untouched prediction goes to
        // predict_sale_num; input fields 3 and 4 become date and algorithm.
        newSales += Row(sale.get(0), sale.get(1), saleNum, predictSaleNum, sale.get(3), sale.get(4))
      })
      newSales
    }).flatMap(r => r)
    newResult
  }

  //销量取值种类较少且零值不多时，置空销量与预测销量
  private def correctResult2(result: RDD[Row]): RDD[Row] = {
    //DATALINE取自配置exp_training_days，默认27
    val DATALINE = LocalConfigUtil.get("exp_training_days", 27.toString).toInt

    var zeroCount = 0
    val newResult = result.map(r => (r.get(0) + "_" + r.get(1), r)).groupByKey().map(r => {
      val sales = r._2
      // The counter is declared outside the closure and each task reuses its copy across groups,
      // so it must be reset for every key.
      zeroCount = 0
      var set = Set[Int]()
      var newSales = ListBuffer[Row]()
      val dtSalesList = sales.map(dtSales => {
        val salesNum: Int = dtSales.get(2).asInstanceOf[Int]
        if (salesNum == 0) {
          zeroCount = zeroCount + 1
        }
        salesNum
      })
      set ++= dtSalesList
      // With the default of 27, a key is blanked when it has at most 3 distinct counts and at most
      // 27 zeros. For example, counts 0,4,4,4 give 2 distinct values and 1 zero, so both counts
      // become null.
      if (set.size <= (30 - DATALINE) && zeroCount <= DATALINE) {
        sales.foreach(r => {
          newSales += Row(r.get(0), r.get(1), null, null, r.get(4), r.get(5))
        })
      } else {
        sales.foreach(r => {
          newSales += Row(r.get(0), r.get(1), r.get(2), r.get(3), r.get(4), r.get(5))
        })
      }
      newSales
    }).flatMap(r => r)
    newResult
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    // The arguments become a request whose start and end dates bound the daily loop in
    // calcAndSave.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
