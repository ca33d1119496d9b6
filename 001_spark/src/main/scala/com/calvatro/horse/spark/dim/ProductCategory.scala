/*
 * Copies product categories for one env from the ODS category table into the DIM product category
 * table, keeping id, company, code, name and both full paths. main builds the request from the
 * arguments, and calcAndSave runs the query and the write.
 */
package com.calvatro.horse.spark.dim

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset

object ProductCategory extends DataSetCalcTrait[Object] {

   val tableName = s"${DataBaseNameConstants.DIM}.${TableNameContants.DIM_PRODUCT_CATEGORY}"

  val category_sql =
    """
      |select id,company_id,code,name,full_id_path,full_name_path from ods.ods_product_category where env='#env#'
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // replaceAll treats the env value as a regex replacement string, so a '$' or '\' in it would
    // not be copied literally.
    val resultDF = spark.sql(category_sql.replaceAll("#env#", dataSetRequest.env))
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
