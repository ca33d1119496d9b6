// Stands in for Apache Griffin's service, whose job trigger 006_web's GriffinSubmitJob calls: POST
// /api/v1/jobs/trigger/<id> fires the job <id> of Griffin's database (quartz.job on the MySQL of jdbc.url, not deleted)
// and answers its trigger key, or 404 for a job that is not there. It keeps the ids it fired (GET /triggered lists
// them). On 127.0.0.1; main() serves at griffin.server.port until killed; tests call start(port).
package com.calvatro.horse.stubs.griffin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvatro.horse.stubs.HttpStandin;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class GriffinServer extends HttpStandin {
    private static final String TRIGGER = "/api/v1/jobs/trigger/";

    private final Properties settings;
    private final List<Long> triggered = new CopyOnWriteArrayList<>();

    public GriffinServer(Properties settings) {
        this.settings = settings;
    }

    public GriffinServer start(int port) throws IOException {
        serve(port);
        return this;
    }

    /** The ids of the jobs fired, oldest first. */
    public List<Long> triggered() {
        return triggered;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().readAllBytes();
        int code = 200;
        String reply;
        try {
            if ("GET".equals(exchange.getRequestMethod()) && "/triggered".equals(path)) {
                reply = JSON.toJSONString(triggered);
            } else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith(TRIGGER)) {
                long id = Long.parseLong(path.substring(TRIGGER.length()));
                if (exists(id)) {
                    triggered.add(id);
                    reply = new JSONObject().fluentPut("triggerKey", "DEFAULT." + UUID.randomUUID()).toJSONString();
                } else {
                    code = 404;
                    reply = new JSONObject().fluentPut("code", "40401").fluentPut("message", "Job " + id + " does not exist").toJSONString();
                }
            } else {
                code = 404;
                reply = "no endpoint " + path;
            }
        } catch (Exception e) {
            code = 500;
            reply = String.valueOf(e);
        }
        reply(exchange, code, "application/json;charset=UTF-8", reply);
    }

    private boolean exists(long id) throws Exception {
        try (Connection db = DriverManager.getConnection(settings.getProperty("jdbc.url"), settings.getProperty("jdbc.username"),
                settings.getProperty("jdbc.password", ""));
             PreparedStatement statement = db.prepareStatement("SELECT 1 FROM quartz.job WHERE id = ? AND deleted = 0")) {
            statement.setLong(1, id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    /** Serves at griffin.server.port, with the settings of /data/config/*.properties. */
    public static void main(String[] args) throws IOException {
        Properties settings = settings();
        int port = Integer.parseInt(settings.getProperty("griffin.server.port", "18093"));
        new GriffinServer(settings).start(port);
        System.out.println("Griffin stand-in on 127.0.0.1:" + port);
    }
}
