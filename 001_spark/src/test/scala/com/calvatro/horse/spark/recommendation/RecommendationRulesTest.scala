package com.calvatro.horse.spark.recommendation

import com.calvatro.horse.spark.LocalSpark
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
