/*
 * Copies one or more Hive tables into JDBC tables in the bi schema, driven by a JSON job
 * description. main decodes the first argument into a JobContext. exportData filters each listed
 * table by env, and by a dt range when one is given, then selects the requested columns and drops
 * env and dt. It hands the result to SparkExportData using the mode chosen by getSaveMode.
 */
package com.calvatro.horse.spark.sparksql

import com.calvatro.horse.spark.common.{GsonUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.model.JobContext
import org.apache.commons.lang3.StringUtils
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.functions.col

object SparkExportHiveData extends  Serializable{

  def exportData(jobContext:JobContext): Unit = {
    val params = jobContext.getExportParams() //获取参数
    println("exportParams:"+params.toString)
    val spark = SparkSessionBuilder.build(params.getEnv() + "_" + params.getHiveTable())
    var selectSql = ""
    var saveTableName = ""

    val saveModeStr = params.getSaveMode();
    val saveMode = getSaveMode(saveModeStr);
    if (params.getHiveTable() != null) {
      val dbTables = params.getHiveTable().split(",")
      dbTables.foreach { dbTable => {
        println("export_table: " + dbTable)
        var condition = col("env") === params.getEnv()
        // The dt filter is added only when both bounds are non-blank, and both ends are inclusive.
        if(StringUtils.isNotBlank(params.getStartDt()) && StringUtils.isNotBlank(params.getEndDt())){
          condition = condition && col("dt") >= params.getStartDt() && col("dt") <= params.getEndDt()
        }
        spark.table(dbTable).where(condition).createOrReplaceTempView("export_source")
        selectSql = "select " + params.getColumns() + " from export_source"
        val df = spark.sql(selectSql).toDF()
        val retDF = df.drop("env","dt")
        // The part after the first dot becomes the target name, so ods.sales is written to
        // bi.sales; a name without a dot throws here.
        val table = dbTable.split("\\.")(1)
        saveTableName = "bi." + table

        SparkExportData.exportData(retDF,saveMode, params.getJdbcUrl(), saveTableName, params.getUsername(), params.getPassword())
      }
      }
    }
  }

  def getSaveMode(saveModeStr : String):SaveMode ={
    var saveMode:SaveMode = SaveMode.Overwrite
    saveModeStr match {
      case "errorifexists" => saveMode = SaveMode.ErrorIfExists
      case "ignore" => saveMode = SaveMode.Ignore
      case "append" => saveMode = SaveMode.Append;
      // Matching is case-sensitive, and any other text, including null, falls back to Overwrite.
      case _ => saveMode = SaveMode.Overwrite
    }
    return saveMode
  }

  def main(args: Array[String]): Unit = {
    if (args.size > 0) {
      println("args:" + args(0))
      var jobContext = GsonUtil.getInstance().fromJson[JobContext](args(0), classOf[JobContext])
      SparkExportHiveData.exportData(jobContext)
    } else {
      println("================SparkExportData参数不存在===================")
    }
  }

}
