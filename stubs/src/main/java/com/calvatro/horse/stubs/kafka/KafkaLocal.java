// Stands in for the production Kafka cluster and its ZooKeeper: the served Kafka broker (kafka_2.12 3.4.1, ZooKeeper
// mode) with an embedded ZooKeeper server, both on 127.0.0.1. main() serves until killed; tests call start() and stop().
// Clients use bootstrap.servers=127.0.0.1:<kafkaPort> (old ZooKeeper consumers: zookeeper.connect=127.0.0.1:<zkPort>).
package com.calvatro.horse.stubs.kafka;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Properties;

import com.calvatro.mq.common.properties.OmqConfigUtil;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class KafkaLocal {

    private final ServerCnxnFactory zookeeper;
    private final KafkaServer broker;

    private KafkaLocal(ServerCnxnFactory zookeeper, KafkaServer broker) {
        this.zookeeper = zookeeper;
        this.broker = broker;
    }

    /**
     * Starts ZooKeeper on 127.0.0.1:zkPort and one broker on 127.0.0.1:kafkaPort (topics made on first use, one
     * partition), their data under home; stop() stops both.
     */
    public static KafkaLocal start(int zkPort, int kafkaPort, String home) throws Exception {
        File zkDir = new File(home, "zookeeper");
        ServerCnxnFactory zookeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", zkPort), 100);
        zookeeper.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
        Properties p = new Properties();
        p.put("broker.id", "0");
        p.put("zookeeper.connect", "127.0.0.1:" + zkPort);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
        p.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
        p.put("log.dirs", new File(home, "logs").getAbsolutePath());
        p.put("num.partitions", "1");
        p.put("offsets.topic.replication.factor", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("transaction.state.log.min.isr", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        KafkaServer broker = new KafkaServer(KafkaConfig.fromProps(p), Time.SYSTEM, scala.Option.empty(), false);
        broker.startup();
        return new KafkaLocal(zookeeper, broker);
    }

    public void stop() {
        broker.shutdown();
        broker.awaitShutdown();
        zookeeper.shutdown();
    }

    /**
     * The broker's port is that of the kafka.servers setting (/data/config, default 127.0.0.1:9092).
     * -Dkafka.zookeeper.port (default 2181), -Dkafka.path.home (default run/kafka).
     */
    public static void main(String[] args) throws Exception {
        String servers = OmqConfigUtil.getProperty("kafka.servers", "127.0.0.1:9092");
        int port = Integer.parseInt(servers.split(",")[0].replaceAll(".*:", "").trim());
        int zkPort = Integer.getInteger("kafka.zookeeper.port", 2181);
        KafkaLocal kafka = start(zkPort, port, System.getProperty("kafka.path.home", "run/kafka"));
        Runtime.getRuntime().addShutdownHook(new Thread(kafka::stop));
        System.out.println("Kafka up on 127.0.0.1:" + port + ", ZooKeeper on 127.0.0.1:" + zkPort);
    }
}
