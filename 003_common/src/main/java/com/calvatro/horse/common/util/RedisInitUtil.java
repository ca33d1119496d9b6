/*
 * Builds one shared Redis client from local configuration keys when the class loads and hands it
 * out through a static getter. The static block calls the synchronized setup, which creates a
 * bounded job queue and a four-thread pool, sets the flag, then configures the Jedis pool and
 * constructs the client.
 */
package com.calvatro.horse.common.util;

import com.calvatro.horse.common.model.JobStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPoolConfig;

public class RedisInitUtil {

    static Logger logger = LoggerFactory.getLogger(RedisInitUtil.class);

    Map<String, JobStatus> jobMap = new HashMap();

    /**
     * Volatile guard so later calls to init return at once; it is set before initRedis runs.
     */
    private volatile static boolean hasInit = false;

    private static final int CORE_POOL = 4;
    private static final int MAX_POOL = 4;
    private static final int KEEP_ALIVE = 60;
    private static final int QUEUE_SIZE = 500;

    static LinkedBlockingQueue<JobStatus> jobQueue = null;

    private static ExecutorService jobPool = null;

    private static RedisUtil redisUtil;


    static {
        init();
    }


    private static synchronized void init() {
        if (hasInit) {
            return;
        }
        jobQueue = new LinkedBlockingQueue(QUEUE_SIZE);
        // Core and max are both 4, so the keep-alive never retires a thread; once 500 tasks are
        // queued, CallerRunsPolicy runs new tasks on the submitting thread.
        jobPool = new ThreadPoolExecutor(
                CORE_POOL, MAX_POOL, KEEP_ALIVE, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(QUEUE_SIZE), new ThreadPoolExecutor.CallerRunsPolicy());
        hasInit = true;
        initRedis();
    }



    private static void initRedis() {
        logger.info("start init redis ----------------------------------------------");

        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(LocalConfigUtil.getInt("redis_max", 100));
        jedisPoolConfig.setMaxIdle(LocalConfigUtil.getInt("redis_idle", 30));
        // With the default of 200, a borrower waits at most 200 ms for a free connection when all
        // are in use.
        jedisPoolConfig.setMaxWaitMillis(LocalConfigUtil.getInt("redis_maxWait", 200));
        // Each connection is validated before it is lent out.
        jedisPoolConfig.setTestOnBorrow(true);

        // redis配置信息
        String ip = LocalConfigUtil.get("history_redis_ip");
        int port = LocalConfigUtil.getInt("history_redis_port",6379);
        int connection_timeout = LocalConfigUtil.getInt("redis_connection_timeout", 2000);
        int so_timeout = LocalConfigUtil.getInt("redis_socket_timeout", 10000);
        String password = LocalConfigUtil.get("redis_password","");

        redisUtil = new RedisUtil(jedisPoolConfig, ip, port, connection_timeout, so_timeout, password);


        logger.info("end init redis ---------------------------------------------------");

    }

    /**
     * Class loading runs init first, so callers need no separate setup call.
     */
    public static RedisUtil getRedisUtil() {
        return redisUtil;
    }



}
