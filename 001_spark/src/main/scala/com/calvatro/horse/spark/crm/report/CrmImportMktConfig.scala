/*
 * Copies marketing-task data from a relational database into ODS Hive tables, and copies per-user
 * node send records from MongoDB. importData first runs one partitioned JDBC import for each index
 * of the three parallel arrays, then builds a Spark session and loads tasks, task nodes and cart
 * products in that order. importTaskData and importUserCartMpData reshape rows into fixed schemas
 * before writing, while importTaskNodeData writes the query result as returned.
 * importMktNodeRecord reads a Mongo collection, normalizes its numeric fields and joins the result
 * with ods.ods_ouser_mkt_task_node for the request's env before writing.
 */
package com.calvatro.horse.spark.crm.report

import java.math.BigDecimal

import com.calvatro.horse.common.model.SparkImportJobParams
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.JobContext
import com.calvatro.horse.spark.mongo.SparkLoadMongoData
import com.calvatro.horse.spark.sparksql.SparkLoadData
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types._

import scala.collection.mutable.ArrayBuffer

object CrmImportMktConfig {

  /**
   * importData fills #columns# and #tableName# for each table, and only rows with is_deleted=0 are
   * read.
   */
  val importSql =
    """
      |select #columns# from #tableName# where is_deleted=0
    """.stripMargin

  /**
   * Index i of this array, mysqlTables and importTableColumns together describe one import, so all
   * three arrays must keep the same length and order.
   */
  val importTables = Array(
    TableNameContants.ODS_OUSER_MKT_TASK_STATISTICS
  )

  val mysqlTables = Array(
    TableNameContants.CRM_MKT_TASK_STATISTICS
  )

  /**
   * The column list includes id, which importData uses as the split column.
   */
  val importTableColumns = Array(
    "id,task_id,node_id,sms_count,sms_success_count,sms_fail_count,wechat_count,wechat_success_count,wechat_fail_count,coupon_count,is_deleted,company_id"
  )

  def importData(dataSetRequest: DataSetRequest): Unit = {
    for (i <- 0 to importTables.length - 1) {
      val hiveTable = s"${DataBaseNameConstants.ODS}.${importTables(i)}"
      val mysqlTable = s"${DataBaseNameConstants.OUSER}.${mysqlTables(i)}"
      // replaceAll reads its first argument as a regex and treats $ and \ in the replacement
      // specially, so column or table names containing those characters would not be copied
      // literally.
      val sql = importSql.replaceAll("#columns#", importTableColumns(i)).replaceAll("#tableName#", mysqlTable)
      val jobParams = new SparkImportJobParams
      jobParams.setEnv(dataSetRequest.env)
      jobParams.setJdbcUrl(dataSetRequest.jdbcUrl)
      jobParams.setUsername(dataSetRequest.username)
      jobParams.setPassword(dataSetRequest.password)
      jobParams.setHiveTable(hiveTable)
      jobParams.setSql(sql)
      jobParams.setLowerBound("0")
      jobParams.setUpperBound("30000000")
      jobParams.setNumPartitions("10")
      jobParams.setSplitColumn("id")
      val jobContext = new JobContext(dataSetRequest.getEnv())
      jobContext.setParams(jobParams)
      SparkLoadData.importData(jobContext)
    }

    // The session is built after the JDBC loop, and the three loads below share it and run in this
    // order.
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)
    importTaskData(dataSetRequest, spark)
    importTaskNodeData(dataSetRequest, spark)
    importUserCartMpData(dataSetRequest, spark)
  }

  /**
   * The column order matters: importTaskData reads create_time and update_time by positions 6 and
   * 7.
   */
  val importTaskDataSql =
    """
      |select id,task_name,status,task_type,is_deleted,company_id, create_time, update_time, task_rules
      |from ouser.mkt_task
      |where is_deleted=0
    """.stripMargin

  def importTaskData(dataSetRequest: DataSetRequest, spark: SparkSession): Unit = {
    val taskTableName = s"${DataBaseNameConstants.ODS}.${TableNameContants.ODS_OUSER_MKT_TASK}"
    // The query is wrapped as a derived table aliased temporary_table so that the JDBC source
    // accepts it as dbtable.
    val taskRdd = spark.read.format("jdbc")
      .options(
        Map("url" -> dataSetRequest.jdbcUrl,
          "driver" -> dataSetRequest.driver,
          "dbtable" -> s"(${importTaskDataSql}) as temporary_table ",
          "user" -> dataSetRequest.username,
          "password" -> dataSetRequest.password)).load()
      .rdd.map { row =>
      //任务的生效时间
      var execStartTime = ""
      // task_rules holds JSON, and when it is null execStartTime stays empty.
      val taskRules = row.getAs[String]("task_rules")
      if (taskRules != null) {//任务规则里面的一次性时间oneTimeDate, 周期性循环时间cycleStartTime
        val taskRuleDataMap = GsonUtil.getInstance.fromJson(taskRules, classOf[java.util.Map[_, _]])
        // oneTimeDate wins over cycleStartTime: if both keys are present, the oneTimeDate value is
        // used, and if neither is present the value stays empty.
        if (taskRuleDataMap.get("oneTimeDate") != null) { //oneTimeDate字段存在就覆盖
          execStartTime = taskRuleDataMap.get("oneTimeDate").toString
        } else if (taskRuleDataMap.get("cycleStartTime") != null) {
          execStartTime = taskRuleDataMap.get("cycleStartTime").toString
        }
      }

      //任务创建时间和更新时间可能为null
      var createTime = ""
      // Positions 6 and 7 are create_time and update_time; null becomes an empty string, and any
      // other value becomes the driver's value as text.
      if (row(6) != null) {
        createTime = row(6).toString
      }

      var updateTime = ""
      if (row(7) != null) {
        updateTime = row(7).toString
      }

      // The first six values keep their JDBC types, so they must match the schema below (id as
      // Long, status as Int and so on), or the job fails when the rows are materialized.
      Row(row(0), row(1), row(2), row(3), row(4), row(5), createTime, updateTime, execStartTime)
    }
    val schema = StructType(List(
      StructField("id", LongType, true),
      StructField("task_name", StringType, true),
      StructField("status", IntegerType, true),
      StructField("task_type", IntegerType, true),
      StructField("is_deleted", IntegerType, true),
      StructField("company_id", LongType, true),
      StructField("create_time", StringType, true),
      StructField("update_time", StringType, true),
      StructField("exec_start_time", StringType, true)
    ))
    val taskDf = spark.createDataFrame(taskRdd, schema)
    SQLUtil.doInsertNewDirectoryDFAtomic(taskTableName, taskDf, dataSetRequest.env, spark)
  }

  /**
   * The inner join drops nodes that have no non-deleted run-flow row and repeats a node once per
   * matching flow row; the left join keeps nodes that have no data row.
   */
  val importNodeDataSql =
    """
      |select t.id, t.task_id, t.node_code, t.exec_start_time, t.exec_end_time, t.company_id, t1.depend_node_ids, t2.json_values
      |from ouser.mkt_task_node t
      |join ouser.mkt_task_run_flow t1 on t1.is_deleted = 0 and t1.node_id = t.id
      |left join ouser.mkt_task_node_data t2 on t2.is_deleted = 0 and t2.node_id = t.id
      |where t.is_deleted = 0
    """.stripMargin

  def importTaskNodeData(dataSetRequest: DataSetRequest, spark: SparkSession): Unit = {
    val nodeTableName = s"${DataBaseNameConstants.ODS}.${TableNameContants.ODS_OUSER_MKT_TASK_NODE}"
    val nodeDf = spark.read.format("jdbc")
      .options(
        Map("url" -> dataSetRequest.jdbcUrl,
          "driver" -> dataSetRequest.driver,
          "dbtable" -> s"(${importNodeDataSql}) as temporary_table ",
          "user" -> dataSetRequest.username,
          "password" -> dataSetRequest.password)).load()

    SQLUtil.doInsertNewDirectoryDFAtomic(nodeTableName, nodeDf, dataSetRequest.env, spark)
  }

  val userAddCartMpSql = "select user_id, mpIdList, company_id from bi.user_add_cart_mp"
  val addCartTableName = s"${DataBaseNameConstants.ODS}.${TableNameContants.ODS_BI_USER_ADD_CART_MP}"
  def importUserCartMpData(dataSetRequest: DataSetRequest, spark: SparkSession): Unit = {
    val addCartRdd = spark.read.format("jdbc")
      .options(
        Map("url" -> dataSetRequest.jdbcUrl,
          "driver" -> dataSetRequest.driver,
          "dbtable" -> s"(${userAddCartMpSql}) as temporary_table ",
          "user" -> dataSetRequest.username,
          "password" -> dataSetRequest.password)).load()
      .rdd.map(row => {
      // getAs[Long] on a null user_id or company_id yields 0 instead of failing.
      val userId = row.getAs[Long]("user_id")
      val mpIdList = row.getAs[String]("mpIdList")
      val companyId = row.getAs[Long]("company_id")
      val ab = new ArrayBuffer[String]
      if (mpIdList != null) {
        // One string is built per product id; for example, company 7, user 42 and mpIdList "100
        // 200" give "7=42=100" and "7=42=200". Consecutive spaces produce an empty mp_id.
        for (mpId <- mpIdList.split(" ")) {
          ab += companyId + "=" + userId + "=" + mpId
        }
      }
      ab.toArray
    }).flatMap(r => r).map(_.split("=", -1))
      .map(p => Row(p(0), p(1), p(2)))

    // All three columns are strings because the values come back from the joined text.
    val schema = StructType(List(
      StructField("company_id", StringType, true),
      StructField("user_id", StringType, true),
      StructField("mp_id", StringType, true)
    ))
    val addCartDf = spark.createDataFrame(addCartRdd, schema)

    SQLUtil.doInsertNewDirectoryDFAtomic(addCartTableName, addCartDf, dataSetRequest.env, spark)
  }

  val recordTableName = s"${DataBaseNameConstants.ODS}.${TableNameContants.ODS_MONGO_MKT_NODE_USER_RECORD}"
  /**
   * The #env# placeholders restrict both tables to a single env, and only tasks with status 3 or 4
   * are kept.
   */
  val taskSql =
    """
      |select t.env, n.task_id, t.task_name, n.id as node_id, n.node_code, n.exec_start_time, n.exec_end_time, t.company_id
      |from ods.mkt_task t
      |join ods.mkt_task_node n on t.env = '#env#' and n.env = '#env#' and t.id = n.task_id
      |where t.env = '#env#' and t.is_deleted = 0 and t.status IN (3,4)
    """.stripMargin

  //导入到达人群数据
  def importMktNodeRecord(dataSetRequest: DataSetRequest): Unit = {
    //获取mongodb数据
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)
    val nodeRecordDf = SparkLoadMongoData.loadMongoData(spark, dataSetRequest.mongoUrl, MongoContants.CrmMongoDb, MongoContants.TaskNodeRecordCollection)
    // refValue may be absent from the Mongo schema, and getAs by name on a missing field throws,
    // so its presence is checked once here.
    val containsRefValue = nodeRecordDf.schema.filter(_.name == "refValue").size > 0
    val nodeRecordRdd = nodeRecordDf.rdd.map(row => {
      val schema = row.schema
      // Going through BigDecimal of toString accepts numbers of any type or numeric strings, so
      // 12, 12.0 and "12" all become 12; a null nodeId or userId throws here.
      val nodeId = new BigDecimal(row.getAs[Any]("nodeId").toString).longValue()
      val nodeCode= row.getAs[String]("nodeCode")
      val userId = new BigDecimal(row.getAs[Any]("userId").toString).longValue()
      var refValue = ""
      if (containsRefValue == true) {
        refValue = row.getAs[String]("refValue")
      }
      // A missing status defaults to 1, and a non-integral value is truncated, so 2.7 becomes 2.
      var status = 1
      if (row.getAs[Any]("status") != null)
        status = new BigDecimal(row.getAs[Any]("status").toString).intValue()
      var sendTime = ""
      if (row.getAs[Any]("sendTime") != null)
        sendTime = row.getAs[Any]("sendTime").toString
      Row(nodeId, nodeCode, userId, refValue, status, sendTime)
    })

    val schema = StructType(
      Array(
        StructField("node_id", LongType, true),
        StructField("node_code", StringType, true),
        StructField("user_id", LongType, true),
        StructField("ref_value", StringType, true),
        StructField("status", IntegerType, true),
        StructField("send_time", StringType, true)
      )
    )
    val dataFrame = spark.createDataFrame(nodeRecordRdd, schema)
    // The timestamp suffix gives the temporary view a distinct name for each run in the session.
    val nodeRecordTempView = "nodeRecordTempView" + System.currentTimeMillis()
    dataFrame.createOrReplaceTempView(nodeRecordTempView)
    // The inner join keeps only records whose node_id exists in that env's task-node table, and it
    // adds task_id and company_id to each record.
    val sql =
      """
        |select t1.task_id, t.node_id, t.node_code, t.user_id, t.ref_value, t.status, t.send_time, t1.company_id
        |from #nodeRecordTempView# t
        |join ods.ods_ouser_mkt_task_node t1 on t1.env = '#env#' and t.node_id = t1.id
      """.stripMargin
    SQLUtil.doInsertNewDirectorySQLAtomic(recordTableName, sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#nodeRecordTempView#", nodeRecordTempView), dataSetRequest.env, spark)
    // The temporary view is dropped only after the write has completed.
    SQLUtil.dropTempTable(spark, nodeRecordTempView)
  }
}
