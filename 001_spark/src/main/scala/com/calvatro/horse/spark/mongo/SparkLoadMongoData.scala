package com.calvatro.horse.spark.mongo

import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * Reads one MongoDB collection into a DataFrame through the MongoDB Spark connector (format "mongodb"); the schema
 * is inferred from the documents. The collection is read as one partition (the connector's default partitioner
 * asks the server for $collStats, which not every server answers).
 */
object SparkLoadMongoData {

  def loadMongoData(spark: SparkSession, mongoUrl: String, db: String, collection: String): DataFrame =
    spark.read.format("mongodb")
      .option("connection.uri", mongoUrl)
      .option("database", db)
      .option("collection", collection)
      .option("partitioner", "com.mongodb.spark.sql.connector.read.partitioner.SinglePartitionPartitioner")
      .load()
}
