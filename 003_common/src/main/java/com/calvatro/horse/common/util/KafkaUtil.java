/*
 * Builds Kafka producer settings and hands out KafkaSender objects cached by a hash of their
 * properties. The default settings take bootstrap.servers from the kafka.servers key of
 * LocalConfigUtil, with a built-in server list if the key is missing, and use string serializers
 * for keys and values. getSender looks up the MD5 hex of the properties' toString in a static map.
 * On a miss it takes a class lock, checks again and creates and stores a sender. Because every new
 * KafkaSender replaces the shared producer, a second distinct configuration also changes the
 * producer used by senders already cached.
 */
package com.calvatro.horse.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaUtil implements Serializable {

    private static Logger logger = LoggerFactory.getLogger(KafkaUtil.class);

    /** 默认properties */
    static Properties properties = genDefaultProperties();
    /** 按配置缓存的sender */
    private static Map<String, KafkaSender> producerMap = new HashMap<>();


    public static Properties genDefaultProperties(String kafkaServers) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", kafkaServers);
        // With acks set to all and retries set to 0, each send waits for every in-sync replica,
        // and the producer does not retry a send that fails.
        properties.put("acks", "all");
        properties.put("retries", 0);
        properties.put("batch.size", 16384);
        properties.put("linger.ms", 1);
        properties.put("buffer.memory", 33554432);
        properties.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        properties.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        return properties;
    }

    /**
     * Called once when the class loads to fill the default properties, so later changes to
     * kafka.servers are not seen by getSender().
     */
    public static Properties genDefaultProperties() {
        return genDefaultProperties(LocalConfigUtil.get("kafka.servers", "172.16.0.205:9092,172.16.0.206:9092,172.16.0.207:9092"));
    }

    /**
     * 使用默认配置获取sender
     *
     * @return
     */
    public static KafkaSender<String, String> getSender() {
        return getSender(properties);
    }

    /**
     * 根据配置内容生成缓存key
     */
    private static String genKey(Properties defaultProperties){
       // The cache key depends only on the text of the properties, so two objects with the same
       // entries in the same order share one sender.
       return DigestUtils.md5Hex(defaultProperties.toString());
    }


    /**
     * 按配置获取sender，不存在时创建并缓存
     *
     * @return
     */
    public static <K, V> KafkaSender<K, V> getSender(Properties properties) {
        // The first lookup runs without the lock. Only a miss takes the lock, where the key is
        // checked again so that only one sender is created per key.
        String key = genKey(properties);
        KafkaSender producer = producerMap.get(key);
        logger.info("KafkaUtil get key:{} producer:{}", key, JSONObject.toJSONString(producer));
        if (producer == null) {
            synchronized (KafkaUtil.class) {
                producer = producerMap.get(key);
                if (producer == null) {
                    producer = new KafkaSender<K, V>(properties);
                    producerMap.put(key, producer);
                    logger.info("KafkaUtil put key:{} producer:{}", key, JSONObject.toJSONString(producer));

                }
            }
        }
        return producer;
    }

    /**
     * Sends a start marker, then messages numbered 100 to 199, then an end marker, waits 36
     * seconds and finally sends the empty list, which sends nothing.
     */
    public static void main(String[] args) throws InterruptedException {
        String topic = "prod_branch_order_change";
        List<String> messages = new ArrayList<>();

        getSender().sendMessage(topic, " new  start---------");
        for(int i=100;i<200;i++){
            getSender().sendMessage(topic,"new  message + " +i);
        }
        getSender().sendMessage(topic, "new  end---------");
        Thread.sleep(36000L );
        getSender().sendMessage(topic, messages);
    }


}
