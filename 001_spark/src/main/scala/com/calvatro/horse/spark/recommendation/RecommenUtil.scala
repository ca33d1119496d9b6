/*
 * Helpers for the recommendation job: loading task settings over JDBC into a DataFrame, deriving a
 * per-date copy of a request, running one parameterised MySQL update, and scoring functions for
 * similarity and ranking accuracy. The request supplies the connection settings to both the load
 * and the update paths. The other functions work only on their arguments, and share no state.
 */
package com.calvatro.horse.spark.recommendation

import java.sql.{Connection, DriverManager, PreparedStatement}

import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SparkSession}

object RecommenUtil {

  /**
    * 计算模型参数的SQL
    */
  val arithmeticParamSQL =
    """
      |SELECT
      |e.task_code,
      |e.scene_code,
      |e.terminal_source,
      |e.channel_code,
      |e.train_set_value,
      |e.test_set_value,
      |e.period_type * 1 AS period_type,
      |e.execute_time,
      |e.company_id,
      |e.is_available,
      |a.model_code,
      |a.arithmetic_code,
      |e.start_time,
      |e.end_time,
      |d.param_code,
      |d.value,
      |d.suggestion
      |FROM search.recommend_task e
      |LEFT JOIN search.recommend_model_arithmetic a ON e.offline_model_code = a.model_code AND e.`company_id` = a.`company_id`
      |LEFT JOIN search.recommend_arithmetic_param d ON e.task_code = d.task_code AND a.model_code = d.model_code AND a.arithmetic_code = d.arithmetic_code AND a.`company_id` = d.`company_id`
      |WHERE e.is_deleted = 0 AND a.is_deleted = 0 AND d.is_deleted = 0
      |""".stripMargin

  /**
    * 获取任务运行环境
    */
  def importTaskEnv(dataSetRequest: DataSetRequest, spark: SparkSession, sql: String): DataFrame = {
    val taskEnvDF: DataFrame = spark.read.format("jdbc").options(
      Map(
        "url" -> dataSetRequest.jdbcUrl,
        "driver" -> dataSetRequest.driver,
        "dbtable" -> s"(${sql}) as temporary_table ",
        "user" -> dataSetRequest.username,
        "password" -> dataSetRequest.password
      )).load()
    taskEnvDF
  }

  /**
    * dataSetRequest属性转换
    */
  def convertDataSetRequest(dataSetRequest: DataSetRequest, dt: String): DataSetRequest = {
    // Only env, the URL and the credentials are carried over, and both dates become dt. The driver
    // and other fields keep the new object's defaults.
    val newDataSetRequest = new DataSetRequest
    newDataSetRequest.setEnv(dataSetRequest.env)
    newDataSetRequest.setStartDate(dt)
    newDataSetRequest.setEndDate(dt)
    newDataSetRequest.setJdbcUrl(dataSetRequest.getJdbcUrl)
    newDataSetRequest.setUsername(dataSetRequest.getUsername)
    newDataSetRequest.setPassword(dataSetRequest.getPassword)
    newDataSetRequest
  }

  /**
    * 更新mysql数据
    */
  def updateToMysql(dataSetRequest: DataSetRequest, datas: Array[Any], sql: String): Unit = {
    Class.forName(dataSetRequest.getDriver)
    var conn: Connection = null
    var pstmt: PreparedStatement = null
    try {
      conn = DriverManager.getConnection(dataSetRequest.getJdbcUrl, dataSetRequest.getUsername, dataSetRequest.getPassword)
      pstmt = conn.prepareStatement(sql)
      // Values are bound by 1-based position in array order. With null or empty data nothing is
      // executed.
      if (datas != null && datas.nonEmpty) {
        for (i <- 0 until datas.length) {
          pstmt.setObject(i + 1, datas(i))
        }
        pstmt.executeUpdate()
      }
    } catch {
      // Errors are printed and not rethrown, so the caller cannot tell that the update failed. The
      // finally block still closes both resources.
      case e: Exception => e.printStackTrace()
    } finally {
      if (pstmt != null) {
        pstmt.close()
      }
      if (conn != null) {
        conn.close()
      }
    }
  }

  // 相似度计算
  def cosin(score1: Double, score2: Double): Double = {
    var cos: Double = 0.0
    // Divides the smaller score by the larger and scales by the smaller. For 2 and 4 this gives
    // 2/4*2 = 1.0, and a zero divisor yields 0.0.
    if (score1 <= score2 && score1 != null && score2 != null) {
      if (score2 == 0)
        return 0.0
      else
        cos = score1 / score2 * score1
    } else if (score1 > score2 && score1 != null && score2 != null) {
      if (score1 == 0)
        return 0.0
      else
        cos = score2 / score1 * score2
    }

    cos
  }

  def pearson(spark: SparkSession, score1: Double, score2: Double): Double = {
    val data =
      spark.sparkContext.parallelize(Seq(Vectors.dense(score1), Vectors.dense(score2)))
    // The two one-value vectors form a single column, and the result matrix is turned into an
    // array. NaN entries count as 1.0, and the mean of all entries is returned.
    val correlation = Statistics.corr(data, "pearson")
    val array = correlation.toArray.map(cor => {
      var result = cor
      if (cor.isNaN) {
        result = 1.0
      }
      result
    })
    array.sum / array.length
  }

  /**
    * 计算平均准确率
    */
  def meanAveragePrecision(predictedAndTrueForRanking: RDD[(Array[Long], Array[Long])]): Double = {
    val evScores = predictedAndTrueForRanking.map {
      case (pred, lab) =>
        val labSet = lab.toSet
        // Duplicate labels collapse in the set. For pred [5,7] and labels [7,9] one hit gives 1/2
        // = 0.5.
        if (labSet.nonEmpty) {
          var i = 0
          var precSum = 0.0
          val n = pred.length
          // 统计每个预测值在实际值中出现的次数,并按预测位置给定不同权重
          while (i < n) {
            labSet.foreach {
              case (label) =>
                if (label == pred(i)) {
                  // 预测位置超过10且与实际集合大小相差超过10的命中权重为0.5，其余为1
                  if (i > 10 && Math.abs(labSet.size - i) > 10) {
                    precSum = precSum + 0.5
                  } else {
                    precSum = precSum + 1
                  }
                }
            }
            i += 1
          }
          // 计算准确率
          precSum / labSet.size
        } else {
          0.0
        }
    }
    // 计算平均准确率
    val mapk = evScores.sum() / evScores.count() * 100
    mapk
  }
}
