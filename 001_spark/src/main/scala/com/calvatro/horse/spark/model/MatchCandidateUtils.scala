/*
 * Holds one record that pairs a merchant's own product (merchant, site, product ids, name and
 * code) with a product from another site (its code, name, URL and site id), together with a float
 * score and a set of boolean flags, and is serializable so instances can be passed between
 * processes.
 */
package com.calvatro.horse.spark.model

/**
 * Every field is immutable and compared by value, so two records with equal fields are equal;
 * formulaNumber is a boxed java.lang.Integer and may hold null, unlike the primitive Long, Float
 * and Boolean fields.
 */
case class MatchCandidateUtils (
                   merchantId: Long,
                   siteId: Long,
                   productId: Long,
                   productName: String,
                   productCode: String,
                   opponProductCode: String, //'来源商品id',
                   opponProductName: String,
                   opponProductUrl: String,
                   opponSiteId: Long,
                   score: Float,
                   creatorId: String,
                   isManual: Boolean,
                   isAuto: Boolean,
                   isChampion: Boolean,
                   isCandidate: Boolean,
                   isConfirm: Boolean,
                   isDelete: Boolean,
                   formulaYmbols: Boolean,
                   formulaNumber: Integer,
                   remarks: String,
                   dataStatus: Boolean,
                   isBarcode: Boolean,
                   isDoubt: Boolean,
                   isSearch: Boolean,
                   instanceId: String,
                   isInshop: Boolean,
                   merchantCode: String,
                   merchantName: String,
                   isMatch: Boolean
                 ) extends Serializable
