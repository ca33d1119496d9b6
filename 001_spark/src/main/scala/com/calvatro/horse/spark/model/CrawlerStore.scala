/*
 * Immutable record of a store whose five fields are all strings, including rowkey and prifex.
 */
package com.calvatro.horse.spark.model

case class CrawlerStore (rowkey: String,  storeId: String,  storeImageUrl: String, storeName: String, prifex: String)
