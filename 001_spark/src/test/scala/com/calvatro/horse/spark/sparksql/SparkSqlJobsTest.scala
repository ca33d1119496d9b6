package com.calvatro.horse.spark.sparksql

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, StandardCopyOption}
import java.sql.DriverManager

import com.calvatro.horse.spark.LocalSpark.{insert, rows, spark, sql}
import com.calvatro.horse.spark.LocalHBase
import com.calvatro.horse.spark.common.DateUtil
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.hbase.util.Bytes
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

object SparkSqlJobsTest {
  val url = "jdbc:mysql://127.0.0.1:3306"

  /** Runs the statements on MariaDB, then the query; its rows as values joined by '|', sorted. */
  def mysql(statements: String*)(query: String = "select 1"): Seq[String] = {
    val connection = DriverManager.getConnection(url, "root", "")
    try {
      statements.foreach(connection.createStatement().executeUpdate)
      val rs = connection.createStatement().executeQuery(query)
      val columns = rs.getMetaData.getColumnCount
      Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to columns).map(r.getString).mkString("|")).toList.sorted
    } finally connection.close()
  }

  /** Writes a text file through the jobs' Hadoop file system (so /user and /flume land in the tests' hive folder). */
  def writeFile(path: String, text: String): Unit = {
    val out = FileSystem.get(spark.sparkContext.hadoopConfiguration).create(new Path(path), true)
    try out.write(text.getBytes(StandardCharsets.UTF_8)) finally out.close()
  }

  def record(key: String, cells: (String, String)*): HBaseRecord =
    new HBaseRecord(key, Map("f" -> cells.toMap.mapValues(Bytes.toBytes).toMap.asJava).asJava)

  /** The rows of an HBase table whose keys start with prefix, each as its key and cells of family f. */
  def hbaseRows(table: String, prefix: String): Seq[(String, Map[String, Array[Byte]])] = {
    val scanner = LocalHBase.store(table).getHBaseScanner(prefix, prefix + "~")
    try scanner.next(1000).asScala.map(r => (r.getKey, r.getQualifierDatas.get("f").asScala.toMap)).sortBy(_._1)
    finally scanner.close()
  }

  def text(cells: Map[String, Array[Byte]], names: String*): String = names.map(n => Bytes.toString(cells(n))).mkString("|")
}

/** Each sparksql job once through its main on a few rows made here (Hive env 'sq', MariaDB, the tests' HBase). */
class SparkSqlJobsTest {
  import SparkSqlJobsTest._

  @Test def loadDataImportsEachDayOfTheRangeWithTheFieldMapping(): Unit = {
    mysql("delete from oms.so_item where mp_id between 701 and 703",
      "insert into oms.so_item (product_id, mp_id, product_item_num, update_time) values (11, 701, 2, '2024-03-01 10:00:00')," +
        " (12, 702, 3, '2024-03-02 09:00:00'), (13, 703, 4, '2024-03-03 09:00:00')")()
    val mapping = Seq("product_id" -> "product_id", "mp_id" -> "mp_id", "product_item_num" -> "num", "update_time" -> "update_time")
      .map { case (h, m) => s"""{"hiveField":"$h","mysqlField":"$m"}""" }.mkString(",")
    // the driver as the web service's JobContext sends it
    SparkLoadData.main(Array(s"""{"env":"sq","driver":"com.mysql.jdbc.Driver","params":{"env":"sq","hiveTable":"ods.ods_oms_so_item_inc","jdbcUrl":"$url",
      |"database":"oms","username":"root","password":"","startDt":"2024-03-01","endDt":"2024-03-02",
      |"sql":"select product_id, mp_id, cast(product_item_num as signed) as num, update_time from so_item where mp_id between 701 and 703 and update_time >= 'start_dt' and update_time < 'end_dt'",
      |"fieldMapper":{"columnList":[$mapping]}}}""".stripMargin))
    assertEquals(Seq("2024-03-01|11|701|2|2024-03-01 10:00:00.0|null", "2024-03-02|12|702|3|2024-03-02 09:00:00.0|null"),
      rows("select dt, product_id, mp_id, product_item_num, update_time, id from ods.ods_oms_so_item_inc where env = 'sq'"))
  }

  @Test def loadFileDataPutsTheExcelRowsIntoTheTable(): Unit = {
    val dir = Files.createTempDirectory("sq-excel").toFile
    val file = new File(dir, "channels.xlsx")
    Files.copy(getClass.getResourceAsStream("/sparksql/channels.xlsx"), file.toPath, StandardCopyOption.REPLACE_EXISTING)
    val mapping = """{"columnList":[{"hiveField":"company_id","mysqlField":"company"},
                    |{"hiveField":"channel_code","mysqlField":"code"},{"hiveField":"channel_name","mysqlField":"name"}]}""".stripMargin
    SparkLoadFileData.main(Array(s"""{"env":"sq","params":{"env":"sq","hiveTable":"ods.ods_bi_sys_channel",
      |"filePath":"${file.getPath}","fieldMapper":$mapping}}""".stripMargin))
    assertEquals(Seq("8|C1|shop|null", "8|C2|online|null", "9|C3|null|null"),
      rows("select company_id, channel_code, channel_name, channel_type from ods.ods_bi_sys_channel where env = 'sq'"))
  }

  @Test def loadHdfsDataPointsEachDayAtTheFlumeFolder(): Unit = {
    writeFile("/flume/kafka/ads/user_behavior_source_inc/sq/2024-03-01/part-0", "1\u0001a1\u0001g1\n2\u0001a2\u0001g2\n")
    writeFile("/flume/kafka/ads/user_behavior_source_inc/sq/2024-03-02/part-0", "3\u0001a3\u0001g3\n")
    // a second run for the same days keeps the flume files
    for (_ <- 1 to 2) SparkLoadHdfsData.main(Array("""{"env":"sq","params":{"env":"sq","hiveTable":"ods.ods_bi_user_behavior_source_inc",
      |"startDt":"2024-03-01","endDt":"2024-03-02"}}""".stripMargin))
    assertEquals(Seq("2024-03-01|1|a1|g1", "2024-03-01|2|a2|g2", "2024-03-02|3|a3|g3"),
      rows("select dt, id, ak, gu from ods.ods_bi_user_behavior_source_inc where env = 'sq'"))
  }

  @Test def exportHiveDataWritesTheRangeToTheBiTable(): Unit = {
    val columns = "company_id, product_id, current_price"
    for (dt <- Seq("2024-03-01", "2024-03-02", "2024-03-03"))
      insert("ads.ads_crawler_data_analyze", s"env='sq', dt='$dt'", columns, s"(8, ${dt.takeRight(1)}, 9.5)")
    mysql("delete from bi.ads_crawler_data_analyze", "insert into bi.ads_crawler_data_analyze (company_id) values (1)")()
    def export(mode: String, from: String, to: String): Unit = SparkExportHiveData.main(Array(
      s"""{"env":"sq","exportParams":{"env":"sq","hiveTable":"ads.ads_crawler_data_analyze","columns":"$columns, env, dt",
         |"startDt":"$from","endDt":"$to","saveMode":"$mode","jdbcUrl":"$url/bi","username":"root","password":""}}""".stripMargin))
    export("overwrite", "2024-03-01", "2024-03-02")
    val query = s"select $columns, store_id from bi.ads_crawler_data_analyze"
    assertEquals(Seq("8|1|9.5|null", "8|2|9.5|null"), mysql()(query))
    export("append", "", "")
    assertEquals(Seq("8|1|9.5|null", "8|1|9.5|null", "8|2|9.5|null", "8|2|9.5|null", "8|3|9.5|null"), mysql()(query))
  }

  @Test def exportRecommenResultDataCopiesTheEnvsResults(): Unit = {
    LocalHBase.clear("recommend_result")
    val cells = Seq("items" -> "7,9", "task_id" -> "t1", "arithmetic" -> "als", "company_id" -> "8", "scene_code" -> "home",
      "channel_code" -> "app", "terminal_source" -> "1")
    LocalHBase.store("recommend_result").put(List(record("sq_g1", cells :+ ("guid" -> "g1"): _*),
      record("zz_g2", cells :+ ("guid" -> "g2"): _*)).asJava)
    mysql("delete from bi.bi_recommend_result")()
    SparkExportRecommenResultData.main(Array(s"""{"env":"sq","jdbcUrl":"$url/bi","username":"root","password":""}"""))
    assertEquals(Seq("g1|7,9|home|app|1|t1|als|8|0"), mysql()("select guid, items, scene_code, channel_code, terminal_source, " +
      "task_id, arithmetic, company_id, is_deleted from bi.bi_recommend_result"))
  }

  @Test def exportRecommendResultOfATableWithoutRowsEmptiesTheMysqlTable(): Unit = {
    LocalHBase.truncate("recommend_result")
    mysql("delete from bi.bi_recommend_result", "insert into bi.bi_recommend_result (guid) values ('old')")()
    SparkExportRecommenResultData.main(Array(s"""{"env":"sq","jdbcUrl":"$url/bi","username":"root","password":""}"""))
    assertEquals(Seq(), mysql()("select guid from bi.bi_recommend_result"))
  }

  @Test def hiveAddFieldsAddsTheComputedColumnByTheJoinKey(): Unit = {
    sql("create database if not exists sq_add")
    Seq("page_daily", "page_daily_tmp", "page_daily_third_table").foreach(t => sql(s"drop table if exists sq_add.$t"))
    sql("create table sq_add.page_daily (id bigint, name string) partitioned by (env string, dt string)")
    sql("create table if not exists sq_add.page_view (id bigint) partitioned by (env string, dt string)")
    insert("sq_add.page_daily", "env='sq', dt='2024-03-01'", "id, name", "(1, 'a')", "(2, 'b')", "(3, 'c')")
    insert("sq_add.page_view", "env='sq', dt='2024-03-01'", "id", "(1)", "(1)", "(2)")
    HiveAddFields.main(Array("""{"env":"sq","addColsParams":{"env":"sq","startDt":"2024-03-01","endDt":"2024-03-01",
      |"oldTableName":"sq_add.page_daily","addColumns":"pv_bigint","joinKey":"id",
      |"tmpTableCalSql":"select id, count(*) as pv from sq_add.page_view where env = @env@ and dt = @dt@ group by id"}}""".stripMargin))
    assertEquals(Seq("1|a|2|sq|2024-03-01", "2|b|1|sq|2024-03-01", "3|c|null|sq|2024-03-01"), rows("select * from sq_add.page_daily"))
    assertEquals(Seq("1|a|sq|2024-03-01", "2|b|sq|2024-03-01", "3|c|sq|2024-03-01"), rows("select * from sq_add.page_daily_tmp"))
  }

  @Test def exportDataQualityCountsEachRulesRowsOfThePartition(): Unit = {
    LocalHBase.quorum
    val columns = "id, name, type, create_time, company_id"
    insert("ods.ods_cms_cms_page_inc", "env='dq', dt='2024-03-01'", columns,
      "(1, 'p', 1, 't', 8)", "(2, null, 1, 't', 8)", "(3, null, 2, 't', 8)")
    insert("ods.ods_cms_cms_page_inc", "env='dq', dt='2024-03-02'", columns, "(4, null, 1, 't', 8)")
    val where = "from ods.ods_cms_cms_page_inc where env = 'dq' and dt = '2024-03-01'"
    val rules = s"""[{"field":"name","ruleTypeId":11,"ruleTypes":["null_count"],"sql":"select id, name $where and name is null"},
                   |{"field":"type","ruleTypeId":12,"ruleTypes":["range","in_enum"],"sql":"select id, type $where and type > 1"},
                   |{"field":"id","ruleTypeId":13,"ruleTypes":["null_count"],"sql":""}]""".stripMargin
    val table = """{"sourceDatabase":"ods","sourceTable":"ods_cms_cms_page_inc","sourcePartition":"dt = '2024-03-01'",
                  |"isMultilist":0,"isIncr":1}""".stripMargin
    val batch = "2024-03-01_" + System.nanoTime
    SparkExportDataQuality.main(Array(DataQualityJob("dq", 77, batch, rules, table)))
    val result = hbaseRows("data_quality", s"dq_8_77_$batch").map(_._2)
    assertEquals(1, result.size)
    val cells = result.head
    assertEquals(Seq(2L, 1L, 3L, 77L, 8L), Seq("name###null_count###11", "type###range&&in_enum###12", "total_count",
      "job_id", "company_id").map(n => Bytes.toLong(cells(n))))
    assertEquals(Set("name###null_count###11", "type###range&&in_enum###12", "total_count", "is_multilist", "job_id",
      "batch_id", "job_name", "company_id", "data_dt"), cells.keySet)
    assertEquals(s"$batch|pages|2024-03-01", text(cells, "batch_id", "job_name", "data_dt"))
    assertEquals(1, hbaseRows("data_quality", s"dq_8_${batch}_77").size)
    assertEquals(Seq("2|null", "3|null"), hbaseRows("data_quality_miss_record", s"dq_8_77_${batch}_name_11_")
      .map(r => text(r._2, "id", "name")).sorted)
  }

  @Test def exportGriffinDataWritesTheRowsBreakingEachRule(): Unit = {
    LocalHBase.quorum
    val columns = "id, name, type, create_time, company_id"
    insert("ods.ods_cms_cms_page_inc", "env='gr', dt='2024-03-01'", columns,
      "(1, 'p', 1, 't', 8)", "(2, null, 3, 't', 8)", "(2, 'd', 5, 't', 8)")
    insert("ods.ods_cms_cms_page_inc", "env='gr', dt='2024-03-02'", columns, "(1, 'p', 1, 't', 8)")
    def config(name: String, dt: String) =
      s"""{"database":"ods","table.name":"ods_cms_cms_page_inc","where":"$name.env = 'gr' AND $name.dt = '$dt'"}"""
    val rules = Seq("count(source.name) AS `name_nullcount` WHERE source.name IS NULL",
      "approx_count_distinct(source.id) AS `id_distcount`", "count(source.type) AS `type_range` WHERE source.type > 4",
      "count(source.type) AS `type_enum` WHERE source.type NOT IN (1, 3)",
      "count(source.name) AS `name_enum` WHERE source.name IN ('d')",
      "count(source.id) AS `id_compare` WHERE source.type >  source.id", "source.id=target.id")
    mysql("delete from quartz.job where id = 901", "delete from quartz.`RULE` where evaluate_rule_id = 951",
      "delete from quartz.DATASOURCE where measure_id = 950", "delete from quartz.DATACONNECTOR where data_source_id in (961, 962)",
      "insert into quartz.job (id, jobname, measureid, deleted) values (901, 'pages', 950, 0)",
      "insert into quartz.DATASOURCE (id, name, measure_id) values (961, 'source', 950), (962, 'target', 950)",
      s"insert into quartz.DATACONNECTOR (config, data_source_id) values ('${config("source", "2024-03-01").replace("'", "''")}', 961)," +
        s" ('${config("target", "2024-03-02").replace("'", "''")}', 962)",
      "insert into quartz.`RULE` (rule, evaluate_rule_id) values " + rules.map(r => s"('${r.replace("'", "''")}', 951)").mkString(", "))()
    val dt = DateUtil.today()
    LocalHBase.store("data_quality_miss_record").put(record(s"901_name_null_count_${dt}_old", "id" -> "0"))
    SparkExportGriffinData.main(Array("""{"env":"gr","password":" 901 "}"""))
    def missed(field: String, kind: String, cell: String) =
      hbaseRows("data_quality_miss_record", s"901_${field}_${kind}_$dt").map(r => Bytes.toString(r._2(cell)))
    assertEquals(Seq("2"), missed("name", "null_count", "id"))
    assertEquals(Seq("2"), missed("id", "distinct_count", "id"))
    assertEquals(Seq("5"), missed("type", "range", "type"))
    assertEquals(Seq("5"), missed("type", "in_enum", "type"))
    assertEquals(Seq("d"), missed("name", "not_in_enum", "name"))
    assertEquals(Seq("3", "5"), missed("id", "compare", "type").sorted)
    // accuracy: every source row left without a target row by the ON condition (which holds the source where too)
    val unmatched = spark.sql("select count(*) from ods.ods_cms_cms_page_inc").first.getLong(0) - 1
    assertEquals(unmatched, hbaseRows("data_quality_miss_record", s"901__accuracy_$dt").size.toLong)
  }

  @Test def lineageTableHdfsGivesEachOutputTableItsInputTables(): Unit = {
    val dir = "/user/mapred/spark-lib/horse-spark-source/dwdr/"
    for (name <- Seq("BIBrandDaily", "BIUserDaily", "UserPart")) {
      val source = scala.io.Source.fromInputStream(getClass.getResourceAsStream(s"/sparksql/lineage/$name.scala"), "UTF-8")
      try writeFile(dir + s"sq/$name.scala", source.mkString) finally source.close()
    }
    BILineageTableHdfs.main(Array("""{"env":"sq","startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    assertEquals(Seq("adr.bi_brand_daily|dim.dim_brand|2024-03-01", "adr.bi_brand_daily|dwd.dwd_trade_order_inc|2024-03-01",
      "adr.bi_user_daily|dws.dws_user_daily|2024-03-01"),
      rows("select child_table_name, parent_table_name, dt from dws.dws_lineage_table where env = 'sq'"))
  }

  @Test def hiveTableManagerListsTheTablesOfADatabase(): Unit = {
    sql("create database if not exists xw_test")
    sql("create table if not exists xw_test.t_a (id int)")
    sql("create table if not exists xw_test.t_b (id int)")
    HiveTableManager.main(Array())
    // SHOW TABLES lists the session's temporary views too
    assertEquals(Seq("t_b", "t_a"), HiveTableManager.showDBTableList(spark, "xw_test").toSeq.filter(_.startsWith("t_")))
  }
}

/** The JobContext JSON of a data-quality run: rules and table info as the web sends them, UTF-8 JSON bytes. */
object DataQualityJob {
  def apply(env: String, jobId: Long, batch: String, rules: String, table: String): String = {
    def bytes(json: String) = json.getBytes(StandardCharsets.UTF_8).mkString("[", ",", "]")
    s"""{"env":"$env","companyId":8,"dataQualityJobId":$jobId,"dataQualityJobName":"pages","dataQualityBatchId":"$batch",
       |"dataQualityRule":${bytes(rules)},"dataQualityTableInfo":${bytes(table)}}""".stripMargin
  }
}
