package com.calvatro.horse.spark.ds.mp

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.MerchantProduct
import org.apache.spark.sql.{Dataset, Encoders}

object MerchantProductDS extends DataSetLoaderTrait[MerchantProduct]{

  val merchantProductDFSql = "select id,product_id,code,name from ds.merchant_product"

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[MerchantProduct] = {
    implicit val merchantProductEncoder = Encoders.product[MerchantProduct]
    val spark = SparkSessionBuilder.build
    // The implicit product encoder is what .as needs. The condition is joined to the query with a
    // where clause.
    spark.sql(merchantProductDFSql + " where " + dataSetRequest.getSQLCondition).as[MerchantProduct]
  }

}
