// Stands in for the production HBase cluster and its ZooKeeper: HBase's own mini cluster (hbase-testing-util:
// ZooKeeper, one master, one region server, data on the local disk) with ZooKeeper on 127.0.0.1:<port>.
// main() serves until killed; tests call start(). Clients use hbase.zookeeper.quorum=127.0.0.1:<port>.
package com.calvatro.horse.stubs.hbase;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;

public class HBaseLocal {

    /**
     * Starts the mini cluster with its data under home and ZooKeeper on zkPort; shutdownMiniCluster() stops it.
     */
    public static HBaseTestingUtility start(int zkPort, String home) throws Exception {
        System.setProperty("test.build.data.basedirectory", home);
        HBaseTestingUtility util = new HBaseTestingUtility();
        Configuration conf = util.getConfiguration();
        conf.setInt("test.hbase.zookeeper.property.clientPort", zkPort);
        conf.setInt("hbase.master.info.port", -1);
        conf.setInt("hbase.regionserver.info.port", -1);
        // HBase on the local disk (like its standalone mode) instead of a mini HDFS
        conf.set("fs.defaultFS", "file:///");
        conf.set("hbase.wal.provider", "filesystem");
        conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
        if (util.startMiniZKCluster().getClientPort() != zkPort) {
            util.shutdownMiniZKCluster();
            throw new IllegalStateException("port " + zkPort + " is taken (is bin/hbase-local running?)");
        }
        util.startMiniHBaseCluster();
        return util;
    }

    /**
     * Creates the tables of the lines "table [family ...]" (family "f" when none; '#' starts a comment) that do
     * not exist yet.
     */
    public static void createTables(HBaseTestingUtility util, List<String> lines) throws Exception {
        try (Admin admin = util.getConnection().getAdmin()) {
            for (String line : lines) {
                String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
                if (words[0].isEmpty() || admin.tableExists(TableName.valueOf(words[0]))) {
                    continue;
                }
                TableDescriptorBuilder table = TableDescriptorBuilder.newBuilder(TableName.valueOf(words[0]));
                for (String family : words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[]{"f"}) {
                    table.setColumnFamily(ColumnFamilyDescriptorBuilder.of(family));
                }
                admin.createTable(table.build());
            }
        }
    }

    /**
     * Args: the tables file to create. -Dhbase.zookeeper.port (default 2182), -Dhbase.path.home (default run/hbase).
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("hbase.zookeeper.port", 2182);
        HBaseTestingUtility util = start(port, System.getProperty("hbase.path.home", "run/hbase"));
        if (args.length > 0) {
            createTables(util, Files.readAllLines(Paths.get(args[0])));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                util.shutdownMiniCluster();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("HBase up, ZooKeeper on 127.0.0.1:" + port);
    }
}
