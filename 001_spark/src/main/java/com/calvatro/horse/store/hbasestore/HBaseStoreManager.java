package com.calvatro.horse.store.hbasestore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;

/**
 * One HBase connection per ZooKeeper quorum ("host[:port],..."), kept for the life of the JVM (the driver, each
 * executor or the web service), and one HBaseStore per table on it.
 */
public class HBaseStoreManager {

    private static final Map<String, HBaseStoreManager> INSTANCES = new ConcurrentHashMap<>();

    private final Connection connection;
    private final Map<String, HBaseStore> stores = new ConcurrentHashMap<>();

    private HBaseStoreManager(String zkQuorum) {
        Configuration conf = HBaseConfiguration.create();
        conf.set(HConstants.ZOOKEEPER_QUORUM, zkQuorum);
        try {
            connection = ConnectionFactory.createConnection(conf);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static HBaseStoreManager getInstance(String zkQuorum) {
        return INSTANCES.computeIfAbsent(zkQuorum, HBaseStoreManager::new);
    }

    public HBaseStore getStore(String tableName) {
        return stores.computeIfAbsent(tableName, t -> new HBaseStore(connection, TableName.valueOf(t)));
    }
}
