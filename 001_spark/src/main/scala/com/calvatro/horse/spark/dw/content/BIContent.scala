/*
 * Builds the full DWD content profile table for one environment. It runs one Spark SQL query per
 * content kind (articles, scales, rumour-refuting questions and Q&A), unions the results and
 * writes them out. calcAndSave works in a fixed order: it reads label codes over JDBC, fills the
 * topic placeholders in the article and Q&A templates with level-1 topic ids, and looks up one
 * company id. It then substitutes env, company id and label codes into all four templates before
 * unioning and saving. The four templates share one wide column layout in which each kind fills
 * its own slots and leaves the others null.
 */
package com.calvatro.horse.spark.dw.content

import com.calvatro.horse.spark.common.{DataBaseNameConstants, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.common.EnvUtil
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.common.SQLUtil
/**
  * BI内容信息表，全量存储对应的文章、问答
  */
object BIContent extends DataSetCalcTrait[Object] {

  /**
   * Target table, the DWD database plus the content profile table name, handed to SQLUtil when
   * saving.
   */
  val table = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_CONTENT_PROFILE
  /**
   * Substituted without quotes for #label_object# in factLabelCodes_search_sql, so it reaches the
   * label query as a bare literal.
   */
  val label_object = "5"
  /**
   * Takes a single company id for the environment. With limit 1 and no ordering, any matching row
   * may be picked when several exist, and calcAndSave's first() throws when none exist.
   */
  val company_id_sql =
    """
      |select company_id from ods.ods_ouser_u_user_identity where env = '#env#' and company_id is not null limit 1
      |""".stripMargin

  /**
   * Article rows. Topic columns come from two steps: the inner query groups by parent topic and
   * content and puts space-joined topic names only in the column whose placeholder matches the
   * parent, '' elsewhere; the outer query joins those per content with collect_list. E.g. topics
   * A,B under the #1# parent and C under #2# give rows ('A B','') and ('','C'), so content_topic1
   * becomes 'A B ' or ' A B', since concat_ws keeps empty strings and list order is not fixed. It
   * is a var because calcAndSave rewrites its placeholders in place.
   */
  var article_Sql: String ="""
      |select
      |'#company_id#' as company_id, '#factLabelCodes_search#' as factLabelCodes_search,
      |id as content_id,
      |ct.content_topic1,
      |ct.content_topic2,
      |ct.content_topic3,
      |ct.content_topic4,
      |ct.content_topic5,
      |ct.content_topic6,
      |ct.content_topic7,
      |ct.content_topic8,
      |ct.content_topic9,
      |ct.content_topic10,
      |ct.content_topic11,
      |ct.content_topic12,
      |ct.content_topic13,
      |ct.content_topic14,
      |ct.content_topic15,
      |ct.content_topic16,
      |ct.content_topic17,
      |ct.content_topic18,
      |ct.content_topic19,
      |ct.content_topic20,
      |article_level as content_level ,
      |cc.content_disease,
      |null, null,
      |null,
      |null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,
      |p.article_title as content_title,'文章' as content_type , null as paper_code
      |from ods.ods_ddjk_content_article p
      |
      |left join
      | (select
      |    c.content_id,
      |    concat_ws(' ',collect_list(c.content_topic1))  as content_topic1,
      |    concat_ws(' ',collect_list(c.content_topic2))  as content_topic2,
      |    concat_ws(' ',collect_list(c.content_topic3))  as content_topic3,
      |    concat_ws(' ',collect_list(c.content_topic4))  as content_topic4,
      |    concat_ws(' ',collect_list(c.content_topic5))  as content_topic5,
      |    concat_ws(' ',collect_list(c.content_topic6))  as content_topic6,
      |    concat_ws(' ',collect_list(c.content_topic7))  as content_topic7,
      |    concat_ws(' ',collect_list(c.content_topic8))  as content_topic8,
      |    concat_ws(' ',collect_list(c.content_topic9))  as content_topic9,
      |    concat_ws(' ',collect_list(c.content_topic10))  as content_topic10,
      |    concat_ws(' ',collect_list(c.content_topic11))  as content_topic11,
      |    concat_ws(' ',collect_list(c.content_topic12))  as content_topic12,
      |    concat_ws(' ',collect_list(c.content_topic13))  as content_topic13,
      |    concat_ws(' ',collect_list(c.content_topic14))  as content_topic14,
      |    concat_ws(' ',collect_list(c.content_topic15))  as content_topic15,
      |    concat_ws(' ',collect_list(c.content_topic16))  as content_topic16,
      |    concat_ws(' ',collect_list(c.content_topic17))  as content_topic17,
      |    concat_ws(' ',collect_list(c.content_topic18))  as content_topic18,
      |    concat_ws(' ',collect_list(c.content_topic19))  as content_topic19,
      |    concat_ws(' ',collect_list(c.content_topic20))  as content_topic20
      | from (select
      |        a.content_id,
      |        if( b.parent_topic_id = '#1#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic1,
      |        if( b.parent_topic_id = '#2#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic2,
      |        if( b.parent_topic_id = '#3#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic3,
      |        if( b.parent_topic_id = '#4#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic4,
      |        if( b.parent_topic_id = '#5#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic5,
      |        if( b.parent_topic_id = '#6#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic6,
      |        if( b.parent_topic_id = '#7#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic7,
      |        if( b.parent_topic_id = '#8#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic8,
      |        if( b.parent_topic_id = '#9#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic9,
      |        if( b.parent_topic_id = '#10#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic10,
      |        if( b.parent_topic_id = '#11#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic11,
      |        if( b.parent_topic_id = '#12#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic12,
      |        if( b.parent_topic_id = '#13#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic13,
      |        if( b.parent_topic_id = '#14#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic14,
      |        if( b.parent_topic_id = '#15#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic15,
      |        if( b.parent_topic_id = '#16#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic16,
      |        if( b.parent_topic_id = '#17#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic17,
      |        if( b.parent_topic_id = '#18#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic18,
      |        if( b.parent_topic_id = '#19#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic19,
      |        if( b.parent_topic_id = '#20#', concat_ws(' ',collect_set(b.topic_name)),'') as content_topic20
      |       from
      |        ods.ods_ddjk_content_content_topic a
      |        left join ods.ods_ddjk_content_standard_topic b on a.env = b.env and a.topic_id = b.id
      |        where a.env = '#env#' and a.content_type = 1 group by  b.parent_topic_id ,a.content_id
      |        ) c group by c.content_id
      | ) ct on p.id = ct.content_id
      |
      |
      | left join
      | (select concat_ws(' ',collect_set(channel_name)) as content_disease,content_id
      |     from ods.ods_ddjk_content_content_channel where env = '#env#' and content_type = 1 group by content_id
      | ) cc on p.id = cc.content_id
      |where p.env = '#env#' and p.delete_status =  0
      |
      |""".stripMargin

  /**
   * Scale rows keyed by paper_no. Spark unions by position, so all four templates list the same
   * columns in the same order: article topics, level and disease; then paper disease, paper dept
   * and rumour; then Q&A topics and disease; then title, type and paper code. Each writes null
   * into the other kinds' slots, so a new column must go at the same position in all four.
   * Grouping by paper_no and paper_name gives one row per distinct pair; depts and diseases are
   * space-joined sets, null when none exist.
   */
  val paper_dept_sql: String =
    """
      |select
      |'#company_id#' as company_id, '#factLabelCodes_search#' as factLabelCodes_search,
      |p.paper_no as content_id,
      |null, null, null,null,null,null,null,null,null,null,null, null, null,null,null,null,null,null,null,null,null,null,
      |pdis.paper_disease ,
      |pd.paper_dept,
      |null,
      |null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,
      |p.paper_name as content_title, '量表' as content_type,
      |p.paper_no as paper_code
      |from (
      |(select  paper_no,paper_name
      |   from ods.ods_ddjk_health_paper where env = '#env#' group by paper_no,paper_name) p
      |left join
      |(select  paper_no, concat_ws(' ',collect_set(dept_name)) as paper_dept
      | from ods.ods_ddjk_health_paper_dept where env = '#env#' group by paper_no
      |) pd on pd.paper_no = p.paper_no
      |left join
      |(select paper_no, concat_ws(' ',collect_set(disease_name)) as paper_disease
      |from ods.ods_ddjk_health_paper_disease where env = '#env#' group by paper_no
      |) pdis on p.paper_no = pdis.paper_no
      |)
      |""".stripMargin

  /**
   * One row per question id and name, with linked disease names space-joined into the
   * refute_rumour slot. A question with no linked disease gets '' rather than null, because the
   * left join yields only null names and concat_ws over an empty set returns ''.
   */
  val refute_rumour_sql: String =
    """
      |select
      |     '#company_id#' as company_id , '#factLabelCodes_search#' as factLabelCodes_search,
      |     a.id as content_id,
      |     null, null, null,null,null,null,null,null,null,null,null, null, null,null,null,null,null,null,null,null,null,null,
      |     null,null,
      |     concat_ws(' ',collect_set(b.disease_name)) as refute_rumour,
      |     null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,null,
      |     a.question_name as content_title, '辟谣' as content_type , null as paper_code
      | from ods.ods_ddjk_health_disease_center_question a
      |    left join ods.ods_ddjk_health_disease_center_question_disease b on a.env = b.env and a.id = b.question_id
      | where a.env = '#env#' group by a.id,a.question_name
      |""".stripMargin

  /**
   * Q&A rows, built like article_Sql but filtering content_type 5 instead of 1 in the topic and
   * channel tables and filling the answer_topic and answer_disease slots. Also a var whose #k#
   * placeholders the topic loop replaces in place.
   */
  var answer_sql: String =
    """
      |
      |select
      |'#company_id#' as company_id , '#factLabelCodes_search#' as factLabelCodes_search,
      | p.id as content_id ,
      | null, null, null,null,null,null,null,null,null,null,null, null, null,null,null,null,null,null,null,null,null,null,
      | null,null,
      | null,
      | ct.answer_topic1,
      | ct.answer_topic2,
      | ct.answer_topic3,
      | ct.answer_topic4,
      | ct.answer_topic5,
      | ct.answer_topic6,
      | ct.answer_topic7,
      | ct.answer_topic8,
      | ct.answer_topic9,
      | ct.answer_topic10,
      | ct.answer_topic11,
      | ct.answer_topic12,
      | ct.answer_topic13,
      | ct.answer_topic14,
      | ct.answer_topic15,
      | ct.answer_topic16,
      | ct.answer_topic17,
      | ct.answer_topic18,
      | ct.answer_topic19,
      | ct.answer_topic20,
      | cc.answer_disease,
      | p.title as content_title, '问答' as content_type,
      | null as paper_code
      |from ods.ods_ddjk_content_question p
      |left join
      | (select
      |    c.content_id,
      |    concat_ws(' ',collect_list(c.answer_topic1))  as answer_topic1,
      |    concat_ws(' ',collect_list(c.answer_topic2))  as answer_topic2,
      |    concat_ws(' ',collect_list(c.answer_topic3))  as answer_topic3,
      |    concat_ws(' ',collect_list(c.answer_topic4))  as answer_topic4,
      |    concat_ws(' ',collect_list(c.answer_topic5))  as answer_topic5,
      |    concat_ws(' ',collect_list(c.answer_topic6))  as answer_topic6,
      |    concat_ws(' ',collect_list(c.answer_topic7))  as answer_topic7,
      |    concat_ws(' ',collect_list(c.answer_topic8))  as answer_topic8,
      |    concat_ws(' ',collect_list(c.answer_topic9))  as answer_topic9,
      |    concat_ws(' ',collect_list(c.answer_topic10))  as answer_topic10,
      |    concat_ws(' ',collect_list(c.answer_topic11))  as answer_topic11,
      |    concat_ws(' ',collect_list(c.answer_topic12))  as answer_topic12,
      |    concat_ws(' ',collect_list(c.answer_topic13))  as answer_topic13,
      |    concat_ws(' ',collect_list(c.answer_topic14))  as answer_topic14,
      |    concat_ws(' ',collect_list(c.answer_topic15))  as answer_topic15,
      |    concat_ws(' ',collect_list(c.answer_topic16))  as answer_topic16,
      |    concat_ws(' ',collect_list(c.answer_topic17))  as answer_topic17,
      |    concat_ws(' ',collect_list(c.answer_topic18))  as answer_topic18,
      |    concat_ws(' ',collect_list(c.answer_topic19))  as answer_topic19,
      |    concat_ws(' ',collect_list(c.answer_topic20))  as answer_topic20
      | from (select
      |        a.content_id,
      |        if( b.parent_topic_id = '#1#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic1,
      |        if( b.parent_topic_id = '#2#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic2,
      |        if( b.parent_topic_id = '#3#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic3,
      |        if( b.parent_topic_id = '#4#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic4,
      |        if( b.parent_topic_id = '#5#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic5,
      |        if( b.parent_topic_id = '#6#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic6,
      |        if( b.parent_topic_id = '#7#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic7,
      |        if( b.parent_topic_id = '#8#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic8,
      |        if( b.parent_topic_id = '#9#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic9,
      |        if( b.parent_topic_id = '#10#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic10,
      |        if( b.parent_topic_id = '#11#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic11,
      |        if( b.parent_topic_id = '#12#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic12,
      |        if( b.parent_topic_id = '#13#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic13,
      |        if( b.parent_topic_id = '#14#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic14,
      |        if( b.parent_topic_id = '#15#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic15,
      |        if( b.parent_topic_id = '#16#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic16,
      |        if( b.parent_topic_id = '#17#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic17,
      |        if( b.parent_topic_id = '#18#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic18,
      |        if( b.parent_topic_id = '#19#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic19,
      |        if( b.parent_topic_id = '#20#', concat_ws(' ',collect_set(b.topic_name)),'') as answer_topic20
      |       from
      |        ods.ods_ddjk_content_content_topic a
      |        left join ods.ods_ddjk_content_standard_topic b on a.env = b.env and a.topic_id = b.id
      |        where a.env = '#env#' and a.content_type = 5 group by  b.parent_topic_id ,a.content_id
      |        ) c group by c.content_id
      | ) ct on p.id = ct.content_id
      |
      | left join
      | (select concat_ws(' ',collect_set(channel_name)) as answer_disease,content_id
      |     from ods.ods_ddjk_content_content_channel where env = '#env#' and content_type = 5 group by content_id
      |  ) cc on p.id = cc.content_id
      |
      | where p.env = '#env#' and  p.delete_status = 0
      |""".stripMargin

  /**
   * Runs on the external database through the JDBC read, not in Spark; it lists level-3 label
   * codes for the relevance object given by label_object.
   */
  val factLabelCodes_search_sql =
    """
      |select code from bi.label_classify where is_deleted = 0 and label_classify_deputy_type = 1 and level = 3 and label_relevance_object = #label_object#
      |""".stripMargin

  /**
   * Level-1 topic ids for the environment in ascending order; the id at position k replaces #k# in
   * the article and Q&A templates.
   */
  val topic_level_sql =
    """
      |select id
      |from ods.ods_ddjk_content_standard_topic where env = '#env#' and topic_level = 1 and delete_status = 0 order by id asc
      |""".stripMargin

  /**
   * The env value from the request is spliced into every query as a quoted literal, and the JDBC
   * fields are used only for the label code read.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // JDBC connection settings for the single external read below; every other query goes through
    // spark.sql.
    val driver: String = dataSetRequest.getDriver
    val url: String = dataSetRequest.getJdbcUrl
    val username: String = dataSetRequest.getUsername
    val password: String = dataSetRequest.getPassword

    // Wrapping the query in parentheses with an alias lets the JDBC source treat it as a table, so
    // only the matching codes are fetched.
    val df = spark
      .read
      .format("jdbc")
      .options(Map("url" -> url,
        "driver" -> driver,
        "dbtable" -> s"(${factLabelCodes_search_sql.replaceAll("#label_object#", label_object)}) as temporary_table ",
        "user" -> username,
        "password" -> password
      ))
      .load()
    // All codes joined by single spaces into one string, e.g. codes L1 and L2 give 'L1 L2', and no
    // rows give ''. The same string lands in factLabelCodes_search of every output row. Nothing
    // orders the JDBC rows, so code order may differ between runs.
    val factLabelCodes_search = df.collect().map(_.getAs[String]("code")).mkString(" ")

    // getAs[Long] expects id to be a bigint column; another type fails when the map runs during
    // collect.
    var topicIdList = spark.sql(topic_level_sql.replaceAll("#env#",dataSetRequest.getEnv)).sort("id").rdd.map(_.getAs[Long]("id")).collect()
    var num:Int = 0
    // fill the #1#..#N# topic placeholders with the level-1 topic ids in ascending order
    for (i <- 0 to topicIdList.length - 1) {
      // With more than twenty ids, no #21# or later placeholder exists, so those parent topics get
      // no column. With fewer, the unused '#k#' stay as literal text in the comparison. '#1#'
      // cannot match inside '#10#' because the pattern needs '#' right after the digit. The
      // templates keep the replaced ids, so a second call in the same JVM finds no placeholders
      // and reuses the first call's ids.
      var id = topicIdList(i)
      num = i + 1
      article_Sql = article_Sql.replaceAll("#" + num + "#",id.toString)
      answer_sql = answer_sql.replaceAll("#" + num + "#",id.toString)
    }
    // first() throws if the query returns no row, and getAs[Long] needs a bigint column. The id is
    // then written as text into every row's company_id.
    var companyId: Long = spark.sql(company_id_sql.replaceAll("#env#", dataSetRequest.getEnv)).first().getAs[Long]("company_id")
    // The same env, company id and label code values are substituted into each of the four
    // templates, so every content kind carries identical company and label columns.
    var articleDF = spark.sql(article_Sql.replaceAll("#env#", dataSetRequest.getEnv).replaceAll("#company_id#",companyId.toString).replaceAll("#factLabelCodes_search#",factLabelCodes_search))
    var paperDeptDF = spark.sql(paper_dept_sql.replaceAll("#env#", dataSetRequest.getEnv).replaceAll("#company_id#",companyId.toString).replaceAll("#factLabelCodes_search#",factLabelCodes_search))
    var refuteRumourDF = spark.sql(refute_rumour_sql.replaceAll("#env#", dataSetRequest.getEnv).replaceAll("#company_id#",companyId.toString).replaceAll("#factLabelCodes_search#",factLabelCodes_search))
    var answerDF = spark.sql(answer_sql.replaceAll("#env#", dataSetRequest.getEnv).replaceAll("#company_id#",companyId.toString).replaceAll("#factLabelCodes_search#",factLabelCodes_search))
    // union matches columns by position, so the result takes the article query's column names and
    // the other three must keep the same count and order.
    val resultDF = articleDF
      .union(paperDeptDF)
      .union(refuteRumourDF)
      .union(answerDF)

    // None of the queries filters by date, so resultDF holds every current source row for the env
    // rather than an increment.
    SQLUtil.doInsertNewDirectoryDFAtomicFull(table, resultDF, dataSetRequest.getEnv, spark)

  }

  override def loadDS(dataSetRequest: DataSetRequest): org.apache.spark.sql.Dataset[Object] = ???

  /**
   * Entry point: EnvUtil.convert turns the command-line arguments into the request that supplies
   * env and JDBC settings.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)


  }

}
