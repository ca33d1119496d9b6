package com.calvatro.horse.spark.salesprediction

import com.calvatro.horse.spark.common.EnvConfigUtil
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.{ClothSize, PriceElastic, ProductComment, RegularProduct}
import com.calvatro.horse.spark.salesprediction.BIMerchantProductTrainingUtil._
import com.calvatro.horse.spark.salesprediction.SalesPredictionJobsTest.oneHot
import com.calvatro.horse.spark.salesprediction.common.WeatherUtil
import com.calvatro.horse.spark.salesprediction.promotion.PromotionFeatureProcess
import com.calvatro.horse.spark.{LocalCalendar, LocalSpark}
import com.google.common.collect.Range
import org.junit.Assert.assertEquals
import org.junit.Test

/** The calendar, weather, promotion and business feature rules the sales prediction jobs rest on. */
class SalesPredictionRulesTest {

  private def festival(day: String, weekDay: Int, url: String = LocalCalendar.url + "/api.php?query=#dt#") =
    CalendarFeatureProcessor.generateFestivalArray(url.replace("#dt#", day), weekDay).indexOf(1D)

  @Test def festivalsFromTheCalendarOverTheWeekend(): Unit = {
    // Qingming's days off (4) on a Thursday and a Saturday, the Sunday after it a working day (0); Spring Festival (3)
    // is February's one holiday (an object, not an array); an ordinary Saturday is a weekend (1)
    assertEquals(Seq(4, 4, 0, 3, 1, 0), Seq(festival("20240404", 4), festival("20240406", 6), festival("20240407", 0),
      festival("20240211", 0), festival("20240309", 6), festival("20240312", 2)))
    // when the calendar cannot be reached the day of the week decides
    assertEquals(Seq(1, 0), Seq(festival("20240404", 0, "http://127.0.0.1:1/#dt#"), festival("20240404", 4, "http://127.0.0.1:1/#dt#")))
  }

  @Test def weatherOfPastDaysFromThePageAndOfComingDaysFromTheForecastCodes(): Unit = {
    val page = LocalCalendar.url + "/shanghai/20240305.html"
    assertEquals(oneHot(6, 2), java.util.Arrays.toString(CalendarFeatureProcessor.generateWeatherArray(
      com.calvatro.horse.api.common.HttpClientUtil.doGet(page))))
    val forecast = CalendarFeatureProcessor.forecastWeatherRemoteUrl
    assertEquals(Seq(0, 3, 4, 5), Seq(0, 3, 4, 6).map(CalendarFeatureProcessor.generateForecastWeatherArray(forecast, _).indexOf(1D)))
    // the first kind named wins (中雨转阴 is overcast); codes are compared as two-digit text ("4" is no rain)
    assertEquals(Seq(0, 2, 3, 5), Seq("晴转多云", "中雨转阴", "雨夹雪", "雾").map(WeatherUtil.getWeatherPositionByWeatherString))
    assertEquals(Seq(0, 3, 5, 3, 5, 4, 5), Seq("00", "07", "4", "19", "20", "27", "53").map(WeatherUtil.getWeatherPositionByWeatherCode))
    assertEquals(Seq(3, 0, 1, 2, 3), Seq(2, 3, 8, 11, 12).map(CalendarFeatureProcessor.generateSeasonArray(_).indexOf(1D)))
  }

  @Test def promotionStrengthAndItsLevel(): Unit = {
    // discount: the content; price off: content / condition in percent; n free in m: likewise; others -1
    assertEquals(Seq(85.0, 15.0, 25.0, 33.0, -1.0), Seq((1, 200L, 2, 85), (1, 200L, 3, 30), (2, 4L, 4, 1), (1, 3L, 3, 1),
      (2, 5L, 1, 1)).map((PromotionFeatureProcess.genPromotionStrength _).tupled))
    val bands = Map(Range.closedOpen[java.lang.Double](0d, 5d) -> "low", Range.closedOpen[java.lang.Double](5d, 10d) -> "middle",
      Range.closedOpen[java.lang.Double](10d, 15d) -> "high", Range.closedOpen[java.lang.Double](15d, 20d) -> "higher",
      Range.closedOpen[java.lang.Double](20d, 100d) -> "highest")
    // a bound belongs to the band above it; 100 and -1 have no slot
    assertEquals(Seq(oneHot(8, 0), oneHot(8, 1), oneHot(8, 3), oneHot(8, 4), oneHot(8, -1), oneHot(8, -1)),
      Seq(0.0, 5.0, 19.9, 25.0, 100.0, -1.0).map(PromotionFeatureProcess.getPromotionLevel(bands, _)))
  }

  @Test def businessFeaturesOfTheDefaultAndConfiguredSettings(): Unit = {
    val request = new DataSetRequest
    val spark = LocalSpark.spark
    val sizes = getJsonMap(EnvConfigUtil.CONFIG_KEY_CLOTH_SIZE, request, spark, classOf[ClothSize])
    // a woman's M (2), a man's 39 (1), 45 of no sex read as a man's (3), XXL one of "L,XL,XXL,XXXL" (3), 61 in no range
    assertEquals(Seq(oneHot(3, 1), oneHot(3, 0), oneHot(3, 2), oneHot(3, 2), oneHot(3, -1)),
      Seq(("female", "M"), ("male", "39"), ("", "45"), ("female", "XXL"), ("male", "61")).map { case (sex, size) =>
        getSizeFeature(sex, sizes, size) })
    // a path that starts with the sex's character names it too
    assertEquals(Seq("female", "male", ""), Seq("服装>女装", "男装>衬衫", null).map(judgeCategorySex))
    val comments = getJsonMap(EnvConfigUtil.CONFIG_KEY_PRODUCT_COMMENT, request, spark, classOf[ProductComment])
    assertEquals(Seq(oneHot(4, 3), oneHot(4, 1), oneHot(4, -1)), Seq(100L, 10L, -1L).map(getCommentsLevel(comments, _)))
    // no price (-1) is the lowest band
    assertEquals(Seq(oneHot(3, 0), oneHot(3, 1), oneHot(3, 2), oneHot(3, 0)), Seq(99.99, 100.0, 500.0, -1.0).map(getPriceLevelFeature))
    val regular = getJsonMap(EnvConfigUtil.CONFIG_KEY_REGULAR_PRODUCT, request, spark, classOf[RegularProduct])
    assertEquals(Seq(1, 0), Seq("护肤品>面霜", "数码").map(getRegularProduct(regular, _)))
    val elastic = getJsonMap(EnvConfigUtil.CONFIG_KEY_PRICE_ELASTIC, request, spark, classOf[PriceElastic])
    assertEquals(Seq(oneHot(3, 2), oneHot(3, -1)), Seq("数码>手机", "食品").map(getPriceElasticFeature(elastic, _)))
    // a configured setting writes its quotes as backslashes
    request.properties.setProperty(request.getKey(EnvConfigUtil.CONFIG_KEY_PRICE_ELASTIC),
      """[{\category_name\: \食品\, \price_elastic\: \1\}]""")
    val configured = getJsonMap(EnvConfigUtil.CONFIG_KEY_PRICE_ELASTIC, request, spark, classOf[PriceElastic])
    assertEquals(Seq(oneHot(3, 0), oneHot(3, -1)), Seq("食品", "数码").map(getPriceElasticFeature(configured, _)))
    // a woman's L of a configured setting is L's (2), not that of "XL,XXL" (3)
    request.properties.setProperty(request.getKey(EnvConfigUtil.CONFIG_KEY_CLOTH_SIZE), Seq("S" -> 1, "M" -> 1, "L" -> 2, "XL,XXL" -> 3)
      .map { case (size, level) => s"{\\sex\\: \\female\\, \\size\\: \\$size\\, \\size_level\\: \\$level\\, \\type\\: \\1\\}" }.mkString("[", ",", "]"))
    assertEquals(Seq(oneHot(3, 1), oneHot(3, 2)), Seq("L", "XXL").map(getSizeFeature("female",
      getJsonMap(EnvConfigUtil.CONFIG_KEY_CLOTH_SIZE, request, spark, classOf[ClothSize]), _)))
  }
}
