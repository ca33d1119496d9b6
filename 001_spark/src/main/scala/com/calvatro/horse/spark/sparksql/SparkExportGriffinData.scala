/*
 * Reads the data-quality rules of one job from the quartz MySQL schema over JDBC, turns each rule
 * into a Spark SQL query that selects the rows breaking it, and stores those rows in an HBase
 * table. main turns the arguments into a DataSetRequest and calls calcAndSave, which loads the
 * rule rows through importTaskEnv and collects them to the driver as GriffinJob values. For each
 * job, parseTableInfo yields the tables and their filters, parseSqlElement splits the rule text,
 * and paresRuleSql picks the rule type and the query. Before writing, rows already stored under
 * the same job, field, rule type and day prefix are deleted, so a rerun on the same day replaces
 * that day's records.
 */
package com.calvatro.horse.spark.sparksql

import java.util
import java.util.UUID

import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.model.po.GriffinTableInfo
import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, GsonUtil}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.hbase.{HBaseRDDStore, HBaseReadRequest, HBaseWriteRequest}
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.common.TableNameContants
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.hbase.util.Bytes

object SparkExportGriffinData extends DataSetCalcTrait[Product]{

  /**
   * One row of the JDBC query; tableInfo is the '#'-joined list of "config==name" pairs built by
   * GROUP_CONCAT.
   */
  case class GriffinJob(id: Long, jobName: String, rule: String, tableInfo: String)

  // rule types, used as part of the HBase row key
  val DISTINCT_COUNT = "distinct_count"
  val NULL_COUNT = "null_count"
  val RANGE = "range"
  val IN_ENUM = "in_enum"
  val NOT_IN_ENUM = "not_in_enum"
  val COMPARE = "compare"

  /**
   * Rule type for rules that compare source fields with target fields, recognised by "=target.".
   */
  val ACCURACY = "accuracy"

  val gson = GsonUtil.getInstance()
  val hbaseTableName = TableNameContants.DATA_QUALITY_MISS_RECORD

  /**
   * The #jobId# placeholder is replaced textually in calcAndSave. Grouping by JOBNAME and RULE
   * gives one row per rule, with all its data sources folded into table_info.
   */
  val sql =
    """
      |SELECT a.id as id,JOBNAME,RULE,GROUP_CONCAT(CONCAT_WS('==',CONFiG,c.NAME) SEPARATOR '#') as table_info
      |FROM quartz.`job` a join quartz.`RULE` b on a.MEASUREID+1 = b.evaluate_rule_id join quartz.DATASOURCE c on a.MEASUREID = c.measure_id join quartz.DATACONNECTOR d on d.data_source_id = c.id
      |WHERE a.id = #jobId# and a.deleted=0 and RULE is not null
      |group by JOBNAME,RULE
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest) {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val dt = DateUtil.today()
    // Each connection setting falls back to the given default when it is absent from local config.
    val quorums = LocalConfigUtil.get("hbase.zookeeper.quorum", "172.16.1.202,172.16.1.203,172.16.3.197")
    val jdbcUrl = LocalConfigUtil.get("jdbc.url", "jdbc:mysql://172.16.3.200:3306")
    val userName = LocalConfigUtil.get("username", "root")
    val password = LocalConfigUtil.get("password", "<password>")

    // the job id is passed in through the request's password field
    val jobId = dataSetRequest.getPassword.trim.toLong
    val griffinRulesDF = importTaskEnv(dataSetRequest, spark, sql.replaceAll("#jobId#", jobId.toString), jdbcUrl, userName, password)
    var hbaseUtil = new com.calvatro.horse.store.hbase.HBaseUtil(quorums)

    val hBaseWriteRequest = new HBaseWriteRequest(dataSetRequest.env, null, hbaseTableName)
    val hBaseReadRequest = new HBaseReadRequest(dataSetRequest.env, null, hbaseTableName)
    hBaseWriteRequest.setSparkSession(spark)

    // Collected to the driver because the loop below runs spark.sql per job, which cannot be
    // called from inside an RDD map.
    val dataQualityJobs = griffinRulesDF.rdd.map(ruleList => {
      val id = ruleList.getAs[Long]("id")
      val jobName = ruleList.getAs[String]("JOBNAME")
      val rule = ruleList.getAs[String]("RULE")
      val tableInfo = ruleList.getAs[String]("table_info")
      new GriffinJob(id, jobName, rule, tableInfo)
    }).collect()

    for (jobInfo <- dataQualityJobs) {
      val ru = jobInfo.rule
      val jobId = jobInfo.id
      val tableInfo = jobInfo.tableInfo
      // parseTableInfo and parseSqlElement each always return arrays of the matching length, so
      // these patterns always match; parts they did not find come back as "".
      val Array(sourceTable, targetTable, sourceWhereExr, targetWhereExr) = parseTableInfo(tableInfo)
      val Array(select, where, field, accSourceWhere, accTargetWhere) = parseSqlElement(ru)
      var ruleType = ""
      var sql = ""
      // Tables whose name ends in "_inc" get the incremental form of the query, which also applies
      // the data sources' own where expressions; the two calls differ only in that flag.
      if (sourceTable.endsWith("_inc")) {
        val (s, r) = paresRuleSql(sourceTable, targetTable, field, ru, where, sourceWhereExr, targetWhereExr, accSourceWhere, accTargetWhere, true)
        sql = s
        ruleType = r
      } else {
        val (s, r) = paresRuleSql(sourceTable, targetTable, field, ru, where, sourceWhereExr, targetWhereExr, accSourceWhere, accTargetWhere, false)
        sql = s
        ruleType = r
      }

      // An empty query means paresRuleSql did not recognise the rule, and the job is skipped
      // without output.
      if (sql != "") {
        try {
          println(sql)
          val dataDF = spark.sql(sql)
          val columns = dataDF.columns
          // Key prefix, e.g. job 7, field "user_id", type "range" gives "7_user_id_range_"
          // followed by today's date. The stop row adds "~", which sorts above '_', '-', digits
          // and lowercase hex letters, so the scan covers every key written below with this prefix
          // plus a UUID suffix.
          var row = jobId + "_" + field+ "_" + ruleType + "_" + dt
           hBaseReadRequest.setStartRow(row)
           hBaseReadRequest.setStopRow(row + "~")
           hBaseReadRequest.setSparkSession(spark)
           hBaseReadRequest.setColumnFamily("f")
          // remove the records written for this job, field, rule type and day before
          val oldrowKeyList = HBaseRDDStore.readByScan(hBaseReadRequest).map(r => Bytes.toString(r.getRow)).collect()
          for (oldrow <- oldrowKeyList) {
            // Deletes one row at a time through a separate HBase client on the driver.
            hbaseUtil.delRecord(hbaseTableName, oldrow)
          }
          // Each failing row gets its own key by appending a random UUID, so rows of the same job
          // and day never overwrite each other. Every column is stored as its string form in
          // family "f", and a null is stored as the text "null".
          val nonConformingRDD = dataDF.rdd.map(row => {
            val rowKey = jobId + "_" + field + "_"+ ruleType + "_" + dt + "_" + UUID.randomUUID().toString
            val incrementMap = new util.HashMap[String, Array[Byte]]()
            for (col <- columns) {
              val value = row.getAs[Any](col)
              if (value == null) {
                incrementMap.put(col, Bytes.toBytes("null"))
              } else {
                incrementMap.put(col, Bytes.toBytes(value.toString))
              }
            }
            val recordMap = new util.HashMap[String, util.HashMap[String, Array[Byte]]]()
            recordMap.put("f", incrementMap)
            new HBaseRecord(rowKey, recordMap)
          })
          // Written through the same table name that was scanned and cleared above.
          HBaseRDDStore.write(hBaseWriteRequest, nonConformingRDD)
        } catch {
          // A failing job is printed and rethrown, so the run fails. If the failure comes during the
          // write, the old records deleted above stay removed.
          case ex: Exception => {
            println("sql error:  " + sql)
            throw ex
          }
        }
      }
    }
  }

  /**
    * Splits a rule into select, where, field, accuracy source where and accuracy target where.
    */
  private def parseSqlElement(ru: String): Array[String] = {
    // field stays "" unless the select part holds a backquoted name.
    var field: String = ""
    var select: String = ru
    var where: String = ""
    var accSourceWhere: String = ""
    var accTargetWhere: String = ""
    val sourceSB: StringBuilder = new StringBuilder
    val targetSB: StringBuilder = new StringBuilder
    // A rule with " WHERE " is split on "WHERE"; only the first two pieces are kept, as the select
    // part and the filter.
    if (ru.contains(" WHERE ")) {
      val sqls = ru.split("WHERE")
      select = sqls(0)
      where = sqls(1)
    } else if (ru.contains("=target.")) {
      val fields = ru.split("AND")
      for (i <- 0 to fields.length - 1) {
        var parts = Array[String]("")
        if (fields(i).contains(">=")) {
          parts = fields(i).split(">=")
        } else if (fields(i).contains("<=")) {
          parts = fields(i).split("<=")
        } else if (fields(i).contains("!=")) {
          parts = fields(i).split("!=")
        } else if (fields(i).contains("=")) {
          parts = fields(i).split("=")
        } else if (fields(i).contains(">")) {
          parts = fields(i).split(">")
        } else if (fields(i).contains("<")) {
          parts = fields(i).split("<")
        }
        // Example: "source.id=target.id AND source.k=target.k" gives "source.id IS NOT NULL AND
        // source.k IS NOT NULL " for the source side and the matching "IS NULL" chain for the
        // target side; only the last condition omits the trailing AND.
        if (i <= fields.length - 2) {
          sourceSB.append(parts(0)).append(" IS NOT NULL AND ")
          targetSB.append(parts(1)).append(" IS NULL AND ")
        } else {
          sourceSB.append(parts(0)).append(" IS NOT NULL ")
          targetSB.append(parts(1)).append(" IS NULL ")
        }
      }
      accSourceWhere = sourceSB.toString
      accTargetWhere = targetSB.toString
    }

    // The field is read from the first backquoted name by dropping its last "_" piece, e.g.
    // `user_id_count` gives "user_id". A name without "_" leaves the loop empty and adds nothing.
    val strings = select.split("`")
    if (strings.length >= 2) {
      val fields2 = strings(1).split("_")
      for (i <- 0 to fields2.length - 2) {
        if (i < (fields2.length - 2)) {
          sourceSB.append(fields2(i) + "_")
        } else {
          sourceSB.append(fields2(i))
        }
      }
      field = sourceSB.toString
    }

    Array[String](select, where, field, accSourceWhere, accTargetWhere)
  }

  /**
    * Reads source table, target table and their where expressions from the concatenated table info.
    */
  private def parseTableInfo(tableInfo: String) = {
    // Any slot not found stays "", which the destructuring in calcAndSave relies on.
    var sourceTable = ""
    var targetTable = ""
    var sourceWhereExr = ""
    var targetWhereExr = ""
    // Input looks like "json==source#json==target". Each part is split on "==" into the connector
    // config JSON and the data source name. A name equal to "source" fills the source slot and any
    // other name fills the target slot. Only the first two parts are read.
    if (tableInfo.contains("#")) {
      val infos = tableInfo.split("#")
      val table1 = infos(0).split("==")
      if (table1(1).equals("source")) {
        val tablePojo = gson.fromJson(table1(0), classOf[GriffinTableInfo])
        sourceTable = tablePojo.getDatabase + "." + tablePojo.getTableName
        sourceWhereExr = tablePojo.getWhere
      } else {
        val tablePojo = gson.fromJson(table1(0), classOf[GriffinTableInfo])
        targetTable = tablePojo.getDatabase + "." + tablePojo.getTableName
        targetWhereExr = tablePojo.getWhere
      }
      val table2 = infos(1).split("==")
      if (table2(1).equals("source")) {
        val tablePojo = gson.fromJson(table2(0), classOf[GriffinTableInfo])
        sourceTable = tablePojo.getDatabase + "." + tablePojo.getTableName
        sourceWhereExr = tablePojo.getWhere
      } else {
        val tablePojo = gson.fromJson(table2(0), classOf[GriffinTableInfo])
        targetTable = tablePojo.getDatabase + "." + tablePojo.getTableName
        targetWhereExr = tablePojo.getWhere
      }
    } else {
      // With a single data source, its entry is always treated as the source, whatever its name.
      val tableJson = tableInfo.split("==")(0)
      val tablePojo = gson.fromJson(tableJson, classOf[GriffinTableInfo])
      sourceTable = tablePojo.getDatabase + "." + tablePojo.getTableName
      sourceWhereExr = tablePojo.getWhere
    }
    Array[String](sourceTable, targetTable, sourceWhereExr, targetWhereExr)
  }

  /**
    * Builds the query selecting the records that break the rule, together with the rule type.
    */
  private def paresRuleSql(sourceTable: String, targetTable: String, field: String, rule: String, where: String, sourceWhereExr: String, targetWhereExr: String, accSourceWhere: String, accTargetWhere: String, isInc: Boolean) = {
    // Returns ("", "") when no branch matches the rule text.
    var ruleType = ""
    var sql = ""
    if (isInc) {
      // Null checks come first, so a rule containing " IS NULL" is a NULL_COUNT rule even if it
      // also matches a later pattern. The later checks run in order: "NOT IN (" is tested before "
      // IN (" because every NOT IN rule also contains " IN (".
      if (!rule.contains(" IS NULL") && !rule.contains(" = ''")) {
        if (rule.contains("approx_count_distinct")) {
          ruleType = DISTINCT_COUNT
          // Selects the field values that occur more than once in the source.
          sql = s"select $field FROM (select $field,count(1) as count from $sourceTable source where $sourceWhereExr group by $field) where count > 1"
        } else if (rule.contains("=target.")) {
          ruleType = ACCURACY
          // The left join keeps source rows whose key columns are all non-null but that find no
          // target row, i.e. records missing from the target.
          sql = s"select * FROM $sourceTable source left join $targetTable target ON $sourceWhereExr AND $targetWhereExr AND $rule WHERE ($accSourceWhere) AND ($accTargetWhere)"
        } else if (rule.contains("NOT IN (")) {
          ruleType = IN_ENUM
          sql = s"select * FROM $sourceTable source WHERE $sourceWhereExr and ($where)"
        } else if (rule.contains(" IN (")) {
          ruleType = NOT_IN_ENUM
          sql = s"select * FROM $sourceTable source WHERE $sourceWhereExr and ($where) "
        } else if (rule.contains(" >  source.") || rule.contains(" <  source.") || rule.contains(" =  source.") || rule.contains(" !=  source.") || rule.contains(" >=  source.") || rule.contains(" <=  source.")) {
          ruleType = COMPARE
          sql = s"select * FROM $sourceTable source WHERE $sourceWhereExr and ($where)"
        } else if (rule.contains(" > ") || rule.contains(" < ")) {
          ruleType = RANGE
          sql = s"select * FROM $sourceTable source WHERE $sourceWhereExr and ($where)"
        } else {
          sql = ""
        }
      } else {
        ruleType = NULL_COUNT
        sql = s"select * FROM $sourceTable source WHERE $sourceWhereExr and ($where)"
      }
    } else {
      if (!rule.contains(" IS NULL") && !where.contains(" = ''")) {
        if (rule.contains("approx_count_distinct")) {
          ruleType = DISTINCT_COUNT
          sql = s"select $field FROM (select $field,count(1) as count from $sourceTable source group by $field) where count > 1"
        } else if (rule.contains("=target.")) {
          ruleType = ACCURACY
          sql = s"select * FROM $sourceTable source left join $targetTable target ON $rule WHERE ($accSourceWhere) AND ($accTargetWhere)"
        } else if (rule.contains("NOT IN (")) {
          ruleType = IN_ENUM
          sql = s"select * FROM $sourceTable source WHERE $where"
        } else if (rule.contains(" IN (")) {
          ruleType = NOT_IN_ENUM
          sql = s"select * FROM $sourceTable source WHERE $where"
        } else if (rule.contains(" >  source.") || rule.contains(" <  source.") || rule.contains(" =  source.") || rule.contains(" !=  source.") || rule.contains(" >=  source.") || rule.contains(" <=  source.")) {
          ruleType = COMPARE
          sql = s"select * FROM $sourceTable source WHERE $where"
        } else if (rule.contains(" > ") || rule.contains(" < ")) {
          ruleType = RANGE
          sql = s"select * FROM $sourceTable source WHERE $where"
        } else {
          sql = ""
        }
      } else {
        ruleType = NULL_COUNT
        sql = s"select * FROM $sourceTable source WHERE $where"
      }
    }
    (sql, ruleType)
  }

  /**
   * The query is passed as dbtable wrapped in parentheses with an alias, because the JDBC source
   * expects a table expression there. The driver class comes from the request.
   */
  def importTaskEnv(dataSetRequest: DataSetRequest, spark: SparkSession, sql: String, jdbcUrl: String, username: String, password: String): DataFrame = {
    val taskEnvDF = spark.read.format("jdbc")
      .options(Map("url" -> jdbcUrl,
        "driver" -> dataSetRequest.driver,
        "dbtable" -> s"($sql) as temporary_table ",
        "user" -> username,
        "password" -> password)).load()
    taskEnvDF
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {
    ???
  }

  /**
   * Entry point for spark-submit: the arguments are parsed by EnvUtil into the request that drives
   * the whole run.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
