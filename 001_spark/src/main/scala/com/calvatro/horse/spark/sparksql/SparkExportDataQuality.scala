/*
 * Runs a data-quality job as a Spark batch. It decodes the JSON rules and table info carried by
 * the request, runs each rule's SQL, and writes every returned row as a detail record to one HBase
 * table. It also keeps each rule's row count in a shared result map. After all rules have run, it
 * counts the source table's rows for the request's env, adds the job metadata, and writes one
 * summary record under two row keys to a second HBase table. The summary is filled across the
 * whole rule loop, so it can only be written after that loop ends.
 */
package com.calvatro.horse.spark.sparksql

import java.util
import java.util.UUID

import com.google.gson.Gson
import com.calvatro.horse.model.dataQuality.{DataQualityRuleDto, DataQualityTableInfoDto}
import com.calvatro.horse.spark.common.{EnvUtil, GsonUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.hbase.{HBaseRDDStore, HBaseWriteRequest}
import com.calvatro.horse.spark.model.DataQualityRuleEnum
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Dataset

import scala.collection.JavaConversions.asScalaBuffer

object SparkExportDataQuality extends DataSetCalcTrait[Product] {

  val job_id = "job_id"
  val job_name = "job_name"
  val data_dt = "data_dt"
  val batch_id = "batch_id"
  val company_id = "company_id"
  val is_multilist = "is_multilist"
  /**
   * Used in place of the field name in a rule's count key when the table info marks a multi-list
   * check.
   */
  val accuracy_value = "matchedFraction"
  /**
   * splitOper joins the parts of a result key and ruleTypeSplit joins a rule's types; for example,
   * types A and B with id 7 on field f give the key "f###A&&B###7".
   */
  val splitOper = "###"
  val ruleTypeSplit = "&&"

  val gson: Gson = GsonUtil.getInstance()
  val qualityRecordTableName: String = TableNameContants.DATA_QUALITY_MISS_RECORD
  val qualityResultTableName: String = TableNameContants.DATA_QUALITY

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val env = dataSetRequest.env
    val companyId = dataSetRequest.getCompanyId
    val qualityRecordWriteRequest = new HBaseWriteRequest(env, companyId, qualityRecordTableName)
    val qualityResultWriteRequest = new HBaseWriteRequest(env, companyId, qualityResultTableName)
    qualityRecordWriteRequest.setSparkSession(spark)
    qualityResultWriteRequest.setSparkSession(spark)

    val qualityJobId = dataSetRequest.getDataQualityJobId
    var qualityBatchId = dataSetRequest.getDataQualityBatchId
    var qualityRules = dataSetRequest.getDataQualityRule
    var qualityTableInfo = dataSetRequest.getDataQualityTableInfo
    // The data date is the batch id up to its first underscore, so "x_3" gives "x"; an id with no
    // underscore yields the whole id.
    val dt = qualityBatchId.split("_")(0)

    println("qualityJobId: " + qualityJobId)
    println("qualityBatchId: " + qualityBatchId)
    println("qualityRule: " + new String(qualityRules, "UTF-8"))
    println("qualityTableInfo: " + new String(qualityTableInfo, "UTF-8"))
    // Rules are first decoded as generic objects; each one is converted back to JSON and decoded
    // again as DataQualityRuleDto inside the loop.
    val dataQualityRules: util.ArrayList[Object] = gson.fromJson(new String(qualityRules, "UTF-8"), classOf[util.ArrayList[Object]])

    val dataQualityTableInfo = gson.fromJson(new String(qualityTableInfo, "UTF-8"), classOf[DataQualityTableInfoDto])

    // The pattern needs parseTableInfo to return exactly four strings, in this order.
    val Array(sourceTable, targetTable, sourceWhereExr, targetWhereExr) = parseTableInfo(dataQualityTableInfo)
    val qualityResultDataMap = new util.HashMap[String, Array[Byte]]()
    var qualityResultMap = new util.HashMap[String, util.HashMap[String, Array[Byte]]]()
    for (i <- 0 to dataQualityRules.size() - 1) {
      val qualityRule: DataQualityRuleDto = gson.fromJson(gson.toJson(dataQualityRules.get(i)), classOf[DataQualityRuleDto])
      val ruleTypes = qualityRule.getRuleTypes
      val builder = new StringBuilder
      // Appends the separator after every type except the last, so the result has no trailing
      // "&&"; an empty list gives "".
      for (j <- 0 to ruleTypes.size() - 1) {
        if (j == ruleTypes.size() - 1) {
          builder.append(ruleTypes(j))
        } else {
          builder.append(ruleTypes(j)).append(ruleTypeSplit)
        }
      }
      val ruleType = builder.toString()
      val field = qualityRule.getField
      val ruleTypeId = qualityRule.getRuleTypeId
      var sql = qualityRule.getSql
      if (sql.equals("")) {

      } else {
        try {
          println("" + sql)
          val dataDF = spark.sql(sql)
          val columns = dataDF.columns
          val qualityRecordRDD: RDD[HBaseRecord] = dataDF.rdd.map {
            row => {
              // The random UUID suffix gives each row its own key, so rows from the same rule,
              // field and batch do not overwrite one another.
              val rowKey = env + "_" + companyId + "_" + qualityJobId + "_" + qualityBatchId + "_" + field + "_" + ruleTypeId + "_" + UUID.randomUUID().toString
              val incrementMap = new util.HashMap[String, Array[Byte]]()
              for (col <- columns) {
                val value = row.getAs[Any](col)
                // Every column is stored as its string form in the default family, and a null
                // value is stored as the text "null".
                incrementMap.put(col, if (value != null) Bytes.toBytes(value.toString) else Bytes.toBytes("null"))
              }
              val recordMap = new util.HashMap[String, util.HashMap[String, Array[Byte]]]()
              recordMap.put(HBaseRDDStore.defaultColumnFamily, incrementMap)
              new HBaseRecord(rowKey, recordMap)
            }
          }

          HBaseRDDStore.write(qualityRecordWriteRequest, qualityRecordRDD)

          // The count key starts with matchedFraction in multi-list mode and with the rule's field
          // otherwise; a later rule that produces the same key replaces the earlier count in the
          // map.
          if (1 == dataQualityTableInfo.getIsMultilist) {
            qualityResultDataMap.put(accuracy_value + splitOper + ruleType + splitOper + ruleTypeId, Bytes.toBytes(qualityRecordRDD.count()))
          } else {
            qualityResultDataMap.put(field + splitOper + ruleType + splitOper + ruleTypeId, Bytes.toBytes(qualityRecordRDD.count()))
          }
        } catch {
          // Logs the query and rethrows, so the job stops before the summary record is written.
          case ex: Exception => {
            println("sql error:  " + sql)
            throw ex
          }
        }
      }
    }
    // 是增量
    var totalCount = 0l
    // For incremental tables the count is limited by the source partition expression plus the env
    // filter; for full loads only the env filter applies. take(1)(0) reads the single row that
    // count(*) returns.
    if (1 == dataQualityTableInfo.getIsIncr) {
      totalCount = spark.sql(total_count_sql.replace("#table#", sourceTable).replace("#where#", " " + sourceWhereExr + " and env = '" + env + "'")).take(1).apply(0).getAs[Long](0)
    } else { //全量
      totalCount = spark.sql(total_count_sql.replace("#table#", sourceTable).replace("#where#", " env = '" + env + "'")).take(1).apply(0).getAs[Long](0)
    }
    println("totalCount: " + totalCount)
    qualityResultDataMap.put(is_multilist, Bytes.toBytes(dataQualityTableInfo.getIsMultilist))
    qualityResultDataMap.put(DataQualityRuleEnum.TOTAL_COUNT, Bytes.toBytes(totalCount))
    qualityResultDataMap.put(job_id, Bytes.toBytes(qualityJobId))
    qualityResultDataMap.put(batch_id, Bytes.toBytes(qualityBatchId))
    qualityResultDataMap.put(job_name, Bytes.toBytes(dataSetRequest.getDataQualityJobName))
    qualityResultDataMap.put(company_id, Bytes.toBytes(companyId))
    qualityResultDataMap.put(data_dt, Bytes.toBytes(dt))

    qualityResultMap.put(HBaseRDDStore.defaultColumnFamily, qualityResultDataMap)

    // The same summary map is stored under env_company_job_batch and under env_company_batch_job,
    // so it can be reached by starting from either id.
    val qualityResultRDD = spark.sparkContext.parallelize(Seq(
      new HBaseRecord(env + "_" + companyId + "_" + qualityJobId + "_" + qualityBatchId, qualityResultMap)
      , new HBaseRecord(env + "_" + companyId + "_" + qualityBatchId + "_" + qualityJobId, qualityResultMap)
    ))

    HBaseRDDStore.write(qualityResultWriteRequest, qualityResultRDD)

  }

  /**
   * Builds "database.table" names and selects the partition expressions; the target table and
   * target expression stay empty unless isMultilist is 1.
   */
  private def parseTableInfo(tableInfo: DataQualityTableInfoDto): Array[String] = {
    var sourceTable = ""
    var targetTable = ""
    var sourceWhereExr = ""
    var targetWhereExr = ""
    if (1 == tableInfo.getIsMultilist) {
      sourceTable = tableInfo.getSourceDatabase + "." + tableInfo.getSourceTable
      sourceWhereExr = tableInfo.getSourcePartition
      targetTable = tableInfo.getTargetDatabase + "." + tableInfo.getTargetTable
      targetWhereExr = tableInfo.getTargetPartition
    } else {
      sourceTable = tableInfo.getSourceDatabase + "." + tableInfo.getSourceTable
      sourceWhereExr = tableInfo.getSourcePartition
    }

    Array(sourceTable, targetTable, sourceWhereExr, targetWhereExr)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {
    ???
  }

  /**
   * The #table# and #where# placeholders are filled by plain string replacement before the query
   * runs.
   */
  val total_count_sql: String =
    """
      |select count(*) FROM #table# WHERE #where#
      |""".stripMargin

  /**
   * Converts the command-line arguments into a request and runs the whole job on it.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)

    calcAndSave(dataSetRequest)
  }
}
