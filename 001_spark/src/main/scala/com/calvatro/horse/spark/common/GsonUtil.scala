/*
 * Holds shared JSON tools: a default Gson, a JsonParser, and a Gson that also writes null fields.
 * main prints a default DataSetRequest as JSON.
 */
package com.calvatro.horse.spark.common

import com.google.gson.{Gson, GsonBuilder, JsonParser}
import com.calvatro.horse.spark.ds.DataSetRequest

object GsonUtil extends Serializable {
  val gson = new Gson

  val jsonParser = new JsonParser

  def getInstance() = gson

  def getParser = jsonParser

  val nullSerGson = new GsonBuilder().serializeNulls.create

  def getNullSerGson = nullSerGson

  def main(args: Array[String]): Unit = {
    var data = new DataSetRequest
    println(getInstance.toJson(data))
  }
}
