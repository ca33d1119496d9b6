/*
 * Adds columns to a partitioned Hive table by rebuilding it: a copy named with a _third_table
 * suffix is created with the old columns plus the new ones. The copy is filled per env, and per
 * day when a start date is given, by left-joining the old rows to the result of a caller-supplied
 * SQL. Renames then swap the copy in for the old table. Column lists for the DDL and the select
 * come from the old table's desc output and an addColumns string of name_type pairs. A computed
 * result with a join key on more than one row stops the job before it is written.
 */
package com.calvatro.horse.spark.sparksql

import com.calvatro.horse.common.model.SparkAddColsJobParams
import com.calvatro.horse.spark.common.{DateUtil, GsonUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.model.JobContext
import org.apache.commons.lang3.StringUtils
import org.apache.spark.sql.SparkSession
import org.joda.time.{DateTime, Period}

import scala.collection.mutable.ArrayBuffer
import scala.util.control.Breaks._

object HiveAddFields extends Serializable {
  /**
    *
    * @param args args(0) JobContext 的 JSON 字符串
    */
  def main(args: Array[String]): Unit = {
    // Any exception, including a failed duplicate check, prints its message and exits with status
    // 1.
    try {
      if (args.length > 0) {
        val jobContext = GsonUtil.getInstance().fromJson(args(0), classOf[JobContext])
        hiveTableAddCols(jobContext)
      } else {
        println("================HiveAddFields参数不存在===================")
      }
    } catch {
      case e: Exception =>
        println(e.getMessage)
        System.exit(1)
    }
  }

  def hiveTableAddCols(context: JobContext): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    var addColsParams: SparkAddColsJobParams = context.getAddColsParams()
    var tmpTableCalSql = addColsParams.getTmpTableCalSql()
    var addColumns = addColsParams.getAddColumns()
    var oldTableName = addColsParams.getOldTableName()
    var joinKey = addColsParams.getJoinKey()
    var startDt = addColsParams.getStartDt()
    var endDt = addColsParams.getEndDt()
    var env = addColsParams.getEnv()
    val thirdTableName = oldTableName + "_third_table"

    // With addColumns "score_int,tag_string" and old columns a, b, thirdTableCols becomes "a
    // <type>,b <type>,score int,tag string" and oldTableColumns becomes "o.a,o.b".
    var (thirdTableCols, oldTableColumns) = createThirdTableCols(spark, oldTableName, addColumns)

    // Each name is the text before the first underscore of its pair, so the example gives
    // "t.score,t.tag".
    val tmpTableColumns = getTmpTableColumns(getColumnNames(addColumns).split(","))

    // The per-day mode wins whenever startDt is set. The rename runs only after every insert
    // returns, because an exception jumps straight to main.
    if (StringUtils.isNotBlank(env) && StringUtils.isNotBlank(startDt)) {
      insertWithEnvAndDt(spark, thirdTableName, tmpTableCalSql, oldTableColumns, tmpTableColumns, thirdTableCols, oldTableName, joinKey, env, startDt, endDt)
      //新日表重命名为老日表表名
      renameTable(spark, oldTableName, thirdTableName)
    } else if (StringUtils.isNotBlank(env) && StringUtils.isBlank(startDt)) {
      insertWithEnv(spark, thirdTableName, thirdTableCols, tmpTableCalSql, oldTableName, oldTableColumns, tmpTableColumns, joinKey, env)
      renameTable(spark, oldTableName, thirdTableName)
    } else {
      println("================传入参数env和dt都为空==================")
      System.exit(1)
    }
  }

  def insertWithEnvAndDt(spark: SparkSession, thirdTableName: String, tmpTableCalSql: String, oldTableColumns: String, tmpTableColumns: String, thirdTableCols: String, oldTableName: String, joinKey: String, env: String, startDt: String, endDt: String): Unit = {
    var joinCondition = createJoinCond(joinKey)
    // Because of "if not exists", a copy table left by an earlier run is reused as it stands.
    // Insert overwrite replaces only the partitions written here.
    spark.sql("create table if not exists " + thirdTableName + "(" + thirdTableCols + ") partitioned by (env string,dt string)")
    // Each day in the range recomputes temp_table and overwrites only its own env/dt partition.
    DateUtil.dateRange(DateTime.parse(startDt), DateTime.parse(endDt), Period.days(1)).foreach(day => {
      val dayString = DateUtil.getDateDayString(day)
      // The placeholders become single-quoted literals, so @env@ turns into the env value wrapped
      // in quotes.
      val tmpCalSql = tmpTableCalSql.replace("@env@", "'" + env + "'").replace("@dt@", "'" + dayString + "'")
      val tempRows = spark.sql(tmpCalSql)
      // The view must be registered before verifyRepeatData, whose query reads temp_table.
      tempRows.createOrReplaceTempView("temp_table")
      //校验计算新增字段sql是否有重复数据
      verifyRepeatData(spark, joinKey, tmpCalSql)
      val partitionCond = "env=" + "'" + env + "'" + "," + "dt=" + "'" + dayString + "'"
      // The left join keeps every old row of the partition, and the added columns are null where
      // the key has no match. Old columns come first, then new ones, matching the DDL order from
      // createThirdTableCols.
      var calc_sql =
        s"""
           |insert overwrite table ${thirdTableName} partition(${partitionCond})
           |select ${oldTableColumns},${tmpTableColumns}
           |from (select * from ${oldTableName} where env='${env}' and dt='${dayString}') o left join temp_table t
           |on (${joinCondition})
        """.stripMargin
      spark.sql(calc_sql)
    })
  }

  def verifyRepeatData(spark: SparkSession, joinKey: String, tmpCalSql: String): Unit = {
    // Every group count is at least 1, so any other value marks a repeated join key that would
    // multiply old rows in the left join.
    val verifySql = "select count(*) from temp_table group by " + joinKey
    var qq = spark.sql(verifySql)
    var ss = Array[org.apache.spark.sql.Row]()
    try {
      // The computed SQL runs here, so its errors surface at collect and are rethrown with the SQL
      // text attached.
      ss = qq.rdd.collect()
    } catch {
      case e: Exception => throw new RuntimeException(e + "计算新增字段当前sql出错:" + tmpCalSql)
    }
    ss.foreach(r => {
      if ("1" != (r.apply(0).toString)) {
        throw new RuntimeException("有重复数据,请检查计算新增字段sql.当前计算SQL:" + tmpCalSql);
      }
    })
  }

  def renameTable(spark: SparkSession, oldTableName: String, thirdTableName: String): Unit = {
    // the old table of an earlier run is kept under its time, this run's old table takes its name
    if (spark.catalog.tableExists(oldTableName + "_tmp")) spark.sql("ALTER TABLE " + oldTableName + "_tmp RENAME TO " + oldTableName + "_tmp_" + System.currentTimeMillis())
    // The old table stays as a backup under the _tmp suffix, then the filled copy takes the
    // original name.
    spark.sql("ALTER TABLE " + oldTableName + " RENAME TO " + oldTableName + "_tmp")
    spark.sql("ALTER TABLE " + thirdTableName + " RENAME TO " + oldTableName)
  }

  def insertWithEnv(spark: SparkSession, thirdTableName: String, thirdTableCols: String, tmpTableCalSql: String, oldTableName: String, oldTableColumns: String, tmpTableColumns: String, joinKey: String, env: String): Unit = {
    var joinCondition = createJoinCond(joinKey)
    spark.sql("create table if not exists " + thirdTableName + "(" + thirdTableCols + ") partitioned by (env string)")
    // Only @env@ is replaced here; this mode writes one env partition with no dt level.
    val tmpCalSql = tmpTableCalSql.replace("@env@", "'" + env + "'")
    val tempRows = spark.sql(tmpCalSql)
    tempRows.createOrReplaceTempView("temp_table")
    //校验计算新增字段sql是否有重复数据
    verifyRepeatData(spark, joinKey, tmpCalSql)
    val partitionCond = "env=" + "'" + env + "'"
    var calc_sql =
      s"""
         |insert overwrite table ${thirdTableName} partition(${partitionCond})
         |select ${oldTableColumns},${tmpTableColumns}
         |from (select * from ${oldTableName} where env='${env}') o left join temp_table t
         |on (${joinCondition})
          """.stripMargin
    spark.sql(calc_sql)
  }

  /**
   * Turns "score_int,tag_string" into "score,tag".
   */
  def getColumnNames(tmp: String): String = {
    val ss = tmp.split(",")
    var sb = new StringBuilder
    ss.foreach(s => sb.append(s.split("_")(0)).append(","))
    // Drops the trailing comma left by the loop.
    sb.delete(sb.length - 1, sb.length)
    sb.toString()
  }

  def createJoinCond(joinKey: String): String = {
    if (joinKey.contains(",")) {
      var sb = new StringBuilder
      val splits = joinKey.split(",")
      splits.foreach(s => {
        sb.append(s"o.${s}=t.${s}").append(" and ")
      })
      // Removes the trailing five-character " and ", so "a,b" gives "o.a=t.a and o.b=t.b".
      sb.delete(sb.length - 5, sb.length)
      sb.toString()
    } else {
      s"o.${joinKey}=t.${joinKey}"
    }
  }

  /**
    * 获取老表的所有字段
    *
    * @param spark
    * @param oldTableName
    * @param addColumns
    * @return
    */
  def getOldTableColumns(spark: SparkSession, oldTableName: String, addColumns: Array[String]): String = {
    // The loop stops at the first column whose name equals the first added column, so that column
    // and all later ones are left out.
    val columnRows = spark.sql(s"desc ${oldTableName}")
    var ab = ArrayBuffer[String]()
    val columns = columnRows.rdd.collect()
    breakable {
      columns.foreach(row => {
        val column = row.apply(0).asInstanceOf[String]
        if (column.equals(addColumns(0))) {
          break()
        }
        ab += (column)
      })
    }
    var sb = new StringBuilder
    ab.foreach(c => {
      sb.append("o.").append(c.trim).append(",")
    })
    sb.delete(sb.length - 1, sb.length)
    sb.toString()
  }

  /**
    * 获取新增字段
    *
    * @param addColumns
    * @return
    */
  def getTmpTableColumns(addColumns: Array[String]): String = {
    var sb = new StringBuilder
    addColumns.foreach(c => sb.append("t.").append(c.trim).append(","))
    sb.delete(sb.length - 1, sb.length)
    sb.toString()
  }

  /**
    * 首先创建老表结构相同的新的日表
    *
    * @param spark
    * @param oldTableName
    * @param addColumns
    * @return
    */
  def createThirdTableCols(spark: SparkSession, oldTableName: String, addColumns: String): (String, String) = {
    val columnRows = spark.sql(s"desc ${oldTableName}")
    var ab = ArrayBuffer[String]()
    var ab2 = ArrayBuffer[String]()
    var columns = columnRows.rdd.collect()
    breakable {
      columns.foreach(row => {
        val column = row.apply(0).asInstanceOf[String]
        //遇到分区字段env时跳出循环
        if (column.equals("env")) {
          break()
        }
        ab2 += (column)
        // In desc output, field 0 is the column name and field 1 its type.
        ab += (row.apply(0) + " " + row.apply(1))
      })
    }
    var sb = new StringBuilder
    var sb2 = new StringBuilder
    //所有的字段
    ab.foreach(x => sb.append(x).append(","))
    // "score_int" becomes "score int" for the DDL. It is appended after the last comma, so the
    // list has no trailing comma.
    val adds = addColumns.replaceAll("_", " ")
    sb.append(adds)
    //老表的所有字段
    ab2.foreach(c => sb2.append("o.").append(c.trim).append(","))
    sb2.delete(sb2.length - 1, sb2.length)
    (sb.toString(), sb2.toString())
  }
}
