/*
 * Builds the merchant-product dimension table for one environment from ODS product, organisation,
 * category, brand, price, rating, barcode, purchase-control, channel and media tables. calcAndSave
 * registers a product view from a self-join, enriches it through left joins, and adds a price
 * level from configured bands or from dwd.dwd_mp_category_level. It also adds color and size,
 * parsed from per-product attribute JSON and folded into one record per company and product. Each
 * SQL step reads temp views that earlier steps registered, so the steps must run in the order
 * shown. The views are dropped after the result is written.
 */
package com.calvatro.horse.spark.dw.mp

import java.util

import com.alibaba.fastjson.JSON
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DataUtil, DateUtil, EnvConfigUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.BIMerchantProduct
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}

import scala.collection.mutable.ListBuffer

object BIMerchantProduct extends DataSetCalcTrait[BIMerchantProduct] {
  /**
   * Target table, written as a full atomic replace at the end of calcAndSave.
   */
  val table = DataBaseNameConstants.DIM +"." + TableNameContants.DIM_MP

  /**
   * The inner self-join replaces category_id and brand_id with the values on the row whose id
   * equals this row's ref_id. Rows whose ref_id matches no id are dropped.
   */
  val bi_mp_mid_table =
    """
      | select a.id,a.ref_id,a.merchant_id,a.product_id,a.chinese_name,a.english_name,a.first_shelf_time,a.create_time,a.company_id,
      | a.code,a.type_of_product,a.parent_id,a.channel_code,a.store_id,a.can_sale,b.category_id,b.brand_id,a.merchant_product_id as mmp_id
      | from
      |  ( select id, ref_id, merchant_id, product_id, chinese_name, english_name, first_shelf_time, create_time, company_id, code,
      |    type_of_product, parent_id, channel_code, store_id, can_sale, category_id, brand_id,merchant_product_id
      |    from ods.ods_product_merchant_product where env='#env#'
      |  ) a
      | join ( select id,ref_id,category_id,brand_id from ods.ods_product_merchant_product where env='#env#') b on a.ref_id = b.id
    """.stripMargin
  /**
   * Every join is a left join, so a product with no matching category, brand, price or rating row
   * still appears, with nulls. A product matching several rows in one joined table appears once
   * per match. split(...)[n] is zero-based: for full_id_path "0>5>9>12", [1] is 5, [2] is 9 and
   * [3] is 12. comment_count is null if any of the three rating counts is null. The barcode join
   * takes only type=0 rows.
   */
  val bi_mp_calc_sql =
    """select mp.id,mp.merchant_id,m.org_code as merchant_code,m.org_name as merchant_name,
      |        mp.product_id,mp.chinese_name,mp.english_name,'' as product_chinese_name,mp.english_name as product_english_name,
      |        mpb.bar_code,mp.code,mp.first_shelf_time,mp.create_time,mp.company_id,mp.category_id,
      |        c.name as category_name,c.code as category_code,c.full_id_path,c.full_name_path,
      |        split(c.full_id_path,'>')[1] as first_category_id,split(c.full_name_path,'>')[1] as first_category_name,
      |        mp.brand_id,b.name as brand_name,b.alias as brand_alias,b.code as brand_code,mp.type_of_product,
      |        mp.parent_id,mp.channel_code as channel_code, e.purchase_price_with_tax, e.purchase_price_without_tax,
      |        r.rating_user_count, r.positive_count,mp.store_id,mp.can_sale,r.positive_count + r.moderate_count + r.negative_count as comment_count,
      |        s.org_name store_name,mp.ref_id,
      |        split(c.full_id_path,'>')[2] as second_category_id,split(c.full_name_path,'>')[2] as second_category_name,
      |        split(c.full_id_path,'>')[3] as third_category_id,split(c.full_name_path,'>')[3] as third_category_name,
      |        mp.mmp_id mmp_id, mpc.can_purchase, sc.channel_name,e.sale_price_with_tax,e.sale_price_without_tax,mpm.picture_url
      |        from #biMpMidTableView# mp
      |        left join ods.ods_product_category c on c.env = '#env#' and c.company_id = mp.company_id and c.id = mp.category_id
      |        left join ods.ods_product_brand b on b.env = '#env#' and b.company_id = mp.company_id and b.id = mp.brand_id
      |        left join ods.ods_ouser_org_info m on m.env = '#env#' and m.company_id = mp.company_id and m.id = mp.merchant_id
      |        left join ods.ods_ouser_org_info s on s.env='#env#' and mp.company_id = s.company_id and mp.store_id = s.id
      |        left join ods.ods_product_merchant_product_price e on e.env = '#env#' and mp.company_id = e.company_id and mp.ref_id = e.merchant_product_id
      |        left join ods.ods_front_merchant_product_rating r on r.env='#env#' and mp.company_id=r.company_id and mp.id = r.mp_id and mp.channel_code=r.channel_code
      |        left join ods.ods_product_merchant_product_barcode mpb on mpb.env='#env#' and mp.company_id = mpb.company_id and mp.ref_id = mpb.merchant_product_id and mp.merchant_id = mpb.merchant_id and mpb.type=0
      |        left join ods.ods_product_mp_purchase_control mpc on mpc.env='#env#' and mp.company_id = mpc.company_id and mp.id = mpc.merchant_product_id
      |        left join ods.ods_bi_sys_channel sc on sc.env='#env#' and mp.channel_code = sc.channel_code
      |        left join ods.ods_product_merchant_prod_media mpm on mpm.env='#env#' and mp.ref_id = mpm.merchant_prod_id
      |""".stripMargin

  /**
   * color and size are vars because dataset3 and the reduce step set them in place on each record.
   */
  case class ProductAttr(merchant_product_id: Long, name: String, value: String, companyId: Long, var color: String = "", var size: String = "")

  /**
   * Order matters: the mid view must exist before bi_mp_calc_sql runs, and resultSql reads all
   * four views. Each view name gets a millisecond suffix so runs sharing one session use different
   * names.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    import spark.implicits._
    val dt = DateUtil.today()

    //第一步： 将 biMpMidTable 注册成临时表
    val mpMidTableDF = spark.sql(bi_mp_mid_table.replaceAll("#env#", dataSetRequest.env))
    val biMpMidTableView = "bi_mp_mid_table" + System.currentTimeMillis()

    /*
      目前接入了
        ods_ouser_org_info 表
        ods_product_category 表
        ods_product_brand 表
        ods_product_merchant_product_price 表
        ods_front_merchant_product_rating 表
        ods_product_merchant_product_barcode 表
        ods_product_mp_purchase_control 表
        ods_bi_sys_channel 表

      使用单独一张表生成的字段 merchant_product_id, product_id, channel_code, can_sale,store_id, mmp_id, parent_id,ref_id
        from ods.ods_product_merchant_product
   */

    mpMidTableDF.createTempView(biMpMidTableView)


    //第二步： 将 category-level temp view
    var sql = bi_mp_calc_sql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#dt#", dt)
      .replaceAll("#biMpMidTableView#", biMpMidTableView)

    // The category-level bands come from the request properties under this key. The hardcoded
    // string below is used only when the property is missing.
    val categoryLevelKey = dataSetRequest.getKey(EnvConfigUtil.CONFIG_KEY_CATEGORY_LEVEL)
    var categoryLevelStr = dataSetRequest.properties.getProperty(categoryLevelKey)
    if (categoryLevelStr == null) {
      // Entries are separated by '%'. Each entry gives a category name, a price range "low,high"
      // and a level, as in "category_price:0,200|category_level:low".
      categoryLevelStr = "category_name:衣服|category_price:0,200|category_level:low%category_name:衣服|category_price:200,500|category_level:middle%category_name:衣服|category_price:500,100000|category_level:high%category_name:3c数码|category_price:0,2000|category_level:low%category_name:3c数码|category_price:2000,5000|category_level:middle%category_name:3c数码|category_price:5000,1000000|category_level:high%category_name:快销品|category_price:0,100|category_level:low%category_name:快销品|category_price:100,300|category_level:middle%category_name:快销品|category_price:300,100000|category_level:high%category_name:图书|category_price:0,30|category_level:low%category_name:图书|category_price:30,60|category_level:middle%category_name:图书|category_price:60,100000|category_level:high"
    }
    println("categoryLevelJsonStr:" + categoryLevelStr)
    val categoryLevelRDD = DataUtil.splitCategoryLevelString(categoryLevelStr, spark)

    // createDataFrame needs every Row from categoryLevelRDD to carry four values in this column
    // order. The prices stay strings here and are compared with the sale price in resultSql.
    var schema = StructType(Array(
      StructField("category_name", StringType, true),
      StructField("category_level", StringType, true),
      StructField("start_price", StringType, true),
      StructField("end_price", StringType, true)
    ))
    val categoryLevelDF = spark.createDataFrame(categoryLevelRDD, schema)
    val categoryLevelTempView = "category_level_temp_view" + System.currentTimeMillis()
    categoryLevelDF.createOrReplaceTempView(categoryLevelTempView)

    //第三步： 将 merchant product 注册成 temp view， 并根据 一二级分类和价格 join category-level temp view 得到是否是 low, middle, high
    val merchantProductTempView = "merchant_product_temp_view" + System.currentTimeMillis()
    // result holds one row per product and join match, before price level and attributes are
    // added.
    var result = spark.sql(sql)

    result.createOrReplaceTempView(merchantProductTempView)

    // The filter on t2.name in WHERE also drops mp-attribute rows that have no matching attribute,
    // so the left join acts as an inner join. When input_type is 3 the single att_value is used
    // instead of att_values.
    val productAttrSql =
    """
        |select t1.mp_id as merchant_product_id,
        |       t2.name,
        |       if(t2.input_type = 3, att_value, att_values) as att_values,
        |       t1.select_values,
        |       t1.added_values,
        |       t1.company_id
        |from ods.ods_product_mp_attribute t1
        |left join ods.ods_product_attribute t2 on t1.att_name_id = t2.id and t1.company_id = t2.company_id and t2.env='#env#'
        |where t1.env='#env#' and t2.name in ('颜色', '尺码')
      """.stripMargin

    val dataset = spark.sql(productAttrSql.replaceAll("#env#", dataSetRequest.env))

    // parses a JSON array of {code, value} objects into a code -> value map
    def getAttrCodeMap(jsonStr: String) = {
      val retMap = new util.HashMap[String, String]()
      // A missing or empty array yields an empty map. If a code appears twice, the later value
      // overwrites the earlier one.
      val jsonArray = JSON.parseArray(jsonStr)
      if (jsonArray != null && jsonArray.size() > 0) {
        val iterable = jsonArray.iterator()
        while (iterable.hasNext) {
          val next = iterable.next().asInstanceOf[com.alibaba.fastjson.JSONObject]
          val code = next.getString("code")
          val value = next.getString("value")
          retMap.put(code, value)
        }
      }
      retMap
    }

    // Each input row becomes a list with one ProductAttr per comma-separated code. A null
    // att_values gives an empty list, so that row adds nothing.
    val dataset1 = dataset.map(row => {

      var productAttrs = new ListBuffer[ProductAttr]()
      val companyId = row.getAs[Long]("company_id")
      val merchant_product_id = row.getAs[Long]("merchant_product_id")
      val name = row.getAs[String]("name")
      val att_values = row.getAs[String]("att_values")
      val select_values = row.getAs[String]("select_values")
      val added_values = row.getAs[String]("added_values")

      val seletedAttrCodeMap = getAttrCodeMap(select_values)
      val addedAttrCodeMap = getAttrCodeMap(added_values)

      if (att_values != null) {
        val attrCodes = att_values.split(",")
        attrCodes.foreach(attrCode => {
          // A code is looked up first in the selected values, then in the added values, and
          // otherwise kept as it is. For att_values "a1,b2", a selected map {a1→Red} and empty
          // added values, the result is Red and b2.
          var attrValue = seletedAttrCodeMap.get(attrCode)
          if (attrValue == null) {
            attrValue = addedAttrCodeMap.get(attrCode)
          }
          if (attrValue == null) {
            attrValue = attrCode
          }

          val productAttr = ProductAttr(merchant_product_id, name, attrValue, companyId)
          productAttrs += productAttr
        })
      }

      productAttrs
    })

    // Flattens the per-row lists so each attribute value is its own record.
    val dataset2 = dataset1.flatMap(line => line.toList)

    // Sets color or size from the record's own value and keys the record by
    // "companyId_merchantProductId", so all attributes of one product meet in the reduce.
    val dataset3 = dataset2.map(line => {
      println("line: ", line)
      if (line.name == "颜色") line.color = line.value
      else if (line.name == "尺码") line.size = line.value
      (line.companyId + "_" + line.merchant_product_id, line)
    })

    // The match has no default case, so a name other than the two filtered ones would throw a
    // MatchError. The merged record is a, keeping the color and size already set on either side
    // of the pair being combined.
    val productAttrRDD = dataset3.rdd.reduceByKey((a, b) => {

      // The merge starts from a's fields, applies a's own name and value, then b's name and value,
      // then any non-empty color or size already on b. Example: a (color Red) merged with b (size
      // L) gives color Red and size L. Two color values give b's.
      var color = a.color
      var size = a.size
      var attrA = a.name
      var valueA = a.value

      var attrB = b.name
      var valueB = b.value

      attrA match {
        case "颜色" => color = valueA
        case "尺码" => size = valueA
      }

      attrB match {
        case "颜色" => color = valueB
        case "尺码" => size = valueB
      }

      if (b.color.nonEmpty) color = b.color
      if (b.size.nonEmpty) size = b.size

      // a is changed in place and returned, so its name and value stay as they were while its
      // color and size now hold the merged pair.
      a.color = color
      a.size = size
      a

    }).map(a => Row(a._2.merchant_product_id, a._2.color, a._2.size, a._2.companyId))

    // Field order must match the Row built after the reduce: product id, color, size, company id.
    val attrSchema = StructType(Array(
      StructField("merchant_product_id", LongType, true),
      StructField("color", StringType, true),
      StructField("size", StringType, true),
      StructField("company_id", LongType, true)
    ))

    val productAttrTempView = "productAttrTempView" + System.currentTimeMillis()
    spark.createDataFrame(productAttrRDD, attrSchema).createOrReplaceTempView(productAttrTempView)

    // level_flag prefers the configured band matched on first_category_name, and otherwise uses
    // the per-category band from dwd. Ranges exclude the lower bound and include the upper one, so
    // a price of 200 falls in "0,200" (low), not "200,500". Attributes are joined on ref_id, not
    // id.
    val resultSql =
      """
        |select a.id,a.merchant_id,a.merchant_code,a.merchant_name,a.product_id,a.chinese_name,a.english_name,a.product_chinese_name,a.product_english_name,
        |a.bar_code,a.code,a.first_shelf_time,a.create_time,a.company_id,a.category_id,a.category_name,
        |a.category_code,a.full_id_path,a.full_name_path,a.first_category_id,a.first_category_name,
        |a.brand_id,a.brand_name,a.brand_alias,a.brand_code,a.type_of_product,a.parent_id,
        |COALESCE(b.category_level,c.level_flag) as level_flag,a.channel_code,a.purchase_price_with_tax, a.purchase_price_without_tax,
        |a.rating_user_count, a.positive_count,a.store_id,a.can_sale,a.comment_count,d.color,d.size,a.store_name,
        |a.second_category_id,a.second_category_name,a.third_category_id,a.third_category_name,a.mmp_id,a.can_purchase, a.channel_name, a.sale_price_with_tax,a.sale_price_without_tax,a.picture_url
        |from #merchantProductTempView# a left join #categoryLevelTempView# b
        |on a.first_category_name = b.category_name and a.sale_price_with_tax>b.start_price and a.sale_price_with_tax<=b.end_price
        |left join dwd.dwd_mp_category_level c on a.company_id = c.company_id
        |and a.category_id = c.category_id and a.sale_price_with_tax>c.min_price and a.sale_price_with_tax<=c.max_price and c.env='#env#'
        |left join #productAttrTempView# d on a.ref_id = d.merchant_product_id and a.company_id = d.company_id
      """.stripMargin
    // Every placeholder must be replaced before the query runs. A name left unreplaced would make
    // Spark reject the SQL.
    val ret_sql = resultSql.replaceAll("#merchantProductTempView#", merchantProductTempView)
      .replaceAll("#categoryLevelTempView#", categoryLevelTempView)
      .replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#productAttrTempView#", productAttrTempView)

    // dropDuplicates removes only rows identical in every column. Rows multiplied by joins that
    // differ in any column remain.
    val df = spark.sql(ret_sql).toDF.dropDuplicates()

    // Temp views are dropped only after the insert returns. If the insert throws, they remain in
    // the session.
    SQLUtil.doInsertNewDirectoryDFAtomicFull(table, df, dataSetRequest.env, spark)
    //drop temp table
    SQLUtil.dropTempTable(spark, biMpMidTableView, categoryLevelTempView, merchantProductTempView, productAttrTempView)
  }

  def main(args: Array[String]): Unit = {
    // Builds the request from command-line arguments and runs the whole calculation.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

  override def loadDS(dataSetRequest: DataSetRequest): _root_.org.apache.spark.sql.Dataset[BIMerchantProduct] = ???
}
