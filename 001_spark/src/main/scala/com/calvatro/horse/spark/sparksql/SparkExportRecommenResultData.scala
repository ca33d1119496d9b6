/*
 * Copies recommendation results from HBase into the relational table bi.bi_recommend_result and
 * replaces its contents on each run. main turns the command-line arguments into a DataSetRequest.
 * calcAndSave then reads that env's records through RecommenHBaseStore and maps each record into a
 * Row that fits a nine-column schema. It writes the frame through SparkExportData in Overwrite
 * mode.
 */
package com.calvatro.horse.spark.sparksql

import com.calvatro.horse.spark.common.{EnvUtil, GsonUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.hbase.{HBaseReadRequest, RecommenHBaseStore}
import org.apache.spark.sql.{Dataset, Row, SaveMode}
import org.apache.spark.sql.types.{IntegerType, LongType, StringType, StructField, StructType}

object SparkExportRecommenResultData extends DataSetCalcTrait[Object] {
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    println(s"env: ${dataSetRequest.env}, startDate: ${dataSetRequest.startDate}, endDate: ${dataSetRequest.endDate}")
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    //从HBase读取数据
    val hbaseReadRequest = new HBaseReadRequest(dataSetRequest.env, null, RecommenHBaseStore.tableName)
    hbaseReadRequest.setSparkSession(spark)
    val recommenResultRDD = RecommenHBaseStore.read_recommen_aggs_guid(hbaseReadRequest)
    val recommenResultSchema = new StructType(Array(
      StructField("guid", StringType, true),
      StructField("items", StringType, true),
      StructField("scene_code", StringType, true),
      StructField("channel_code", StringType, true),
      StructField("terminal_source", StringType, true),
      StructField("task_id", StringType, true),
      StructField("arithmetic", StringType, true),
      StructField("company_id", LongType, true),
      StructField("is_deleted", IntegerType, true)
    ))

    // Row values must follow the schema's field order. company_id is converted to Long to match
    // LongType, and is_deleted is always 0, because rows are checked against the schema only when
    // the frame is evaluated.
    val recommenRows = recommenResultRDD.map { line =>
      Row(line.getGuid(),line.getItems(),line.getScene_code(),line.getChannel_code(),line.getTerminal_source(),line.getTask_id()
        ,line.getArithmetic(),line.getCompany_id().toLong,0
      )
    }

    val df = spark.createDataFrame(recommenRows, recommenResultSchema)
    val table = "bi.bi_recommend_result"
    // Overwrite replaces all existing rows of the target table on every run.
    SparkExportData.exportData(df, SaveMode.Overwrite, dataSetRequest.getJdbcUrl(), table, dataSetRequest.getUsername(), dataSetRequest.getPassword())
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    this.calcAndSave(dataSetRequest)
  }

}
