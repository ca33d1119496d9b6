// Stands in for the listener of the maker's message-queue consumer (the type set by
// com.calvatro.mq.consumer.Consumer.setListener).
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.message.Message;

@FunctionalInterface
public interface MessageListener {

    void onMessage(Message message);
}
