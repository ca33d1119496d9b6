/*
 * Item-based collaborative filtering over user–item scores. calcItemSimilarity finds the cosine
 * similarity between items scored by the same users and keeps each item's 500 nearest neighbours.
 * recommend joins each user's scores with those neighbours, weights each score by similarity,
 * drops items the user already scored, and sums per user and candidate. Both methods get a session
 * from SparkSessionBuilder and rebuild the same three-column DataFrame from the input RDD.
 */
package com.calvatro.horse.spark.recommendation

import breeze.numerics.{pow, sqrt}
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.model.{ItemSimilarity, UserItemScore}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

object ItemCF {

  def recommend(userItemScoreRDD: RDD[UserItemScore]): RDD[UserItemScore] = {
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)
    val structType = StructType(Array(StructField("guid",StringType,true),StructField("itemId",LongType,true),StructField("score",DoubleType,true)))
    val userItemScoreDF = spark.createDataFrame(userItemScoreRDD.map{
      x => Row(x.guid,x.itemId,x.score)
    },structType)

    import spark.implicits._
    val itemSimDF_n = calcItemSimilarity(userItemScoreRDD).toDF("itemId","itemId_v","sim")

    // Each user's set of scored items, attached to every candidate row so the filter below can
    // drop items already seen.
    val userGroupItemDf = userItemScoreDF.rdd.map{
      r => (r.getString(0),r.getLong(1))
    }.groupByKey().mapValues(r => r.toSet).toDF("guid","itemIdSet")

    // Each scored item fans out to its neighbours. A score of 4 on item 1 with similarity 0.5 to
    // item 7 adds 2.0 toward item 7.
    val userItemRecDf = userItemScoreDF.join(itemSimDF_n,"itemId").join(userGroupItemDf,"guid").selectExpr("guid","itemId_v","score * sim  as rec_score","itemIdSet")

    // 过滤用户已经交互过的物品
    val userItemRecDf_filter = userItemRecDf.filter{
      r =>
        val itemIdSet = r.getAs[Iterable[Long]]("itemIdSet").toSet
        val itemId_v = r.getAs[Long]("itemId_v")
        !itemIdSet.contains(itemId_v)
    }

    // Adds up contributions from all of the user's items. If 2.0 and 1.5 both point at item 7,
    // rec_score_sum is 3.5. Rows are ordered by guid, then by descending score.
    val userItemRecResultDf = userItemRecDf_filter.groupBy("guid","itemId_v").agg("rec_score" -> "sum").withColumnRenamed("sum(rec_score)","rec_score_sum").sort($"guid",$"rec_score_sum".desc).map{
      r => UserItemScore(r.getAs[String]("guid"),r.getAs[Long]("itemId_v"),r.getAs[Double]("rec_score_sum"))
    }

    userItemRecResultDf.rdd
  }

  /**
   * 计算物品相似度(余弦相似度)
   *
   * 返回rdd 数据形式: (item_id,item_id_v,sim)
   */
  def calcItemSimilarity(userItemScoreRDD: RDD[UserItemScore]):RDD[ItemSimilarity] = {
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)
    val structType = StructType(Array(StructField("guid",StringType,true),StructField("itemId",LongType,true),StructField("score",DoubleType,true)))
    val userItemScoreDF = spark.createDataFrame(userItemScoreRDD.map{
      x => Row(x.guid,x.itemId,x.score)
    },structType)
    import spark.implicits._
    // L2 norm of each item's score vector. Scores 3 and 4 give sqrt(9+16) = 5.
    val itemScoreDF_sum = userItemScoreDF.rdd.map{
      r => (r.getAs[Long]("itemId"),r.getAs[Double]("score"))
    }.groupByKey().mapValues(x => sqrt(x.toArray.map(y => pow(y,2)).sum)).toDF("itemId","score_sqrt_sum")

    val userItemScoreDF_v = userItemScoreDF.selectExpr("guid","itemId as itemId_v","score as score_v")

    // Self-join on guid pairs every two distinct items scored by the same user, so the row count
    // grows with the square of each user's item count.
    val userItemScoreDF_decare = userItemScoreDF.join(userItemScoreDF_v,"guid").filter("itemId <> itemId_v")

    val userItemScoreDF_product = userItemScoreDF_decare.selectExpr("itemId","itemId_v","cast(score as double) * cast(score_v as double)  as score_dot")

    val itemSimGroupDF = userItemScoreDF_product.groupBy("itemId","itemId_v").agg("score_dot" -> "sum").withColumnRenamed("sum(score_dot)","score_dot_sum")

    val itemScoreDF_sum_v = itemScoreDF_sum.selectExpr("itemId as itemId_v","score_sqrt_sum as score_sqrt_sum_v")

    // Cosine is the dot sum divided by the product of norms. It yields 0.0 when that product is
    // zero, which avoids division by zero.
    val itemSimDF = itemSimGroupDF.join(itemScoreDF_sum,"itemId").join(itemScoreDF_sum_v,"itemId_v").selectExpr("itemId","itemId_v","if((score_sqrt_sum * score_sqrt_sum_v) = 0.0 ,0.0,score_dot_sum/(score_sqrt_sum * score_sqrt_sum_v)) as consin_sim")

    //取与每个物品最相似的top 500物品
    val itemSimDF_n = itemSimDF.rdd.map(r => (r.getLong(0),(r.getLong(1),r.getDouble(2)))).groupByKey().mapValues(_.toArray.sortWith(_._2 > _._2).slice(0,500)).flatMapValues(x => x).toDF("itemId","itemId_score")
      .selectExpr("itemId","itemId_score._1 as itemId_v","itemId_score._2 as sim").map{
      r => ItemSimilarity(r.getLong(0),r.getLong(1),r.getDouble(2))
    }.rdd

    itemSimDF_n
  }

}
