/*
 * Writes a DataFrame to a relational table over JDBC with fixed tuning: at most 10 concurrent
 * connections, 10000-row insert batches and a 60-second query timeout.
 */
package com.calvatro.horse.spark.sparksql

import org.apache.spark.sql.SaveMode

object SparkExportData extends  Serializable{

  def exportData(df:org.apache.spark.sql.DataFrame,saveMode:SaveMode,url:String,dbtable:String,user:String,password:String): Unit = {
    df
      .write
      .mode(saveMode)
      .format("jdbc")
      .option("url", url)
      .option("dbtable", dbtable)
      .option("user", user)
      .option("password", password)
      .option("numPartitions",10L)
      .option("batchsize",10000L)
      .option("queryTimeout",60L)
      .option("truncate","true") //在用overwrite模式重写时采用截断的方式而不是删除表的方式, 以防止原表的元数据（比如索引信息）丢失。
      .save()
  }

}
