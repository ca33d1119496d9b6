// Stands in for the maker's message-queue consumer factory (com.calvatro.mq.consumer.ConsumerFactory).
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.message.Destination;

public interface ConsumerFactory {

    Consumer createLocalConsumer(Destination destination, String consumerId, ConsumerConfig config);
}
