/*
 * Loads an Excel file from HDFS into a Hive table as text partitions. main turns a JSON argument
 * into a JobContext and calls importData. importData reads the workbook with the spark-excel
 * reader and, if a field mapper is given, reshapes the columns into the Hive table's order through
 * mappingField. It caches the result, then calls judgePath once for each day in the start–end
 * range, or once for a full load. judgePath writes each row as a text line under a time-stamped
 * warehouse path, then drops and re-adds the Hive partition so it points at that path.
 */
package com.calvatro.horse.spark.sparksql

import java.io.IOException

import com.calvatro.horse.common.model.SparkImportJobParams
import com.calvatro.horse.model.hue.FieldMapper
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, GsonUtil, SQLUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.model.JobContext
import com.calvatro.horse.store.hdfs.HDFSUtil
import org.apache.commons.lang.StringUtils
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row, SaveMode, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.{DateTime, Period}

import scala.collection.mutable
import scala.util.control.Breaks

object SparkLoadFileData extends Serializable {
  def importData(jobContext:JobContext): Unit = {
    val params = jobContext.getParams
    println("params:" + params.toString)
    // is_inc stays 1 (one partition per day) only when both start and end dates are set; if either
    // is empty, a single full load runs instead.
    var is_inc:Int = 1
    if (StringUtils.isEmpty(params.getStartDt) || StringUtils.isEmpty(params.getEndDt)) {
      is_inc =0
    }
    val filePath = params.getFilePath
    val hiveTable = params.getHiveTable
    val spark = SparkSessionBuilder.build(params.getEnv + "_" + hiveTable)
    val hdfsURI =  spark.sparkContext.hadoopConfiguration.get("fs.defaultFS")

    val hDFSUtil = new HDFSUtil(hdfsURI)
    // filePath must contain a slash, or substring(0, -1) throws; the parent directory up to the
    // last slash is passed to deleteChildrenPath.
    val i = filePath.lastIndexOf("/")
    val str = filePath.substring(0,i)

    hDFSUtil.deleteChildrenPath(str,100)

    if(HDFSUtil.isExists(filePath)) {
      var fileDF: DataFrame = spark.read.format("com.crealytics.spark.excel")
        .option("header", "true") // 是否首行解析
        .option("inferSchema", "false") // 自动推断属性列数据类型
        .option("workbookPassword", "None") // 设置Excel的打开密码
        .load(filePath)

      var resultDF = fileDF
      val fieldMapper = params.getFieldMapper
      if (fieldMapper != null) {
        resultDF = mappingField(spark, fieldMapper, fileDF, params)
      }
      // The disk-only, twice-replicated cache lets every day in the incremental loop reuse the
      // mapped rows instead of reading the workbook again.
      resultDF.persist(StorageLevel.DISK_ONLY_2)
      println(" spark sql import df.rdd.partitions.size " + resultDF.rdd.partitions.size)
      if (is_inc == 1) {
        println("增量导入")
        // Each day step is turned into a dt string, and all of the same cached rows are written
        // again as that day's partition.
        DateUtil.dateRange(DateTime.parse(params.getStartDt),
          DateTime.parse(params.getEndDt), Period.days(1)).foreach { day => {
          val dt = DateUtil.getDateDayString(day)
          judgePath(resultDF, is_inc, params, spark, dt)
        }
        }
      } else {
        judgePath(resultDF, is_inc, params, spark)
      }
    }else{
      // A missing file raises an IOException, which main prints and rethrows.
      throw  new IOException("文件不存在")
    }
  }

  def judgePath(df: DataFrame, is_inc: Int, params: SparkImportJobParams, session: SparkSession, dt: String = ""): DataFrame = {
    import session.implicits._
    val hiveTable = params.getHiveTable
    println("=========hiveTable:" + hiveTable)
    var db: String = DataBaseNameConstants.DS
    var table: String = params.getHiveTable
    // A qualified name such as "a.b" gives database "a" and table "b"; an unqualified name keeps
    // DataBaseNameConstants.DS as the database.
    if (hiveTable != null && hiveTable.contains(".")) {
      db = hiveTable.split("\\.")(0)
      table = hiveTable.split("\\.")(1)
    }
    // now is part of the output directory, so each run writes a new location that the partition is
    // then pointed at.
    val now = DateUtil.now
    //路径格式 /user/hive/warehouse/{env}/{db}/{table}/inc/{dt}_{now}
    if (is_inc == 1) {
      // Embedded newlines become spaces so that one source row stays one line in the Hive text
      // file.
      df.map((row: Row) => {
        SQLUtil.textLine(row).replaceAll("\\n", " ")
      })
        .write.format("text").mode(SaveMode.Overwrite).save(s"""/user/hive/warehouse/${params.getEnv}/$db/$table/inc/${dt}_$now""")
      // The partition is dropped before it is added, so a rerun for the same env and dt replaces
      // its location; "if exists" keeps the first run from failing.
      session.sql(s"alter table ${quoteIdent(db)}.${quoteIdent(table)} drop if exists partition(env=${quoteLiteral(params.getEnv)},dt=${quoteLiteral(dt)})")
      session.sql(s"alter table ${quoteIdent(db)}.${quoteIdent(table)} add partition(env=${quoteLiteral(params.getEnv)},dt=${quoteLiteral(dt)}) location ${quoteLiteral(s"/user/hive/warehouse/${params.getEnv}/$db/$table/inc/${dt}_$now")}")
    } else {
      // A full load repartitions to 10 before writing and keys the partition on env alone.
      df.map((row: Row) => {
        SQLUtil.textLine(row).replaceAll("\\n", " ")
      }).repartition(10)
        .write.format("text").mode(SaveMode.Overwrite).save(s"""/user/hive/warehouse/${params.getEnv}/$db/$table/full/$now""")
      session.sql(s"alter table ${quoteIdent(db)}.${quoteIdent(table)} drop if exists partition(env=${quoteLiteral(params.getEnv)})")
      session.sql(s"alter table ${quoteIdent(db)}.${quoteIdent(table)} add partition(env=${quoteLiteral(params.getEnv)}) location ${quoteLiteral(s"/user/hive/warehouse/${params.getEnv}/$db/$table/full/$now")}")
    }
  }

  /**
   * Backtick-quotes an identifier and doubles any backtick inside it, so a`b becomes `a``b`.
   */
  private def quoteIdent(name: String): String =
    "`" + name.replace("`", "``") + "`"

  /**
   * Single-quotes a literal after escaping backslashes and quotes, so O'x becomes 'O\'x'.
   */
  private def quoteLiteral(value: String): String =
    "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

  val ods_hiv_table_cols_sql =
    """
      |select * from #hiveTableName# where 1=0
      |""".stripMargin

  /**
    * 按字段映射把源数据转换成hive表的字段结构
    *
    */
  def mappingField(session: SparkSession, fieldMapper: FieldMapper, df: DataFrame, params: SparkImportJobParams): DataFrame = {
    // Keys are Hive column names and values are source header names; if a Hive field appears
    // twice, its last mapping wins.
    val fieldMap = mutable.Map[String, String]()
    val fieldArray = fieldMapper.getColumnList
    for (i <- 0 until fieldArray.size) {
      val field = fieldArray.get(i)
      fieldMap += (field.getHiveField -> field.getMysqlField)
    }
    //最终字段数组
    val schemaArray = mutable.ArrayBuffer[StructField]()

    //获取hive表字段
    val tableDF = session.table(params.getHiveTable)
    val columns = tableDF.columns
    // Columns are kept in Hive table order up to the first "env" column; env and every column
    // after it are left out, and each kept column is typed as a string.
    Breaks.breakable {
      for (col <- columns) {
        if (col.equals("env")) {
          Breaks.break()
        }
        schemaArray += StructField(col, StringType, nullable = true)
      }
    }
    val newRDD = df.rdd.map(row => {
      // 具体每一行的转换细节，取决于源数据的数据结构
      // 使用Row object创建RDD内的Row对象
      val vi: mutable.ListBuffer[Any] = new mutable.ListBuffer[Any]()
      for (r <- schemaArray) {
        // A Hive column with no mapping gets null; a mapped value keeps null as null and is
        // otherwise converted with toString.
        val i = fieldMap.getOrElse(r.name, "")
        if (i != "") {
          val value = row.getAs[Object](i)
          if (value == null) {
            vi += value
          } else {
            vi += value.toString
          }
        } else { //为 hive预留的字段会走 else 业务字段一般不会为空
          vi += null
        }
      }
      Row.fromSeq(vi)
    }
    )
    //将RDD[Row]转为DataFrame
    val schema: StructType = StructType(schemaArray.toArray[StructField])
    session.createDataFrame(newRDD, schema)
  }

  def main(args: Array[String]): Unit = {
    println("args:" + (if (args.size > 0) args(0) else ""))
    try {
      if (args.size > 0) {
        // The first argument must be JobContext JSON; with no arguments the method prints a notice
        // and returns without importing.
        val jobContext = GsonUtil.getInstance.fromJson(args(0), classOf[JobContext])
        importData(jobContext)
      } else {
        println("================SparkLoadData参数不存在===================")
      }
    } catch {
      // Errors are printed and rethrown, so a failed import does not return normally.
      case e: Exception =>
        println(e.getMessage)
        throw e
    }
  }
}
