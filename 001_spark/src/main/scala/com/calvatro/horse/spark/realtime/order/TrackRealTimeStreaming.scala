/*
 * Turns a Kafka stream of order-tracking JSON into merged TrackUpdate records for the sink topic.
 * transform parses each record with Gson, keeps those with status 0 or 13 or a time interval at or
 * past its timeout threshold, and sums counts per genKey within each batch. main builds the
 * JobContext, clears the checkpoint directory, stores its path and starts the stream.
 */
package com.calvatro.horse.spark.realtime.order

import com.google.gson.JsonObject
import com.calvatro.horse.model.message.TrackUpdate
import com.calvatro.horse.spark.common.{EnvUtil, GsonUtil}
import com.calvatro.horse.spark.model.JobContext
import com.calvatro.horse.spark.realtime.AbstractRealTimeKafkaStreaming
import com.calvatro.horse.store.hdfs.HDFSUtil
import org.apache.spark.streaming.StreamingContext._
import org.apache.spark.streaming.dstream.DStream

/**
  * 订单发货变更实时流
  */
class TrackRealTimeStreaming(jobContext: JobContext) extends AbstractRealTimeKafkaStreaming[TrackUpdate, TrackUpdate](jobContext) {

  val sourceTopic = "order_track_change"
  val sinkTopic = "realtime_track"

  override def genSourceTopic() = this.sourceTopic
  override def genSinkTopic() = this.sinkTopic

  override def transform(stream: DStream[JsonObject]): DStream[TrackUpdate] = {
    println("transforming ....")
    stream.map {
      line =>
        GsonUtil.getInstance().fromJson(line, classOf[TrackUpdate])
    }.filter(line => line.getDoTrack.getDoStatus == 0 ||
      line.getDoTrack.getDoStatus == 13 || line.getDoTrack.getTimeInterval >= line.getDoTrack.getTimeoutThreshold).map(
      line => {
        (line.genKey(), line)
      }
    ).reduceByKey(
      (a, b) => {
        // Merges two updates that share a key by adding b's count into a and reusing a, so counts
        // 2 and 3 give one record with 5; the sink topic is set only on records that go through
        // this merge.
        a.getDoTrack.setNum(a.getDoTrack.getNum + b.getDoTrack.getNum)
        a.setTopic(this.sinkTopic)
        a
      }
    ).map(pair => pair._2)
  }
}

object TrackRealTimeStreaming extends Serializable {
  def main(args: Array[String]): Unit = {
    val jobContext = EnvUtil.convertToJobContext(args)
    if(jobContext == null){
      println("jobContext is null  !!!")
      return
    }
    println(GsonUtil.gson.toJson(jobContext.getProperties))

    val hdfsUtil = new HDFSUtil(jobContext.getProperties.getProperty("fs.defaultFS", "hdfs://172.16.0.201:8020"))
    val checkPointDir = EnvUtil.genCheckPointDir("/realtime_track")
    // Removes the checkpoint directory first, so each launch starts without state from an earlier
    // run.
    hdfsUtil.deletePath(checkPointDir)
    jobContext.getProperties.put("check.point.dir", checkPointDir)
    new TrackRealTimeStreaming(jobContext).startRecoverable()
  }
}
