package com.calvatro.horse.spark.ml

import com.calvatro.horse.spark.LocalSpark
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.ml.algorithm.expsmoothing.ExpSmoothingPredict
import com.calvatro.horse.spark.ml.algorithm.xgboost.XGBoostSpark
import com.calvatro.horse.spark.ml.evaluation.{RegressionModelEvaluation, RegressionModelEvaluationInput}
import com.calvatro.horse.spark.ml.features.KFeatureUtil
import org.apache.spark.ml.feature.LabeledPoint
import org.apache.spark.ml.linalg.Vectors
import org.junit.Assert.{assertEquals, assertNull, assertTrue}
import org.junit.Test

/** XGBoostSpark, ExpSmoothingPredict, the regression evaluation and the one-hot features on a few rows. */
class MlTest {

  private def spark = LocalSpark.spark

  @Test def xgboostTrainedOnAFewRowsPredictsTheirLabelsFromTheSavedModel(): Unit = {
    // label 10 where the first feature is 1, 30 where it is 2
    val rows = Seq.tabulate(8)(i => LabeledPoint(10 + 20 * (i % 2), Vectors.sparse(2, Array(0, 1), Array(1 + i % 2, 5))))
    val path = s"/user/mapred/env/mltest/ml/xgboost/${System.currentTimeMillis}"
    XGBoostSpark.regressionTrainAndSaveHadoopPath(spark.sparkContext.parallelize(rows, 2), path)
    val predicted = XGBoostSpark.regressionPredict(spark.sparkContext.parallelize(Seq(("a", Array(1.0, 5.0)),
      ("b", Array(2.0, 5.0)))), 0.0, path).collectAsMap()
    assertEquals(10, predicted("a"), 0.5)
    assertEquals(30, predicted("b"), 0.5)
  }

  /** The 30 days' forecasts from 2024-03-16 of each product, given timeSpan days of sales before 2024-03-15. */
  private def forecast(timeSpan: Int, sales: (Long, Int => Long)*): Map[Long, Seq[Int]] = {
    val session = spark
    import session.implicits._
    val rows = for ((mp, sale) <- sales; day <- 1 to timeSpan)
      yield (1L, mp, sale(day), java.time.LocalDate.parse("2024-03-15").minusDays(timeSpan + 1 - day).toString)
    val request = new DataSetRequest
    request.setStartDate("2024-03-15")
    val result = ExpSmoothingPredict.calExpSmoothing(rows.toDF("company_id", "mp_id", "sale_num", "dt").rdd, request, spark,
      timeSpan).collect()
    assertTrue(result.forall(r => r.getLong(0) == 1 && r.getString(4) == "expsmoothing"))
    assertEquals(result.map(_.getString(3)).distinct.sorted.toSeq,
      if (result.isEmpty) Seq() else (1 to 30).map(i => java.time.LocalDate.parse("2024-03-15").plusDays(i).toString))
    result.groupBy(_.getLong(1)).map { case (mp, r) => mp -> r.sortBy(_.getString(3)).map(_.getInt(2)).toSeq }
  }

  private def assertNear(expected: Seq[Int], actual: Seq[Int]): Unit = {
    assertEquals(expected.size, actual.size)
    expected.zip(actual).foreach { case (e, a) => assertEquals(e.toDouble, a.toDouble, 1.0) }
  }

  @Test def expSmoothingFollowsTheTrendOfTenDaysAndTheLevelOfFive(): Unit = {
    // ten days: the double (Holt) smoothing; 2, 4 .. 20 goes on 22, 24 .. 80; a steady 5 stays 5
    val ten = forecast(10, (1L, day => 2L * day), (2L, _ => 5L))
    assertNear((1 to 30).map(h => 20 + 2 * h), ten(1L))
    assertNear(Seq.fill(30)(5), ten(2L))
    // five days: the simple smoothing, the last level
    assertNear(Seq.fill(30)(7), forecast(5, (3L, _ => 7L))(3L))
    // two days give no forecast
    assertEquals(Map(), forecast(2, (4L, _ => 7L)))
  }

  @Test def expSmoothingRepeatsTheSeasonOfThirtyDaysFromSixtyDays(): Unit = {
    // sixty days: the triple (Holt-Winters) smoothing over a 30-day season, 15 on its first 15 days and 10 after
    val sixty = forecast(60, (5L, day => if ((day - 1) % 30 < 15) 15L else 10L))
    assertNear(Seq.fill(15)(15) ++ Seq.fill(15)(10), sixty(5L))
  }

  @Test def evaluationOfAllRowsAndOfEachRow(): Unit = {
    val rows = spark.sparkContext.parallelize(Seq(RegressionModelEvaluationInput(1, 7, 5, 3, "2024-03-02"),
      RegressionModelEvaluationInput(1, 7, 2, 2, "2024-03-03")))
    val all = RegressionModelEvaluation.getEvaluation(rows)
    assertEquals((1L, 7L), (all.companyId, all.mpId))
    assertEquals(2.0, all.mse, 1e-9)
    assertEquals(math.sqrt(2), all.rmse, 1e-9)
    assertEquals(1.0, all.mae, 1e-9)
    assertEquals(0.0, RegressionModelEvaluation.getEvaluation(rows.filter(_ => false)).mse, 0)
    assertEquals(Seq("1|7|0.0|0.0|0.0|0.0|0.0|2024-03-03", "1|7|4.0|2.0|2.0|0.0|0.0|2024-03-02"),
      RegressionModelEvaluation.getMpEvaluationRow(rows).collect().map(_.mkString("|")).toSeq.sorted)
  }

  @Test def oneHotArraysOfTheBusinessFeatures(): Unit = {
    assertEquals("[0.0, 1.0, 0.0]", KFeatureUtil.genArrayWithIndex(3, 2))
    assertEquals("[0.0, 0.0, 0.0]", KFeatureUtil.genArrayWithIndex(3, 0))
    assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0]", KFeatureUtil.businessFeatureArray("color", 7))
    // a colour of 8 has no slot of the seven
    assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0]", KFeatureUtil.businessFeatureArray("color", 8))
    assertEquals("[0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0]", KFeatureUtil.businessFeatureArray("level", 4))
    assertNull(KFeatureUtil.businessFeatureArray("level", 5))
    assertNull(KFeatureUtil.businessFeatureArray("size", 4))
  }
}
