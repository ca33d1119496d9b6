package com.calvatro.horse.spark.ds.merchant

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.Merchant
import org.apache.spark.sql.{Dataset, Encoders}

object MerchantDS extends DataSetLoaderTrait[Merchant]{

  val merchantDFSql = "select id,merchant_code,name from rds.merchant"

  val merchantIncSql = "select id,merchant_code,name from rds.merchant_inc where dt ="

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Merchant] = {
    implicit val merchantEncoder = Encoders.product[Merchant]
    val spark = SparkSessionBuilder.build
    // The condition is appended right after the table name with no space, so it must bring its own
    // leading space and WHERE.
    spark.sql(merchantDFSql + dataSetRequest.getSQLCondition).as[Merchant]
  }

}
