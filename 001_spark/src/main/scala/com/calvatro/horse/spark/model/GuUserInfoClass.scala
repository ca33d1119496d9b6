/*
 * Defines two row types kept in HBase and the implicit converters that the nerdammer spark-hbase
 * connector uses to turn them into cell byte arrays and back. Each writer emits the row key first,
 * then one HBase Bytes encoding per column in the order of its columns list. Each reader takes a
 * row key followed by cell values in that same order and decodes them by position. The writer's
 * map order, the columns list and the reader's drop indices must therefore stay aligned, and each
 * value must be decoded as the same type it was encoded as.
 */
package com.calvatro.horse.spark.model

import it.nerdammer.spark.hbase.conversion.{FieldReader, FieldWriter}
import org.apache.hadoop.hbase.util.Bytes

object GuUserInfoClass {
  /**
   * Row keyed by rowKey with four columns: user_id and company_id are stored as 8-byte longs, guid
   * and user_id_relation as UTF-8 strings.
   */
  case class GuIdUserIdRelation(rowKey: String, guid: String, user_id: Long, user_id_relation: String,company_id:Long)

  /**
   * Row keyed by rowKey with 35 column values. Integer and Int fields are stored as 4 bytes, Long
   * and Double fields as 8 bytes, and String fields as UTF-8.
   */
  case class GuIdUserInfoRelation(rowKey:String, user_id: Long,
                                  mobile:String,
                                  email: String,
                                  user_level: Integer,
                                  user_type: Integer,
                                  city: String,
                                  age:Integer,
                                  insight_face_id: String,
                                  company_id:Long,
                                  recent_trade_time: String,
                                  recent_trade_mon: Double,
                                  recent_trade_mp_num: Integer,
                                  rec_one_mon_tra_cou: Integer,
                                  rec_one_mon_tra_mon: Double,
                                  rec_one_mon_tra_mp_num: Integer,
                                  rec_thr_mon_tra_cou: Integer,
                                  rec_thr_mon_tra_mon: Double,
                                  rec_thr_mon_tra_mp_num: Integer,
                                  rec_six_mon_tra_cou: Integer,
                                  rec_six_mon_tra_mon: Double,
                                  rec_six_mon_tra_mp_num: Integer,
                                  rec_one_year_tra_cou: Integer,
                                  rec_one_year_tra_mon: Double,
                                  rec_one_year_tra_mp_num: Integer,
                                  purchase_level:String,
                                  is_active: Integer,
                                  is_silence: Integer,
                                  total_tra_cou :Integer,
                                  total_tra_mon: Double,
                                  total_tra_mp_num: Integer,
                                  area_name_search : String,
                                  sex: Int,
                                  maxGuid: String,
                                  prefer_week: Integer,
                                  prefer_period: Integer)

  /**
   * Being an implicit def, this converter is found by the connector's save call for an RDD of
   * GuIdUserIdRelation once this object's members are in scope.
   */
  implicit def userIdGuidRelationWriter: FieldWriter[GuIdUserIdRelation] = new FieldWriter[GuIdUserIdRelation] {
    // The row key comes first and is followed by the four columns. For example, user_id becomes
    // the 8-byte big-endian long that the reader later decodes with toLong at position 2.
    override def map(data: GuIdUserIdRelation): Iterable[Option[Array[Byte]]] = Seq(
      Some(Bytes.toBytes(data.rowKey)),
      Some(Bytes.toBytes(data.guid)),
      Some(Bytes.toBytes(data.user_id)),
      Some(Bytes.toBytes(data.user_id_relation)),
      Some(Bytes.toBytes(data.company_id))
    )

    // rowKey is left out because the connector treats the first element of map as the row key.
    // Only these names become qualifiers, in this order.
    override def columns = Seq("guid", "user_id", "user_id_relation", "company_id")
  }
  implicit def userIdGuidRelationReader: FieldReader[GuIdUserIdRelation] = new FieldReader[GuIdUserIdRelation] {
    // Position 0 is the row key and positions 1 to 4 follow the columns order. A missing cell
    // arrives as None, and .get on it throws, so every column must be present.
    override def map(data: Iterable[Option[Array[Byte]]]): GuIdUserIdRelation = GuIdUserIdRelation(
      Bytes.toString(data.head.get),
      Bytes.toString(data.drop(1).head.get),
      Bytes.toLong(data.drop(2).head.get),
      Bytes.toString(data.drop(3).head.get),
      Bytes.toLong(data.drop(4).head.get)
    )
    // Must list the same names in the same order as the writer, so that a row that was written
    // reads back field for field.
    override def columns = Seq("guid", "user_id", "user_id_relation", "company_id")
  }

  implicit def guidUserInfoRelationWriter: FieldWriter[GuIdUserInfoRelation] = new FieldWriter[GuIdUserInfoRelation] {
    // Boxed Integer fields are unboxed to Int by Scala's implicit conversion before encoding, so
    // each one takes 4 bytes. Reading such a field with toLong instead of toInt would fail on the
    // length.
    override def map(data: GuIdUserInfoRelation): Iterable[Option[Array[Byte]]] = Seq(
      Some(Bytes.toBytes(data.rowKey)),
      Some(Bytes.toBytes(data.user_id)),
      Some(Bytes.toBytes(data.mobile)),
      Some(Bytes.toBytes(data.email)),
      Some(Bytes.toBytes(data.user_level)),
      Some(Bytes.toBytes(data.user_type)),
      Some(Bytes.toBytes(data.city)),
      Some(Bytes.toBytes(data.age)),
      Some(Bytes.toBytes(data.insight_face_id)),
      Some(Bytes.toBytes(data.company_id)),
      Some(Bytes.toBytes(data.recent_trade_time)),
      Some(Bytes.toBytes(data.recent_trade_mon)),
      Some(Bytes.toBytes(data.recent_trade_mp_num)),
      Some(Bytes.toBytes(data.rec_one_mon_tra_cou)),
      Some(Bytes.toBytes(data.rec_one_mon_tra_mon)),
      Some(Bytes.toBytes(data.rec_one_mon_tra_mp_num)),
      Some(Bytes.toBytes(data.rec_thr_mon_tra_cou)),
      Some(Bytes.toBytes(data.rec_thr_mon_tra_mon)),
      Some(Bytes.toBytes(data.rec_thr_mon_tra_mp_num)),
      Some(Bytes.toBytes(data.rec_six_mon_tra_cou)),
      Some(Bytes.toBytes(data.rec_six_mon_tra_mon)),
      Some(Bytes.toBytes(data.rec_six_mon_tra_mp_num)),
      Some(Bytes.toBytes(data.rec_one_year_tra_cou)),
      Some(Bytes.toBytes(data.rec_one_year_tra_mon)),
      Some(Bytes.toBytes(data.rec_one_year_tra_mp_num)),
      Some(Bytes.toBytes(data.purchase_level)),
      Some(Bytes.toBytes(data.is_active)),
      Some(Bytes.toBytes(data.is_silence)),
      Some(Bytes.toBytes(data.total_tra_cou)),
      Some(Bytes.toBytes(data.total_tra_mon)),
      Some(Bytes.toBytes(data.total_tra_mp_num)),
      Some(Bytes.toBytes(data.area_name_search)),
      Some(Bytes.toBytes(data.sex)),
      Some(Bytes.toBytes(data.maxGuid)),
      Some(Bytes.toBytes(data.prefer_week)),
      Some(Bytes.toBytes(data.prefer_period))
    )

    // Holds 35 names, one for each field after rowKey. A new field needs an entry at the same
    // position here, in the writer's map, in the reader's list and in the reader's map.
    override def columns = Seq("user_id", "mobile", "email", "user_level", "user_type", "city",
      "age", "insight_face_id", "company_id", "recent_trade_time", "recent_trade_mon", "recent_trade_mp_num",
      "rec_one_mon_tra_cou", "rec_one_mon_tra_mon", "rec_one_mon_tra_mp_num",
      "rec_thr_mon_tra_cou", "rec_thr_mon_tra_mon", "rec_thr_mon_tra_mp_num",
      "rec_six_mon_tra_cou", "rec_six_mon_tra_mon", "rec_six_mon_tra_mp_num",
      "rec_one_year_tra_cou", "rec_one_year_tra_mon", "rec_one_year_tra_mp_num",
      "purchase_level", "is_active", "is_silence", "total_tra_cou", "total_tra_mon", "total_tra_mp_num",
      "area_name_search", "sex", "maxGuid","prefer_week","prefer_period")
  }
  /**
   * Decodes rows fetched through the connector back into GuIdUserInfoRelation. The decoder chosen
   * for each position mirrors the type the writer encoded at that position.
   */
  implicit def guidUserInfoRelationReader: FieldReader[GuIdUserInfoRelation] = new FieldReader[GuIdUserInfoRelation] {
    // The drop index equals the column's position in columns plus one, because the row key takes
    // index 0. For example, company_id is the ninth column (index 8), so it is read at drop(9)
    // with toLong.
    override def map(data: Iterable[Option[Array[Byte]]]): GuIdUserInfoRelation = GuIdUserInfoRelation(
      Bytes.toString(data.head.get),
      Bytes.toLong(data.drop(1).head.get),
      Bytes.toString(data.drop(2).head.get),
      Bytes.toString(data.drop(3).head.get),
      Bytes.toInt(data.drop(4).head.get),
      Bytes.toInt(data.drop(5).head.get),
      Bytes.toString(data.drop(6).head.get),
      Bytes.toInt(data.drop(7).head.get),
      Bytes.toString(data.drop(8).head.get),
      Bytes.toLong(data.drop(9).head.get),
      Bytes.toString(data.drop(10).head.get),

      Bytes.toDouble(data.drop(11).head.get),
      Bytes.toInt(data.drop(12).head.get),
      Bytes.toInt(data.drop(13).head.get),
      Bytes.toDouble(data.drop(14).head.get),
      Bytes.toInt(data.drop(15).head.get),
      Bytes.toInt(data.drop(16).head.get),
      Bytes.toDouble(data.drop(17).head.get),
      Bytes.toInt(data.drop(18).head.get),
      Bytes.toInt(data.drop(19).head.get),
      Bytes.toDouble(data.drop(20).head.get),
      Bytes.toInt(data.drop(21).head.get),
      Bytes.toInt(data.drop(22).head.get),
      Bytes.toDouble(data.drop(23).head.get),
      Bytes.toInt(data.drop(24).head.get),

      Bytes.toString(data.drop(25).head.get),
      Bytes.toInt(data.drop(26).head.get),
      Bytes.toInt(data.drop(27).head.get),
      Bytes.toInt(data.drop(28).head.get),
      Bytes.toDouble(data.drop(29).head.get),
      Bytes.toInt(data.drop(30).head.get),
      Bytes.toString(data.drop(31).head.get),
      Bytes.toInt(data.drop(32).head.get),
      Bytes.toString(data.drop(33).head.get),
      Bytes.toInt(data.drop(34).head.get),
      Bytes.toInt(data.drop(35).head.get)
    )
    override def columns = Seq("user_id", "mobile", "email", "user_level", "user_type", "city",
      "age", "insight_face_id", "company_id", "recent_trade_time", "recent_trade_mon", "recent_trade_mp_num",
      "rec_one_mon_tra_cou", "rec_one_mon_tra_mon", "rec_one_mon_tra_mp_num",
      "rec_thr_mon_tra_cou", "rec_thr_mon_tra_mon", "rec_thr_mon_tra_mp_num",
      "rec_six_mon_tra_cou", "rec_six_mon_tra_mon", "rec_six_mon_tra_mp_num",
      "rec_one_year_tra_cou", "rec_one_year_tra_mon", "rec_one_year_tra_mp_num",
      "purchase_level", "is_active", "is_silence", "total_tra_cou", "total_tra_mon", "total_tra_mp_num",
      "area_name_search", "sex", "maxGuid","prefer_week","prefer_period")
  }

}
