/*
 * Checks that posting to /spark/realTimeChange.do puts the message on the topic named in its own
 * topic field. Each test posts a UUID-tagged message, then a fresh consumer scans that topic for
 * the exact string. RealTimeJobTest also uses consumer().
 */
package com.calvatro.horse.web.controller;

import static com.calvatro.horse.web.controller.WebServer.post;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.common.util.LocalConfigUtil;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.Test;

/**
 * /spark/realTimeChange.do puts the message on the Kafka topic it names, on the broker at
 * kafka.servers (the broker that WebServer starts).
 */
public class RealTimeChangeTest {

    /** A consumer of kafka.servers in a group of its own, from the topics' start. */
    static KafkaConsumer<String, String> consumer() {
        Properties props = new Properties();
        props.put("bootstrap.servers", LocalConfigUtil.get("kafka.servers"));
        // A new random group has no committed offsets, so earliest applies and the topic is read
        // from its start. This includes messages posted before the subscription.
        props.put("group.id", UUID.randomUUID().toString());
        props.put("auto.offset.reset", "earliest");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        return new KafkaConsumer<>(props);
    }

    /** Whether message came on topic within millis. */
    private static boolean arrives(String topic, String message, long millis) {
        // Try-with-resources closes the consumer on both the early return and the timeout.
        try (KafkaConsumer<String, String> consumer = consumer()) {
            consumer.subscribe(List.of(topic));
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                // Each poll waits at most 500 ms, so the deadline is checked at least that often.
                // Exact string equality skips older messages, which carry other UUIDs.
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    if (message.equals(record.value())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void anOrderChangeGoesToItsTopic() {
        String message = "{\"topic\":\"order_change\",\"env\":\"webtest\",\"orderCode\":\"" + UUID.randomUUID() + "\"}";
        post("/spark/realTimeChange.do", "message", message);
        assertTrue(arrives("order_change", message, 30_000));
    }

    @Test
    public void aBehaviorChangeGoesToItsTopicAndOtherTopicsNowhere() {
        String unknown = "{\"topic\":\"unknown_change\",\"userId\":\"" + UUID.randomUUID() + "\"}";
        post("/spark/realTimeChange.do", "message", unknown);
        String message = "{\"topic\":\"behavior_change\",\"userId\":\"" + UUID.randomUUID() + "\"}";
        post("/spark/realTimeChange.do", "message", message);
        assertTrue(arrives("behavior_change", message, 30_000));
        // Absence can only be shown by waiting, so a short 2 s window keeps the test quick.
        assertFalse(arrives("unknown_change", unknown, 2_000));
    }
}
