package com.calvatro.horse.web.init;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The message-queue consumers of the process: each registers itself when it is built, and init()
 * starts them all once the Spring context is up.
 */
public class ConsumerManager {
    public static final ConsumerManager instance = new ConsumerManager();

    private final List<Consumer> consumers = new CopyOnWriteArrayList<>();

    public void registe(Consumer consumer) {
        consumers.add(consumer);
    }

    public void init() {
        for (Consumer consumer : consumers) {
            consumer.init();
        }
    }
}
