/*
 * Loads Merchant rows from rds.merchant with Spark SQL, filters them by the request's condition
 * and casts them to a typed Dataset.
 */
package com.calvatro.horse.spark.ds.merchant

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.Merchant
import org.apache.spark.sql.{Dataset, Encoders}

object MerchantDS extends DataSetLoaderTrait[Merchant]{

  /**
   * The selected columns id, merchant_code and name are matched to Merchant fields by name in
   * .as[Merchant].
   */
  val merchantDFSql = "select id,merchant_code,name from rds.merchant"

  val merchantIncSql = "select id,merchant_code,name from rds.merchant_inc where dt ="

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Merchant] = {
    implicit val merchantEncoder = Encoders.product[Merchant]
    val spark = SparkSessionBuilder.build
    // The condition is joined to the query with a where clause.
    spark.sql(merchantDFSql + " where " + dataSetRequest.getSQLCondition).as[Merchant]
  }

}
