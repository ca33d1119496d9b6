/*
 * Builds an Elasticsearch index of hospital records from Spark SQL tables and points an
 * environment-specific alias at it. calcAndSave configures Elasticsearch access and reads the
 * index mapping file. It then loads label codes over JDBC and looks up one company id. Both values
 * are substituted into the main hospital query, whose rows become Medical beans. The beans are
 * written into a fresh timestamped index, and the alias is moved onto it before older indices are
 * deleted.
 */
package com.calvatro.horse.spark.dr.medical

import com.alibaba.fastjson.JSON
import com.calvatro.horse.api.model.request.SparkESRequest
import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.es.SparkES
import com.calvatro.horse.spark.util.EsUtil
import org.apache.spark.SparkConf

/**
  * 医院数据写入ES索引
  */
object BiMedical {

  /**
   * Base alias; every alias and index built below adds "_" plus the environment.
   */
  val indexAliasName = TableNameContants.MEDICAL_ALIAS
  val MAPPING_PATH = "/user/mapred/esMapping/medical_mapping.json"
  /**
   * Placeholders are filled in by replaceAll before running; #company_id# is inserted unquoted, so
   * it must be numeric. The left joins keep hospitals that have no departments or rank years, and
   * each joined value is a space-separated set.
   */
  val medical_data_sql =
    """select
      |om.id,
      |om.hospital_type_name AS hospital_type,
      |om.hospital_level_name AS hospital_level,
      |om.hospital_nature_name AS hospital_nature,
      |om.province_name as medical_province_name, om.city_name as medical_city_name, om.diseases, om.org_rank, od.standard_dept_name, org_rank_year, '#factLabelCodes_search#' as factLabelCodes_search , #company_id# as company_id,om.org_name
      |from ods.ods_ddjk_user_standard_medical_org om left join
      |(select org_id, concat_ws(' ', collect_set(standard_dept_second_name)) as standard_dept_name from ods.ods_ddjk_user_standard_org_dept where env = '#env#' group by org_id) od on om.id = od.org_id
      |left join
      |(select name, concat_ws(' ', collect_set(rankYear)) as org_rank_year from ods.ods_ddjk_cdss_d0312009 where env = '#env#' group by name) d03 on d03.name = om.org_name
      |where om.env = '#env#'
      |""".stripMargin

  /**
   * This query runs against the JDBC database, not the Spark catalog.
   */
  val factLabelCodes_search_sql =
    """
      |select code from bi.label_classify where is_deleted = 0 and label_classify_deputy_type = 1 and level = 3 and label_relevance_object = #label_object#
      |""".stripMargin
  /**
   * Only the first row is read, and first() throws if the query returns no rows.
   */
  val company_id_sql =
    """
      |select company_id from ods.ods_ouser_u_user_identity where env = '#env#' and company_id is not null limit 1
      |""".stripMargin

  val label_object = "7"

  def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val esNodes = dataSetRequest.properties.getProperty("es.nodes")
    val esPort = dataSetRequest.properties.getProperty("es.port")

    val esUser = dataSetRequest.properties.getProperty("es.net.http.auth.user")
    val esPass = dataSetRequest.properties.getProperty("es.net.http.auth.pass")

    val esUtil = EsUtil(esNodes + ":" + esPort)
    try {

    // Authentication is set only when both properties are present; nodes and port are always set.
    val sparkConf = new SparkConf();
    if(esUser != null) {
      sparkConf.set("es.net.http.auth.user", esUser)
    }
    if(esPass != null) {
      sparkConf.set("es.net.http.auth.pass", esPass)
    }
    sparkConf.set("es.nodes", esNodes)
    sparkConf.set("es.port", esPort)
    sparkConf.set("es.nodes.discovery", "false")
    // With discovery off and WAN-only mode on, the connector talks only to the configured nodes.
    sparkConf.set("es.nodes.wan.only", "true")
    val spark = SparkSessionBuilder.build(sparkConf)

    //mapping
    var mapping = spark.read.textFile(MAPPING_PATH).collect().mkString
    mapping = JSON.parseObject(mapping).toString()
    println(mapping)

    //标签分类
    val driver = dataSetRequest.getDriver
    val url = dataSetRequest.getJdbcUrl
    val username = dataSetRequest.getUsername
    val password = dataSetRequest.getPassword
    val str: String = factLabelCodes_search_sql.replaceAll("#label_object#",label_object)
    val df = spark.read
      .format("jdbc")
      .options(Map("url" -> url, "driver" -> driver, "dbtable" -> s"($str) as temporary_table ", "user" -> username, "password" -> password))
      .load()
    // The codes are joined by spaces, so codes A1 and B2 become "A1 B2". This same string is put
    // into every row as a literal.
    val factLabelCodes_search = df.collect().map(r => r.getAs[String]("code")).mkString(" ")

    //公司id
    val companyId = spark.sql(company_id_sql.replaceAll("#env#",dataSetRequest.getEnv)).first().getAs[Long]("company_id")

    //主数据
    val medicalViewDf = spark.sql(medical_data_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#company_id#",companyId +"").replaceAll("#factLabelCodes_search#",factLabelCodes_search)).rdd.map(r => {
      val id = r.getAs[Long]("id")
      val hospital_type = r.getAs[String]("hospital_type")
      val hospital_level = r.getAs[String]("hospital_level")
      val hospital_nature = r.getAs[String]("hospital_nature")
      val province_name = r.getAs[String]("medical_province_name")
      val city_name = r.getAs[String]("medical_city_name")
      var diseases = r.getAs[String]("diseases")
      val org_rank = r.getAs[Integer]("org_rank")
      val standard_dept_name = r.getAs[String]("standard_dept_name")
      val org_rank_year = r.getAs[String]("org_rank_year")
      val factLabelCodes_search = r.getAs[String]("factLabelCodes_search")
      val org_name = r.getAs[String]("org_name")
      // Commas become spaces, so "a,b" becomes "a b"; null or empty values pass through unchanged.
      if(diseases != null && diseases != ""){
        diseases = diseases.replaceAll(",", " ")
      }
      // companyId comes from the driver-side lookup, so every document carries the same value.
      Medical(id, hospital_type, hospital_level, hospital_nature, province_name, city_name, diseases, org_rank, standard_dept_name, org_rank_year, factLabelCodes_search, companyId, org_name)
    })

    import spark.implicits._
    // The new index name is the alias name plus the DateUtil.now() suffix, so each run gets its
    // own index.
    val index = TableNameContants.MEDICAL_ALIAS + "_" + dataSetRequest.env + DateUtil.now()
    // Any existing index with the same name is dropped first, so the write starts empty.
    esUtil.deleteIndex(index)
    esUtil.createIndex(index, mapping, 2, 0,null)
    SparkES.writeBean(new SparkESRequest(index, "_doc"), medicalViewDf)
    // The alias moves only after the write finishes. Between its removal and re-adding, the alias
    // resolves to no index.
    esUtil.removeAlias(TableNameContants.MEDICAL_ALIAS + "_" + dataSetRequest.env)
    esUtil.addAlias(index, TableNameContants.MEDICAL_ALIAS + "_" + dataSetRequest.env)
    // Older indices under the alias name are deleted after the alias points at the new one.
    esUtil.deleteExcludeLatestIndex(TableNameContants.MEDICAL_ALIAS + "_" + dataSetRequest.env)
    } finally {
      // The client is closed even when any earlier step throws.
      esUtil.client.close()
    }
  }

  def main(args: Array[String]): Unit = {
    // Command-line arguments are converted into the request that holds the environment, JDBC
    // settings and properties.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

  /**
    * 医院表
    */
  case class Medical(id: Long,
                     hospital_type: String,
                     hospital_level: String,
                     hospital_nature: String,
                     medical_province_name: String,
                     medical_city_name: String,
                     diseases: String,
                     org_rank: Integer,
                     standard_dept_name: String,
                     org_rank_year: String,
                     factLabelCodes_search: String,
                     company_id:Long,
                     org_name: String)

}
