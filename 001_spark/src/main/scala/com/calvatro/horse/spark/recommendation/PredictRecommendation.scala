/*
 * Runs the recommendation prediction job. It first clears the last-result partition for the
 * request's env and rebuilds the preference and similarity matrices. It then loads task and
 * algorithm parameters once and walks each day from the start date to the end date. For each day,
 * a UDF decides which tasks are due. Each due, available task gets its per-algorithm parameter
 * maps and goes to predict, which dispatches to ALS, item-based CF or user-based CF; all of them
 * write into the same partition location.
 */
package com.calvatro.horse.spark.recommendation

import com.calvatro.horse.spark.common.DateUtil.dateRange
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.ModelEnv
import com.calvatro.horse.store.hdfs.HDFSUtil.isExists
import com.calvatro.horse.spark.common.HDFSOperation.delete
import com.calvatro.horse.store.hdfs.HDFSUtil
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

/**
  * @description 执行预测任务
  */
object PredictRecommendation extends DataSetCalcTrait[Object] {
  /**
   * The placeholders #env#, #task# and #arithmetic# are replaced in predict, and the newest child
   * directory under the result is used as the model.
   */
  val modelHadoopPath = "/user/mapred/env/#env#/ml/recommendation/model/#task#/#arithmetic#/"

  /**
   * Same layout plus #mapping#, which predict fills with "guid" or "mpid" to locate the two
   * ID-mapping models.
   */
  val mappingModelHadoopPath = "/user/mapred/env/#env#/ml/recommendation/model/#task#/#mapping#/#arithmetic#/"

  val LastResultTableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_RECOMMEND_LAST_RESULT}"

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env
    val location = SQLUtil.genFullLocation(LastResultTableName,env)
    // Drop partition, delete its files, then re-add it at the same location, so every later
    // prediction for every day writes into an emptied partition.
    spark.sql(SQLUtil.getDropPartitionSQL(LastResultTableName,env))
    delete(location)
    spark.sql(SQLUtil.getAddPartitionLocationSQL(LastResultTableName,env,location))
    calcSimilarityMatrix(dataSetRequest)
    // Cached because it is reread once per day to build the task map and again for each due task.
    val arithmeticParamDF = RecommenUtil.importTaskEnv(dataSetRequest, spark, RecommenUtil.arithmeticParamSQL).cache()
    // returns the day itself when the task runs on it, otherwise "1"
    spark.udf.register("transfer_time", (startTime: String, endTime: String, periodType: Int, now: String, execute_time: Integer, day: Integer) => {
      // Dates are yyyy-MM-dd strings, so lexical comparison matches date order. The returned "1"
      // never equals a date, which marks the task as not due.
      if (now >= startTime && now <= endTime) {
        periodType match {
          case 1 => now
          // Weekly case compares against day of month. For example, execute_time 3 and the 10th
          // give 3 == 10 % 7, so it runs.
          case 2 => if (execute_time % 7 == (day % 7)) now else "1"
          case 3 => if (execute_time == day) now else "1"
          case _ => "1"
        }
      } else {
        "1"
      }
    })
    dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = RecommenUtil.convertDataSetRequest(dataSetRequest, dt)
      // One row per parameter repeats each task, so grouping on all twelve columns removes
      // duplicates; the count is ignored.
      val taskMap = arithmeticParamDF.selectExpr("task_code", "channel_code", "model_code", "train_set_value",
        "test_set_value", "company_id", s"transfer_time(to_date(start_time), to_date(end_time),period_type,'${dt}',execute_time,day('${dt}')) as ex_dt",
        "scene_code", "terminal_source", "is_available", "to_date(start_time)", "to_date(end_time)").rdd.map(row => {
        ((Row(row.get(0), row.get(1), row.get(2), row.get(3), row.get(4), row.get(5), row.get(6),
          row.get(7), row.get(8), row.get(9), row.get(10), row.get(11)), 1))
      }).groupByKey().map { case (row, iter) => {
        // Key is task_code plus company_id, e.g. "t1_42"; collectAsMap keeps only one ModelEnv per
        // key. Train and test values are percentages, so 80 becomes 0.8.
        val key = row.getAs[String](0) + "_" + row.getAs[Long](5)
        (key, new ModelEnv(row.getAs[String](0), row.getAs[String](1), row.getAs[String](2),
          row.getAs[Long](3).toDouble / 100, row.getAs[Long](4).toDouble / 100, row.getAs[Long](5), row.getAs[String](6), row.getAs[String](7),
          row.getAs[String](8), row.getAs[Integer](9), row.getAs[Any](10).toString, row.getAs[Any](11).toString))
      }
      }.collectAsMap()
      taskMap.foreach { case (task, modelEnv) => {
        // ex_dt equals dt only when transfer_time judged the task due on this day.
        if (modelEnv.exDt.equals(dt) && 1 == modelEnv.is_available) {
          // Filters the cached table to this task and company, removes duplicate (arithmetic,
          // param, value) rows, then builds arithmetic -> (param_code -> value), e.g. "item_cf" ->
          // ("k" -> "10").
          val arithmeticMap = arithmeticParamDF.selectExpr("task_code", "company_id", "arithmetic_code", "start_time", "end_time",
            "param_code", "value").rdd.filter(row => row.getAs[Any]("task_code").equals(modelEnv.task) && row.getAs[Any]("company_id") == modelEnv.company_id).map(row => {
            ((Row(row.getAs[String]("arithmetic_code"), row.getAs[String]("param_code"), row.getAs[String]("value")), 1))
          }).groupByKey().map { case (row, iter) => {
            (row.getAs[String](0), (row.getAs[String](1), row.getAs[String](2)))
          }
          }.groupByKey.map { case (ari, param) => (ari, param.toMap) }.collect().toMap
          predict(newDataSetRequest, modelEnv, arithmeticMap,location)
        }
      }
      }
    })
    arithmeticParamDF.unpersist()
  }

  /**
    * 计算相似矩阵
    *
    * @param dataSetRequest
    */
  private def calcSimilarityMatrix(dataSetRequest: DataSetRequest) = {
    BISimilarityMatrixCalc.calcUserPreferAndSave(dataSetRequest) //计算用户偏好
    BISimilarityMatrixCalc.calcItemSimilarityAndSave(dataSetRequest) //计算物品间相似度
    BISimilarityMatrixCalc.calcUserSimilarityAndSave(dataSetRequest) //计算用户间相似度
  }

  def predict(dataSetRequest: DataSetRequest, modelEnv: ModelEnv, paramMap: Map[String, Map[String, String]],location:String): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val hdfsURI = spark.sparkContext.hadoopConfiguration.get("fs.defaultFS")
    paramMap.foreach { case (arithmetic: String, params: Map[String, String]) => {
      val replaceModelHadoopPath = modelHadoopPath.replaceAll("#env#", dataSetRequest.env).replaceAll("#arithmetic#",
        arithmetic).replaceAll("#task#", modelEnv.task)
      val guidMappingHadoopPath = mappingModelHadoopPath.replaceAll("#env#", dataSetRequest.env).replaceAll("#arithmetic#",
        arithmetic).replaceAll("#task#", modelEnv.task).replaceAll("#mapping#", "guid")
      val mpidMappingHadoopPath = mappingModelHadoopPath.replaceAll("#env#", dataSetRequest.env).replaceAll("#arithmetic#",
        arithmetic).replaceAll("#task#", modelEnv.task).replaceAll("#mapping#", "mpid")
      arithmetic match {
        case "alternate_least_squares" => {
          // Appends the newest child directory name to the base model path.
          val modelPath = replaceModelHadoopPath+ new HDFSUtil(hdfsURI).getLastestChildrenPathName(replaceModelHadoopPath)
          val guidModelPath = guidMappingHadoopPath + new HDFSUtil(hdfsURI).getLastestChildrenPathName(guidMappingHadoopPath)
          val mpidModelPath =mpidMappingHadoopPath + new HDFSUtil(hdfsURI).getLastestChildrenPathName(mpidMappingHadoopPath)
          // ALS runs only when the model directory and both mapping directories exist; otherwise
          // this algorithm is skipped.
          if (isExists(replaceModelHadoopPath) && isExists(guidMappingHadoopPath) && isExists(mpidMappingHadoopPath)) {
            ALSArithmetic.predictAndSaveHive(dataSetRequest, spark, modelPath, guidModelPath, mpidModelPath, arithmetic, params, modelEnv,location)
          }
        }
        case "item_cf" => ItemCFDistributedArithmetic.predictionAndSaveHive(dataSetRequest, arithmetic, params, modelEnv,location)
        case "user_cf" => UserCFDistributedArithmetic.predictionAndSaveHive(dataSetRequest, arithmetic, params, modelEnv,location)
        // Unrecognised algorithm codes are ignored.
        case _ =>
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
