// Stands in for horse-core, the core service that the web service (006_web) notifies over HTTP: it
// takes the form posts the web code sends (realtime data, exports, workflow and job states), keeps
// every one it received, and answers as horse-core does ("success"). GET /received lists what came
// in. On 127.0.0.1; main() serves until killed; tests call start() and stop().
package com.calvatro.horse.stubs.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvatro.horse.stubs.HttpStandin;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class HorseCoreServer extends HttpStandin {

    /** The endpoints the web code posts to. */
    public static final List<String> ENDPOINTS = Arrays.asList(
            "/horse-core/realtime/receive.do",
            "/horse-core/agent/bigdataExport.do",
            "/horse-core/agent/workflowStatus.do",
            "/horse-core/CRMNode/sendMarketSaleSearchJobStatus.do",
            "/horse-core/CRMNode/updateCrmAnalysisMongoData.do",
            "/horse-core/quality/sendDataQualityJobStatus.do");

    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public HorseCoreServer start(int port) throws IOException {
        serve(port);
        return this;
    }

    /** The form fields of each post to path, oldest first. */
    public List<Map<String, String>> received(String path) {
        List<Map<String, String>> forms = new ArrayList<>();
        for (JSONObject post : received) {
            if (path.equals(post.getString("path"))) {
                forms.add(post.getObject("form", Map.class));
            }
        }
        return forms;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String reply;
        if ("GET".equals(exchange.getRequestMethod()) && "/received".equals(path)) {
            reply = JSON.toJSONString(received);
        } else if (ENDPOINTS.contains(path)) {
            Map<String, String> form = new LinkedHashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : (body + "&" + (query == null ? "" : query)).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            received.add(new JSONObject().fluentPut("path", path).fluentPut("form", form));
            System.out.println("horse-core stand-in received " + path + " " + JSON.toJSONString(form));
            reply = "success";
        } else {
            code = 404;
            reply = "no endpoint " + path;
        }
        reply(exchange, code, "text/plain;charset=UTF-8", reply);
    }

    /** Serves on the port of horse_core_url, read from /data/config/*.properties. */
    public static void main(String[] args) throws IOException {
        Properties settings = settings();
        int port = URI.create(settings.getProperty("horse_core_url", "http://127.0.0.1:18091")).getPort();
        new HorseCoreServer().start(port);
        System.out.println("horse-core stand-in on 127.0.0.1:" + port);
    }
}
