/*
 * Trains recommendation models for each day in the request's date range, per model task and
 * company, and writes them to HDFS paths. calcAndSave loads the task and algorithm parameter table
 * once and caches it. For each day it builds one ModelEnv per task and company, then collects an
 * algorithm-to-parameter map for tasks whose date window covers that day and hands it to train.
 * train reads the training rows for each algorithm, prunes old model directories and dispatches to
 * ALS, item CF or user CF.
 */
package com.calvatro.horse.spark.recommendation

import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.{ModelEnv, UserItemScore}
import com.calvatro.horse.spark.recommendation.RecommenUtil.importTaskEnv
import com.calvatro.horse.store.hdfs.HDFSUtil
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.joda.time.{DateTime, Period}

object TrainRecommendation extends DataSetCalcTrait[Object] {

  /**
   * The #company_id#, #env# and #task_arithmetic_company# placeholders are filled by plain text
   * replacement in train, so the values go straight into the SQL.
   */
  val trainDataSql =
    """
      |select guid,mp_id,score
      |from ads.ads_recommend_user_item_training_daily
      |where  company_id = #company_id# and env = '#env#' and task_arithmetic_company = '#task_arithmetic_company#'
      |
    """.stripMargin

  val modelHadoopPath = "/user/mapred/env/#env#/ml/recommendation/model/#task#/#arithmetic#/"
  /**
   * #mapping# becomes "guid" or "mpid" in train, giving two mapping directories beside the model
   * directory.
   */
  val mappingModelHadoopPath = "/user/mapred/env/#env#/ml/recommendation/model/#task#/#mapping#/#arithmetic#/"

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Cached because it is queried again for every day and every task; it is released after the
    // last day.
    val arithmeticParamDF = importTaskEnv(dataSetRequest,spark,RecommenUtil.arithmeticParamSQL).cache()
    val days = DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1))
    days.foreach{
      day => {
        val dt = DateUtil.getDateDayString(day)
        val newDataSetRequest = RecommenUtil.convertDataSetRequest(dataSetRequest,dt)
        // Each row becomes (Row, 1) and groupByKey collapses identical rows. The map key is
        // task_code + "_" + company_id, for example "t1_5", so when several distinct rows share a
        // task and company, collectAsMap keeps only one of them.
        val taskMap = arithmeticParamDF.selectExpr("task_code","channel_code","model_code","train_set_value",
          "test_set_value","company_id","scene_code","terminal_source","is_available","to_date(start_time)","to_date(end_time)").rdd.map{
          row => (Row(row.get(0),row.get(1),row.get(2),row.get(3),row.get(4),row.get(5),row.get(6),row.get(7),row.get(8),row.get(9),row.get(10)),1)
        }.groupByKey().map{
          group => {
            val key = group._1
            val k = key.getAs[String](0) + "_" + key.getAs[Any](5)
            (k,new ModelEnv(key.getAs[String](0),key.getAs[String](1),key.getAs[String](2),
              key.getAs[Long](3).toDouble / 100,key.getAs[Long](4).toDouble / 100,key.getAs[Long](5),dt,
              key.getAs[String](6),key.getAs[String](7),key.getAs[Integer](8),key.getAs[Any](9).toString,key.getAs[Any](10).toString))
          }
        }.collectAsMap()
        taskMap.foreach{
          case (task,modelEnv) => {
            // Dates are compared as strings, which orders them correctly only when dt and the
            // to_date strings share the same zero-padded format.
            if(dt >= modelEnv.start_dt && dt <= modelEnv.end_dt){
              //一个模型任务的参数 arithmetic -> param -> value
              val arithmeticMap = arithmeticParamDF.selectExpr("task_code","company_id","arithmetic_code","start_time","end_time","param_code","value").rdd.
                filter{
                // This keeps the rows whose task_code and company_id match this model task.
                row => row.getAs[Object]("task_code").equals(modelEnv.task) && row.getAs[Any]("company_id") == modelEnv.company_id
              }.map{
                // Duplicate (arithmetic, param, value) triples are removed first; the grouping
                // after that builds one param map per arithmetic, and if a param code has two
                // values, toMap keeps whichever comes last.
                row => (Row(row.getAs[Any]("arithmetic_code"),row.getAs[Any]("param_code"),row.getAs[Any]("value")),1)
              }.groupByKey().map{
                case (row,iter) => {
                  (row.getAs[String](0),(row.getAs[String](1),row.getAs[String](2)))
                }
              }.groupByKey().map{
                case (ari,param) =>{
                  (ari,param.toMap)
                }
              }.collect().toMap
              // Receives the per-day copy of the request, so train sees dt as its start date.
              train(newDataSetRequest,spark,modelEnv,arithmeticMap)
            }
          }
        }
      }
    }
    arithmeticParamDF.unpersist()
  }

  def train(dataSetRequest: DataSetRequest, spark: SparkSession,modelEnv:ModelEnv,paramMap:Map[String,Map[String,String]]): Unit ={
    val start_dt = dataSetRequest.getStartDate()
    val hdfsURI = spark.sparkContext.hadoopConfiguration.get("fs.defaultFS")
    paramMap.foreach{
      case (arithmetic: String,params: Map[String,String]) => {
        // For example, task "t1", algorithm "item_cf" and company 5 give "t1_item_cf_5", which
        // selects the training rows in the SQL filter.
        val task_arithmetic_company = modelEnv.task + "_" + arithmetic + "_" + modelEnv.company_id
        val replaceModelHadoopPath = modelHadoopPath.replaceAll("#env#",dataSetRequest.env).replaceAll("#arithmetic#",arithmetic).replaceAll("#task#",modelEnv.task)
        //mapping存储地址
        val guidMappingHadoopPath = mappingModelHadoopPath.replaceAll("#env#",dataSetRequest.env).replaceAll("#arithmetic#",arithmetic).replaceAll("#task#",modelEnv.task)
          .replaceAll("#mapping#","guid")
        val mpidMappingHadoopPath = mappingModelHadoopPath.replaceAll("#env#",dataSetRequest.env).replaceAll("#arithmetic#",arithmetic).replaceAll("#task#",modelEnv.task)
          .replaceAll("#mapping#","mpid")

        val trainDF = spark.sql(trainDataSql.replaceAll("#env#",dataSetRequest.env)
          .replaceAll("#task_arithmetic_company#",task_arithmetic_company)
          .replaceAll("#company_id#",modelEnv.company_id.toString))
        val trainDataCount = trainDF.rdd.count()
        // With fewer than 10 rows the algorithm is skipped entirely: nothing is pruned and nothing
        // is written.
        if(trainDataCount > 9l){
          val trainRDD = trainDF.rdd.map(row =>{
            // Expects mp_id as a numeric string and score as a decimal; any other types make the
            // row conversion throw.
            new UserItemScore(row.getAs[String](0),row.getAs[String](1).toLong,row.getAs[java.math.BigDecimal](2).doubleValue())
          })
          // Each run writes to a fresh subdirectory named by the current time, "###" and the
          // request start date.
          var newModelHadoopPath = replaceModelHadoopPath + DateUtil.now() + "###" + start_dt
          var guidModelHadoopPath = guidMappingHadoopPath + DateUtil.now() + "###" + start_dt
          var mpidModelHadoopPath = mpidMappingHadoopPath + DateUtil.now() + "###" + start_dt
          //如果目录存在 删掉子目录 只留20个job的
          val hdfsUtil = new HDFSUtil(hdfsURI)
          // Pruning runs only when the base directory already exists, so the first run for a task
          // and algorithm skips it.
          if(HDFSUtil.isExists(replaceModelHadoopPath)){
            hdfsUtil.deleteChildrenPath(replaceModelHadoopPath,20)
          }
          if(HDFSUtil.isExists(guidMappingHadoopPath)){
            hdfsUtil.deleteChildrenPath(guidMappingHadoopPath,20)
          }
          if(HDFSUtil.isExists(mpidMappingHadoopPath)){
            hdfsUtil.deleteChildrenPath(mpidMappingHadoopPath,20)
          }
          //保存模型 根据不同的算法
          arithmetic match {
            // Only ALS is given the three new paths; the CF branches take just the data and
            // parameters.
            case "alternate_least_squares" => ALSArithmetic.trainAndSaveHadoopPath(dataSetRequest,spark,trainRDD,newModelHadoopPath,guidModelHadoopPath,mpidModelHadoopPath,arithmetic,params,modelEnv)
            case "item_cf" => ItemCFDistributedArithmetic.calcEvaluatorAndSave(trainRDD,dataSetRequest,arithmetic,params,modelEnv)
            case "user_cf" => UserCFDistributedArithmetic.calcEvaluatorAndSave(trainRDD,dataSetRequest,arithmetic,params,modelEnv)
            // An unknown algorithm code is only printed, and no model is trained.
            case  _ => println(" zan wu  " + arithmetic)
          }
        }
      }
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
