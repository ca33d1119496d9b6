// What the HTTP stand-ins of stubs/ share (not a stand-in itself): one JDK HttpServer on 127.0.0.1 whose every request
// goes to handle, their replies, and the settings their mains read from /data/config/*.properties.
package com.calvatro.horse.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class HttpStandin {
    private HttpServer server;

    /** Starts serving on port (0: a free one). */
    protected void serve(int port) throws IOException {
        // without TCP_NODELAY each small reply waits for the client's delayed ACK (about 40 ms)
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers code with reply as the body (none when it is empty). */
    protected static void reply(HttpExchange exchange, int code, String contentType, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The settings of /data/config/*.properties. */
    protected static Properties settings() throws IOException {
        Properties settings = new Properties();
        File[] files = new File("/data/config").listFiles((dir, name) -> name.endsWith(".properties"));
        for (File file : files == null ? new File[0] : files) {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                settings.load(in);
            }
        }
        return settings;
    }
}
