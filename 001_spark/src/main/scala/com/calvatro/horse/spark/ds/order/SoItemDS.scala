/*
 * Loads every row of rds.so_item as a typed Dataset of SoItem, mapping the selected columns onto
 * SoItem fields by name.
 */
package com.calvatro.horse.spark.ds.order

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.SoItem
import org.apache.spark.sql.{Dataset, Encoders}

object SoItemDS extends DataSetLoaderTrait[SoItem]{

  val soItemDFSql =
    "select id,order_code,user_id,mp_id,merchant_id,product_cname,product_item_amount,product_price_sale,product_price_final,company_id,brand_id,brand_name,category_id,category_name from rds.so_item"

  /**
   * The request is never consulted here, so each call reads the whole table with no date or
   * condition filter.
   */
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[SoItem] = {
    val SoItemEncoder = Encoders.product[SoItem]
    val spark = SparkSessionBuilder.build
    spark.sql(soItemDFSql).as(SoItemEncoder)
  }

}
