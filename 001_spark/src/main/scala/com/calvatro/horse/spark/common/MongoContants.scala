/*
 * Names the Mongo database and collection for task node records.
 */
package com.calvatro.horse.spark.common

object MongoContants {
  val CrmMongoDb="crm";
  val TaskNodeRecordCollection="mkt_task_node_record";
}
