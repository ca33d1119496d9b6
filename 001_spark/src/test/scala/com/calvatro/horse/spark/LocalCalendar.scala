package com.calvatro.horse.spark

import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.stubs.calendar.CalendarWeatherServer

/**
 * The holiday calendar and weather sites of 001_spark's tests: stubs' CalendarWeatherServer with its sample data,
 * started once in this JVM on a free port, which becomes the three sales_prediction.*.url settings of this JVM.
 */
object LocalCalendar {

  lazy val url: String = {
    val server = new CalendarWeatherServer(CalendarWeatherServer.sampleData()).start(0)
    sys.addShutdownHook(server.stop())
    val url = "http://127.0.0.1:" + server.port()
    LocalConfigUtil.get().setProperty("sales_prediction.calendar.url", url + "/api.php?query=#dt#&resource_id=6018&format=json")
    LocalConfigUtil.get().setProperty("sales_prediction.weather.history.url", url + "/shanghai/#dt#.html")
    LocalConfigUtil.get().setProperty("sales_prediction.weather.forecast.url", url + "/data/forecast/101020100.html")
    url
  }
}
