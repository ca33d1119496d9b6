package com.calvatro.horse.spark.common

import org.apache.spark.sql.{Dataset, Row, SaveMode, SparkSession}

object SQLUtil {

  val select = " select "
  val and = " and "

  val where = " where "

  val comma = ","

  val ROOT_PATH = "/user/hive/warehouse/"
  val DB = ".db/"
  val ENV = "env="

  val DT = "dt="

  val CALC_DT = "calc_dt"

  def getSQLCondition(startDate: String, endDate: String): String = {
    " dt >= '" + startDate + "'" + " and dt <= " + "'" + endDate + "'"
  }

  def getSQLCondition(startDate: String, endDate: String, tableAlias: String): String = {
    " " + tableAlias + "." + "dt >= " + "'" + startDate + "'" + " and " + tableAlias + "." + "dt <= " + "'" + endDate + "'" + " "
  }

  def getSetLocationSQL(table: String, location: String): String = {
    " alter table " + table + " set location" + " '" + location + "'"
  }

  def getInsertOverwriteSQL(table: String, selectSql: String): String = {
    " insert overwrite table " + table + " " + selectSql
  }

  def getInsertOverwritePartitionSQL(table: String, selectSql: String, partition: String): String = {
    " insert overwrite table " + table + " " + " partition(dt='" + partition + "') " + selectSql
  }

  def getInsertPartitionSQL(table: String, env: String, dt: String, selectSql: String): String = {
    " INSERT OVERWRITE TABLE  " + table + " PARTITION (env=" + "'" + env + "'" + ",dt = " + "'" + dt + "'" + ")  " + selectSql
  }

  /**
    * 将查询结果覆盖写入表的 env 分区
    */
  def getInsertNewPartitionSQL(table: String, selectSql: String, env: String): String = {
    " INSERT OVERWRITE TABLE  " + table + " PARTITION (env = '" + env + "')  " + selectSql
  }

  def doInsertNewPartitionSQLAtomic(table: String, selectSql: String, env: String, spark: SparkSession): Unit = {
    spark.sql(getDropPartitionSQL(table, env))
    spark.sql(getAddPartitionSQL(table, env))
    spark.sql(getInsertNewPartitionSQL(table, selectSql.replaceAll("#env#", env), env))
  }

  def doInsertNewDirectorySQLAtomic(table: String, selectSql: String, env: String, spark: SparkSession): Unit = {
    val location = SQLUtil.genFullLocation(table, env, null)
    spark.sql(getDropPartitionSQL(table, env))
    spark.sql(getAddPartitionLocationSQL(table, env, location))
    SQLUtil.insertNewDirectory(location, selectSql.replaceAll("#env#", env), spark)
  }

  def getInsertNewPartitionSQL(table: String, selectSql: String, env: String, dt: String): String = {
    " INSERT OVERWRITE TABLE  " + table + " PARTITION (env =" + "'" + env + "'" + ",dt = " + "'" + dt + "'" + ")  " + selectSql
  }

  /**
   * A row as one line of Hive's default text format: fields joined with \u0001, nulls written as \N.
   */
  def textLine(row: Row): String = row.toSeq.map(v => if (v == null) "\\N" else v).mkString("\u0001")

  def insertNewDirectory(location: String, selectSql: String, spark: SparkSession): Unit = {
    import spark.implicits._
    spark.sql(selectSql).map(
      row => {
        textLine(row)
      }
    ).write.format("text").mode(SaveMode.Overwrite).save(location)
  }

  def insertNewDirectory(location: String, df: Dataset[Row], spark: SparkSession): Unit = {
    import spark.implicits._
    df.map(
      row => {
        textLine(row)
      }
    ).write.format("text").mode(SaveMode.Overwrite).save(location)
  }
  def appendWriteDirectory(location: String, selectSql: String, spark: SparkSession): Unit = {
    import spark.implicits._
    spark.sql(selectSql).map(
      row => {
        textLine(row)
      }
    ).write.format("text").mode(SaveMode.Append).save(location)
  }

  def appendWriteDirectory(location: String, df: Dataset[Row], spark: SparkSession): Unit = {
    import spark.implicits._
    df.coalesce(1).map(
      row => {
        textLine(row)
      }
    ).write.format("text").mode(SaveMode.Append).save(location)
  }

  def doInsertNewPartitionSQLAtomic(table: String, selectSql: String, env: String, dt: String, spark: SparkSession): Unit = {
    spark.sql(getDropPartitionSQL(table, env, dt))
    spark.sql(getAddPartitionSQL(table, env, dt))
    spark.sql(getInsertNewPartitionSQL(table, selectSql.replaceAll("#dt#", dt).replaceAll("#env#", env), env, dt))
  }

  def doInsertNewDirectorySQLAtomic(table: String, selectSql: String, env: String, dt: String, spark: SparkSession): Unit = {
    val location = SQLUtil.genFullLocation(table, env, dt)
    spark.sql(getDropPartitionSQL(table, env, dt))
    spark.sql(getAddPartitionLocationSQL(table, env, dt, location))
    SQLUtil.insertNewDirectory(location, selectSql.replaceAll("#dt#", dt).replaceAll("#env#", env), spark)
  }

  def doAppendWriteDirectorySQLAtomic(location: String, selectSql: String, spark: SparkSession): Unit = {
    SQLUtil.appendWriteDirectory(location, selectSql, spark)
  }

  def doAppendWriteDirectoryDFAtomic(location: String,  df: Dataset[Row], spark: SparkSession): Unit = {
    SQLUtil.appendWriteDirectory(location, df, spark)
  }

  def doInsertNewDirectoryDFAtomic(table: String,  df: Dataset[Row], env: String, calcDt: String, dt: String, spark: SparkSession): Unit = {
    val location = SQLUtil.genFullLocation(table, env, dt, calcDt)
    spark.sql(getDropPartitionSQL(table, env, calcDt, dt))
    spark.sql(getAddPartitionLocationSQL(table, env, dt, calcDt, location))
    SQLUtil.insertNewDirectory(location, df, spark)
  }
  def doInsertNewDirectoryDFAtomicBySelf(table: String,  df: Dataset[Row], env: String, partition: String, partitionValue: String, spark: SparkSession): Unit = {
    val location = SQLUtil.genFullLocationBySelf(table, env, partition, partitionValue)
    spark.sql(getDropPartitionSQLBySelf(table, env, partition, partitionValue))
    spark.sql(getAddPartitionLocationSQLBySelf(table, env, partition, partitionValue, location))
    SQLUtil.insertNewDirectory(location, df, spark)
  }

  def doInsertNewDirectoryDFAtomic(table: String,  df: Dataset[Row], env: String, dt: String, spark: SparkSession): Unit = {
    val location = SQLUtil.genFullLocation(table, env, dt)
    spark.sql(getDropPartitionSQL(table, env, dt))
    spark.sql(getAddPartitionLocationSQL(table, env, dt, location))
    SQLUtil.insertNewDirectory(location, df, spark)
  }

  def doInsertNewDirectoryDFAtomic(table: String, df: Dataset[Row], env: String, spark: SparkSession): Unit = {
    val location = SQLUtil.genFullLocation(table, env, null)
    spark.sql(getDropPartitionSQL(table, env))
    spark.sql(getAddPartitionLocationSQL(table, env, location))
    SQLUtil.insertNewDirectory(location, df, spark)
  }


  def doInsertNewDirectoryDFAtomicFull(table: String, df: Dataset[Row], env: String, spark: SparkSession): Unit = {
    val location = SQLUtil.genFullLocation(table, env)
    spark.sql(getDropPartitionSQL(table, env))
    spark.sql(getAddPartitionLocationSQL(table, env, location))
    SQLUtil.insertNewDirectory(location, df, spark)
  }

  def doInsertNewDirectoryDFAtomic(table: String, df: Dataset[Row], env: String, partition: String, partitionId: Long, spark: SparkSession): Unit = {
    val location = SQLUtil.genFullLocation(table, env, partition, partitionId)
    spark.sql(getDropPartitionSQL(table, env, partition, partitionId))
    spark.sql(getAddPartitionLocationSQL(table, env, partition, partitionId, location))
    SQLUtil.insertNewDirectory(location, df, spark)
  }




  def genFullLocation(table: String, env: String, dt: String): String = {
    val strings = table.split('.')
    val db = strings(0)
    val tableName = strings(1)
    val location = new StringBuilder(ROOT_PATH).append(db).append(DB).append(tableName).append("/").append(ENV).append(env)
    if (dt == null) {
      HDFSOperation.delete7DaysAgo(location.toString())
      location.append("/")
      location.append(DateUtil.now())

    } else {
      location.append("/")
      location.append(DT)
      location.append(dt)
    }
    location.toString()
  }

  def genFullLocation(table: String, env: String, dt: String, calcDt: String): String = {
    val strings = table.split('.')
    val db = strings(0)
    val tableName = strings(1)
    val location = new StringBuilder(ROOT_PATH).append(db).append(DB).append(tableName).append("/").append(ENV).append(env)
    if (calcDt != null) {
      location.append("/")
      location.append(CALC_DT)
      location.append(calcDt)
    }

    if (dt != null) {
      location.append("/")
      location.append(DT)
      location.append(dt)
    }
    location.toString()
  }

  def genFullLocationBySelf(table: String, env: String, partition: String, partitionValue: String): String = {
    val strings = table.split('.')
    val db = strings(0)
    val tableName = strings(1)
    val location = new StringBuilder(ROOT_PATH).append(db).append(DB).append(tableName).append("/").append(ENV).append(env)
    if (partitionValue == null) {
      HDFSOperation.delete7DaysAgo(location.toString())
      location.append("/")
      location.append(DateUtil.now())

    } else {
      location.append("/").append(partition).append("=").append(partitionValue)
    }
    location.toString()
  }


  def genFullLocation(table: String, env: String, partition: String, partitionId: Long): String = {
    val strings = table.split('.')
    val db = strings(0)
    val tableName = strings(1)
    val location = new StringBuilder(ROOT_PATH).append(db).append(DB).append(tableName).append("/").append(ENV).append(env)
    if (partition != null) {
      location.append("/")
      location.append(partition)
      location.append(partitionId)
    }
    HDFSOperation.delete7DaysAgo(location.toString())
    location.append("/")
    location.append(DateUtil.now())
    location.toString()
  }

  def genFullLocation(table: String, env: String): String = {
    val strings = table.split('.')
    val db = strings(0)
    val tableName = strings(1)
    val location = new StringBuilder(ROOT_PATH).append(db).append(DB).append(tableName).append("/").append(ENV).append(env).append("/full")
    HDFSOperation.delete(new org.apache.hadoop.fs.Path(location.toString()))
    location.toString()
  }

  /**
    * 动态分区插入，必须确保目标表的分区字段是(env,dt),并且select语句的最后两个字段是分区字段
    */
  def getInsertDynamicPartitionSQL(table: String, selectSql: String): String = {
    " INSERT OVERWRITE TABLE  " + table + " PARTITION (env,dt)  " + selectSql
  }

  def getDropPartitionSQL(table: String, env: String): String = {
    " alter table " + table + " DROP IF EXISTS PARTITION (env=" + "'" + env + "'" + ") "
  }

  def getDropPartitionSQL(table: String, env: String, dt: String): String = {
    " alter table " + table + " DROP IF EXISTS PARTITION (env=" + "'" + env + "'" + ",dt=" + "'" + dt + "'" + ") "
  }

  def getDropPartitionSQL(table: String, env: String, calcDt: String, dt: String): String = {
    " alter table " + table + " DROP IF EXISTS PARTITION (env=" + "'" + env + "'" + ",calc_dt=" + "'" + calcDt + "'" + ",dt=" + "'" + dt + "'" + ") "
  }

  def getDropPartitionSQLBySelf(table: String, env: String, partition: String, partitionValue: String): String = {
    " alter table " + table + " DROP IF EXISTS PARTITION (env=" + "'" + env + "'" + "," + partition + "=" + "'" + partitionValue + "') "
  }

  def getDropPartitionSQL(table: String, env: String, partition: String, partitionId: Long): String = {
    " alter table " + table + " DROP IF EXISTS PARTITION (env=" + "'" + env + "'" + "," + partition + "=" + "'" + partitionId + "'" + ") "
  }

  def getAddPartitionSQL(table: String, env: String): String = {
    " alter table " + table + " ADD IF NOT EXISTS PARTITION (env=" + "'" + env + "'" + ") "
  }

  def getAddPartitionSQL(table: String, env: String, dt: String): String = {
    " alter table " + table + " ADD IF NOT EXISTS PARTITION (env=" + "'" + env + "'" + ",dt=" + "'" + dt + "'" + ") "
  }

  def getAddPartitionLocationSQL(table: String, env: String, location: String): String = {
    " alter table " + table + " ADD IF NOT EXISTS PARTITION (env=" + "'" + env + "'" + ") " + " LOCATION " + "'" + location + "'"
  }

  def getAddPartitionLocationSQL(table: String, env: String, dt: String, location: String): String = {

    " alter table " + table + " ADD IF NOT EXISTS PARTITION (env=" + "'" + env + "'" + ",dt=" + "'" + dt + "'" + ") " + " LOCATION " + "'" + location + "'"

  }
  def getAddPartitionLocationSQL(table: String, env: String, dt: String, calcDt: String, location: String): String = {

    " alter table " + table + " ADD IF NOT EXISTS PARTITION (env=" + "'" + env + "'" + ",calc_dt=" + "'" + calcDt + "'" + ",dt=" + "'" + dt + "'" + ") " + " LOCATION " + "'" + location + "'"

  }

  def getAddPartitionLocationSQLBySelf(table: String, env: String, partition: String,partitionValue: String,location: String): String = {

    " alter table " + table + " ADD IF NOT EXISTS PARTITION (env=" + "'" + env + "'" + "," + partition + "=" + "'" + partitionValue + "'" + ") " + " LOCATION " + "'" + location + "'"

  }


  def getAddPartitionLocationSQL(table: String, env: String, partition: String, partitionId: Long, location: String): String = {

    " alter table " + table + " ADD IF NOT EXISTS PARTITION (env=" + "'" + env + "'" + "," + partition + "=" + "'" + partitionId + "'" + ") " + " LOCATION " + "'" + location + "'"

  }

  def quotesMark(str: String): String = {
    "'" + str + "'"
  }

  def dropTempTable(spark: SparkSession, tempTableNames: String*): Unit = {
    for (tempTableName <- tempTableNames) {
      spark.sqlContext.dropTempTable(tempTableName)
    }
  }

}
