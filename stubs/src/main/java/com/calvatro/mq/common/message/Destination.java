// Stands in for the maker's message-queue destination (com.calvatro.mq.common.message.Destination).
package com.calvatro.mq.common.message;

/**
 * A topic; on RabbitMQ it is the topic exchange of that name.
 */
public final class Destination {

    private final String name;

    private Destination(String name) {
        this.name = name;
    }

    public static Destination topic(String name) {
        return new Destination(name);
    }

    public String getName() {
        return name;
    }
}
