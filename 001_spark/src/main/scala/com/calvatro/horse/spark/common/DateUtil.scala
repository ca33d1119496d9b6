/*
 * Formats, parses and shifts calendar dates, and mostly returns them as "yyyy-MM-dd" strings for
 * the current day or for the bounds of a week, month, quarter or year around a given DateTime.
 * There are three shared SimpleDateFormat instances. Each use of one of them is wrapped in
 * synchronized on that instance, because SimpleDateFormat keeps mutable parsing state. Most other
 * methods build a new formatter and a java.util.Calendar on each call, so they share no state. All
 * Calendar arithmetic runs in the JVM's default time zone and locale.
 */
package com.calvatro.horse.spark.common

import java.text.{ParseException, SimpleDateFormat}
import java.util.{Calendar, Date}

import org.joda.time.{DateTime, Period}

object DateUtil {
  val dayFormat = "yyyy-MM-dd"
  val monthFormatStr = "yyyy-MM"
  val dayNumberFormat = "yyyyMMdd"
  /**
   * Shared by month() only, and only used inside monthFormat.synchronized.
   */
  val monthFormat=new SimpleDateFormat("yyyy-MM")
  /**
   * Shared by today, yesterday, doubleYesterday, tomorrow, tranTimeToLongDay and tranTimeToString.
   * Each of them locks on this instance before formatting or parsing.
   */
  val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
  val timeFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")
  /**
   * Measured in seconds, so second and minute are the divisors that getDateGap expects as its
   * field argument. For example, passing minute (60) makes it return whole minutes.
   */
  val second = 1
  val minute = second * 60

  /*
    获得今天的天期
   */
  def today(): String = {
    dateFormat.synchronized { dateFormat.format(new Date()) }
  }

  /*
    获得昨天的天期
   */
  def yesterday(): String = {
    // Subtracts a fixed 86,400,000 ms from the current instant instead of stepping back one
    // calendar day.
    dateFormat.synchronized { dateFormat.format(new Date(new Date().getTime - 24 * 3600 * 1000L)) }
  }

  /*
  获得前天的天期
 */
  def doubleYesterday(): String = {
    dateFormat.synchronized { dateFormat.format(new Date(new Date().getTime - 24 * 3600 * 1000L*2)) }
  }
  /**
    * 取当前月份
    * @return
    */
  def month(): String = {
    monthFormat.synchronized { monthFormat.format(new Date()) }
  }
  /*
    获得明天的天期
   */
  def tomorrow(now: DateTime): String = {
    // Uses the instant of the given DateTime, not the system clock, plus exactly 24 hours. The
    // result is formatted in the default time zone.
    dateFormat.synchronized { dateFormat.format(new Date(now.getMillis + 24 * 3600 * 1000L)) }
  }


  def now(): String = {
    timeFormat.synchronized { timeFormat.format(new Date()) }
  }

  /**
   * Lazily yields from, from+step, from+2*step and so on, up to and including to. If from is after
   * to, the iterator is empty. A zero step never passes to, so the iterator never ends. For
   * example, with a step of one day, the 1st to the 3rd gives the 1st, 2nd and 3rd.
   */
  def dateRange(from: DateTime, to: DateTime, step: Period): Iterator[DateTime] = {
    Iterator.iterate(from)(_.plus(step)).takeWhile(!_.isAfter(to))
  }

  /**
   * Mirror of dateRange that walks backwards: it keeps from, from-step and so on while each value
   * is not before to. It is empty when from is already before to.
   */
  def dateReverseRange(from: DateTime, to: DateTime, step: Period): Iterator[DateTime] = {
    Iterator.iterate(from)(_.minus(step)).takeWhile(!_.isBefore(to))
  }

  def getDateDayString(date: DateTime): String = {
    date.toString(dayFormat)
  }

  /**
   * The pattern parameter shadows the dayFormat field, so callers choose any Joda pattern.
   */
  def getDateDayString(date: DateTime, dayFormat: String): String = {
    date.toString(dayFormat)
  }

  /**
   * DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Sunday is remapped to 8, so adding 2-dayofweek
   * always lands on the Monday of a Monday-to-Sunday week. For example, a Wednesday (4) moves back
   * 2 days, and a Sunday (8) moves back 6 days to the preceding Monday.
   */
  def getWeekStart(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    var dayofweek: Int = cal.get(Calendar.DAY_OF_WEEK)
    if (dayofweek == 1) {
      dayofweek += 7
    }
    cal.add(Calendar.DATE, 2 - dayofweek)
    val formatDay: String = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取本周周末日期(周日时间)
    *
    * @param day
    * @return
    */

  def getWeekEnd(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    var dayofweek: Int = cal.get(Calendar.DAY_OF_WEEK)
    if (dayofweek == 1) {
      dayofweek += 7
    }
    cal.add(Calendar.DATE, 2 - dayofweek)
    cal.add(Calendar.DAY_OF_WEEK, 6)
    val formatDay: String = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 上周开始日期(周一)
    *
    * @param day
    * @return
    */
  def getPreviousWeekStartDt(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    var dayofweek: Int = cal.get(Calendar.DAY_OF_WEEK)
    if (dayofweek == 1) {
      dayofweek += 7
    }
    cal.add(Calendar.DATE, 2 - dayofweek)
    cal.add(Calendar.DAY_OF_YEAR, -7)
    val formatDay: String = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 上周结束日期(周日时间)
    *
    * @param day
    * @return
    */
  def getPreviousWeekEndDt(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    var dayofweek: Int = cal.get(Calendar.DAY_OF_WEEK)
    if (dayofweek == 1) {
      dayofweek += 7
    }
    cal.add(Calendar.DATE, 2 - dayofweek)
    cal.add(Calendar.DAY_OF_WEEK, 6)
    cal.add(Calendar.DAY_OF_YEAR, -7)
    val formatDay: String = dateFormat.format(cal.getTime)
    formatDay

  }

  /**
    * 获取当月月初
    *
    * @param day
    * @return
    */
  def getMonthStart(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    // getActualMinimum(DAY_OF_MONTH) is 1, so the time of day is kept and only the day changes.
    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH))
    val formatDay = dateFormat.format(cal.getTime)
    formatDay

  }

  /**
    * 获取当月月尾
    *
    * @param day
    * @return
    */
  def getMonthEnd(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
    val formatDay = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取前一个月月初
    *
    * @param day
    * @return
    */
  def getPreviousMonthStart(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    // The Calendar clamps the day when it subtracts the month, so day 31 of month 3 becomes the
    // last day of month 2 rather than spilling into month 3. The day is then overwritten anyway.
    cal.add(Calendar.MONTH, -1)
    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH))
    val formatDay = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取前一个月月末
    *
    * @param day
    */
  def getPreviousMonthEnd(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    cal.add(Calendar.MONTH, -1)
    // The maximum is taken after the month shift, so it reflects the previous month's length,
    // including 29 in a leap-year February.
    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
    val formatDay = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取当季开始日期
    *
    * @param day
    * @return
    */
  def getCurrentSeasonStart(day: DateTime): String = {
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 for the range tests. The values set
    // below are the zero-based first months of each quarter: 0, 3, 6 and 9.
    val currentMonth: Int = cal.get(Calendar.MONTH) + 1
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    if (currentMonth >= 1 && currentMonth <= 3) cal.set(Calendar.MONTH, 0)
    else if (currentMonth >= 4 && currentMonth <= 6) cal.set(Calendar.MONTH, 3)
    else if (currentMonth >= 7 && currentMonth <= 9) cal.set(Calendar.MONTH, 6)
    else if (currentMonth >= 10 && currentMonth <= 12) cal.set(Calendar.MONTH, 9)
    cal.set(Calendar.DATE, 1)
    val formatDay: String = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取当季季末
    *
    * @param day
    * @return
    */
  def getCurrentSeasonEnd(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    val currentMonth: Int = cal.get(Calendar.MONTH) + 1
    // The day is reset to 1 before the month is changed. Without this, a lenient Calendar would
    // turn day 31 of month 5 set to month 6 into day 1 of month 7. getActualMaximum would then
    // report July's length and give the wrong quarter end.
    cal.set(Calendar.DAY_OF_MONTH, 1)
    if (currentMonth >= 1 && currentMonth <= 3) cal.set(Calendar.MONTH, 2)
    else if (currentMonth >= 4 && currentMonth <= 6) cal.set(Calendar.MONTH, 5)
    else if (currentMonth >= 7 && currentMonth <= 9) cal.set(Calendar.MONTH, 8)
    else if (currentMonth >= 10 && currentMonth <= 12) cal.set(Calendar.MONTH, 11)
    cal.set(Calendar.DAY_OF_MONTH,
      cal.getActualMaximum(Calendar.DAY_OF_MONTH))
    val formatDay: String = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取上季开始日期
    *
    * @param day
    * @return
    */
  def getPreviousSeasonStart(day: DateTime): String = {
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    // Shifting back three months first means the quarter test below picks the previous quarter,
    // including across years. For example, month 2 becomes month 11 of the prior year, which gives
    // the 1st of October of that year.
    cal.add(Calendar.MONTH, -3)
    val currentMonth: Int = cal.get(Calendar.MONTH) + 1
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    if (currentMonth >= 1 && currentMonth <= 3) cal.set(Calendar.MONTH, 0)
    else if (currentMonth >= 4 && currentMonth <= 6) cal.set(Calendar.MONTH, 3)
    else if (currentMonth >= 7 && currentMonth <= 9) cal.set(Calendar.MONTH, 6)
    else if (currentMonth >= 10 && currentMonth <= 12) cal.set(Calendar.MONTH, 9)
    cal.set(Calendar.DATE, 1)
    val formatDay: String = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取上季季末
    *
    * @param day
    * @return
    */
  def getPreviousSeasonEnd(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    // Same three-month shift as getPreviousSeasonStart. After it, the day-1 reset and the month
    // change follow the order explained in getCurrentSeasonEnd.
    cal.add(Calendar.MONTH, -3)
    val currentMonth: Int = cal.get(Calendar.MONTH) + 1
    cal.set(Calendar.DAY_OF_MONTH, 1)
    if (currentMonth >= 1 && currentMonth <= 3) cal.set(Calendar.MONTH, 2)
    else if (currentMonth >= 4 && currentMonth <= 6) cal.set(Calendar.MONTH, 5)
    else if (currentMonth >= 7 && currentMonth <= 9) cal.set(Calendar.MONTH, 8)
    else if (currentMonth >= 10 && currentMonth <= 12) cal.set(Calendar.MONTH, 11)
    cal.set(Calendar.DAY_OF_MONTH,
      cal.getActualMaximum(Calendar.DAY_OF_MONTH))
    val formatDay: String = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取本年年初
    *
    * @param day
    * @return
    */
  def getCurrentYearStart(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    // getActualMinimum(Calendar.YEAR) is 1 for the Gregorian calendar, so DAY_OF_YEAR is set to 1,
    // which is January 1 of the given year.
    cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.YEAR))
    val formatDay = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取本年年末
    *
    * @param day
    * @return
    */
  def getCurrentYearEnd(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    // Moves to January 1 of the next year, then subtracts one day. This yields December 31 without
    // having to know whether the year is a leap year.
    cal.add(Calendar.YEAR, 1)
    cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.YEAR))
    cal.add(Calendar.DAY_OF_YEAR, -1)
    val formatDay = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取上一年年初
    *
    * @param day
    * @return
    */
  def getPreviousYearStart(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    cal.add(Calendar.YEAR, -1)
    cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.YEAR))
    val formatDay = dateFormat.format(cal.getTime)
    formatDay
  }

  /**
    * 获取上一年年末
    *
    * @param day
    */
  def getPreviousYearEnd(day: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(day.toDate)
    // January 1 of the given year minus one day is December 31 of the previous year.
    cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.YEAR))
    cal.add(Calendar.DAY_OF_YEAR, -1)
    val formatDay = dateFormat.format(cal.getTime)
    formatDay
  }

  def getMonthString(date: DateTime): String = {
    date.toString(monthFormatStr)
  }

  /**
   * interval is added as calendar days, so a negative interval moves backwards. Month and year
   * rollovers are handled by the Calendar.
   */
  def getDaysAfter(dt: DateTime, interval: Int): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal: Calendar = Calendar.getInstance()
    cal.setTime(dt.toDate)
    cal.add(Calendar.DATE, interval)
    val afterDay = dateFormat.format(cal.getTime)
    afterDay
  }

  /**
    * 获取当月第一天
    *
    * @param dt
    * @return
    */
  def getFirstDayOfMonth(dt: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val c: Calendar = Calendar.getInstance()
    c.setTime(dt.toDate)
    c.add(Calendar.MONTH, 0)
    c.set(Calendar.DAY_OF_MONTH, 1)
    val firstDayOfMonth: String = dateFormat.format(c.getTime)
    firstDayOfMonth
  }

  /**
    * 获取当月最后一天
    *
    * @param dt
    * @return
    */
  def getEndDayOfMonth(dt: DateTime): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val c: Calendar = Calendar.getInstance()
    c.setTime(dt.toDate)
    c.add(Calendar.MONTH, 0)
    // The maximum is read from the Calendar after setTime, so it gives 28, 29, 30 or 31 to match
    // the given month.
    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH))
    dateFormat.format(c.getTime)
  }

  /**
    * 时间差
    *
    * @param later
    * @param before
    * @param field
    * @return
    */
  def getDateGap(later: Date, before: Date, field: Integer): Option[Long] = {
    // Returns None if either date is null. Otherwise it divides the millisecond gap by 1000 and
    // then by field, the number of seconds per unit, with truncation toward zero. For example, a
    // 150,000 ms gap with field 60 gives 2. A field of 0 throws ArithmeticException.
    if (later != null && before != null) {
      Some((later.getTime - before.getTime) / 1000 / field)
    } else {
      None
    }
  }

  /**
    * 返回字符型日期的Date型
    *
    * @param dateTime
    * @return
    */
  def getDateTime(dateTime: String): Date = {
    // Throws ParseException if the text cannot be read as yyyy-MM-dd. The parse starts at the
    // beginning of the string and may ignore trailing characters.
    new SimpleDateFormat("yyyy-MM-dd").parse(dateTime)
  }

  def getDaysBefore(dt: Date, interval: Int): String = {
    //JAVA日期处理类
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal = Calendar.getInstance
    cal.setTime(dt)
    // interval is negated, so a positive value moves into the past.
    cal.add(Calendar.DATE, -interval)
    val beforeDay: String = dateFormat.format(cal.getTime)
    beforeDay
  }

  def getDaysBefore(dt: DateTime, interval: Int): String = {
    //JAVA日期处理类
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal = Calendar.getInstance
    cal.setTime(dt.toDate)
    cal.add(Calendar.DATE, -interval)
    dateFormat.format(cal.getTime)
  }

  //传入yyyy-MM-dd的字符串
  def getDaysBefore(dt: String, interval: Int): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal = Calendar.getInstance
    // The parsed string gives midnight of that day, and the result is formatted back with the same
    // pattern.
    cal.setTime(dateFormat.parse(dt))
    cal.add(Calendar.DATE, -interval)
    val beforeDay: String = dateFormat.format(cal.getTime)
    beforeDay
  }

  def getDaysAfter(dt: Date, interval: Int): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    val cal = Calendar.getInstance
    cal.setTime(dt)
    cal.add(Calendar.DATE, interval)
    val afterDay = dateFormat.format(cal.getTime)
    afterDay
  }

  //传入yyyy-MM-dd的字符串
  def getDaysAfter(dtStr: String, interval: Int): String = {
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd")
    // Throws ParseException on text that is not in yyyy-MM-dd form.
    val dt = dateFormat.parse(dtStr)
    val cal = Calendar.getInstance
    cal.setTime(dt)
    cal.add(Calendar.DATE, interval)
    val afterDay = dateFormat.format(cal.getTime)
    afterDay
  }

  /**
    * 两个日期中间的天数
    *
    * @param start
    * @param end
    * @return
    */
  def getDateDiff(start: Date, end: Date): Integer = {
    // Both ends are first truncated to midnight so that only calendar days count. Rounding the
    // division absorbs 23- or 25-hour days at daylight-saving changes. For example, 23:00 on day 1
    // to 01:00 on day 3 gives 2. The result is negative when end is before start.
    val startDay = getStartOfDate(start)
    val endDay = getStartOfDate(end)
    val diffDay = Math.round((endDay.getTime - startDay.getTime) / 1000.0 / 3600 / 24)
    diffDay.toInt
  }

  /**
    * 两个日期中间的分钟数
    *
    * @param start
    * @param end
    * @return
    */
  def getDateDiffMinute(start: Date, end: Date): Integer = {
    // Integer division truncates partial minutes, so a 90-second gap gives 1. The Long is then
    // narrowed to Int.
    val diffMinute = (end.getTime - start.getTime) / 1000 / 60
    diffMinute.toInt
  }

  /**
    * 返回给定日期类型的当天的0点(00:00:00.000)的日期对象
    *
    * @param date
    * @return
    */
  def getStartOfDate(date: Date): Date = {
    // Works in the default time zone. All four time fields must be cleared so that dates from the
    // same day compare equal in getDateDiff.
    val c = Calendar.getInstance
    c.setTime(date)
    c.set(Calendar.MILLISECOND, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.HOUR_OF_DAY, 0)
    c.getTime
  }

  def tranTimeToLong(tm: String): Long = {
    // Returns epoch milliseconds for a "yyyy-MM-dd HH:mm:ss" string read in the default time zone.
    // Text that does not match throws ParseException.
    val fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val dt = fm.parse(tm)
    val tim: Long = dt.getTime
    tim
  }
  @throws(classOf[ParseException])
  def tranTimeToLongDay(tm: String): Long = {
    // The result is the epoch milliseconds of midnight on that day. The shared formatter is locked
    // because other callers use the same instance.
    val dt = dateFormat.synchronized { dateFormat.parse(tm) }
    val tim: Long = dt.getTime
    tim
  }

  def tranTimeToString(tm: Long): String = {
    // Only the date part survives, so any time of day in tm is dropped from the output.
    val tim = dateFormat.synchronized { dateFormat.format(new Date(tm)) }
    tim
  }

}
