/*
 * Copies one environment's content profile rows from dwd.dwd_content_profile into a new, uniquely
 * suffixed Elasticsearch index, then moves the environment alias onto it. calcAndSave builds both
 * a Spark session set up for the elasticsearch-spark connector and a separate EsUtil client for
 * index and alias admin. The order matters: the index is created with the JSON mapping before any
 * document is written, and the alias is switched only after saveToEs returns. main turns the
 * command-line arguments into a DataSetRequest and runs this job.
 */
package com.calvatro.horse.spark.dr.content

import com.alibaba.fastjson.JSON
import com.calvatro.horse.api.model.request.SparkESRequest
import com.calvatro.horse.spark.common.DateUtil.now
import com.calvatro.horse.spark.common.EnvUtil
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.common.TableNameContants.COMMUNITY_ALIAS
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.UserJoinItem
import com.calvatro.horse.spark.util.EsUtil
import org.apache.spark.SparkConf
import org.apache.spark.sql.Dataset
import org.elasticsearch.spark.rdd.EsSpark

object BIContentProfile extends DataSetCalcTrait[UserJoinItem] {

  /**
   * Read through spark.read.textFile, so the path is resolved against the session's default
   * filesystem.
   */
  val MAPPING_PATH = "/user/mapred/esMapping/content_mapping.json"

  /**
   * The #env# placeholder is replaced with the request's env before running. The
   * factLabelCodes_search alias makes the output column match the case class field of that name.
   */
  val content_Profile_Sql =
    """
      |select company_id,factlabelcodes_search as factLabelCodes_search,content_id,content_topic1,content_topic2,content_topic3,content_topic4,content_topic5,content_topic6,content_topic7,content_topic8,content_topic9,content_topic10,content_topic11,content_topic12,content_topic13,content_topic14,content_topic15,content_topic16,content_topic17,content_topic18,content_topic19,content_topic20,content_level,content_disease,paper_disease,paper_dept,refute_rumour,answer_topic1,answer_topic2,answer_topic3,answer_topic4,answer_topic5,answer_topic6,answer_topic7,answer_topic8,answer_topic9,answer_topic10,answer_topic11,answer_topic12,answer_topic13,answer_topic14,answer_topic15,answer_topic16,answer_topic17,answer_topic18,answer_topic19,answer_topic20,answer_disease,content_title,content_type,paper_code from dwd.dwd_content_profile where env = '#env#'
      |""".stripMargin

  /**
   * Each row decoded by .as[content] becomes one document, and the field names here become the
   * document's field names. company_id and content_id are Scala Long, so a null in either column
   * fails the decode.
   */
  case class content(
                      company_id: Long
                      , factLabelCodes_search: String
                      , content_id: Long
                      , content_topic1: String
                      , content_topic2: String
                      , content_topic3: String
                      , content_topic4: String
                      , content_topic5: String
                      , content_topic6: String
                      , content_topic7: String
                      , content_topic8: String
                      , content_topic9: String
                      , content_topic10: String
                      , content_topic11: String
                      , content_topic12: String
                      , content_topic13: String
                      , content_topic14: String
                      , content_topic15: String
                      , content_topic16: String
                      , content_topic17: String
                      , content_topic18: String
                      , content_topic19: String
                      , content_topic20: String
                      , content_level: String
                      , content_disease: String
                      , paper_disease: String
                      , paper_dept: String
                      , refute_rumour: String
                      , answer_topic1: String
                      , answer_topic2: String
                      , answer_topic3: String
                      , answer_topic4: String
                      , answer_topic5: String
                      , answer_topic6: String
                      , answer_topic7: String
                      , answer_topic8: String
                      , answer_topic9: String
                      , answer_topic10: String
                      , answer_topic11: String
                      , answer_topic12: String
                      , answer_topic13: String
                      , answer_topic14: String
                      , answer_topic15: String
                      , answer_topic16: String
                      , answer_topic17: String
                      , answer_topic18: String
                      , answer_topic19: String
                      , answer_topic20: String
                      , answer_disease: String
                      , content_title: String
                      , content_type: String
                      , paper_code: String
                    )

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // es.nodes and es.port must be set, because SparkConf.set throws on a null value. The user and
    // password are set only when present.
    val esNodes = dataSetRequest.properties.getProperty("es.nodes")
    val esPort = dataSetRequest.properties.getProperty("es.port")
    val esUser = dataSetRequest.properties.getProperty("es.net.http.auth.user")
    val esPass = dataSetRequest.properties.getProperty("es.net.http.auth.pass")
    // This client works on host:port directly and is separate from the connector that EsSpark uses
    // for writing.
    val esUtil = EsUtil(s"${esNodes}:${esPort}")
    val sparkConf: SparkConf = new SparkConf()
    if (esUser != null) {
      sparkConf.set("es.net.http.auth.user", esUser)
    }
    if (esPass != null) {
      sparkConf.set("es.net.http.auth.pass", esPass)
    }
    sparkConf.set("es.nodes", esNodes)
    sparkConf.set("es.port", esPort)
    // With discovery off and WAN-only on, the connector talks only to the declared nodes instead
    // of finding cluster nodes itself.
    sparkConf.set("es.nodes.discovery", "false")
    sparkConf.set("es.nodes.wan.only", "true")

    val spark = SparkSessionBuilder.build(sparkConf)

    import spark.implicits._
    // The mapping file's lines are joined with no separator. Parsing with fastjson and writing it
    // back out makes a malformed mapping fail here, before any index is touched.
    var mapping = spark.read.textFile(MAPPING_PATH).collect().mkString
    mapping = JSON.parseObject(mapping).toString()
    println(mapping)
    // For example, with env "prod" the name is COMMUNITY_ALIAS, then "_prod", then the value of
    // now(), with nothing between env and now().
    val index = COMMUNITY_ALIAS + "_" + dataSetRequest.env + now()
    // Clears any index left with the same name, such as one from a rerun that got the same now()
    // value, so createIndex starts from nothing.
    esUtil.deleteIndex(index)
    esUtil.createIndex(index, mapping, 3, 1, null);
    val dataset = spark.sql(content_Profile_Sql.replaceAll("#env#", dataSetRequest.getEnv()))
    // Converting to an RDD of case class instances is what EsSpark.saveToEs accepts here.
    val frame = dataset.as[content].rdd

    val request = new SparkESRequest(index, "_doc")
    // a fresh index a run, so the documents take generated ids (content has no "id" for writeBean)
    EsSpark.saveToEs(frame, request.getESIndexType)

    // point the alias at the new index and drop the older ones
    esUtil.removeAlias(COMMUNITY_ALIAS + "_" + dataSetRequest.env)
    esUtil.addAlias(index, COMMUNITY_ALIAS + "_" + dataSetRequest.env)
    // This runs after addAlias, so the index just filled counts as the latest and is kept.
    esUtil.deleteExcludeLatestIndex(COMMUNITY_ALIAS + "_" + dataSetRequest.env)

    // Only the admin client is closed, and the Spark session is left open.
    esUtil.client.close()
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[UserJoinItem] = ???

  /**
   * EnvUtil.convert supplies the env and the properties that calcAndSave reads its connection
   * settings from.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest);
  }

}
