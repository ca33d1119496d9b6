/*
 * Forecasts daily sales for each company_id and mp_id pair with OpenForecast exponential smoothing
 * models. supplementaryData first turns the training rows into one sale count per day of the
 * history window, using zero for days with no sale. calExpSmoothing then groups those counts by
 * pair and picks a triple, double or simple model from the history length. It forecasts 30 days,
 * starting the day after the request's start date. Between steps, rows are packed as comma- and
 * pipe-joined strings in single-column Rows, then split back into typed columns.
 */
package com.calvatro.horse.spark.ml.algorithm.expsmoothing

import java.util
import java.util.Date

import com.calvatro.horse.spark.common.{DateUtil, PredictDate}
import com.calvatro.horse.spark.ds.DataSetRequest
import net.sourceforge.openforecast.{DataPoint, DataSet, Observation}
import net.sourceforge.openforecast.models.{DoubleExponentialSmoothingModel, SimpleExponentialSmoothingModel, TripleExponentialSmoothingModel}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}

import scala.collection.JavaConversions._

object ExpSmoothingPredict {

  /**
   * Returns rows of (company_id, mp_id, integer sale_num, predict_dt, "expsmoothing"). A pair with
   * fewer than three history days produces no rows.
   */
  def calExpSmoothing(trainingDataRDD: RDD[Row], dataSetRequest: DataSetRequest, spark: SparkSession, timeSpan: Int): RDD[Row] = {

    //预测从开始日期的后一天起
    val dt = DateUtil.getDaysAfter(new Date(DateUtil.getDateTime(dataSetRequest.startDate).getTime), 1)

    //获取补足的零销售历史数据(需要根据训练集对原始数据进行补全，若当天没有销售则销售额为0)
    val supplementaryDataRDD: RDD[Row] = supplementaryData(trainingDataRDD, dataSetRequest, timeSpan)

    //（company_id+mp_id, Iterable[Row])
    val groupRDD: RDD[(String, Iterable[Row])] = supplementaryDataRDD.map(row => {
      (row.getAs[Long](0).toString + "_" + row.getAs[Any](1), row)
    }).groupByKey()

    // The key is split on the underscore back into company_id and mp_id, and both must later parse
    // as Long.
    val aggRDD: RDD[Row] = groupRDD.map(row => {
      val keys = row._1.split("_")
      val company_id = keys(0)
      val mp_id = keys(1)
      val add = 1
      val trainingDataSet: DataSet = new DataSet()
      trainingDataSet.setTimeVariable("day")
      val period = 30
      trainingDataSet.setPeriodsPerYear(period)
      // Observations are numbered 1, 2, 3 and so on, so after the loop this counter equals the
      // number of history days plus one; every threshold below compares against it.
      var trainDataSetSort: Int = add
      row._2.foreach(f = f => {
        val observation = new Observation(f.getAs[Long](2))
        observation.setIndependentValue("day", trainDataSetSort)
        trainingDataSet.add(observation)
        trainDataSetSort += add
      })

      var simpleModel: SimpleExponentialSmoothingModel = new SimpleExponentialSmoothingModel(0.5)
      var doubleModel: DoubleExponentialSmoothingModel = new DoubleExponentialSmoothingModel(0.5, 0.5)
      var tripleModel: TripleExponentialSmoothingModel = new TripleExponentialSmoothingModel(0.5, 0.5, 0.5)

      // With n history days the counter is n+1, so 60 or more days selects triple smoothing with a
      // 30-day season, 7 to 59 days selects double, and 3 to 6 days selects simple. For example, a
      // 10-day window gives 11, which selects the double model. Only the chosen model is fitted.
      if (trainDataSetSort > (period * 2)) {
        tripleModel = TripleExponentialSmoothingModel.getBestFitModel(trainingDataSet)
      } else if (trainDataSetSort > 7) {
        doubleModel = DoubleExponentialSmoothingModel.getBestFitModel(trainingDataSet)
      } else if (trainDataSetSort > 3) {
        simpleModel = SimpleExponentialSmoothingModel.getBestFitModel(trainingDataSet)
      }

      val predictDateList: util.List[String] = PredictDate.getSpecifiedDayAfter(dt, period)
      val predictDataSet: DataSet = new DataSet
      // Forecast points continue the day index right after the last history day, so the 30
      // predictions fall on days n+1 through n+30.
      var predictDataSetSort: Int = trainDataSetSort

      for (predictDate <- predictDateList) {
        val observation: DataPoint = new Observation(0)
        observation.setIndependentValue("day", predictDataSetSort)
        predictDataSet.add(observation)
        predictDataSetSort += add

      }

      var resultDataSet: DataSet = new DataSet
      if (trainDataSetSort > (period * 2)) {
        //三次指数平滑
        resultDataSet = tripleModel.forecast(predictDataSet)
      } else if (trainDataSetSort > 7) {
        //二次指数平滑
        resultDataSet = doubleModel.forecast(predictDataSet)
      } else if (trainDataSetSort > 3) {
        //一次指数平滑
        resultDataSet = simpleModel.forecast(predictDataSet)
      }

      // Placeholder for pairs with too little history to model. Its last field, "invalid", lands
      // in predict_dt, and the filter after parsing drops it.
      var resultRow = Row(company_id + "," + mp_id + "," + 0 + ",invalid")
      if (trainDataSetSort > 3) {
        val setIt = resultDataSet.iterator()
        var string: String = ""
        var resultDataSetSort = 0
        while (setIt.hasNext()) {
          val point = setIt.next()
          val sale_num: String = point.getDependentValue.toString
          // Each forecast point is matched by position to the date at the same index in
          // predictDateList.
          val predict_dt: String = predictDateList.get(resultDataSetSort)
          string += company_id + "," + mp_id + "," + sale_num + "," + predict_dt + "|"
          resultDataSetSort += add
        }
        string = string.substring(0, string.length() - 1)
        resultRow = Row(string)
      }
      resultRow
    })

    val splitRDD: RDD[String] = aggRDD.flatMap(_.getAs[String](0).split("\\|"))
    val result = splitRDD.map(line => {
      val strings = line.split(",")
      val company_id = strings(0).toLong
      val mp_id = strings(1).toLong
      var sale_num = 0
      // A NaN forecast is stored as 0. Other values are truncated toward zero by toInt, so 4.8
      // becomes 4.
      if (!strings(2).equals("NaN")) {
        sale_num = strings(2).toDouble.toInt
      }
      val predict_dt = strings(3)
      val algorithm = "expsmoothing"
      val row = Row(company_id, mp_id, sale_num, predict_dt, algorithm)
      row
    }).filter(!_.getAs[Any](3).equals("invalid"))
    result
  }

  //获取补足的零销售历史数据(需要根据训练集对原始数据进行补全，若当天没有销售则销售额为0)
  def supplementaryData(trainingDataRDD: RDD[Row], dataSetRequest: DataSetRequest, timeSpan: Int): RDD[Row] = {
    // The window starts timeSpan days before the start date, and the date list built from it gives
    // the days each pair is filled in for.
    val halfTime = DateUtil.getDaysBefore(new Date(DateUtil.getDateTime(dataSetRequest.startDate).getTime), timeSpan)
    val strings = PredictDate.getSpecifiedDayAfter(halfTime, timeSpan)
    val supplementaryRDD = trainingDataRDD.map(row => {
      (row.getAs[Long]("company_id").toString + "_" + row.getAs[Any]("mp_id"), row)
    }).groupByKey().map(row => {
      val keys = row._1.split("_")
      val company_id = keys(0)
      val mp_id = keys(1)
      val sale_num = 0
      var str: String = ""
      val value = row._2
      // Maps each recorded dt to its sale_num. If a dt appears twice, the last row seen wins.
      val saveSalesNum: util.HashMap[String, Long] = new util.HashMap()
      value.foreach(f => {
        saveSalesNum.put(f.getAs("dt"), f.getAs("sale_num"))
      })

      // Emits one entry per window date, in list order, with 0 where the pair has no row for that
      // day. Each entry ends with an empty fourth field, which split(",") drops, so every entry
      // parses as three fields.
      for (i <- 0 to strings.size() - 1) {
        if (saveSalesNum.containsKey(strings.get(i))) {
          str += (company_id + "," + mp_id + "," + saveSalesNum.get(strings.get(i)) + "," + "|")
        } else {
          str += (company_id + "," + mp_id + "," + sale_num + "," + "|")
        }
      }
      str = str.substring(0, str.length - 1)
      Row(str)
    })

    val splitRDD: RDD[String] = supplementaryRDD.flatMap(_.getAs[String](0).split("\\|"))

    val result = splitRDD.map(line => {
      val strings = line.split(",")
      val company_id = strings(0).toLong
      val mp_id = strings(1).toLong
      val sale_num = strings(2).toLong
      val row = Row(company_id, mp_id, sale_num)
      row
    })
    //返回结果，每个mp的时间内的销售额
    result
  }
}
