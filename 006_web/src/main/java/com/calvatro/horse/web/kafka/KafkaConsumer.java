package com.calvatro.horse.web.kafka;

import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.web.init.Consumer;
import com.calvatro.horse.web.init.ConsumerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.serializer.Decoder;
import kafka.serializer.StringDecoder;
import kafka.utils.VerifiableProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for old high-level ZooKeeper consumers; each subclass picks a topic in init() and
 * implements process().
 */
public abstract class KafkaConsumer<K,V> implements Consumer {

    private static final String DEFAULT_GROUP = "default_group";

    public static final int THREAD_NUM = 1;

    private ConsumerConnector consumer;

    private ExecutorService executor;
    private static Logger log = LoggerFactory.getLogger(KafkaConsumer.class);

    public KafkaConsumer(){
        // Every instance registers itself when constructed, so the ConsumerManager can call init()
        // later.
        ConsumerManager.instance.registe(this);

    }
    /**
     * topic名称 和 Decoder 默认第一个topic对应一个线程
     * @param topic
     * @param keyDecoder
     * @param valueDecoder
     */
    public void startConsumerReload(String topic , Decoder<K> keyDecoder,Decoder<V> valueDecoder){
        // All subclasses share the "real_time" group, so a topic's partitions are split across
        // every instance in that group.
        String groupId = genDefaultGroupId();
        startConsumerReload(topic , groupId,  keyDecoder,valueDecoder);
    }


    /**
     * 同上 ，指定topic消耗的线程数目
     * @param topic
     * @param keyDecoder
     * @param valueDecoder
     * @param threads
     */
    public void startConsumerReload(String topic , Decoder<K> keyDecoder,Decoder<V> valueDecoder,int threads){
        String groupId = genDefaultGroupId();
        startConsumerReload(topic , groupId, keyDecoder,valueDecoder,threads);
    }

    public static String genDefaultGroupId(){
       return "real_time";
    }


    /**
     * 同上 ，指定消耗线程的groupId
     * @param topic
     * @param keyDecoder
     * @param valueDecoder
     */
    public void startConsumerReload(String topic , String groupId, Decoder<K> keyDecoder,Decoder<V> valueDecoder){
        startConsumerReload(topic , groupId,  keyDecoder,valueDecoder , THREAD_NUM );
    }



    /**
     * 同上 ，指定topic消耗的线程数目，消耗线程的groupId,
     * 这些group中的一组Consumer实例承担topic消耗的所有Partition。
     * 不同group之间的多个Consumer实例相互独立
     * 注意：同一group中Consumer个数 超过了topic的partition个数时，会出现某些Consumer没有分配到partition的情况
     * @param topic
     * @param keyDecoder
     * @param valueDecoder
     * @param threads
     */
    public void startConsumerReload(String topic ,String groupId, Decoder<K> keyDecoder,Decoder<V> valueDecoder,int threads){
        String zookeeper = LocalConfigUtil.get("zookeeper");
        startConsumerReload(topic,groupId ,zookeeper,keyDecoder,valueDecoder , threads );
    }

    /**
     * 同上 ，指定zookeeper的地址
     * @param topic
     * @param keyDecoder
     * @param valueDecoder
     * @param threads
     * @param zookeeper
     */
    public void startConsumerReload(String topic ,String groupId ,String zookeeper, Decoder<K> keyDecoder,Decoder<V> valueDecoder,int threads){
        try {
            // The ZooKeeper address comes from the caller; a null or bad address makes this throw,
            // and the exception is only logged.
            this.consumer = kafka.consumer.Consumer.createJavaConsumerConnector(this.createConsumerConfig(zookeeper, groupId));
            Map<String, Integer> topicCountMap = new HashMap();
            // Asks for one stream per thread. Streams beyond the partition count get no data.
            topicCountMap.put(topic , new Integer(threads));
            Map<String, List<KafkaStream<K, V>>> consumerMap = consumer.createMessageStreams(topicCountMap , keyDecoder , valueDecoder);
            List streams = (List)consumerMap.get(topic);
            // The pool size equals the stream count, so each stream gets its own thread that
            // blocks for its whole life.
            this.executor = Executors.newFixedThreadPool(threads);
            Iterator streamIterator = streams.iterator();
            while(streamIterator.hasNext()) {
                KafkaStream stream = (KafkaStream)streamIterator.next();
                this.executor.submit(new ConsumerWorker(stream));
            }
        } catch (Exception e) {
            log.error(topic + " : "+ groupId + "start comsumer failed==================================================" , e);
        }
        log.info(topic + " : "+ groupId + "start comsumer success ==================================================");
    }


    public Decoder<String> genStringDecoder(){
        Properties props = new Properties();
        props.put("serializer.encoding","org.apache.kafka.common.serialization.StringDeserializer");
        return new StringDecoder(new VerifiableProperties());
    }

    /**
     * Offsets are auto-committed every 1000 ms, so a crash can replay up to about a second of
     * messages.
     */
    private static ConsumerConfig createConsumerConfig(String zookeeper, String groupId) {
        Properties props = new Properties();
        props.put("zookeeper.connect", zookeeper);
        props.put("group.id", groupId);
        props.put("zookeeper.session.timeout.ms", "1000");
        props.put("zookeeper.sync.time.ms", "500");
        props.put("auto.commit.interval.ms", "1000");
        return new ConsumerConfig(props);
    }

    abstract void process(V message);

    class ConsumerWorker implements Runnable {
        private KafkaStream stream;

        public ConsumerWorker(KafkaStream stream) {
            this.stream = stream;
        }

        public void run() {
            log.info("ConsumerWorker start run ..........");
            ConsumerIterator<K, V> it = this.stream.iterator();
            // hasNext blocks waiting for data, and an exception thrown from process here would end
            // this worker's thread.
            while(it.hasNext()) {
                process((V)it.next().message());
            }
        }
    }
}
