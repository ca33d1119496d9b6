package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.LocalYarn.COMPANY;
import static com.calvatro.horse.web.controller.LocalYarn.YARN;
import static com.calvatro.horse.web.controller.WebServer.ENV;
import static com.calvatro.horse.web.controller.WebServer.JDBC;
import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.common.util.LocalConfigUtil;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.junit.AfterClass;
import org.junit.Test;
import redis.clients.jedis.Jedis;

/**
 * /spark/submitRealTimeJob.do: RealTimeJobScheduler submits the order and behavior streaming jobs to YARN (env
 * real_time, without waiting for them), and a second call kills the running ones of the same names before it
 * submits them again. The order stream counts an order sent with /spark/realTimeChange.do on realtime_order and
 * keeps its new user in Redis (the Redis of the settings the service sends). The streams are stopped at the end.
 */
public class RealTimeJobTest {
    private static final EnumSet<YarnApplicationState> LIVE = EnumSet.of(YarnApplicationState.ACCEPTED, YarnApplicationState.RUNNING);

    private static List<ApplicationReport> streams(EnumSet<YarnApplicationState> states) throws Exception {
        return YARN.getApplications(states).stream().filter(app -> app.getName().startsWith("RealTime_")).collect(Collectors.toList());
    }

    /** The streaming applications in one of the states, once both are (within two minutes). */
    private static List<ApplicationReport> awaitStreams(EnumSet<YarnApplicationState> states) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        List<ApplicationReport> found = streams(states);
        while (found.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            found = streams(states);
        }
        return found;
    }

    /**
     * Sends a paid order of user 501 with realTimeChange.do (again every 5 s, as a stream reads what arrives after it
     * started) until a count of it comes on realtime_order (within two minutes), and returns that count.
     */
    private static String countOfAnOrder() {
        String order = "{\"topic\":\"order_change\",\"env\":\"" + ENV + "\",\"companyId\":" + COMPANY + ",\"merchantId\":3,\"storeId\":11,"
                + "\"channelCode\":\"app\",\"dataDt\":\"2024-03-01\",\"hour\":10,\"minute\":5,\"order\":{\"orderCode\":\"RT1\",\"userId\":501,"
                + "\"companyId\":" + COMPANY + ",\"operate\":20,\"orderPaymentType\":1,\"orderAmount\":50,\"num\":1},"
                + "\"orderItemList\":[{\"mpId\":500,\"storeMpId\":5001,\"num\":1,\"productItemAmount\":50}]}";
        try (KafkaConsumer<String, String> consumer = RealTimeChangeTest.consumer()) {
            consumer.subscribe(List.of("realtime_order"));
            long end = System.currentTimeMillis() + 120_000;
            for (long next = 0; System.currentTimeMillis() < end; ) {
                if (System.currentTimeMillis() >= next) {
                    post("/spark/realTimeChange.do", "message", order);
                    next = System.currentTimeMillis() + 5_000;
                }
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    if (record.value().contains("\"RT1\"") && record.value().contains("\"orgFlag\":1,") && record.value().contains("\"channelCode\":\"-1\"")) {
                        return record.value();
                    }
                }
            }
        }
        return "none";
    }

    @Test
    public void submitRealTimeJobStartsBothStreamsAndRestartsThemOnTheNextCall() throws Exception {
        LocalYarn.start();
        JDBC.update("DELETE FROM bi.env_config WHERE env = 'real_time' AND config_key = 'spark_params'");
        JDBC.update("INSERT INTO bi.env_config (env, config_key, config_value) VALUES ('real_time', 'spark_params', ?)",
                "driverMemory=512m|executorMemory=512m|executorNum=1");
        post("/spark/reloadEnvConfig.do");
        post("/spark/uploadJars.do", "env", "real_time");

        assertEquals("success", post("/spark/submitRealTimeJob.do"));
        // both drivers up
        List<ApplicationReport> first = awaitStreams(EnumSet.of(YarnApplicationState.RUNNING));
        assertEquals(List.of("BehaviorRealTimeStreaming", "OrderRealTimeStreaming"),
                first.stream().map(app -> app.getName().replaceAll(".*_", "")).sorted().collect(Collectors.toList()));
        String newUser = "new_user_" + ENV + "_" + COMPANY + "_501_-1_-1_-1";
        try (Jedis redis = new Jedis(LocalConfigUtil.get("redis.ip"), LocalConfigUtil.getInt("redis.port", 6379))) {
            redis.del(newUser);
            // the company's count: one paying user, a new one
            String count = countOfAnOrder();
            assertTrue(count, count.contains("\"dayPayUserNum\":1,") && count.contains("\"newOrder\":1,"));
            assertTrue(redis.exists(newUser));
        }

        assertEquals("success", post("/spark/submitRealTimeJob.do"));
        for (ApplicationReport app : first) {
            assertEquals(app.getName(), YarnApplicationState.KILLED, YARN.getApplicationReport(app.getApplicationId()).getYarnApplicationState());
        }
        List<ApplicationReport> second = awaitStreams(LIVE);
        assertEquals(2, second.size());
        assertTrue(second.stream().noneMatch(app -> first.stream().anyMatch(old -> old.getApplicationId().equals(app.getApplicationId()))));
    }

    @AfterClass
    public static void stopStreams() throws Exception {
        for (ApplicationReport app : streams(LIVE)) {
            YARN.killApplication(app.getApplicationId());
        }
    }
}
