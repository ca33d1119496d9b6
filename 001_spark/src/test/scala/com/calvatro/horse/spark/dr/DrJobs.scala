package com.calvatro.horse.spark.dr

import com.calvatro.horse.spark.LocalSpark

/** What the tests of the dr jobs share: a job's arguments and the rows it wrote. */
object DrJobs {

  def job(env: String, start: String, end: String): Array[String] =
    Array(s"""{"env":"$env","startDate":"$start","endDate":"$end"}""")

  /** The rows of one partition of a table, without the partition columns, each as its values joined by '|', sorted. */
  def written(table: String, env: String, dt: String): Seq[String] =
    LocalSpark.spark.table(table).where(s"env = '$env' and dt = '$dt'").drop("env", "dt").collect().map(_.mkString("|"))
      .toSeq.sorted
}
