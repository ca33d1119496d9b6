/*
 * Reads HBase rows for a request, asking for every analysis column when the caller named none.
 */
package com.calvatro.horse.spark.hbase

import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.spark.rdd.RDD

object CrmTaskNodeAnalysisHBaseStore {
  val defaultColumnFamily = "f"
  val defaultColumnFamilyBytes = "f".getBytes
  val tableName = "crm_task_node_analysis"

  def read_crm_task_report(hBaseReadRequest: HBaseReadRequest): RDD[HBaseRecord] ={
    val columns = hBaseReadRequest.getColumns
    // A null or empty column list is replaced on the caller's own request object.
    if(null == columns || columns.size == 0){
      hBaseReadRequest.setColumns(CrmTaskNodeAnalysisColumn.getAllColumns)
    }
    HBaseRDDStore.read(hBaseReadRequest)
  }
}
