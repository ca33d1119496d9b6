// Stands in for the maker's message-queue consumer factory (com.calvatro.mq.consumer.impl.ConsumerFactoryImpl).
package com.calvatro.mq.consumer.impl;

import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.ConsumerFactory;

public final class ConsumerFactoryImpl implements ConsumerFactory {

    private static final ConsumerFactoryImpl INSTANCE = new ConsumerFactoryImpl();

    private ConsumerFactoryImpl() {
    }

    public static ConsumerFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Consumer createLocalConsumer(Destination destination, String consumerId, ConsumerConfig config) {
        return new Consumer(destination, consumerId, config);
    }
}
