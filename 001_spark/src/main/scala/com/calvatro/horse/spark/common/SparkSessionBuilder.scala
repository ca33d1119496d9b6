package com.calvatro.horse.spark.common

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

object SparkSessionBuilder  extends  Serializable {

  def build(appName: String):SparkSession={

    // getOrCreate returns an already running session, so appName only applies to the first one
    // built.
    val spark = SparkSession
      .builder()
      .enableHiveSupport()
      .appName(appName)
      .getOrCreate()
    spark
  }

  def build(conf: SparkConf):SparkSession={

    val spark = SparkSession
      .builder()
      .enableHiveSupport()
      .appName("Spark SQL basic example")
      .config(conf)
      .getOrCreate()

    spark
  }
}
