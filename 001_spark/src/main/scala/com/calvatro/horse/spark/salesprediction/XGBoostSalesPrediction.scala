/*
 * Trains and applies an XGBoost regression model for product sales, reading features from Hive
 * tables through Spark SQL after filling placeholders by string replacement. train gets labeled
 * rows for a date range, saves a model under a new timestamped HDFS directory, then has HDFSUtil
 * trim that directory. predict loads the child directory picked by getLastestChildrenPathName and
 * turns keyed feature rows into rows of ids, rounded sales, date and mode. Both use
 * modelHadoopPath and toArrayDouble, so the two queries must list features in the same order.
 */
package com.calvatro.horse.spark.salesprediction

import java.util.Date

import com.calvatro.horse.api.common.DateUtil
import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.ml.algorithm.xgboost.XGBoostSpark
import com.calvatro.horse.store.hdfs.HDFSUtil
import org.apache.spark.ml.feature.LabeledPoint
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row

import scala.collection.mutable.{ListBuffer, WrappedArray}

object XGBoostSalesPrediction {

  /**
   * The first three columns become the row key; every column after them is a feature, in the same
   * order as trainDataSql.
   */
  val predictDataSql =
    """
        |select company_id,
        |mp_id,
        |predict_dt,
        |price,is_promotion,is_regular_product,positive_count,comments,color,size,price_elastic,is_new_product,
        |promotion_level,festival,weekday,month,season,weather
        |from dwd.dwd_mp_merchant_product_prediction_plan_inc
        |where env='#env#' and dt='#dt#' and mode_code='xgboost'
      """.stripMargin


  /**
   * sales_num is the label and must stay first; the other columns are the features.
   */
  val trainDataSql =
    """
      |select
      |sales_num,
      |price,is_promotion,is_regular_product,positive_count,comments,color,size,price_elastic,is_new_product,
      |promotion_level,festival,weekday,month,season,weather
      |from ads.ads_merchant_product_training_daily
      |where env='#env#' and dt>='#start_dt#' and dt<= '#end_dt#'
    """.stripMargin

  /**
   * train appends a new directory name here, and predict reads a child of it.
   */
  val modelHadoopPath="/user/mapred/env/#env#/ml/saleprediction/model/xgboost/"

  def predict(dataSetRequest: DataSetRequest): RDD[Row] = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val dt=dataSetRequest.getStartDate()
    val newPredictDataSql=predictDataSql.replaceAll("#dt#",dt)
      .replaceAll("#env#",dataSetRequest.env)

    val predictDF = spark.sql(newPredictDataSql)

    // key is company_id_mp_id_predict_dt, features are the remaining columns
    val predictRDD = predictDF.rdd.map(r => {
      (r.get(0) + "_" + r.get(1)+"_"+r.get(2), toArrayDouble(r.toSeq.drop(1).drop(1).drop(1)))
    })

    val hdfsURI = spark.sparkContext.hadoopConfiguration.get("fs.defaultFS")
    val replaceModelHadoopPath=modelHadoopPath.replaceAll("#env#",dataSetRequest.env)

    // With no model directory, an empty RDD is returned instead of failing.
    val rdd=if(HDFSUtil.isExists(replaceModelHadoopPath)) {
      val modelPath = replaceModelHadoopPath + new HDFSUtil(hdfsURI).getLastestChildrenPathName(replaceModelHadoopPath)

      val resultRDD = XGBoostSpark.regressionPredict(predictRDD, 0.0, modelPath).map(r => {
        // The key "12_345_d" gives company 12, mp 345 and predict_dt "d"; predict_dt must hold no
        // underscore, since only strings(2) is kept.
        val strings = r._1.split("_")
        val company_id = strings(0).toLong
        val mp_id = strings(1).toLong
        // The prediction is rounded half up, so 3.6 becomes 4.
        val sale_num = Math.round(r._2).toInt
        val predict_dt = strings(2)
        Row(company_id, mp_id, sale_num, predict_dt, "xgboost")
      })
      resultRDD
    }else{
      spark.sparkContext.makeRDD[Row](Nil)
    }

    rdd
  }

  def train(dataSetRequest: DataSetRequest) = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val start_dt=dataSetRequest.getStartDate()
    val end_dt=dataSetRequest.getEndDate()
    val newTrainDataSql=trainDataSql.replaceAll("#env#",dataSetRequest.env)
      .replaceAll("#start_dt#",start_dt)
      .replaceAll("#end_dt#",end_dt)


    val trainDF = spark.sql(newTrainDataSql)

    val trainDataCount = trainDF.rdd.count()

    // Two or fewer rows train nothing and write no model.
    if (trainDataCount > 2) {
      val trainRDD = trainDF.rdd.map(r => {
        // The label is cast to Long, so sales_num must arrive as a bigint.
        LabeledPoint(r.get(0).asInstanceOf[Long], new DenseVector(toArrayDouble(r.toSeq.drop(1))))
      })

      val hdfsURI = spark.sparkContext.hadoopConfiguration.get("fs.defaultFS")
      val replaceModelHadoopPath=modelHadoopPath.replaceAll("#env#",dataSetRequest.env)
      // The name is the current timestamp, then "###", then start_dt and end_dt joined by "_".
      val newModelHadoopPath=replaceModelHadoopPath+DateUtil.format(new Date(),DateUtil.YMD_HMS_FORMAT_underline)+"###"+start_dt+"_"+end_dt

      XGBoostSpark.regressionTrainAndSaveHadoopPath(trainRDD, newModelHadoopPath)
      // Runs only after the model has been saved.
      new HDFSUtil(hdfsURI).deleteChildrenPath(replaceModelHadoopPath,20)
    }
  }

  /**
   * Flattens a row into features. Arrays are appended element by element, numbers are converted to
   * Double, and a string such as "[1.0, 2.5]" adds 1.0 and 2.5. Null and other types add nothing,
   * so such a row yields a shorter vector.
   */
  private def toArrayDouble(seq: Seq[Any]): Array[Double] = {
    var values = new ListBuffer[Double]()
    seq.map(value => {
      if (value.isInstanceOf[WrappedArray[Double]]) {
        values ++= value.asInstanceOf[WrappedArray[Double]]
      }else if(value.isInstanceOf[Integer]){
        values+=value.asInstanceOf[Integer].toDouble;
      }else if(value.isInstanceOf[Long]){
        values+=value.asInstanceOf[Long].toDouble

      }else if(value.isInstanceOf[Double]){
        values+=value.asInstanceOf[Double]

      }else if(value.isInstanceOf[String]){
        val valueStr = value.asInstanceOf[String]
        // a string such as "[1.0,2.0]" holds a vector of features
        if (valueStr.startsWith("[")) {
          values ++= valueStr.trim.substring(1, valueStr.length - 1).split(",").map(_.trim.toDouble)
        }
      }
    })
    values.toArray
  }
  /**
   * Only training is run from the command line.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    train(dataSetRequest)
  }
}
