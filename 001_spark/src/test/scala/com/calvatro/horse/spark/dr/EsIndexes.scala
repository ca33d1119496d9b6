package com.calvatro.horse.spark.dr

import java.io.File
import java.net.URI
import java.sql.DriverManager

import com.alibaba.fastjson.JSON
import com.calvatro.horse.spark.{LocalEs, LocalSpark}
import org.apache.hadoop.fs.{FileSystem, Path}

/**
 * What the tests of the dr jobs that index Elasticsearch share: their input rows, the mapping file a job reads, its
 * MySQL label classes, its JobContext (the tests' node and MariaDB) and the documents read back from the node.
 */
object EsIndexes {

  def load(rows: String): Unit = LocalSpark.statements(new File(getClass.getResource(rows).toURI)).foreach(LocalSpark.sql)

  def mapping(name: String, body: String): Unit = {
    val out = FileSystem.get(LocalSpark.spark.sparkContext.hadoopConfiguration).create(new Path("/user/mapred/esMapping/" + name))
    try out.write(body.getBytes("UTF-8")) finally out.close()
  }

  /** The label classes of one relevance object become these rows: (code, deputy type, level, object, deleted). */
  def labels(relevanceObject: Int, rows: String): Unit = {
    val mysql = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/bi", "root", "")
    try {
      mysql.createStatement().executeUpdate(s"delete from bi.label_classify where label_relevance_object = $relevanceObject")
      mysql.createStatement().executeUpdate("insert into bi.label_classify (code, label_classify_deputy_type, level, " +
        s"label_relevance_object, is_deleted) values $rows")
    } finally mysql.close()
  }

  def job(env: String): Array[String] = {
    val es = URI.create(LocalEs.url)
    Array(s"""{"env":"$env","jdbcUrl":"jdbc:mysql://127.0.0.1:3306/bi","username":"root","password":"",
      "properties":{"es.nodes":"${es.getHost}","es.port":"${es.getPort}"}}""")
  }

  /** The documents of an alias, each as the given fields of its source and then its id, joined by '|', sorted. */
  def documents(alias: String, fields: String*): Seq[String] = {
    val hits = JSON.parseObject(LocalEs.get(s"/$alias/_search?size=100")).getJSONObject("hits").getJSONArray("hits")
    (0 until hits.size).map(hits.getJSONObject).map(hit =>
      (fields.map(hit.getJSONObject("_source").get).map(String.valueOf) :+ hit.getString("_id")).mkString("|")).sorted
  }
}
