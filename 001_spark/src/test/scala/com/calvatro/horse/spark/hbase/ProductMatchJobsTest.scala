package com.calvatro.horse.spark.hbase

import java.sql.DriverManager

import com.calvatro.horse.spark.LocalHBase
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.hbase.util.Bytes
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * ProductMatch and CrawlerProductToMysql through their mains: crawled products of one crawl batch in HBase
 * crawler_store_mp (row key env_date_company_platform_job_batch_store_product), the merchant's products in MySQL.
 */
class ProductMatchJobsTest {

  private val url = "jdbc:mysql://127.0.0.1:3306/bi"
  private val job = s"""{"env":"pm","jdbcUrl":"$url","username":"root","password":"","crawlerCompanyId":8,"crawlerJobId":5,
                       |"batchId":"b1","dataDate":"2024-03-01","targetPlatform":"1"}""".stripMargin

  private def crawled(product: String, name: String, price: String, brand: String, batch: String = "b1"): Unit = {
    val cells = Map("mp_spu_name" -> name, "mp_current_price" -> price, "mp_origin_price" -> "99", "brand_name" -> brand,
      "store_name" -> "jd", "category_name" -> "shampoo", "mp_month_sale_volume" -> "2.5万", "mp_image_url" -> s"img/$product")
    LocalHBase.store("crawler_store_mp").put(new HBaseRecord(s"pm_2024-03-01_8_1_5_${batch}_s1_$product",
      Map("f" -> cells.mapValues(Bytes.toBytes).toMap.asJava).asJava))
  }

  private def mysql(statements: String*)(query: String): Seq[String] = {
    val connection = DriverManager.getConnection(url, "root", "")
    try {
      statements.foreach(connection.createStatement().executeUpdate)
      val rs = connection.createStatement().executeQuery(query)
      val columns = rs.getMetaData.getColumnCount
      Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to columns).map(r.getString).mkString("|")).toList.sorted
    } finally connection.close()
  }

  @Test def productMatchKeepsTheBestSameBrandMatchOfEachProduct(): Unit = {
    LocalHBase.clear("crawler_store_mp")
    crawled("9001", "海飞丝 去屑洗发水750ml", "49.9", "海飞丝")
    crawled("9002", "海飞丝去屑洗发水400ml", "32", "海飞丝")
    crawled("9003", "清扬男士去屑洗发露750ml", "59", "清扬")
    crawled("9004", "海飞丝去屑洗发水750ml", "49", "海飞丝", batch = "b2")
    mysql(
      "delete from bi.crawler_job where job_id = 5", "insert into bi.crawler_job (job_id, merchant_id) values (5, 8)",
      "delete from product.product where merchant_id = 8",
      "insert into product.product (code, ref_id, merchant_id) values ('P100', 100, 8), ('P101', 101, 8)",
      "delete from product.product_info where id in (100, 101)",
      "insert into product.product_info (id, chinese_name, place_origin_name, category_id) values " +
        "(100, '海飞丝去屑洗发水750ml', 'cn', 20), (101, '特仑苏纯牛奶250ml*12盒', 'cn', 21)",
      "delete from oms.so_item where mp_id = 100",
      "insert into oms.so_item (product_id, mp_id, product_item_num, update_time, brand_name) values " +
        "(1, 100, 3, '2024-02-01 10:00:00', '海飞丝'), (1, 100, 5, '2024-02-02 10:00:00', '海飞丝')",
      "delete from front.sns_merchant_product_comment where mp_id = 100",
      "insert into front.sns_merchant_product_comment (mp_id, rate_flag, comment_type, update_time) values " +
        "(100, 1, 0, '2024-02-01 10:00:00'), (100, 0, 0, '2024-02-01 11:00:00')",
      "delete from product.merchant_product_price where merchant_product_id in (100, 101)",
      "insert into product.merchant_product_price (merchant_product_id, market_price) values (100, 50.00), (101, 60.00)",
      "delete from product.category where category_code in ('20', '21')",
      "insert into product.category (category_code, name, full_name_path, first_category_id) values " +
        "('20', 'shampoo', 'care>shampoo', 2), ('21', 'milk', 'food>milk', 3)",
      "delete from proxy.t_base_keyword where keyword in ('洗发水', '海飞丝')",
      "insert into proxy.t_base_keyword (keyword, pos, synonyms, entropy) values ('洗发水', 'nm', '洗发露', 0.5), ('海飞丝', 'nt', null, null)",
      "delete from bi.product_match_result_message where jobid = '5'")("select 1")
    ProductMatch.main(Array(job))
    // 9002 differs in size (unit judger), 9003 in brand, 9004 is of another batch; the milk matches nothing
    assertEquals(Seq("5|b1|100|P100|[海飞丝]|50.00|4.0|8.00|2.0|2.0|9001|海飞丝 去屑洗发水750ml|49.90|img/9001|1|2.5万|1.0"),
      mysql()("select jobid, batchId, productId, productCode, proBrands, proPrice, proAvgCount, proTotalCount, proAvgPing, " +
        "proTotalPing, opponProductCode, opponProductName, oppoPrice, opponImageUrl, opponSiteId, oppoTotalCount, score " +
        "from bi.product_match_result_message where jobid = '5'"))
  }

  @Test def crawlerProductToMysqlCopiesTheBatchsProducts(): Unit = {
    LocalHBase.clear("crawler_store_mp")
    crawled("9001", "海飞丝 去屑洗发水750ml", "49.9", "海飞丝")
    crawled("9004", "other batch", "49", "海飞丝", batch = "b2")
    mysql("delete from bi.product_message_details where env = 'pm'")("select 1")
    CrawlerProductToMysql.main(Array(job))
    assertEquals(Seq("pm|8|5|jd|京东|9001|海飞丝 去屑洗发水750ml|img/9001|99|49.9|shampoo|海飞丝|2.5万|爬虫数据|b1"),
      mysql()("select env, companyId, jobid, merchantName, source, productid, product_name, pictureUrl, market_price, " +
        "sell_price, category, brand, total_count, source_channel, batchId from bi.product_message_details where env = 'pm'"))
  }
}
