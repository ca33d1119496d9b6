// Stands in for the Insight web service (stores with cameras: their devices, visitors and
// time-lines) that 004_data's InsightServiceImpl posts to: the same endpoints, answering from the
// data it holds, on 127.0.0.1. main() serves until killed; tests call start() and stop().
package com.calvatro.horse.stubs.insight;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvatro.horse.stubs.HttpStandin;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InsightServer extends HttpStandin {

    private final String loginName;
    private final String loginPassword;
    private final JSONObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /**
     * data holds the lists stores, service_accounts, users, the per-store lists storages,
     * cameras, regions, lines, points, skus, and the time-lines user_timeline, sku_timeline and
     * storage_change_timeline; per-store and time-line rows carry store_id, time-line rows a
     * begin_time "yyyy-MM-dd HH:mm:ss".
     */
    public InsightServer(String loginName, String loginPassword, JSONObject data) {
        this.loginName = loginName;
        this.loginPassword = loginPassword;
        this.data = data;
    }

    /** The sample data shipped in this jar (insight/sample.json). */
    public static JSONObject sampleData() throws IOException {
        try (InputStream in = InsightServer.class.getResourceAsStream("/insight/sample.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public InsightServer start(int port) throws IOException {
        serve(port);
        return this;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        JSONObject request = new JSONObject();
        // the client posts the form json=<request JSON>
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("json=")) {
                request = JSON.parseObject(URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8));
            }
        }
        reply(exchange, 200, "application/json;charset=UTF-8", answer(exchange.getRequestURI().getPath(), request).toJSONString());
    }

    private JSONObject answer(String path, JSONObject request) {
        JSONObject args = request.getJSONObject("data") == null ? new JSONObject() : request.getJSONObject("data");
        if ("/login".equals(path)) {
            if (!loginName.equals(args.getString("login_name")) || !loginPassword.equals(args.getString("login_pwd"))) {
                return fail("wrong login name or password");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return ok(new JSONObject().fluentPut("token", token));
        }
        if (!tokens.contains(request.getString("token"))) {
            return fail("invalid token");
        }
        switch (path) {
            case "/getstore":
                return ok(data.getJSONArray("stores"));
            case "/getserviceaccount":
                return ok(data.getJSONArray("service_accounts"));
            case "/getstorage":
                return ok(rows("storages", args, "store_id"));
            case "/getcamera":
                return ok(rows("cameras", args, "store_id"));
            case "/getregions":
                return ok(rows("regions", args, "store_id"));
            case "/getlines":
                return ok(rows("lines", args, "store_id"));
            case "/getpoints":
                return ok(rows("points", args, "store_id"));
            case "/getsku":
                return ok(rows("skus", args, "store_id"));
            case "/getuser":
                JSONArray users = rows("users", args, "user_id");
                return users.isEmpty() ? fail("no user " + args.getString("user_id")) : ok(users.get(0));
            case "/getusertimeline":
                return page(rows("user_timeline", args, "store_id", "camera_id"), args);
            case "/getskutimeline":
                return page(rows("sku_timeline", args, "store_id", "camera_id"), args);
            case "/getstoragechangetimeline":
                return page(rows("storage_change_timeline", args, "store_id", "storage_code"), args);
            default:
                return fail("no endpoint " + path);
        }
    }

    /**
     * The rows of a list that match args on each given key args has, and whose begin_time lies in
     * [st, et) where args gives st or et.
     */
    private JSONArray rows(String list, JSONObject args, String... keys) {
        JSONArray found = new JSONArray();
        for (Object o : data.getJSONArray(list)) {
            JSONObject row = (JSONObject) o;
            boolean match = true;
            for (String key : keys) {
                match &= args.get(key) == null || Objects.equals(String.valueOf(args.get(key)), String.valueOf(row.get(key)));
            }
            String begin = row.getString("begin_time");
            match &= args.getString("st") == null || begin.compareTo(args.getString("st")) >= 0;
            match &= args.getString("et") == null || begin.compareTo(args.getString("et")) < 0;
            if (match) {
                found.add(row);
            }
        }
        return found;
    }

    /** The num rows from offset on, and whether more follow. */
    private static JSONObject page(JSONArray rows, JSONObject args) {
        int offset = args.getIntValue("offset");
        int end = Math.min(rows.size(), offset + args.getIntValue("num"));
        JSONArray detail = new JSONArray();
        detail.addAll(rows.subList(Math.min(offset, end), end));
        return ok(new JSONObject().fluentPut("detail_list", detail).fluentPut("have_next", end < rows.size() ? 1 : 0));
    }

    private static JSONObject ok(Object value) {
        return new JSONObject().fluentPut("rsp", 1).fluentPut("message", "ok").fluentPut("data", value);
    }

    private static JSONObject fail(String message) {
        return new JSONObject().fluentPut("rsp", 0).fluentPut("message", message);
    }

    /**
     * Serves on the port of insight.main.url with the login insight.login.name/password, both
     * read from /data/config/*.properties; the data is the file given as argument, else the
     * sample.
     */
    public static void main(String[] args) throws IOException {
        Properties settings = settings();
        int port = URI.create(settings.getProperty("insight.main.url", "http://127.0.0.1:18090")).getPort();
        JSONObject data = args.length > 0 ? JSON.parseObject(Files.readString(Path.of(args[0]))) : sampleData();
        new InsightServer(settings.getProperty("insight.login.name"), settings.getProperty("insight.login.password"), data).start(port);
        System.out.println("Insight stand-in on 127.0.0.1:" + port);
    }
}
