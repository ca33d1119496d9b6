// Stands in for the public holiday calendar and the two weather sites that 001_spark's
// CalendarFeatureProcessor fetches (the settings sales_prediction.*.url): the holidays of a day's
// month as JSON, a past day's weather as an HTML page, and the coming days' forecast codes as
// JSON, answered from the data it holds, on 127.0.0.1. main() serves until killed; tests call
// start() and stop().
package com.calvatro.horse.stubs.calendar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvatro.horse.stubs.HttpStandin;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarWeatherServer extends HttpStandin {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final Pattern QUERY = Pattern.compile("query=(\\d{8})");
    private static final Pattern HISTORY = Pattern.compile("/(\\d{8})\\.html$");

    private final JSONObject data;

    /**
     * data holds holidays (each a name and a list of days: date "yyyy-M-d", status "1" a day off,
     * "2" a working day), weather (day "yyyy-MM-dd" to its words, e.g. 多云) and forecast (the
     * two-digit weather codes of today and the days after).
     */
    public CalendarWeatherServer(JSONObject data) {
        this.data = data;
    }

    /** The sample data shipped in this jar (calendar/sample.json). */
    public static JSONObject sampleData() throws IOException {
        try (InputStream in = CalendarWeatherServer.class.getResourceAsStream("/calendar/sample.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public CalendarWeatherServer start(int port) throws IOException {
        serve(port);
        return this;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Matcher query = QUERY.matcher(uri.getRawQuery() == null ? "" : uri.getRawQuery());
        Matcher history = HISTORY.matcher(uri.getPath());
        String reply;
        int status = 200;
        if (query.find()) {
            reply = calendar(LocalDate.parse(query.group(1), DAY)).toJSONString();
        } else if (history.find() && data.getJSONObject("weather").containsKey(LocalDate.parse(history.group(1), DAY).toString())) {
            reply = "<html><body><div class=\"wea\"><span class=\"cDRed\">"
                + data.getJSONObject("weather").getString(LocalDate.parse(history.group(1), DAY).toString())
                + "</span></div></body></html>";
        } else if (uri.getPath().startsWith("/data/forecast/")) {
            JSONArray days = new JSONArray();
            for (Object code : data.getJSONArray("forecast")) {
                days.add(new JSONObject().fluentPut("fa", code));
            }
            reply = new JSONObject().fluentPut("f", new JSONObject().fluentPut("f1", days)).toJSONString();
        } else {
            status = 404;
            reply = "<html><body>no page</body></html>";
        }
        reply(exchange, status, reply.startsWith("{") ? "application/json;charset=UTF-8" : "text/html;charset=UTF-8", reply);
    }

    /**
     * The calendar's answer for a day: data[0] with the day as selectday and, when holidays have
     * days in its month, holiday: one object for one holiday, an array for several.
     */
    private JSONObject calendar(LocalDate day) {
        JSONArray holidays = new JSONArray();
        for (Object o : data.getJSONArray("holidays")) {
            JSONObject holiday = (JSONObject) o;
            if (holiday.getJSONArray("list").stream().map(d -> LocalDate.parse(((JSONObject) d).getString("date"), DateTimeFormatter.ofPattern("yyyy-M-d")))
                .anyMatch(d -> d.getYear() == day.getYear() && d.getMonth() == day.getMonth())) {
                holidays.add(holiday);
            }
        }
        JSONObject answer = new JSONObject().fluentPut("selectday", day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth());
        if (!holidays.isEmpty()) {
            answer.put("holiday", holidays.size() == 1 ? holidays.get(0) : holidays);
        }
        return new JSONObject().fluentPut("status", "0").fluentPut("data", new JSONArray().fluentAdd(answer));
    }

    /**
     * Serves on the port of sales_prediction.weather.forecast.url (the one of the three settings
     * without a #dt# in it), read from /data/config/*.properties;
     * the data is the file given as argument, else the sample.
     */
    public static void main(String[] args) throws IOException {
        Properties settings = settings();
        int port = URI.create(settings.getProperty("sales_prediction.weather.forecast.url", "http://127.0.0.1:18094")).getPort();
        JSONObject data = args.length > 0 ? JSON.parseObject(Files.readString(Path.of(args[0]))) : sampleData();
        new CalendarWeatherServer(data).start(port);
        System.out.println("calendar and weather stand-in on 127.0.0.1:" + port);
    }
}
