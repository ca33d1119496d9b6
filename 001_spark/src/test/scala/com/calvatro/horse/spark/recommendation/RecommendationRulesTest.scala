package com.calvatro.horse.spark.recommendation

import com.calvatro.horse.spark.LocalSpark
import com.calvatro.horse.spark.LocalSpark.insert
import com.calvatro.horse.spark.common.EnvUtil
import com.calvatro.horse.spark.model.ModelEnv
import com.calvatro.horse.spark.recommendation.RecommendationJobsTest.{day, job}
import com.calvatro.horse.spark.sparksql.SparkSqlJobsTest.mysql
import org.apache.spark.ml.recommendation.ALS
import org.junit.Assert.assertEquals
import org.junit.Test

/** The ranking, similarity and co-occurrence rules the recommendation jobs rest on. */
class RecommendationRulesTest {

  @Test def meanAveragePrecisionWeighsLateHitsByHalf(): Unit = {
    // both labels hit early (1), no hit (0), the one label hit at place 15 of 20, far from the one label (0.5)
    val ranked = LocalSpark.spark.sparkContext.parallelize(Seq((Array(1L, 2L, 3L), Array(2L, 3L)), (Array(4L), Array(5L)),
      ((1L to 20L).toArray, Array(15L))))
    assertEquals(50.0, RecommenUtil.meanAveragePrecision(ranked), 1e-9)
  }

  @Test def alsEffectRanksTheItemsByTheirIds(): Unit = {
    val spark = LocalSpark.spark
    import spark.implicits._
    val data = Seq((0, 0, 1.0), (0, 1, 0.5), (1, 1, 1.0)).toDF("user_id", "mp_id", "score")
    val model = new ALS().setUserCol("user_id").setItemCol("mp_id").setRatingCol("score").setPredictionCol("prces").fit(data)
    mysql("delete from search.recommend_task_model_effect where company_id = 9102")()
    ALSArithmetic.calcEvaluatorAndSave(EnvUtil.convert(job("rc", day)), spark, model, data,
      ModelEnv("t", "-1", "m", 0.8, 0.2, 9102L, null, "home", "app", 1, null, null), "als")
    // both items are ranked for each user, so every held-out item is a hit
    assertEquals(Seq("100.0"), mysql()("select mapk from search.recommend_task_model_effect where company_id = 9102"))
  }

  @Test def itemContentRecommendsTheItemsMostCorrelatedWithTheUsersOwn(): Unit = {
    insert("ads.ads_user_behavior_channel_count", s"env='ic', dt='$day'", "guid, company_id, channel_code, mp_id, date_dt, " +
      "behavior_type, count", s"('g1', 9103, 'C1', '1', '$day', 'payOrder', 1)", s"('g2', 9103, 'C1', '9', '$day', 'payOrder', 1)")
    // feature indices of 1, 2, 3: price 0 1 2, color 2 1 0, size 0 1 0, the others 0; Pearson of 1 with 2 0.51, with 3 -0.11
    insert("ads.ads_merchant_product_training_daily", s"env='ic', dt='$day'", "mp_id, price, color, size, is_promotion, " +
      "is_regular_product, price_elastic, brand_id, category_id, store_id, merchant_id",
      Seq((1, "c", "x"), (2, "b", "y"), (3, "a", "x")).map { case (mp, color, size) => s"($mp, '$mp', '$color', '$size', 0, 0, '0', 7, 8, 3, 1)" }: _*)
    val scores = TrainingDailyRecommendation.itemContent(EnvUtil.convert(job("ic", day)), Map("min_mp_num" -> "1"),
      ModelEnv("t", "-1", "m", 0.8, 0.2, 9103L, null, "home", "app", 1, null, null)).collect()
    assertEquals(Seq("2", "3"), scores.sortBy(-_.getDouble(3)).map(_.getString(2)).toSeq)
  }

  @Test def userBrandKeepsABrandApartFromTheCategoryOfItsId(): Unit = {
    insert("ads.ads_user_behavior_channel_count", s"env='ub', dt='$day'", "guid, company_id, channel_code, mp_id, date_dt, " +
      "behavior_type, count, brand_id, category_id", s"('g1', 9104, 'C1', '1', '$day', 'payOrder', 1, 5, '5')")
    val tags = TrainingDailyRecommendation.userBrand(EnvUtil.convert(job("ub", day)), Map("min_mp_num" -> "1"),
      ModelEnv("t", "-1", "m", 0.8, 0.2, 9104L, null, "home", "app", 1, null, null)).collect()
    // the product's brand 5 and category 5 are two tags
    assertEquals(Seq("brand_5", "category_5"), tags.flatMap(_._2.map(_.tag)).sorted.toSeq)
  }

  @Test def cosinOfTwoScoresIsTheSmallerTimesTheirRatio(): Unit = {
    assertEquals(Seq(1.0, 1.0, 0.0, 3.0), Seq((2.0, 4.0), (4.0, 2.0), (0.0, 0.0), (3.0, 3.0)).map((RecommenUtil.cosin _).tupled))
  }

  @Test def itemSimilarityIsTheCooccurrenceOverTheRootOfBothHolders(): Unit = {
    val similarity = TrainingDailyRecommendation.itemSimilarity(Map("u1" -> Map("a" -> 1.0, "b" -> 5.0),
      "u2" -> Map("a" -> 2.0, "b" -> 1.0, "c" -> 1.0), "u3" -> Map("a" -> 1.0)))
    // a is held by 3, b by 2, c by 1; a and b together by 2, the others by 1
    assertEquals(2 / math.sqrt(6), similarity.get("a").get("b"), 1e-9)
    assertEquals(2 / math.sqrt(6), similarity.get("b").get("a"), 1e-9)
    assertEquals(1 / math.sqrt(3), similarity.get("c").get("a"), 1e-9)
    assertEquals(1 / math.sqrt(2), similarity.get("b").get("c"), 1e-9)
    assertEquals(2, similarity.get("a").size)
  }
}
