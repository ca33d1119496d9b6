/*
 * Immutable row shapes for users and membership levels, with separate records for each and two
 * flattened records that merge their fields into one row.
 */
package com.calvatro.horse.spark.model

case class User(id:Long,username:String,mobile:String,telephone:String,email:String,address:String)

case class MemberType( member_type:Int, member_type_name:String)
  
case class MemberShipLevel(merchant_id:Long,level_code :String,level_name:String, menbership_level_type:Int,member_type:Int)

case class UserMemberShipLevel(entity_id:Long,membership_level_code:String)

/**
 * Repeats the User, MemberShipLevel and MemberType fields in one flat row, adding entity_type.
 */
case class UserJoinItem(id:Long,username:String,mobile:String,telephone:String,email:String,address:String,entity_type:Int, merchant_id:Long,level_code:String,level_name:String,
  menbership_level_type:Int,member_type:Int,member_type_name:String)


/**
 * Both ids are BigInt, unlike the Long ids above.
 */
case class BiUser(user_id:BigInt,username:String,mobile:String,telephone:String,email:String
  ,address:String,membership_level_type:Int,membership_level_code:String,membership_entity_type:Int
  ,membership_entity_id:BigInt,level_code:String,level_name:String,member_type:Int,entity_type:Int)
