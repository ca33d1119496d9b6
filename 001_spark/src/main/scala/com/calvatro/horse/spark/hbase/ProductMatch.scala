/*
 * Matches a company's own products against products gathered by a crawler job and appends the
 * matched pairs to a database table. calcAndSave reads reference tables over JDBC and registers
 * them as temp views, adds crawler store data from HBase, then builds the own-product and
 * crawled-product sets with SQL from ProductSql. Both sets are parsed into ProductDetails against
 * a keyword dictionary that is built on the driver and broadcast. The crawled products are
 * collected and broadcast, so each own product is scored by name similarity against every crawled
 * one before Matcher picks candidates. Candidates that pass the match flag and the brand check
 * become ResultMessage rows.
 */
package com.calvatro.horse.spark.hbase

import java.math.BigDecimal
import java.util
import java.util.Properties

import com.calvatro.horse.spark.common.{ EnvUtil, SparkSessionBuilder, UtilsPer ,UtilsgetMaxper}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.`match`.{ Matcher, WordType }
import com.calvatro.horse.spark.model.{ BaseKeyword, ProductDetails, ResultMessage, SpiderTaskLogVO }
import com.calvatro.horse.spark.parser.ProductParser
import com.calvatro.horse.spark.sparksql.SparkExportData
import com.calvatro.horse.spark.util._
import org.apache.commons.lang3.StringUtils
import org.apache.spark.sql.SaveMode

import scala.collection.JavaConverters._

/**
 * Runs as a standalone Spark job through main, and calcAndSave holds the whole pipeline.
 */
object ProductMatch extends DataSetCalcTrait[Object] {

  val selfProductSql1  =
    """
      |select jobid,company_id,id,chinese_name,code,brand_name,avg_count,total_count,avg_ping,total_ping,market_price,category_code,first_category_id from bi.test_self_product
    """.stripMargin

  /**
   * Its columns map one-to-one onto the BaseKeyword fields set when the dictionary list is built,
   * and entropy may be null.
   */
  val keywordListSql =
    """
      |select id,keyword,pos,wsd,vector,synonyms,antonyms,entropy from proxy.t_base_keyword
    """.stripMargin

  /**
   * Each query here is wrapped as a derived table "(query) as alias" and run by the database
   * itself, so it must be valid in the database's SQL dialect.
   */
  val productSql =
    """
      |select code,ref_id,merchant_id from product.product where is_deleted = 0
    """.stripMargin

  val product_infoSql =
    """
      |select chinese_name,id,place_origin_name,category_id from product.product_info where is_deleted = 0
    """.stripMargin

  /**
   * DATE_FORMAT runs on the database side and turns update_time into a day string such as
   * 2020-01-31 before Spark sees it.
   */
  val soItemSql =
    """
      |select product_id,mp_id,product_item_num,DATE_FORMAT(update_time,'%Y-%m-%d') as update_time,brand_name from oms.so_item where is_deleted = 0
    """.stripMargin

  /**
   * Only rows with comment_type 0 that are not deleted are read.
   */
  val snsMerchantProductSql =
    """
      |select mp_id,rate_flag,DATE_FORMAT(update_time,'%Y-%m-%d') as update_time from front.sns_merchant_product_comment where comment_type =0 and is_deleted = 0
    """.stripMargin

  val merchantProductPriceSql =
    """
      |select merchant_product_id,market_price from product.merchant_product_price where is_deleted = 0
    """.stripMargin

  val categorySql =
    """
      |select category_code,name,full_name_path,first_category_id from product.category where is_deleted = 0
    """.stripMargin

  /**
   * Temp views must be registered before the spark.sql calls that query them. The keyword
   * dictionary must also be built before either product set is parsed.
   */
  def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    //sparkSession：程序入口
    println("---------------------------------------------商品匹配代码启动-----------------------------------------------")

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    import spark.implicits._

    // Lets the SQL run below contain joins without join conditions, which Spark otherwise rejects
    // as implicit cartesian products.
    spark.conf.set("spark.sql.crossJoin.enabled", "true")

    // The same credentials are used for every JDBC read and for the final export.
    val properties = new Properties()
    properties.put("user", dataSetRequest.getUsername)
    properties.put("password", dataSetRequest.getPassword)
    val url = dataSetRequest.getJdbcUrl

    //获取爬虫task信息
    val spider: SpiderTaskLogVO = new SpiderTaskLogVO()
    // The batch id and the target platform set here are copied into every result row. toInt throws
    // if the platform is not numeric.
    spider.setBatchId(dataSetRequest.getBatchId)
    spider.setCompanyId(dataSetRequest.getCrawlerCompanyId)
    spider.setDataDt(dataSetRequest.getDataDate)
    spider.setJobId(dataSetRequest.crawlerJobId)
    spider.setTargetPlatform(dataSetRequest.getTargetPlatform.toInt)

    //jdbc连接，读取jobMessagedf

    val jobMessageDF = spark.read.jdbc(url, "(select job_id as jobid,merchant_id as company_id from bi.crawler_job) as jobMessage", properties)
      .where($"jobid" === spider.getJobId)

    // The view holds only the crawler job whose id equals the request's crawler job id.
    jobMessageDF.createOrReplaceTempView("jobMessage")

    //读取产品 sql

    val productDF = spark.read.jdbc(url, s"(${productSql}) as product", properties)
    productDF.createOrReplaceTempView("product")

    val product_infoDF = spark.read.jdbc(url, s"(${product_infoSql}) as product_info", properties)
    product_infoDF.createOrReplaceTempView("product_info")

    // 读取oms.soitemsql

    val soItemDF = spark.read.jdbc(url, s"(${soItemSql}) as soItem", properties)
    soItemDF.createOrReplaceTempView("soItem")

    val snsMerchantProductDF = spark.read.jdbc(url, s"(${snsMerchantProductSql}) as snsMerchantProduct", properties)
    snsMerchantProductDF.createOrReplaceTempView("snsMerchantProduct")

    val merchantProductPriceDF = spark.read.jdbc(url, s"(${merchantProductPriceSql}) as merchantProductPrice", properties)
    merchantProductPriceDF.createOrReplaceTempView("merchantProductPrice")

    val categoryDF = spark.read.jdbc(url, s"(${categorySql}) as category", properties)
    categoryDF.createOrReplaceTempView("category")

    // The HBase data is turned into a DataFrame through spark.implicits and exposed to the SQL as
    // the crawlerStoreMp view.
    val crawlerStoreMp = ProductReadFromHbaseTableUtils.getCrawlerStoreMp(dataSetRequest, spark)

    crawlerStoreMp.toDF.createOrReplaceTempView("crawlerStoreMp")

    // Yields the crawled products; the rowkey, source, product_name, targetPlatform, brand,
    // total_count, sell_price and pictureUrl columns are read from it below.
    val otherMessageDF = spark.sql(ProductSql.otherMessageSql)

    // Registered as selfProduct; its rows are read below by the same column names that
    // selfProductSql1 lists.
    val selfProductdf = spark.sql(ProductSql.selfProductSql)

    selfProductdf.createOrReplaceTempView("selfProduct")

    //注册UDF
    spark.udf.register("getSimilarityMaxbysplit", (value1: String, split1: String, value2: String, split2: String) => {
      UtilsgetMaxper.getMaxper(value1, split1, value2, split2)
    })

    // Tokenizes both strings with HanLP and scores the token lists, the same calculation the
    // matching step uses on product names.
    spark.udf.register("getSimilarity", (a: String, b: String) => {
      UtilsPer.getSimilarity(HanlpUtils.getwords(a), HanlpUtils.getwords(b))
    })

    spark.udf.register("getNumCount", (x: String) => {
      RegisterUtils.getNumCount(x)
    })
    spark.udf.register("getAvg", (x: String) => {
      RegisterUtils.getAvg(x)
    })

    //获取词库
    val list = spark.read.jdbc(url, s"(${keywordListSql}) as keywordList ", properties).rdd.map(row => {
      // The whole keyword table is collected to the driver as a Java list of BaseKeyword.
      val keyword = new BaseKeyword
      keyword.setId(row.getAs[java.lang.Long]("id"))
      keyword.setKeyword(row.getAs[String]("keyword"))
      keyword.setPos(row.getAs[String]("pos"))
      keyword.setWsd(row.getAs[String]("wsd"))
      keyword.setVector(row.getAs[String]("vector"))
      keyword.setSynonyms(row.getAs[String]("synonyms"))
      // entropy may arrive as any numeric type or as null; null stays null instead of failing on
      // unboxing, and a Double 0.75 becomes Float 0.75.
      keyword.setEntropy(Option(row.getAs[Number]("entropy")).map(e => java.lang.Float.valueOf(e.floatValue)).orNull)
      keyword.setAntonyms(row.getAs[String]("antonyms"))
      keyword
    }).collect().toList.asJava

    val dict = ACTrieUtils.getACTrieListByKeyword(list)

    val sc = spark.sparkContext
    // Broadcasting ships the dictionary once to each executor instead of inside every task
    // closure.
    val dictBroadCast = sc.broadcast(dict)
    val spiderBroadcast = sc.broadcast(spider)


    val selfProduct = selfProductdf.rdd.map(row => {
      val product = new ProductDetails
      product.setJobid(row.getAs("jobid").toString)
      product.setMerchantId(row.getAs[java.lang.Long]("company_id"))
      product.setProductId(row.getAs("id").toString)
      // The id column is read twice, as a string product id and as a numeric id.
      product.setId(row.getAs[Number]("id").longValue)
      product.setProductName(row.getAs[String]("chinese_name"))
      product.setProductCode(row.getAs[String]("code"))
      // A null brand becomes a fixed placeholder label, so later steps never see a null brand.
      if (row.getAs[String]("brand_name") == null) {
        product.setBrand("无品牌")
      } else {
        product.setBrand(row.getAs[String]("brand_name"))
      }

      // BigDecimal goes through its string form to Double, so 3.50 becomes 3.5. Any null column
      // below leaves its field unset.
      if (row.getAs[java.math.BigDecimal]("avg_count") != null) {
        product.setAvgCount(row.getAs[java.math.BigDecimal]("avg_count").toString.toDouble)
      }
      if (row.getAs("total_count") != null) {
        product.setTotalCount(row.getAs("total_count").toString)
      }
      if (row.getAs[Any]("avg_ping") != null) {
        product.setAvgPing(row.getAs[Any]("avg_ping").toString.toDouble)
      }
      if (row.getAs("total_ping") != null) {
        product.setTotalPing(row.getAs[Number]("total_ping").doubleValue)
      }
      if (row.getAs[java.math.BigDecimal]("market_price") != null) {
        product.setPrice(row.getAs[java.math.BigDecimal]("market_price"))
      }
      if (row.getAs[String]("category_code") != null) {
        product.setCategoryCode(row.getAs[String]("category_code"))
      }
      if (row.getAs("first_category_id") != null) {
        product.setCategoryCodeLv1(row.getAs("first_category_id").toString)
      }
      val dict = dictBroadCast.value
      // A parser is built for each record from the broadcast dictionary, so no parser state is
      // shared between records.
      val productParser = new ProductParser(dict)
      productParser.parse(product, true)
      // The brand is added as a BRAND word after parsing. Because null brands were replaced, it is
      // skipped only when the column holds a blank string.
      if (StringUtils.isNotBlank(product.getBrand)) {
        product.addWord(product.getBrand, WordType.BRAND)
      }
      product
    })

    val otherMessageRdd = otherMessageDF.rdd.map(row => {
      val product = new ProductDetails
      product.setJobid(row.getAs[String]("jobid"))
      // The last "_"-separated segment of the rowkey serves as both product id and code: "a_b_123"
      // gives "123", and a rowkey without "_" is used whole.
      val strings = row.getAs[String]("rowkey").split("_")
      product.setProductId(strings(strings.length - 1))
      product.setProductCode(strings(strings.length - 1))
      product.setSource(row.getAs[String]("source"))
      product.setProductName(row.getAs[String]("product_name"))
      product.setSiteId(row.getAs[String]("targetPlatform").toLong)
      if (row.getAs[String]("brand") == null) {
        product.setBrand("无品牌")
      } else {
        product.setBrand(row.getAs[String]("brand"))
      }
      product.setTotalCount(row.getAs[String]("total_count"))
      // sell_price goes from a string to Double to BigDecimal, so "19.9" becomes 19.9. A null or
      // non-numeric value throws and fails the task.
      product.setPrice(BigDecimal.valueOf(row.getAs[String]("sell_price").toDouble))
      product.setImageUrl(row.getAs[String]("pictureUrl"))
      val dict = dictBroadCast.value
      val productParser = new ProductParser(dict)
      productParser.parse(product, true)
      if (StringUtils.isNotBlank(product.getBrand)) {
        product.addWord(product.getBrand, WordType.BRAND)
      }
      product
    })

    // All crawled products are brought to the driver and broadcast, so the whole set must fit in
    // driver and executor memory.
    val otherMessagelist = otherMessageRdd.collect()
    val otherMessageBroadCast = sc.broadcast(otherMessagelist)

    // Every own product is scored against every crawled product, giving own times crawled
    // similarity calls. The crawled-product-to-score map then goes to Matcher, which returns the
    // candidate list.
    val result = selfProduct.map(spro => {
      val oppoProductMap: util.HashMap[ProductDetails, java.lang.Float] = new util.HashMap[ProductDetails, java.lang.Float]()
      val matchValue = otherMessageBroadCast.value
      for (matchMessage <- matchValue) {
        oppoProductMap.put(matchMessage, UtilsPer.getSimilarity(HanlpUtils.getwords(matchMessage.getProductName), HanlpUtils.getwords(spro.getProductName)).toFloat)
      }
      val candidates = Matcher.`match`(spro, oppoProductMap, null, false)
      candidates
    })

    // Flattens each product's Java candidate list, then keeps candidates flagged as matches that
    // also pass the brand check.
    val matchCandidateRdd = result.flatMap(a => a.asScala).filter(a => a.getIsMatch && BrandMatchUtils.getMatch(a))

    val rdd = matchCandidateRdd.map(a => {
      val spiderTaskvalue = spiderBroadcast.value
      // A null product id or brand set stays null, so the column is written as null rather than
      // the text "null".
      var productId:String = null
      val id = a.getProductId
      if(id != null){
        productId = id.toString
      }
      var proBrands:String = null
      val brands = a.getProBrands
      if(brands != null){
        proBrands = brands.toString
      }
       // Job id and own-product fields come first, then opponent fields; batch id and target
       // platform come from the broadcast task info.
       ResultMessage(
      a.getJobid,
      spiderTaskvalue.getBatchId,
      productId,
      a.getProductName,
      a.getProductCode,
      a.getMerchantCode,
      a.getMerchantName,
      proBrands,
      a.getProPrice,
      a.getProAvgCount,
      a.getProTotalCount,
      a.getProAvgPing,
      a.getProTotalPing,
      a.getOpponProductCode,
      a.getOpponProductName,
      a.getOppoPrice,
      a.getOppoImageUrl,
      spiderTaskvalue.getTargetPlatform,
      a.getOppoAvgCount,
      a.getOppoTotalCount,
      a.getOppoAvgPing,
      a.getOppoTotalPing,
      a.getScore,
      a.getRemarks
    )
    })
    val resultdf = rdd.toDF
    // Append mode adds rows without removing earlier ones, so running the same batch again writes
    // its matches again.
    SparkExportData.exportData(resultdf, SaveMode.Append, dataSetRequest.getJdbcUrl, "bi.product_match_result_message", dataSetRequest.getUsername, dataSetRequest.getPassword)

  }





  def main(args: Array[String]): Unit = {
    // The command-line arguments are converted into the request that drives the whole job.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

  override def loadDS(dataSetRequest: DataSetRequest) = ???

}
