/*
 * Immutable string-only record of rowkey, storeId, storeName and prifex, without an image URL.
 */
package com.calvatro.horse.spark.model

case class CrawlerStoreMpAttribute (rowkey: String,  storeId: String, storeName: String, prifex: String)
