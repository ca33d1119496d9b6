/*
 * Loads Product rows with Spark SQL into a typed Dataset; loadDS runs the rds.product_inc query
 * and appends the request's condition straight after its trailing where.
 */
package com.calvatro.horse.spark.ds.mp

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.Product
import org.apache.spark.sql.{Dataset, Encoders}

object ProductDS extends DataSetLoaderTrait[Product]{

  val productDFSql = "select id,category_tree_node_id as category_id" +
    ",brand_id,code,name from rds.product"

  /**
   * Aliasing category_tree_node_id as category_id sets the name that .as[Product] matches by.
   */
  val productIncSql = "select id,category_tree_node_id as category_id" +
    ",brand_id,code,name from  rds.product_inc where "

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {
    implicit val productEncoder = Encoders.product[Product]
    val spark = SparkSessionBuilder.build
    spark.sql(productIncSql + dataSetRequest.getSQLCondition).as[Product]
  }

}
