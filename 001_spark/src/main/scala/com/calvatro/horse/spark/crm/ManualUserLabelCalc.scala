/*
 * Builds a relation table of users per manual label by reading active label definitions over JDBC,
 * turning each label's JSON condition tree into an Elasticsearch bool query, and reading the
 * matching user document ids from the user index through Spark. calcManualUserLabel drives the
 * flow: it sets the Elasticsearch connection on the SparkConf before the session exists, collects
 * the label rows to the driver, and calls getUserIdsByCondition once per label.
 * getUserIdsByCondition relies on buildEsQuery, which walks the condition tree through the
 * mutually recursive dealReverseCondition and addBoolQueryBuilder. An exception while building one
 * label's query is printed and that label is skipped, so the remaining labels are still written.
 */
package com.calvatro.horse.spark.crm

import com.alibaba.fastjson.JSON
import com.calvatro.horse.model.crm.{ConditionEnum, ConditionValueDTO, UserProfileField}
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD
import org.elasticsearch.spark.rdd.EsSpark
import org.apache.spark.sql.{Row, SaveMode}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.sparksql.SparkExportData
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.crm.usersearch.UserProfileSearchRequestConverter
import org.apache.spark.sql.types._
import org.elasticsearch.index.query.BoolQueryBuilder

/**
 *
 * 从es中查询出人群的用户信息，产出用户手工标签关系表
 */
object ManualUserLabelCalc {

  /**
   * Keeps non-deleted labels whose classify row matches on code and company and carries the given
   * label_classify_type, label_type and change_type codes; label_value holds the JSON condition
   * that buildEsQuery parses.
   */
  val manualLabelSql =
    """
      |SELECT t.id, t.label_classify_code, t.label_name, t.label_value, t.company_id
      |FROM bi.label t
      |JOIN bi.label_classify t1 ON t1.is_deleted = 0 AND t.label_classify_code = t1.code and t.company_id=t1.company_id
      |WHERE t.is_deleted = 0
      |and t1.label_classify_type = 2 and t1.label_type = 1 and t1.change_type = 1
    """.stripMargin

  def calcManualUserLabel(dataSetRequest: DataSetRequest): Unit = {

    val sparkConf = new SparkConf()
    //spark配置es数据源
    val esNodes = dataSetRequest.properties.getProperty("es.nodes")
    //port
    val esPort = dataSetRequest.properties.getProperty("es.port")
    //user
    val esUser:String = dataSetRequest.properties.getProperty("es.net.http.auth.user")
    //pass
    val esPass:String = dataSetRequest.properties.getProperty("es.net.http.auth.pass")
    // Credentials are set only when the properties supply them.
    if(esUser != null){
      sparkConf.set("es.net.http.auth.user",esUser)
    }

    if(esPass != null) {
      sparkConf.set("es.net.http.auth.pass",esPass)
    }

    println("esNodes: " + esNodes)
    println("esPort: " + esPort)
    sparkConf.set("es.nodes", esNodes)
    sparkConf.set("es.port", esPort)
    // With discovery off and wan.only on, the connector talks only to the listed node instead of
    // addresses it learns from the cluster.
    sparkConf.set("es.nodes.discovery", "false")
    sparkConf.set("es.nodes.wan.only", "true")
    val resource = "user_alias/user"

    // The session must be built after every es.* setting is on sparkConf, because the session
    // reads its configuration from sparkConf.
    val spark = SparkSessionBuilder.build(sparkConf)

    // collect pulls all label rows to the driver, and the per-label loop below runs there.
    val userManualLabel = spark.read.format("jdbc").options(
      Map("url" -> dataSetRequest.jdbcUrl,
        "driver" -> dataSetRequest.driver,
        "dbtable" -> s"(${manualLabelSql}) as temporary_table ",
        "user" -> dataSetRequest.username,
        "password" -> dataSetRequest.password)).load().collect()
    import spark.implicits._
    val userLabel = Array.empty[Row]
    // Starts from an empty RDD; each label's result is unioned in, so the lineage grows by one
    // branch per label.
    var userLabelRDD = spark.sparkContext.parallelize(userLabel)
    userManualLabel.foreach(row => {
      val labelId = row.getAs[Long]("id")
      val companyId = row.getAs[Long]("company_id")
      val labelValue = row.getAs[String]("label_value")
      // 调用标签条件转化已经写好的方法，传入labelValue，调用es查询出用户列表
      try {
        // Field order company, label, user must match the schema built below.
        val userIds = getUserIdsByCondition(spark.sparkContext, resource, labelValue, companyId).map(userId => {
          Row(companyId, labelId, userId)
        })
        userLabelRDD = userLabelRDD.union(userIds)
      } catch {
        case e: Exception =>
          println(e.getMessage)
      }
    })
    // Drops any null row or row with a null field before the typed schema is applied.
    val userManualLabelRdd = userLabelRDD.filter(row => {
      row != null && row.anyNull == false
    })
    val schema = StructType(List(
      StructField("company_id", LongType, true)
      , StructField("label_id", LongType, true)
      , StructField("user_id", LongType, true)
    ))

    val df = spark.createDataFrame(userManualLabelRdd, schema)
    val table = s"bi.user_manual_label_relation"
    // Writes with SaveMode.Overwrite; if every label was skipped, an empty DataFrame is written.
    SparkExportData.exportData(df, SaveMode.Overwrite, dataSetRequest.getJdbcUrl(), table, dataSetRequest.getUsername(), dataSetRequest.getPassword())
  }

  def getUserIdsByCondition(sparkContext: org.apache.spark.SparkContext, resource: String, labelValue: String, companyId: Long): RDD[Long] = {
    val query = buildEsQuery(labelValue, companyId)
    // esRDD yields (document id, fields) pairs; only the id is used, as the user id.
    val esRdd = EsSpark.esRDD(sparkContext, resource, query)
    val userIds = esRdd.map {
      case (line) =>
        // An id that does not parse stays 0, so the filter below removes it; e.g. id "x1" gives 0
        // and is dropped, and zero or negative ids are dropped too.
        var userId: Long = 0
        try {
          userId = line._1.toLong

        } catch {
          case e: Exception => {
            e.printStackTrace()
            println(e.getMessage)
          }
        }
        userId
    }.filter(_ > 0)
    userIds
  }

  def buildEsQuery(labelValue: String, companyId: Long): String = {
    // The root node's action decides how its direct children join the top-level bool query.
    val conditionValue = JSON.parseObject(labelValue, classOf[ConditionValueDTO])

    val boolQueryBuilder = new BoolQueryBuilder()
    dealReverseCondition(boolQueryBuilder, conditionValue.getAction, conditionValue, companyId)

    boolQueryBuilder.toString
  }

  /**
   * A child with its own children becomes a nested bool attached under the parent's action and is
   * filled using its own action. A leaf's ConditionEnum name is its select, or its type when
   * select is null, and a leaf with neither is skipped. Example: root must with [leaf A, group
   * should [B, C]] gives A under must plus must(bool(B, C under should)).
   */
  def dealReverseCondition(boolQueryBuilder: BoolQueryBuilder, action: String, conditionValue: ConditionValueDTO, companyId: Long): Unit = {
    val childConditions = conditionValue.getChildren()
    if (childConditions != null && childConditions.length > 0) {
      for (childCondition <- childConditions) {
        if (childCondition.getChildren() != null && childCondition.getChildren().length > 0) {
          val childQueryBuilder = new BoolQueryBuilder();
          addBoolQueryBuilder(boolQueryBuilder, action, childQueryBuilder)
          dealReverseCondition(childQueryBuilder, childCondition.getAction, childCondition, companyId)
        } else {
          var key = childCondition.getSelect
          if (childCondition.getSelect == null) {
            key = childCondition.getType
          }
          if (key != null) {
            val fieldCompare = ConditionEnum.valueOf(key).getUserProfileFieldCompare(childCondition);
            fieldCompare.setUserProfileField(UserProfileField.valueOf(childCondition.getKey));
            UserProfileSearchRequestConverter.buildFieldCompare(boolQueryBuilder, action, fieldCompare, companyId)
          }
        }
      }
    }
  }

  /**
   * Matches the action case-insensitively; any other action leaves the child unattached.
   */
  def addBoolQueryBuilder(boolQueryBuilder: BoolQueryBuilder, action: String, childQueryBuilder: BoolQueryBuilder) = {
    if (null == childQueryBuilder) {

    } else if (action.equalsIgnoreCase("must")) {
      boolQueryBuilder.must(childQueryBuilder)
    } else if (action.equalsIgnoreCase("should")) {
      boolQueryBuilder.should(childQueryBuilder)
    } else if (action.equalsIgnoreCase("must_not")) {
      boolQueryBuilder.mustNot(childQueryBuilder)
    }
  }

  def main(args: Array[String]): Unit = {
    // Turns the command-line arguments into the connection and property settings used above.
    val dataSetRequest = EnvUtil.convert(args)
    calcManualUserLabel(dataSetRequest)
  }

}
