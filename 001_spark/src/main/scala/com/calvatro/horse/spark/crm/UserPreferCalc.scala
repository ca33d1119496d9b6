/*
 * Computes per-user tag preference scores from behavior counts and writes them to HBase. calc
 * reads one env's rows and, for each person, company, date and tag, keeps the heaviest behavior.
 * It weights, caps and time-decays that count, sums it across dates, groups tags per person and
 * company, and rescales each tag with a TF-IDF-like formula. save splits each user's tags into
 * brand and category groups, turns them into JSON and writes one UserPrefer row per user. The
 * companion main builds the JobContext and runs calc, then save.
 */
package com.calvatro.horse.spark.crm

import java.text.SimpleDateFormat
import java.util
import java.util.{Comparator, Date}

import com.google.gson.JsonObject
import com.calvatro.horse.common.util.decay.ScoreDecayUtil
import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.hbase.UserProfileHBaseStore
import com.calvatro.horse.spark.model.UserProfile.UserPrefer
import com.calvatro.horse.spark.model.{JobContext, TagWithValue, UserBehaviorCount}
import org.apache.spark.rdd.RDD

// 基于TF-IDF算法计算用户偏好
class UserPreferCalc(jobContext: JobContext) extends Serializable {

  /**
   * calc replaces #env# with jobContext.env; NVL turns a missing user_id or tag_id into -1, which
   * the keying below treats as absent.
   */
  val user_sql =
    """
      |select guid,company_id,date,behavior_type,tag_type,tag,count,NVL(user_id, -1L) as user_id,mobile,NVL(tag_id, -1) as tag_id
      |from ads.ads_user_behavior_count
      |where company_id is not null and tag_type is not null and tag is not null and count > 0 and env='#env#'
    """.stripMargin

  val format = new SimpleDateFormat("yyyy-MM-dd")
  /**
   * Cap on the weighted count: 40 payOrder actions give 40*30=1200, cut to 1000.
   */
  val MAX_COUNT: Int = 1000
  /**
   * gapDay equals ORIGIN for a behavior dated today and falls by one per day of age.
   */
  val ORIGIN: Int = 365 * 3
  val SCALE: Int = 365
  /**
   * Floor for final scores, so a tag that rounds below 0.001 is kept at 0.001 rather than as 0.
   */
  val minWeight = 0.001

  def calc(): RDD[(String, Seq[TagWithValue])] = {


    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    import spark.implicits._

    val behaviorWeight = Map[String, Int]("viewDetailPage" -> 1, "favorite" -> 5, "addCart" -> 10, "submitOrder" -> 25, "payOrder" -> 30)
    val behaviorWeightBr = spark.sparkContext.broadcast(behaviorWeight)

    val env = jobContext.env
    val data = spark.sql(user_sql.replaceAll("#env#", env)).as[UserBehaviorCount]

    val userTagData = data.rdd
      .map(userBehavior => {
        // Identity order: a non-empty mobile wins, then a user_id other than -1, then guid; each
        // later keying step repeats this order so one person keeps one key throughout.
        val base =userBehavior.guid +"_"+userBehavior.company_id+"_" + userBehavior.date + "_" + userBehavior.tag_type + "_" + userBehavior.tag
        val mobileKey = userBehavior.mobile +"_"+userBehavior.company_id+"_" + userBehavior.date + "_" + userBehavior.tag_type + "_" + userBehavior.tag
        val userKey = userBehavior.user_id +"_"+userBehavior.company_id+"_" + userBehavior.date + "_" + userBehavior.tag_type + "_" + userBehavior.tag
        val key = if(null!= userBehavior.mobile && userBehavior.mobile!= ""){
          mobileKey
        }else if(userBehavior.user_id != -1){
          userKey
        }else {
          base
        }
        (key, userBehavior)
      }).reduceByKey((a, b) => {
        val weight1 = behaviorWeightBr.value.getOrElse(a.behavior_type, 0)
        val weight2 = behaviorWeightBr.value.getOrElse(b.behavior_type, 0)
        if (weight1 > weight2) {
          a
        } else if (weight1 == weight2) {
          a.count += b.count
          a
        } else {
          b
        }
      }).map {
      case (key, userBehavior) => {
        val date = userBehavior.date
        val btype = userBehavior.behavior_type
        // Unlisted types weigh 1 here, unlike the 0 used in the reduce above.
        val weight = behaviorWeightBr.value.getOrElse(btype, 1)
        var count = userBehavior.count * weight
        if (count > MAX_COUNT) {
          count = MAX_COUNT
        }
        val startTime = format.parse(date).getTime
        // Formatting and re-parsing now gives midnight of today in the JVM's zone, so the
        // difference counts whole days.
        val endTime = format.parse(format.format(new Date())).getTime
        // 毫秒差换算为天数
        var gapDay = ORIGIN - ((endTime - startTime) / (1000 * 3600 * 24))
        // A date more than three years old gives a negative gap, clamped to 0.
        if (gapDay < 0) {
          gapDay = 0
        }
        // Decay uses scale 365 around origin 1095; the result multiplies the capped count and is
        // rounded to four places.
        val score = ScoreDecayUtil.getInstance().evaluate("GaussDecay", gapDay.toLong, SCALE, ORIGIN, 0.0)
        userBehavior.count = BigDecimal(score * count).setScale(4, BigDecimal.RoundingMode.HALF_UP).doubleValue()
        // The date leaves the key here, so the next reduce sums decayed scores across all days for
        // the same identity, company and tag.
        val base = userBehavior.guid +"_"+userBehavior.company_id+"_"  + userBehavior.tag_type + "_" + userBehavior.tag
        val mobileKey = userBehavior.mobile+"_"+ userBehavior.company_id+"_"  + userBehavior.tag_type + "_" + userBehavior.tag
        val userKey = userBehavior.user_id +"_"+userBehavior.company_id+"_" + userBehavior.tag_type + "_" + userBehavior.tag
        val key = if(null!= userBehavior.mobile && userBehavior.mobile!= ""){
          mobileKey
        }else if(userBehavior.user_id != -1){
          userKey
        }else {
          base
        }
        (key, userBehavior)
      }
    }.reduceByKey((a, b) => {
      a.count += b.count
      a
    }).map {
      case (k, v) => {
        // The word is tag_type_tag_tag_id; save later splits it on '_' and expects exactly three
        // parts.
        val word = v.tag_type + "_" + v.tag + "_" + v.tag_id
        val base = v.company_id +"_"+ v.guid
        val mobileKey = v.company_id +"_"+ v.mobile
        val userKey = v.company_id +"_"+ v.user_id
        val key = if(null!= v.mobile && v.mobile!= ""){
          mobileKey
        }else if(v.user_id != -1){
          userKey
        }else {
          base
        }
         (key, Seq[TagWithValue](TagWithValue(v.guid,word, v.count)))
      }
    }.reduceByKey(_ ++ _).cache()

    // N for the IDF is the number of distinct company-identity keys; cache keeps this count, the
    // collect below and the final map from recomputing the pipeline.
    val docNum = userTagData.count();

    // Document frequency: each user's entry for a word adds 1.0, and the totals are collected to
    // the driver and broadcast.
    val tagFrequency = userTagData.flatMap {
      case (k, values) => values.map(w => (w.tag, 1.0))
    }.reduceByKey(_ + _).collect().toMap

    val tagFrequencyBr = spark.sparkContext.broadcast(tagFrequency)

    val userTagTf = userTagData.map {
      case (k, values) => {
        var total = 0.0;
        for (w <- values) {
          total += w.value
        }
        for (w <- values) {
          // tf squares the value over the user's total: values 2 and 2 give a total of 4 and a tf
          // of 1 each.
          val tf = w.value * w.value / total
          // With N=9 and df=4 this gives ln(10/5) ≈ 0.693, so the tag above scores 0.693 after
          // rounding to three places.
          val idf = Math.log((docNum.doubleValue() + 1.0) / (tagFrequencyBr.value.getOrElse(w.tag, 0.0) + 1.0))
          w.value = BigDecimal(tf * idf).setScale(3, BigDecimal.RoundingMode.HALF_UP).doubleValue()
          if (w.value < minWeight) {
            w.value = minWeight
          }
        }
        (k, values)
      }
    }
    userTagTf
  }

  def save(userTagRDD: RDD[(String, Seq[TagWithValue])]): Unit = {

    val env = jobContext.env

    val userPreferRDD = userTagRDD.map {
      case (key, user) => {

        // Keys begin with the score text and sort in descending string order, so '0.9&&&&…' comes
        // before '0.85&&&&…'; the name and id in the key keep equal scores apart.
        val brandMap = returnTreeMapDESC()
        val categoryMap = returnTreeMapDESC()

        val brandIdMap = returnLongTreeMapDESC()
        val categoryIdMap = returnLongTreeMapDESC()


        user.map(userTag => {
          val value = userTag.value
          // A tag whose name contains '_' splits into more than three parts and is skipped; the
          // third part must parse as a Long.
          val tagType = userTag.tag.split("_")
          if (tagType.length == 3) {
            if (tagType(0).equals(UserPreferCalc.brand)) {
              val key = value+"&&&&"+tagType(1)+"&&&&"+tagType(2)
              val brandId = tagType(2).toLong
              brandMap.put(key, value)
              // Only the keys of the id maps are read later.
              brandIdMap.put(key, brandId)

            } else if (tagType(0).equals(UserPreferCalc.category)) {
              val key = value+"&&&&"+tagType(1)+"&&&&"+tagType(2)
              val categoryId = tagType(2).toLong
              categoryMap.put(key, value)
              categoryIdMap.put(key, categoryId)
            }
          }
        })
        val brandJson = mapToJson(brandMap);
        val categoryJson = mapToJson(categoryMap);
        val brandIdJson = longMapToJson(brandIdMap);
        val categoryIdJson = longMapToJson(categoryIdMap);
        // The row key is env_company_identity; the argument order is category, then brand.
        new UserPrefer(env+"_"+key,categoryJson.toString,brandJson.toString,categoryIdJson.toString,brandIdJson.toString)
      }
    };
    UserProfileHBaseStore.write_user_prefer_gu_user_info(userPreferRDD)
  }

  /**
   * Emits id -> score text for each entry and skips id -1, the value NVL gave rows without tag_id.
   */
  def longMapToJson(map: util.TreeMap[String, Long]): JsonObject = {
    val jsonObject = new JsonObject
    val it = map.entrySet().iterator()
    while (it.hasNext) {
      val s = it.next().getKey.split("&&&&")
      if (s.length == 3 && !"-1".equals(s(2))) {
        jsonObject.addProperty(s(2), s(0))
      }
    }
    jsonObject
  }

  /**
   * Emits tag name -> score; when a name repeats, the later entry replaces the property.
   */
  def mapToJson(map: util.TreeMap[String, Double]): JsonObject = {
    val jsonObject = new JsonObject
    val it = map.entrySet().iterator()
    while (it.hasNext) {
      val s = it.next().getKey.split("&&&&")
      if (s.length == 3) {
        jsonObject.addProperty(s(1), s(0).toDouble)
      }
    }
    jsonObject
  }

  def returnTreeMapDESC():util.TreeMap[String,Double] = {
    new util.TreeMap[String, Double](new Comparator[String] {
      override def compare(o1: String, o2: String): Int = {
        o2.compareTo(o1);
      }
    })
  }

  def returnLongTreeMapDESC():util.TreeMap[String,Long] = {
    new util.TreeMap[String, Long](new Comparator[String] {
      override def compare(o1: String, o2: String): Int = {
        o2.compareTo(o1);
      }
    })
  }

}

object UserPreferCalc extends Serializable {

  val brand = "brand";
  val category = "category";

  def main(args: Array[String]): Unit = {
    val jobContext = EnvUtil.convertToJobContext(args)
    // Arguments that give no context make the job print a message and exit.
    if (jobContext == null) {
      println("jobContext is null  !!!")
      return
    }
    val userPreferCalc = new UserPreferCalc(jobContext = jobContext)

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // calc has already run its count and collect; the HBase write in save triggers the remaining
    // lazy steps.
    val userTagRDD = userPreferCalc.calc()

    userPreferCalc.save(userTagRDD)
  }
}
