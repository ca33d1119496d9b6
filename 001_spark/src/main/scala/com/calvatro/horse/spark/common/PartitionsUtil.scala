/*
 * Sizes an RDD as count/partitionCount+1 partitions, rounded up to a multiple of
 * spark.executor.instances (default 3). A non-positive count gives just the executor count.
 */
package com.calvatro.horse.spark.common

import org.apache.spark.SparkContext

object PartitionsUtil {
  def getPartitionNum(sc: SparkContext,count: Long,partitionCount: Long): Int ={
    val excutorNum=sc.getConf.get("spark.executor.instances","3").toInt
    var rddPartitions=excutorNum
    if(count > 0 ){
      var newRddPartitions= (count / partitionCount+1).toInt
      if(newRddPartitions%excutorNum >0 ){
        // E.g. 4 partitions with 3 executors become 6.
        newRddPartitions=newRddPartitions+excutorNum-(newRddPartitions%excutorNum)
      }
      rddPartitions=newRddPartitions
    }
    return rddPartitions
  }
}
