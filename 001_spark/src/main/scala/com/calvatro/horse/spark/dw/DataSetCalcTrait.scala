/*
 * Adds a calcAndSave step, driven by a DataSetRequest, to the DataSetLoaderTrait contract for type
 * T.
 */
package com.calvatro.horse.spark.dw

import com.calvatro.horse.spark.ds.{DataSetLoaderTrait, DataSetRequest}

trait DataSetCalcTrait[T] extends DataSetLoaderTrait[T]{
  def calcAndSave(dataSetRequest: DataSetRequest)
}
