/*
 * Single-method contract for a message-queue consumer; in the Kafka subclasses, init starts the
 * polling threads for one topic.
 */
package com.calvatro.horse.web.init;

/**消息队列Consumer
 */
public interface Consumer {
    void init();
}
