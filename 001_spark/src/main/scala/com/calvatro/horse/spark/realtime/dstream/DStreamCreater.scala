/*
 * Contract for building a DStreamWrapper of T from a config C, with an overload that also takes a
 * processing function for the stream.
 */
package com.calvatro.horse.spark.realtime.dstream

import org.apache.spark.streaming.dstream.DStream

trait DStreamCreater[T, C <: DStreamCreaterConfig] extends Serializable {

  def createDStream(c: C): DStreamWrapper[T]

  def createDStream(c: C, calcFunc: (DStream[T]) => Unit): DStreamWrapper[T]
}
