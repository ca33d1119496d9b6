package com.calvatro.horse.spark.common

import org.joda.time.{DateTime, Period}
import org.junit.Assert._
import org.junit.Test

class DateUtilTest {

  private def day(s: String) = DateTime.parse(s)

  @Test def rangesIncludeBothEnds(): Unit = {
    assertEquals(Seq("2024-02-28", "2024-02-29", "2024-03-01"),
      DateUtil.dateRange(day("2024-02-28"), day("2024-03-01"), Period.days(1)).map(DateUtil.getDateDayString).toSeq)
    assertEquals(Seq("2024-03-01", "2024-02-29"),
      DateUtil.dateReverseRange(day("2024-03-01"), day("2024-02-29"), Period.days(1)).map(DateUtil.getDateDayString).toSeq)
    assertTrue(DateUtil.dateRange(day("2024-03-02"), day("2024-03-01"), Period.days(1)).isEmpty)
  }

  @Test def weeksRunMondayToSunday(): Unit = {
    // 2024-03-06 is a Wednesday, 2024-03-10 a Sunday
    for (d <- Seq("2024-03-04", "2024-03-06", "2024-03-10")) {
      assertEquals("2024-03-04", DateUtil.getWeekStart(day(d)))
      assertEquals("2024-03-10", DateUtil.getWeekEnd(day(d)))
      assertEquals("2024-02-26", DateUtil.getPreviousWeekStartDt(day(d)))
      assertEquals("2024-03-03", DateUtil.getPreviousWeekEndDt(day(d)))
    }
  }

  @Test def monthsSeasonsAndYears(): Unit = {
    val d = day("2024-03-31")
    assertEquals(Seq("2024-03-01", "2024-03-31", "2024-02-01", "2024-02-29"),
      Seq(DateUtil.getMonthStart(d), DateUtil.getMonthEnd(d), DateUtil.getPreviousMonthStart(d), DateUtil.getPreviousMonthEnd(d)))
    assertEquals(Seq("2024-01-01", "2024-03-31", "2023-10-01", "2023-12-31"),
      Seq(DateUtil.getCurrentSeasonStart(d), DateUtil.getCurrentSeasonEnd(d),
        DateUtil.getPreviousSeasonStart(d), DateUtil.getPreviousSeasonEnd(d)))
    assertEquals(Seq("2024-01-01", "2024-12-31", "2023-01-01", "2023-12-31"),
      Seq(DateUtil.getCurrentYearStart(d), DateUtil.getCurrentYearEnd(d),
        DateUtil.getPreviousYearStart(d), DateUtil.getPreviousYearEnd(d)))
  }

  @Test def seasonEndsOfTheLastDayOfALongMonth(): Unit = {
    assertEquals("2024-06-30", DateUtil.getCurrentSeasonEnd(day("2024-05-31")))
    assertEquals("2024-06-30", DateUtil.getPreviousSeasonEnd(day("2024-08-31")))
  }

  @Test def dayShifts(): Unit = {
    assertEquals("2024-02-28", DateUtil.getDaysBefore("2024-03-01", 2))
    assertEquals("2024-03-03", DateUtil.getDaysBefore("2024-03-01", -2))
    assertEquals("2024-03-01", DateUtil.getDaysAfter("2024-02-28", 2))
    val late = DateUtil.getDateTime("2024-03-01")
    assertEquals(1, DateUtil.getDateDiff(new java.util.Date(late.getTime - 600000), late).intValue)
  }
}
