/*
 * Builds a point-product dimension. One query joins point price rows with merchant products and
 * store org info for one env, and the whole result goes to a full write of the DIM point table.
 * main turns the arguments into a DataSetRequest and calls calcAndSave, which creates the session,
 * fills the env placeholders and writes.
 */
package com.calvatro.horse.spark.dim

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset

object BIMerchantPointProduct extends DataSetCalcTrait[Object] {
  val tableName = s"${DataBaseNameConstants.DIM}.${TableNameContants.DIM_POINT_MP}"

  /**
   * pp drives the query through left joins, so a point row with no product or store match stays,
   * with nulls. Each env test sits in an ON clause for that reason: in WHERE it would drop those
   * rows.
   */
  val point_product_sql =
    """
      |select
      |pp.company_id,pp.merchant_product_id,smp.parent_id,smp.brand_id,smp.category_id,smp.can_sale,soi.pricing_mode,pp.date_type as point_conversion_time_type,
      |smp.data_type as product_type,pp.total_num, pp.point, pp.amount,
      |pp.start_date,pp.end_date
      |from ods.ods_product_merchant_product_price_point pp
      |left join ods.ods_product_merchant_product smp on smp.env='#env#' and pp.company_id = smp.company_id and pp.merchant_product_id=smp.id
      |left join ods.ods_product_merchant_product mmp on mmp.env='#env#' and smp.company_id = mmp.company_id and smp.can_sale = mmp.can_sale and smp.merchant_product_id=mmp.id
      |left join ods.ods_ouser_store_org_info soi on soi.env='#env#' and pp.company_id = soi.company_id and smp.store_id = soi.org_id
      |where pp.env = '#env#'
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val resultDF = spark.sql(point_product_sql.replaceAll("#env#", dataSetRequest.env))
    SQLUtil.doInsertNewDirectoryDFAtomicFull(tableName, resultDF, dataSetRequest.env, spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
