package com.calvatro.horse.spark.sparksql

import java.io.File
import java.nio.file.{Files, StandardCopyOption}

import com.calvatro.horse.spark.LocalSpark.{insert, rows, sql}
import com.calvatro.horse.spark.LocalHBase
import com.calvatro.horse.spark.common.{DateUtil, GsonUtil}
import com.calvatro.horse.spark.model.JobContext
import com.calvatro.horse.spark.sparksql.SparkSqlJobsTest.{hbaseRows, mysql, url}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.sql.SaveMode
import org.junit.Assert.{assertEquals, assertThrows, assertTrue, fail}
import org.junit.Test

/** The params the sparksql jobs branch on: save modes, whole-table loads, date ranges, add-column rules, table kinds. */
class SparkSqlRulesTest {

  @Test def saveModeIsOverwriteUnlessNamedExactly(): Unit = {
    assertEquals(Seq(SaveMode.ErrorIfExists, SaveMode.Ignore, SaveMode.Append, SaveMode.Overwrite, SaveMode.Overwrite,
      SaveMode.Overwrite), Seq("errorifexists", "ignore", "append", "Append", "overwrite", null).map(SparkExportHiveData.getSaveMode))
  }

  @Test def loadDataWithoutDatesReplacesTheEnvPartitionReadInRowNumberParts(): Unit = {
    mysql("delete from product.category where category_code in ('71', '72', '73')",
      "insert into product.category (category_code, name, full_name_path) values ('71', 'tea', 'drink>tea'), " +
        "('72', 'milk', 'drink>milk'), ('73', 'rice', 'food>rice')")()
    insert("ods.ods_product_category", "env='sf'", "code, name", "('old', 'gone')")
    val mapping = Seq("code" -> "category_code", "name" -> "name", "full_name_path" -> "full_name_path")
      .map { case (h, m) => s"""{"hiveField":"$h","mysqlField":"$m"}""" }.mkString(",")
    // with the web service's driver the count query runs, and the rows are read in row_number ranges
    SparkLoadData.main(Array(s"""{"env":"sf","driver":"com.mysql.jdbc.Driver","params":{"env":"sf","hiveTable":"ods.ods_product_category","jdbcUrl":"$url",
      |"database":"product","username":"root","password":"","lowerBound":"1","upperBound":"100","splitColumn":"id",
      |"numPartitions":"2","sql":"select id, category_code, name, full_name_path from category where category_code like '7_'",
      |"fieldMapper":{"columnList":[$mapping]}}}""".stripMargin))
    assertEquals(Seq("71|tea|drink>tea|null", "72|milk|drink>milk|null", "73|rice|food>rice|null"),
      rows("select code, name, full_name_path, id from ods.ods_product_category where env = 'sf'"))
  }

  @Test def loadFileDataWritesTheFileToEachDayOfTheRange(): Unit = {
    val file = new File(Files.createTempDirectory("sf-excel").toFile, "pages.xlsx")
    Files.copy(getClass.getResourceAsStream("/sparksql/channels.xlsx"), file.toPath, StandardCopyOption.REPLACE_EXISTING)
    SparkLoadFileData.main(Array(s"""{"env":"sf","params":{"env":"sf","hiveTable":"ods.ods_cms_cms_page_inc",
      |"filePath":"${file.getPath}","startDt":"2024-03-01","endDt":"2024-03-02","fieldMapper":{"columnList":[
      |{"hiveField":"id","mysqlField":"id"},{"hiveField":"name","mysqlField":"code"},{"hiveField":"company_id","mysqlField":"company"}]}}}""".stripMargin))
    assertEquals(Seq("2024-03-01|1|C1|8", "2024-03-01|2|C2|8", "2024-03-01|3|C3|9", "2024-03-02|1|C1|8", "2024-03-02|2|C2|8",
      "2024-03-02|3|C3|9"), rows("select dt, id, name, company_id from ods.ods_cms_cms_page_inc where env = 'sf'"))
  }

  @Test def addFieldsNamesColumnsByTheirFirstPartAndJoinsOnEachKey(): Unit = {
    assertEquals("pv,uv", HiveAddFields.getColumnNames("pv_bigint,uv_int"))
    assertEquals("t.pv,t.uv", HiveAddFields.getTmpTableColumns(Array("pv", " uv")))
    assertEquals("o.a=t.a and o.b=t.b", HiveAddFields.createJoinCond("a,b"))
    assertEquals("o.a=t.a", HiveAddFields.createJoinCond("a"))
  }

  @Test def addFieldsRefusesARepeatedJoinKeyAndWithoutDatesFillsTheEnvPartition(): Unit = {
    sql("create database if not exists sq_add")
    rows("show tables in sq_add like 'page_env*'").foreach(t => sql(s"drop table sq_add.${t.split('|')(1)}"))
    sql("create table sq_add.page_env (id bigint, name string) partitioned by (env string)")
    insert("sq_add.page_env", "env='sf'", "id, name", "(1, 'a')", "(2, 'b')")
    val context = GsonUtil.getInstance.fromJson("""{"env":"sf","addColsParams":{"env":"sf","oldTableName":"sq_add.page_env",
      |"addColumns":"score_int","joinKey":"id","tmpTableCalSql":"select 1 as id, 5 as score union all select 1, 6"}}""".stripMargin,
      classOf[JobContext])
    try {
      HiveAddFields.hiveTableAddCols(context)
      fail("repeated join key")
    } catch {
      case e: RuntimeException => assertTrue(e.getMessage, e.getMessage.contains("select 1 as id"))
    }
    context.getAddColsParams.setTmpTableCalSql("select 2 as id, 7 as score where @env@ = 'sf'")
    sql("drop table if exists sq_add.page_env_third_table")
    HiveAddFields.hiveTableAddCols(context)
    assertEquals(Seq("1|a|null|sf", "2|b|7|sf"), rows("select * from sq_add.page_env"))
    // a second column, while the first run's old table is still there
    context.getAddColsParams.setAddColumns("uv_int")
    context.getAddColsParams.setTmpTableCalSql("select 1 as id, 3 as uv where @env@ = 'sf'")
    HiveAddFields.hiveTableAddCols(context)
    assertEquals(Seq("1|a|null|3|sf", "2|b|7|null|sf"), rows("select * from sq_add.page_env"))
    assertEquals(Seq("1|a|null|sf", "2|b|7|sf"), rows("select * from sq_add.page_env_tmp"))
  }

  @Test def dataQualityOfTwoTablesCountsTheWholeEnvUnderMatchedFraction(): Unit = {
    LocalHBase.quorum
    insert("ods.ods_bi_sys_channel", "env='dm'", "company_id, channel_code, channel_name", "(8, 'C1', 'shop')", "(8, 'C2', null)")
    val rules = """[{"field":"channel_code","ruleTypeId":21,"ruleTypes":["accuracy"],
                  |"sql":"select channel_code from ods.ods_bi_sys_channel where env = 'dm' and channel_name is null"}]""".stripMargin
    val table = """{"sourceDatabase":"ods","sourceTable":"ods_bi_sys_channel","targetDatabase":"dim",
                  |"targetTable":"dim_sys_channel","isMultilist":1,"isIncr":0}""".stripMargin
    val batch = "2024-03-02_" + System.nanoTime
    SparkExportDataQuality.main(Array(DataQualityJob("dm", 78, batch, rules, table)))
    val cells = hbaseRows("data_quality", s"dm_8_78_$batch").head._2
    assertEquals(Seq(1L, 2L), Seq("matchedFraction###accuracy###21", "total_count").map(n => Bytes.toLong(cells(n))))
    assertEquals(1, Bytes.toInt(cells("is_multilist")))
    // a rule whose SQL fails fails the run, and no result is stored for its batch
    val failing = rules.dropRight(1) + """,{"field":"x","ruleTypeId":22,"ruleTypes":["range"],"sql":"select nothing from nowhere"}]"""
    assertThrows(classOf[Exception], () => SparkExportDataQuality.main(Array(DataQualityJob("dm", 78, batch + "_x", failing, table))))
    assertTrue(hbaseRows("data_quality", s"dm_8_78_${batch}_x").isEmpty)
  }

  @Test def griffinDistinctRuleOnAWholeTableGroupsEveryRow(): Unit = {
    LocalHBase.quorum
    insert("ods.ods_bi_sys_channel", "env='gr'", "company_id, channel_code, channel_name", "(8, 'GR1', 'a')", "(8, 'GR1', 'b')",
      "(8, 'GR2', 'c')")
    val config = """{"database":"ods","table.name":"ods_bi_sys_channel","where":""}"""
    mysql("delete from quartz.job where id = 902", "delete from quartz.`RULE` where evaluate_rule_id = 953",
      "delete from quartz.DATASOURCE where measure_id = 952", "delete from quartz.DATACONNECTOR where data_source_id = 963",
      "insert into quartz.job (id, jobname, measureid, deleted) values (902, 'channels', 952, 0)",
      "insert into quartz.DATASOURCE (id, name, measure_id) values (963, 'source', 952)",
      s"insert into quartz.DATACONNECTOR (config, data_source_id) values ('$config', 963)",
      "insert into quartz.`RULE` (rule, evaluate_rule_id) values " +
        "('approx_count_distinct(source.channel_code) AS `channel_code_distcount`', 953)")()
    SparkExportGriffinData.main(Array("""{"env":"gr","password":"902"}"""))
    val codes = hbaseRows("data_quality_miss_record", s"902_channel_code_distinct_count_${DateUtil.today()}")
      .map(r => Bytes.toString(r._2("channel_code")))
    assertTrue(codes.toString, codes.contains("GR1") && !codes.contains("GR2"))
  }
}
