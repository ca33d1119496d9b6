/*
 * Builds an Elasticsearch index of patient profiles from Hive tables and points an environment
 * alias at it. calcAndSave configures the session from the request's properties, loads the index
 * mapping, label codes and one company id, then runs one SQL query that flattens each patient's
 * related records into space-joined text. Each row becomes a patient record with age, stature and
 * weight turned into range labels before being written. The new index is fully written before the
 * alias moves to it and older indices are cleaned up.
 */
package com.calvatro.horse.spark.dr.patient

import java.time.LocalDate
import java.time.temporal.ChronoUnit

import com.alibaba.fastjson.JSON
import com.calvatro.horse.api.model.request.SparkESRequest
import com.calvatro.horse.spark.common.DateUtil.now
import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.es.SparkES
import com.calvatro.horse.spark.util.EsUtil
import org.apache.spark.SparkConf
import org.apache.spark.sql.Row

import scala.collection.mutable

/**
 * 患者数据写入 ES 索引
 */

object BiPatient {

  val indexAliasName = TableNameContants.PATIENT_ALIAS
  val MAPPING_PATH = "/user/mapred/esMapping/patient_mapping.json"

  /**
   * The #label_object# placeholder is swapped for label_object by plain text replacement, so the
   * value lands in the SQL unquoted.
   */
  val factLabelCodes_search_sql =
    """
      |select code from bi.label_classify where is_deleted = 0 and label_classify_deputy_type = 1 and level = 3 and label_relevance_object = #label_object#
      |""".stripMargin

  /**
   * limit 1 means one arbitrary non-null company_id for the environment is attached to every
   * patient document.
   */
  val company_id_sql =
    """
      |select company_id from ods.ods_ouser_u_user_identity where env = '#env#' and company_id is not null limit 1
      |""".stripMargin

  val label_object = "4"

  /**
   * Each side table is grouped per patient, and collect_set drops duplicate values before
   * concat_ws joins them with spaces, in no guaranteed order. Left joins keep patients with no
   * side rows, whose columns then come back null. Every #env# is replaced with the same
   * environment string.
   */
  val patient_data_sql =
    """
      |select
      |p.id, CASE gender WHEN 0 THEN '男' WHEN 1 THEN '女' ELSE '未知' END as gender, birthday, stature, weight, CASE is_married WHEN 0 THEN '未婚' WHEN 1 THEN '已婚' WHEN 2 THEN '其它' ELSE '未知' END as is_married, education_level_name, province_name as patient_province_name, city_name as patient_city_name,
      |CASE blood_abo WHEN 1 THEN 'A型' WHEN 2 THEN 'B型' WHEN 3 THEN 'AB型' WHEN 4 THEN 'O型' WHEN 5 THEN '不详' ELSE '未知' END as blood_abo,
      |CASE blood_rh WHEN 1 THEN '阴性' WHEN 2 THEN '阳性' WHEN 3 THEN '不详' ELSE '未知' END as blood_rh,
      |smoking_status, drinking_frequency, eating_habit, exercise_frequency,
      |patient_disease_name, disease_inheritance, disease_history, disease_disability,
      |allergen_drug, allergen_food, allergen_env,
      |trauma_name, surgery_name, transfuse_reason,
      |p.phone,p.name
      |from ods.ods_ddjk_health_patient p
      |left join
      |(select patient_id, concat_ws(' ', collect_set(smoking_status_name)) as smoking_status,
      |concat_ws(' ', collect_set(drinking_frequency_name)) as drinking_frequency,
      |concat_ws(' ', collect_set(eating_habit)) as eating_habit,
      |concat_ws(' ', collect_set(exercise_frequency_name)) as exercise_frequency
      |from ods.ods_ddjk_health_patient_risk_factor where env = '#env#' group by patient_id)
      |prf on prf.patient_id = p.id
      |left join
      |(select patient_id, concat_ws(' ', collect_set(CASE disease_type WHEN 0 THEN disease_name ELSE NULL END)) AS patient_disease_name,
      |concat_ws(' ', collect_set(CASE disease_type WHEN 1 THEN disease_name ELSE NULL END)) AS disease_inheritance,
      |concat_ws(' ', collect_set(CASE disease_type WHEN 2 THEN disease_name ELSE NULL END)) AS disease_history,
      |concat_ws(' ', collect_set(CASE disease_type WHEN 3 THEN disease_name ELSE NULL END)) AS disease_disability
      |from ods.ods_ddjk_health_patient_disease  where env = '#env#' group by patient_id) pd on pd.patient_id = p.id
      |left join
      |(select patient_id, concat_ws(' ', collect_set(CASE allergen_type WHEN 1 THEN allergen_name ELSE NULL END)) AS allergen_drug,
      |concat_ws(' ', collect_set(CASE allergen_type WHEN 2 THEN allergen_name ELSE NULL END)) AS allergen_food,
      |concat_ws(' ', collect_set(CASE allergen_type WHEN 3 THEN allergen_name ELSE NULL END)) AS allergen_env
      |from ods.ods_ddjk_health_patient_allergen  where env = '#env#' group by patient_id) pa on pa.patient_id = p.id
      |left join
      |(select patient_id, concat_ws(' ', collect_set(trauma_name)) as trauma_name from ods.ods_ddjk_health_patient_trauma  where env = '#env#' group by patient_id) pt on pt.patient_id = p.id
      |left join
      |(select patient_id, concat_ws(' ', collect_set(surgery_name)) as surgery_name from ods.ods_ddjk_health_patient_surgery  where env = '#env#'  group by patient_id) ps on ps.patient_id = p.id
      |left join
      |(select patient_id, concat_ws(' ', collect_set(CASE transfuse_reason WHEN 1 THEN '手术' WHEN 2 THEN '分娩' WHEN 3 THEN '重大意外事故' WHEN 4 THEN '贫血' WHEN 5 THEN '其它' ELSE '未知' END)) as transfuse_reason from ods.ods_ddjk_health_patient_transfuse  where env = '#env#'  group by patient_id) hpt on hpt.patient_id = p.id
      | where p.env = '#env#'
      |""".stripMargin

  def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    // getProperty returns null for an absent key, so missing nodes or port give a "null:null"
    // address.
    val esNodes = dataSetRequest.properties.getProperty("es.nodes")
    val esPort = dataSetRequest.properties.getProperty("es.port")
    val esUser = dataSetRequest.properties.getProperty("es.net.http.auth.user")
    val esPass = dataSetRequest.properties.getProperty("es.net.http.auth.pass")
    val esUtil = EsUtil(esNodes + ":" + esPort)

    val sparkConf: SparkConf = new SparkConf()
    // Credentials are set only when present, so clusters without auth still work.
    if (esUser != null)
      sparkConf.set("es.net.http.auth.user", esUser)
    if (esPass != null)
      sparkConf.set("es.net.http.auth.pass", esPass)
    sparkConf.set("es.nodes", esNodes)
    sparkConf.set("es.port", esPort)
    // With discovery off and wan.only on, the connector talks only to the declared nodes instead
    // of looking up other cluster nodes.
    sparkConf.set("es.nodes.discovery", "false")
    sparkConf.set("es.nodes.wan.only", "true")

    val spark = SparkSessionBuilder.build(sparkConf)

    // All lines of the mapping file are joined with no separator, then reparsed so invalid JSON
    // fails here, before any index work.
    var mapping = spark.read.textFile(MAPPING_PATH).collect().mkString
    mapping = JSON.parseObject(mapping).toString()
    println(mapping)
    val driver = dataSetRequest.getDriver
    val url = dataSetRequest.getJdbcUrl
    val username = dataSetRequest.getUsername
    val password = dataSetRequest.getPassword

    val factLabelCodes = spark.read.format("jdbc")
      .options(Map(
        "url" -> url,
        "driver" -> driver,
        "dbtable" -> ("(" + factLabelCodes_search_sql.replaceAll("#label_object#", label_object) + ") as temporary_table "),
        "user" -> username,
        "password" -> password
      )).load()
    // Every document gets this same space-separated code string, which is empty if no labels
    // match.
    val factLabelCodes_search = factLabelCodes.collect().map(r => r.getAs[String]("code")).mkString(" ")
    // first() throws when no row matches the environment, stopping the job before anything is
    // written.
    val companyId = spark.sql(company_id_sql.replaceAll("#env#", dataSetRequest.getEnv)).first().getAs[Long]("company_id")

    val medicalViewDf = spark.sql(patient_data_sql.replaceAll("#env#", dataSetRequest.getEnv))

    val ageDf = spark.sql("select lable_name from ods.ods_ddjk_cdss_lable where table_name = 'D0303005' and original_properties = '名称'")

    // 年龄区间 -> 标签名
    val age_range_map = new mutable.HashMap[String, String]()
    // Label names are expected as "<range> <name>", e.g. "(18,30] X" gives key "18,30" and value
    // "X"; names not splitting into exactly two parts are ignored.
    ageDf.filter(a => a.getAs[String]("lable_name") != null).collect().foreach(e => {
      val name = e.getAs[String]("lable_name")
      val name_range = name.split(" ")
      if (name_range != null && name_range.length == 2)
        // Only "(" and "]" are stripped, so the key must end up as "min,max".
        age_range_map.put(name_range(0).replace("(", "").replace("]", ""), name_range(1))
    })

    // age_range_map is captured by the closure and sent to executors; it is read-only from here
    // on.
    val value = medicalViewDf.rdd.map(e => {
      val birth = e.getAs[java.sql.Date]("birthday")
      val stature = e.getAs[String]("stature")
      val weight = e.getAs[String]("weight")
      var age_range = "未知"
      if (birth != null) {
        age_range_map.foreach(range => {
          // Age is whole months between birthday and today divided by 12, e.g. 287 months gives
          // about 23.92 years.
          val age = ChronoUnit.MONTHS.between(LocalDate.parse(birth.toString), LocalDate.now) / 12.0
          // A key without a comma or with a non-numeric bound throws here and fails the job.
          val age_range_split = range._1.split(",")
          val age_min = age_range_split(0).toDouble
          val age_max = age_range_split(1).toDouble
          // Both bounds are exclusive, so an age equal to a bound matches no range. If several
          // ranges match, the one visited last wins, and HashMap order is unspecified.
          if (age > age_min && age < age_max)
            age_range = range._2
        })
      }
      var stature_range = "未知"
      if (stature != null) {
        try {
          // Integer division rounds toward zero to the decade, e.g. "175" gives 170 and "170-179".
          // A value like "175.5" fails toInt and leaves 未知.
          val a = (stature.toInt / 10) * 10
          stature_range = a + "-" + (a + 9)
        } catch {
          case exception: Exception => {
            // 非数字时保持未知
          }
        }
      }
      var weight_range = "未知"
      if (weight != null) {
        try {
          // Same bucketing as stature: "68" gives "60-69", and non-integer text keeps 未知.
          val a = (weight.toInt / 10) * 10
          weight_range = a + "-" + (a + 9)
        } catch {
          case exception: Exception => {
            // 非数字时保持未知
          }
        }
      }

      // Arguments are positional against the case class, so the SQL gender column fills
      // patient_gender and the stature and weight fields hold range strings rather than raw
      // values.
      patient(e.getAs[Long]("id"), e.getAs[String]("gender"), age_range, stature_range, weight_range, e.getAs[String]("is_married"), e.getAs[String]("education_level_name"), e.getAs[String]("patient_province_name"), e.getAs[String]("patient_city_name"), e.getAs[String]("blood_abo"), e.getAs[String]("blood_rh"), e.getAs[String]("smoking_status"), e.getAs[String]("drinking_frequency"), e.getAs[String]("eating_habit"), e.getAs[String]("exercise_frequency"), e.getAs[String]("patient_disease_name"), e.getAs[String]("disease_inheritance"), e.getAs[String]("disease_history"), e.getAs[String]("disease_disability"), e.getAs[String]("allergen_drug"), e.getAs[String]("allergen_food"), e.getAs[String]("allergen_env"), e.getAs[String]("trauma_name"), e.getAs[String]("surgery_name"), e.getAs[String]("transfuse_reason"), companyId, factLabelCodes_search,e.getAs[String]("phone"),e.getAs[String]("name"))
    })

    val tempViewName = "patient_view_" + System.currentTimeMillis()
    medicalViewDf.createTempView(tempViewName)
    // Appending now to the alias and environment gives each run its own physical index name.
    val index = TableNameContants.PATIENT_ALIAS + "_" + dataSetRequest.env + now
    // Deleting first lets a rerun that lands on the same name start from an empty index.
    esUtil.deleteIndex(index)
    esUtil.createIndex(index, mapping, 2, 0, null)
    // The write happens before any alias change, so readers of the alias keep seeing the previous
    // index until it finishes.
    SparkES.writeBean(new SparkESRequest(index, "_doc"), value)

    // The old alias binding is removed before the new index is added under that name.
    esUtil.removeAlias(TableNameContants.PATIENT_ALIAS + "_" + dataSetRequest.env)
    esUtil.addAlias(index, TableNameContants.PATIENT_ALIAS + "_" + dataSetRequest.env)
    // Runs last, after the alias points at the new index.
    esUtil.deleteExcludeLatestIndex(TableNameContants.PATIENT_ALIAS + "_" + dataSetRequest.env)
    esUtil.client.close()
  }

  def main(args: Array[String]): Unit = {
    // The command-line arguments are turned into the request that supplies environment, JDBC and
    // ES settings.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

  /**
   * Field names and order here define the record written per patient; changing them means changing
   * the constructor call in the map above.
   */
  case class patient(id: Long, patient_gender: String, age_range: String, stature: String, weight: String, is_married: String, education_level_name: String, patient_province_name: String, patient_city_name: String, blood_abo: String, blood_rh: String, smoking_status: String, drinking_frequency: String, eating_habit: String, exercise_frequency: String, patient_disease_name: String, disease_inheritance: String, disease_history: String, disease_disability: String, allergen_drug: String, allergen_food: String, allergen_env: String, trauma_name: String, surgery_name: String, transfuse_reason: String, company_id: Long, factLabelCodes_search: String, phone: String, name: String)
}
