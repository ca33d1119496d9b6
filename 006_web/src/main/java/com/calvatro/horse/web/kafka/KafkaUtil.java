/*
 * Hands out shared Kafka producers, one KafkaSender per distinct set of producer properties. The
 * default properties use string serializers and a broker list from the local kafka.servers
 * setting, with a built-in fallback list. getSender() uses these defaults. getSender(Properties)
 * caches senders in a concurrent map keyed by a hash of the settings and creates each one at most
 * once under a class-wide lock.
 */
package com.calvatro.horse.web.kafka;

import com.calvatro.horse.common.util.KafkaSender;
import com.calvatro.horse.common.util.LocalConfigUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;

public class KafkaUtil implements Serializable {


    /**
     * Built once when the class loads, so getSender() keeps using the broker list read at that
     * moment.
     */
    static Properties properties = genDefaultProperties();


    private static Map<String, KafkaSender> producerMap = new ConcurrentHashMap<>();

    public static Properties genDefaultProperties(String kafkaServers){
        Properties properties = new Properties();
        properties.put("bootstrap.servers", kafkaServers);
        // With acks=all and retries=0, a send waits for all in-sync replicas to confirm but is not
        // resent if it fails.
        properties.put("acks", "all");
        properties.put("retries", 0);
        properties.put("batch.size", 16384);
        properties.put("linger.ms", 1);
        properties.put("buffer.memory", 33554432);
        properties.put("key.serializer","org.apache.kafka.common.serialization.StringSerializer");
        properties.put("value.serializer","org.apache.kafka.common.serialization.StringSerializer");

        return properties;
    }

    public static Properties genDefaultProperties(){
        return genDefaultProperties(LocalConfigUtil.get("kafka.servers","172.16.0.205:9092,172.16.0.206:9092,172.16.0.207:9092"));
    }


    public static  KafkaSender<String,String> getSender(){
        return getSender(properties);
    }

    /**
     * The key is the MD5 hex of the properties' text form, so any changed setting gives a new key
     * and a new sender. Nothing here removes entries from the map.
     */
    private static String genKey(Properties defaultProperties){
        return  DigestUtils.md5Hex(defaultProperties.toString());
    }
    public static  <K,V> KafkaSender<K,V> getSender(Properties properties){
        String key = genKey(properties);
        // The first read happens outside the lock on a ConcurrentHashMap. The second read inside the
        // lock stops two threads from both creating a sender.
        KafkaSender producer = producerMap.get(key);
        if(producer == null){
            synchronized (KafkaUtil.class){
                producer = producerMap.get(key);
                if(producer == null){
                    producer = new KafkaSender<K,V>(properties);
                    producerMap.put(key , producer);
                }
            }
        }
        return producer;
    }

    /**
     * Manual send check: a start marker, 100 numbered messages (i from 100 to 199) and an end
     * marker go to "flume-channel" through the cached default sender. A batch send follows after a
     * 36-second sleep.
     */
    public static void main(String[] args) throws InterruptedException {
        String topic = "flume-channel";

        List<String> messages = new ArrayList<String>();
        getSender().sendMessage(topic, " new  start---------");
        // single send
        for (int i = 100; i < 200; i++) {
            getSender().sendMessage(topic, "new  message + " + i);
        }
        getSender().sendMessage(topic, "new  end---------");
        Thread.sleep(36000);

        // batch send
        getSender().sendMessage(topic, messages);
    }

}
