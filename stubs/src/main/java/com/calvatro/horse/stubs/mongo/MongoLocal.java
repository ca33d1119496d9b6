// Stands in for the production MongoDB (the CRM task-node records of database crm): the served mongo-java-server with
// its in-memory backend on 127.0.0.1. main() serves until killed; tests call start() and stop(). Clients use
// mongodb://127.0.0.1:<port> (a job's mongoUrl).
package com.calvatro.horse.stubs.mongo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;

public class MongoLocal {

    /** Starts a server on 127.0.0.1:port; its data lives in memory and goes with shutdown(). */
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    /**
     * -Dmongo.port (default 27017). Each argument db.collection=file puts the file's documents (one JSON document a
     * line) into that collection.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("mongo.port", 27017);
        MongoServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port)) {
            for (String arg : args) {
                String[] collection = arg.split("=", 2)[0].split("\\.", 2);
                List<Document> documents = Files.readAllLines(Paths.get(arg.split("=", 2)[1])).stream()
                        .filter(line -> !line.isBlank()).map(Document::parse).collect(Collectors.toList());
                client.getDatabase(collection[0]).getCollection(collection[1]).insertMany(documents);
                System.out.println(documents.size() + " documents in " + collection[0] + "." + collection[1]);
            }
        }
        System.out.println("MongoDB up on mongodb://127.0.0.1:" + port);
    }
}
