package com.calvatro.horse.spark.dw

import com.calvatro.horse.spark.LocalSpark
import com.calvatro.horse.spark.common.IndicatorUtil.IndicatorDefinition
import com.calvatro.horse.spark.common.SysChannelUtil.SysChannel
import com.calvatro.horse.spark.common.{DataUtil, IndicatorUtil, SysChannelUtil, URLUtil}
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.mutable

/** The rules the dw jobs rest on: traffic sources of a referrer, channel lookups, indicator settings, price bands. */
class DwRulesTest {

  @Test def referrerGivesSourceTypeAndName(): Unit = {
    def source(pre: String, cur: String) = URLUtil.calcURLSource(pre, cur).mkString("|")
    assertEquals("1|1|direct", source(null, "http://m.shop.com/index"))
    assertEquals("1|1|direct", source("http://m.shop.com/search", "http://m.shop.com/index"))
    assertEquals("2|2|www.baidu.com", source("https://www.baidu.com/s?wd=flu", "http://m.shop.com/index"))
    assertEquals("6|2|www.bing.com", source("https://www.bing.com/search", null))
    assertEquals("99|99|m.other.com", source("http://m.other.com/a", "http://m.shop.com/index"))
    // no page to compare: the referrer's host is still taken
    assertEquals("99|99|m.other.com", source("http://m.other.com/a", null))
  }

  @Test def channelsAreFoundByCodeOrName(): Unit = {
    val channels = mutable.Map("7_C1" -> SysChannel(7, "C1", "shop", 1), "7_shop" -> SysChannel(7, "C1", "shop", 1))
    assertEquals(Seq("C1", "C1", "-99"), Seq("C1", "shop", "X9").map(SysChannelUtil.getChannelCode(channels, 7, _)))
    assertEquals(Seq("shop", ""), Seq("C1", "X9").map(SysChannelUtil.getChannelName(channels, 7, _)))
    assertEquals(Seq("B2B", "O2O", "B2C", "ERP", "-99", "-99"),
      Seq[Integer](7, 44, 45, 10, 1, null).map(SysChannelUtil.convertChannelCode))
  }

  @Test def indicatorFallsBackToAllChannelsThenDefault(): Unit = {
    def setting(channel: String, value: String) =
      s"7_tag_${channel}_level" -> IndicatorDefinition(7, "tag", channel, "n", "level", null, null, null, value, "1")
    val settings = mutable.Map(setting("C1", "30"), setting("-1", "40"))
    assertEquals(Seq(30, 40, 100), Seq(("C1", 7L), ("C2", 7L), ("C1", 8L)).map { case (channel, company) =>
      IndicatorUtil.getValue(settings, company, "tag", channel, "level", 100)
    })
  }

  @Test def priceBandsAreParsedFromTheSetting(): Unit = {
    val bands = DataUtil.splitCategoryLevelString("category_name:A|category_price:0,200|category_level:low%" +
      "category_level:high|category_name:B|category_price:500,1000", LocalSpark.spark)
    assertEquals(Seq("A|low|0|200", "B|high|500|1000"), bands.collect().map(_.mkString("|")).toSeq)
  }
}
