/*
 * Immutable record of one product row tied to a store, company, job and batch. Every field is a
 * String, including prices, counts and score, so no number is parsed or checked here.
 */
package com.calvatro.horse.spark.model

/**
 * Field names mix camelCase and snake_case and must stay as written, because equality, copy and
 * pattern matching use them in this order.
 */
case class CrawlerStoreMp(
                         env:String,
                         companyId: String,
                         rowkey: String,
                         jobId: String,
                         merchantName: String,
                         storeId: String,
                         targetPlatform: String,
                         categoryName: String,
                         productName: String,
                         originPrice: String,
                         currentPrice: String,
                         sale_account: String,
                         score: String,
                         ping_count: String,
                         image_url: String,
                         prifex: String,
                         brand: String,
                         batchId: String
                       )
