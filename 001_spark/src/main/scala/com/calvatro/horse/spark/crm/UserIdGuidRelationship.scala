/*
 * Builds, for each day in a requested range, a map from each user to the guids they were seen
 * with, and merges it into the relation records stored in HBase. For every day it counts behaviour
 * rows per guid and user with a SQL query and reads back the stored relations. It then unions the
 * two sets, groups them by row key and adds up the guid counts. The guid with the highest total
 * becomes the user's current guid before the records are written back, so each day's output builds
 * on what earlier days stored.
 */
package com.calvatro.horse.spark.crm

import com.google.gson.{JsonObject, JsonParser}
import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, GsonUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.UserIdUserInfoClass
import org.apache.spark.HashPartitioner
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}
import com.calvatro.horse.spark.hbase.UserIdUserInfoHBaseStore._
import com.calvatro.horse.spark.hbase.HBaseReadRequest

/**
 * 根据用户行为,计算用户和guid的关系,存入hbase
 */
object UserIdGuidRelationship extends DataSetCalcTrait[Object] {

  /**
   * The #env# and #dt# placeholders are filled in per day by calcAndSave; the left join keeps
   * behaviour rows whose user has no dim_user match, leaving mobile null.
   */
  val userBehaviorRelationSql =
    """
      |select
      |a.guid, a.user_id, count(*) frequency, a.company_id, b.mobile
      |from dwd.dwd_user_behavior_inc a
      |left join dim.dim_user b on b.env='#env#' and a.company_id=b.company_id and a.user_id=b.id
      |where a.env = '#env#' and a.dt = '#dt#' and length(a.guid) > 0 and length(a.user_id) > 0
      |group by a.company_id,a.guid, a.user_id, b.mobile
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Each step of the range is handled independently: query, read HBase, merge, write, one day
    // after another.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)) foreach {
      day => {

        val dt: String = DateUtil.getDateDayString(day);
        //先计算出该天的Guid和userId的关系
        val userBehaviorRelationCalcSql = userBehaviorRelationSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt);
        val userBehaviorRdd = spark.sql(userBehaviorRelationCalcSql).rdd
        userBehaviorRdd.cache()

        // Turns each SQL row into a relation record whose guid_relation is a one-entry JSON object
        // of guid to count.
        val userBehaviorRelationRdd = userBehaviorRdd.map {
          row => {
            val guid = row.getAs[String](0)
            val userId = row.getAs[Long](1)
            var frequency = 0
            //这里有可能是没有值,因为sql默认不能null,所以值为0,
            if (row(2) != null) {
              frequency = row.getAs[Long](2).toInt
            }
            val companyId = row.getAs[Long](3)
            val mobile = row.getAs[String](4)

            // Example: env "prod", company 7, user 42 and no mobile gives "prod_7_42"; a non-empty
            // mobile replaces the user id, so user ids sharing a mobile in a company share one
            // key.
            var rowKey = dataSetRequest.env + "_" + companyId + "_" + userId;
            if (mobile != null && !mobile.isEmpty) {
              rowKey = dataSetRequest.env + "_" + companyId + "_" + mobile;
            }
            //当前这个guid,用户出现了几次
            var guidRelationMap = new JsonObject();
            guidRelationMap.addProperty(guid, frequency)
            val guidRelation = GsonUtil.gson.toJson(guidRelationMap);
            //组合类,
            UserIdUserInfoClass.UserIdGuIdRelation(rowKey, userId, guid, guidRelation)
          }

        }

        //再读取hbase的guid、userId的关系,合并在一起,然后保存到hbase
        val hbaseReadRequest = new HBaseReadRequest(dataSetRequest.env, null, tableName)
        hbaseReadRequest.setSparkSession(spark)
        // Stored rows with null fields become 0, "" and "", so the merge step sees no nulls from
        // this side.
        val userIdGuidRdd = read_userid_guid_relation(hbaseReadRequest).map {
          //将hbase中的记录,转换为关系记录
          row => {
            var userId = 0L
            if (row.getUser_id != null) {
              userId = row.getUser_id
            }
            var guid = ""
            if (row.getGuid != null) {
              guid = row.getGuid
            }
            var guid_relation = ""
            if (row.getGuid_relation != null) {
              guid_relation = row.getGuid_relation
            }
            UserIdUserInfoClass.UserIdGuIdRelation(row.getId, userId, guid, guid_relation)
          }
        }
        val userIdGuidRddRelationRdd = userBehaviorRelationRdd.union(userIdGuidRdd)
        // The grouped result is hash-partitioned by row key into as many partitions as the union
        // already has.
        val partitions = userIdGuidRddRelationRdd.getNumPartitions;
        //用rowKey分组,合并guidMap, 取最大guid
        val resultUserIdGuidRdd = userIdGuidRddRelationRdd.map {
          line => {
            (line.rowKey, line)
          }
        }.groupByKey(new HashPartitioner(partitions)).map {
          line => {
            //rowKey相同的分为1组
            val list = line._2.toList;
            val head = list.head;

            var userId = 0L
            //合并Guid Map
            val guIdRelationMap = new java.util.HashMap[String, Integer]();
            var maxFrequencyGuid = "";
            var maxFrequency = 0
            list foreach {
              elem => {
                //只要其中有1个userId出来,那就是有值了
                if (elem.user_id != null && elem.user_id != 0L) {
                  userId = elem.user_id
                }
                //解析guidKv值,
                val guidRelationJson = elem.guid_relation;
                // Empty relation strings contribute nothing.
                if (guidRelationJson != null && !guidRelationJson.equals("")) {
                  val guidRelationMapTemp = new JsonParser().parse(guidRelationJson).getAsJsonObject

                  val iter = guidRelationMapTemp.entrySet().iterator()
                  while (iter.hasNext) {
                    val guidEntry = iter.next()
                    val tempGuid = guidEntry.getKey;

                    // frequency becomes the running total for this guid across all records in the
                    // group, e.g. 3 from HBase plus 2 from today gives 5.
                    var frequency = guidEntry.getValue.getAsInt
                    if (guIdRelationMap.containsKey(tempGuid)) {
                      frequency = guIdRelationMap.get(tempGuid) + frequency;
                    }
                    //所有guid出现次数合并
                    guIdRelationMap.put(tempGuid, frequency)
                    // Totals only grow, so the final pick is the guid with the largest total; on a
                    // tie the guid that reached it first stays, and if all counts are 0 the guid
                    // stays "".
                    if (frequency > maxFrequency) {
                      maxFrequencyGuid = tempGuid
                      maxFrequency = frequency
                    }
                  }
                }
              }
            }

            // The merged map, not a single day's count, is what gets stored, so counts accumulate
            // from one day to the next.
            val guidRelation = GsonUtil.gson.toJson(guIdRelationMap);
            //取出现次数最多的那个guid,作为当前的guid
            UserIdUserInfoClass.UserIdGuIdRelation(head.rowKey, userId, maxFrequencyGuid, guidRelation)
          }
        }
        write_userid_guid_relation(resultUserIdGuidRdd)
      }
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * Converts the command-line arguments into a request and runs the daily calculation.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest);
  }

}
