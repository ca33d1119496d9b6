/*
 * Reads order rows from rds.so_inc as a typed Dataset of SO. The rows are filtered by a condition
 * that the request supplies. Each selected column is bound by name to an SO field through the
 * product encoder.
 */
package com.calvatro.horse.spark.ds.order

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.SO
import org.apache.spark.sql.{Dataset, Encoders}

object SoDS extends DataSetLoaderTrait[SO]{

  val soDFSql =
    "select id,order_code,parent_order_code,user_id,merchant_id,order_amount,product_amount,tax_amount,order_status,order_payment_type,order_payment_status,order_payment_confirm_amount,order_payment_confirm_date,guid,order_type,create_time,company_id from rds.so"

  /**
   * The text ends just after "where", so whatever getSQLCondition returns is joined directly to it
   * and must form a complete predicate.
   */
  val soIncSql =
    "select id,order_code,order_amount from rds.so_inc where  "

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[SO] = {
    val SoEncoder = Encoders.product[SO]
    val spark = SparkSessionBuilder.build
    spark.sql(soIncSql+dataSetRequest.getSQLCondition()).as(SoEncoder)
  }

}
