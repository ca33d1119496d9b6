/*
 * Recommends items to users by user-based collaborative filtering over Spark RDDs and DataFrames.
 * calcUserSimilarity computes cosine similarity between each pair of users who share at least one
 * item, keeping each user's 500 nearest neighbours. recommend uses those neighbours to score items
 * a user has not rated yet.
 */
package com.calvatro.horse.spark.recommendation

import breeze.numerics._
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.model.{UserItemScore, UserSimilarity}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

object UserCF {

  def recommend(userItemScoreRDD: RDD[UserItemScore]): RDD[UserItemScore] = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    val structType = StructType(Array(
      StructField("guid", StringType, true),
      StructField("itemId", LongType, true),
      StructField("score", DoubleType, true)))

    val rdd = userItemScoreRDD.map(x => Row(x.guid, x.itemId, x.score))

    val userItemScoreDF = spark.createDataFrame(rdd, structType)

    //计算用户相似度
    import spark.implicits._
    // Each row pairs a user with one neighbour; the neighbours are already capped at 500 per user.
    val userItemScoreDF_sim_n = calcUserSimilarity(userItemScoreRDD).toDF("guid","guid_v","sim")

    // Collapses each user's rows into an itemId-to-score map, so the join below gives each
    // user–neighbour row both item maps.
    val df_user_item = userItemScoreDF.rdd.map(r => (r.getString(0), (r.getLong(1), r.getDouble(2)))).groupByKey().mapValues(_.toMap).toDF("guid", "user_item")

    val df_user_item_v = df_user_item.selectExpr("guid as guid_v", "user_item as user_item_v")

    val df_user_item_gen = userItemScoreDF_sim_n.join(df_user_item, "guid").join(df_user_item_v, "guid_v").selectExpr("guid", "sim", "user_item", "user_item_v")

    //保留相似用户有而本用户没有的物品，分数乘以相似度
    val df_user_item_filter = df_user_item_gen.rdd.flatMap {
      r =>
        val mpIds: Map[Long, Double] = r.getAs[Map[Long, Double]]("user_item")
        val mpIds_v: Map[Long, Double] = r.getAs[Map[Long, Double]]("user_item_v")
        // Keeps only neighbour items whose lookup in the user's own map falls back to -1.
        val mpIds_v_filter = mpIds_v.filterKeys(mpIds.getOrElse(_, -1) == -1)
        val guid = r.getAs[String]("guid")
        val sim = r.getAs[Double]("sim")
        for (item <- mpIds_v_filter) yield (guid + "&&" + item._1, item._2 * sim)
    }

    // A candidate's score is the sum of similarity-weighted neighbour scores; neighbours scoring
    // it 5 at sim 0.8 and 2 at sim 0.5 give 4.0 + 1.0 = 5.0.
    val user_item_sim = df_user_item_filter.groupByKey().mapValues(_.toArray.sum)

    // The sort is global, ordering rows across all users by score, highest first.
    val df_user_item_rec = user_item_sim.sortBy(_._2, ascending = false).map { y =>
      val guid = y._1.split("&&")(0)
      val itemId = y._1.split("&&")(1)
      val rec_score = y._2
      UserItemScore(guid, itemId.toLong, rec_score)
    }

    df_user_item_rec
  }

  /**
   * Returns one UserSimilarity per user and neighbour: the dot product of their shared-item scores
   * divided by the product of each user's score norm over all items.
   */
  def calcUserSimilarity(userItemScoreRDD: RDD[UserItemScore]) = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    val structType = StructType(Array(
      StructField("guid", StringType, true),
      StructField("itemId", LongType, true),
      StructField("score", DoubleType, true)))

    val rdd = userItemScoreRDD.map(x => Row(x.guid, x.itemId, x.score))

    val userItemScoreDF = spark.createDataFrame(rdd, structType)

    //计算cosine相似性的分母部分
    import spark.implicits._
    // Each user's norm uses every item they scored; scores 3 and 4 give sqrt(9 + 16) = 5.
    val userItemScoreDF_sum = userItemScoreDF.rdd.map(r => (r.getString(0), r.getDouble(2))).
      groupByKey.mapValues(x => sqrt(x.toArray.map(pow(_, 2)).sum)).toDF("guid", "score_sqrt_sum")

    //重命名列后的副本，用于按itemId自连接
    val userItemScoreDF_v = userItemScoreDF.selectExpr("guid as guid_v", "itemId", "score as score_v")

    //生成笛卡尔积，过滤自身
    val userItemScoreDF_decare = userItemScoreDF.join(userItemScoreDF_v, "itemId").filter("cast (guid as long) <> cast (guid_v as long)")

    //累加点积
    val userItemScoreDF_product = userItemScoreDF_decare.selectExpr("guid", "guid_v", "cast(score as double) * cast(score_v as double) as score_prod")

    val userItemScoreDF_group_sim = userItemScoreDF_product.groupBy("guid", "guid_v").agg("score_prod" -> "sum").withColumnRenamed("sum(score_prod)", "score_dot")

    val userItemScoreDF_sum_v = userItemScoreDF_sum.selectExpr("guid as guid_v", "score_sqrt_sum as score_sqrt_sum_v")

    // When either user's norm is 0, the similarity is set to 0.0 instead of dividing by zero.
    val userItemScoreDF_sim = userItemScoreDF_group_sim.join(userItemScoreDF_sum, "guid").join(userItemScoreDF_sum_v, "guid_v").
      selectExpr("guid", "guid_v", "if((score_sqrt_sum * score_sqrt_sum_v) = 0.0 ,0.0,score_dot/(score_sqrt_sum * score_sqrt_sum_v)) as cosine_sim")

    // Sorts each user's neighbours by similarity, highest first, and keeps at most 500 before
    // flattening back to rows.
    val userItemScoreDF_sim_n = userItemScoreDF_sim.rdd.map(r => (r.getString(0), (r.getString(1), r.getDouble(2)))).
      groupByKey().mapValues(x => x.toArray.sortWith(_._2 > _._2).slice(0, 500)).flatMapValues(x => x).toDF("guid", "guid_sim").
      selectExpr("guid", "guid_sim._1 as guid_v", "guid_sim._2 as sim").map(r => UserSimilarity(r.getString(0), r.getString(1), r.getDouble(2))).rdd

    userItemScoreDF_sim_n
  }

}
