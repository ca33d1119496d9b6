/*
 * Runs RedisUtil against a live Redis, with keys under a prefix unique to each test instance so
 * that runs do not see each other's keys.
 */
package com.calvatro.horse.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Against the Redis on 127.0.0.1:6379 (no password). putIfNotExist is how the real-time and
 * first-order jobs tell a new user: only the first writer of a key gets true.
 */
public class RedisUtilTest {

    private final RedisUtil redis = new RedisUtil(new JedisPoolConfig(), "127.0.0.1", 6379, 2000, 2000, "");
    private final String prefix = "horse_test_" + System.nanoTime() + "_";

    @Test
    public void putIfNotExistKeepsTheFirstValue() {
        // A second putIfNotExist on the same key fails and leaves order-1 in place.
        assertTrue(redis.putIfNotExist(prefix + "user", "order-1"));
        assertFalse(redis.putIfNotExist(prefix + "user", "order-2"));
        assertEquals("order-1", redis.getString(prefix + "user"));
        // batchClean with a glob pattern deletes every key under the prefix.
        redis.batchClean(prefix + "*");
        assertNull(redis.getString(prefix + "user"));
    }

    @Test
    public void timesToLiveAreMilliseconds() throws Exception {
        // Both times to live are 150 ms, and the 400 ms sleep below outlasts them.
        redis.put(prefix + "config", 1, 150);
        assertTrue(redis.putIfNotExist(prefix + "hourUser", "u1", 150));
        assertEquals("1", redis.getString(prefix + "config"));
        Thread.sleep(400);
        assertNull(redis.getString(prefix + "config"));
        // Once the key has expired, putIfNotExist succeeds again.
        assertTrue(redis.putIfNotExist(prefix + "hourUser", "u1", 150));
        // The collection overload deletes exactly the keys it names.
        redis.batchClean(Collections.singleton(prefix + "hourUser"));
        assertNull(redis.getString(prefix + "hourUser"));
    }
}
