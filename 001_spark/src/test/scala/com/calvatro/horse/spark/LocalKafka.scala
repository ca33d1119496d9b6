package com.calvatro.horse.spark

import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.{Collections, Properties}

import com.calvatro.horse.stubs.kafka.KafkaLocal
import org.apache.kafka.clients.admin.{AdminClient, NewTopic}
import org.apache.kafka.clients.consumer.{KafkaConsumer, OffsetAndMetadata}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}
import org.apache.spark.streaming.StreamingContext

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * The Kafka of 001_spark's streaming tests: stubs' KafkaLocal started once in this JVM, ZooKeeper on 127.0.0.1:12181
 * and the broker on 127.0.0.1:19092 (so a bin/kafka-local may run beside), data in a new folder under the build
 * folder, stopped when the JVM exits. Every topic has the one partition 0.
 */
object LocalKafka {

  val servers = "127.0.0.1:19092"

  private lazy val kafka: KafkaLocal = {
    val home = Files.createTempDirectory(new File(getClass.getResource("/").toURI).getParentFile.toPath, "kafka")
    val kafka = KafkaLocal.start(12181, 19092, home.toString)
    sys.addShutdownHook(kafka.stop())
    kafka
  }

  private def props(more: (String, String)*): Properties = {
    kafka
    val p = new Properties()
    (Seq("bootstrap.servers" -> servers, "key.serializer" -> classOf[StringSerializer].getName,
      "value.serializer" -> classOf[StringSerializer].getName, "key.deserializer" -> classOf[StringDeserializer].getName,
      "value.deserializer" -> classOf[StringDeserializer].getName) ++ more).foreach { case (k, v) => p.put(k, v) }
    p
  }

  def createTopics(topics: String*): Unit = {
    val admin = AdminClient.create(props())
    try topics.foreach(t => Try(admin.createTopics(Collections.singleton(new NewTopic(t, 1, 1.toShort))).all().get()))
    finally admin.close()
  }

  def send(topic: String, messages: Seq[String]): Unit = {
    val producer = new KafkaProducer[String, String](props())
    try messages.foreach(m => producer.send(new ProducerRecord[String, String](topic, m)).get()) finally producer.close()
  }

  private def consumer(group: String): KafkaConsumer[String, String] =
    new KafkaConsumer[String, String](props("group.id" -> group, "enable.auto.commit" -> "false"))

  def end(topic: String): Long = {
    val c = consumer("tests")
    val tp = new TopicPartition(topic, 0)
    try c.endOffsets(Collections.singleton(tp)).get(tp) finally c.close()
  }

  /** The consumer group reads the topic from its present end on (its committed offset). */
  def startAtEnd(topic: String, group: String): Unit = {
    val c = consumer(group)
    val tp = new TopicPartition(topic, 0)
    try c.commitSync(Map(tp -> new OffsetAndMetadata(end(topic))).asJava) finally c.close()
  }

  /** The topic's messages from offset `from` to its end. */
  def read(topic: String, from: Long): Seq[String] = {
    val c = consumer("tests")
    val tp = new TopicPartition(topic, 0)
    val until = end(topic)
    try {
      c.assign(Collections.singleton(tp))
      c.seek(tp, from)
      var got = Seq.empty[String]
      while (got.size < until - from) got ++= c.poll(Duration.ofSeconds(1)).records(tp).asScala.map(_.value)
      got
    } finally c.close()
  }

  /**
   * Runs a streaming job's main with the JobContext JSON: the messages go on the source topic first, and the job's
   * consumer group (named after the topic, as DStreamManager names it) is set to start at them, so its first batch
   * reads them all. The job runs until `expected` messages reached the sink topic (60 s at most); then its
   * StreamingContext is stopped (the shared SparkContext stays) and the main returns. Gives the new sink messages.
   */
  def runJob(main: Array[String] => Unit, jobContext: String, source: String, messages: Seq[String], sink: String,
             expected: Int): Seq[String] = {
    createTopics(source, sink)
    startAtEnd(source, source)
    send(source, messages)
    val from = end(sink)
    var failure: Throwable = null
    val thread = new Thread(() => try main(Array(jobContext)) catch { case e: Throwable => failure = e })
    thread.start()
    val deadline = System.currentTimeMillis + 60000
    while (end(sink) - from < expected && thread.isAlive && System.currentTimeMillis < deadline) Thread.sleep(200)
    StreamingContext.getActive.foreach(_.stop(stopSparkContext = false))
    thread.join(30000)
    if (failure != null) throw failure
    read(sink, from)
  }
}
