/*
 * Builds the merchant-product table of the warehouse in one Spark job by joining merchant products
 * with product, brand, merchant, store, price, rating and category data for one environment.
 * Category full paths are worked out first by walking each category's parent chain over a
 * broadcast id map, and the result is registered as a view that replaces the category table in the
 * main query. A price-band table from configured JSON, or a built-in default, and a table of
 * per-product colour and size attributes become two more temp views. A final query joins all of
 * these and writes the result, and the temp views are dropped whether or not the write succeeds.
 */
package com.calvatro.horse.spark.dw.mp

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.{BIMerchantProduct, Category, CategoryLevel}
import org.apache.commons.lang.StringUtils
import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{Dataset, Encoders, Row}
import scala.collection.mutable
import com.alibaba.fastjson.JSON

/**
 * The entry point is main, which runs calcAndSave; loadDS is declared for the trait but has no
 * body here.
 */
object BIMerchantProductBak extends DataSetCalcTrait[BIMerchantProduct] {

  /**
   * Every '#env#' is replaced with the request's environment before the query runs;
   * first_category_id and first_category_name take the first '-'-separated part of the category
   * paths.
   */
  val bi_mp_calc_sql = """select mp.id,mp.merchant_id,m.org_code as merchant_code,m.org_name as merchant_name,
                       |        mp.product_id,mp.chinese_name,mp.english_name,'' as product_chinese_name,p.english_name as product_english_name,
                       |        null ean_no,p.code as product_code,mp.first_shelf_time,mp.create_time,mp.company_id,mp.code,p.category_id,
                       |        c.name as category_name,c.code as category_code,c.full_id_path,c.full_name_path,
                       |        split(full_id_path,'-')[0] as first_category_id,split(full_name_path,'-')[0] as first_category_name,
                       |        p.brand_id,b.name as brand_name,b.alias as brand_alias,b.code as brand_code,mp.type_of_product,
                       |        mp.parent_id,if(m.is_test_merchant is null,0,m.is_test_merchant) as is_test_merchant,
                       |        mp.sale_price_with_tax as merchant_product_price,mp.channel_code as channel_code, e.purchase_price_with_tax, e.purchase_price_without_tax,
                       |        r.rating_user_count, r.positive_count,mp.store_id,mp.can_sale,r.positive_count + r.moderate_count + r.negative_count as comment_count,s.org_name store_name,mp.ref_id,
                       |        mp.is_deleted
                       |        from ads.merchant_product mp
                       |        left join ads.product p on p.id=mp.product_id and p.company_id=mp.company_id and p.env = '#env#' and mp.env = '#env#'
                       |        left join ads.category c on c.id=p.category_id and c.company_id=p.company_id and p.env = '#env#'
                       |        left join ads.brand b on b.id=p.brand_id and b.company_id=p.company_id and p.env = '#env#' and b.env = '#env#'
                       |        left join adw.bi_merchant m on m.org_id=mp.merchant_id and m.company_id=mp.company_id and m.env = '#env#'
                       |        left join adw.bi_merchant s on mp.store_id = s.org_id and mp.company_id = s.company_id and s.env='#env#'
                       |        left join ads.merchant_product_price e on mp.product_id=e.product_id and mp.merchant_id=e.merchant_id and e.store_id='-1' and e.channel_code='-1' and p.company_id = e.company_id and e.env='#env#' and e.is_available=1
                       |        left join ads.merchant_product_rating r on mp.id = r.mp_id and mp.channel_code=r.channel_code and mp.company_id=r.company_id and r.env='#env#'
                       |    where  mp.env = '#env#'""".stripMargin

  /**
   * The two path columns are selected as empty strings so the rows decode as Category; calcAndSave
   * fills them in afterwards.
   */
  val bi_category_calc_sql = """ select id,parent_id,code,`name`,'' as full_id_path, '' as full_name_path,company_id
                               |from ads.category where is_deleted = 0 and env = '#env#'  """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build()
    import spark.implicits._

    val categoryEncoder = Encoders.product[Category]
    // All non-deleted categories are collected to the driver as an id-to-Category map and
    // broadcast, so each executor can look up parents without a join.
    val dataset: Dataset[Category] = spark.sql(bi_category_calc_sql.replaceAll("#env#", dataSetRequest.env)).as[Category](categoryEncoder)
    val categoryParent = dataset.map(row => (row.id, row)).collect().toMap
    val categoryParentMap = spark.sparkContext.broadcast(categoryParent)

    // A second read of the same query gives the rows to map over, while the broadcast map serves
    // only for parent lookups.
    val categoryDataSet: Dataset[Category] = spark.sql(bi_category_calc_sql.replaceAll("#env#", dataSetRequest.env)).as[Category](categoryEncoder)
    var newCategoryDataSet = categoryDataSet.rdd.map(row => {
      val calcFullCategory = (category: Category) => {
        val fullIdPath: StringBuilder = new StringBuilder
        val fullNamePath: StringBuilder = new StringBuilder

        // pushes the category and its ancestors, root last, until a self-parented or unknown parent is reached
        def calcParentCategory(s:mutable.Stack[Category], c0: Category): Unit = {
          var c = c0
          while (true) {
            val parentId = c.parent_id
            // A category that is its own parent stops the walk before being pushed, so a
            // self-parented category alone gets empty paths.
            if (c.id == parentId) {
              return
            }

            val parent = categoryParentMap.value.get(parentId)
            s.push(c)
            // Example: category 12 has parent 5, and 5 has parent 0, which is not in the map. The
            // walk pushes 12, then 5, then stops, so popping gives 5 then 12.
            if (parent.isEmpty) {
              return
            } else {
              c = parent.get
            }
          }
        }

        val stack:mutable.Stack[Category] = mutable.Stack[Category]()
        calcParentCategory(stack, category)
        if (stack.length > 0) {
          while (!stack.isEmpty) {
            val cate = stack.pop()
            fullIdPath.append(cate.id)
            fullIdPath.append("-")
            // A blank name adds nothing, but the '-' is still appended, so the name path keeps one
            // segment for each id in the id path.
            if (StringUtils.isNotBlank(cate.name))
              fullNamePath.append(cate.name.trim)
            fullNamePath.append("-")
          }
        }
        (fullIdPath.toString(), fullNamePath.toString())
      }

      val fullTuple = calcFullCategory(row)
      Category(row.id, row.parent_id, row.name, row.code, fullTuple._1, fullTuple._2, row.company_id)
    })
    // The millisecond suffix gives each run its own view name; createTempView throws if that name
    // already exists.
    var tempViewName = "category_" + System.currentTimeMillis()
    spark.createDataFrame(newCategoryDataSet).createTempView(tempViewName)

    val table = DataBaseNameConstants.ADW + "." + TableNameContants.BI_MP
    val dt = DateUtil.today
    // Textual substitution points the main query's category join at the computed view, so
    // full_id_path and full_name_path come from the walk above. The SQL then takes element [0] of
    // the split path. For "5-12-" that is "5".
    var sql = bi_mp_calc_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("ads.category", tempViewName)

    // With no configured JSON under this key, the built-in default gives four category names, each
    // split into low, middle and high price bands.
    val categoryLevelKey = dataSetRequest.getKey(EnvConfigUtil.CONFIG_KEY_CATEGORY_LEVEL)
    var categoryLevelJsonStr = dataSetRequest.properties.getProperty(categoryLevelKey)
    if (categoryLevelJsonStr == null) {
      categoryLevelJsonStr = """[{"category_name":"衣服","category_price":"0,200","category_level":"low"},{"category_name":"衣服","category_price":"200,500","category_level":"middle"},{"category_name":"衣服","category_price":"500,100000","category_level":"high"},{"category_name":"3c数码","category_price":"0,2000","category_level":"low"},{"category_name":"3c数码","category_price":"2000,5000","category_level":"middle"},{"category_name":"3c数码","category_price":"5000,1000000","category_level":"high"},{"category_name":"快销品","category_price":"0,100","category_level":"low"},{"category_name":"快销品","category_price":"100,300","category_level":"middle"},{"category_name":"快销品","category_price":"300,100000","category_level":"high"},{"category_name":"图书","category_price":"0,30","category_level":"low"},{"category_name":"图书","category_price":"30,60","category_level":"middle"},{"category_name":"图书","category_price":"60,100000","category_level":"high"}]"""
    }else {
      // Each backslash in the configured value becomes a double quote before the JSON is parsed.
      categoryLevelJsonStr = categoryLevelJsonStr.replaceAll("\\\\", "\\\"")
    }
    println("categoryLevelJsonStr:" + categoryLevelJsonStr)
    val categoryLevelArr: Array[Row] = JSON.parseArray(categoryLevelJsonStr, classOf[CategoryLevel]).toArray().map(row => {
      val level = row.asInstanceOf[CategoryLevel]
      val categoryName = level.getCategory_name
      val categoryLevel = level.getCategory_level
      val categoryPrice = level.getCategory_price
      // Example: "0,200" gives start "0" and end "200"; a value without a comma throws
      // ArrayIndexOutOfBoundsException.
      val startPrice = categoryPrice.split(",")(0)
      val endPrice = categoryPrice.split(",")(1)
      Row(categoryName, categoryLevel, startPrice, endPrice)
    })

    val categoryLevelRDD = spark.sparkContext.parallelize(categoryLevelArr)
    val schema = StructType(Array(
      StructField("category_name", StringType, true),
      StructField("category_level",StringType,true),
      StructField("start_price", StringType, true),
      StructField("end_price", StringType, true)
    ))
    // Start and end prices are kept as strings here, and the result query compares them with the
    // merchant product price.
    val categoryLevelDF = spark.createDataFrame(categoryLevelRDD, schema)
    val categoryLevelTempView = "category_level_temp_view" + System.currentTimeMillis()
    categoryLevelDF.createOrReplaceTempView(categoryLevelTempView)

    val merchantProductTempView = "merchant_product_temp_view" + System.currentTimeMillis()
    // The main query runs as a view, and its category join already reads the computed paths view.
    spark.sql(sql).createOrReplaceTempView(merchantProductTempView)

    // Only the two attribute names in the IN list pass the filter, so the match below always finds
    // one of its two cases.
    val productAttrSql=
      """
        |select a.merchant_product_id,c.name,d.value,a.company_id
        |from ads.merchant_prod_att_name a
        |left join ads.merchant_prod_att_value b on a.id = b.merchant_prod_att_name_id and a.company_id = b.company_id and b.env='#env#'
        |left join ads.attribute_name c on a.att_name_id = c.id and a.company_id = c.company_id and c.env='#env#'
        |left join ads.attribute_value d on b.att_value_id = d.id and b.company_id = d.company_id and d.env='#env#'
        |where a.env='#env#' and c.name in ('颜色','尺码')
      """.stripMargin
    // Each row sets only color or size, depending on its attribute name, and leaves the other
    // field as the empty default.
    val productAttrRDD = spark.sql(productAttrSql.replaceAll("#env#", dataSetRequest.env)).map(row => {
      val attr = ProductAttr(row.getAs[Long]("merchant_product_id"), row.getAs[String]("name"), row.getAs[String]("value"), row.getAs[Long]("company_id"))
      attr.name match {
        case "颜色" => attr.color = attr.value
        case "尺码" => attr.size = attr.value
      }
      attr
    }).map(line => {
      (line.companyId + "_" + line.merchant_product_id, line)
    }).rdd
      .reduceByKey((a, b) => {
        var color = a.color
        var size = a.size
        if (StringUtils.isNotEmpty(b.color)) color = b.color
        if (StringUtils.isNotEmpty(b.size)) size = b.size
        a.color = color
        a.size = size
        a
      }).map(a => Row(a._2.merchant_product_id, a._2.color, a._2.size, a._2.companyId))
    val attrSchema = StructType(Array(
      StructField("merchant_product_id", LongType, true),
      StructField("color",StringType,true),
      StructField("size", StringType, true),
      StructField("company_id", LongType, true)
    ))
    val productAttrTempView = "productAttrTempView" + System.currentTimeMillis()
    spark.createDataFrame(productAttrRDD, attrSchema).createOrReplaceTempView(productAttrTempView)

    // COALESCE prefers the band from the configured JSON, matched by top-level category name, and
    // falls back to adw.bi_category_level, matched by category id. Both ranges exclude the lower
    // bound and include the upper one, so a price of 200 in a "0,200" band counts as low, not
    // middle.
    val resultSql =
      """
        |select a.id,a.merchant_id,a.merchant_code,a.merchant_name,a.product_id,a.chinese_name,a.english_name,a.product_chinese_name,a.product_english_name,
        |a.ean_no,a.product_code,a.first_shelf_time,a.create_time,a.company_id,a.code,a.category_id,a.category_name,
        |a.category_code,a.full_id_path,a.full_name_path,a.first_category_id,a.first_category_name,
        |a.brand_id,a.brand_name,a.brand_alias,a.brand_code,a.type_of_product,a.parent_id,a.is_test_merchant,
        |COALESCE(b.category_level,c.level_flag) as level_flag,a.channel_code,a.purchase_price_with_tax, a.purchase_price_without_tax,
        |a.rating_user_count, a.positive_count,a.store_id,a.can_sale,a.merchant_product_price as price,a.comment_count,d.color,d.size,a.store_name
        |from #merchantProductTempView# a left join #categoryLevelTempView# b
        |on a.first_category_name = b.category_name and a.merchant_product_price>b.start_price and a.merchant_product_price<=b.end_price
        |left join adw.bi_category_level c on a.company_id = c.company_id
        |and a.category_id = c.category_id and a.merchant_product_price>c.min_price and a.merchant_product_price<=c.max_price and c.env='#env#'
        |left join #productAttrTempView# d on a.ref_id = d.merchant_product_id and a.company_id = d.company_id
      """.stripMargin

    try {
      // Each placeholder is replaced with the view name created in this run before the query is
      // handed to SQLUtil together with the target table.
      SQLUtil.doInsertNewDirectorySQLAtomic(table, resultSql.replaceAll("#merchantProductTempView#", merchantProductTempView).replaceAll("#categoryLevelTempView#", categoryLevelTempView).replaceAll("#env#", dataSetRequest.env).replaceAll("#productAttrTempView#", productAttrTempView), dataSetRequest.env, spark)
    } finally {
      // Runs whether the insert succeeds or throws, so none of the four views outlives the job.
      SQLUtil.dropTempTable(spark, Seq(tempViewName, categoryLevelTempView, merchantProductTempView, productAttrTempView): _*)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[BIMerchantProduct] = {
    ???
  }

  /**
   * color and size are vars with empty defaults because the attribute map and the reduce step set
   * them after construction.
   */
  case class ProductAttr(merchant_product_id:Long, name:String, value:String, companyId:Long, var color:String="", var size:String="")

  def main(args: Array[String]): Unit = {
    // The command-line arguments are turned into the request that supplies the environment and
    // properties.
    var dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
