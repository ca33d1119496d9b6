/*
 * Builds a competitor price-monitoring table from crawler match results of the last seven days,
 * joined to product dimension data. main turns the arguments into a request and calls calcAndSave.
 * calcAndSave runs one query and persists the rows, because two methods read them.
 * calcWithPriceVolatility reduces the rows to per-product price and sales ranges, and
 * calcWithTargetChange reduces the rows dated today to a price and comment count. Both key on the
 * same ten-field product tuple, so their outputs join into result rows, which are written to a
 * table before the session stops.
 */
package com.calvatro.horse.spark.hbase

import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.storage.StorageLevel

/**
  * 竞品监控最佳售价 ，售价波动
  */
object CrawlerDataAnalyze extends DataSetCalcTrait[Object] {

  /**
   * The calc methods read columns by position (0 to 13), so the select order must stay fixed.
   * Missing store, category and merchant ids become 0, and a missing sales count becomes the
   * string '0'.
   */
  val sql_get_match_data =
    """
      |select
      |a.opponSiteId,
      |b.company_id,
      |coalesce(b.store_id, 0l),
      |b.store_name,
      |b.category_name,
      |coalesce(b.category_id, 0l),
      |a.productId,
      |a.productName,
      |coalesce(b.merchant_id, 0l),
      |b.merchant_name,
      |a.dt,
      |coalesce(a.oppoTotalCount, '0'),
      |coalesce(a.oppoTotalPing, 0l),
      |a.oppoPrice
      |from
      |(select opponSiteId, productId, productName, env,dt, oppoTotalCount, oppoTotalPing, oppoPrice
      |from ods.ods_product_match_result_message
      |where opponSiteId is not null and productId is not null and productName is not null and oppoPrice is not null
      |and dt > '#dt#') a
      |left join
      |(select id, company_id, store_id, store_name, category_name, category_id, merchant_id, merchant_name, env
      |from dim.dim_mp) b
      |ON a.env = b.env and a.productId = b.id
      |""".stripMargin


  def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val today = dataSetRequest.getEndDate
    // The query keeps only rows with dt strictly after this date, which makes this the lower bound
    // of the seven-day window.
    val sevenDateAgo = DateUtil.getDaysBefore(today, 7)
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    import spark.implicits._
    val sc = spark.sparkContext
    val sourceRDD = spark.sql(sql_get_match_data.replaceAll("#dt#",sevenDateAgo)).rdd
    // DISK_ONLY persistence lets both calc methods reuse the query result instead of running the
    // SQL twice.
    sourceRDD.persist(StorageLevel.DISK_ONLY)
    //计算售价波动
    val priceVolatility = calcWithPriceVolatility(sourceRDD)
    //计算今日售价、评论数
    val targetChange = calcWithTargetChange(sourceRDD, sc, today)

    // This is an inner join, so a product with no row dated today or later is left out of the result.
    val joinRDD = priceVolatility.join(targetChange)
    // line._1 is the product key, line._2._1 is (priceLow, priceHigh, saleLow, saleHigh) and
    // line._2._2 is (today's price, comment count). For example, prices of 80 and 100 with a today
    // price of 0 give a volatility of 20 and a current price of 100.
    val resultRDD = joinRDD.map(line => {
      //如果今日有售价，则用今日售价，否则用七天内最高售价
      val currentPrice = if(line._2._2._1 > 0) line._2._2._1 else line._2._1._2
      new CrawlerDataAnalyzeResult(line._1._1,line._1._2,line._1._3,line._1._4,line._1._5,line._1._6,
          line._1._7,line._1._8,line._1._9,line._1._10,line._2._1._1,line._2._1._2,line._2._1._2 - line._2._1._1,
          currentPrice,line._2._1._3, line._2._1._4,line._2._1._4 - line._2._1._3, line._2._2._2)
    }
    )
    // The result is written to ads.ads_crawler_data_analyze for the request's environment and the
    // end date.
    SQLUtil.doInsertNewDirectoryDFAtomic("ads.ads_crawler_data_analyze", resultRDD.toDF(), dataSetRequest.getEnv, today, spark)
    spark.stop()
  }

  /** 计算最近七天的售价波动
    */
  def calcWithPriceVolatility(dataRDD: RDD[Row]) = {
    val priceVolatility = dataRDD.map(line => {
      val opponSiteId = line.getInt(0)
      val company_id = line.getLong(1)
      val store_id = line.getLong(2)
      val store_name = line.getString(3)
      val category_name = line.getString(4)
      val category_id = line.getLong(5)
      val productId = line.getLong(6)
      val productName = line.getString(7)
      val merchant_id = line.getLong(8)
      val merchant_name = line.getString(9)
      //爬虫抓取的商品售价
      val price = line.getDouble(13)
      //爬虫抓取的商品销量
      val oppoTotalCount = {
        // Sales text is turned into a number. For example, "1.2万" becomes 12000 and "500+" becomes
        // 500.
        if (line.getString(11).contains("万")) {
          line.getString(11).split("万")(0).toDouble * 10000
        } else {
          line.getString(11).split("\\+")(0).toDouble
        }
      }
      //售价最小值，售价最大值，销量最小值，销量最大值
      ((opponSiteId, company_id, store_id, store_name, category_name, category_id, productId, productName, merchant_id, merchant_name), (price, price, oppoTotalCount, oppoTotalCount))
    })

    // A 0 is treated as missing, so a side equal to 0 is ignored and 0 remains only when both
    // sides are 0. For example, prices 0 and 30 reduce to a low and a high of 30.
    priceVolatility.reduceByKey((p1, p2) => {
      val priceLow = if (p1._1 == 0) p2._1 else if (p2._1 == 0) p1._1 else if (p1._1 < p2._1) p1._1 else p2._1
      val priceHigh = if (p1._2 == 0) p2._2 else if (p2._2 == 0) p1._2 else if (p1._2 > p2._2) p1._2 else p2._2
      val saleLow = if (p1._3 == 0) p2._3 else if (p2._3 == 0) p1._3 else if (p1._3 < p2._3) p1._3 else p2._3
      val saleHigh = if (p1._4 == 0) p2._4 else if (p2._4 == 0) p1._4 else if (p1._4 > p2._4) p1._4 else p2._4

      (priceLow, priceHigh, saleLow, saleHigh)
    })
  }

  /** 计算今日售价、今日评论数
    */
  def calcWithTargetChange(dataRDD: RDD[Row], sc: SparkContext, today: String) = {
    // dt is compared as a string with the end date, so only rows whose dt sorts at or after it are
    // kept.
    dataRDD.filter(row => row.getString(10) >= today).map(line => {
      val opponSiteId = line.getInt(0)
      val company_id = line.getLong(1)
      val store_id = line.getLong(2)
      val store_name = line.getString(3)
      val category_name = line.getString(4)
      val category_id = line.getLong(5)
      val productId = line.getLong(6)
      val productName = line.getString(7)
      val merchant_id = line.getLong(8)
      val merchant_name = line.getString(9)
      //今日累计抓取的评论数量
      val oppoTotalPing = line.getDouble(12)
      //今日爬虫抓取的商品售价
      val price = line.getDouble(13)

      //售价，总评论数
      ((opponSiteId, company_id, store_id, store_name, category_name, category_id, productId, productName, merchant_id, merchant_name), (price, oppoTotalPing))
    }).reduceByKey((line1, line2) => {
      //今日售价
      val price = if (line1._1 == 0) line2._1 else if (line2._1 == 0) line1._1 else if (line1._2 > line2._2 || line1._2 > line2._2) line1._1 else line2._1
      //今日评论数
      val sale_volume = if (line1._2 == 0) line2._2 else if (line2._2 == 0) line1._2 else if (line1._2 > line2._2) line1._2 else line2._2
      (price, sale_volume)
    })
  }

  /**
   * toDF turns these field names into the output column names, and calcAndSave fills the fields in
   * this constructor order.
   */
  case class CrawlerDataAnalyzeResult(oppon_site_id: Int, company_id: Long, store_id: Long,
                                      store_name: String, category_name: String, category_id: Long,
                                      product_id: Long, product_name: String, merchant_id: Long,
                                      merchant_name: String, price_min_value: Double, price_max_value: Double,
                                      price_volatility_value: Double, current_price: Double, sale_min_value: Double,
                                      sale_max_value: Double, sale_volatility_value: Double, comment_num: Double)


  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * EnvUtil.convert parses the command-line arguments into the request that supplies the end date
   * and the environment.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
