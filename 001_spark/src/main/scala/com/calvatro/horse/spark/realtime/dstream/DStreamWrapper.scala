/*
 * Pairs a DStream with the StreamingContext that owns it, so callers can fetch the stream, then
 * start the context and block.
 */
package com.calvatro.horse.spark.realtime.dstream

import org.apache.spark.streaming.StreamingContext
import org.apache.spark.streaming.dstream.DStream

class DStreamWrapper[T] private[realtime](dStream: DStream[T], ssc: StreamingContext) extends Serializable {

  def getDStream(): DStream[T] = {
    println(s"getDStream ing......")
    dStream
  }

  def start(): Unit = {
    ssc.start()
    ssc.awaitTermination()
  }

}
