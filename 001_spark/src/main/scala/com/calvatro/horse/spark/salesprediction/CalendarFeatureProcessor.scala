/*
 * Builds a Spark DataFrame of calendar features, one row per day from the request's start date to
 * its end date inclusive. For each day it fetches weather: history pages for past days, a JSON
 * forecast for days within a week ahead. It then fetches the holiday calendar and adds weekday,
 * month and season encodings. Each feature is a fixed-length 0/1 array with a single slot set, and
 * it is stored as its Arrays.toString text in a string column. Network failures are logged and
 * swallowed, so the affected feature falls back to its default.
 */
package com.calvatro.horse.spark.salesprediction

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util

import com.google.gson.reflect.TypeToken
import com.calvatro.horse.api.common.HttpClientUtil
import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.model.dto.{BaiduCalendarHolidayDTO, BaiduCalendarHolidayItemDTO}
import com.calvatro.horse.spark.common.{DateUtil, GsonUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.FestivalEnum
import com.calvatro.horse.spark.salesprediction.common.WeatherUtil
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}
import org.json.{JSONArray, JSONObject}
import org.jsoup.Jsoup

object CalendarFeatureProcessor {

	// the public holiday calendar and weather sites, settings (conf/config/salesprediction.properties)
	def calendarRemoteUrl: String = LocalConfigUtil.get("sales_prediction.calendar.url")
	def historyWeatherRemoteUrl: String = LocalConfigUtil.get("sales_prediction.weather.history.url")
	def forecastWeatherRemoteUrl: String = LocalConfigUtil.get("sales_prediction.weather.forecast.url")
	val gson = GsonUtil.getInstance
	val dateformat = new SimpleDateFormat("yyyy-MM-dd")

	/**
	 * Makes dateDiff + 1 rows, one for each day in the inclusive range, with the dt column in
	 * yyyy-MM-dd form.
	 */
	def getCalendarFeature(dataSetRequest: DataSetRequest): DataFrame = {
		val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
		val startDate = dateformat.parse(dataSetRequest.startDate)
		val endDate = dateformat.parse(dataSetRequest.endDate)
		val dateDiff = DateUtil.getDateDiff(startDate, endDate).intValue()
		val resultArray = new Array[Array[String]](dateDiff + 1)
		for (i <- 0 to dateDiff) {
			val dt = DateUtil.getDaysAfter(startDate, i)
			val date = dateformat.parse(dt)
			val calendar = java.util.Calendar.getInstance
			calendar.setTime(date)
			// Stays all zeros when the fetch throws or when the date is 7 or more days ahead, so
			// there is no weather slot set.
			var weatherArray = new Array[Double](6)
			val today = new java.util.Date()
			try {
				if (date.getTime < today.getTime) {
					//今天之前查询天气网站的历史天气情况
					val weatherUrl = historyWeatherRemoteUrl.replaceAll("#dt#", dt.replaceAll("-", ""))
					val weatherHtmlResult = HttpClientUtil.doGet(weatherUrl)
					weatherArray = generateWeatherArray(weatherHtmlResult)
				} else {
					//查询7天内的天气预报情况，只能查固定城市7天内的
					val weatherUrl = forecastWeatherRemoteUrl
					// A dateDiffToday of 0 means the date is today and selects the first forecast
					// entry.
					val dateDiffToday = DateUtil.getDateDiff(today, date).intValue()
					if (dateDiffToday < 7) {
						weatherArray = generateForecastWeatherArray(weatherUrl, dateDiffToday)
					}
				}
			} catch {
				// Catching every Throwable here means a weather failure costs only the weather
				// feature, and the row is still produced.
				case e: Throwable => println("weather server call exception " + e.getMessage + e)
			}

			val calendarUrl = calendarRemoteUrl.replaceAll("#dt#", dt.replaceAll("-", ""))
			// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0
			// for Sunday through 6 for Saturday. This matches the weekend check in
			// generateFestivalArray and the 7 weekday slots.
			val festivalStr = util.Arrays.toString(generateFestivalArray(calendarUrl, calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1))
			val weekdayStr = util.Arrays.toString(generateWeekdayArray(calendar.get(java.util.Calendar.DAY_OF_WEEK) - 1))
			// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, which the month and season
			// encoders expect.
			val monthStr = util.Arrays.toString(generateMonthArray(calendar.get(java.util.Calendar.MONTH) + 1))
			val seasonStr = util.Arrays.toString(generateSeasonArray(calendar.get(java.util.Calendar.MONTH) + 1))
			// Each feature column holds text such as "[0.0, 1.0, 0.0, ...]" rather than a numeric
			// array.
			val weatherStr = util.Arrays.toString(weatherArray)
			resultArray(i) = Array(dt, festivalStr, weekdayStr, monthStr, seasonStr, weatherStr)
		}
		//RDD按schema转成DataFrame
		val calendarRdd = spark.sparkContext.parallelize(resultArray).map(x => Row(x(0), x(1), x(2), x(3), x(4), x(5)))

		val schema = StructType(
			Seq(
				StructField("dt", StringType, nullable = true),
				StructField("festival", StringType, nullable = true),
				StructField("weekday", StringType, nullable = true),
				StructField("month", StringType, nullable = true),
				StructField("season", StringType, nullable = true),
				StructField("weather", StringType, nullable = true)
			)
		)
		// Every column is a string, in the order dt, festival, weekday, month, season, weather.
		val DF = spark.createDataFrame(calendarRdd, schema)
		DF
	}

	//生成伪one hot编码的天气
	def generateWeatherArray(weatherHtml: String): Array[Double] = {
		val weatherArray = new Array[Double](6)
		val doc = Jsoup.parse(weatherHtml)
		// Takes the first element with class cDRed. If there is none, get(0) throws, and the
		// caller's catch leaves the weather all zeros.
		val element = doc.getElementsByClass("cDRed").get(0).html()
		val position = WeatherUtil.getWeatherPositionByWeatherString(element)
		weatherArray(position) = 1D
		weatherArray
	}

	//生成七天天气预报的天气特征
	def generateForecastWeatherArray(url: String, dateDiff: Int): Array[Double] = {
		val weatherArray = new Array[Double](6)
		val weatherJsonResult = HttpClientUtil.doGet2JSONObject(url)
		// The forecast JSON holds its days in f.f1, indexed by the number of days from today.
		val weatherJsonObject = weatherJsonResult.getJSONObject("f").getJSONArray("f1").get(dateDiff).asInstanceOf[JSONObject]
		if (weatherJsonObject != null) {
			val weatherCode = weatherJsonObject.getString("fa")
			val position = WeatherUtil.getWeatherPositionByWeatherCode(weatherCode)
			weatherArray(position) = 1D
		}
		weatherArray
	}

	//生成节假日特征：0 工作日，1 周末，其余由FestivalEnum.matchHoliday匹配的假期决定
	//周六日默认为1，再叠加网站查询的放假/调休上班结果
	def generateFestivalArray(calendarUrl: String, weekDay: Int): Array[Double] = {
		// There are nine holiday slots: 0 is a workday, 1 is a weekend, and other indices come
		// from FestivalEnum.matchHoliday.
		val festivalFeature: Array[Double] = new Array[Double](9) // 存储假期特征
		var festivalTag: Int = 0 // 存储节假日类型
		if (weekDay == 0 || weekDay == 6) {
			festivalTag = 1 // 正常周末算节假日
		}
		try {
			val calendarJsonResult: JSONObject = HttpClientUtil.doGet2JSONObject(calendarUrl)
			// Only the first entry of the data array is inspected.
			val data: JSONObject = calendarJsonResult.getJSONArray("data").get(0).asInstanceOf[JSONObject]
			if (data.has("holiday")) {
				val selectday: AnyRef = data.get("selectday")
				val holidayData: AnyRef = data.get("holiday")
				val holidayList: util.ArrayList[BaiduCalendarHolidayDTO] = new util.ArrayList[BaiduCalendarHolidayDTO]()
				if (holidayData == null) {
				} else if (holidayData.isInstanceOf[JSONObject]) {
					// 如果该字段只有一条数据，解析的是JSONObject，如果有多条数据，解析的是JSONArray
					val holidayDTO: BaiduCalendarHolidayDTO = gson.fromJson(holidayData.toString, classOf[BaiduCalendarHolidayDTO])
					holidayList.add(holidayDTO)
				} else if (holidayData.isInstanceOf[JSONArray]) {
					val token: Type = new TypeToken[util.List[BaiduCalendarHolidayDTO]]() {}.getType
					holidayList.addAll(gson.fromJson(holidayData.toString, token))
				}
				if (holidayList != null && holidayList.size > 0) {
					for (x <- 0 until holidayList.size) {
						val holiday: BaiduCalendarHolidayDTO = holidayList.get(x)
						for (t <- 0 until holiday.getList.size) {
							val holidayDay: BaiduCalendarHolidayItemDTO = holiday.getList.get(t)
							// Only the holiday item whose date equals the response's selectday
							// affects the tag. A later matching item overrides an earlier one.
							if (holidayDay.getDate.equals(selectday)) {
								// For example, a Saturday starts at 1. A status "1" holiday that
								// matchHoliday maps to a nonzero tag replaces it. A status "2"
								// make-up workday resets it to 0.
								if (holidayDay.getStatus.equals("1")) { // 表示放假
									val tempTag: Int = FestivalEnum.matchHoliday(holiday.getName)
									if (tempTag != 0) { // 如果是匹配的假期，则设置，否则还是用自然日的值(1 or 0)
										festivalTag = tempTag
									}
								} else if (holidayDay.getStatus.equals("2")) { // 调休上班
									festivalTag = 0
								}
							}
						}
					}
				}
			}
		} catch {
			// On any failure, the tag keeps its weekday or weekend default.
			case e: Throwable => println("holiday feature handler exception " + e.getMessage + e)
		}
		// Exactly one slot is set. The index comes from the default or from matchHoliday, so it
		// must stay below 9.
		festivalFeature(festivalTag) = 1D
		festivalFeature
	}

	def generateWeekdayArray(weekday: Int): Array[Double] = {
		val weekdayArray = new Array[Double](7)
		weekdayArray(weekday) = 1D
		weekdayArray
	}

	def generateMonthArray(month: Int): Array[Double] = {
		val monthArray = new Array[Double](12)
		// A month of 1 to 12 maps to index 0 to 11.
		monthArray(month - 1) = 1D
		monthArray
	}

	//处于第几季节
	def generateSeasonArray(month: Int): Array[Double] = {
		val seasonArray = new Array[Double](4)
		// March to May maps to 0, June to August to 1, and September to November to 2. Every other
		// month maps to 3, so month 12 and month 1 both give slot 3.
		val tag = if (month >= 3 && month <= 5) 0
		else if (month >= 6 && month <= 8) 1
		else if (month >= 9 && month <= 11) 2
		else 3
		seasonArray(tag) = 1D
		seasonArray
	}

}
