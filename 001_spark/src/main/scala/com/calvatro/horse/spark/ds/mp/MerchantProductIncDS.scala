/*
 * Loads MerchantProduct rows from the incremental table ds.merchant_product_inc through Spark SQL
 * and casts them to a typed Dataset.
 */
package com.calvatro.horse.spark.ds.mp

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.MerchantProduct
import org.apache.spark.sql.{Dataset, Encoders}

object MerchantProductIncDS extends DataSetLoaderTrait[MerchantProduct]{

  /**
   * Ends in where and a space, so loadDS appends the condition with no separator between them.
   */
  val merchantProductIncSql = "select id,code,name from ds.merchant_product_inc where "

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[MerchantProduct] = {
    implicit val merchantProductEncoder = Encoders.product[MerchantProduct]
    val spark = SparkSessionBuilder.build
    spark.sql(merchantProductIncSql + dataSetRequest.getSQLCondition).as[MerchantProduct]
  }

}
