package com.calvatro.horse.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Posts forms over one shared Apache HttpClient.
 */
public class HttpClientUtil {

    private static final HttpClientUtil instance = new HttpClientUtil();

    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    public static HttpClientUtil getInstance() {
        return instance;
    }

    /**
     * Posts the form "name=value&amp;name=value" (values as they are, not yet URL-encoded) in UTF-8
     * and returns the reply body. A value is everything after the first '=' of its pair.
     */
    public String post(String url, String form) {
        List<NameValuePair> pairs = new ArrayList<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            pairs.add(eq < 0 ? new BasicNameValuePair(pair, "") : new BasicNameValuePair(pair.substring(0, eq), pair.substring(eq + 1)));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("post to " + url + " failed", e);
        }
    }
}
