/*
 * Builds a daily flow-funnel table from user behaviour events. For each day in the requested
 * range, it reads that day's events and groups them by company, channel, terminal source and guid.
 * Each group is ordered by create_time and its event codes are mapped to stage numbers.
 * calcUserEventFlow cuts the stages into flows wherever the stage drops, branchFlow splits flows
 * at tied stages, and calcFlowCount turns every flow into keys for each ordered pick of one to six
 * events. The keys are counted as distinct users (type 1) and as total occurrences (type 2), and
 * both are written together for the day.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable.ArrayBuffer

object BIEventNameFlowCount extends DataSetCalcTrait[Object] {

  /**
   * Only these event codes take part; rows with any other code are dropped before sorting. Code 3
   * is listed here but has no entry in eventNameSortMap, so its stage becomes -1.
   */
  val eventNames = Array(0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 15, 18)
  /**
   * Stage number per event code. Several codes share a stage: 1 and 10 are both stage 2, and 4,
   * 11, 15 and 18 are all stage 4.
   */
  val eventNameSortMap = Map[Int, Int](0 -> 1, 1 -> 2, 10 -> 2, 2 -> 3, 4 -> 4, 15 -> 4, 11 -> 4, 18 -> 4, 6 -> 5, 7 -> 6, 8 -> 6, 9 -> 6)

  val tableName = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_FLOW_FUNNEL_DAILY

  /**
   * The env and dt markers are filled by text replacement in calcAndSave.
   */
  val userEventSQL =
    """
      |select
      |company_id,channel_code,terminal_source,guid,create_time,event_name
      |from
      |dwd.dwd_user_behavior_inc
      |where company_id is not null and env='#env#' and dt='#dt#' and event_name != 13
    """.stripMargin

  /**
   * Cuts a time-ordered list of (event code, stage) pairs into flows wherever the next stage is
   * lower than the current one, then branches each flow. Example: for stages 1,2,3,1,2, the drop
   * from 3 to 1 gives [1,2,3], and the last pair closes the remainder [1,2]. Lists of zero or one
   * event give no flows.
   */
  def calcUserEventFlow(userEventAndSortList: List[(Int, Int)]) = {
    val flows = ArrayBuffer[List[(Int, Int)]]()

    // split the sorted events into flows wherever the sort number drops
    var startIndex = 0;
    var endIndex = 0;
    for (i <- 0 to userEventAndSortList.size - 2) {
      val tuple1 = userEventAndSortList(i)
      val tuple2 = userEventAndSortList(i + 1)
      if (tuple1._2 > tuple2._2) {
        endIndex = i + 1
        val flow = userEventAndSortList.slice(startIndex, endIndex)
        flows += flow
        startIndex = i + 1
      }
      // On the last pair the remainder from startIndex is closed off. A remainder of one event is
      // discarded, while single-event flows cut earlier are kept.
      if (i == userEventAndSortList.size - 2) {
        val flow = userEventAndSortList.slice(startIndex, userEventAndSortList.size)
        if (flow.size != 1) {
          flows += flow
        }
      }
    }

    val resultFlows = ArrayBuffer[List[(Int, Int)]]()
    for (flow <- flows) {
      resultFlows ++= branchFlow(flow)
    }
    resultFlows
  }

  /**
   * Branches one flow at its first run of same-stage neighbours. The part after the run is branched
   * the same way, so a later run of ties branches the continuing flow too.
   */
  def branchFlow(flow: List[(Int, Int)]): ArrayBuffer[List[(Int, Int)]] = {
    val resultFlows = ArrayBuffer[List[(Int, Int)]]()
    var indexArray = ArrayBuffer[Int]()
    // Collects the positions of the first run of same-stage neighbours. preFlow is the part
    // before that run and behFlow the part after it.
    for (i <- 0 to flow.size - 2) {
      val curEvent = flow(i)
      val behEvent = flow(i + 1)
      // The indexArray.last == i check keeps only the first contiguous run; once a pair breaks the
      // run, later ties cannot join. For stages 2,2,2 the pairs add 0,1 and then 1,2, and distinct
      // leaves [0,1,2].
      if (curEvent._2 == behEvent._2 && (indexArray.isEmpty || indexArray.last == i)) {
        indexArray += i
        indexArray += i + 1
      }
    }
    indexArray = indexArray.distinct

    var preFlow = List[(Int, Int)]()
    var behFlow = List[(Int, Int)]()
    // With no tie, the flow is returned unchanged as its only branch.
    if (indexArray.size != 0) {
      preFlow = flow.slice(0, indexArray.min)
      behFlow = flow.slice(indexArray.max + 1, flow.size)

      if (indexArray.size >= 1) {
        for (i <- 0 to indexArray.size - 1) {
          //多叉流程
          val sameSortEventTuple = flow(indexArray(i))
          // Tied stage-4 events other than codes 3, 11 and 18 each continue into every branch of
          // behFlow. Codes 11 and 18 end their branch right after preFlow.
          if (sameSortEventTuple._2 == 4) {
            if (sameSortEventTuple._1 != 3 && sameSortEventTuple._1 != 11 && sameSortEventTuple._1 != 18) {
              val resultFlow = preFlow :+ sameSortEventTuple
              branchFlow(behFlow).foreach(b => resultFlows += (resultFlow ::: b))
            } else {
              val resultFlow = preFlow :+ sameSortEventTuple
              resultFlows += resultFlow
            }
          } else {
            // For other stages, each tied event ends a branch after preFlow, and only the last
            // event of the run also continues into the branched rest. Example: codes 0,1,10,2 with
            // stages 1,2,2,3 give [0,1], [0,10] and [0,10,2].
            val resultFlow = preFlow :+ sameSortEventTuple
            resultFlows += resultFlow
            if (i == indexArray.size - 1) {
              val resultFlow = preFlow :+ flow(indexArray(i))
              // branchFlow of an empty behFlow returns one empty list, so this still adds preFlow
              // plus the tied event.
              branchFlow(behFlow).foreach(b => resultFlows += (resultFlow ::: b))
            }
          }
        }
      }

    } else {
      resultFlows += flow
    }
    resultFlows
  }

  /**
   * For every flow, emits one key per ordered choice of one to six events in flow order. Each key
   * is sourceKey, the separator, then the chosen codes joined by commas. Codes 0,1,2 give 0; 0,1;
   * 0,1,2; 0,2; 1; 1,2; 2. A flow of n events yields the sum of C(n,k) for k from 1 to 6 keys.
   */
  def calcFlowCount(sourceKey: String, flowArrayBuffer: ArrayBuffer[List[(Int, Int)]]) = {
    val keys = ArrayBuffer[String]()
    for (flow <- flowArrayBuffer) {
      if (flow.size >= 1) {
        for (i <- 0 to flow.size - 1) {
          val start = sourceKey + "#placeholder#" + flow(i)._1
          keys += start
          if (flow.size >= 2) {
            for (j <- i + 1 to flow.size - 1) {
              val keyJ = start + "," + flow(j)._1
              keys += keyJ
              if (flow.size >= 3) {
                for (k <- j + 1 to flow.size - 1) {
                  val keyK = keyJ + "," + flow(k)._1
                  keys += keyK
                  if (flow.size >= 4) {
                    for (h <- k + 1 to flow.size - 1) {
                      val keyH = keyK + "," + flow(h)._1
                      keys += keyH
                      if (flow.size >= 5) {
                        for (l <- h + 1 to flow.size - 1) {
                          val keyL = keyH + "," + flow(l)._1
                          keys += keyL
                          if (flow.size >= 6) {
                            for (m <- l + 1 to flow.size - 1) {
                              val keyM = keyL + "," + flow(m)._1
                              keys += keyM
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    keys.filter(f => f != Nil && f != None && f != null)
  }

  /**
   * Cuts the key at its last separator, which keeps company, channel and terminal source and drops
   * guid.
   */
  def genNewKey(key: String) = {
    val newKey = key.substring(0, key.lastIndexOf("#placeholder#"))
    newKey
  }

  /**
   * Expects five parts (company, channel, terminal, guid, event or steps) and rebuilds the key
   * without part 3, the guid. Fewer parts throw ArrayIndexOutOfBoundsException.
   */
  def genDelGuidKey(key: String) = {
    val splits = key.split("#placeholder#")
    splits(0) + "#placeholder#" + splits(1) + "#placeholder#" + splits(2) + "#placeholder#" + splits(4)
  }

  /**
   * Reads a four-part key that no longer holds a guid. Company and terminal source are parsed as
   * numbers, so a non-numeric part throws NumberFormatException.
   */
  def getKeySplitValues(key: String) = {
    val values = key.split("#placeholder#")
    val companyId = values(0).toLong
    val channelCode = values(1)
    val terminalSource = values(2).toInt
    val eventOrFlow = values(3)
    (companyId, channelCode, terminalSource, eventOrFlow)
  }

  /**
   * Guid is removed before the keys are built and nothing is de-duplicated, so a user repeating a
   * path adds to its count each time.
   */
  def calcFlowEventCount(userEventRDD: RDD[(String, Iterable[Row])]) = {
    val userEventCountRDD = userEventRDD.map(r => {
      val key = r._1
      val userEventsSortedList = r._2.toList.filter(row => {
        eventNames.contains(row.getAs[Any]("event_name"))
      }).sortBy(row => row.getAs[String]("create_time"))

      val userEventAndSortList = userEventsSortedList.map(row => {
        val eventName = row.getAs[Int]("event_name")
        // -1 is below every mapped stage, so an unmapped event always starts a new flow unless it
        // comes first.
        val sortNum = eventNameSortMap.getOrElse(eventName, -1)
        (eventName, sortNum)
      })

      val flowArrayBuffer = calcUserEventFlow(userEventAndSortList)

      val newKey = genNewKey(key)
      calcFlowCount(newKey, flowArrayBuffer)
    }).flatMap(f => f).map((_, 1)).reduceByKey(_ + _)
    userEventCountRDD
  }

  /**
   * Keys keep the guid while distinct runs, so each user adds at most one per event or path. After
   * the guid is dropped, reduceByKey gives the number of users per company, channel, terminal
   * source and path.
   */
  def calcFlowUserCount(userEventRDD: RDD[(String, Iterable[Row])]) = {
    val userEventCountRDD = userEventRDD.map(r => {
      val key = r._1
      val userEventsSortedList = r._2.toList.filter(row => {
        eventNames.contains(row.getAs[Any]("event_name"))
      }).sortBy(row => row.getAs[String]("create_time"))

      val userEventAndSortList = userEventsSortedList.map(row => {
        val eventName = row.getAs[Int]("event_name")
        val sortNum = eventNameSortMap.getOrElse(eventName, -1)
        (eventName, sortNum)
      })

      val flowArrayBuffer = calcUserEventFlow(userEventAndSortList)
      calcFlowCount(key, flowArrayBuffer).distinct.map(key => {
        genDelGuidKey(key)
      })
    }).flatMap(f => f).map((_, 1)).reduceByKey(_ + _)
    userEventCountRDD
  }

  /**
    * 计算 存储
    *
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      val userEventDF = spark.sql(userEventSQL.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))

      val userEventRDD = userEventDF.rdd.map(row => {
        val companyId = row.getAs[Long]("company_id")
        val channelCode = row.getAs[String]("channel_code")
        val terminalSource = row.getAs[Int]("terminal_source")
        val guid = row.getAs[String]("guid")
        // Guid must stay the last part; genNewKey and genDelGuidKey rely on this order.
        val key = companyId + "#placeholder#" + channelCode + "#placeholder#" + terminalSource + "#placeholder#" + guid
        (key, row)
      }).groupByKey()

      val flowUserCountRDD = calcFlowUserCount(userEventRDD).map(tuple => {
        val key = tuple._1
        val count: Long = tuple._2
        val (companyId, channelCode, terminalSource, eventOrFlow) = getKeySplitValues(key)
        var startEvent: Long = 0L
        var eventCount: java.lang.Long = 0L
        var eventSteps: String = null
        var stepsCount: java.lang.Long = 0L
        // A comma means a multi-step path: start_event is its first code, event_steps holds the
        // whole path and steps_count the count, with event_count null. A single code fills
        // event_count and leaves steps_count null. The java.lang.Long types let these columns hold
        // null.
        if (eventOrFlow.contains(",")) {
          startEvent = eventOrFlow.split(",")(0).toLong
          eventSteps = eventOrFlow
          stepsCount = count
          eventCount = null
        } else {
          startEvent = eventOrFlow.toLong
          eventCount = count
          stepsCount = null
        }
        Row(companyId, channelCode, terminalSource, startEvent, eventCount, eventSteps, stepsCount, dt, "1")
      })

      // Type 2 rows carry occurrence counts and are built the same way as the type 1 rows.
      val flowCountRDD = calcFlowEventCount(userEventRDD).map(tuple => {
        val key = tuple._1
        val count: Long = tuple._2
        val (companyId, channelCode, terminalSource, eventOrFlow) = getKeySplitValues(key)
        var startEvent: Long = 0L
        var eventCount: java.lang.Long = 0L
        var eventSteps: String = null
        var stepsCount: java.lang.Long = 0L
        if (eventOrFlow.contains(",")) {
          startEvent = eventOrFlow.split(",")(0).toLong
          eventSteps = eventOrFlow
          stepsCount = count
          eventCount = null
        } else {
          startEvent = eventOrFlow.toLong
          eventCount = count
          stepsCount = null
        }
        Row(companyId, channelCode, terminalSource, startEvent, eventCount, eventSteps, stepsCount, dt, "2")
      })

      // Field order must match the Row values built above.
      val resultSchema = StructType(
        List(
          StructField("company_id", LongType, true),
          StructField("channel_code", StringType, true),
          StructField("terminal_source", IntegerType, true),
          StructField("start_event", LongType, true),
          StructField("event_count", LongType, true),
          StructField("event_steps", StringType, true),
          StructField("steps_count", LongType, true),
          StructField("data_dt", StringType, true),
          StructField("type", StringType, true)
        )
      )

      val resultRowRDD = flowUserCountRDD.union(flowCountRDD)

      val resultDF = spark.sqlContext.createDataFrame(resultRowRDD, resultSchema)
      // Writes both row sets for this env and dt in a single call.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Turns the command-line arguments into a request and runs the job for its date range.
   */
  def main(args: Array[String]): Unit = {
    var dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest);
  }
}
