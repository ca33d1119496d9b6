/*
 * Builds a table-level lineage table from Scala job sources stored under a configured HDFS path,
 * once for each day between the request's start and end dates. For each file, calcAndSave asks
 * getDestionMesg whether the file writes a table and which other job files it mentions. It then
 * pulls SELECT statements out of triple-quoted strings with analysisFileContentss and takes the
 * tables named after from or join with getInputTableBySqlMylf. The resulting (child, parent) pairs
 * are deduplicated and written into that day's dt partition.
 */
package com.calvatro.horse.spark.sparksql


import java.io.File
import java.util.regex.Pattern

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.TableNameEnum
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, FileSystem, FileUtil, Path}
import org.apache.hadoop.hive.ql.tools.LineageInfo
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{Dataset, Row}
import java.net.URI

import org.apache.spark.SparkContext
import org.joda.time.{DateTime, Period}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

object BILineageTableHdfs extends DataSetCalcTrait[Object] {

  var tableName = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_LINEAGE_TABLE;

  /**
   * Object-level buffer that listAllFiles appends every file path to, across its recursive calls,
   * and then returns.
   */
  val res_all_files = ArrayBuffer[String]()

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // One pass per day at a one-day step, and each pass writes to the partition for that day's dt
    // string.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(day => {
        val dt = DateUtil.getDateDayString(day)
        val env = "ones2.7-prod_dev"
        val schemaLineage = StructType(List(StructField("child_table_name", StringType, true), StructField("parent_table_name", StringType, true)))

        val filePathArray = listAllFiles(EnvConfigUtil.CONFIG_KEY_SOURCE)

        println("rr:" + filePathArray.length)
        val ls = scala.collection.mutable.ListBuffer[Tuple2[String, String]]()
        if (filePathArray.length > 0) {
          val fileNameArray = ArrayBuffer[String]()

          for (s <- filePathArray) {
            val name = s.split("(/)|(.scala)")
            fileNameArray += name(name.length - 1)

          }

          for (path <- filePathArray) {
            val contentRDD = spark.sparkContext.textFile(path)
            val name = path.split("(/)|(.scala)")
            val curFileName = name(name.length - 1)

            // 1、判断是否有数据落地
            // 2、如果有落地
            //        如果新建中间表，则找出中间表
            //        没有新建中间表，则直接找出input 表
            val resOutputTableAndFiles = getDestionMesg(contentRDD, name(name.length - 1), fileNameArray)
            // Index 0 is the current file name and index 1 is the output table or the
            // "noOutPutTable" marker. Any further entries are other job files this source
            // mentions.
            val result_tableName = resOutputTableAndFiles(1)

            //当没有新建中间表的时候
            if(!result_tableName.equals("noOutPutTable") && resOutputTableAndFiles.length == 2) {
              val res = analysisFileContentss(contentRDD, curFileName)
              res.remove(0)
              val inputTables = getInputTableBySqlMylf(res)
              for(in <- inputTables) {
                ls += ((result_tableName, in))
              }


              //当有新建中间表的时候
            }else if(!result_tableName.equals("noOutPutTable")) {
              //先把新建的表对应的文件名去掉
              resOutputTableAndFiles.remove(1)

              //根据创建表的file的名字找到file 的path
              var last_file_array = resOutputTableAndFiles
              // Once index 1 is removed, the list holds the current file plus every referenced
              // file. All their SQL is parsed, so tables read by referenced jobs also count as
              // parents of the output table.
              var real_path = getPathByFileName(last_file_array, filePathArray)
              var collect_sql_array = ArrayBuffer[String]()
              collect_sql_array = getAllSqlByFiles(spark.sparkContext, real_path)
              val collect_sql_array_inputTables = getInputTableBySqlMylf(collect_sql_array)
              for(in <- collect_sql_array_inputTables) {
                ls += ((result_tableName, in))
              }

            }

          }

        }

        if (filePathArray.length > 0) {

          // Duplicate pairs collapse here, and each pair is trimmed into a two-column Row that
          // matches schemaLineage.
          val rdd = spark.sparkContext.makeRDD(ls.distinct, 1)
          val resRdd = rdd.map(line => {
            Row(line._1.trim, line._2.trim)
          })

          println("打印rdd:::")
          resRdd.take(10).foreach(println)

          val df = spark.createDataFrame(resRdd, schemaLineage)

          // The timestamp suffix gives each day's view its own name, and the view is dropped after
          // the insert.
          val resultTempView = "bi_lineage_table" + System.currentTimeMillis()
          df.createTempView(resultTempView)

          val result_sql =
            """
              |select child_table_name, parent_table_name from #resultTempView#
        """.stripMargin

          result_sql.replaceAll("#resultTempView#", resultTempView)

          val resultDF = spark.sql(result_sql.replaceAll("#resultTempView#", resultTempView))

          resultDF.selectExpr(
            "child_table_name",
            "parent_table_name")

          // Writes the pairs into tableName under partition dt for the request's env.
          SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)
          SQLUtil.dropTempTable(spark, resultTempView)

        }

      })

  }


  /**
    * 根据文件list 得到对应的文件内容中的sql，并组成array
    * @param fileArray
    * @return
    */
  def getAllSqlByFiles(sc : SparkContext, fileArray : ArrayBuffer[String]):ArrayBuffer[String] = {

    // Each path is read and parsed, its leading file-name entry is removed, and its SQL is
    // appended in path order.
    val res_sql_array = ArrayBuffer[String]()

    for(r <- fileArray) {
      val contentRDD = sc.textFile(r)
      val name = r.split("(/)|(.scala)")
      val res = analysisFileContentss(contentRDD, name(name.length - 1))
      res.remove(0)
      res_sql_array ++= res
    }

    res_sql_array

  }


  /**
    * 根据sql获取里面的input表格
    * @param inputSqls
    * @return
    */
  def getInputTableBySql(inputSqls : ArrayBuffer[String]) : ArrayBuffer[String] = {
    // Hive's LineageInfo parses each statement. The templeTable placeholder, which
    // analysisFileContentss puts in place of #name# tokens, is skipped.
    val lineageArrays = ArrayBuffer[String]()
    inputSqls.foreach(sql => {
      val lep = new LineageInfo()
      val inputTable = ArrayBuffer[String]()
      lep.getLineageInfo(sql)
      lep.getInputTableList().foreach(table => {
        if(!table.equals("templeTable")) {
          inputTable += table
        }
      })
      lineageArrays ++= inputTable
    })

    lineageArrays.distinct

  }


  def getInputTableBySqlMylf(inputSqls : ArrayBuffer[String]) : ArrayBuffer[String] = {
    val lineageArrays = ArrayBuffer[String]()

    inputSqls.foreach(sql => {
      // The token right after each exact "from" or "join" is taken as a table, and matching is
      // case-sensitive. In "select a from dws.t1 join ad_x", both "dws.t1" and "ad_x" are kept
      // because they start with "d" or "ad". The result is deduplicated.
      val t_sql_array = sql.replace("\\t"," ").split(" ")
      for(i <- 0 until t_sql_array.length) {
        if(t_sql_array(i).equals("from") || t_sql_array(i).equals("join")) {
          var temp_table = t_sql_array(i + 1)

          if(!temp_table.equals("templeTable") && (temp_table.startsWith("ad") || temp_table.startsWith("d"))) {
            lineageArrays += temp_table
          }
        }

      }
    })

    lineageArrays.distinct
  }


  /**
    * 根据文件名得到文件的path
    * @param fileNameArray
    * @param filePathArray
    * @return
    */
  def getPathByFileName(fileNameArray : ArrayBuffer[String], filePathArray : ArrayBuffer[String]) : ArrayBuffer[String] = {
    // For each name, every path whose short name matches is appended, so the output follows name
    // order.
    var res_path = ArrayBuffer[String]()

    for(l <- fileNameArray) {
      for (f <-filePathArray) {
        val name = f.split("(/)|(.scala)")
        if(l.equals(name(name.length - 1))) {
          res_path += f
        }
      }
    }
    res_path
  }



  /**
   * Recursively collects regular files from local java.io.File inputs, descending into
   * directories.
   */
  def getFiles(inputs: File*): Seq[File] = {
    //leaf,the regular file
    inputs.filter(_.isFile) ++
      //recurse
      inputs.filter(_.isDirectory).flatMap(dir => getFiles(dir.listFiles(): _*))
  }



  def getFiles1(dir: File): Array[File] = {
    dir.listFiles.filter(_.isFile) ++
      dir.listFiles.filter(_.isDirectory).flatMap(getFiles1)
  }

  def listAllFiles(path: String): ArrayBuffer[String] = {

    val hdfs: FileSystem = getHdfs(path)
    val listPath: Array[Path] = getFilesAndDirs(path)

    // Files are added to the buffer, while directories recurse and append to that same buffer, so
    // the returned buffer includes nested files.
    listPath.foreach(p =>
      if (hdfs.getFileStatus(p).isFile()) {
        res_all_files += p.toString
      } else {
        listAllFiles(p.toString())
      }
    )
    res_all_files

  }

  def getHdfs(path: String): FileSystem = {
    val conf = new Configuration
    // The filesystem is chosen by the path's URI scheme and authority, using a fresh Hadoop
    // Configuration.
    val fs = FileSystem.get(URI.create(path), conf)
    return fs
  }

  def getFilesAndDirs(path: String): Array[Path] = {
    val fs: Array[FileStatus] = getHdfs(path).listStatus(new Path(path))
    // Converts the listing statuses into paths of the direct children of path.
    FileUtil.stat2Paths(fs)
  }




  def getDestionMesg(contentRDD : RDD[String], curFileName : String, fileNameArray : ArrayBuffer[String]):ArrayBuffer[String] = {

    var resArray = ArrayBuffer[String]()
    resArray += curFileName

    var tlog = ""

    // Each line is appended to a running string, so each element of cc is the text so far, and
    // mkString joins all these prefixes. Substring checks still find anything the file contains.
    val cc = contentRDD.collect().map(line => {
      tlog = tlog + " " + line
      tlog
    })

    val contents = cc.mkString

    //如果文件有写入操作
    if(contents.contains("SQLUtil.doI")) {
      // Text containing "SQLUtil.doI" marks a writing job, and its output table is looked up from
      // the file name.
      resArray += TableNameEnum.getTableNameByFileName(curFileName)

      for(f <- fileNameArray) {
        // Another job counts as referenced when its short name appears followed by a dot, as in
        // "OtherJob.loadDS". The file itself is excluded.
        if(contents.contains(f + ".") && !curFileName.equals(f))
          resArray += f
      }

      //如果文件没有写入操作，text表也不会新建
    }else {
      resArray += "noOutPutTable"
    }

    resArray

  }



  def analysisFileContentss(contentRDD : RDD[String], curFileName : String) :ArrayBuffer[String] = {

    val resSqlArray = ArrayBuffer[String]()
    val templeTable = "templeTable"
    // Finds any '#' in a statement, which decides whether placeholders get rewritten.
    val pattern = Pattern.compile(s"\\.*?#")
    // The first element is the file name, and callers remove it before using the SQL.
    resSqlArray += curFileName

    var tlog = ""

    val cc = contentRDD.collect().map(line => {
      tlog = tlog + " " + line
      tlog
    })

    val contents = cc.mkString

    // Splitting on triple quotes leaves string-literal bodies as separate pieces. After newlines,
    // tabs and margin pipes become spaces, only pieces starting with lowercase "select" are kept.
    val res_source = contents.split("(\"\"\")|(\"\"\"\\.stripMargin)")

    if(res_source.length > 0) {
      for (s <- res_source) {

        val res = s.replaceAll("\n"," ").replaceAll("\t"," ").replaceAll("\\|"," ").trim

        if(res.startsWith("select")) {
          var resultSql = res
          val matcher = pattern.matcher(res)
          if(matcher.find()) {
            // A standalone "date" not preceded by a word character or a dot becomes "dt", and each
            // #name# becomes templeTable. For example, "select date from #v#" becomes "select dt
            // from templeTable".
            resultSql  = res.replaceAll("(?<![\\w.])date(?!\\w)", "dt").replaceAll("#(\\w)+#", templeTable)
          }
          resSqlArray += resultSql
        }

      }
    }

    resSqlArray

  }


  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }


  def main(args: Array[String]): Unit = {
    // Arguments are parsed into a request whose env and date range are printed, and the lineage
    // run then covers that range.
    val dataSetRequest = EnvUtil.convert(args)
    println(s"env: ${dataSetRequest.env}, startDate: ${dataSetRequest.startDate}, endDate: ${dataSetRequest.endDate}")
    calcAndSave(dataSetRequest)
  }


}
