// Stands in for the message the maker's message-queue consumer hands to its listener (the type of
// the listener's parameter in com.calvatro.mq): the body of one RabbitMQ delivery.
package com.calvatro.mq.common.message;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;

public final class Message {

    private final byte[] body;

    public Message(byte[] body) {
        this.body = body;
    }

    /**
     * The body, read as UTF-8 JSON, as an instance of the given class.
     */
    public <T> T transferContentToBean(Class<T> clazz) {
        return JSON.parseObject(new String(body, StandardCharsets.UTF_8), clazz);
    }
}
