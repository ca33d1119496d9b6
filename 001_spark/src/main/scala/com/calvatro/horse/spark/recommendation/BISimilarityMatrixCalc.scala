/*
 * Builds per-user item preference scores from a year of behaviour counts and writes three
 * recommendation tables: user preferences, item-to-item similarity and user-to-user similarity.
 * Each public calc method calls userPrefer. userPrefer chains three templated SQL steps through
 * timestamped temp views, then weights, time-decays and sums the counts per user and item, and
 * rescales them with a TF-IDF formula. The public methods turn the resulting (company###guid,
 * items) pairs into rows of JSON arrays stamped with the request's endDate and store them with
 * SQLUtil. itemSimilarity is a separate co-occurrence cosine calculation over in-memory maps.
 */
package com.calvatro.horse.spark.recommendation


import java.util
import java.util.Date

import com.calvatro.horse.common.util.decay.ScoreDecayUtil
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.{MpCase, MpWithValue, UserBehaviorChannelCount, UserCase, UserItemScore}
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.time.FastDateFormat
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}

/**
 * 相似矩阵计算
 */
object BISimilarityMatrixCalc {

  /**
   * Loads behaviour counts for one env over an inclusive dt window. NVL turns a missing guid,
   * brand_id or category_id into a -1 marker, and rows with a null company_id or a non-positive
   * count are dropped. The placeholders are filled by plain text substitution in userPrefer.
   */
  private val user_item_sql =
    """
      |select NVL(guid, '-1') as guid ,company_id,channel_code,mp_id,date_dt,behavior_type,count,NVL(brand_id, -1) as brand_id,NVL(category_id, '-1') as category_id
      |from ads.ads_user_behavior_channel_count
      |where company_id is not null and count > 0 and env='#env#' and dt >= '#start_dt#' and dt <= '#dt#'
    """.stripMargin

  /**
   * Ranks each guid's distinct mp_ids by mp_id descending. An item is kept if it sits at a rank
   * from MIN_MP_NUM to MAX_MP_NUM in at least one user's list; a user with 12 distinct items
   * contributes ranks 10 to 12, and one with fewer than 10 contributes none.
   */
  private val filter_item_sql =
    """
      |select a.guid,a.company_id,a.channel_code,a.mp_id,a.date_dt,a.behavior_type,a.count,a.brand_id,a.category_id
      |from #user_item_sqlTempView# a
      |left join
      |  (select distinct d.mp_id from
      |   (select c.mp_id, row_number() over (partition by c.guid order by c.mp_id desc) as od
      |   from
      |     (select guid,mp_id from #user_item_sqlTempView# group by guid,mp_id) c
      |   ) d where d.od >= #min_mp_num# and d.od <= #max_mp_num#
      |   ) b on a.mp_id = b.mp_id
      |where b.mp_id is not null
      |""".stripMargin

  /**
   * Same pattern per item: each mp_id's distinct guids are ranked by guid descending, and a user
   * survives if ranked within MAX_USER_NUM for at least one item; all that user's rows are then
   * kept.
   */
  private val filter_user_sql =
    """
      | select a.guid,a.company_id,a.channel_code,a.mp_id,a.date_dt,a.behavior_type,a.count,a.brand_id,a.category_id
      | from #filter_item_sqlTempView# a
      | left join
      |   (select distinct d.userid from
      |   (select c.guid as userid, row_number() over (partition by c.mp_id order by c.guid desc) as od
      |   from
      |       (select guid,mp_id from #filter_item_sqlTempView# group by guid,mp_id) c
      |    ) d where d.od <= #max_user_num#
      |    ) b on a.guid = b.userid
      | where b.userid is not null
      |""".stripMargin

  /**
   * FastDateFormat is thread-safe, so this single instance can be used inside the executor
   * closures of userPrefer.
   */
  private val format = FastDateFormat.getInstance("yyyy-MM-dd")
  /**
   * ORIGIN and SCALE drive the Gaussian decay in userPrefer; TIME_SPAN is the look-back in days
   * for the SQL window.
   */
  private val ORIGIN = 1095
  private val SCALE = 365
  private val TIME_SPAN = 365
  /**
   * Held as strings because they are substituted into the SQL templates.
   */
  private val MIN_MP_NUM = "10"
  private val MAX_MP_NUM = "1000"
  private val MAX_USER_NUM = "2000"

  private val gson = GsonUtil.getInstance
  private val userPreferTableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_RECOMMEND_USER_PREFER_RESULT
  private val productSimilarityTableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_RECOMMEND_PRODUCT_SIMILARITY_RESULT
  private val userSimilarityTableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_RECOMMEND_USER_SIMILARITY_RESULT

  def calcUserPreferAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val userMpRdd = userPrefer(dataSetRequest)
    val result = userMpRdd.map(row => {
      var arr = row._1.split("###")

      // A blank company part becomes -1; a non-numeric one throws NumberFormatException.
      var companyIdStr = arr(0)
      var company_id = -1l
      if (StringUtils.isNotBlank(companyIdStr)) {
        company_id = companyIdStr.toLong
      }
      var guid = arr(1)
      var items = row._2.map(value => { MpCase(value.mp_id, value.value.toFloat) }).toArray
      Row(guid, gson.toJson(items), company_id, dataSetRequest.endDate)
    })
    val userItemScheme = StructType(Array(
      StructField("guid", StringType, true),
      StructField("items", StringType, true),
      StructField("company_id", LongType, true),
      StructField("data_dt", StringType, true)
    ))
    val userItemDF = spark.createDataFrame(result, userItemScheme)
    SQLUtil.doInsertNewDirectoryDFAtomicFull(userPreferTableName, userItemDF, dataSetRequest.env, spark)
  }

  /**
   * Turns the preferences into UserItemScore triples, hands them to ItemCF and groups the
   * resulting pairs by first item, so each row holds one mp_id and a JSON list of its similar
   * items with Float scores.
   */
  def calcItemSimilarityAndSave(dataSetRequest: DataSetRequest):Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val userItemRDD = userPrefer(dataSetRequest)
    var companyId: Long = -1
    // mp_id must parse as a Long here. The assignment to companyId runs on executors and does not
    // change the driver's variable.
    val userItemScoreRDD: RDD[UserItemScore] = userItemRDD.flatMap(row => {
      var arr = row._1.split("###")
      if (StringUtils.isNotBlank(arr(0))) {
        companyId = arr(0).toLong
      }
      var guid = arr(1)
      row._2.map(mpValue => UserItemScore(guid, mpValue.mp_id.toLong, mpValue.value))
    })
    // Sets the driver's companyId from the first non-blank company key; this single value is
    // stamped on every output row and stays -1 if no key has one.
    userItemRDD.keys.map(_.split("###")(0)).filter(StringUtils.isNotBlank(_)).take(1).foreach(id => companyId = id.toLong)

    val itemSimilarity = ItemCF.calcItemSimilarity(userItemScoreRDD)
    val rowRDD = itemSimilarity.map(r => (r.itemId1, (r.itemId2, r.score))).groupByKey().map(r => {
      val items = r._2.map(x => MpCase(x._1.toString, x._2.toFloat)).toArray
      Row(r._1.toString, gson.toJson(items), companyId, dataSetRequest.endDate)
    })
    val itemStruct = StructType(Array(
      StructField("mp_id", StringType, true),
      StructField("items", StringType, true),
      StructField("company_id", LongType, true),
      StructField("data_dt", StringType, true)
    ))
    val itemSimilarityDF = spark.createDataFrame(rowRDD, itemStruct)
    SQLUtil.doInsertNewDirectoryDFAtomicFull(productSimilarityTableName, itemSimilarityDF, dataSetRequest.env, spark)
  }

  /**
   * Same flow as calcItemSimilarityAndSave but through UserCF, producing one row per guid with a
   * JSON list of similar users.
   */
  def calcUserSimilarityAndSave(dataSetRequest: DataSetRequest):Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val userItemRDD = userPrefer(dataSetRequest)
    var companyId: Long = -1
    val userItemScoreRDD: RDD[UserItemScore] = userItemRDD.flatMap(row => {
      var arr = row._1.split("###")
      if (StringUtils.isNotBlank(arr(0))) {
        companyId = arr(0).toLong
      }
      var guid = arr(1)
      row._2.map(mpValue => UserItemScore(guid, mpValue.mp_id.toLong, mpValue.value))
    })

    userItemRDD.keys.map(_.split("###")(0)).filter(StringUtils.isNotBlank(_)).take(1).foreach(id => companyId = id.toLong)
    //计算用户相似度
    val userSimilarity = UserCF.calcUserSimilarity(userItemScoreRDD)
    val rowRDD = userSimilarity.map(r => (r.guid1, (r.guid2, r.score))).groupByKey().map(r => {
      val users = r._2.map(x => UserCase(x._1.toString, x._2.toFloat)).toArray
      Row(r._1, gson.toJson(users), companyId, dataSetRequest.endDate)
    })
    val structType = StructType(Array(
      StructField("guid", StringType, true),
      StructField("users", StringType, true),
      StructField("company_id", LongType, true),
      StructField("data_dt", StringType, true)
    ))
    val userSimilarityDF = spark.createDataFrame(rowRDD, structType)
    SQLUtil.doInsertNewDirectoryDFAtomicFull(userSimilarityTableName, userSimilarityDF, dataSetRequest.env, spark)
  }

  private def userPrefer(dataSetRequest: DataSetRequest): RDD[(String, Seq[MpWithValue])] = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    import spark.implicits._
    // In the merge step an unknown behaviour type weighs 0, but in the scoring step it weighs 1.
    val behaviorWeight = Map(
      "viewDetailPage" -> 0.03,
      "favorite" -> 0.15,
      "addCart" -> 0.3,
      "submitOrder" -> 0.75,
      "payOrder" -> 0.9
    )
    val behaviorWeightBr = spark.sparkContext.broadcast(behaviorWeight)
    // The timestamp suffix keeps repeated calls in one session from reusing a view name.
    val user_item_sqlTempView = "user_item_sql" + System.currentTimeMillis()
    val filter_item_sqlTempView = "filter_item_sql" + System.currentTimeMillis()
    // The window runs from TIME_SPAN days before startDate up to startDate itself; both template
    // bounds come from startDate.
    val halfTime = DateUtil.getDaysBefore(new Date(DateUtil.getDateTime(dataSetRequest.startDate).getTime), TIME_SPAN)
    spark.sql(user_item_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dataSetRequest.startDate).replaceAll("#start_dt#", halfTime)).createOrReplaceTempView(user_item_sqlTempView)
    spark.sql(filter_item_sql.replaceAll("#user_item_sqlTempView#", user_item_sqlTempView)
      .replaceAll("#min_mp_num#", MIN_MP_NUM)
      .replaceAll("#max_mp_num#", MAX_MP_NUM)).createOrReplaceTempView(filter_item_sqlTempView)
    var dataset = spark.sql(filter_user_sql.replaceAll("#filter_item_sqlTempView#", filter_item_sqlTempView).replaceAll("#max_user_num#", MAX_USER_NUM))
    val data: Dataset[UserBehaviorChannelCount] = dataset.as[UserBehaviorChannelCount]
    // First merge per user, company, day and item: the record with the heavier behaviour wins
    // outright and equal weights add their counts, so view rows of 3 and 2 become one of 5, while
    // a payOrder row on the same day replaces them. The kept record is mutated in place.
    val userMpData = data.rdd.map(count => {
      val key = count.guid + "_" + count.company_id + "_" + count.date_dt + "_" + count.mp_id
      (key, count)
    }).reduceByKey((a, b) => {
      val weight1 = behaviorWeightBr.value.getOrElse(a.behavior_type, 0D)
      val weight2 = behaviorWeightBr.value.getOrElse(b.behavior_type, 0D)
      if (weight1 > weight2) {
        a
      } else if (weight1 == weight2) {
        val count: Double = a.count + b.count
        a.count = count
        a
      } else {
        b
      }
    }).map(row => {
      val userBehavior = row._2
      val date = userBehavior.date_dt
      val behaviorType = userBehavior.behavior_type
      // Weighted count capped at 100, e.g. 5 views give 0.15.
      val weight = behaviorWeightBr.value.getOrElse(behaviorType, 1D)
      var count = userBehavior.count * weight
      if (count > 100) {
        count = 100
      }
      // gapDay is ORIGIN minus the age in days of date_dt measured against today's date, not the
      // request dates, floored at 0; a row from 10 days ago gives 1085. The decay factor
      // multiplies the weighted count, rounded to four decimals, and NaN becomes 0.
      val startTime = format.parse(date).getTime
      val endTime = format.parse(format.format(new Date())).getTime
      var gapDay = ORIGIN - (endTime - startTime) / (1000 * 3600 * 24)
      if (gapDay < 0) {
        gapDay = 0
      }
      val score = ScoreDecayUtil.getInstance.evaluate("GaussDecay", gapDay, SCALE, ORIGIN, 0D)
      if (!score.isNaN && !count.isNaN)
        userBehavior.count = BigDecimal(score * count).setScale(4, BigDecimal.RoundingMode.HALF_UP).toDouble
      else {
        userBehavior.count = 0D
      }
      // Second merge drops the date and sums the decayed scores of the same item across days.
      val key = userBehavior.guid + "_" + userBehavior.company_id + "_" + userBehavior.mp_id
      (key, userBehavior)
    }).reduceByKey((a, b) => {
      a.count = a.count + b.count
      a
    }).map(row => {
      val v = row._2
      val word = v.mp_id
      val key = v.company_id + "###" + v.guid
      (key, Seq(MpWithValue(v.guid, word, v.count)))
    }).reduceByKey((a, b) => {
      a ++ b
    }).cache()
    // docNum counts users. mpFrequency counts the users holding each item; it is collected to the
    // driver and broadcast, so it must fit in driver memory.
    val docNum = userMpData.count()
    val mpFrequency: Map[String, Double] = userMpData.flatMap(row => {
      val set = row._2
      set.map(w => {
        (w.mp_id, 1D)
      })
    }).reduceByKey(_ + _).collect().toMap
    val mpFrequencyBr = spark.sparkContext.broadcast(mpFrequency)
    // tf is value squared over the user's total, idf is ln((docNum+1)/(df+1)). Scores 2 and 6 give
    // total 8 and tf 4.5 for the 6; with 99 users and 9 holding it, idf = ln(10) ≈ 2.3026, score
    // 10.362. A zero total gives NaN and thus 0; negatives clamp to 0.
    val userMpTf = userMpData.map(row => {
      val k = row._1
      val values = row._2
      var total: Double = 0D
      values.foreach(w => {
        total = total + w.value
      })
      values.foreach(w => {
        val tf = w.value * w.value / total
        val idf = Math.log((docNum + 1.0) / (mpFrequencyBr.value.getOrElse(w.mp_id, 0D) + 1.0))
        if (!tf.isNaN && !idf.isNaN)
          w.value = BigDecimal(tf * idf).setScale(3, BigDecimal.RoundingMode.HALF_UP).toDouble
        else
          w.value = 0D
        if(w.value < 0D) w.value = 0D
      })
      (k, values)
    })
    // The mapped RDD is lazy, so unpersisting here means jobs on the returned RDD recompute its
    // lineage instead of reading the cache.
    userMpData.unpersist()
    SQLUtil.dropTempTable(spark, user_item_sqlTempView, filter_item_sqlTempView)
    userMpTf
  }

  /**
   * trainMap maps a user to item scores, but only the item keys are used. buyMap counts the users
   * holding each item; cooccurMap counts, for each ordered pair of distinct items, the users
   * holding both, so every pair is stored in both directions.
   */
  private def itemSimilarity(trainMap: collection.Map[String, Map[String, Double]]): java.util.HashMap[String, java.util.Map[String, Double]] = {

    val cooccurMap = new java.util.HashMap[String, util.Map[String, Integer]]()
    val buyMap = new java.util.HashMap[String, Integer];
    //同时购买矩阵
    trainMap.foreach(row => {
      row._2.foreach(anotherRow => {
        val mpId = anotherRow._1
        var mpIdBuyCount = buyMap.get(mpId)
        if (mpIdBuyCount == null) {
          mpIdBuyCount = 0;
        }
        buyMap.put(mpId, mpIdBuyCount + 1)
        row._2.foreach(anotherRow2 => {
          val mpId2 = anotherRow2._1
          if (mpId != mpId2) {
            // build cooccurance matrix likes a->b,b->c
            var tempMap = cooccurMap.get(mpId)
            if (tempMap == null) {
              tempMap = new java.util.HashMap[String, Integer]
              cooccurMap.put(mpId, tempMap)
            }
            var itemToItemCount = tempMap.get(mpId2)
            if (itemToItemCount == null) {
              itemToItemCount = 0
            }
            tempMap.put(mpId2, itemToItemCount + 1)
          }
        })
      })
    })
    //获取相似矩阵
    val similarMap = new java.util.HashMap[String, java.util.Map[String, Double]]()
    val cooccurMapIterator = cooccurMap.entrySet.iterator
    while (cooccurMapIterator.hasNext) {
      val mapEntry = cooccurMapIterator.next
      val mpId = mapEntry.getKey
      // relatedItems是该item的共现map,relatedItem是another item
      val relatedItemsMap = mapEntry.getValue
      // Only items that co-occur with another get an entry; an item always seen alone gets none.
      similarMap.putIfAbsent(mpId, new java.util.HashMap[String, Double]())
      val itemToItemScoreMap = similarMap.get(mpId)
      // 遍历每个related item,计算i2i分
      val relatedItemIterator = relatedItemsMap.entrySet.iterator
      while ( {
        relatedItemIterator.hasNext
      }) {
        val relatedItemEntry = relatedItemIterator.next
        val mpId2 = relatedItemEntry.getKey
        val count = relatedItemEntry.getValue
        // Co-occurrences divided by the square root of the two items' user counts: 3 shared users
        // for items held by 4 and 9 users give 3/6 = 0.5. multiplyExact throws ArithmeticException
        // if the Int product overflows.
        val score = count / Math.sqrt(Math.multiplyExact(buyMap.get(mpId).intValue, buyMap.get(mpId2).intValue))
        itemToItemScoreMap.put(mpId2, score)
      }
    }
    similarMap

  }

}
