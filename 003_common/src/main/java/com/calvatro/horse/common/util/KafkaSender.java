/*
 * Sends messages to Kafka topics through one KafkaProducer kept in a static field shared by every
 * instance. Each constructor call builds a new producer from the given properties, stores it in
 * that field and then closes the previous one, so all existing senders switch to the newest
 * producer. Sends are asynchronous. Only the keyless single-message send reports a result: it
 * prints the error's stack trace, or topic-partition:offset to standard output.
 */
package com.calvatro.horse.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSender<K, V> implements Serializable {

    private static Logger logger = LoggerFactory.getLogger(KafkaSender.class);


    private static KafkaProducer producer = null;

    public KafkaSender(Properties properties) {
        KafkaProducer previous = producer;
        producer = new KafkaProducer(properties);
        if (previous != null) {
            previous.close();
        }
        logger.info("KafkaSender producer：{}", JSONObject.toJSONString(producer));
    }

    public void sendMessage(String topicName, V message) {
        producer.send(new ProducerRecord(topicName, message), (metadata, exception) -> {
            if(exception != null)
                exception.printStackTrace();
            else
                System.out.println(metadata.topic() + "-" + metadata.partition() + ":" + metadata.offset());
        });
    }

    public void sendMessage(String topicName, K key, V message) {
        producer.send(new ProducerRecord(topicName, key, message));
    }

    public void sendMessage(String topicName, List<V> messages) {
        for (V message : messages) {
            producer.send(new ProducerRecord(topicName, message));
        }
    }

    /**
     * Closes the shared producer, so every KafkaSender instance is affected, not only this one.
     */
    public void closeProducer(){
        producer.close();
    }


}
