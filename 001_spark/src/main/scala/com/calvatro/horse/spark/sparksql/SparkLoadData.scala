/*
 * Copies rows from a MySQL query into a partitioned Hive table stored as text files. When the
 * params carry both a start and an end date, the query runs once per day. Otherwise it runs once
 * over the whole source, and the JDBC read is split across partitions when both bounds are set.
 * Each read can be reshaped by mappingField to match the Hive table's columns. judgePath then
 * writes the rows to a fresh timestamped directory and repoints the env or env+dt partition at it.
 */
package com.calvatro.horse.spark.sparksql

import java.util.Properties

import com.calvatro.horse.model.hue.FieldMapper
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, GsonUtil, SQLUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.model.JobContext
import org.apache.commons.lang.StringUtils
import org.apache.spark.sql.{DataFrame, Row, SaveMode, SparkSession}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable
import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.util.control.Breaks

object SparkLoadData extends Serializable {

  /**
   * Query template whose #hiveTableName# placeholder is replaced with the Hive table name; the 1=0
   * filter returns the column list with no rows.
   */
  val ods_hiv_table_cols_sql =
    """
      |select * from #hiveTableName# where 1=0
      |""".stripMargin

  /**
    * 从mysql导全量数据到hive 或 从mysql导进一天的增量数据到hive
    *
    * @param jobContext
    */
  def importData(jobContext: JobContext) {

    val params = jobContext.getParams
    println("params:" + params.toString)
    var is_inc = 1
    // A missing start or end date switches to a full import.
    if (StringUtils.isEmpty(params.getStartDt) || StringUtils.isEmpty(params.getEndDt)) {
      is_inc = 0
    }
    val session = SparkSessionBuilder.build(params.getEnv + "_" + params.getHiveTable)
    var jdbc = params.getJdbcUrl
    val database = params.getDatabase
    if (database != null && database != "") {
      // Uses the MySQL driver option tinyInt1isBit=false, so TINYINT(1) columns are read as
      // numbers rather than booleans.
      jdbc = jdbc + "/" + database + "?tinyInt1isBit=false"
    } else {
      jdbc = jdbc + "?tinyInt1isBit=false"
    }
    val driver = jobContext.getDriver
    val username = params.getUsername
    val password = params.getPassword

    /**
      * 增量导入
      */
    if (is_inc == 1) {
      println("增量导入")

      for (day <- DateUtil.dateRange(DateTime.parse(params.getStartDt), DateTime.parse(params.getEndDt), Period.days(1))) {

        var dt = DateUtil.getDateDayString(day)
        var dt_1 = DateUtil.tomorrow(day)
        // The literal tokens start_dt and end_dt in the configured SQL become the day and the next
        // day, giving a one-day window per query.
        val select = params.getSql.replaceAll("start_dt", dt).replaceAll("end_dt", dt_1)
        println("select:" + select)
        val df = session.read.format("jdbc")
          .options(Map("url" -> jdbc, "driver" -> driver, "dbtable" -> s"(${select}) as temporary_table ", "user" -> username, "password" -> password)).load()
        var resultDF = df
        val fieldMapper = params.getFieldMapper
        if (fieldMapper != null) {
          resultDF = mappingField(session, fieldMapper, df, params)
        }
        session.sparkContext.setLocalProperty("spark.sql.shuffle.partitions", "1000")
        resultDF.unpersist()
        judgePath(resultDF, is_inc, params, session, dt)

      }
    }
    else { /** *
      * 全量导入
      */

      print("全量导入")
      var dataCount: String = ""
      // Numbers rows with the MySQL session variable @rn, ordered by the split column when one is
      // given, so row_number can serve as an evenly spread partition column.
      val fullSql = "select * from (select  b.* , @rn:=@rn+1 as `row_number` from (select @rn:=0) r, (" + params.getSql + ") b" +
        (if (StringUtils.isNotBlank(params.getSplitColumn)) " order by b." + params.getSplitColumn else "") + ") c"
      println(fullSql)
      val dbtable = s"(${fullSql}) as temporary_table "
      val prop = new Properties()
      prop.setProperty("user", username)
      prop.setProperty("password", password)
      prop.setProperty("fetchsize", "2000")
      // Partitioned reading is set up only when both bounds are supplied; otherwise a single JDBC
      // read is used.
      if (StringUtils.isNotBlank(params.getLowerBound) && StringUtils.isNotBlank(params.getUpperBound)) {

        val splitColumn = params.getSplitColumn
        var numPartitions: String = params.getNumPartitions
        var tableMaxNums: Long = -1
        var tableMinNums: Long = -1
        try {
          // 最大,最小值计算
          val tableRecordNumSql = "select max(temporary_table." + splitColumn + ") as maxNum ," +
            "min(temporary_table." + splitColumn + ") as minNum, count(*) as count from (" + params.getSql + ") temporary_table"
          println("统计行数: " + tableRecordNumSql)

          val tableRecordNums: Row = session.read.format("jdbc")
            .options(Map("url" -> jdbc, "driver" -> driver, "dbtable" -> s"(${tableRecordNumSql}) as temporary_table2 ", "user" -> username, "password" -> password))
            .load().selectExpr("cast(maxNum as bigint) as maxNum", "cast(minNum as bigint) as minNum", "cast(count as bigint) as count").first()

          tableMaxNums = tableRecordNums.getAs[Long](0)
          tableMinNums = tableRecordNums.getAs[Long](1)
          var recordNums = tableRecordNums.getAs[Long](2)

          dataCount = recordNums.toString
          // 全0不处理
          if (recordNums != null && recordNums != 0 && tableMaxNums != tableMinNums) {

            // One partition per 300,000 rows, clamped to 10–200. For example, 4,500,000 rows gives
            // 15, 90,000,000 gives 200 and 1,000,000 gives 10. This replaces numPartitions only
            // when it is blank or smaller than the computed count.
            val partitions: Long = recordNums / 300000

            if (!StringUtils.isNotBlank(numPartitions) || partitions >= numPartitions.toLong) {

              if (partitions > 200) {
                numPartitions = "200"
              } else if (partitions < 10) {
                numPartitions = "10"
              } else {
                numPartitions = String.valueOf(partitions)
              }

            }
          }
        } catch {
          // A failed statistics query is only printed, so the import falls back to the configured
          // bounds below.
          case e: Exception =>
            println(e.getMessage)
        }

        // Max still -1 means the statistics were not read, so the bounds come from the params.
        if (-1 == tableMaxNums) {
          tableMaxNums = params.getUpperBound.toLong
          tableMinNums = params.getLowerBound.toLong
        }

        println(tableMaxNums, tableMinNums, numPartitions)
        if (StringUtils.isNotBlank(numPartitions)) {
          prop.setProperty("numPartitions", numPartitions)

          // dataCount is still empty when the statistics failed, so the split column is
          // partitioned over the configured range. Otherwise row_number is partitioned over 0 to
          // the row count.
          if ("" == dataCount) {
            prop.setProperty("partitionColumn", splitColumn)
            prop.setProperty("lowerBound", tableMinNums.toString)
            prop.setProperty("upperBound", tableMaxNums.toString)
          } else {
            prop.setProperty("partitionColumn", "row_number")
            prop.setProperty("lowerBound", "0")
            prop.setProperty("upperBound", dataCount)
          }
        }
      }
      val df = session.read.jdbc(jdbc, dbtable, prop)

      // Removes the helper row_number column. mappingField receives the raw df, but it only picks
      // columns that the field map names.
      var resultDF = df.drop("row_number")
      val fieldMapper = params.getFieldMapper
      if (fieldMapper != null) {
        resultDF = mappingField(session, fieldMapper, df, params)
      }
      session.sparkContext.setLocalProperty("spark.sql.shuffle.partitions", "1000")
      resultDF.unpersist()
      println(" spark sql import df.rdd.partitions.size " + df.rdd.partitions.length)
      judgePath(resultDF, is_inc, params, session)
    }

  }


  /**
    * @return
    * @Description 确认导入hdfs的路径, 增量根据dt导入不同分区,并删除当前分区数据,全量删除全表数据
    **/
  def judgePath(df: DataFrame, is_inc: Int, params: com.calvatro.horse.common.model.SparkImportJobParams, session: SparkSession, dt: String = ""): DataFrame = {

    import session.implicits._
    val hiveTable = params.getHiveTable
    println("=========hiveTable:" + hiveTable)
    var db = DataBaseNameConstants.DS
    var table = params.getHiveTable
    if (hiveTable != null && hiveTable.contains(".")) {
      db = hiveTable.split("\\.")(0)
      table = hiveTable.split("\\.")(1)

    }
    var now = DateUtil.now()
    if (is_inc == 1) {
      // Writes each row as one text line, with embedded newlines turned into spaces so a record
      // cannot span lines.
      df.map { row =>
        SQLUtil.textLine(row).replaceAll("\\n", " ")
      }
        .write
        .format("text")
        .mode(SaveMode.Overwrite)
        .save(s"/user/hive/warehouse/${params.getEnv}/${db}/${table}/inc/${dt}_${now}")
      // Drops and re-adds the partition so the env and dt pair points only at the new directory.
      // The value returned by the method is the DataFrame from the last ALTER.
      session.sql(s"alter table ${db}.${table} drop if exists partition(env='${params.getEnv}',dt='${dt}')")
      session.sql(s"alter table ${db}.${table} add partition(env='${params.getEnv}',dt='${dt}') location '/user/hive/warehouse/${params.getEnv}/${db}/${table}/inc/${dt}_${now}'")
    }
    else {
      df.map { row =>
        SQLUtil.textLine(row).replaceAll("\\n", " ")
      }
        .write
        .format("text")
        .mode(SaveMode.Overwrite)
        .save(s"/user/hive/warehouse/${params.getEnv}/${db}/${table}/full/${now}")
      // A full load has a single partition per env, replaced wholesale.
      session.sql(s"alter table ${db}.${table} drop if exists partition(env='${params.getEnv}')")
      session.sql(s"alter table ${db}.${table} add partition(env='${params.getEnv}') location '/user/hive/warehouse/${params.getEnv}/${db}/${table}/full/${now}'")

    }

  }

  /**
    * @return
    * @Description mysql和hive的变更字段和自定义字段
    **/
  def mappingField(session: SparkSession, fieldMapper: FieldMapper, df: DataFrame, params: com.calvatro.horse.common.model.SparkImportJobParams): DataFrame = {

    val fieldMap = mutable.Map[String, String]()
    val fieldArray = fieldMapper.getColumnList
    for (i <- 0 until (fieldArray.size())) {
      val field = fieldArray.get(i)
      // Keys are Hive column names and values are source column names. A repeated Hive field keeps
      // its last mapping.
      fieldMap += (field.getHiveField -> field.getMysqlField)
    }

    val schemaArray = new ArrayBuffer[StructField]()
    val tableDF = session.sql(ods_hiv_table_cols_sql.replaceAll("#hiveTableName#", params.getHiveTable))
    val columns = tableDF.columns
    // Collects the Hive columns in order, stopping at the first column named env. That column and
    // every column after it are left out of the schema.
    Breaks.breakable(
      for (col <- columns) {
        if (col.equals("env")) {
          Breaks.break()
        }
        val schemaField = StructField(col, StringType, nullable = true)
        schemaArray += schemaField
      }
    )

    val newRDD = df.rdd.map(row => {

      val vi = ListBuffer[Any]()
      for (r <- schemaArray) {
        val i = fieldMap.getOrElse(r.name, "")
        // A Hive column with no mapping, or one mapped to an empty name, becomes null.
        if (i.equals("")) {
          vi += null
        } else {
          // Looks up the source column by name, which throws if that column is absent from the
          // query result. Every non-null value is turned into a string to match the all-string
          // schema.
          val value = row.getAs[Any](i)
          vi += (if (value == null) null else value.toString)
        }
      }
      Row.fromSeq(vi)
    })

    val schema = StructType(schemaArray.toArray)
    val resultDF = session.createDataFrame(newRDD, schema)
    resultDF

  }


  def main(args: Array[String]): Unit = {
    if (args.length > 0) {
      println("args:" + args(0))
      // The first argument is a JSON-encoded JobContext; any further arguments are ignored.
      val jobContext = GsonUtil.getInstance.fromJson(args(0), classOf[JobContext])

      SparkLoadData.importData(jobContext)
    } else {
      println("================SparkLoadData参数不存在===================")
    }
  }
}
