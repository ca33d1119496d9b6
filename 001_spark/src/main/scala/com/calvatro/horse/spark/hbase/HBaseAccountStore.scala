/*
 * Rolls per-key daily counters forward: each day's increments are added to the previous day's
 * stored totals, and the results are written back to the same HBase table. `write` drives the
 * flow. It calls `readDatas` to fetch yesterday's `<column>_<yyyyNum>_total` cells, then
 * `calcDatas` to union those rows with the incoming increment rows and sum them per row key.
 * Finally it calls `save` to write the resulting `HBaseRecord`s. The columns and their numeric
 * kinds come from the request's column type map, and the day comes from its `getDay`.
 */
package com.calvatro.horse.spark.hbase

import java.util

import com.calvatro.horse.spark.common.{DateUtil, GsonUtil}
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD

import scala.collection.JavaConversions._

object HBaseAccountStore {

  /**
   * Appended after the date to name a running-total qualifier, e.g. `amount_<day>_total`.
   */
  val totalSuffix = "_total"

  /**
   * Appended after the date to name the qualifier holding that day's increment alone.
   */
  val incSuffix = "_inc"

  def write(hbaseAccountWriteRequest:HBaseAccountRequest,incrementRdd:RDD[(String,util.HashMap[String,Array[Byte]])]): Unit ={
    // read hbase
    val readRdd : RDD[(String,util.HashMap[String,Array[Byte]])]= readDatas(hbaseAccountWriteRequest)
    val calcRdd = calcDatas(hbaseAccountWriteRequest, incrementRdd,readRdd)
    // `collect` pulls the whole computed RDD to the driver just to print it, and then `save`
    // evaluates the RDD again.
    println(GsonUtil.gson.toJson(calcRdd.collect()))
    save(hbaseAccountWriteRequest,calcRdd)
  }

  def readDatas(hbaseAccountWriteRequest: HBaseAccountRequest):RDD[(String,util.HashMap[String,Array[Byte]])] = {
    // Yesterday is derived as the request day minus one, formatted with `dayNumberFormat`, so the
    // read targets the previous day's total qualifiers.
    val yesterdayNum = DateUtil.getDateDayString(hbaseAccountWriteRequest.getDay().minus(1L), DateUtil.dayNumberFormat)
    val readRequest = new HBaseReadRequest(hbaseAccountWriteRequest.getEnv,null,hbaseAccountWriteRequest.getTableName)
    val readColumns = new util.ArrayList[String]()
    for (column: String <- hbaseAccountWriteRequest.getColumnTypeMap.keySet()) {
      readColumns.add("id")
      // Requests only the previous day's total qualifier for each configured column, within the
      // request's column family.
      readColumns.add(hbaseAccountWriteRequest.getColumnFamily+":"+column+ "_"+ yesterdayNum + totalSuffix)
    }
    readRequest.setColumns(readColumns)
    readRequest.setSparkSession(hbaseAccountWriteRequest.getSparkSession)
    val readRdd : RDD[(String,util.HashMap[String,Array[Byte]])]= HBaseRDDStore.read(readRequest).map(row=>{
      val key = row.getKey
      // Keeps only the request's column family map; `calcDatas` looks up qualifiers in it by bare
      // name.
      val dataMap = row.getQualifierDatas.get(hbaseAccountWriteRequest.getColumnFamily)
      (key,convertHashMap(dataMap))
    })
    readRdd
  }

  /**
   * Copies into a concrete `java.util.HashMap` so read rows match the element type of the
   * increment RDD for the later `union`.
   */
  def convertHashMap(dataMap:util.Map[String,Array[Byte]]):util.HashMap[String,Array[Byte]] = {
    val dataHashMap = new util.HashMap[String,Array[Byte]]()
    dataHashMap.putAll(dataMap)
    dataHashMap
  }

  def calcDatas(hbaseAccountWriteRequest: HBaseAccountRequest, incrementRdd:RDD[(String,util.HashMap[String,Array[Byte]])], readRdd : RDD[(String,util.HashMap[String,Array[Byte]])]) = {
    val yesterdayNum = DateUtil.getDateDayString(hbaseAccountWriteRequest.getDay().minus(1L), DateUtil.dayNumberFormat)
    val dtNum = DateUtil.getDateDayString(hbaseAccountWriteRequest.getDay(), DateUtil.dayNumberFormat)
    // Both sides are normalised into the same shape. A value missing from a row counts as zero, so
    // an increment row contributes (inc, inc) and a yesterday row contributes (0, old total).
    val calcRdd = incrementRdd.union(readRdd).map(row=>{
      val dataMap = row._2
      val calcMap = new util.HashMap[String,Array[Byte]]()
      for (column: String <- hbaseAccountWriteRequest.getColumnTypeMap.keySet()) {
        val columnType = hbaseAccountWriteRequest.getColumnTypeMap.get(column)
        val readColumnName = column + "_" + yesterdayNum + totalSuffix
        // Any type other than DOUBLE_TYPE or INT_TYPE has no case here and raises a `MatchError`.
        columnType match{
          case HBaseAccountRequest.DOUBLE_TYPE =>{
            val incrementData = if(dataMap.get(column)==null) Bytes.toBytes(0.0d) else dataMap.get(column)
            calcMap.put(column + "_" + dtNum + incSuffix,incrementData)
            val readData = if(dataMap.get(readColumnName)==null) Bytes.toBytes(0.0d) else dataMap.get(readColumnName)
            val totalData = Bytes.toDouble(incrementData) + Bytes.toDouble(readData)
            calcMap.put(column + "_" + dtNum + totalSuffix,Bytes.toBytes(totalData))
            // The bare column name also receives the new total, as a latest-value cell.
            calcMap.put(column,Bytes.toBytes(totalData))
          }
          case HBaseAccountRequest.INT_TYPE =>{
            val incrementData = if(dataMap.get(column)==null) Bytes.toBytes(0) else dataMap.get(column)
            calcMap.put(column + "_" + dtNum + incSuffix,incrementData)
            val readData = if(dataMap.get(readColumnName)==null) Bytes.toBytes(0) else dataMap.get(readColumnName)
            val totalData = Bytes.toInt(incrementData) + Bytes.toInt(readData)
            calcMap.put(column + "_" + dtNum + totalSuffix,Bytes.toBytes(totalData))
            calcMap.put(column,Bytes.toBytes(totalData))
          }
        }
      }
      (row._1,calcMap)
    }).reduceByKey((a,b)=>{
      val calcMap = new util.HashMap[String,Array[Byte]]()
      for (column: String <- hbaseAccountWriteRequest.getColumnTypeMap.keySet()) {
        val columnType = hbaseAccountWriteRequest.getColumnTypeMap.get(column)
        val increamentColumn = column + "_" + dtNum + incSuffix
        val resultColumnName = column + "_" + dtNum + totalSuffix
        columnType match {
          case HBaseAccountRequest.DOUBLE_TYPE =>{
            val incrementData = Bytes.toDouble(a.get(increamentColumn)) + Bytes.toDouble(b.get(increamentColumn))
            val totalData = Bytes.toDouble(a.get(resultColumnName)) + Bytes.toDouble(b.get(resultColumnName))
            calcMap.put(increamentColumn,Bytes.toBytes(incrementData))
            calcMap.put(resultColumnName,Bytes.toBytes(totalData))
            calcMap.put(column,Bytes.toBytes(totalData))
          }
          case HBaseAccountRequest.INT_TYPE =>{
            val incrementData = Bytes.toInt(a.get(increamentColumn)) + Bytes.toInt(b.get(increamentColumn))
            val totalData = Bytes.toInt(a.get(resultColumnName)) + Bytes.toInt(b.get(resultColumnName))
            calcMap.put(increamentColumn,Bytes.toBytes(incrementData))
            calcMap.put(resultColumnName,Bytes.toBytes(totalData))
            calcMap.put(column,Bytes.toBytes(totalData))
          }
        }
      }
      calcMap
    }).map(row=>{
      // Wraps each key's computed cells under the request's column family, the layout
      // `HBaseRecord` expects for writing.
      val recordMap = new util.HashMap[String,util.Map[String,Array[Byte]]]()
      recordMap.put(hbaseAccountWriteRequest.getColumnFamily,row._2)
      new HBaseRecord(row._1,recordMap)
    })
    calcRdd
  }

  def save(hbaseAccountWriteRequest: HBaseAccountRequest, calcRdd:RDD[HBaseRecord]): Unit ={
    // save to hbase
    val hBaseWriteRequest = new HBaseWriteRequest(hbaseAccountWriteRequest.getEnv,null,hbaseAccountWriteRequest.getTableName)
    hBaseWriteRequest.setSparkSession(hbaseAccountWriteRequest.getSparkSession)
    // Writes into the same table that `readDatas` read from, so the new day's totals become the
    // next run's input.
    HBaseRDDStore.write(hBaseWriteRequest,calcRdd)
  }

}
