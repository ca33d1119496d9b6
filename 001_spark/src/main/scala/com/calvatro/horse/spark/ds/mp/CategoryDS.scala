package com.calvatro.horse.spark.ds.mp

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}
import com.calvatro.horse.spark.model.Category
import org.apache.spark.sql.{Dataset, Encoders}

object CategoryDS extends DataSetLoaderTrait[Category]{

  val categoryDFSql = "select id,name,full_id_path,full_name_path from rds.category"

  val categoryIncSql = "select id,name,full_id_path,full_name_path from rds.category_inc where "

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Category] = {
    implicit val categoryEncoder = Encoders.product[Category]
    val spark = SparkSessionBuilder.build
    // .as[Category] matches by name, so these four column names must stay equal to the Category
    // field names. The condition is joined to the query with a where clause.
    spark.sql(categoryDFSql + " where " + dataSetRequest.getSQLCondition).as[Category]
  }

}
