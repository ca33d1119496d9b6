package com.calvatro.horse.spark.dr.content

import java.sql.DriverManager

import com.calvatro.horse.spark.LocalSpark.insert
import com.calvatro.horse.spark.{LocalEs, LocalSpark}
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dr.content jobs through their mains: the content profile into Elasticsearch, the topic labels into MySQL. */
class ContentJobsTest {

  @Test def contentProfileIndexesTheProfilesUnderTheEnvsAlias(): Unit = {
    LocalEs.url
    insert("dwd.dwd_content_profile", "env='ct'", "company_id, content_id, content_topic1, content_title, content_type",
      "(8, 100, 'heart', 'care', 'article')", "(8, 101, 'lung', 'air', 'article')")
    val mapping = FileSystem.get(LocalSpark.spark.sparkContext.hadoopConfiguration).create(new Path("/user/mapred/esMapping/content_mapping.json"))
    try mapping.write("""{"properties": {"content_id": {"type": "long"}, "content_title": {"type": "keyword"}}}""".getBytes("UTF-8"))
    finally mapping.close()
    BIContentProfile.main(Array("""{"env":"ct","esNodes":"127.0.0.1","esPort":"9200","properties":{}}"""))
    val hits = LocalEs.get("/community_alias_ct/_search?q=content_topic1:heart")
    for (field <- Seq("\"content_id\":100", "\"content_title\":\"care\"", "\"company_id\":8", "\"value\":1,"))
      assert(hits.contains(field), field + " not in " + hits)
  }

  @Test def topicExportReplacesTheJobsLabelsWithThreePerFirstLevelTopic(): Unit = {
    insert("ods.ods_ddjk_content_standard_topic", "env='tp'", "id, topic_name, topic_level, delete_status",
      "(2, 'heart', 1, 0)", "(1, 'lung', 1, 0)", "(3, 'child', 2, 0)", "(4, 'gone', 1, 1)")
    insert("ods.ods_ouser_u_user_identity", "env='tp'", "user_id, company_id", "(1, 8)")
    val url = "jdbc:mysql://127.0.0.1:3306/bi"
    val mysql = DriverManager.getConnection(url, "root", "")
    try {
      mysql.createStatement().executeUpdate("insert into bi.label_classify (code, create_username, is_deleted) values ('old', 'spark', 0)")
      BiContentTopicExport.main(Array(s"""{"env":"tp","jdbcUrl":"$url","username":"root","password":""}"""))
      val rs = mysql.createStatement().executeQuery("select code, label_classify_name, parent_code, label_relevance_object, sort, " +
        "company_id from bi.label_classify where create_username = 'spark' and is_deleted = 0")
      val labels = Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to 6).map(r.getString).mkString("|")).toSeq.sorted
      assertEquals(Seq("answer_topic1|lung|answer_contentLabel|5|1|8", "answer_topic2|heart|answer_contentLabel|5|2|8",
        "content_topic1|lung|contentLabel|5|1|8", "content_topic2|heart|contentLabel|5|2|8",
        "user_topic1|lung|user_contentLabel|1|1|8", "user_topic2|heart|user_contentLabel|1|2|8"), labels)
    } finally mysql.close()
  }
}
