/*
 * Checks that messages put on the four Kafka topics come back as form posts recorded by CORE, each
 * under the path of its kind. Setup polls the committed offsets of group real_time until all four
 * topics appear. Each test then counts the posts a path already holds, sends its messages with
 * KafkaUtil's sender, and reads only the posts after that count. A random UUID in every message
 * keeps it apart from the messages of other tests and runs that post to the same path.
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.CORE;
import static com.calvatro.horse.web.controller.WebServer.ENV;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.web.kafka.KafkaUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.TopicPartition;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service's four consumers (group real_time, on the broker that WebServer starts) post what
 * comes on their topics to horse-core (the stand-in) at the horse_core_url of the message's env.
 */
public class KafkaConsumersTest {
    private static final String RECEIVE = "/horse-core/realtime/receive.do";

    /** Waits until the consumers hold a position on each topic (they start at its end, so later messages reach them). */
    @BeforeClass
    public static void consumersAreOnTheirTopics() throws Exception {
        assertTrue(CORE.port() > 0); // the service is up, with the broker
        List<String> topics = List.of("realtime_order", "realtime_behavior", "realtime_track", "bigdata_export");
        try (Admin admin = Admin.create(Map.<String, Object>of("bootstrap.servers", LocalConfigUtil.get("kafka.servers")))) {
            long end = System.currentTimeMillis() + 60_000;
            // Committed offsets are listed only for topics the group has committed on, so this
            // loops until all four topics have been joined.
            while (!admin.listConsumerGroupOffsets("real_time").partitionsToOffsetAndMetadata().get().keySet().stream()
                    .map(TopicPartition::topic).collect(Collectors.toSet()).containsAll(topics)) {
                // The deadline is checked before each sleep, so setup fails about 60 s after it
                // starts.
                assertTrue("the consumers did not join their topics", System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        }
    }

    /** The messages posted to path, in the order they came, waiting up to 30 s for count of them after before. */
    private static List<String> received(String path, int before, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        // Polls every 200 ms until before + count posts exist or 30 s pass; on timeout it returns
        // what came, and the caller's assertion reports the shortfall.
        while (CORE.received(path).size() < before + count && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // The extra half second lets surplus posts arrive, so tests that expect an exact list also
        // catch posts that should not have been made.
        Thread.sleep(500);
        // Skipping before drops posts from earlier tests: with before = 4 and 7 posts, the last 3
        // messages are returned.
        return CORE.received(path).stream().skip(before).map(form -> form.get("message")).collect(Collectors.toList());
    }

    @Test
    public void ordersBehaviorsAndTracksArePostedToTheRealtimeReceiver() throws Exception {
        // This is counted before anything is sent, so only posts caused by this test lie past it.
        int before = CORE.received(RECEIVE).size();
        String order = "{\"env\":\"" + ENV + "\",\"minuteUserNum\":2,\"order\":{\"orderCode\":\"" + UUID.randomUUID() + "\"}}";
        String behavior = "{\"env\":\"" + ENV + "\",\"minutePv\":5,\"date\":\"" + UUID.randomUUID() + "\"}";
        String track = "{\"env\":\"" + ENV + "\",\"doTrack\":{\"pageUrl\":\"" + UUID.randomUUID() + "\"}}";
        KafkaUtil.getSender().sendMessage("realtime_order", order);
        KafkaUtil.getSender().sendMessage("realtime_behavior", behavior);
        KafkaUtil.getSender().sendMessage("realtime_track", track);

        List<String> received = received(RECEIVE, before, 3);
        assertEquals(3, received.size());
        // The three messages come from three topics, so this checks membership, not order.
        assertTrue(received.containsAll(List.of(order, behavior, track)));
    }

    @Test
    public void exportsArePostedToTheExportAgent() throws Exception {
        String path = "/horse-core/agent/bigdataExport.do";
        int before = CORE.received(path).size();
        String export = "{\"env\":\"" + ENV + "\",\"tableName\":\"ads_merchant_product_daily\",\"type\":\"" + UUID.randomUUID() + "\"}";
        KafkaUtil.getSender().sendMessage("bigdata_export", export);

        // Comparing against a one-element list also asserts that exactly one post was made.
        assertEquals(List.of(export), received(path, before, 1));
    }

    @Test
    public void anUnreadableMessageOrOneOfAnEnvWithoutHorseCoreIsDroppedAndTheNextTaken() throws Exception {
        int before = CORE.received(RECEIVE).size();
        String order = "{\"env\":\"" + ENV + "\",\"order\":{\"orderCode\":\"" + UUID.randomUUID() + "\"}}";
        // The unreadable message and the unknown-env message go first on the same topic. An exact
        // result of only the good order shows that neither was posted and that consumption went on
        // past them.
        KafkaUtil.getSender().sendMessage("realtime_order", "not json {");
        KafkaUtil.getSender().sendMessage("realtime_order", "{\"env\":\"no_such_env\",\"minuteUserNum\":1}");
        KafkaUtil.getSender().sendMessage("realtime_order", order);

        assertEquals(List.of(order), received(RECEIVE, before, 1));
    }
}
