// Stands in for the production Elasticsearch cluster: a single-node Elasticsearch 7.10.2 (the served
// server jar with its Netty4 HTTP transport) on 127.0.0.1. main() serves until killed; tests call start().
package com.calvatro.horse.stubs.es;

import java.util.List;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class EsNode extends Node {

    private EsNode(Settings settings) {
        super(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "horse-es"),
                List.of(Netty4Plugin.class), true);
    }

    /**
     * Starts a node with its data under home, HTTP on 127.0.0.1:httpPort; close() stops it.
     */
    public static Node start(int httpPort, String home) throws Exception {
        Settings settings = Settings.builder()
                .put("path.home", home)
                .put("cluster.name", "horse")
                .put("network.host", "127.0.0.1")
                .put("http.port", httpPort)
                .put("discovery.type", "single-node")
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        return new EsNode(settings).start();
    }

    /**
     * -Des.http.port (default 9200), -Des.path.home (default run/es).
     */
    public static void main(String[] args) throws Exception {
        Node node = start(Integer.getInteger("es.http.port", 9200), System.getProperty("es.path.home", "run/es"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Elasticsearch up on 127.0.0.1:" + Integer.getInteger("es.http.port", 9200));
        Thread.currentThread().join(); // the node's threads are daemons: serve until the JVM is stopped
    }
}
