/*
 * Small helpers that run Hive DDL and catalog queries through Spark SQL. One adds a column, one
 * lists the tables of a database, and one only builds an ALTER statement string with a column
 * comment; main lists the tables of one database.
 */
package com.calvatro.horse.spark.sparksql

import com.calvatro.horse.spark.common.SparkSessionBuilder
import org.apache.spark.sql.SparkSession

object HiveTableManager {
  /**
   * 增加Hive表字段
   */
  def addTableColumn(table: String,column:String,colType:String): Unit={
    val sql = s" alter table ${table} add columns ( ${column} ${colType} )"
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    spark.sql(sql)
  }

  def showDBTableList(spark:SparkSession,database: String): Array[String] ={
    val sql = s"SHOW TABLES IN ${database}"
    val frame = spark.sql(sql)
    frame.show()
    frame.printSchema()
    // top(100) keeps at most 100 names, the largest in string order, and returns them in
    // descending order.
    val strings = frame.rdd.map(r => r.getAs[String]("tableName")).top(100)
    strings
  }

  /**
   * 字段增加备注
   */
  def addColumnsSQL(table:String,column:String,colType:String,comment:String): String ={
    s" alter table ${table} add columns ( ${column} ${colType} comment '${comment}' )"
  }

  def main(args: Array[String]): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    showDBTableList(spark,"xw_test")
  }

}
