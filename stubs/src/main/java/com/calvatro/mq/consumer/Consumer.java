// Stands in for the maker's message-queue consumer (com.calvatro.mq.consumer.Consumer): consumes a
// topic from RabbitMQ through amqp-client.
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.common.message.Message;
import com.calvatro.mq.common.properties.OmqConfigUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Consumer {

    private static final Logger log = LoggerFactory.getLogger(Consumer.class);

    private final Destination destination;
    private final String consumerId;
    private final ConsumerConfig config;
    private MessageListener listener;

    public Consumer(Destination destination, String consumerId, ConsumerConfig config) {
        this.destination = destination;
        this.consumerId = consumerId;
        this.config = config;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Connects to omq.rabbitmq.address ("host[:port]", comma-separated for several) as
     * omq.rabbitmq.username / omq.rabbitmq.password on omq.rabbitmq.virtualHost, declares the
     * durable topic exchange named by the destination and the durable queue
     * "&lt;topic&gt;-&gt;&lt;consumerId&gt;" bound to it with "#", and consumes that queue on
     * threadPoolSize channels, one message at a time on each.
     */
    public void start() throws IOException, TimeoutException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUsername(OmqConfigUtil.getProperty("omq.rabbitmq.username", factory.getUsername()));
        factory.setPassword(OmqConfigUtil.getProperty("omq.rabbitmq.password", factory.getPassword()));
        factory.setVirtualHost(OmqConfigUtil.getProperty("omq.rabbitmq.virtualHost", factory.getVirtualHost()));
        Connection connection = factory.newConnection(
                Address.parseAddresses(OmqConfigUtil.getProperty("omq.rabbitmq.address", factory.getHost())));

        String topic = destination.getName();
        String queue = topic + "->" + consumerId;
        boolean autoAck = config.getConsumerType() != ConsumerType.CLIENT_ACKNOWLEDGE;
        for (int i = 0; i < Math.max(1, config.getThreadPoolSize()); i++) {
            Channel channel = connection.createChannel();
            if (i == 0) {
                channel.exchangeDeclare(topic, BuiltinExchangeType.TOPIC, true);
                channel.queueDeclare(queue, true, false, false, null);
                channel.queueBind(queue, topic, "#");
            }
            channel.basicQos(1);
            channel.basicConsume(queue, autoAck, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope,
                                           AMQP.BasicProperties properties, byte[] body) throws IOException {
                    try {
                        listener.onMessage(new Message(body));
                    } catch (RuntimeException e) {
                        log.error("listener of " + queue + " failed", e);
                    }
                    if (!autoAck) {
                        getChannel().basicAck(envelope.getDeliveryTag(), false);
                    }
                }
            });
        }
    }
}
