/*
 * Turns raw product attributes (category path, color, comment count, price and clothing size) into
 * feature values for sales prediction, fetching each value from BusinessFeatureProcess by a level
 * index. The rule tables several methods take (comment ranges, regular-product categories, price
 * elasticity and cloth sizes) come from getJsonMap, which reads request properties or built-in
 * JSON defaults, so it must run before the feature methods that use them. getSchema supplies the
 * Spark row layouts for three data sets. The object holds no state, and each method works only on
 * its arguments.
 */
package com.calvatro.horse.spark.salesprediction

import com.alibaba.fastjson.JSON
import com.calvatro.horse.spark.common.EnvConfigUtil
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.{ClothSize, PriceElastic,ProductComment, RegularProduct}
import com.calvatro.horse.spark.salesprediction.common.BusinessFeatureProcess
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

import scala.collection.mutable
import scala.reflect.ClassTag

object BIMerchantProductTrainingUtil {

  /**
    * 根据类目全路径识别性别
    */
  def judgeCategorySex(fullNamePath: String): String = {
    var sex = ""
    // Male is tested first, so a path containing both "男" and "女" yields "male". A null or empty
    // path, or one containing neither character, gives "".
    if (fullNamePath != null && fullNamePath != "") {
      if (fullNamePath.indexOf("男") >= 0) {
        sex = "male"
      } else if (fullNamePath.indexOf("女") >= 0) {
        sex = "female"
      }
    }
    sex
  }

  /**
    * 颜色特征处理
    */
  def getColorFeature(color: String): String = {
    // Matches the whole string exactly, so null or any value other than these single characters
    // falls to index 0.
    color match {
      case "红" => BusinessFeatureProcess.getColorFeatureArray(1)
      case "蓝" => BusinessFeatureProcess.getColorFeatureArray(2)
      case "绿" => BusinessFeatureProcess.getColorFeatureArray(3)
      case "兰" => BusinessFeatureProcess.getColorFeatureArray(4)
      case "白" => BusinessFeatureProcess.getColorFeatureArray(5)
      case "黑" => BusinessFeatureProcess.getColorFeatureArray(6)
      case "黄" => BusinessFeatureProcess.getColorFeatureArray(7)
      case _ => BusinessFeatureProcess.getColorFeatureArray(0)
    }
  }

  /**
    * 评论特征处理
    */
  def getCommentsLevel(productCommentMap: mutable.Map[String, ProductComment],comments: Long): String = {
    // Index 0 is kept when no configured range contains the count.
    var commentsNew = BusinessFeatureProcess.getCommentsLevelArray(0)
    // Every entry is checked with no early exit, so if ranges overlap the last match in map
    // iteration order wins. Each count value must hold two comma-separated integers, or split and
    // toLong fail.
    for ((k, v) <- productCommentMap) {
      val arr = v.getCount.split(",")
      val lowCount = arr(0)
      val highCount = arr(1)

      val commentLevel = v.getComment_level
      // Ranges are half-open: with the defaults, 10 comments fall in "10,50" rather than "0,10",
      // giving level 2.
      if (comments >= lowCount.toLong && comments < highCount.toLong) {
        commentsNew = commentLevel match {
          case "1" => BusinessFeatureProcess.getCommentsLevelArray(1)
          case "2" => BusinessFeatureProcess.getCommentsLevelArray(2)
          case "3" => BusinessFeatureProcess.getCommentsLevelArray(3)
          case "4" => BusinessFeatureProcess.getCommentsLevelArray(4)
          case _ => BusinessFeatureProcess.getCommentsLevelArray(0)
        }
      }
    }
    commentsNew
  }

  /**
    * 是否生活用品
    */
  def getRegularProduct(regularProductMap: mutable.Map[String, RegularProduct], categoryName: String): Int = {
    var isRegularProduct = 0
    for ((k, v) <- regularProductMap) {
      // This is a substring test, so any configured key appearing anywhere in the category name
      // gives 1. A null or empty name always gives 0.
      if (categoryName != null && categoryName != "" && categoryName.indexOf(k) >= 0) {
        isRegularProduct = 1
      }
    }
    isRegularProduct
  }

  /**
    * 价格特征处理
    */
  def getPriceLevelFeature(price: Double): String = {
    // Three bands: below 100 is index 1, 100 up to but not including 500 is index 2, and 500 or
    // more is index 3. So 99.9 gives 1 and 500 gives 3.
    price match {
      case price if price < 100 => BusinessFeatureProcess.getPriceFeatureArray(1)
      case price if price >= 100 && price < 500 => BusinessFeatureProcess.getPriceFeatureArray(2)
      case _ => BusinessFeatureProcess.getPriceFeatureArray(3)
    }
  }

  /**
    * 价格敏感特征处理
    */
  def getPriceElasticFeature(priceElasticMap: mutable.Map[String, PriceElastic], categoryName: String): String = {
    // Stays at index 0 when no key is contained in the category name.
    var priceElastic = BusinessFeatureProcess.getPriceElasticFeatureArray(0)
    for ((k, v) <- priceElasticMap) {
      if (categoryName != null && categoryName != "" && categoryName.indexOf(k) >= 0) {
        val elastic = v.getPrice_elastic
        // A matching entry with null or empty elasticity leaves the earlier value. When several
        // keys match, the last one in map iteration order decides.
        if (elastic != null && elastic != "") {
          priceElastic = elastic match {
            case "1" => BusinessFeatureProcess.getPriceElasticFeatureArray(1)
            case "2" => BusinessFeatureProcess.getPriceElasticFeatureArray(2)
            case "3" => BusinessFeatureProcess.getPriceElasticFeatureArray(3)
            case _ => BusinessFeatureProcess.getPriceElasticFeatureArray(0)
          }
        }
      }
    }
    priceElastic
  }

  /**
    * 尺码特征处理
    */
  def getSizeFeature(sex: String, clothSizeMap: mutable.Map[String, ClothSize], size: String): String = {
    var sizeLevelNew = ""
    var sizeLevel = 0
    var sizeType = 0
    val regex = """^\d+$""".r
    var sexNew = ""
    var sizeNew = ""
    // A missing sex is treated as male, so only the male rows of the size table apply.
    if (sex == null || sex == "") {
      sexNew = "male"
    } else {
      sexNew = sex
    }

    if (size != null && size != "") {
      // Dots are stripped only for the digits test: "41.5" becomes "415" and counts as numeric
      // (type 0), yet the range test below still uses the original value 41.5.
      sizeNew = size.replaceAll("\\.", "")

      // Any non-digit character makes the size a letter size (type 1), which is matched against
      // comma lists instead of numeric ranges.
      if (regex.findAllMatchIn(sizeNew).isEmpty) {
        sizeType = 1
      }

      var flag = 0
      // A row must match both sex and type, and flag stops at the first hit in map iteration
      // order. Each row's type must parse as an integer.
      for ((k, v) <- clothSizeMap) {
        val configSex = v.getSex
        val configSize = v.getSize
        val configSizeLevel = v.getSize_level
        val configSizeType = v.getType.toInt
        if (sexNew.equals(configSex) && sizeType == configSizeType && flag == 0) {
          if (sizeType == 0) {
            val sizeArr = configSize.split(",")
            val startSize = sizeArr(0).toInt
            val endSize = sizeArr(1).toInt
            // Numeric ranges are half-open: with the defaults, a male size 40 falls in "40,42" and
            // gets level 2, while 39.9 gets level 1.
            if (size.toDouble >= startSize && size.toDouble < endSize) {
              sizeLevel = configSizeLevel.toInt
              flag = 1
            }
          } else if (sizeType == 1) {
            // The size must be one of the comma list's sizes, so "L" is not found in "XL,XXL,XXXL".
            if (configSize.split(",").contains(size)) {
              sizeLevel = configSizeLevel.toInt
              flag = 1
            }
          }
        }
      }
    }
    // Levels outside 1 to 3 map to index 0, including 0 when the size is empty or nothing matched.
    sizeLevelNew = sizeLevel match {
      case 1 => BusinessFeatureProcess.getSizeFeatureArray(1)
      case 2 => BusinessFeatureProcess.getSizeFeatureArray(2)
      case 3 => BusinessFeatureProcess.getSizeFeatureArray(3)
      case _ => BusinessFeatureProcess.getSizeFeatureArray(0)
    }
    sizeLevelNew
  }

  /**
   * Flag 0 gives a layout with sales_num. Flag 1 adds mode_code, plan_id and predict_dt but drops
   * sales_num. Flag 2 is a five-column id/plan layout, and any other flag throws a MatchError.
   */
  def getSchema(flag: Int): StructType = {
    flag match {
      case 0 => StructType(Array(
        StructField("mp_id", LongType, true),
        StructField("price", StringType, true),
        StructField("sales_num", LongType, true),
        StructField("is_promotion", IntegerType, true),
        StructField("is_regular_product", LongType, true),
        StructField("positive_count", StringType, true),
        StructField("comments", StringType, true),
        StructField("color", StringType, true),
        StructField("size", StringType, true),
        StructField("price_elastic", StringType, true),
        StructField("is_new_product", IntegerType, true),
        StructField("brand_id", LongType, true),
        StructField("brand_name", StringType, true),
        StructField("category_id", LongType, true),
        StructField("category_name", StringType, true),
        StructField("store_id", LongType, true),
        StructField("store_name", StringType, true),
        StructField("merchant_id", LongType, true),
        StructField("merchant_name", StringType, true),
        StructField("company_id", LongType, true),
        StructField("data_dt", StringType, true)))
      case 1 => StructType(Array(
        StructField("company_id", LongType, true),
        StructField("mp_id", LongType, true),
        StructField("mode_code", StringType, true),
        StructField("plan_id", LongType, true),
        StructField("predict_dt", StringType, true),
        StructField("price", StringType, true),
        StructField("is_promotion", IntegerType, true),
        StructField("is_regular_product", LongType, true),
        StructField("positive_count", StringType, true),
        StructField("comments", StringType, true),
        StructField("color", StringType, true),
        StructField("size", StringType, true),
        StructField("price_elastic", StringType, true),
        StructField("is_new_product", IntegerType, true),
        StructField("brand_id", LongType, true),
        StructField("brand_name", StringType, true),
        StructField("category_id", LongType, true),
        StructField("category_name", StringType, true),
        StructField("store_id", LongType, true),
        StructField("store_name", StringType, true),
        StructField("merchant_id", LongType, true),
        StructField("merchant_name", StringType, true),
        StructField("data_dt", StringType, true)))
      case 2 => StructType(Array(
        StructField("company_id", LongType, true),
        StructField("id", LongType, true),
        StructField("plan_id", LongType, true),
        StructField("mode_code", StringType, true),
        StructField("dt", StringType, true)))
    }
  }

  /**
    * 读取配置的JSON数组并按类型生成键值映射，未配置时使用默认配置
    */
  def getJsonMap[T: ClassTag](envConfigKey: String, dataSetRequest: DataSetRequest, spark: SparkSession, className: Class[T]): scala.collection.mutable.Map[String, T] = {
    // The request turns the config key into a property name before lookup.
    val jsonKey = dataSetRequest.getKey(envConfigKey)
    var jsonStr = dataSetRequest.properties.getProperty(jsonKey)
    // Only a missing property (null) triggers the built-in defaults below.
    if (jsonStr == null) {
      // A config key without a built-in default throws a MatchError here.
      jsonStr = envConfigKey match {
        case EnvConfigUtil.CONFIG_KEY_PRICE_ELASTIC => """[{"category_name": "服装","price_elastic": "3","elastic_coefficient": "1.5"},{"category_name": "数码","price_elastic": "3","elastic_coefficient": "1.8"},{"category_name": "图书","price_elastic": "3","elastic_coefficient": "1.5"}]"""
        case EnvConfigUtil.CONFIG_KEY_REGULAR_PRODUCT => """[{"category_name": "服装","is_regular_product": "1"},{"category_name": "图书","is_regular_product": "1"},{"category_name": "护肤品","is_regular_product": "1"}]"""
        case EnvConfigUtil.CONFIG_KEY_PRODUCT_COMMENT => """[{"count": "0,10","comment_level": "1"},{"count": "10,50","comment_level": "2"},{"count": "50,100","comment_level": "3"},{"count": "100,10000000","comment_level": "4"}]"""
        case EnvConfigUtil.CONFIG_KEY_CLOTH_SIZE => """[{"sex": "male","size": "0,40","size_level": "1","type":"0"},{"sex": "male","size": "40,42","size_level": "2","type":"0"},{"sex": "male","size": "42,60","size_level": "3","type":"0"},{"sex": "male","size": "S,M","size_level": "1","type":"1"},{"sex": "male","size": "L","size_level": "2","type":"1"},{"sex": "male","size": "XL,XXL,XXXL","size_level": "3","type":"1"},{"sex": "female","size": "S","size_level": "1","type":"1"},{"sex": "female","size": "M","size_level": "2","type":"1"},{"sex": "female","size": "L,XL,XXL,XXXL","size_level": "3","type":"1"}]"""
      }
    } else {
      jsonStr = jsonStr.replaceAll("""\\""", "\\\"")
    }
    // fastjson parses the array into instances of className, and each element is then cast to T.
    val dataArr = JSON.parseArray(jsonStr, className).toArray().map(_.asInstanceOf[T])
    // Distributing and collecting returns the same elements in the same order, so the map is still
    // built on the driver.
    val dataRDD = spark.sparkContext.parallelize(dataArr).collect()
    val dataMap = scala.collection.mutable.Map[String, T]()
    dataRDD.map(line => {
      // Keys are chosen by type: the category name for price elasticity and regular products, and
      // sex plus "_" plus the size list for cloth sizes (e.g. "male_S,M"). Comments use their
      // count range, and any other type gets "".
      val key = line match {
        case _: PriceElastic => line.asInstanceOf[PriceElastic].getCategory_name
        case _: RegularProduct => line.asInstanceOf[RegularProduct].getCategory_name
        case _: ClothSize => line.asInstanceOf[ClothSize].getSex + "_" + line.asInstanceOf[ClothSize].getSize
        case _: ProductComment => line.asInstanceOf[ProductComment].getCount
        case _ => ""
      }
      // An entry with an equal key overwrites the earlier one, so duplicates keep the last parsed
      // entry. All items of a type not listed above collapse into a single entry.
      dataMap += (key -> line)
    })
    dataMap
  }
}
