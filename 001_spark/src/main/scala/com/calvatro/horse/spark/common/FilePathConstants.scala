/*
 * Builds Hive warehouse paths. Table "orders" in database "dw" gives
 * "/user/hive/warehouse/dw/orders/full" or ".../inc". The New variants append "/" plus
 * DateUtil.now.
 */
package com.calvatro.horse.spark.common

object FilePathConstants {

  val table_hdfs_path_pre = "/user/hive/warehouse/"

  def getTableFullPathPre(table:String,database:String):String={
    table_hdfs_path_pre+database+"/"+table+"/full"
  }

  def getTableIncPathPre(table:String,database:String):String={
    table_hdfs_path_pre+database+"/"+table+"/inc"
  }

  def getTableFullPathNew(table:String,database:String):String={
    getTableFullPathPre(table,database)+"/"+DateUtil.now
  }

  def getTableIncPathNew(table:String,database:String):String={
    getTableIncPathPre(table,database)+"/"+DateUtil.now
  }
}
