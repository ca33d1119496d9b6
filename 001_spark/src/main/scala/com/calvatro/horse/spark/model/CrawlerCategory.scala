/*
 * Immutable record holding a row key together with a category's id, name and prifex, all as
 * strings.
 */
package com.calvatro.horse.spark.model

case class CrawlerCategory(rowkey: String, categoryId: String, categoryName: String, prifex: String)
