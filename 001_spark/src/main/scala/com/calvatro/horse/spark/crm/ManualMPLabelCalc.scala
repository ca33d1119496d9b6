/*
 * Computes which mp ids each manual label applies to and stores the pairs in a relation table.
 * Label rows are read over JDBC and collected to the driver. For each row, the label_value
 * condition JSON is turned into an Elasticsearch bool query: buildEsQuery parses it,
 * dealReverseCondition walks the condition tree, and addBoolQueryBuilder nests the groups. The
 * matching document ids are turned into mp ids. All company/label/mp triples are gathered as
 * strings, rebuilt into rows and exported with SaveMode.Overwrite.
 */
package com.calvatro.horse.spark.crm

import com.alibaba.fastjson.JSON
import com.calvatro.horse.model.crm.ConditionValueDTO
import com.calvatro.horse.model.label.{ProfileConditionEnum, ProfileField, ProfileFieldCompare}
import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.label.ProfileSearchRequestConverter
import com.calvatro.horse.spark.sparksql.SparkExportData
import org.apache.spark.{SparkConf, SparkContext, SparkException}
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.apache.spark.sql.{Row, SaveMode}
import org.elasticsearch.hadoop.EsHadoopException
import org.elasticsearch.index.query.BoolQueryBuilder
import org.elasticsearch.spark.rdd.EsSpark

import scala.collection.mutable.ArrayBuffer

object ManualMPLabelCalc {

  /**
   * Keeps non-deleted labels whose classify row is non-deleted, belongs to the same company and
   * matches the four fixed classify flags; label_value carries the condition JSON read by
   * buildEsQuery.
   */
  val manualLabelSql =
    """
      |SELECT t.id, t.label_classify_code, t.label_name, t.label_value, t.company_id
      |FROM bi.label t
      |JOIN bi.label_classify t1 ON t1.is_deleted = 0 AND t.label_classify_code = t1.code and t.company_id=t1.company_id
      |WHERE t.is_deleted = 0
      |and t1.label_classify_type = 2 and t1.label_type = 1 and t1.change_type = 1 and t1.label_relevance_object = 2
    """.stripMargin

  def calcManualMPLabel(dataSetRequest: DataSetRequest): Unit = {
    val sparkConf = new SparkConf()
    val esNodes = dataSetRequest.properties.getProperty("es.nodes")
    val esPort = dataSetRequest.properties.getProperty("es.port")
    val esUser =  dataSetRequest.properties.getProperty("es.net.http.auth.user")
    val esPass =  dataSetRequest.properties.getProperty("es.net.http.auth.pass")
    // Credentials are set only when the properties supply them, so they can be left out for a
    // cluster without auth.
    if(esUser!=null){
      sparkConf.set("es.net.http.auth.user",esUser)
    }
    if(esPass!=null){
      sparkConf.set("es.net.http.auth.pass",esPass)
    }
    println("esNodes: " + esNodes)
    println("esPort: " + esPort)
    sparkConf.set("es.nodes", esNodes)
    sparkConf.set("es.port", esPort)
    // With discovery off and wan-only on, the connector talks only to the configured nodes.
    sparkConf.set("es.nodes.discovery", "false")
    sparkConf.set("es.nodes.wan.only", "true")

    // Index or alias searched by every label's query.
    val resource = "opluso_alias"
    val spark = SparkSessionBuilder.build(sparkConf)
    val sparkContext = spark.sparkContext
    // Collected to the driver because each label row then launches its own Elasticsearch job from
    // the driver-side loop, which needs the SparkContext.
    val mpManualLabel = spark.read
      .format("jdbc")
      .options(
        Map("url" -> dataSetRequest.jdbcUrl,
          "driver" -> dataSetRequest.driver,
          "dbtable" -> s"(${manualLabelSql}) as temporary_table ",
          "user" -> dataSetRequest.username,
          "password" -> dataSetRequest.password)).load().collect()

    // entries of the form companyId=labelId=mpId
    var mpLabel=ArrayBuffer[String]()
    mpManualLabel.foreach(row => {
      val labelId:Long=row.getAs("id")
      val companyId:Long=row.getAs("company_id")
      val labelValue:String=row.getAs("label_value")
      try{
        val mpIds:Array[Long]=getMpIdsByCondition(sparkContext,resource,labelValue,companyId)
        for(mpId<-mpIds){
          mpLabel+=s"$companyId=$labelId=$mpId"
        }
      }catch {
        // Elasticsearch and Spark job errors fail the run, so the table is not overwritten.
        case ex:EsHadoopException => throw ex
        case ex:SparkException => throw ex
        // A bad condition for one label (unparsable condition JSON, unknown enum key) is printed
        // and skipped; the other labels are still written.
        case ex:Exception =>{
          println(ex.getMessage)
        }
      }
    })

    val mpLabelArray=mpLabel.toArray
    val rdd = spark.sparkContext.parallelize(mpLabelArray)
    // Ids are Longs, so each entry splits into exactly three parts; for example "7=12=345" becomes
    // Row(7, 12, 345).
    val mpManualLabelRdd = rdd.map(x => x.split("=")).map(p => Row(p(0).toLong, p(1).toLong, p(2).toLong))
    val schema =
      StructType(
        List(
          StructField("company_id", LongType, true),
          StructField("label_id", LongType, true),
          StructField("mp_id", LongType, true)
        )
      )
    val df = spark.createDataFrame(mpManualLabelRdd, schema)
    val table="bi.mp_manual_label_relation"
    // The whole result set is written with SaveMode.Overwrite, so labels skipped by the catch
    // above contribute no rows.
    SparkExportData.exportData(df, SaveMode.Overwrite, dataSetRequest.getJdbcUrl(), table, dataSetRequest.getUsername(), dataSetRequest.getPassword())
  }

  def getMpIdsByCondition(sparkContext:SparkContext,resource:String,labelValue:String,companyId:Long):Array[Long]={
    val query=buildEsQuery(labelValue,companyId)
    // esRDD yields (document id, field map) pairs; only the document id is read below.
    val esRdd = EsSpark.esRDD(sparkContext, resource, query)
    // the mp id is the third "_"-separated part of the document id
    val mpIds=esRdd.map(line => {
      // 0 acts as a sentinel. An id with fewer than three parts, or with a non-numeric third part,
      // keeps 0 and is removed by the filter. For example "a_b_42" gives 42, while "a_b" gives 0.
      var mpId=0L
      try{
        mpId=line._1.split("_")(2).toLong
      }catch {
        case ex:Exception =>{
          ex.printStackTrace()
          println(ex.getMessage)
        }
      }
      mpId
    }).filter(mpId=>{
      mpId>0
    }).collect()
    mpIds
  }

  def buildEsQuery(labelValue:String,companyId:Long):String={
    val conditionValue=JSON.parseObject(labelValue,classOf[ConditionValueDTO])
    val boolQueryBuilder: BoolQueryBuilder = new BoolQueryBuilder
    // The root condition's action decides how its direct children attach to the top-level bool
    // query.
    dealReverseCondition(boolQueryBuilder,conditionValue.getAction,conditionValue,companyId)

    boolQueryBuilder.toString
  }

  /**
   * A child that has children of its own becomes a nested BoolQueryBuilder, attached by the
   * parent's action and filled using the child's own action. A leaf becomes a field comparison
   * added with the parent's action. Null or empty children add nothing.
   */
  def dealReverseCondition(boolQueryBuilder:BoolQueryBuilder,action:String,conditionValue:ConditionValueDTO,companyId:Long):Unit={
    val childConditions=conditionValue.getChildren
    if (childConditions != null && childConditions.length > 0) {
      for(childCondition<-childConditions){
        if (childCondition.getChildren != null && childCondition.getChildren.length > 0) {
          val childQueryBuilder = new BoolQueryBuilder
          addBoolQueryBuilder(boolQueryBuilder, action, childQueryBuilder)
          dealReverseCondition(childQueryBuilder, childCondition.getAction, childCondition, companyId)
        } else {
          // select takes precedence over type as the enum name, and a leaf with neither is
          // skipped. valueOf throws on an unknown name, which the per-label catch prints and
          // skips.
          var key = childCondition.getSelect
          if (childCondition.getSelect eq null) key = childCondition.getType
          if (null != key) {
            val fieldCompare:ProfileFieldCompare = ProfileConditionEnum.valueOf(key).getProfileFieldCompare(childCondition)
            fieldCompare.setProfileField(ProfileField.valueOf(childCondition.getKey))
            ProfileSearchRequestConverter.buildFieldCompare(boolQueryBuilder, action, fieldCompare,"mp",companyId)
          }
        }
      }
    }
  }

  /**
   * A null child, or an action other than must, should or must_not (case-insensitive), leaves the
   * parent unchanged.
   */
  def addBoolQueryBuilder(boolQueryBuilder: BoolQueryBuilder,action:String,childQueryBuilder:BoolQueryBuilder) = {
    if (childQueryBuilder == null){

    }else if (action.equalsIgnoreCase("must")){
      boolQueryBuilder.must(childQueryBuilder)
    }else if (action.equalsIgnoreCase("should")){
      boolQueryBuilder.should(childQueryBuilder)
    }else if (action.equalsIgnoreCase("must_not")){
      boolQueryBuilder.mustNot(childQueryBuilder)
    }
  }

  def main(args: Array[String]): Unit = {
    // Builds the request, including JDBC settings and Elasticsearch properties, from the
    // command-line arguments.
    val dataSetRequest=EnvUtil.convert(args)
    calcManualMPLabel(dataSetRequest)
  }
}
