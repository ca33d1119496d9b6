/*
 * Defines the contract for loading a typed Spark Dataset from a DataSetRequest.
 */
package com.calvatro.horse.spark.ds

import org.apache.spark.sql.Dataset

trait  DataSetLoaderTrait[T] extends Serializable {

  def loadDS(dataSetRequest: DataSetRequest): Dataset[T]
}
