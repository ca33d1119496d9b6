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

  /**
   * For the jobs that name no app: the settings come from the spark.* system properties of the run
   * (spark.app.name among them), as in build(conf).
   */
  def build(): SparkSession = build(new SparkConf())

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
