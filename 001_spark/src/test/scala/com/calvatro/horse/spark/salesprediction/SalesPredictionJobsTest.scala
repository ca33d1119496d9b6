package com.calvatro.horse.spark.salesprediction

import java.io.File

import com.calvatro.horse.spark.LocalSpark.{insert, rows, sql, statements}
import com.calvatro.horse.spark.{LocalCalendar, LocalSpark}
import com.calvatro.horse.store.hdfs.HDFSUtil
import org.junit.Assert.{assertEquals, assertNotNull, assertTrue}
import org.junit.runners.MethodSorters
import org.junit.{BeforeClass, FixMethodOrder, Test}

object SalesPredictionJobsTest {
  @BeforeClass def load(): Unit = {
    LocalCalendar.url
    statements(new File(getClass.getResource("/salesprediction/sales.sql").toURI)).foreach(sql)
  }

  def job(env: String, start: String, end: String): Array[String] = Array(s"""{"env":"$env","startDate":"$start",""" +
    s""""endDate":"$end","jdbcUrl":"jdbc:mysql://127.0.0.1:3306/bi","username":"root","password":"","properties":{}}""")

  def oneHot(size: Int, index: Int): String = (0 until size).map(i => if (i == index) "1.0" else "0.0").mkString("[", ", ", "]")
}

/**
 * The sales prediction jobs in the order they run, on the rows of salesprediction/sales.sql (env 'sp'): the daily
 * features, the xgboost model trained on them, the plan's features of the next 30 days, the forecasts; then the
 * evaluation of forecasts against the sales (env 'se').
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SalesPredictionJobsTest {

  import SalesPredictionJobsTest._

  @Test def a_trainingDailyWritesEachDaysFeatures(): Unit = {
    BIMerchantProductTrainingDaily.main(job("sp", "2024-04-02", "2024-04-04"))
    val columns = "mp_id, price, sales_num, is_promotion, is_regular_product, positive_count, comments, color, size, " +
      "price_elastic, is_new_product, brand_id, store_id, merchant_id, company_id, data_dt, promotion_level, festival, " +
      "weekday, month, season, weather"
    // 11: price band 2, comment levels 1 and 2 of the defaults, red, a man's 41 (level 2), price elasticity 3 of
    // clothes, new on the 3rd, 30 off 200 = strength 15 ("higher"); 12: band 1, blue, no size, one in four = 25
    // ("highest", slot 5); 14 like 12 but without a promotion (no level); Thursday the 4th is Qingming (4), rain
    assertEquals(Seq(
      Seq(11, oneHot(3, 1), 14, 1, 1, oneHot(4, 0), oneHot(4, 1), oneHot(7, 0), oneHot(3, 1), oneHot(3, 2), 0, 31, 51, 61,
        1, "2024-04-04", oneHot(8, 3), oneHot(9, 4), oneHot(7, 4), oneHot(12, 3), oneHot(4, 0), oneHot(6, 3)).mkString("|"),
      Seq(12, oneHot(3, 0), 3, 1, 1, oneHot(4, 0), oneHot(4, 0), oneHot(7, 1), oneHot(3, -1), oneHot(3, 2), 0, 32, 51, 61,
        1, "2024-04-04", oneHot(8, 4), oneHot(9, 4), oneHot(7, 4), oneHot(12, 3), oneHot(4, 0), oneHot(6, 3)).mkString("|"),
      Seq(14, oneHot(3, 0), 6, 0, 1, oneHot(4, 0), oneHot(4, 0), oneHot(7, 1), oneHot(3, -1), oneHot(3, 2), 0, 32, 51, 61,
        1, "2024-04-04", oneHot(8, -1), oneHot(9, 4), oneHot(7, 4), oneHot(12, 3), oneHot(4, 0), oneHot(6, 3)).mkString("|")),
      rows(s"select $columns from ads.ads_merchant_product_training_daily where env = 'sp' and dt = '2024-04-04'"))
    // Wednesday the 3rd: a working day, cloudy, 11 new that day
    assertEquals(Seq(s"11|12|1|${oneHot(9, 0)}|${oneHot(7, 3)}|${oneHot(6, 1)}", s"12|3|0|${oneHot(9, 0)}|${oneHot(7, 3)}|${oneHot(6, 1)}",
      s"14|5|0|${oneHot(9, 0)}|${oneHot(7, 3)}|${oneHot(6, 1)}"),
      rows("select mp_id, sales_num, is_new_product, festival, weekday, weather from ads.ads_merchant_product_training_daily " +
        "where env = 'sp' and dt = '2024-04-03'"))
  }

  @Test def b_xgboostTrainingSavesAModel(): Unit = {
    XGBoostSalesPrediction.main(job("sp", "2024-04-02", "2024-04-04"))
    val models = "/user/mapred/env/sp/ml/saleprediction/model/xgboost/"
    assertTrue(HDFSUtil.isExists(models))
    assertTrue(new HDFSUtil(null).getLastestChildrenPathName(models).endsWith("###2024-04-02_2024-04-04"))
  }

  @Test def c_predictionPlanWritesTheNextThirtyDaysFeatures(): Unit = {
    BIMerchantProductPredictionPlanDaily.main(job("sp", "2024-04-04", "2024-04-04"))
    assertEquals(Seq("11|xgboost|5|30|2024-04-05|2024-05-04", "12|expsmoothing|5|30|2024-04-05|2024-05-04",
      "14|xgboost|5|30|2024-04-05|2024-05-04"),
      rows("select mp_id, mode_code, plan_id, count(*), min(predict_dt), max(predict_dt) from " +
        "dwd.dwd_mp_merchant_product_prediction_plan_inc where env = 'sp' and dt = '2024-04-04' and data_dt = '2024-04-04' " +
        "group by mp_id, mode_code, plan_id"))
    // Sunday the 7th is a working day moved for Qingming, 1 May is Labour Day (5); no weather is known for May
    assertEquals(Seq(s"11|2024-04-07|${oneHot(8, 3)}|${oneHot(9, 0)}|${oneHot(7, 0)}|${oneHot(6, 1)}",
      s"12|2024-05-01|${oneHot(8, 4)}|${oneHot(9, 5)}|${oneHot(7, 3)}|${oneHot(6, -1)}",
      s"14|2024-04-07|${oneHot(8, -1)}|${oneHot(9, 0)}|${oneHot(7, 0)}|${oneHot(6, 1)}"),
      rows("select mp_id, predict_dt, promotion_level, festival, weekday, weather from " +
        "dwd.dwd_mp_merchant_product_prediction_plan_inc where env = 'sp' and dt = '2024-04-04' and " +
        "(mp_id in (11, 14) and predict_dt = '2024-04-07' or mp_id = 12 and predict_dt = '2024-05-01')"))
  }

  @Test def d_salesPredictionForecastsEachPlannedDay(): Unit = {
    SalesPrediction.main(job("sp", "2024-04-04", "2024-04-04"))
    val forecasts = LocalSpark.spark.sql("select mp_id, arithmetic, sale_num, predict_sale_num, predict_dt from " +
      "ads.ads_sale_num_predict_result where env = 'sp' and dt = '2024-04-04'").collect()
    assertEquals(Map((11L, "xgboost") -> 30, (12L, "expsmoothing") -> 30, (14L, "xgboost") -> 30),
      forecasts.groupBy(r => (r.getLong(0), r.getString(1))).mapValues(_.length))
    // the model's own forecasts for 11 and 14 lie within the 3 .. 14 it learnt (the job passes 0 as the missing value, so
    // the one-hot features' zeros are missing); with two values at most over the 30 days the job leaves them out (null)
    val request = new com.calvatro.horse.spark.ds.DataSetRequest
    request.setEnv("sp")
    request.setStartDate("2024-04-04")
    val predictions = XGBoostSalesPrediction.predict(request).collect()
    assertEquals(60, predictions.length)
    predictions.foreach(r => assertTrue(r.toString, r.getLong(0) == 1 && Set(11L, 14L)(r.getLong(1)) && r.getInt(2) >= 3 && r.getInt(2) <= 14))
    assertTrue(forecasts.filter(_.getLong(0) != 12).forall(r => r.isNullAt(2) && r.isNullAt(3)))
    // the smoothing goes on from 12's 0 .. 0, 3, 3 of the 15 days before the 4th: 3 on the 5th, rising, the last
    // capped (sale_num) at the job's tolerance above the mean
    val twelve = forecasts.filter(_.getLong(0) == 12).sortBy(_.getString(4)).map(r => (r.getLong(2), r.getLong(3)))
    assertEquals((3L, 3L), twelve.head)
    assertTrue(twelve.mkString, twelve.sliding(2).forall(p => p(0)._2 <= p(1)._2) && twelve.forall(p => p._1 <= p._2 && p._1 <= 10))
  }

  @Test def e_evaluationLabelsEachForecastAgainstTheSales(): Unit = {
    insert("ads.ads_sale_num_predict_result", "env='se', dt='2024-04-04'", "company_id, mp_id, sale_num, predict_sale_num, " +
      "predict_dt, arithmetic", "(1, 11, 10, 10, '2024-04-05', 'xgboost')", "(1, 12, 4, 4, '2024-04-05', 'expsmoothing')",
      "(2, 13, 1, 1, '2024-04-05', 'xgboost')")
    insert("dim.dim_mp", "env='se'", "id, company_id, merchant_id, store_id, code", "(11, 1, 61, 51, 'c11')", "(13, 2, 62, 52, 'c13')")
    insert("ads.ads_merchant_product_daily", "env='se', dt='2024-04-05'", "id, company_id, sale_mp_num", "(11, 1, 5)",
      "(11, 1, 3)", "(13, 2, 100)")
    BISalePredictEvaluationDaily.main(job("se", "2024-04-04", "2024-04-04"))
    // 11: 10 against 8 is within 2 (label 0); 12: 4 against no sale is above 2, not above 5 (1); 13: 1 against 100
    // is off by 0.99, above 1 / log10(100) (2)
    assertEquals(Seq("1|11|61|51|c11|10|xgboost|2024-04-05|2024-04-04|8|0|4.0|2.0",
      "1|12|null|null|null|4|expsmoothing|2024-04-05|2024-04-04|0|1|16.0|4.0",
      "2|13|62|52|c13|1|xgboost|2024-04-05|2024-04-04|100|2|9801.0|99.0"),
      rows("select company_id, mp_id, merchant_id, store_id, code, predict_sales_num, arithmetic, predict_dt, data_dt, " +
        "actual_sales_num, label, mse, mae from ads.ads_sale_num_predict_result_evaluation_daily where env = 'se' and dt = '2024-04-04'"))
    // all forecasts, then each company's
    assertEquals(Seq("-1|3273.667|35.0", "1|10.0|3.0", "2|9801.0|99.0"),
      rows("select company_id, round(mse, 3), mae from ads.ads_total_predict_result_evaluation_daily where env = 'se' and dt = '2024-04-05'"))
    assertNotNull(LocalSpark.spark.table("ads.ads_sale_num_predict_result_evaluation_daily").where("env = 'se' and dt = '2024-04-03'").count())
  }
}
