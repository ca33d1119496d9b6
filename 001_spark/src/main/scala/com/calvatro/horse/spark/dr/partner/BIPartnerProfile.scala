/*
 * Rebuilds the Elasticsearch doctor index for one environment from the partner user table and then
 * repoints that environment's alias to it. main turns the arguments into a DataSetRequest and
 * calls calcAndSave. calcAndSave puts the ES connection settings into the Spark config and creates
 * a dated index from the mapping file. It then writes every row as a document, moves the alias,
 * drops older indices and closes the client.
 */
package com.calvatro.horse.spark.dr.partner

import com.alibaba.fastjson.JSON
import com.calvatro.horse.api.model.request.SparkESRequest
import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.UserJoinItem
import com.calvatro.horse.spark.util.EsUtil
import org.apache.spark.SparkConf
import org.apache.spark.sql.Dataset
import org.elasticsearch.spark.rdd.EsSpark

object BIPartnerProfile extends DataSetCalcTrait[UserJoinItem]  {
  val MAPPING_PATH = "/user/mapred/esMapping/doctor_mapping.json"
  val partner_User_Sql =
    """
      |select * from dwd.dwd_user_partner where env = '#env#'
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val esNodes = dataSetRequest.properties.getProperty("es.nodes")
    val esPort = dataSetRequest.properties.getProperty("es.port")
    val esUser = dataSetRequest.properties.getProperty("es.net.http.auth.user")
    val esPass = dataSetRequest.properties.getProperty("es.net.http.auth.pass")

    val esUtil = EsUtil(esNodes + ":" + esPort)

    val sparkConf = new SparkConf()
    // The auth settings are set only when present, so clusters without authentication still work.
    if (esUser != null) {
      sparkConf.set("es.net.http.auth.user", esUser)
    }
    if (esPass != null) {
      sparkConf.set("es.net.http.auth.pass", esPass)
    }
    sparkConf.set("es.nodes", esNodes)
    sparkConf.set("es.port", esPort)
    // With discovery off and WAN-only on, the connector talks only to the configured node instead
    // of the cluster's internal addresses.
    sparkConf.set("es.nodes.discovery", "false")
    sparkConf.set("es.nodes.wan.only", "true")
    val spark = SparkSessionBuilder.build(sparkConf)
    import spark.implicits._
    // All lines are joined without separators, and parsing then re-serialising the JSON fails fast
    // on a malformed mapping before any index is touched.
    var mapping: String = spark.read.textFile(MAPPING_PATH).collect().mkString
    mapping = JSON.parseObject(mapping).toString()
    println(mapping)
    // The timestamp suffix gives each run its own index, separate from the alias name.
    val index = TableNameContants.DOCTOR_ALIAS + "_" + dataSetRequest.env + DateUtil.now()
    // Deleting first makes a rerun that produces the same name start from an empty index.
    esUtil.deleteIndex(index)
    esUtil.createIndex(index, mapping, 3, 1, null)
    import spark.sql
    //处理医生维度表
    val dataset= sql(partner_User_Sql.replaceAll("#env#",dataSetRequest.getEnv))
    // Columns are matched to doctor fields by name, so a missing column fails the query analysis.
    val rdd = dataset.as[doctor].rdd
    val sparkESRequest = new SparkESRequest(index, "_doc")
    // the doctor's id is its document id (SparkES.writeBean takes a field "id", which doctor does not have)
    EsSpark.saveToEs(rdd, sparkESRequest.getESIndexType, Map("es.mapping.id" -> "doctor_id"))
    // The alias is moved only after the write finishes, so readers use the previous index during
    // the load.
    esUtil.removeAlias(TableNameContants.DOCTOR_ALIAS + "_" + dataSetRequest.env)
    esUtil.addAlias(index, TableNameContants.DOCTOR_ALIAS + "_" + dataSetRequest.env)
    esUtil.deleteExcludeLatestIndex(TableNameContants.DOCTOR_ALIAS + "_" + dataSetRequest.env)
    esUtil.client.close()
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[UserJoinItem] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

  /**
   * Field names become the Elasticsearch document field names and must equal the table's column
   * names.
   */
  case class doctor(doctor_id:Long,phone:String,full_name:String,virtual_service_num:String,dept_name:String,title_name:String,
                    org_name:String,province_name:String,
                    city_name:String,
                    work_exp:String,
                    school:String,
                    association_name:String,
                    disease_name:String,
                    open_service:String,
                    company_id:Long,
                    factLabelCodes_search:String)
}
