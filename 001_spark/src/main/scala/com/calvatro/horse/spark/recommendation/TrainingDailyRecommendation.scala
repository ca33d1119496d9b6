/*
 * Builds per-user recommendation scores for one company from behaviour counts and product
 * attributes, then writes them to one training table. userMp and userBrand read behaviour rows
 * inside a lookback window and cap items and users in SQL. They keep the strongest behaviour per
 * user, day and item or tag, weight it, apply Gaussian time decay and sum per user. Each user's
 * scores then become TF-IDF-like weights. itemBase, UserBase and itemContent spread those weights
 * to related items through co-occurrence similarity (itemSimilarity) or attribute correlation. The
 * calc*AndSave methods write each result under a task_arithmetic_company partition value.
 */
package com.calvatro.horse.spark.recommendation

import java.util.Date

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import com.calvatro.horse.common.util.decay.ScoreDecayUtil
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model._
import org.apache.commons.lang3.time.FastDateFormat
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.feature.StringIndexer
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.sql.types._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.storage.StorageLevel

object TrainingDailyRecommendation {

  /**
   * Placeholders (#env#, #channel_code#, #start_dt#, #dt#, #company_id#) are filled by plain
   * replaceAll, so #channel_code# must already be a SQL list such as 'a','b'. Null guid and
   * category become '-1', null brand becomes -1, and only rows with a positive count are read.
   */
  val user_item_channel_sql =
    """
      |select NVL(guid, '-1') as guid ,company_id,channel_code,mp_id,date_dt,behavior_type,count,NVL(brand_id, -1) as brand_id,NVL(category_id, '-1') as category_id
      |from ads.ads_user_behavior_channel_count
      |where company_id is not null and count > 0 and env='#env#' and channel_code in (#channel_code#) and dt >= '#start_dt#' and dt <= '#dt#' and company_id = #company_id#
    """.stripMargin

  /**
   * Same query without the channel filter; userMp and userBrand use it when the channel is "-1".
   */
  val user_item_sql =
    """
      |select NVL(guid, '-1') as guid ,company_id,channel_code,mp_id,date_dt,behavior_type,count,NVL(brand_id, -1) as brand_id,NVL(category_id, '-1') as category_id
      |from ads.ads_user_behavior_channel_count
      |where company_id is not null and count > 0 and env='#env#'  and dt >= '#start_dt#' and dt <= '#dt#' and company_id = #company_id#
    """.stripMargin

  /**
   * Numbers each user's distinct items by mp_id descending and keeps an item if it ranks between
   * #min_mp_num# and #max_mp_num# for at least one user. A user with fewer distinct items than the
   * minimum contributes no items. With the default minimum of 10, a user with 12 items contributes
   * ranks 10 to 12.
   */
  val filter_item_sql =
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
   * Numbers each item's distinct users by guid descending and keeps a user if they rank within
   * #max_user_num# for at least one of their items. All of a kept user's rows pass, including rows
   * for items where they rank lower.
   */
  val filter_user_sql =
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
   * Product attributes in the date range for one env. This query has no company filter.
   */
  val product_content_sql =
    """
      |select mp_id, price,is_promotion,is_regular_product,color,size,price_elastic,brand_id,category_id,
      |  store_id,merchant_id
      |from ads.ads_merchant_product_training_daily
      |where dt >= '#start_dt#' and dt <= '#end_dt#' and env = '#env#'
      |""".stripMargin

  /**
   * FastDateFormat is thread-safe, so this one instance can be shared by closures running in
   * parallel on executors.
   */
  val format = FastDateFormat.getInstance("yyyy-MM-dd")
  /**
   * Used as the decay origin: gapDay = ORIGIN - age in days. An event from today gets 1095, one
   * from 30 days ago gets 1065, and any event at least 1095 days old is clamped to 0.
   */
  val ORIGIN = 365 * 3
  val SCALE = 365

  /**
   * Target table for every calc*AndSave method; rows are told apart by the task_arithmetic_company
   * value.
   */
  var tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_RECOMMEND_USER_ITEM_TRAINING_DAILY}"
  /**
   * Row layout for userMp, userBrand and the CF results: company id as Long, guid, item or tag id,
   * and score.
   */
  val userItemScheme = StructType(Array(StructField("company_id", LongType, true),
    StructField("guid", StringType, true),
    StructField("item_id", StringType, true),
    StructField("score", DoubleType, true)))

  /**
    * 计算用户&商品偏好矩阵
    */
  def calcUserPreferAndSave(dataSetRequest: DataSetRequest, arithmetic: String, param: Map[String, String], modelEnv: ModelEnv): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Keys are "companyId_guid", so the first "_" segment is the company id, even when the guid
    // itself contains underscores.
    val userMpRdd = userMp(dataSetRequest, param, modelEnv)

    val result: RDD[Row] = userMpRdd.flatMap(row => {
      var company_id = row._1.split("_")(0)
      row._2.map(value =>
        Row(company_id.toLong, value.guid, value.mp_id, value.value)
      )
    })

    // For example, task "t", arithmetic "a" and company 7 give "t_a_7". That value is passed as
    // the partition column value for this result set.
    val task_arithmetic_company = s"${modelEnv.task}_${arithmetic}_${modelEnv.company_id}"
    val userItemDF = spark.createDataFrame(result, userItemScheme)
    SQLUtil.doInsertNewDirectoryDFAtomicBySelf(tableName, userItemDF, dataSetRequest.env, "task_arithmetic_company", task_arithmetic_company, spark)

  }

  //将user-brand的偏好结果存入数据库
  def calcUserBrandAndSave( dataSetRequest: DataSetRequest, arithmetic : String, param:Map[String,String], modelEnv: ModelEnv): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Values are tags such as brand_5 or category_3, stored in the item_id column.
    val userBrandRdd = userBrand(dataSetRequest, param, modelEnv)
    val result: RDD[Row] = userBrandRdd.flatMap(row => {
      var company_id = row._1.split("_")(0)
      row._2.map(value =>
        Row(company_id.toLong, value.guid, value.tag, value.value)
      )
    })

    val task_arithmetic_company = s"${modelEnv.task}_${arithmetic}_${modelEnv.company_id}"
    val userItemDF = spark.createDataFrame(result, userItemScheme)
    SQLUtil.doInsertNewDirectoryDFAtomicBySelf(tableName, userItemDF, dataSetRequest.env, "task_arithmetic_company", task_arithmetic_company, spark)
  }

  //基于物品的协同过滤算法，产生用户推荐结果 并存库
  def calcItemCFAndSave(dataSetRequest: DataSetRequest, arithmetic: String, param: Map[String, String], modelEnv: ModelEnv): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // itemBase keys its groups by guid only, so the company id comes from modelEnv.
    val itemBaseRdd = itemBase(dataSetRequest, param, modelEnv)
    val result: RDD[Row] = itemBaseRdd.flatMap(row => {
      row._2.map(value =>
        Row(modelEnv.company_id, value.guid, value.mp_id, value.value)
      )
    })

    val task_arithmetic_company = s"${modelEnv.task}_${arithmetic}_${modelEnv.company_id}"
    val userItemDF = spark.createDataFrame(result, userItemScheme)
    SQLUtil.doInsertNewDirectoryDFAtomicBySelf(tableName, userItemDF, dataSetRequest.env, "task_arithmetic_company", task_arithmetic_company, spark)

  }

  //基于用户的协同过滤算法，产生用户推荐结果 并存库
  def calcUserCFAndSave(dataSetRequest: DataSetRequest, arithmetic : String, param:Map[String,String], modelEnv: ModelEnv): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // UserBase keys its groups by the target user's guid, so the company id again comes from
    // modelEnv.
    val userBaseRdd = UserBase(dataSetRequest,param, modelEnv)
    val result: RDD[Row] = userBaseRdd.flatMap(row => {
      row._2.map(value =>
        Row(modelEnv.company_id, value.guid, value.mp_id, value.value)
      )
    })

    val task_arithmetic_company = s"${modelEnv.task}_${arithmetic}_${modelEnv.company_id}"
    val userItemDF = spark.createDataFrame(result, userItemScheme)
    SQLUtil.doInsertNewDirectoryDFAtomicBySelf(tableName, userItemDF, dataSetRequest.env, "task_arithmetic_company", task_arithmetic_company, spark)
  }

  /**
    * 基于物品的内容过滤推荐
    */
  def calcItemContentAndSave(dataSetRequest: DataSetRequest, arithmetic : String, param:Map[String,String], modelEnv:ModelEnv): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // itemContent already returns company_id, guid, item_id and score columns, so it is written
    // without userItemScheme.
    val itemContentDF = itemContent(dataSetRequest,param,modelEnv)

    val task_arithmetic_company = s"${modelEnv.task}_${arithmetic}_${modelEnv.company_id}"
    SQLUtil.doInsertNewDirectoryDFAtomicBySelf(tableName, itemContentDF, dataSetRequest.env, "task_arithmetic_company", task_arithmetic_company, spark)

  }

  /**
    * 计算用户偏好
    */
  def userMp(dataSetRequest: DataSetRequest, param: Map[String, String], modelEnv: ModelEnv)= {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    import spark.implicits._

    // Weights are scaled to a 0–100 range; the defaults are view 3, favorite 15, addCart 30,
    // submitOrder 75 and payOrder 90. An unknown behaviour type counts as 0 when picking the
    // strongest record and as weight 1.0 when scoring.
    val behaviorWeight = Map("viewDetailPage" -> param.getOrElse("view", "0.03").toDouble * 100, "favorite" -> param.getOrElse("favorite", "0.15").toDouble * 100,
      "addCart" -> param.getOrElse("add_cart", "0.30").toDouble * 100, "submitOrder" -> param.getOrElse("submit_order", "0.75").toDouble * 100,
      "payOrder" -> param.getOrElse("pay_order", "0.90").toDouble * 100)
    val behaviorWeightBr = spark.sparkContext.broadcast(behaviorWeight)

    // The millisecond suffix keeps view names apart between runs in the same session. The two
    // calls may return different milliseconds, which does not matter.
    val user_item_sqlTempView = "user_item_sql" + System.currentTimeMillis()
    val filter_item_sqlTempView = "filter_item_sql" + System.currentTimeMillis()

    // 查询对应渠道
    // 计算时间
    var halfTime = DateUtil.getDaysBefore(new Date(DateUtil.getDateTime(dataSetRequest.startDate).getTime), param.getOrElse("time_span", "90").toInt)
    if(modelEnv.channel.equals("-1")){
      spark.sql(user_item_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#company_id#",modelEnv.company_id.toString).replaceAll("#dt#", dataSetRequest.startDate).replaceAll("#start_dt#", halfTime)).createOrReplaceTempView(user_item_sqlTempView)
    } else {
      spark.sql(user_item_channel_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#company_id#",modelEnv.company_id.toString).replaceAll("#channel_code#", modelEnv.channel).replaceAll("#dt#", dataSetRequest.startDate).replaceAll("#start_dt#", halfTime)).createOrReplaceTempView(user_item_sqlTempView)
    }

    spark.sql(filter_item_sql.replaceAll("#user_item_sqlTempView#", user_item_sqlTempView).replaceAll("#min_mp_num#", param.getOrElse("min_mp_num", "10")).replaceAll("#max_mp_num#", param.getOrElse("max_mp_num", "1000"))).createOrReplaceTempView(filter_item_sqlTempView)

    // Groups by user, company, day and item and keeps the record with the higher-weighted
    // behaviour. Equal weights add their counts, for example two view rows from different channels
    // with counts 2 and 3 give 5. With 4 views and 1 favorite, the favorite row with count 1 wins.
    // The first record is changed in place.
    val userMpData = spark.sql(filter_user_sql.replaceAll("#filter_item_sqlTempView#", filter_item_sqlTempView).replaceAll("#max_user_num#", param.getOrElse("max_user_num", "2000"))).as[UserBehaviorChannelCount].rdd
      .map(count => (count.guid + "_" + count.company_id + "_" + count.date_dt + "_" + count.mp_id, count)).reduceByKey((a, b) => {
        var weight1 = behaviorWeightBr.value.getOrElse(a.behavior_type, 0d)
        var weight2 = behaviorWeightBr.value.getOrElse(b.behavior_type, 0d)
        if (weight1 > weight2) {
          a
        } else if (weight1 == weight2) {
          val count = a.count + b.count
          a.count = count
          a
        } else {
          b
        }
      }).map(f => {
        val date = f._2.date_dt
        val btype = f._2.behavior_type
        val weight = behaviorWeightBr.value.getOrElse(btype, 1.0d)
        // For example, 5 views × 3 = 15, while 2 pays × 90 = 180 is capped at 100.
        var count = f._2.count * weight
        if (count > 100) count = 100
        val startTime = format.parse(date).getTime
        // Ages are measured from today's midnight, not from startDate, so the same data scores
        // differently depending on the day the job runs.
        val endTime = format.parse(format.format(new Date())).getTime
        var gapDay = (ORIGIN - ((endTime - startTime) / (1000 * 3600 * 24)))
        if (gapDay < 0) {
          gapDay = 0l
        }
        // The exact curve is in ScoreDecayUtil. A NaN from it, or a NaN count, makes the day's
        // score 0.
        val score = ScoreDecayUtil.getInstance().evaluate("GaussDecay", gapDay, SCALE, ORIGIN, 0.0)
        if (score.isNaN || count.isNaN) {
          f._2.count = 0
        } else {
          // For example, a decay score of 0.8 and a capped count of 15 give 12.0, rounded to 4
          // decimals.
          f._2.count = BigDecimal(score * count).setScale(4, BigDecimal.RoundingMode.HALF_UP).doubleValue()
        }
        // The day is dropped from the key, so the next reduce adds the decayed scores of every day
        // for one user and item.
        val key = f._2.guid + "_" + f._2.company_id + "_" + f._2.mp_id
        (key, f._2)
      }).reduceByKey((a, b) => {
        a.count += b.count
        a
      }).map(f => {
        val word = f._2.mp_id
        val key = f._2.company_id + "_" + f._2.guid
        (key, Seq(MpWithValue(f._2.guid, word, f._2.count)))
      }).reduceByKey(_ ++ _).cache()

    // Each user is one document, so docNum is the number of users left after filtering.
    val docNum = userMpData.count()
    // tags 词频统计
    val mpFrequency = userMpData.flatMap(_._2.map(w => (w.mp_id, 1d))).reduceByKey(_ + _).collect().toMap
    val mpFrequencyBr = spark.sparkContext.broadcast(mpFrequency)
    // 计算词频：频率为tf-idf值
    val userMpTf = userMpData.map(v => {
      var total = 0d
      v._2.foreach(w => total += w.value)
      v._2.foreach(w => {
        val tf = w.value * w.value / total
        val idf = math.log((docNum + 1.0) / (mpFrequencyBr.value.getOrElse(w.mp_id, 0d) + 1.0))
        if (tf.isNaN || idf.isNaN) {
          w.value = 0
        } else {
          w.value = BigDecimal(tf * idf).setScale(3, BigDecimal.RoundingMode.HALF_UP).doubleValue()
        }
        if (0 > w.value) {
          w.value = 0
        }
      })
      (v._1, v._2)
    })

    // userMpTf is lazy, so when callers evaluate it after this unpersist, the chain is recomputed
    // from the query.
    userMpData.unpersist()
    SQLUtil.dropTempTable(spark, user_item_sqlTempView, filter_item_sqlTempView)
    userMpTf
  }

  /**
    * 计算用户品牌偏好度
    */
  def userBrand(dataSetRequest: DataSetRequest, param: Map[String, String], modelEnv: ModelEnv)= {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    import spark.implicits._

    val behaviorWeight = Map("viewDetailPage" -> param.getOrElse("view", "0.03").toDouble * 100, "favorite" -> param.getOrElse("favorite", "0.15").toDouble * 100,
      "addCart" -> param.getOrElse("add_cart", "0.30").toDouble * 100, "submitOrder" -> param.getOrElse("submit_order", "0.75").toDouble * 100,
      "payOrder" -> param.getOrElse("pay_order", "0.90").toDouble * 100)
    val behaviorWeightBr = spark.sparkContext.broadcast(behaviorWeight)

    val user_item_sqlTempView = "user_item_sql" + System.currentTimeMillis()
    val filter_item_sqlTempView = "filter_item_sql" + System.currentTimeMillis()

    // 查询对应渠道
    // 计算时间
    var halfTime = DateUtil.getDaysBefore(new Date(DateUtil.getDateTime(dataSetRequest.startDate).getTime), param.getOrElse("time_span", "90").toInt)
    if(modelEnv.channel.equals("-1")){
      spark.sql(user_item_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#company_id#",modelEnv.company_id.toString).replaceAll("#dt#", dataSetRequest.startDate).replaceAll("#start_dt#", halfTime)).createOrReplaceTempView(user_item_sqlTempView)
    } else {
      spark.sql(user_item_channel_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#company_id#",modelEnv.company_id.toString).replaceAll("#channel_code#", modelEnv.channel).replaceAll("#dt#", dataSetRequest.startDate).replaceAll("#start_dt#", halfTime)).createOrReplaceTempView(user_item_sqlTempView)
    }

    spark.sql(filter_item_sql.replaceAll("#user_item_sqlTempView#", user_item_sqlTempView).replaceAll("#min_mp_num#", param.getOrElse("min_mp_num", "10")).replaceAll("#max_mp_num#", param.getOrElse("max_mp_num", "1000"))).createOrReplaceTempView(filter_item_sqlTempView)

    val data = spark.sql(filter_user_sql.replaceAll("#filter_item_sqlTempView#", filter_item_sqlTempView).replaceAll("#max_user_num#", param.getOrElse("max_user_num", "2000"))).as[UserBehaviorChannelCount].rdd
      .map(count => {
        // Each behaviour row becomes two rows, one for its brand and one for its category, so both
        // are scored alike.
        Seq(Row(count.guid,count.behavior_type,"brand",count.brand_id,count.company_id,count.count,count.date_dt),Row(count.guid,count.behavior_type,"category",count.category_id,count.company_id,count.count,count.date_dt))
      }).flatMap(row => row)
      .map(row => {
        // The key includes the count column too, so only rows identical in all seven fields are
        // summed.
        var key = s"${row.get(0)}===${row.get(1)}===${row.get(2)}===${row.get(3)}===${row.get(4)}===${row.get(5)}===${row.get(6)}"
        (key,row.getAs[Double](5))
      }).reduceByKey(_ + _).map(line => {
        // Splitting on "===" assumes no field value contains that string.
        val arr = line._1.split("===")
        val count = line._2
        // Tag ids must parse as Long. Null categories arrive as '-1', which parses. The date is
        // the event day, so the decay below measures from the event day.
        UserBehaviorBrandCount(arr(0),arr(4).toLong,arr(6),arr(1),arr(2),arr(3).toLong,count)
      })

    // Same strongest-behaviour rule as userMp, but per user, day, tag type and tag id.
    val userTagData = data.map(count => (count.guid + "_" + count.company_id + "_" + count.date + "_" + count.tag_type + "_" + count.tag_id, count)).reduceByKey((a, b) => {
      var weight1 = behaviorWeightBr.value.getOrElse(a.behavior_type, 0d)
      var weight2 = behaviorWeightBr.value.getOrElse(b.behavior_type, 0d)
      if (weight1 > weight2) {
        a
      } else if (weight1 == weight2) {
        val count = a.count + b.count
        a.count = count
        a
      } else {
        b
      }
    }).map(f => {
      val date = f._2.date
      val btype = f._2.behavior_type
      val weight = behaviorWeightBr.value.getOrElse(btype, 1.0d)
      var count = f._2.count * weight
      if (count > 100) count = 100
      val startTime = format.parse(date).getTime
      val endTime = format.parse(format.format(new Date())).getTime
      var gapDay = (ORIGIN - ((endTime - startTime) / (1000 * 3600 * 24)))
      if (gapDay < 0) {
        gapDay = 0l
      }
      val score = ScoreDecayUtil.getInstance().evaluate("GaussDecay", gapDay, SCALE, ORIGIN, 0.0)
      if (score.isNaN || count.isNaN) {
        f._2.count = 0
      } else {
        f._2.count = BigDecimal(score * count).setScale(4, BigDecimal.RoundingMode.HALF_UP).doubleValue()
      }
      // The day is dropped here, so the next reduce sums a tag's decayed scores over all days.
      val key = f._2.guid + "_" + f._2.company_id + "_" + f._2.tag_type + "_" + f._2.tag_id
      (key, f._2)
    }).reduceByKey((a, b) => {
      a.count += b.count
      a
    }).map(f => {
      // The tag is its type and id (e.g. brand_5), so a brand and a category of one id stay apart
      // in the frequencies and the output.
      val word = f._2.tag_type + "_" + f._2.tag_id
      val key = f._2.company_id + "_" + f._2.guid
      (key, Seq(TagWithValue(f._2.guid, word+"", f._2.count)))
    }).reduceByKey(_ ++ _).cache()

    // Here the documents are users and the terms are tags; the TF-IDF that follows matches
    // userMp's.
    val docNum = userTagData.count()
    // tags 词频统计
    val tagFrequency = userTagData.flatMap(_._2.map(w => (w.tag, 1d))).reduceByKey(_ + _).collect().toMap
    val tagFrequencyBr = spark.sparkContext.broadcast(tagFrequency)
    // 计算词频：频率为tf-idf值
    val userTagTf = userTagData.map(v => {
      var total = 0d
      v._2.foreach(w => total += w.value)
      v._2.foreach(w => {
        val tf = w.value * w.value / total
        val idf = math.log((docNum + 1.0) / (tagFrequencyBr.value.getOrElse(w.tag, 0d) + 1.0))
        if (tf.isNaN || idf.isNaN) {
          w.value = 0
        } else {
          w.value = BigDecimal(tf * idf).setScale(3, BigDecimal.RoundingMode.HALF_UP).doubleValue()
        }
        if (0 > w.value) w.value = 0
      })
      (v._1, v._2)
    })

    userTagData.unpersist()
    SQLUtil.dropTempTable(spark, user_item_sqlTempView, filter_item_sqlTempView)
    userTagTf
  }

  /**
    * 计算商品之间的相似度(item-based CF)
    */
  def itemBase(dataSetRequest: DataSetRequest, param: Map[String, String], modelEnv: ModelEnv)= {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    //获取用户商品偏好分值数据
    val userItemRDD = userMp(dataSetRequest, param, modelEnv)
    // The data is persisted twice-replicated because both the driver-side training map and the
    // userItem rows below read it.
    userItemRDD.persist(StorageLevel.MEMORY_AND_DISK_SER_2)

    //Y矩阵
    val trainMap = userItemRDD.map(mpValues => {
      // Takes the segment after the company id, so a guid containing "_" is cut at its first
      // underscore.
      val guid = mpValues._1.split("_")(1)
      (guid,mpValues._2.map(v => (v.mp_id,v.value)).toMap) // toMap 去重复数据
    }).collectAsMap()
    // For user → item maps, the result is item → (other item → co-occurrence similarity).
    val itemCFMap = itemSimilarity(trainMap)

    //统计商品对之间的相似度 item i,item j , score ij （同时喜欢某两个item的人越多，则表示item i和j的相似度越高）
    val itemCFList = itemCFMap.flatMap(mapEntry => {
      val i1 = mapEntry._1
      mapEntry._2.map(entry2 => {
        val i2 = entry2._1
        val score = entry2._2
        Row(i1,i2,score)
      })
    }).toList

    val itemStruct = StructType(Array(
      StructField("item1",StringType,true),
      StructField("item2",StringType,true),
      StructField("ppscore",DoubleType,true)
    ))

    // JavaConversions turns the Scala list into the java.util.List taken by this createDataFrame
    // overload.
    val itemCFDF = spark.createDataFrame(itemCFList,itemStruct)

    val userItemStruct = StructType(Array(
      StructField("guid",StringType,true),
      StructField("mpid",StringType,true),
      StructField("score",DoubleType,true)
    ))

    //RDD[Row(guid,mpid,score)]
    val userItem = userItemRDD.flatMap(mpValues => {
      mpValues._2.map(row => {
        Row(row.guid, row.mp_id, row.value)
      })
    })

    val userItemDF = spark.createDataFrame(userItem,userItemStruct)

    import spark.implicits._

    // item1,item2,ppscore,guid,mpid,score => guid,mpid,(score*ppscore)
    var itemJoinDF = itemCFDF.join(userItemDF,$"item1" === $"mpid","inner").map(row => {
      val guid = row.getAs[String]("guid")
      val item = row.getAs[String]("item2")
      val userItemSocre = row.getAs[Double]("score") // 用户对item1的偏好
      val ppscore = row.getAs[Double]("ppscore") // item1 item2 的共现相似度
      val score = userItemSocre * ppscore
      (guid,MpWithValue(guid, item, score))
    }).rdd.groupByKey()

    userItemRDD.unpersist()
    itemJoinDF
  }

  /**
    * 计算用户之间的相似度(user-based CF)
    */
  def UserBase(dataSetRequest: DataSetRequest, param: Map[String, String], modelEnv: ModelEnv)= {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    //获取用户商品偏好分值数据
    val userItemRDD = userMp(dataSetRequest, param, modelEnv)
    userItemRDD.persist(StorageLevel.MEMORY_AND_DISK_SER_2)

    //Y矩阵
    val trainMap = userItemRDD.flatMap(mpValues => mpValues._2).groupBy(mpValue => mpValue.mp_id).map(mpValues => {
      (mpValues._1,mpValues._2.map(v => (v.guid,v.value)).toMap) // toMap 去重复数据
    }).collectAsMap()

    // For item → user maps, the result is user → (other user → similarity).
    val userCFMap = itemSimilarity(trainMap) // 可直接复用itemSimilarity函数

    //统计用户对之间的相似度 user i,user j , score ij
    val userCFList = userCFMap.flatMap(mapEntry => {
      val u1 = mapEntry._1
      mapEntry._2.map(entry2 => {
        val u2 = entry2._1
        val score = entry2._2
        Row(u1,u2,score)
      })
    }).toList

    val structType = StructType(Array(
      StructField("user1",StringType,true),
      StructField("user2",StringType,true),
      StructField("uuscore",DoubleType,true)
    ))

    val userCFDF = spark.createDataFrame(userCFList,structType)

    val userItemStruct = StructType(Array(
      StructField("guid",StringType,true),
      StructField("mpid",StringType,true),
      StructField("score",DoubleType,true)
    ))

    //RDD[Row(guid,mpid,score)]
    val userItem = userItemRDD.flatMap(mpValues => {
      mpValues._2.map(row => {
        Row(row.guid, row.mp_id, row.value)
      })
    })

    val userItemDF = spark.createDataFrame(userItem,userItemStruct)

    import spark.implicits._

    // user1,user2,uuscore,guid,mpid,score => guid,mpid,(score*uuscore)
    var itemJoinRDD = userCFDF.join(userItemDF,$"user2" === $"guid","inner").map(row => {
      val guid = row.getAs[String]("user1")
      val item = row.getAs[String]("mpid")
      val userItemSocre = row.getAs[Double]("score") // user2对item的偏好
      val uuscore = row.getAs[Double]("uuscore") // user1 user2 的共现相似度
      val score = userItemSocre * uuscore
      (guid,MpWithValue(guid, item, score))
    }).rdd.groupByKey()

    userItemRDD.unpersist()
    itemJoinRDD
  }

  /**
    * 商品内容过滤推荐结果
    */
  def itemContent(dataSetRequest: DataSetRequest, param: Map[String, String], modelEnv: ModelEnv)= {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    import spark.implicits._

    val productVectorTempView = "productVector" + System.currentTimeMillis()

    // 计算时间
    var halfTime = DateUtil.getDaysBefore(new Date(DateUtil.getDateTime(dataSetRequest.startDate).getTime), param.getOrElse("timeSpan", "90").toInt)
    val dataDF = spark.sql(product_content_sql.replaceAll("#env#",dataSetRequest.env).replaceAll("#end_dt#",dataSetRequest.getEndDate).replaceAll("#start_dt#",halfTime))

    //计算商品之间两两的皮尔森相关系数 （共现相似度）
    val featureCols = Array("price","is_promotion","is_regular_product","color","size","price_elastic","brand_id","category_id","store_id","merchant_id")
    // StringIndexer maps each column's distinct values to indices by frequency, with the most
    // frequent value at 0.0. Numeric columns are cast to strings first, so the indices are ranks,
    // not magnitudes.
    val indexers = featureCols.map(
      col => new StringIndexer().setInputCol(col).setOutputCol(col + "_indexed")
    )

    val pipeline = new Pipeline().setStages(indexers)

    val pipelineModel = pipeline.fit(dataDF)

    // The column order here fixes the positions read below: indices 2–11 are the first product's
    // features and 12–21 are its partner's.
    pipelineModel.transform(dataDF).selectExpr("mp_id","price_indexed","is_promotion_indexed","is_regular_product_indexed","color_indexed","size_indexed",
      "price_elastic_indexed","brand_id_indexed","category_id_indexed","store_id_indexed","merchant_id_indexed")
      .createOrReplaceTempView(productVectorTempView)

    // Joining on mp_id != pairs every product with every other, so n products give n(n-1) rows.
    // With a single product, the left join keeps it with a null partner.
    val sql =
      """
        |select
        |a.mp_id as mpid1,
        |b.mp_id as mpid2,
        |a.price_indexed,a.is_promotion_indexed,a.is_regular_product_indexed,a.color_indexed,a.size_indexed,a.price_elastic_indexed,a.brand_id_indexed,a.category_id_indexed,
        |a.store_id_indexed,a.merchant_id_indexed,
        |b.price_indexed as price_indexed2 ,b.is_promotion_indexed as is_promotion_indexed2,b.is_regular_product_indexed as is_regular_product_indexed2,b.color_indexed as color_indexed2,b.size_indexed as size_indexed2,b.price_elastic_indexed as price_elastic_indexed2,b.brand_id_indexed as brand_id_indexed2,b.category_id_indexed as category_id_indexed2,
        |b.store_id_indexed as store_id_indexed2,b.merchant_id_indexed as merchant_id_indexed2
        |from
        |#productVectorTempView# a
        | left join #productVectorTempView# b on a.mp_id != b.mp_id
        |""".stripMargin

    val ppItemDF = spark.sql(sql.replaceAll("#productVectorTempView#", productVectorTempView))

    // Groups by the first product and collects every pair to the driver. Each pair's correlation
    // is then computed in the driver loop below.
    val ppMap = ppItemDF.rdd.groupBy(row => row.getAs[Long](0)).collect().toMap

    val ppSeq = ppMap.flatMap(mp2corr => {
      val mpid = mp2corr._1
      mp2corr._2.map(row => {
        val mp1Array = Array(row.getAs[Double](2),row.getAs[Double](3),row.getAs[Double](4),row.getAs[Double](5),row.getAs[Double](6),row.getAs[Double](7),row.getAs[Double](8),row.getAs[Double](9),row.getAs[Double](10),row.getAs[Double](11))

        val mp2Array = Array(row.getAs[Double](12),row.getAs[Double](13),row.getAs[Double](14),row.getAs[Double](15),row.getAs[Double](16),row.getAs[Double](17),row.getAs[Double](18),row.getAs[Double](19),row.getAs[Double](20),row.getAs[Double](21))

        // Each pair starts its own Spark job on the 10 features as observations of the two items, so
        // the off-diagonal Pearson entry r is the items' correlation (NaN when an item has equal
        // values in all features). The diagonal is 1.
        val vectorRDD = spark.sparkContext.parallelize(mp1Array.zip(mp2Array).map(f => Vectors.dense(f._1, f._2)))
        var matrix = Statistics.corr(vectorRDD)
        val array = matrix.toArray.map(corr => {
          if(corr.isNaN){
            1d // 皮尔逊系数如果为NaN,则表示它们其中一个属性完全相同，则认为高度相关
          } else {
            corr
          }
        }) // toArray为列主序
        // Averages all 4 entries of the 2x2 matrix, NaN having been counted as 1, so the result is
        // (1 + r) / 2 in [0, 1].
        val corr = array.sum / array.length // 取平均值
        // Row(1) is the partner product's id, read as Any and turned into a string.
        Row(mpid.toString,row.getAs[Any](1).toString,corr)
      }).toSeq
    }).toSeq

    val ppschema = StructType(Array(
      StructField("mpid1",StringType,true),
      StructField("mpid2",StringType,true),
      StructField("corr",DoubleType,true)
    ))

    //计算每个商品与其他商品的共现相似度,过滤保留共现相似度最高的n个商品
    var ppCorrDF = spark.createDataFrame(ppSeq.asJava,ppschema).selectExpr("mpid1","mpid2","corr","row_number() over (partition by mpid1 order by corr desc) as od").filter(s"od <= ${param.getOrElse("maxMpNum",2)}")

    // Reuses userMp's TF-IDF weights as the user's scores on the source products.
    val userMpRDD = userMp(dataSetRequest, param, modelEnv).flatMap(row => {
      var company_id = row._1.split("_")(0)
      row._2.map(value =>
        Row(company_id.toLong, value.guid, value.mp_id, value.value)
      )
    })

    //userItemDF(company_id:long,guid:string,item_id:string,score:double)
    val userItemDF = spark.createDataFrame(userMpRDD, userItemScheme)

    //结合用户商品偏好数据，按用户对商品的偏好度*item1 item2的共现相似度 ，计算用户对item2的偏好度
    val userItemContentDF = userItemDF.join(ppCorrDF,$"item_id" === $"mpid1","left")
      .filter("mpid1 is not null")
      .selectExpr("guid","mpid2 as item_id","score * corr as new_score")
      .selectExpr(s"${modelEnv.company_id} as company_id","guid","item_id","new_score","row_number() over (partition by guid order by new_score desc) as od")
      .filter(s"od <= ${param.getOrElse("maxMpNum",2)}")
      .selectExpr("cast(company_id as int)","guid","item_id","new_score as score")

    SQLUtil.dropTempTable(spark,productVectorTempView)
    userItemContentDF
  }

  /**
    * 计算物品的同现相似度矩阵
    */
  def itemSimilarity(trainMap: scala.collection.Map[String,scala.collection.immutable.Map[String,Double]]): java.util.HashMap[String,java.util.Map[String,Double]] = {

    // cooccurMap counts the users who hold each ordered pair of keys, and buyMap counts the users
    // who hold each key. Scores are ignored and only presence counts.
    val cooccurMap: java.util.Map[String,java.util.Map[String,Integer]] = new java.util.HashMap()
    val buyMap: java.util.Map[String,Integer] = new java.util.HashMap()

    // JavaConversions exposes the Scala maps as java.util.Map, so entrySet() and the for loops
    // work on them.
    for(entry <- trainMap.entrySet()) {
      val userId = entry.getKey
      val itemMap: java.util.Map[String,Double] = entry.getValue

      for(scoreEntry <- itemMap.entrySet()) {

        val mpId = scoreEntry.getKey
        var mpIdBuyCount = buyMap.get(mpId)

        //更新物品i购买用户数量,相当于wii
        if(mpIdBuyCount == null) {
          mpIdBuyCount = 0
        }
        buyMap.put(mpId , mpIdBuyCount + 1)

        // Each ordered pair (i, j) with i ≠ j is counted once per user, so both (i, j) and (j, i)
        // are stored and the counts are symmetric.
        for(scoreEntry2 <- itemMap.entrySet()){
          val mpId2 = scoreEntry2.getKey
          //同时购买物品i和物品j的用户数加1，最终得到的结果相当于共现矩阵 wij
          if(mpId != mpId2){
            var tempMap = cooccurMap.get(mpId)
            if(tempMap == null) {
              tempMap = new java.util.HashMap[String,Integer] // 后面改动Value值
              cooccurMap.put(mpId, tempMap)
            }

            var itemToItemCount = tempMap.get(mpId2)
            if(itemToItemCount == null) {
              itemToItemCount = 0
            }
            tempMap.put(mpId2, itemToItemCount + 1)
          }
        }
      }
    }

    val similarMap: java.util.HashMap[String, java.util.Map[String, Double]] = new java.util.HashMap()

    //计算同现相似度   sim(X,Y) = wij / sqrt(wi * wj)
    for(mapEntry <- cooccurMap.entrySet()) {
      val mpId = mapEntry.getKey
      val relatedItemsMap = mapEntry.getValue

      similarMap.putIfAbsent(mpId,new java.util.HashMap[String,Double]())
      val itemToItemScoreMap = similarMap.get(mpId)

      for(relatedItemEntry <- relatedItemsMap.entrySet()) {
        val mpId2 = relatedItemEntry.getKey
        val count = relatedItemEntry.getValue
        // For example, A held by 4 users, B by 9 and both by 3 gives 3 / √36 = 0.5, and scores
        // fall in (0, 1]. multiplyExact throws ArithmeticException if the product of the two
        // counts overflows Int.
        val score = count.toInt / Math.sqrt(Math.multiplyExact(buyMap.get(mpId),buyMap.get(mpId2)))
        itemToItemScoreMap.put(mpId2, score)
      }
    }

    similarMap
  }

}
