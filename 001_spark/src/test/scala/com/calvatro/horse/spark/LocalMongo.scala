package com.calvatro.horse.spark

import java.net.ServerSocket

import com.calvatro.horse.stubs.mongo.MongoLocal
import com.mongodb.client.MongoClients
import org.bson.Document

import scala.collection.JavaConverters._

/** The MongoDB of 001_spark's tests: stubs' MongoLocal on a free port, started once and stopped when the JVM exits. */
object LocalMongo {

  lazy val url: String = {
    val free = new ServerSocket(0)
    val port = try free.getLocalPort finally free.close()
    val server = MongoLocal.start(port)
    sys.addShutdownHook(server.shutdown())
    "mongodb://127.0.0.1:" + port
  }

  /** Replaces the documents of db.collection with these (JSON) ones. */
  def put(db: String, collection: String, documents: String*): Unit = {
    val client = MongoClients.create(url)
    try {
      val c = client.getDatabase(db).getCollection(collection)
      c.drop()
      if (documents.nonEmpty) c.insertMany(documents.map(Document.parse).asJava)
    } finally client.close()
  }
}
