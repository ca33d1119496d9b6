/*
 * Builds one day's product-level feature rows at a time and writes them to the ads training table,
 * one partition per day. For each day, calcAndSave narrows the request to that single day and
 * calls the one-argument getPredictionPlanDF. That overload aggregates daily merchant sales and
 * joins product dimension data, promotion counts and lowest prices through temp views. It then
 * maps each row through BIMerchantProductTrainingUtil into level features and adds promotion and
 * calendar features. The three-argument overload does the same for a supplied DataFrame of plan
 * rows, keyed by predict_dt instead of the sales day. Both fill SQL templates by replacing #name#
 * placeholders, so each template must be fully filled before spark.sql runs it.
 */
package com.calvatro.horse.spark.salesprediction

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvConfigUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.model.{ClothSize, PriceElastic, ProductComment, RegularProduct}
import com.calvatro.horse.spark.salesprediction.BIMerchantProductTrainingUtil.getJsonMap
import com.calvatro.horse.spark.salesprediction.common.BusinessFeatureProcess
import com.calvatro.horse.spark.salesprediction.promotion.PromotionFeatureProcess
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable

/**
 * The only state held here is the immutable SQL templates and the table name, so calls share
 * nothing except the Spark session and the temp views they register.
 */
object BIMerchantProductTrainingDaily extends DataSetCalcTrait[Object] {

  /**
   * Counts promotion rows per company and product for the env, with no date filter, so
   * is_promotion in the joins below flags any product listed here, whatever the day.
   */
  val promotionSkuSql =
    """
      |select mp_id,company_id,count(promotion_id) as promotion_count from ods.ods_promotion_promotion_sku
      |where env='#env#'
      |group by company_id,mp_id
    """.stripMargin

  /**
   * Sums sales and positive counts per company, product, store, merchant, category, brand and day,
   * with dt inclusive at both ends. Names are not grouped on, so collect_set(...)[0] picks one of
   * the distinct names when a product has several. With start and end set to the same day, as
   * calcAndSave does, only that day is returned.
   */
  val merchantProductDailySql : String =
    """
      |select id,sum(sale_mp_num) as sales_num,
      |sum(positive_count) as positive_count,brand_id,
      |collect_set(brand_name)[0] as brand_name,
      |category_id,collect_set(category_name)[0] as category_name,
      |store_id,collect_set(store_name)[0] as store_name,merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |company_id,dt from
      |ads.ads_merchant_product_daily where env='#env#'
      |and dt >= '#start_dt#' and dt<='#end_dt#'
      |group by company_id,id,store_id,merchant_id,category_id,brand_id,dt
    """.stripMargin

  /**
   * Training query, one row per aggregated sales row. The inner join with dim.dim_mp drops
   * products missing from the dimension. The left joins keep products with no promotion
   * (is_promotion 0) or no price (price null). is_new_product is 1 only when the first shelf date
   * equals the sales day.
   */
  val merchantProductSql =
    """
      |select a.id,
      |a.sales_num,
      |a.positive_count,
      |a.brand_id,
      |a.brand_name,
      |a.category_id,
      |a.category_name,
      |a.store_id,
      |a.store_name,
      |a.merchant_id,
      |a.merchant_name,
      |a.company_id,
      |e.sale_price_with_tax as price,
      |b.comment_count as comments,
      |b.color,
      |b.size,
      |if(c.mp_id is not null,1,0) as is_promotion,
      |if(to_date(b.first_shelf_time)=a.dt,1,0) as is_new_product,
      |b.full_name_path,
      |a.dt as data_dt
      |from #merchantProductTempView# a join dim.dim_mp b on b.env='#env#' and a.company_id = b.company_id and a.id = b.id
      |left join #promotionSkuTempView# c on a.company_id = c.company_id and a.id = c.mp_id
      |left join #productPriceTempView# e on a.company_id = e.company_id and a.id = e.product_id
    """.stripMargin

  /**
   * Prediction query, one row per plan row a. Sales attributes come from a left join on the same
   * day, so they are null for plan days without a sales row in the aggregated range. The dimension
   * join is inner. data_dt is the literal run day from #dt#, while predict_dt is the plan's own
   * day, which is also the day compared with the first shelf date.
   */
  val productPredictionSql =
    """
      |select
      |a.id,
      |a.mode_code,
      |a.plan_id,
      |b.positive_count,
      |b.brand_id,
      |b.brand_name,
      |b.category_id,
      |b.category_name,
      |b.store_id,
      |b.store_name,
      |b.merchant_id,
      |b.merchant_name,
      |a.company_id,
      |e.sale_price_with_tax as price,
      |c.comment_count as comments,
      |c.color,
      |c.size,
      |if(d.mp_id is not null,1,0) as is_promotion,
      |if(to_date(c.first_shelf_time)=a.dt,1,0) as is_new_product,
      |c.full_name_path,
      |'#dt#' as data_dt,
      |a.dt as predict_dt
      |from #productPredictionTempView# a
      |left join #merchantProductTempView# b on a.dt=b.dt and a.company_id = b.company_id and a.id = b.id
      |join dim.dim_mp c on c.env='#env#' and a.company_id = c.company_id and a.id = c.id
      |left join #promotionSkuTempView# d on a.company_id = d.company_id and a.id = d.mp_id
      |left join #productPriceTempView# e on a.company_id = e.company_id and a.id = e.product_id
    """.stripMargin

  /**
   * Lowest positive, non-null tax-inclusive price per product and company, so each product joins
   * to at most one price row and the price join never multiplies rows.
   */
  val priceSql=
    """
      |select product_id,company_id,min(sale_price_with_tax) sale_price_with_tax from ods.ods_product_merchant_product_price where env='#env#'
      | and sale_price_with_tax is not null and sale_price_with_tax > 0
      |group by product_id,company_id
    """.stripMargin

  /**
   * Target table; calcAndSave writes each day into it as its own partition.
   */
  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_MERCHANT_PRODUCT_TRAINING_DAILY

  /**
   * Builds and writes one day at a time rather than once over the whole range, so each day's
   * partition write finishes before the next day is computed.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Steps one day at a time from startDate toward endDate. Each step becomes a single-day
    // request, so the daily SQL's range filter covers exactly that day.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)

      // Only env and the single day are set on the fresh request.
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // Uses the one-argument overload, the path built from sales history rather than plan rows.
      val resultDF = getPredictionPlanDF(newDataSetRequest)
      // Writes the day's rows for env and dt into tableName through SQLUtil's atomic directory
      // insert.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)
    })
  }

  /**
   * Prediction path. df must supply id, mode_code, plan_id, company_id and dt, the columns
   * productPredictionSql reads from a. The dt parameter is the run day stamped into data_dt.
   */
  def getPredictionPlanDF(df: DataFrame,dataSetRequest: DataSetRequest,dt : String):DataFrame = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    //价格敏感系数
    val priceElasticMap : mutable.Map[String, PriceElastic] =
         // Each config map is keyed by a String and read by getJsonMap from its config key for
         // this request. The category-based lookups below pass category_name as the key.
         getJsonMap(EnvConfigUtil.CONFIG_KEY_PRICE_ELASTIC, dataSetRequest, spark, classOf[PriceElastic])
    //是否常规款式
    val regularProductMap : mutable.Map[String, RegularProduct] =
         getJsonMap(EnvConfigUtil.CONFIG_KEY_REGULAR_PRODUCT, dataSetRequest, spark, classOf[RegularProduct])

    //评论临界点
    val productCommentMap : mutable.Map[String, ProductComment] =
         getJsonMap(EnvConfigUtil.CONFIG_KEY_PRODUCT_COMMENT, dataSetRequest, spark, classOf[ProductComment])
    //服装尺寸
    val clothSizeMap : mutable.Map[String, ClothSize] =
         getJsonMap(EnvConfigUtil.CONFIG_KEY_CLOTH_SIZE, dataSetRequest, spark, classOf[ClothSize])

    val priceElasticBroadcast = spark.sparkContext.broadcast(priceElasticMap)
    val regularProductBroadcast = spark.sparkContext.broadcast(regularProductMap)
    val productCommentBroadcast = spark.sparkContext.broadcast(productCommentMap)
    val clothSizeBroadcast = spark.sparkContext.broadcast(clothSizeMap)

    // These dates bound only the daily sales view; plan rows in df are not filtered by them, so a
    // plan day outside the range gets null sales attributes.
    val startDt = dataSetRequest.startDate
    val endDt = dataSetRequest.endDate

    //从中间汇总表获取每日销量上下架信息
    val merchantProductTempView = "merchant_product_temp_view" + System.currentTimeMillis()
    // The view name carries the current time in milliseconds, so views from repeated calls in one
    // session get distinct names.
    spark.sql(merchantProductDailySql.replaceAll("#env#",dataSetRequest.env)
      .replaceAll("#start_dt#",startDt)
      .replaceAll("#end_dt#",endDt)).createOrReplaceTempView(merchantProductTempView)

    //获取促销商品
    val promotionSkuTempView = "promotionSkuTempView" + System.currentTimeMillis()
    spark.sql(promotionSkuSql.replaceAll("#env#",dataSetRequest.env)
    ).createOrReplaceTempView(promotionSkuTempView)

    //商品价格表
    val productPriceTempView = "productPriceTempView" + System.currentTimeMillis()
    spark.sql(priceSql.replaceAll("#env#",dataSetRequest.env)
    ).createOrReplaceTempView(productPriceTempView)

    //上架SKU列表
    val productPredictionTempView = "product_prediction_temp_view" + System.currentTimeMillis()
    // Registers the caller's plan rows so productPredictionSql can read them as alias a.
    df.createOrReplaceTempView(productPredictionTempView)

    val priceElasticMapBroadCast = priceElasticBroadcast.value
    val regularProductBroadCast = regularProductBroadcast.value
    val productCommentBroadCast = productCommentBroadcast.value
    val clothSizeBroadCast = clothSizeBroadcast.value

    // Every placeholder in productPredictionSql must be replaced here, including the four view
    // names registered above.
    val productPredictionRDD = spark.sql(productPredictionSql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#dt#",dt)
      .replaceAll("#promotionSkuTempView#", promotionSkuTempView)
      .replaceAll("#productPredictionTempView#", productPredictionTempView)
      .replaceAll("#merchantProductTempView#", merchantProductTempView)
      .replaceAll("#productPriceTempView#", productPriceTempView)
    ).rdd

    // Runs on executors; each joined row becomes one feature row, using the four config maps
    // captured by this closure.
    val productResultRdd : RDD[Row] = productPredictionRDD.map(line => {
      val id = line.getAs[Long]("id")
      val mode_code = line.getAs[String]("mode_code")
      val plan_id =  line.getAs[Long]("plan_id")
      val brand_id = line.getAs[Long]("brand_id")
      val brand_name = line.getAs[String]("brand_name")
      val category_id = line.getAs[Long]("category_id")
      val category_name = line.getAs[String]("category_name")
      val store_id = line.getAs[Long]("store_id")
      val store_name = line.getAs[String]("store_name")
      val merchant_id = line.getAs[Long]("merchant_id")
      val merchant_name = line.getAs[String]("merchant_name")
      val company_id = line.getAs[Long]("company_id")
      val is_promotion = line.getAs[Integer]("is_promotion")
      val is_new_product = line.getAs[Integer]("is_new_product")
      val full_name_path = line.getAs[String]("full_name_path")
      val data_dt = line.getAs[String]("data_dt")
      val predict_dt = line.getAs[String]("predict_dt")

      //提取商品的修饰特征，根据商品信息表获取
      var sex = ""
      // Size and color come from dim.dim_mp and are turned into level features below.
      val size = line.getAs[String]("size")
      var sizeLevelNew = ""
      var priceElastic = ""
      var is_regular_product: Long = 0
      // -1 marks a missing price: price is null when the product had no positive price row in the
      // left-joined price view.
      var priceValue : Double = -1D
      if(line.getAs[java.math.BigDecimal]("price") != null){
        priceValue = line.getAs[java.math.BigDecimal]("price").doubleValue()
      }
      val comments = line.getAs[Long]("comments")
      val positiveCount = line.getAs[Long]("positive_count")
      var commentsNew = ""
      var positiveCountNew = ""
      var color = line.getAs[String]("color")
      var colorNew = ""
      // The price level is derived from priceValue, so the -1 missing-price case reaches
      // getPriceLevelFeature too.
      val price = BIMerchantProductTrainingUtil.getPriceLevelFeature(priceValue)

      priceElastic = BIMerchantProductTrainingUtil.getPriceElasticFeature(priceElasticMapBroadCast, category_name)
      is_regular_product = BIMerchantProductTrainingUtil.getRegularProduct(regularProductBroadCast, category_name)
      // Comment count and positive count both go through the same productCommentMap thresholds, so
      // they come out on one level scale.
      commentsNew = BIMerchantProductTrainingUtil.getCommentsLevel(productCommentBroadCast,comments)
      positiveCountNew = BIMerchantProductTrainingUtil.getCommentsLevel(productCommentBroadCast,positiveCount)
      colorNew = BIMerchantProductTrainingUtil.getColorFeature(color)
      // sex comes from the full category path and is passed with size to getSizeFeature, so the
      // size level depends on both.
      sex = BIMerchantProductTrainingUtil.judgeCategorySex(full_name_path)
      sizeLevelNew = BIMerchantProductTrainingUtil.getSizeFeature(sex,clothSizeBroadCast,size)

      // The field order must match getSchema(1) position by position, because createDataFrame
      // pairs Row fields with the schema by index. Adding a field means changing both. The join
      // below also reads mp_id from this schema.
      Row(company_id, id, mode_code, plan_id, predict_dt, price, is_promotion, is_regular_product, positiveCountNew, commentsNew,
        colorNew, sizeLevelNew, priceElastic, is_new_product, brand_id, brand_name, category_id,category_name,store_id, store_name,
        merchant_id, merchant_name, data_dt)
    })

    //商品销售属性特征DataFrame
    val schema = BIMerchantProductTrainingUtil.getSchema(1)
    // The DataFrame is lazy; the map above runs only when an action, such as the write in
    // calcAndSave, uses the result.
    val productAttrFeaturesDF = spark.sqlContext.createDataFrame(productResultRdd, schema)

    //营销活动数据
    val promotionDF = PromotionFeatureProcess.getPromotionDF(productAttrFeaturesDF, dataSetRequest)

    //假日特征数据
    val weatherDF = CalendarFeatureProcessor.getCalendarFeature(dataSetRequest)

    // Promotion features are keyed on predict_dt, since they describe the day being predicted. The
    // left join keeps rows without promotions, which take the no-promotion level, and the promotion
    // side's key columns are dropped to avoid duplicate names. The calendar join is inner, so a predict_dt absent from the calendar
    // features drops the row.
    val resultDF = productAttrFeaturesDF.join(
      promotionDF,
      productAttrFeaturesDF("mp_id") === promotionDF("mpId") &&
        productAttrFeaturesDF("company_id") === promotionDF("company_id") &&
        productAttrFeaturesDF("predict_dt") === promotionDF("data_dt"), "left")
      .drop(promotionDF("mpId"))
      .drop(promotionDF("company_id"))
      .drop(promotionDF("data_dt"))
      .na.fill(BusinessFeatureProcess.getPromotionLevelFeatureArray(0), Seq("promotion_level"))
      .join(weatherDF, productAttrFeaturesDF("predict_dt") === weatherDF("dt"))
      .drop(weatherDF("dt"))

    // Nothing here is cached, so each action on the result recomputes the SQL, the map and the
    // joins.
    resultDF
  }

  /**
   * Training path over the request's date range, fed by aggregated sales instead of supplied plan
   * rows. calcAndSave always calls it with a single day.
   */
  def getPredictionPlanDF(dataSetRequest: DataSetRequest): DataFrame = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    //价格敏感系数
    val priceElasticMap : mutable.Map[String, PriceElastic] =
      getJsonMap(EnvConfigUtil.CONFIG_KEY_PRICE_ELASTIC, dataSetRequest, spark, classOf[PriceElastic])
    //是否常规款式
    val regularProductMap : mutable.Map[String, RegularProduct] =
      getJsonMap(EnvConfigUtil.CONFIG_KEY_REGULAR_PRODUCT, dataSetRequest, spark, classOf[RegularProduct])

    //评论临界点
    val productCommentMap : mutable.Map[String, ProductComment] =
      getJsonMap(EnvConfigUtil.CONFIG_KEY_PRODUCT_COMMENT, dataSetRequest, spark, classOf[ProductComment])
    //服装尺寸
    val clothSizeMap : mutable.Map[String, ClothSize] =
      getJsonMap(EnvConfigUtil.CONFIG_KEY_CLOTH_SIZE, dataSetRequest, spark, classOf[ClothSize])

    val priceElasticBroadcast = spark.sparkContext.broadcast(priceElasticMap)
    val regularProductBroadcast = spark.sparkContext.broadcast(regularProductMap)
    val productCommentBroadcast = spark.sparkContext.broadcast(productCommentMap)
    val clothSizeBroadcast = spark.sparkContext.broadcast(clothSizeMap)

    val startDt = dataSetRequest.startDate
    val endDt = dataSetRequest.endDate

    //从中间汇总表获取每日销量上下架信息
    val merchantProductTempView = "merchant_product_temp_view" + System.currentTimeMillis()
    // These are the same three views as in the prediction overload, registered under fresh names
    // for this call.
    spark.sql(merchantProductDailySql.replaceAll("#env#",dataSetRequest.env)
      .replaceAll("#start_dt#",startDt)
      .replaceAll("#end_dt#",endDt)).createOrReplaceTempView(merchantProductTempView)

    //获取促销商品
    val promotionSkuTempView = "promotionSkuTempView" + System.currentTimeMillis()
    spark.sql(promotionSkuSql.replaceAll("#env#",dataSetRequest.env)
    ).createOrReplaceTempView(promotionSkuTempView)

    //商品价格表
    val productPriceTempView = "productPriceTempView" + System.currentTimeMillis()
    spark.sql(priceSql.replaceAll("#env#",dataSetRequest.env)
    ).createOrReplaceTempView(productPriceTempView)

    val priceElasticMapBroadCast = priceElasticBroadcast.value
    val regularProductBroadCast = regularProductBroadcast.value
    val productCommentBroadCast = productCommentBroadcast.value
    val clothSizeBroadCast = clothSizeBroadcast.value

    // Rows start from sales here, so a product without a sales row for the day produces no row at
    // all.
    val merchantProductRDD = spark.sql(merchantProductSql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#promotionSkuTempView#", promotionSkuTempView)
      .replaceAll("#merchantProductTempView#", merchantProductTempView)
      .replaceAll("#productPriceTempView#", productPriceTempView)
    ).rdd

    // This is the same feature mapping as the prediction path, but it keeps sales_num and has no
    // plan fields.
    val productResultRdd : RDD[Row] = merchantProductRDD.map(line => {
      val id = line.getAs[Long]("id")
      val sales_num = line.getAs[Long]("sales_num")
      val brand_id = line.getAs[Long]("brand_id")
      val brand_name = line.getAs[String]("brand_name")
      val category_id = line.getAs[Long]("category_id")
      val category_name = line.getAs[String]("category_name")
      val store_id = line.getAs[Long]("store_id")
      val store_name = line.getAs[String]("store_name")
      val merchant_id = line.getAs[Long]("merchant_id")
      val merchant_name = line.getAs[String]("merchant_name")
      val company_id = line.getAs[Long]("company_id")
      val is_promotion = line.getAs[Integer]("is_promotion")
      val is_new_product = line.getAs[Integer]("is_new_product")
      val full_name_path = line.getAs[String]("full_name_path")
      val data_dt = line.getAs[String]("data_dt")

      //提取商品的修饰特征，根据商品信息表获取
      var sex = ""
      val size = line.getAs[String]("size")
      var sizeLevelNew = ""
      var priceElastic = ""
      var is_regular_product: Long = 0
      var priceValue : Double = -1D
      if(line.getAs[java.math.BigDecimal]("price") != null){
        priceValue = line.getAs[java.math.BigDecimal]("price").doubleValue()
      }
      val comments = line.getAs[Long]("comments")
      val positiveCount = line.getAs[Long]("positive_count")
      var commentsNew = ""
      var positiveCountNew = ""
      var color = line.getAs[String]("color")
      var colorNew = ""
      val price = BIMerchantProductTrainingUtil.getPriceLevelFeature(priceValue)

      priceElastic = BIMerchantProductTrainingUtil.getPriceElasticFeature(priceElasticMapBroadCast, category_name)
      is_regular_product = BIMerchantProductTrainingUtil.getRegularProduct(regularProductBroadCast, category_name)
      commentsNew = BIMerchantProductTrainingUtil.getCommentsLevel(productCommentBroadCast,comments)
      positiveCountNew = BIMerchantProductTrainingUtil.getCommentsLevel(productCommentBroadCast,positiveCount)
      colorNew = BIMerchantProductTrainingUtil.getColorFeature(color)
      sex = BIMerchantProductTrainingUtil.judgeCategorySex(full_name_path)
      sizeLevelNew = BIMerchantProductTrainingUtil.getSizeFeature(sex,clothSizeBroadCast,size)

      // The order must match getSchema(0) positionally. It differs from the prediction row:
      // sales_num is present, and mode_code, plan_id and predict_dt are absent.
      Row(id, price, sales_num, is_promotion, is_regular_product, positiveCountNew, commentsNew,
        colorNew,sizeLevelNew, priceElastic, is_new_product, brand_id,brand_name, category_id,category_name,
        store_id, store_name, merchant_id, merchant_name, company_id,data_dt)
    })

    //商品销售属性特征DataFrame
    val schema = BIMerchantProductTrainingUtil.getSchema(0)
    val productAttrFeaturesDF = spark.sqlContext.createDataFrame(productResultRdd, schema)

    //营销活动数据
    val promotionDF = PromotionFeatureProcess.getPromotionDF(productAttrFeaturesDF, dataSetRequest)

    //假日特征数据
    val weatherDF = CalendarFeatureProcessor.getCalendarFeature(dataSetRequest)

    // Here the joins use data_dt, the sales day itself; a product without a promotion takes the
    // no-promotion level. The calendar inner join drops days missing from the calendar features.
    val resultDF = productAttrFeaturesDF.join(
      promotionDF,
      productAttrFeaturesDF("mp_id") === promotionDF("mpId") &&
        productAttrFeaturesDF("company_id") === promotionDF("company_id") &&
        productAttrFeaturesDF("data_dt") === promotionDF("data_dt"), "left")
      .drop(promotionDF("mpId"))
      .drop(promotionDF("company_id"))
      .drop(promotionDF("data_dt"))
      .na.fill(BusinessFeatureProcess.getPromotionLevelFeatureArray(0), Seq("promotion_level"))
      .join(weatherDF, productAttrFeaturesDF("data_dt") === weatherDF("dt"))
      .drop(weatherDF("dt"))

    // Returned uncached; calcAndSave writes it as the partition for the request's single day.
    resultDF
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * EnvUtil turns the command-line arguments into the request whose env and date range drive
   * calcAndSave.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
