package com.calvatro.horse.web.controller;

import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.stubs.hbase.HBaseLocal;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;

/**
 * An HBase mini cluster for a test class whose jobs use HBase, with the tables of 001_spark's hbase/tables.txt:
 * ZooKeeper at the port of hbase.zookeeper.quorum, which SparkExportGriffinData reads from the settings, unless an
 * HBase (bin/hbase-local) serves there already. The jobs' Spark settings come with the service's settings, so the
 * cluster's quorum is put there (spark.hadoop.hbase.zookeeper.quorum) until it stops.
 */
final class LocalHBase {
    private static final String QUORUM_KEY = "spark.hadoop.hbase.zookeeper.quorum";

    private LocalHBase() {
    }

    static HBaseTestingUtility start() throws Exception {
        int port = Integer.parseInt(LocalConfigUtil.get("hbase.zookeeper.quorum").replaceAll(".*:", ""));
        try (ServerSocket probe = new ServerSocket(port)) {
            // free
        } catch (IOException taken) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        HBaseTestingUtility hbase = HBaseLocal.start(port, Files.createTempDirectory("hbase").toString());
        try (InputStream tables = LocalHBase.class.getResourceAsStream("/hbase/tables.txt")) {
            HBaseLocal.createTables(hbase, List.of(new String(tables.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
        }
        LocalConfigUtil.get().setProperty(QUORUM_KEY, "127.0.0.1:" + port);
        return hbase;
    }

    static void stop(HBaseTestingUtility hbase) throws Exception {
        LocalConfigUtil.get().remove(QUORUM_KEY);
        hbase.shutdownMiniCluster();
    }
}
