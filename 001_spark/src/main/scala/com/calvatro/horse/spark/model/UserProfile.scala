/*
 * Maps three user-profile row types to and from HBase cells through implicit spark-hbase
 * FieldWriter and FieldReader instances, which Scala selects by row type. Each writer turns a case
 * class into an ordered sequence of byte cells. The first cell is the row key and the rest line up
 * with that writer's columns list. The matching reader reads the same positions back. Writer and
 * reader for one type must share one column order and one byte encoding per field, or round trips
 * break.
 */
package com.calvatro.horse.spark.model

import it.nerdammer.spark.hbase.conversion.{FieldReader, FieldWriter}
import org.apache.hadoop.hbase.util.Bytes

/**
  * 用户画像 Bean Model
  *
  */
object UserProfile {

  /**
   * user_level, user_type and age are boxed Integers. The writer unboxes them with Integer2int,
   * which throws on null, so each must be set before saving.
   */
  case class UserIdentity(
                           rowKey: String,
                           user_id: Long,
                           guid: String,
                           mobile: String,
                           email: String,
                           user_level: Integer,
                           user_type: Integer,
                           city: String,
                           age: Integer,
                           insight_face_id: String,
                           company_id: Long
                         )

  implicit def userIdentityWriter: FieldWriter[UserIdentity] = new FieldWriter[UserIdentity] {
    // Eleven cells for ten column names, because the extra leading cell is rowKey. Longs encode to
    // 8 bytes, ints to 4 and strings to UTF-8. For example, user_level 3 becomes the four bytes 00
    // 00 00 03, which the reader decodes with Bytes.toInt.
    override def map(data: UserIdentity): Iterable[Option[Array[Byte]]] = {
      Seq(
        Some(Bytes.toBytes(data.rowKey)),
        Some(Bytes.toBytes(data.user_id)),
        Some(Bytes.toBytes(data.guid)),
        Some(Bytes.toBytes(data.mobile)),
        Some(Bytes.toBytes(data.email)),
        Some(Bytes.toBytes(Integer2int(data.user_level))),
        Some(Bytes.toBytes(Integer2int(data.user_type))),
        Some(Bytes.toBytes(data.city)),
        Some(Bytes.toBytes(Integer2int(data.age))),
        Some(Bytes.toBytes(data.insight_face_id)),
        Some(Bytes.toBytes(data.company_id))
      )
    }

    // Lists only the ten non-key columns, in the order of cells two to eleven of map. Adding a
    // column means adding its cell at the matching position in both writer and reader.
    override def columns = Seq("user_id", "guid", "mobile", "email", "user_level", "user_type", "city", "age", "insight_face_id", "company_id")
  }

  implicit def userIdentityReader: FieldReader[UserIdentity] = new FieldReader[UserIdentity] {
    // Fields are read by position: drop(n).head takes the n-th cell, so index 0 is the row key and
    // index 10 is company_id. Calling get on a None cell, such as a column absent from the row,
    // throws NoSuchElementException.
    override def map(data: Iterable[Option[Array[Byte]]]): UserIdentity = UserIdentity(
      rowKey = Bytes.toString(data.head.get),
      user_id = Bytes.toLong(data.drop(1).head.get),
      guid = Bytes.toString(data.drop(2).head.get),
      mobile = Bytes.toString(data.drop(3).head.get),
      email = Bytes.toString(data.drop(4).head.get),
      user_level = int2Integer(Bytes.toInt(data.drop(5).head.get)),
      user_type = int2Integer(Bytes.toInt(data.drop(6).head.get)),
      city = Bytes.toString(data.drop(7).head.get),
      age = int2Integer(Bytes.toInt(data.drop(8).head.get)),
      insight_face_id = Bytes.toString(data.drop(9).head.get),
      company_id = Bytes.toLong(data.drop(10).head.get)
    )

    // Must equal the writer's list, so the columns arrive in the order this reader indexes them.
    override def columns = Seq("user_id", "guid", "mobile", "email", "user_level", "user_type", "city", "age", "insight_face_id", "company_id")
  }

  case class UserTrade(
                        id: String,
                        recent_trade_time: String,
                        rec_one_mon_tra_cou: Integer,
                        rec_one_mon_tra_mon: Double,
                        rec_thr_mon_tra_cou: Integer,
                        rec_thr_mon_tra_mon: Double,
                        rec_six_mon_tra_cou: Integer,
                        rec_six_mon_tra_mon: Double,
                        rec_one_year_tra_cou: Integer,
                        rec_one_year_tra_mon: Double,
                        purchase_level: String
                      )

  /**
   * UserTrade's row key is its id field. Counts are unboxed from Integer, so a null count throws,
   * and the Double amounts are stored as 8 bytes each.
   */
  implicit def myDataWriter: FieldWriter[UserTrade] = new FieldWriter[UserTrade] {
    override def map(data: UserTrade): Iterable[Option[Array[Byte]]] = Seq(
      Some(Bytes.toBytes(data.id)),
      Some(Bytes.toBytes(data.recent_trade_time)),
      Some(Bytes.toBytes(Integer2int(data.rec_one_mon_tra_cou))),
      Some(Bytes.toBytes(data.rec_one_mon_tra_mon)),
      Some(Bytes.toBytes(Integer2int(data.rec_thr_mon_tra_cou))),
      Some(Bytes.toBytes(data.rec_thr_mon_tra_mon)),
      Some(Bytes.toBytes(Integer2int(data.rec_six_mon_tra_cou))),
      Some(Bytes.toBytes(data.rec_six_mon_tra_mon)),
      Some(Bytes.toBytes(Integer2int(data.rec_one_year_tra_cou))),
      Some(Bytes.toBytes(data.rec_one_year_tra_mon)),
      Some(Bytes.toBytes(data.purchase_level))
    )

    override def columns = Seq(
      "recent_trade_time", "rec_one_mon_tra_cou", "rec_one_mon_tra_mon", "rec_thr_mon_tra_cou", "rec_thr_mon_tra_mon",
      "rec_six_mon_tra_cou", "rec_six_mon_tra_mon", "rec_one_year_tra_cou", "rec_one_year_tra_mon", "purchase_level"
    )
  }

  implicit def myDataReader: FieldReader[UserTrade] = new FieldReader[UserTrade] {
    override def map(data: Iterable[Option[Array[Byte]]]): UserTrade = UserTrade(
      id = Bytes.toString(data.head.get),
      recent_trade_time = Bytes.toString(data.drop(1).head.get),
      rec_one_mon_tra_cou = int2Integer(Bytes.toInt(data.drop(2).head.get)),
      rec_one_mon_tra_mon = Bytes.toDouble(data.drop(3).head.get),
      rec_thr_mon_tra_cou = int2Integer(Bytes.toInt(data.drop(4).head.get)),
      rec_thr_mon_tra_mon = Bytes.toDouble(data.drop(5).head.get),
      rec_six_mon_tra_cou = int2Integer(Bytes.toInt(data.drop(6).head.get)),
      rec_six_mon_tra_mon = Bytes.toDouble(data.drop(7).head.get),
      rec_one_year_tra_cou = int2Integer(Bytes.toInt(data.drop(8).head.get)),
      rec_one_year_tra_mon = Bytes.toDouble(data.drop(9).head.get),
      purchase_level = Bytes.toString(data.drop(10).head.get)
    )

    override def columns = Seq(
      "recent_trade_time", "rec_one_mon_tra_cou", "rec_one_mon_tra_mon", "rec_thr_mon_tra_cou", "rec_thr_mon_tra_mon",
      "rec_six_mon_tra_cou", "rec_six_mon_tra_mon", "rec_one_year_tra_cou", "rec_one_year_tra_mon", "purchase_level"
    )
  }

  /**
   * All five fields are strings, stored as UTF-8 and read back with Bytes.toString.
   */
  case class UserPrefer(
                         rowKey: String,
                         category_label: String,
                         brand_label: String,
                         categoryId_label: String,
                         brandId_label: String
                       )

  implicit def userPreferDataWriter: FieldWriter[UserPrefer] = new FieldWriter[UserPrefer] {
    // rowKey leads, then the four label cells in columns order.
    override def map(data: UserPrefer): Iterable[Option[Array[Byte]]] =
      Seq(
        Some(Bytes.toBytes(data.rowKey)),
        Some(Bytes.toBytes(data.category_label)),
        Some(Bytes.toBytes(data.brand_label)),
        Some(Bytes.toBytes(data.categoryId_label)),
        Some(Bytes.toBytes(data.brandId_label))
      )

    override def columns = Seq("category_label", "brand_label", "categoryId_label", "brandId_label")
  }

  implicit def userPreferDataReader: FieldReader[UserPrefer] = new FieldReader[UserPrefer] {
    // Index 0 is rowKey and indices 1 to 4 follow columns. A missing label cell makes get throw.
    override def map(data: Iterable[Option[Array[Byte]]]): UserPrefer = UserPrefer(
      rowKey = Bytes.toString(data.head.get),
      category_label = Bytes.toString(data.drop(1).head.get),
      brand_label = Bytes.toString(data.drop(2).head.get),
      categoryId_label = Bytes.toString(data.drop(3).head.get),
      brandId_label = Bytes.toString(data.drop(4).head.get)
    )

    override def columns = Seq("category_label", "brand_label", "categoryId_label", "brandId_label")
  }

}
