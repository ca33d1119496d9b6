package com.calvatro.horse.spark.ds.merchant

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.Shop
import org.apache.spark.sql.{Dataset, Encoders}

object ShopDS extends DataSetLoaderTrait[Shop]{

  val shopDFSql = "select id,merchant_id,name from rds.shop"

  val shopIncSql = "select id,merchant_code,name from rds.merchant_inc where dt ="

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Shop] = {
    implicit val shopEncoder = Encoders.product[Shop]
    val spark = SparkSessionBuilder.build
    // .as[Shop] matches columns to fields by name, so the condition must not change the column
    // names. It is joined to the query with a where clause.
    spark.sql(shopDFSql + " where " + dataSetRequest.getSQLCondition).as[Shop]
  }

}
