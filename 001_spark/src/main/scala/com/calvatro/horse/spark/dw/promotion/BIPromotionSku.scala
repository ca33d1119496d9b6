/*
 * Copies the promotion-to-SKU rows of one environment from the ODS promotion SKU table into the
 * DIM promotion SKU table. main turns the command-line arguments into a request, and calcAndSave
 * runs the query for that request's env and passes the resulting frame to
 * SQLUtil.doInsertNewDirectoryDFAtomicFull for writing.
 */
package com.calvatro.horse.spark.dw.promotion

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset

object BIPromotionSku extends DataSetCalcTrait[Object]{

    val table = DataBaseNameConstants.DIM + "." +  TableNameContants.DIM_PROMOTION_SKU

    val promotionSkuSql =
    """
      |select
	  | promotion_id,
      | mp_id,
      | merchant_id,
      | store_merchant_id,
      | channel_code,
      | company_id
	  |from ods.ods_promotion_promotion_sku
	  |where env='#env#'
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Every #env# placeholder is replaced, so for env "prod" the filter reads where env='prod' and
    // only that environment's rows are copied.
    val dataFrame = spark.sql(promotionSkuSql.replaceAll("#env#", dataSetRequest.env)).toDF()
    SQLUtil.doInsertNewDirectoryDFAtomicFull(table, dataFrame, dataSetRequest.env, spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
