package com.calvatro.horse.web.kafka;

import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.web.init.Consumer;
import com.calvatro.horse.web.init.ConsumerManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the consumers (kafka-clients' KafkaConsumer, one per thread); each subclass picks a
 * topic in init() and implements process().
 */
public abstract class KafkaConsumer<K,V> implements Consumer {

    private static final String DEFAULT_GROUP = "default_group";

    public static final int THREAD_NUM = 1;

    private ExecutorService executor;
    private static Logger log = LoggerFactory.getLogger(KafkaConsumer.class);

    public KafkaConsumer(){
        // Every instance registers itself when constructed, so the ConsumerManager can call init()
        // later.
        ConsumerManager.instance.registe(this);

    }
    /**
     * topic名称 和 Deserializer 默认第一个topic对应一个线程
     * @param topic
     * @param keyDeserializer
     * @param valueDeserializer
     */
    public void startConsumerReload(String topic , Deserializer<K> keyDeserializer,Deserializer<V> valueDeserializer){
        // All subclasses share the "real_time" group, so a topic's partitions are split across
        // every instance in that group.
        String groupId = genDefaultGroupId();
        startConsumerReload(topic , groupId,  keyDeserializer,valueDeserializer);
    }


    /**
     * 同上 ，指定topic消耗的线程数目
     * @param topic
     * @param keyDeserializer
     * @param valueDeserializer
     * @param threads
     */
    public void startConsumerReload(String topic , Deserializer<K> keyDeserializer,Deserializer<V> valueDeserializer,int threads){
        String groupId = genDefaultGroupId();
        startConsumerReload(topic , groupId, keyDeserializer,valueDeserializer,threads);
    }

    public static String genDefaultGroupId(){
       return "real_time";
    }


    /**
     * 同上 ，指定消耗线程的groupId
     * @param topic
     * @param keyDeserializer
     * @param valueDeserializer
     */
    public void startConsumerReload(String topic , String groupId, Deserializer<K> keyDeserializer,Deserializer<V> valueDeserializer){
        startConsumerReload(topic , groupId,  keyDeserializer,valueDeserializer , THREAD_NUM );
    }



    /**
     * 同上 ，指定topic消耗的线程数目，消耗线程的groupId,
     * 这些group中的一组Consumer实例承担topic消耗的所有Partition。
     * 不同group之间的多个Consumer实例相互独立
     * 注意：同一group中Consumer个数 超过了topic的partition个数时，会出现某些Consumer没有分配到partition的情况
     * @param topic
     * @param keyDeserializer
     * @param valueDeserializer
     * @param threads
     */
    public void startConsumerReload(String topic ,String groupId, Deserializer<K> keyDeserializer,Deserializer<V> valueDeserializer,int threads){
        String servers = LocalConfigUtil.get("kafka.servers");
        startConsumerReload(topic,groupId ,servers,keyDeserializer,valueDeserializer , threads );
    }

    /**
     * 同上 ，指定Kafka的地址(bootstrap.servers)
     * @param topic
     * @param keyDeserializer
     * @param valueDeserializer
     * @param threads
     * @param servers
     */
    public void startConsumerReload(String topic ,String groupId ,String servers, Deserializer<K> keyDeserializer,Deserializer<V> valueDeserializer,int threads){
        try {
            // The broker list comes from the caller; a null or bad address makes this throw,
            // and the exception is only logged.
            Properties config = createConsumerConfig(servers, groupId);
            // One consumer per thread. Consumers beyond the partition count get no data.
            // The pool size equals the consumer count, so each consumer gets its own thread that
            // polls for its whole life.
            this.executor = Executors.newFixedThreadPool(threads);
            for (int i = 0; i < threads; i++) {
                this.executor.submit(new ConsumerWorker(new org.apache.kafka.clients.consumer.KafkaConsumer<>(config, keyDeserializer, valueDeserializer), topic));
            }
        } catch (Exception e) {
            log.error(topic + " : "+ groupId + "start comsumer failed==================================================" , e);
        }
        log.info(topic + " : "+ groupId + "start comsumer success ==================================================");
    }


    public Deserializer<String> genStringDeserializer(){
        return new StringDeserializer();
    }

    /**
     * Offsets are auto-committed every 1000 ms, so a crash can replay up to about a second of
     * messages.
     */
    private static Properties createConsumerConfig(String servers, String groupId) {
        Properties props = new Properties();
        props.put("bootstrap.servers", servers);
        props.put("group.id", groupId);
        props.put("auto.commit.interval.ms", "1000");
        return props;
    }

    abstract void process(V message);

    class ConsumerWorker implements Runnable {
        private org.apache.kafka.clients.consumer.KafkaConsumer<K, V> consumer;
        private String topic;

        public ConsumerWorker(org.apache.kafka.clients.consumer.KafkaConsumer<K, V> consumer, String topic) {
            this.consumer = consumer;
            this.topic = topic;
        }

        public void run() {
            log.info("ConsumerWorker start run ..........");
            consumer.subscribe(Collections.singletonList(topic));
            // poll blocks waiting for data, and an exception thrown from process here would end
            // this worker's thread.
            while(true) {
                for (ConsumerRecord<K, V> record : consumer.poll(Duration.ofSeconds(1))) {
                    process(record.value());
                }
            }
        }
    }
}
