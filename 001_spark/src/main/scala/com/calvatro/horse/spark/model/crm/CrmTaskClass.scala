/*
 * Case class for one task node row, with its times, dependency ids and JSON values kept as
 * strings.
 */
package com.calvatro.horse.spark.model.crm

case class CrmTaskNode(id:Long, task_id:Long, node_code:String, exec_start_time:String, exec_end_time:String, company_id:Long, depend_node_ids:String, json_values:String)
