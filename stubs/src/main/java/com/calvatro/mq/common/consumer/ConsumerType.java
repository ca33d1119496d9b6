// Stands in for the maker's message-queue consumer type (com.calvatro.mq.common.consumer.ConsumerType).
package com.calvatro.mq.common.consumer;

/**
 * CLIENT_ACKNOWLEDGE: a message is acknowledged only after the listener has returned. A consumer
 * without a type has its messages acknowledged on delivery.
 */
public enum ConsumerType {
    CLIENT_ACKNOWLEDGE
}
