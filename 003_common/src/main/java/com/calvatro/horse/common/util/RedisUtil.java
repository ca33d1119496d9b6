package com.calvatro.horse.common.util;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.params.SetParams;

/**
 * Redis through a pool of Jedis connections. Values are stored as their text; times to live are in
 * milliseconds.
 */
public class RedisUtil {

    private final JedisPool pool;

    /**
     * A blank password means the server asks for none.
     */
    public RedisUtil(JedisPoolConfig config, String host, int port, int connectionTimeout, int soTimeout, String password) {
        pool = new JedisPool(config, host, port, connectionTimeout, soTimeout,
                StringUtils.isBlank(password) ? null : password, Protocol.DEFAULT_DATABASE, null);
    }

    public void put(String key, Object value, long ttlMillis) {
        try (Jedis jedis = pool.getResource()) {
            jedis.psetex(key, ttlMillis, String.valueOf(value));
        }
    }

    public String getString(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(key);
        }
    }

    /**
     * Stores the value only when the key is absent; true when it was stored, that is, the key is new.
     */
    public boolean putIfNotExist(String key, Object value) {
        return set(key, value, SetParams.setParams().nx());
    }

    /**
     * As putIfNotExist(key, value), the key then living ttlMillis milliseconds.
     */
    public boolean putIfNotExist(String key, Object value, long ttlMillis) {
        return set(key, value, SetParams.setParams().nx().px(ttlMillis));
    }

    private boolean set(String key, Object value, SetParams params) {
        try (Jedis jedis = pool.getResource()) {
            return "OK".equals(jedis.set(key, String.valueOf(value), params));
        }
    }

    /**
     * Deletes every key matching the pattern ("*" for any characters).
     */
    public void batchClean(String pattern) {
        try (Jedis jedis = pool.getResource()) {
            Set<String> keys = jedis.keys(pattern);
            if (!keys.isEmpty()) {
                jedis.del(keys.toArray(new String[0]));
            }
        }
    }

    public void batchClean(Set<String> keys) {
        if (keys.isEmpty()) {
            return;
        }
        try (Jedis jedis = pool.getResource()) {
            jedis.del(keys.toArray(new String[0]));
        }
    }
}
