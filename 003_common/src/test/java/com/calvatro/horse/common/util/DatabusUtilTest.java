/*
 * Runs DatabusUtil consumers against a live broker. Each test publishes JSON messages to a topic
 * exchange and reads what the handler got from a shared blocking queue. Because each test instance
 * has a fresh code, runs use exchanges and queues of their own, and cleanUp removes both after
 * every test.
 */
package com.calvatro.horse.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvatro.horse.model.databus.DBTable;
import com.calvatro.horse.model.messageBus.DatabusMessage;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Against the RabbitMQ on 127.0.0.1:5672 (guest), whose address DatabusUtil reads from /data/config.
 */
public class DatabusUtilTest {

    /**
     * Adding System.nanoTime() gives each test instance its own exchange and queue names.
     */
    private final String code = "test" + System.nanoTime();
    private final String exchange = "databus_" + code;
    private final BlockingQueue<DatabusMessage> handled = new LinkedBlockingQueue<>();
    private Connection connection;
    private Channel channel;

    @Before
    public void connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        connection = factory.newConnection();
        channel = connection.createChannel();
    }

    @After
    public void cleanUp() throws Exception {
        // Deletes the queue named after the exchange and the consumer name, then the exchange, so
        // the test leaves nothing behind.
        channel.queueDelete(exchange + "->horse-test");
        channel.exchangeDelete(exchange);
        connection.close();
    }

    private void publish(String json) throws Exception {
        channel.basicPublish(exchange, "any.key", null, json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startConsumerHandsWhatTheFilterKeeps() throws Exception {
        // The filter must run for both messages, the skipped one included, before the test can
        // pass.
        CountDownLatch filtered = new CountDownLatch(2);
        // The filter drops a message by returning null and passes it to the handler by returning
        // it.
        DatabusUtil.startConsumer(code, "horse-test", handled::add, msg -> {
            filtered.countDown();
            return "skipped".equals(msg.getTable()) ? null : msg;
        });
        publish("{\"database\":\"shop\",\"table\":\"skipped\",\"type\":\"insert\"}");
        publish("{\"database\":\"shop\",\"table\":\"order\",\"type\":\"update\",\"data\":{\"id\":7}}");

        // Waits up to 10 seconds for the one message that passed; its nested data object still
        // holds id 7.
        DatabusMessage msg = handled.poll(10, TimeUnit.SECONDS);
        assertNotNull(msg);
        assertEquals("shop", msg.getDatabase());
        assertEquals("update", msg.getType());
        assertEquals(7, msg.getData().getIntValue("id"));
        assertTrue(filtered.await(10, TimeUnit.SECONDS));
        // An empty second poll shows that the message for the table named skipped never reached
        // the handler.
        assertNull(handled.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void consumeIncludeListKeepsMatchingTablesAndCopiesQueryToSql() throws Exception {
        // This test and the next declare the durable topic exchange themselves before they start
        // consuming.
        channel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC, true);
        // Only the database is set, so the blank table and type match any value.
        DBTable anyTableOfShop = new DBTable();
        anyTableOfShop.setDatabase("shop");
        DatabusUtil.consumeIncludeList(handled::add, code, "horse-test", Collections.singletonList(anyTableOfShop));
        // The crm message is not in the include list and is dropped; the shop message passes even
        // though its type is table-alter.
        publish("{\"database\":\"crm\",\"table\":\"order\",\"type\":\"insert\"}");
        publish("{\"database\":\"shop\",\"table\":\"user\",\"type\":\"table-alter\",\"query\":\"alter table user\"}");

        DatabusMessage msg = handled.poll(10, TimeUnit.SECONDS);
        assertNotNull(msg);
        assertEquals("user", msg.getTable());
        assertEquals("alter table user", msg.getSql());
        // Half a second with nothing more shows that the crm message was not handed on.
        assertNull(handled.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aMessageWhoseHandlingFailsIsDeliveredAgain() throws Exception {
        channel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC, true);
        // Makes the handler throw on its first call only.
        AtomicBoolean failedOnce = new AtomicBoolean();
        DatabusUtil.consumeInclude(msg -> {
            if (!failedOnce.getAndSet(true)) {
                throw new IllegalStateException("handler down");
            }
            handled.add(msg);
        }, code, "horse-test", "shop", null, null);
        publish("{\"database\":\"shop\",\"table\":\"order\",\"type\":\"insert\"}");
        // The message still arrives, so a handler that throws leads to a second delivery, not a
        // lost message; the null table and type let every table of shop through.
        assertNotNull(handled.poll(10, TimeUnit.SECONDS));
    }
}
