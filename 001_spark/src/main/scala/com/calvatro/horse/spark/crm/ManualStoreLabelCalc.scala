/*
 * Computes which stores carry each manually defined store label and overwrites a relation table
 * with the result. calcManualStoreLabel drives the run: it puts the Elasticsearch connection
 * settings on the SparkConf before the session is built, reads the label rows over JDBC, and turns
 * each label's JSON condition into a bool query through buildEsQuery and the recursive
 * dealReverseCondition. Store ids that match are read from the index, held on the driver as
 * "company=label=store" strings, and then turned into a DataFrame for export.
 */
package com.calvatro.horse.spark.crm

import com.alibaba.fastjson.JSON
import com.calvatro.horse.model.crm.ConditionValueDTO
import com.calvatro.horse.model.label.{ProfileConditionEnum, ProfileField}
import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.label.ProfileSearchRequestConverter
import com.calvatro.horse.spark.sparksql.SparkExportData
import org.apache.spark.{SparkConf, SparkException}
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.apache.spark.sql.{Row, SaveMode, SparkSession}
import org.elasticsearch.hadoop.EsHadoopException
import org.elasticsearch.index.query.BoolQueryBuilder
import org.elasticsearch.spark.rdd.EsSpark

object ManualStoreLabelCalc {

  /**
   * Keeps labels that are not deleted and whose classify row matches on both code and company and
   * carries the listed type flags.
   */
  val manualLabelSql =
    """
      |SELECT t.id, t.label_classify_code, t.label_name, t.label_value, t.company_id
      |FROM bi.label t
      |JOIN bi.label_classify t1 ON t1.is_deleted = 0 AND t.label_classify_code = t1.code and t.company_id=t1.company_id
      |WHERE t.is_deleted = 0
      |and t1.label_classify_type = 2 and t1.label_type = 1 and t1.change_type = 1 and t1.label_relevance_object = 3
    """.stripMargin

  def calcManualStoreLabel(dataSetRequest: DataSetRequest): Unit = {

    val sparkConf: SparkConf = new SparkConf()
    val esNodes = dataSetRequest.properties.getProperty("es.nodes")
    val esPort = dataSetRequest.properties.getProperty("es.port")
    val esUser = dataSetRequest.properties.getProperty("es.net.http.auth.user")
    val esPass = dataSetRequest.properties.getProperty("es.net.http.auth.pass")
    // Auth settings are set only when given, so a run without them connects with no credentials.
    if (esUser != null) {
      sparkConf.set("es.net.http.auth.user", esUser)
    }
    if (esPass != null) {
      sparkConf.set("es.net.http.auth.pass", esPass)
    }
    println(s"esNodes: ${esNodes}")
    println(s"esPort: ${esPort}")
    sparkConf.set("es.nodes", esNodes)
    sparkConf.set("es.port", esPort)
    // With discovery off and WAN-only mode on, the connector talks only to the listed nodes.
    sparkConf.set("es.nodes.discovery", "false")
    sparkConf.set("es.nodes.wan.only", "true")
    val resource = "opluso_alias"

    val spark: SparkSession = SparkSessionBuilder.build(sparkConf)

    // collect() brings every label row to the driver, so the loop below runs there and starts one
    // Elasticsearch job per label.
    val storeManualLabel = spark.read.format("jdbc")
      .options(Map("url" -> dataSetRequest.jdbcUrl,
        "driver" -> dataSetRequest.driver,
        "dbtable" -> s"(${manualLabelSql}) as temporary_table ",
        "user" -> dataSetRequest.username,
        "password" -> dataSetRequest.password)).load().collect()

    import scala.collection.mutable.ArrayBuffer
    // Each entry is "companyId=labelId=storeId"; for example, company 7, label 42 and store 1001
    // give "7=42=1001".
    val storeLabel = new ArrayBuffer[String]()
    storeManualLabel.foreach(row => {
      val labelId = row.getAs[Long]("id")
      val companyId = row.getAs[Long]("company_id")
      val labelValue = row.getAs[String]("label_value")
      // A bad condition for one label, such as bad JSON or an unknown enum name, skips only that
      // label's stores; the other labels are still written. Elasticsearch and Spark job errors fail
      // the run, so the table is not overwritten.
      try {
        val storeIds: Array[Long] = getStoreIdsByCondition(spark.sparkContext, resource, labelValue, companyId)
        storeIds.foreach(storeId => {storeLabel += s"${companyId}=${labelId}=${storeId}"})
      } catch {
        case e: EsHadoopException => throw e
        case e: SparkException => throw e
        case e: Exception => e.printStackTrace(); println(e.getMessage)
      }
    })

    val storeLabelArray: Array[String] = storeLabel.toArray
    val rdd = spark.sparkContext.parallelize(storeLabelArray)
    // Splitting on "=" gives back the three ids in the same order as the schema below.
    val storeManualLabelRdd = rdd.map(line => line.split("=")).map(p => Row(p(0).toLong, p(1).toLong, p(2).toLong))
    val schema = StructType(List(
      StructField("company_id", LongType, true),
      StructField("label_id", LongType, true),
      StructField("store_id", LongType, true)
    ))
    val df = spark.createDataFrame(storeManualLabelRdd, schema)
    val table = "bi.store_manual_label_relation"
    // Overwrite mode replaces the table with this run's rows for all labels together.
    SparkExportData.exportData(df, SaveMode.Overwrite, dataSetRequest.getJdbcUrl, table, dataSetRequest.getUsername, dataSetRequest.getPassword)
  }

  /**
   * Runs the label's query against the alias and collects the ids of matching stores to the
   * driver.
   */
  def getStoreIdsByCondition(sparkContext: org.apache.spark.SparkContext, resource: String, labelValue: String, companyId: Long): Array[Long] = {
    val query: String = buildEsQuery(labelValue, companyId)

    val esRdd = EsSpark.esRDD(sparkContext, resource, query)
    // the store id is the part of the document id after the first "_"
    val storeIds = esRdd.map(line => {
      // A document id without "_" or with a non-numeric part stays 0 and is dropped by the filter;
      // for example, "12_345" gives 345.
      var storeId = 0L
      try {
        storeId = line._1.split("_")(1).toLong
      } catch {
        case e: Exception => e.printStackTrace(); println(e.getMessage)
      }
      storeId
    }).filter(_ > 0).collect()
    storeIds
  }

  def buildEsQuery(labelValue: String, companyId: Long): String = {
    val conditionValue = JSON.parseObject(labelValue, classOf[ConditionValueDTO])
    val boolQueryBuilder: BoolQueryBuilder = new BoolQueryBuilder
    // The top-level action decides how the root's direct conditions join the root query.
    dealReverseCondition(boolQueryBuilder, conditionValue.getAction, conditionValue, companyId)
    boolQueryBuilder.toString
  }

  /**
   * A child that has children gets its own BoolQueryBuilder, attached under the parent's action
   * and filled using the child's own action. A leaf becomes a field comparison added under the
   * parent's action. Null or empty children add nothing.
   */
  def dealReverseCondition(boolQueryBuilder: BoolQueryBuilder, action: String, conditionValue: ConditionValueDTO, companyId: Long): Unit = {
    val childConditions = conditionValue.getChildren
    if (childConditions != null && childConditions.length > 0) for (childCondition <- childConditions) {
      if (childCondition.getChildren != null && childCondition.getChildren.length > 0) {
        val childQueryBuilder: BoolQueryBuilder = new BoolQueryBuilder
        addBoolQueryBuilder(boolQueryBuilder, action, childQueryBuilder)
        dealReverseCondition(childQueryBuilder, childCondition.getAction, childCondition, companyId)
      }
      else {
        // The leaf's kind comes from select, or from type when select is null; if both are null,
        // the leaf is skipped. An unknown name makes valueOf throw, and the per-label handler
        // catches that.
        var key: String = childCondition.getSelect
        if (childCondition.getSelect == null) key = childCondition.getType
        if (key != null) {
          val fieldCompare = ProfileConditionEnum.valueOf(key).getProfileFieldCompare(childCondition)
          fieldCompare.setProfileField(ProfileField.valueOf(childCondition.getKey))
          ProfileSearchRequestConverter.buildFieldCompare(boolQueryBuilder, action, fieldCompare, "merchant", companyId)
        }
      }
    }
  }

  /**
   * The action is matched ignoring case; any other value leaves the child builder unattached, so
   * its conditions never reach the query.
   */
  def addBoolQueryBuilder(boolQueryBuilder: BoolQueryBuilder, action: String, childQueryBuilder: BoolQueryBuilder): Any = {
    if (childQueryBuilder == null) return
    if (action.equalsIgnoreCase("must")) boolQueryBuilder.must(childQueryBuilder)
    else if (action.equalsIgnoreCase("should")) boolQueryBuilder.should(childQueryBuilder)
    else if (action.equalsIgnoreCase("must_not")) boolQueryBuilder.mustNot(childQueryBuilder)
  }

  def main(args: Array[String]): Unit = {
    // The arguments become the request that carries the JDBC and Elasticsearch connection details.
    val dataSetRequest = EnvUtil.convert(args)
    ManualStoreLabelCalc.calcManualStoreLabel(dataSetRequest)
  }
}
