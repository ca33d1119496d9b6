/*
 * Reads and writes per-user CRM node records in the crm_task_node_user HBase table, using row keys
 * of node, run and optional sequence ID joined by underscores. Both methods take the sequence ID
 * from the passed CRMNode, not from each record, to choose the key shape.
 */
package com.calvatro.horse.spark.hbase

import com.calvatro.horse.spark.model.crm.{CRMNode, CRMNodeUser}
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.commons.lang3.StringUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession

object CRMNodeUserHBaseStore {

  val defaultColumnFamily = "f"
  val defaultColumnFamilyBytes = "f".getBytes
  val tableName = "crm_task_node_user"

  def readNodeUser(spark:SparkSession, crmNode: CRMNode): RDD[CRMNodeUser] = {
    var hBaseReadRequest = new HBaseReadRequest(crmNode.getEnv,crmNode.getCompanyId,tableName)
    hBaseReadRequest.setSparkSession(spark)
    // The scan runs from this prefix up to the prefix with a second underscore appended, so only
    // keys whose remaining text starts with a character that sorts below the underscore fall in
    // range.
    var startKey = crmNode.getNodeId + "_" + crmNode.getRunId + "_"
    var endKey = crmNode.getNodeId + "_" + crmNode.getRunId + "__";
    if(StringUtils.isNotBlank(crmNode.getSeqId)){
      startKey = crmNode.getNodeId + "_" + crmNode.getRunId + "_" + crmNode.getSeqId+"_"
      endKey = crmNode.getNodeId + "_" + crmNode.getRunId + "_" + crmNode.getSeqId+"__";
    }
    hBaseReadRequest.setStartRow(startKey);
    hBaseReadRequest.setStopRow(endKey);
    HBaseRDDStore.readJavaBeanRDD(hBaseReadRequest, classOf[CRMNodeUser])
  }

  def writeNodeUser(spark:SparkSession, crmNode:CRMNode, nodeUserRdd: RDD[CRMNodeUser]): Unit = {
    val hbaseWriteRequest = new HBaseWriteRequest(crmNode.getEnv,crmNode.getCompanyId,tableName)
    hbaseWriteRequest.setSparkSession(spark)
    val rdd = nodeUserRdd.map(crmNodeUser => {
      // Example: env dev, company 5, node 7, run 2 and user 9 give dev_5_7_2_9; with sequence ID 3
      // on the node the key becomes dev_5_7_2_3_9.
      var key = crmNodeUser.getEnv + "_" + crmNodeUser.getCompanyId + "_" + crmNodeUser.getNodeId + "_" + crmNodeUser.getRunId + "_" +crmNodeUser.getUserId
      if(StringUtils.isNotBlank(crmNode.getSeqId)){
        key = crmNodeUser.getEnv + "_" + crmNodeUser.getCompanyId + "_" + crmNodeUser.getNodeId + "_" + crmNodeUser.getRunId + "_"+ crmNode.getSeqId+"_" +crmNodeUser.getUserId
      }
      new HBaseRecord(key,crmNodeUser)
    })
    HBaseRDDStore.write(hbaseWriteRequest , rdd)
  }

}
