// Stands in for the production MongoDB (the CRM task-node records of database crm): the served mongo-java-server with
// its in-memory backend on 127.0.0.1. main() serves until killed; tests call start() and stop(). Clients use
// mongodb://127.0.0.1:<port> (a job's mongoUrl).
package com.calvatro.horse.stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoLocal {

    /** Starts a server on 127.0.0.1:port; its data lives in memory and goes with shutdown(). */
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    /** -Dmongo.port (default 27017). */
    public static void main(String[] args) {
        int port = Integer.getInteger("mongo.port", 27017);
        MongoServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("MongoDB up on mongodb://127.0.0.1:" + port);
    }
}
