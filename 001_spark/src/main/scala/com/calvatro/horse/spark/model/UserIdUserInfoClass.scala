/*
 * Converts two row shapes to and from HBase byte arrays for the nerdammer Spark–HBase connector,
 * which uses the implicit FieldWriter and FieldReader instances here when these case classes are
 * saved or read. Each writer emits the row key first and then one value per name in columns, in
 * that order. Each reader decodes the same layout by position, so the case class fields, map and
 * columns must change together.
 */
package com.calvatro.horse.spark.model

import it.nerdammer.spark.hbase.conversion.{FieldReader, FieldWriter}
import org.apache.hadoop.hbase.util.Bytes

object UserIdUserInfoClass {

  case class UserIdGuIdRelation(rowKey:String,user_id:Long, guid:String,guid_relation:String)

  implicit def userIdGuidRelationWriter: FieldWriter[UserIdGuIdRelation] = new FieldWriter[UserIdGuIdRelation] {
    // The sequence has one more element than columns because its first entry is the row key, which
    // has no column name.
    override def map(data: UserIdGuIdRelation): Iterable[Option[Array[Byte]]] = Seq(
      Some(Bytes.toBytes(data.rowKey)),
      Some(Bytes.toBytes(data.user_id)),
      Some(Bytes.toBytes(data.guid)),
      Some(Bytes.toBytes(data.guid_relation))
    )
    override def columns = Seq("user_id","guid","guid_relation")
  }

  implicit def userIdGuidRelationReader: FieldReader[UserIdGuIdRelation] = new FieldReader[UserIdGuIdRelation] {
    // Values are taken by position: index 0 is the row key and index n is columns(n-1). A missing
    // cell arrives as None, and .get then throws NoSuchElementException.
    override def map(data: Iterable[Option[Array[Byte]]]): UserIdGuIdRelation = UserIdGuIdRelation(
      rowKey = Bytes.toString(data.head.get),
      user_id = Bytes.toLong(data.drop(1).head.get),
      guid = Bytes.toString(data.drop(2).head.get),
      guid_relation = Bytes.toString(data.drop(3).head.get)
    )
    override def columns = Seq("user_id","guid","guid_relation")
  }

  case class UserIdUserInfoRelation(rowKey:String,user_id:Long, mobile:String,email:String,user_level:Int,user_type:Int,city:String,age:Long,company_id:Long,province:String,area_name_search:String,sex:Int)

  implicit def userIdUserInfoRelationWriter: FieldWriter[UserIdUserInfoRelation] = new FieldWriter[UserIdUserInfoRelation] {
    // Bytes.toBytes writes Int fields as 4 bytes and Long fields as 8, so each type here must
    // match the decoder used in the reader.
    override def map(data: UserIdUserInfoRelation): Iterable[Option[Array[Byte]]] = Seq(
      Some(Bytes.toBytes(data.rowKey)),
      Some(Bytes.toBytes(data.user_id)),
      Some(Bytes.toBytes(data.mobile)),
      Some(Bytes.toBytes(data.email)),
      Some(Bytes.toBytes(data.user_level)),
      Some(Bytes.toBytes(data.user_type)),
      Some(Bytes.toBytes(data.city)),
      Some(Bytes.toBytes(data.age)),
      Some(Bytes.toBytes(data.company_id)),
      Some(Bytes.toBytes(data.province)),
      Some(Bytes.toBytes(data.area_name_search)),
      Some(Bytes.toBytes(data.sex))
    )
    override def columns = Seq("user_id","mobile","email","user_level","user_type","city","age","company_id","province","area_name_search","sex")
  }

  implicit def userIdUserInfoRelationReader: FieldReader[UserIdUserInfoRelation] = new FieldReader[UserIdUserInfoRelation] {
    // The Bytes.toInt and toLong calls must mirror the writer's types. For example, age is stored
    // as an 8-byte Long, so decoding it with toInt would give the wrong value.
    override def map(data: Iterable[Option[Array[Byte]]]): UserIdUserInfoRelation = UserIdUserInfoRelation(
      rowKey = Bytes.toString(data.head.get),
      user_id = Bytes.toLong(data.drop(1).head.get),
      mobile = Bytes.toString(data.drop(2).head.get),
      email = Bytes.toString(data.drop(3).head.get),
      user_level = Bytes.toInt(data.drop(4).head.get),
      user_type = Bytes.toInt(data.drop(5).head.get),
      city = Bytes.toString(data.drop(6).head.get),
      age = Bytes.toLong(data.drop(7).head.get),
      company_id = Bytes.toLong(data.drop(8).head.get),
      province = Bytes.toString(data.drop(9).head.get),
      area_name_search = Bytes.toString(data.drop(10).head.get),
      sex = Bytes.toInt(data.drop(11).head.get)
    )
    // This list matches the writer's columns, so rows this file writes can be read back unchanged.
    override def columns =  Seq("user_id","mobile","email","user_level","user_type","city","age","company_id","province","area_name_search","sex")
  }
}
