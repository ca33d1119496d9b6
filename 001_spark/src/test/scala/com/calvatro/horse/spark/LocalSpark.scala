package com.calvatro.horse.spark

import java.io.File

import com.calvatro.horse.spark.common.SparkSessionBuilder
import org.apache.spark.sql.SparkSession

import scala.io.Source

/**
 * The one local SparkSession with Hive support that 001_spark's tests share (Surefire runs them in one JVM). Its
 * settings are the spark.* system properties of the pom's Surefire configuration: local master, Derby metastore
 * under target/hive, warehouse /user/hive/warehouse on target/hive/user (core-site.xml). The jobs' own
 * SparkSessionBuilder.build returns this same session. The DDL of src/main/resources/hive is loaded once.
 */
object LocalSpark {

  private lazy val first: SparkSession = {
    val session = SparkSessionBuilder.build("tests")
    new File(getClass.getResource("/hive").toURI).listFiles.filter(_.getName.endsWith(".sql")).sorted
      .foreach(file => statements(file).foreach(session.sql))
    session
  }

  /**
   * The shared session. A job that stops its session at the end (CrawlerDataAnalyze) leaves the tests after it a new
   * one on the same metastore, with the first one's Hadoop settings.
   */
  def spark: SparkSession = if (!first.sparkContext.isStopped) first else {
    val session = SparkSessionBuilder.build("tests")
    first.sparkContext.hadoopConfiguration.forEach(e => session.sparkContext.hadoopConfiguration.set(e.getKey, e.getValue))
    session
  }

  def statements(file: File): Seq[String] = {
    val source = Source.fromFile(file, "UTF-8")
    try source.getLines.filterNot(_.trim.startsWith("--")).mkString("\n").split(";").map(_.trim).filter(_.nonEmpty).toSeq
    finally source.close()
  }

  def sql(text: String): Unit = spark.sql(text)

  /**
   * Overwrites one partition of an input table with rows, each an SQL value list for the named columns; columns left
   * out are null, so a table may gain columns for later jobs.
   */
  def insert(table: String, partition: String, columns: String, rows: String*): Unit =
    sql(s"insert overwrite table $table partition ($partition) ($columns) values ${rows.mkString(", ")}")

  /** The rows of a query, each as its values joined by '|' (null as "null"), sorted. */
  def rows(query: String): Seq[String] = spark.sql(query).collect().map(_.mkString("|")).toSeq.sorted
}
