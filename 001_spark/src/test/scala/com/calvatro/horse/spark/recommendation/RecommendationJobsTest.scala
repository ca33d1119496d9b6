package com.calvatro.horse.spark.recommendation

import java.time.LocalDate

import com.calvatro.horse.spark.LocalSpark
import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import com.calvatro.horse.spark.sparksql.SparkSqlJobsTest.mysql
import com.calvatro.horse.store.hdfs.HDFSUtil
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.runners.MethodSorters
import org.junit.{FixMethodOrder, Test}

object RecommendationJobsTest {
  /** Yesterday: the behaviour scores decay with the days before today. */
  val day: String = LocalDate.now().minusDays(1).toString

  def job(env: String, dt: String): Array[String] = Array(s"""{"env":"$env","startDate":"$dt","endDate":"$dt",""" +
    """"jdbcUrl":"jdbc:mysql://127.0.0.1:3306/search","username":"root","password":"","properties":{}}""")
}

/**
 * The recommendation jobs in the order they run (env 'rc'): task rt1 of company 9101 (all channels, daily, ALS with
 * rank 2 and items kept from a user's first) in MariaDB, four users' behaviour on four products yesterday; the scores,
 * the ALS model, its recommendations; and the A/B analysis of a day's behaviour.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class RecommendationJobsTest {

  import RecommendationJobsTest._

  private val task = "rt1_alternate_least_squares_9101"

  @Test def a_actionTrainingScoresEachUsersProducts(): Unit = {
    mysql("delete from search.recommend_task where company_id = 9101",
      "delete from search.recommend_model_arithmetic where company_id = 9101",
      "delete from search.recommend_arithmetic_param where company_id = 9101",
      "delete from search.recommend_task_model_effect where company_id = 9101",
      "insert into search.recommend_task (company_id, task_code, scene_code, channel_code, terminal_source, " +
        "offline_model_code, train_set_value, test_set_value, period_type, execute_time, start_time, end_time) values " +
        "(9101, 'rt1', 'home', '-1', 'app', 'm1', 80, 20, '1', '1', '2020-01-01', '2099-12-31')",
      "insert into search.recommend_model_arithmetic (company_id, model_code, arithmetic_code) values " +
        "(9101, 'm1', 'alternate_least_squares')",
      "insert into search.recommend_arithmetic_param (company_id, task_code, model_code, arithmetic_code, param_code, " +
        "value) values (9101, 'rt1', 'm1', 'alternate_least_squares', 'min_mp_num', '1'), " +
        "(9101, 'rt1', 'm1', 'alternate_least_squares', 'rank', '2'), (9101, 'rt1', 'm1', 'alternate_least_squares', " +
        "'num_blocks', '2'), (9101, 'rt1', 'm1', 'alternate_least_squares', 'recommend_num', '2')")()
    insert("ads.ads_user_behavior_channel_count", s"env='rc', dt='$day'", "guid, company_id, channel_code, mp_id, date_dt, " +
      "behavior_type, count, brand_id, category_id",
      Seq(("g1", 101, "viewDetailPage", 3), ("g1", 102, "payOrder", 1), ("g1", 103, "addCart", 1),
        ("g2", 101, "payOrder", 1), ("g2", 102, "viewDetailPage", 2), ("g2", 104, "favorite", 1),
        ("g3", 102, "addCart", 2), ("g3", 103, "payOrder", 1), ("g3", 104, "viewDetailPage", 5),
        ("g4", 101, "favorite", 1), ("g4", 103, "viewDetailPage", 1), ("g4", 104, "payOrder", 2))
        .map { case (g, mp, kind, n) => s"('$g', 9101, 'C1', '$mp', '$day', '$kind', $n, 7, '8')" }: _*)
    ActionTrainingRecommendation.main(job("rc", day))
    val scores = LocalSpark.spark.table("ads.ads_recommend_user_item_training_daily")
      .where(s"env = 'rc' and task_arithmetic_company = '$task'").collect()
      .map(r => (r.getString(1), r.getString(2)) -> r.getDecimal(3).doubleValue).toMap
    assertEquals(scores.toString, 12, scores.size)
    assertTrue(scores.toString, scores.values.forall(_ > 0))
    // each behaviour row counts once: g1's payment 90, cart 30 and 3 views 3 * 3 = 9; then tf-idf: 90² / (90 + 30 + 9) * ln(5 / 4)
    assertTrue(scores.toString, scores(("g1", "102")) > scores(("g1", "103")) && scores(("g1", "103")) > scores(("g1", "101")))
    assertEquals(90.0 * 90 / 129 * math.log(5.0 / 4), scores(("g1", "102")), 0.01)
    assertEquals(9.0 * 9 / 129 * math.log(5.0 / 4), scores(("g1", "101")), 0.01)
  }

  @Test def b_trainingSavesTheAlsModelAndItsIndexes(): Unit = {
    TrainRecommendation.main(job("rc", day))
    val model = "/user/mapred/env/rc/ml/recommendation/model/rt1/"
    Seq("alternate_least_squares/", "guid/alternate_least_squares/", "mpid/alternate_least_squares/").foreach { path =>
      assertTrue(path, new HDFSUtil(null).getLastestChildrenPathName(model + path).endsWith("###" + day))
    }
    // the held-out fifth (an unseeded split) may be empty or cold: a model's effect is written only when it has an error
    assertTrue(mysql()("select rmse, mapk from search.recommend_task_model_effect where company_id = 9101")
      .forall(_.split('|').forall(v => v.toDouble >= 0)))
  }

  @Test def c_predictionRecommendsEachUserTwoOfTheProducts(): Unit = {
    PredictRecommendation.main(job("rc", day))
    val result = rows(s"select guid, items, scene_code, channel_code, terminal_source, arithmetic, company_id, data_dt from " +
      s"ads.ads_recommend_result where env = 'rc' and task_arithmetic = 'rt1_alternate_least_squares'")
    assertEquals(Seq("g1", "g2", "g3", "g4"), result.map(_.split('|')(0)))
    result.foreach { row =>
      val fields = row.split('|')
      assertEquals(s"home|-1|app|alternate_least_squares|9101|$day", fields.drop(2).mkString("|"))
      val items = "\"mp_id\":\"(\\d+)\"".r.findAllMatchIn(fields(1)).map(_.group(1)).toList
      assertEquals(row, 2, items.distinct.size)
      assertTrue(row, items.forall(Set("101", "102", "103", "104")))
    }
    assertEquals(result, rows("select * from ads.ads_recommend_last_result where env = 'rc'").map(_.stripSuffix("|rc")))
  }

  @Test def d_abTestAnalysisComparesTheAlgorithmsGroupWithTheOthers(): Unit = {
    insert("dwd.dwd_user_behavior_inc", "env='rc', dt='2024-04-04'", "company_id, task_code, event_name, module_type, uid, " +
      "order_code, order_total_price, ship_price, product_count, is_ab_test, guide_source",
      "(9101, 'rt1', 17, 'recommend', 'u1', null, null, null, null, 1, null)",
      "(9101, 'rt1', 17, 'recommend', 'u1', null, null, null, null, 1, null)",
      "(9101, 'rt1', 2, 'recommend', 'u1', null, null, null, null, 1, null)",
      "(9101, 'rt1', 7, 'detail', 'u1', 'o1', '100', '10', '2', 1, 4)",
      "(9101, 'rt1', 17, 'recommend', 'u2', null, null, null, null, 1, null)",
      "(9101, 'rt1', 17, 'recommend', 'u3', null, null, null, null, 0, null)",
      "(9101, 'rt1', 7, 'detail', 'u3', 'o2', '50', null, '1', 0, 4)",
      "(9101, 'rt1', 7, 'detail', 'u4', 'o3', '30', '0', '3', 0, 4)",
      "(9101, 'rt1', 7, 'detail', 'u4', 'o4', '99', '0', '3', 0, 1)")
    BIABTestAnalysis.main(job("rc", "2024-04-04"))
    // the test group: u1 viewed twice (one visitor, two views), went on once and paid 100 - 10 for 2; u2 viewed; the
    // others: u3 viewed and paid 50 for 1, u4 paid 30 for 3 without a view (o4 was not guided by a recommendation)
    assertEquals(Seq("PV|3.0|1.0", "UV|2.0|1.0", "payOrderAmount|90.0|80.0", "payOrderMpNumber|2.0|4.0",
      "payOrderNumber|1.0|2.0", "payUserNumber|1.0|2.0", "twoHopCount|1.0|0.0"),
      rows("select key, algorithm_result, no_algorithm_result from ads.ads_recommend_algorithm_result where env = 'rc' " +
        "and dt = '2024-04-04' and task_code = 'rt1' and company_id = 9101 and data_dt = '2024-04-04'"))
  }
}
