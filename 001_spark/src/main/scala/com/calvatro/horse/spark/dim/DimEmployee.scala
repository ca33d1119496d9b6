/*
 * Builds the employee dimension for one env. Employees are left-joined to their user identity
 * bindings, and the result is written to the DIM employee table by the atomic-insert helper, with
 * no day argument.
 */
package com.calvatro.horse.spark.dim

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset

object DimEmployee extends DataSetCalcTrait[Object] {

   val tableName = s"${DataBaseNameConstants.DIM}.${TableNameContants.DIM_EMPLOYEE}"

  /**
   * Keeping e.env in the ON clause lets employees with no binding through, with null user_id and
   * bind time. An employee matched by several identity rows in the same company appears once per
   * row.
   */
  val dim_employee_sql =
    """
      |select
      |a.id as guide_user_id,a.mobile,a.username,a.password,a.identity_card_name,a.email,a.remarks,a.sex,a.head_pic_url,a.birthday,a.employe_num,e.user_id as user_id,e.u_employee_bind_time as employee_bind_create_time , a.create_time,a.company_id
      |from ods.ods_ouser_employee a
      |left JOIN ods.ods_ouser_u_user_identity e on a.id = e.u_employee_id and a.company_id = e.company_id and e.env='#env#'
      |where a.env = '#env#'
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val resultDF = spark.sql(dim_employee_sql.replaceAll("#env#", dataSetRequest.env))
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
