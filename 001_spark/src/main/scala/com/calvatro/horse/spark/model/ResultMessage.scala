/*
 * Holds one flat, immutable record per product pairing: job and batch ids, a pro-prefixed product
 * with merchant and brand fields, a matching oppo-prefixed product with image URL and site id,
 * plus a score and remarks.
 */
package com.calvatro.horse.spark.model

/**
 * Total counts are Strings, but averages and pings are Doubles, prices are BigDecimal and score is
 * Float.
 */
case class ResultMessage(jobid:String,batchId:String,productId:String,productName:String,
                         productCode:String,merchantCode:String,merchantName:String,proBrands:String
                         ,proPrice:BigDecimal,proAvgCount:Double,proTotalCount:String,proAvgPing:Double
                         ,proTotalPing:Double,opponProductCode:String,opponProductName:String,oppoPrice:BigDecimal
                         ,opponImageUrl:String,opponSiteId:Long,oppoAvgCount:Double,oppoTotalCount:String
                         ,oppoAvgPing:Double,oppoTotalPing:Double,score:Float,remarks:String)
