/*
 * Runs a day-by-day batch: for each date in the request's range, it builds one model task per task
 * code and company from a cached table of algorithm parameters, then sends each active task's
 * algorithms to a training routine. The parameter DataFrame is loaded once and cached. It is
 * reused for every day and every task, and it is unpersisted only after the whole loop, so that
 * release must stay after all days finish. Command-line arguments enter through main.
 */
package com.calvatro.horse.spark.recommendation

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.ModelEnv
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.joda.time.{DateTime, Period}

object ActionTrainingRecommendation extends DataSetCalcTrait[Object] {

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    //sparkSession 执行分发算法使用
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    //算法标签参数
    val arithmeticParamDF: DataFrame = RecommenUtil.importTaskEnv(dataSetRequest,spark,RecommenUtil.arithmeticParamSQL).cache()

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1))
      .foreach(day => {
        val dt = DateUtil.getDateDayString(day)
        // This per-day request, not the original one, is what every training call below receives.
        val newDataSetRequest = RecommenUtil.convertDataSetRequest(dataSetRequest,dt)
        // key: task_code + "_" + company_id
        val taskMap: scala.collection.Map[String, ModelEnv] = arithmeticParamDF
          .selectExpr("task_code","channel_code","model_code","train_set_value","test_set_value","company_id","scene_code","terminal_source","is_available","to_date(start_time)","to_date(end_time)")
          .rdd.map(row => (Row(row.get(0), row.get(1), row.get(2), row.get(3), row.get(4), row.get(5), row.get(6), row.get(7), row.get(8), row.get(9), row.get(10)), 1)).groupByKey()
          .map(row => (row._1.getAs[String](0) + "_" + row._1.getAs[Any](5),
            new ModelEnv(row._1.getAs[String](0), row._1.getAs[String](1), row._1.getAs[String](2),
              row._1.getAs[Long](3).toDouble / 100, row._1.getAs[Long](4).toDouble / 100,
              row._1.getAs[Long](5), dt, row._1.getAs[String](6), row._1.getAs[String](7), row._1.getAs[Integer](8),
              row._1.getAs[Any](9).toString, row._1.getAs[Any](10).toString)))
          .collectAsMap()
        // Task keys join task_code and company_id, so task "t1" for company 7 gives "t1_7". Train
        // and test values are divided by 100, so 80 becomes 0.8. If two distinct rows share a key,
        // collectAsMap keeps just one. The date test compares strings and is inclusive at both
        // ends.
        taskMap.foreach { case (task, modelEnv) =>
          if(dt >= modelEnv.start_dt && dt <= modelEnv.end_dt){
            // Keeps the rows whose task_code and company_id match this model task.
            val arithmeticMap: Map[String, Map[String, String]] = arithmeticParamDF
              .selectExpr("task_code","company_id","arithmetic_code","start_time","end_time","param_code","value")
              .rdd
              .filter(row => row.getAs[String]("task_code").equals(modelEnv.task) && row.getAs[Any]("company_id") == modelEnv.company_id)
              .map(row => (Row(row.getAs[String]("arithmetic_code"), row.getAs[String]("param_code"), row.getAs[String]("value")), 1)).groupByKey()
              .map { case (row, _) => (row.getAs[String](0), (row.getAs[String](1), row.getAs[String](2))) }
              .groupByKey()
              .map { case (ari, param) => (ari, param.toMap) }
              .collect().toMap
            // Deduplicating whole rows before grouping leaves one entry per algorithm code. Within
            // an algorithm, toMap keeps only the last value for a repeated param_code.
            arithmeticMap.foreach { case (arithmetic, params) =>
              // The three known codes all call the same trainer and pass the code along. Any other
              // code only prints a message and trains nothing.
              arithmetic match {
                case "alternate_least_squares" => TrainingDailyRecommendation.calcUserPreferAndSave(newDataSetRequest,arithmetic,params,modelEnv)
                case "item_cf" => TrainingDailyRecommendation.calcUserPreferAndSave(newDataSetRequest,arithmetic,params,modelEnv)
                case "user_cf" => TrainingDailyRecommendation.calcUserPreferAndSave(newDataSetRequest,arithmetic,params,modelEnv)
                case _ => println(modelEnv.task + " 尚无" + arithmetic + "算法")
              }
            }
          }
        }
      })

    // Releases the cached parameters once every day has been processed.
    arithmeticParamDF.unpersist()
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
    * 主入口
    */
  def main(args: Array[String]): Unit = {
    // Builds the request from the command-line arguments before running the whole date range.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
