package com.calvatro.horse.spark.common

import com.calvatro.horse.spark.LocalSpark
import org.apache.hadoop.fs.Path
import org.junit.Assert._
import org.junit.Test

class SQLUtilTest {

  private val root = "/user/hive/warehouse/sqlutil.db/t/env=e"

  @Test def locationsFollowTheWarehouseLayout(): Unit = {
    assertEquals(s"$root/dt=2024-01-02", SQLUtil.genFullLocation("sqlutil.t", "e", "2024-01-02"))
    assertEquals(s"$root/dt=2024-01-02", SQLUtil.genFullLocation("sqlutil.t", "e", "2024-01-02", null))
    assertEquals(s"$root/month=2024-01", SQLUtil.genFullLocationBySelf("sqlutil.t", "e", "month", "2024-01"))
    assertEquals(s"$root/full", SQLUtil.genFullLocation("sqlutil.t", "e"))
  }

  @Test def snapshotLocationIsTimestampedAndDropsSnapshotsOlderThanSevenDays(): Unit = {
    val fs = HDFSOperation.getFileSystem()
    val recent = new Path(s"$root/${DateUtil.getDaysBefore(new java.util.Date, 1)}_00-00-00")
    val old = new Path(s"$root/2020-01-01_00-00-00")
    Seq(recent, old).foreach(fs.mkdirs)
    val location = SQLUtil.genFullLocation("sqlutil.t", "e", null)
    assertTrue(location, location.matches(s"$root/\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"))
    assertTrue(fs.exists(recent))
    assertFalse(fs.exists(old))
  }

  @Test def directoryTextMarksOnlyNullValuesAsNull(): Unit = {
    val spark = LocalSpark.spark
    import spark.implicits._
    val location = "/user/hive/warehouse/sqlutil.db/text"
    SQLUtil.insertNewDirectory(location, Seq(("annulled", null: String)).toDF("a", "b"), spark)
    assertEquals(Seq("annulled\u0001\\N"), spark.read.text(location).as[String].collect().toSeq)
  }

  @Test def partitionStatements(): Unit = {
    assertEquals(" alter table d.t ADD IF NOT EXISTS PARTITION (env='e',dt='2024-01-02')  LOCATION '/l'",
      SQLUtil.getAddPartitionLocationSQL("d.t", "e", "2024-01-02", "/l"))
    assertEquals(" alter table d.t ADD IF NOT EXISTS PARTITION (env='e')  LOCATION '/l'",
      SQLUtil.getAddPartitionLocationSQL("d.t", "e", "/l"))
    assertEquals(" alter table d.t DROP IF EXISTS PARTITION (env='e',calc_dt='2024-01-01',dt='2024-01-02') ",
      SQLUtil.getDropPartitionSQL("d.t", "e", "2024-01-01", "2024-01-02"))
    assertEquals(" alter table d.t DROP IF EXISTS PARTITION (env='e',month='2024-01') ",
      SQLUtil.getDropPartitionSQLBySelf("d.t", "e", "month", "2024-01"))
    assertEquals(" INSERT OVERWRITE TABLE  d.t PARTITION (env='e',dt = '2024-01-02')  select 1",
      SQLUtil.getInsertPartitionSQL("d.t", "e", "2024-01-02", "select 1"))
    assertEquals(" dt >= '2024-01-01' and dt <= '2024-01-31'", SQLUtil.getSQLCondition("2024-01-01", "2024-01-31"))
  }
}
