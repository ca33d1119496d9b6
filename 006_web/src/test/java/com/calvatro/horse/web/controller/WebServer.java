package com.calvatro.horse.web.controller;

import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.stubs.core.HorseCoreServer;
import com.calvatro.horse.stubs.kafka.KafkaLocal;
import com.calvatro.horse.web.WebApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The service as bin/web starts it (settings from /data/config), once for the whole test run, on
 * a free port with its log under a temporary logs folder, over the MariaDB and Redis on 127.0.0.1;
 * the horse-core stand-in runs beside it, registered as horse_core_url of env ENV. A Kafka broker with its
 * ZooKeeper is started here on free ports (other runs may hold 9092 and 2181, and their consumers would share
 * the service's group) and made kafka.servers, which the service's senders and consumers use.
 */
final class WebServer {
    static final String ENV = "webtest";
    static final HorseCoreServer CORE;
    static final Path LOGS;
    static final ConfigurableApplicationContext APP;
    static final JdbcTemplate JDBC;
    private static final String URL;

    static {
        try {
            CORE = new HorseCoreServer().start(0);
            LOGS = Files.createTempDirectory("web").resolve("logs");
            int kafkaPort = freePort();
            KafkaLocal.start(freePort(), kafkaPort, Files.createTempDirectory("kafka").toString());
            LocalConfigUtil.get().setProperty("kafka.servers", "127.0.0.1:" + kafkaPort);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        APP = SpringApplication.run(WebApplication.class, "--server.port=0", "--logging.file.name=" + LOGS.resolve("web.log"));
        URL = "http://127.0.0.1:" + APP.getEnvironment().getProperty("local.server.port");
        JDBC = new JdbcTemplate(APP.getBean(DataSource.class));
        setEnvConfig("horse_core_url", "http://127.0.0.1:" + CORE.port());
    }

    private WebServer() {
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sets an env-wide setting of ENV in bi.env_config and has the service reload them. */
    static void setEnvConfig(String key, String value) {
        JDBC.update("DELETE FROM bi.env_config WHERE env = ? AND config_key = ?", ENV, key);
        JDBC.update("INSERT INTO bi.env_config (env, config_key, config_value) VALUES (?, ?, ?)", ENV, key, value);
        post("/spark/reloadEnvConfig.do");
    }

    /** Posts the form name, value, name, value... to path and returns the reply. */
    static String post(String path, String... form) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
