package com.calvatro.horse.api.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

/**
 * Plain GET and POST calls over the JDK's HttpClient, answering the reply body whatever the
 * status; a call that cannot be made throws UncheckedIOException.
 */
public class HttpClientUtil {

    private static final HttpClient client = HttpClient.newHttpClient();

    public static String doGet(String url) {
        return send(HttpRequest.newBuilder(URI.create(url)).GET().build());
    }

    /** The reply of a GET read as a JSON object. */
    public static JSONObject doGet2JSONObject(String url) {
        return new JSONObject(doGet(url));
    }

    public static String doPost(String url, String body) {
        return send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    private static String send(HttpRequest request) {
        try {
            return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new UncheckedIOException(request.method() + " " + request.uri() + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UncheckedIOException(new IOException(request.method() + " " + request.uri() + " interrupted", e));
        }
    }
}
