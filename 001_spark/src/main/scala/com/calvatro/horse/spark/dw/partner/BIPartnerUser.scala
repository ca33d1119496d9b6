/*
 * Builds one row per partner user for the request's environment by left-joining the ODS partner
 * user table with per-partner aggregates of profession, work experience, education, association,
 * adept disease and consultation service rows. calcAndSave first resolves two values outside the
 * main query: label codes read over JDBC from the request's database, and a company_id read from
 * the identity table. It then substitutes the env, company id and label codes into the SQL
 * template's placeholders and passes the result to SQLUtil for writing into the target table. main
 * turns command-line arguments into a DataSetRequest and runs calcAndSave.
 */
package com.calvatro.horse.spark.dw.partner

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset

object BIPartnerUser extends DataSetCalcTrait[Object] {
  /**
   * Target is the DWD database name and the partner user table name joined by a dot.
   */
  val table = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_USER_PARTNER
  // 标签分类查询中 label_relevance_object 的取值
  val label_object = "6"

  /**
   * Each joined subquery is grouped by partner_id, so a partner keeps one output row however many
   * child rows it has. collect_set removes duplicate values and concat_ws joins the rest with
   * spaces, so schools A, A, B become one string holding A and B. A partner with no rows in a
   * child table gets null in that column. Only org_name from pwe is used, as work_exp. company_id
   * and factLabelCodes_search are text placeholders, so every row carries the same two values.
   */
  val partner_User_Sql: String =
    """
      |select
      | par.id, par.phone, par.full_name, par.virtual_service_num, ppi.dept_name, ppi.title_name, ppi.org_name, ppi.province_name, ppi.city_name
      | ,pwe.org_name as work_exp , edu.school,pai.association_name, pad.disease_name,cs.open_service ,'#company_id#' as company_id,'#factLabelCodes_search#' as factLabelCodes_search
      |from ods.ods_ddjk_user_partner_user par
      |
      |left join
      | (select concat_ws(' ',collect_set(school)) as school,partner_id
      | from ods.ods_ddjk_user_partner_education_info where env = '#env#' group by partner_id ) edu
      | on par.id = edu.partner_id
      |
      |left join
      |(select partner_id,concat_ws(' ',collect_set(org_name)) as org_name ,concat_ws(' ',collect_set(dept_name)) as dept_name,concat_ws(' ',collect_set(title_name)) as title_name,concat_ws(' ',collect_set(province_name)) as province_name,concat_ws(' ',collect_set(city_name)) as city_name
      |   from ods.ods_ddjk_user_partner_profession_info where env = '#env#' and profession_code = '230' group by partner_id) ppi
      |   on par.id = ppi.partner_id
      |
      |left join
      |(select partner_id,concat_ws(' ',collect_set(org_name)) as org_name ,concat_ws(' ',collect_set(dept_name)) as dept_name,concat_ws(' ',collect_set(title)) as title_name,concat_ws(' ',collect_set(province_name)) as province_name,concat_ws(' ',collect_set(city_name)) as city_name
      |  from ods.ods_ddjk_user_partner_work_experience where env = '#env#' group by partner_id) pwe
      |  on par.id = pwe.partner_id
      |
      |left join
      |(select partner_id,concat_ws(' ',collect_set(association_name)) as association_name
      |   from ods.ods_ddjk_user_partner_association_info where env = '#env#' group by partner_id) pai
      |   on par.id = pai.partner_id
      |
      |left join
      |(select partner_id ,concat_ws(' ',collect_set(disease_name)) as disease_name
      |   from ods.ods_ddjk_user_partner_adept_disease where env = '#env#' and delete_status = 0 group by partner_id) pad
      |   on par.id = pad.partner_id
      |
      |left join
      |(select partner_id ,concat_ws(' ',collect_set(service_name)) as open_service
      |   from ods.ods_ddjk_malll_consultation_service where env = '#env#' and delete_status = 0 group by partner_id) cs
      |   on par.id = cs.partner_id
      |where par.env = '#env#'
      |""".stripMargin

  /**
   * limit 1 keeps a single non-null company_id, with no ordering to choose which one.
   */
  val company_id_sql: String =
    """
      |select company_id from ods.ods_ouser_u_user_identity where env = '#env#' and company_id is not null limit 1
      |""".stripMargin

  /**
   * The placeholder has no quotes around it, so the substituted value goes into the query as a
   * bare literal.
   */
  val factLabelCodes_search_sql: String =
    """
      |select code from bi.label_classify where is_deleted = 0 and label_classify_deputy_type = 1 and level = 3 and label_relevance_object = #label_object#
      |""".stripMargin

  /**
   * The label codes and company id must be resolved before the main template is filled, because
   * their values are written into it as constants.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    val driver = dataSetRequest.getDriver
    val url = dataSetRequest.getJdbcUrl
    val username = dataSetRequest.getUsername
    val password = dataSetRequest.getPassword
    val labelSql = factLabelCodes_search_sql.replaceAll("#label_object#",label_object)
    // The JDBC dbtable option expects a table expression, so the label query is wrapped as a
    // subquery aliased temporary_table.
    val df = spark.read.format("jdbc").options(
      Map(
        "url" -> url,
        "driver" -> driver,
        "dbtable" -> s"(${labelSql}) as temporary_table ",
        "user" -> username,
        "password" -> password
      ))
      .load()
    // All matching codes are collected on the driver and joined with single spaces, so codes a1
    // and b2 give the string a1 b2.
    val factLabelCodes_search = df.collect().map(r => r.getAs[String]("code")).mkString(" ")
    // first() throws on an empty result, so at least one identity row with a company_id must exist
    // for this env. getAs[Long] requires the column to hold long values.
    val companyId = spark.sql(company_id_sql.replaceAll("#env#", dataSetRequest.getEnv))
      .first().getAs[Long]("company_id")

    val resultDF = spark.sql(partner_User_Sql.replaceAll("#env#", dataSetRequest.getEnv)
      .replaceAll("#company_id#", s"${companyId}")
      .replaceAll("#factLabelCodes_search#", factLabelCodes_search)
    )
    SQLUtil.doInsertNewDirectoryDFAtomicFull(table, resultDF, dataSetRequest.getEnv,spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Arguments are converted by EnvUtil.convert and passed to calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
