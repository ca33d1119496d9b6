/*
 * Defines two six-field HBase row shapes for merged user records, plus the implicit converters the
 * nerdammer Spark-HBase connector uses to write them to tables and read them back. In each shape
 * the first field is the row key and the other five map by position onto the columns sequence.
 * Each writer's value order, its reader's index order and its columns list must therefore stay
 * aligned. The two shapes carry the same kind of record keyed from opposite sides: one by face id,
 * the other by a company/user key.
 */
package com.calvatro.horse.spark.model

import org.apache.hadoop.hbase.util.Bytes
import it.nerdammer.spark.hbase.conversion._

object InsightUserMergeClass {

  /**
   * Row keyed by insight_face_id; companyId_userId is stored as an ordinary column.
   */
  case class FaceIdUserIdInsightUserMerge(
                                           insight_face_id: String,
                                           companyId_userId: String,
                                           mobile: String,
                                           gender: Double,
                                           age_level: Integer,
                                           companyId_faceId_userId_count: String
                                         )

  /**
   * Emits the row key first, then one value per name in columns, in the same order. Gender is
   * written as an 8-byte double and age_level as a 4-byte int, not as text.
   */
  implicit def FaceIdUserIdInsightUserMergeDataWriter: FieldWriter[FaceIdUserIdInsightUserMerge] = new FieldWriter[FaceIdUserIdInsightUserMerge] {
    override def map(data: FaceIdUserIdInsightUserMerge): Iterable[Option[Array[Byte]]] = Seq(
      Some(Bytes.toBytes(data.insight_face_id)),
      Some(Bytes.toBytes(data.companyId_userId)),
      Some(Bytes.toBytes(data.mobile)),
      Some(Bytes.toBytes(data.gender)),
      Some(Bytes.toBytes(data.age_level)),
      Some(Bytes.toBytes(data.companyId_faceId_userId_count))
    )

    // Lists five names for six values because the connector takes the first value as the row key.
    override def columns = Seq("companyId_userId", "mobile", "gender", "age_level", "companyId_faceId_userId_count")
  }

  implicit def FaceIdUserIdInsightUserMergeDataReader: FieldReader[FaceIdUserIdInsightUserMerge] = new FieldReader[FaceIdUserIdInsightUserMerge] {
    // Decodes by position, so index 0 is the row key. Each `.get` throws if the row lacks that
    // column. Gender and age_level decode only cells written in binary form, as the writer does.
    override def map(data: Iterable[Option[Array[Byte]]]): FaceIdUserIdInsightUserMerge = FaceIdUserIdInsightUserMerge(
      insight_face_id = Bytes.toString(data.head.get),
      companyId_userId = Bytes.toString(data.drop(1).head.get),
      mobile = Bytes.toString(data.drop(2).head.get),
      gender = Bytes.toDouble(data.drop(3).head.get),
      age_level = Bytes.toInt(data.drop(4).head.get),
      companyId_faceId_userId_count = Bytes.toString(data.drop(5).head.get)
    )

    override def columns = Seq("companyId_userId", "mobile", "gender", "age_level", "companyId_faceId_userId_count")
  }

  /**
   * Mirror of the face-id shape: keyed by env_companyId_userId, with insight_face_id as a column.
   */
  case class UserIdFaceIdInsightUserMerge(
                                           env_companyId_userId: String,
                                           insight_face_id: String,
                                           mobile: String,
                                           gender: Double,
                                           age_level: Integer,
                                           companyId_faceId_userId_count: String
                                         )

  /**
   * Same layout rule as the other writer, with env_companyId_userId as the row key.
   */
  implicit def UserIdFaceIdInsightUserMergeDataWriter: FieldWriter[UserIdFaceIdInsightUserMerge] = new FieldWriter[UserIdFaceIdInsightUserMerge] {
    override def map(data: UserIdFaceIdInsightUserMerge): Iterable[Option[Array[Byte]]] = Seq(
      Some(Bytes.toBytes(data.env_companyId_userId)),
      Some(Bytes.toBytes(data.insight_face_id)),
      Some(Bytes.toBytes(data.mobile)),
      Some(Bytes.toBytes(data.gender)),
      Some(Bytes.toBytes(data.age_level)),
      Some(Bytes.toBytes(data.companyId_faceId_userId_count))
    )

    // Excludes env_companyId_userId because that value becomes the row key.
    override def columns = Seq("insight_face_id", "mobile", "gender", "age_level", "companyId_faceId_userId_count")
  }

  implicit def UserIdFaceIdInsightUserMergeDataReader: FieldReader[UserIdFaceIdInsightUserMerge] = new FieldReader[UserIdFaceIdInsightUserMerge] {
    // Reads positions in the same order the writer emits them. Reordering either side silently
    // swaps fields or fails the binary decode of gender and age_level.
    override def map(data: Iterable[Option[Array[Byte]]]): UserIdFaceIdInsightUserMerge = UserIdFaceIdInsightUserMerge(
      env_companyId_userId = Bytes.toString(data.head.get),
      insight_face_id = Bytes.toString(data.drop(1).head.get),
      mobile = Bytes.toString(data.drop(2).head.get),
      gender = Bytes.toDouble(data.drop(3).head.get),
      age_level = Bytes.toInt(data.drop(4).head.get),
      companyId_faceId_userId_count = Bytes.toString(data.drop(5).head.get)
    )

    override def columns = Seq("insight_face_id", "mobile", "gender", "age_level", "companyId_faceId_userId_count")
  }

}
