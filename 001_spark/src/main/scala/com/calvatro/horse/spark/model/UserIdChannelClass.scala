/*
 * Converts UserChannel records to and from HBase cell values for the nerdammer Spark–HBase
 * connector. The writer flattens a record into an ordered sequence of byte arrays with the row key
 * first. The reader rebuilds a record purely by position from that same order. Both sides use the
 * same 23-name column list, so a field's place in map must match its place in columns. Adding or
 * moving a field means changing the writer, the reader, both column lists and the case class
 * together.
 */
package com.calvatro.horse.spark.model

import org.apache.hadoop.hbase.util.Bytes

import it.nerdammer.spark.hbase.conversion._

object UserIdChannelClass {

  /**
   * Every value is wrapped in Some, so a write never leaves a listed cell empty.
   */
  implicit def userChannelWriter: FieldWriter[UserChannel] = new FieldWriter[UserChannel] {

    // Yields 24 values for 23 columns because the row key leads. user_id goes through the Long
    // overload, which gives 8 bytes; every other field is encoded as UTF-8 text.
    override def map(data: UserChannel): HBaseData = Seq(
      Some(Bytes.toBytes(data.rowKey)),
      Some(Bytes.toBytes(data.user_id)),
      Some(Bytes.toBytes(data.channel)),
      Some(Bytes.toBytes(data.user_topic1)),
      Some(Bytes.toBytes(data.user_topic2)),
      Some(Bytes.toBytes(data.user_topic3)),
      Some(Bytes.toBytes(data.user_topic4)),
      Some(Bytes.toBytes(data.user_topic5)),
      Some(Bytes.toBytes(data.user_topic6)),
      Some(Bytes.toBytes(data.user_topic7)),
      Some(Bytes.toBytes(data.user_topic8)),
      Some(Bytes.toBytes(data.user_topic9)),
      Some(Bytes.toBytes(data.user_topic10)),
      Some(Bytes.toBytes(data.user_topic11)),
      Some(Bytes.toBytes(data.user_topic12)),
      Some(Bytes.toBytes(data.user_topic13)),
      Some(Bytes.toBytes(data.user_topic14)),
      Some(Bytes.toBytes(data.user_topic15)),
      Some(Bytes.toBytes(data.user_topic16)),
      Some(Bytes.toBytes(data.user_topic17)),
      Some(Bytes.toBytes(data.user_topic18)),
      Some(Bytes.toBytes(data.user_topic19)),
      Some(Bytes.toBytes(data.user_topic20)),
      Some(Bytes.toBytes(data.medicalDesease))

    )

    // the row key is written first and is not listed among the columns
    override def columns = Seq("user_id", "channel", "user_topic1", "user_topic2", "user_topic3", "user_topic4", "user_topic5",
      "user_topic6", "user_topic7", "user_topic8", "user_topic9", "user_topic10", "user_topic11",
      "user_topic12", "user_topic13", "user_topic14", "user_topic15", "user_topic16", "user_topic17",
      "user_topic18", "user_topic19", "user_topic20", "medical_desease")
  }

  /**
   * Expects cells in exactly the writer's order: the row key, then each column in list order.
   */
  implicit def userIdGuidRelationReader: FieldReader[UserChannel] = new FieldReader[UserChannel] {
    // Each field is picked by position after the row key. For example, drop(3) skips rowKey,
    // user_id and channel to reach user_topic1, and drop(23) reaches medical_desease. Each .get
    // throws NoSuchElementException when a listed cell is absent, so such a row fails to load.
    // Bytes.toLong rejects a user_id cell that is not 8 bytes long.
    override def map(data: HBaseData): UserChannel = UserChannel(
      rowKey = Bytes.toString(data.head.get),
      user_id = Bytes.toLong(data.drop(1).head.get),
      channel = Bytes.toString(data.drop(2).head.get),
      user_topic1 = Bytes.toString(data.drop(3).head.get),
      user_topic2 = Bytes.toString(data.drop(4).head.get),
      user_topic3 = Bytes.toString(data.drop(5).head.get),
      user_topic4 = Bytes.toString(data.drop(6).head.get),
      user_topic5 = Bytes.toString(data.drop(7).head.get),
      user_topic6 = Bytes.toString(data.drop(8).head.get),
      user_topic7 = Bytes.toString(data.drop(9).head.get),
      user_topic8 = Bytes.toString(data.drop(10).head.get),
      user_topic9 = Bytes.toString(data.drop(11).head.get),
      user_topic10 = Bytes.toString(data.drop(12).head.get),
      user_topic11 = Bytes.toString(data.drop(13).head.get),
      user_topic12 = Bytes.toString(data.drop(14).head.get),
      user_topic13 = Bytes.toString(data.drop(15).head.get),
      user_topic14 = Bytes.toString(data.drop(16).head.get),
      user_topic15 = Bytes.toString(data.drop(17).head.get),
      user_topic16 = Bytes.toString(data.drop(18).head.get),
      user_topic17 = Bytes.toString(data.drop(19).head.get),
      user_topic18 = Bytes.toString(data.drop(20).head.get),
      user_topic19 = Bytes.toString(data.drop(21).head.get),
      user_topic20 = Bytes.toString(data.drop(22).head.get),
      medicalDesease = Bytes.toString(data.drop(23).head.get)
    )

    // Must match the writer's list name for name and in order, since the drop offsets above depend
    // on it.
    override def columns = Seq("user_id", "channel", "user_topic1", "user_topic2", "user_topic3", "user_topic4", "user_topic5",
      "user_topic6", "user_topic7", "user_topic8", "user_topic9", "user_topic10", "user_topic11",
      "user_topic12", "user_topic13", "user_topic14", "user_topic15", "user_topic16", "user_topic17",
      "user_topic18", "user_topic19", "user_topic20", "medical_desease")
  }

  /**
   * Field order mirrors the column order after the row key; rowKey holds the HBase row key as a
   * string.
   */
  case class UserChannel(rowKey: String, user_id: Long, channel: String, user_topic1: String, user_topic2: String,
                         user_topic3: String, user_topic4: String, user_topic5: String,
                         user_topic6: String, user_topic7: String, user_topic8: String,
                         user_topic9: String, user_topic10: String, user_topic11: String,
                         user_topic12: String, user_topic13: String, user_topic14: String,
                         user_topic15: String, user_topic16: String, user_topic17: String,
                         user_topic18: String, user_topic19: String, user_topic20: String, medicalDesease: String)

}
