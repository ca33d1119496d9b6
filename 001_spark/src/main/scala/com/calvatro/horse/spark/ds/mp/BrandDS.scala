package com.calvatro.horse.spark.ds.mp

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.Brand
import org.apache.spark.sql.{Dataset, Encoders}

object BrandDS extends DataSetLoaderTrait[Brand]{

  val brandDFSql = "select id,name from rds.brand"

  val brandIncSql = "select id,name from rds.brand_inc where "

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Brand] = {
    implicit val brandEncoder = Encoders.product[Brand]
    val spark = SparkSessionBuilder.build
    // The condition is joined to the query with a where clause. Renaming a selected column breaks
    // the .as[Brand] cast when the query is analysed.
    spark.sql(brandDFSql + " where " + dataSetRequest.getSQLCondition).as[Brand]
  }

}
