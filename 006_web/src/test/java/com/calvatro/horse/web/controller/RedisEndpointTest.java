/*
 * Sets five webtest keys in the local Redis and posts a comma-separated list that mixes plain
 * names, a blank entry and a glob pattern. It checks that only the one key neither named nor
 * matched is left, then deletes that key.
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * /spark/cleanRedisKey.do on the redis-server at 127.0.0.1:6379 (redis_ip/redis_port).
 */
public class RedisEndpointTest {

    @Test
    public void cleanRedisKeyDeletesTheNamedKeysAndThePatternsMatches() {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            for (String key : new String[] {"webtest:a", "webtest:b", "webtest:c", "webtest:p:1", "webtest:p:2"}) {
                jedis.set(key, "1");
            }
            // The blank entry between the commas must not make the request fail, and the
            // webtest:p:* entry has to take out both webtest:p:1 and webtest:p:2.
            String reply = post("/spark/cleanRedisKey.do", "key", "webtest:a, ,webtest:b,webtest:p:*");

            assertEquals("success", JsonParser.parseString(reply).getAsJsonObject().get("status").getAsString());
            assertEquals(Set.of("webtest:c"), new TreeSet<>(jedis.keys("webtest:*")));
            jedis.del("webtest:c");
        }
    }
}
