/*
 * Declares an empty object with no fields or methods.
 */
package com.calvatro.horse.spark.hbase

object UserBaseInfoHBaseStore
{

}
