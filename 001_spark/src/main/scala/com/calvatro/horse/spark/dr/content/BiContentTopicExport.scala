/*
 * Replaces the topic labels this job owns in the MySQL table bi.label_classify. It first
 * soft-deletes its earlier rows over plain JDBC. It then reads first-level topics and one company
 * id from Spark SQL tables for the request's env. Finally, it appends three label rows per topic
 * through Spark's JDBC writer. The delete runs first and rethrows on error, so a failed delete
 * stops the append.
 */
package com.calvatro.horse.spark.dr.content

import java.sql.{Connection, DriverManager, Statement}

import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, SaveMode, SparkSession}

import scala.collection.mutable.ListBuffer

object BiContentTopicExport extends DataSetCalcTrait[Object] {

  val table = "bi.label_classify"
  val content_parent_code = "contentLabel"
  val answer_parent_code = "answer_contentLabel"
  val user_parent_code = "user_contentLabel"
  val community_label_relevance_object = 5
  val user_label_relevance_object = 1
  val create_username = "spark"
  var connection:Connection = _
  var statement:Statement = _
  /**
   * Only rows with create_username 'spark' are touched, the same value the new rows carry, so rows
   * made by other creators stay available.
   */
  val delete_old_data =
    s"""
       |UPDATE bi.label_classify set is_deleted = 1, is_available = 0 where create_username = '${create_username}'
       |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val sparkSession: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)
    import sparkSession.implicits._
    val jdbc = dataSetRequest.getJdbcUrl
    val username = dataSetRequest.getUsername
    val password = dataSetRequest.getPassword

    connectMysql(dataSetRequest)

    // The company id is the first non-null one found; if the query returns no rows, first() throws
    // and nothing is appended.
    val companyId = sparkSession.sql(company_id_sql.replaceAll("#env#", dataSetRequest.getEnv)).first().getAs[Long]("company_id")
    // Sorting by id makes the sort number follow topic id order, so the third-smallest id becomes
    // user_topic3, answer_topic3 and content_topic3.
    val topicIdList = sparkSession.sql(topic_level_sql.replaceAll("#env#", dataSetRequest.getEnv)).sort("id").rdd.map(x=>{
      val id = x.getAs[Any]("id")
      val topic_name = x.getAs[String]("topic_name")
      (id, topic_name)
    }
    ).collect()

    val topicList:ListBuffer[LabelClassify] = ListBuffer()
    var num:Int = 0
    for (i <- 0 to topicIdList.size-1){
      val id = topicIdList(i)
      // num is one-based: index 0 gives codes ending in 1 and sort 1.
      num = i + 1
      // The user label differs from the answer and content labels only in code prefix, parent code
      // and relevance object (1 versus 5).
      val userTopic = LabelClassify("user_topic" + num, id._2, user_parent_code, 1, 1, 3, user_label_relevance_object, num, 1, create_username, companyId)
      val answerTopic = LabelClassify("answer_topic" + num, id._2, answer_parent_code, 1, 1, 3, community_label_relevance_object, num, 1, create_username, companyId)
      val contentTopic = LabelClassify("content_topic" + num, id._2, content_parent_code, 1, 1, 3, community_label_relevance_object, num, 1, create_username, companyId)
      topicList += userTopic
      topicList += answerTopic
      topicList += contentTopic
    }
    // Append keeps the soft-deleted rows, and the case class field names become the column names
    // of the insert.
    sparkSession.createDataFrame(topicList).write.mode(SaveMode.Append).format("jdbc")
      .option("url", jdbc).option("dbtable", table)
      .option("user", username)
      .option("password", password).option("numPartitions", 10)
      .option("batchsize", 10000).option("queryTimeout",60)
      .option("truncate", "false").save()
  }

  /**
   * Only undeleted first-level topics become labels; #env# is replaced before the query runs.
   */
  val topic_level_sql =
    """
      |select id,topic_name
      |from ods.ods_ddjk_content_standard_topic where env = '#env#' and topic_level = 1 and delete_status = 0 order by id asc
      |""".stripMargin

  val company_id_sql =
    """
      |select company_id from ods.ods_ouser_u_user_identity where env = '#env#' and company_id is not null limit 1
      |""".stripMargin

  // Marks the rows written by earlier runs as deleted before new ones are appended
  def connectMysql(dataSetRequest: DataSetRequest): Unit = {
    val driver = dataSetRequest.getDriver
    val url = dataSetRequest.getJdbcUrl
    val username = dataSetRequest.getUsername
    val password = dataSetRequest.getPassword
    try {
      Class.forName(driver)
      connection = DriverManager.getConnection(url, username, password)
      statement = connection.createStatement()
      statement.executeUpdate(delete_old_data)
    } catch {
      // The error is printed and rethrown, so nothing is appended if the soft delete failed.
      case e: Exception => e.printStackTrace; throw e
    } finally {
      if (connection != null) connection.close()
      if (statement != null) statement.close()
    }
  }


  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    // The request carries the env and the JDBC driver, URL and credentials used by both the delete
    // and the write.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}

case class LabelClassify(code:String, label_classify_name:String,parent_code:String,label_classify_type:Int,label_classify_deputy_type:Int, level:Int, label_relevance_object:Int, sort:Int, is_available:Int, create_username:String, company_id:Long)
