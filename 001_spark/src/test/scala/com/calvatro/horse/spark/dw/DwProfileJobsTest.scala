package com.calvatro.horse.spark.dw

import java.io.File
import java.sql.DriverManager

import com.calvatro.horse.spark.{LocalHBase, LocalSpark}
import com.calvatro.horse.spark.LocalSpark.rows
import com.calvatro.horse.spark.dw.content.BIContent
import com.calvatro.horse.spark.dw.global.BIIndicatorWarning
import com.calvatro.horse.spark.dw.insight.BIInsightUserMerge
import com.calvatro.horse.spark.dw.partner.BIPartnerUser
import com.calvatro.horse.spark.dw.patent.BiPatient
import com.calvatro.horse.spark.dw.userbeh.BIUserBehavior
import org.apache.hadoop.hbase.util.Bytes
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The dw.content, dw.global, dw.partner, dw.insight and dw.userbeh jobs, each run through its main on the rows of
 * dw/profile.sql; the label classes they read from MySQL bi.label_classify are put there first.
 */
class DwProfileJobsTest {

  DwProfileJobsTest.input

  private val url = "jdbc:mysql://127.0.0.1:3306/bi"
  private val mysqlJob = s"""{"env":"dw7x","jdbcUrl":"$url","username":"root","password":""}"""

  @Test def contentStacksArticlesScalesRumoursAndAnswers(): Unit = {
    DwProfileJobsTest.labelClasses()
    BIContent.main(Array(mysqlJob))
    // topic columns of level-1 topic n (by id) hold the names of its child topics; trim: empty entries keep a space
    assertEquals(Seq(
      "1|文章|Flu guide|fever|lung|A|flu|null|null|null|null|null|null|null|7|CT1 CT2",
      "50|辟谣|Does garlic cure flu|null|null|null|null|null|null|flu|null|null|null|null|7|CT1 CT2",
      "51|辟谣|Is coffee safe|null|null|null|null|null|null||null|null|null|null|7|CT1 CT2",
      "5|问答|What is pneumonia|null|null|null|null|null|null|null||lung|pneumonia|null|7|CT1 CT2",
      "9001|量表|PHQ-9|null|null|null|null|depression|psychiatry|null|null|null|null|9001|7|CT1 CT2"),
      rows("select content_id, content_type, content_title, trim(content_topic1), trim(content_topic2), content_level, " +
        "content_disease, paper_disease, paper_dept, refute_rumour, trim(answer_topic1), trim(answer_topic2), answer_disease, " +
        "paper_code, company_id, factlabelcodes_search from dwd.dwd_content_profile where env = 'dw7x'"))
  }

  @Test def partnerUserGathersProfileTexts(): Unit = {
    DwProfileJobsTest.labelClasses()
    BIPartnerUser.main(Array(mysqlJob))
    assertEquals(Seq("1|139|Dr Li|V1|Cardio|Chief|Hosp A|Beijing|Beijing|Hosp B|PKU|CMA|angina|video|7|PT1|dw7x",
      s"2|137|Dr Wu|${Seq.fill(11)("null").mkString("|")}|7|PT1|dw7x"), rows("select * from dwd.dwd_user_partner where env = 'dw7x'"))
  }

  @Test def indicatorWarningKeepsIndicatorsWithoutSettings(): Unit = {
    BIIndicatorWarning.main(Array("""{"env":"dw7x"}"""))
    assertEquals(Seq("7|pv|50|null|40|null|null|null|null|null|1|1|null|dw7x", "7|uv|100|120|80|90|admin|30|boss|31|1|2|a@x|dw7x"),
      rows("select * from dwd.dwd_flow_indicator_warning where env = 'dw7x'"))
  }

  @Test def insightUserMergeLinksFacesAndPayingUsers(): Unit = {
    LocalHBase.quorum
    BIInsightUserMerge.main(Array("""{"env":"face","startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    def cells(table: String, key: String) = {
      val row = LocalHBase.row(table, key)
      Seq(Bytes.toString(row("mobile")), Bytes.toDouble(row("gender")), Bytes.toInt(row("age_level")),
        Bytes.toString(row("companyId_faceId_userId_count")))
    }
    // F1 matched the four orders twelve times, F2 four times, F3 not at all (seen two hours later)
    assertEquals(Seq("13800000000", 1.0, 2, "7_12"), cells("insight_user_merge", "F1"))
    assertEquals("7_13800000000", Bytes.toString(LocalHBase.row("insight_user_merge", "F1")("companyId_userId")))
    assertEquals(Seq("13800000000", 0.0, 4, "7_4"), cells("insight_user_merge", "F2"))
    assertEquals(Map.empty, LocalHBase.row("insight_user_merge", "F3"))
    // the user keeps the face seen most often with the orders (12 before 4, as numbers)
    assertEquals("F1", Bytes.toString(LocalHBase.row("user_profile", "face_7_13800000000")("insight_face_id")))
  }

  @Test def userBehaviorTracesSessionsSourcesAndSearchGuides(): Unit = {
    BIUserBehavior.main(Array("""{"env":"beh","startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    val other = "null|null|null|null|其他商家|null|null"
    assertEquals(Seq(
      s"1|g1|null|null|2|1|1|direct|1|99|99||$other|C1|shop",
      s"2|g1|null|null|2|1|1|direct|1|99|99|flu|$other|C1|shop",
      "3|g1|null|null|2|1|1|direct|1|1|99|flu|100|drugs|B8|10|merchant10|30|store30|C1|shop",
      "4|g1|null|null|2|1|1|direct|1|1|2|flu|100|drugs|B8|10|merchant10|30|store30|C1|shop",
      s"5|g1|null|null|3|1|1|direct|3|99|99||$other|C1|shop",
      s"6|g2|null|null|2|2|2|www.baidu.com|2|99|99||$other|C1|shop",
      s"7|1|1|ann|3|1|1|direct|4|99|99||$other|-99|",
      // g3's anonymous event before logging in takes user 1 from the later one
      s"9|1|1|null|2|1|1|direct|4|99|99||$other|-99|"),
      rows("select id, uid, user_id, username, session_id, flow_source, flow_type, flow_source_name, time_flag, guide_source, " +
        "add_cart_source, guide_from_keyword, mp_id, category_name, brand_name, merchant_id, merchant_name, store_id, store_name, " +
        "channel_code, channel_name from dwd.dwd_user_behavior_inc where env = 'beh' and dt = '2024-03-01'"))
  }

  @Test def patientIsAnEmptyMain(): Unit = BiPatient.main(Array())
}

object DwProfileJobsTest {

  lazy val input: Unit = LocalSpark.statements(new File(getClass.getResource("/dw/profile.sql").toURI)).foreach(LocalSpark.sql)

  /**
   * The only label classes of contents and partners: the level-3 ones of contents (CT1, CT2) and partners (PT1), and
   * others a filter leaves out (deleted, second deputy type, level 2).
   */
  def labelClasses(): Unit = {
    val mysql = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/bi", "root", "")
    try {
      mysql.createStatement().executeUpdate("delete from bi.label_classify where label_relevance_object in (5, 6)")
      mysql.createStatement().executeUpdate("insert into bi.label_classify (code, label_classify_deputy_type, level, " +
        "label_relevance_object, is_deleted) values ('CT1', 1, 3, 5, 0), ('CT2', 1, 3, 5, 0), ('CT9', 1, 3, 5, 1), " +
        "('CT8', 2, 3, 5, 0), ('CT7', 1, 2, 5, 0), ('PT1', 1, 3, 6, 0)")
    } finally mysql.close()
  }
}
