/*
 * Builds a daily stock-ranking table from product stock aggregated per company, merchant,
 * warehouse and first category. The products are ranked by stock quantity, purchase amount, stock
 * age and turnover age. The warning ranking uses one day's snapshot as it stands. The four soaring
 * rankings use the change against the snapshot 1, 3, 7 or 30 days earlier, which calcSoaringStock
 * builds. calcStock rolls each result up to seven coarser dimension combinations, marking dropped
 * dimensions with -99, and convertMpStockToMpStockRanking keeps the top N rows per metric on the
 * driver; the arrays are then turned back into one DataFrame and written under that day's dt.
 */
package com.calvatro.horse.spark.dr.stock

import java.math.BigDecimal
import java.util.Date

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.joda.time.{DateTime, Period}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset, Row}

/**
  * bi->库存分析
  * 商品库存排行数据，包括库存预警、库存飙升数据。
  */
object BIMpStockRankingInc extends DataSetCalcTrait[Object] {
  /**
   * Target table in the ADS database; calcAndSave writes one batch of rows into it for each
   * processed dt.
   */
  val tableName = DataBaseNameConstants.ADS +"."+ TableNameContants.ADS_MP_STOCK_RANKING_INC

  /**
   * Template for one day's per-product stock aggregate; #env# and #dt# are replaced textually in
   * both the outer stock query and the paid-order subquery before each spark.sql call. Names are
   * taken as element 0 of collect_set, so one value is picked when a group has several. Sales are
   * joined on company, merchant and product without warehouse, so every warehouse row of a product
   * is divided by the same sales figure. The outer NVL turns a null quotient into 0.
   */
  val dataSql = """
      |select
      |t.company_id,
      |t.merchant_id,
      |t.warehouse_id,
      |t.first_category_id,
      |collect_set(t.first_category_name)[0] as first_category_name,
      |t.merchant_product_id,
      |collect_set(t.merchant_product_name)[0] as merchant_product_name,
      |'1' as merchant_product_type,
      |NVL(sum(t.purchase_price_with_tax_total),0) as purchase_price_with_tax_total,
      |NVL(sum(t.stock_num),0) as stock_num,
      |NVL(NVL(sum(t.stock_amount_with_tax),0)/NVL(sum(t1.sale_amount_with_tax),0),0) as turnover_age_with_tax,
      |cast(NVL(sum(t.stock_age),0) as bigint) as stock_age
      |from dwd.dwd_stock_mp_stock_inc t
      |left join (
      |select company_id,merchant_id,mp_id,sum(purchase_total_amount) sale_amount_with_tax
      |from dwd.dwd_trade_order_item_inc
      |where env='#env#' and dt='#dt#' and is_pay_order = 1
      |group by company_id,merchant_id,mp_id
      |) t1 on t.company_id = t1.company_id and t.merchant_id = t1.merchant_id and t.merchant_product_id = t1.mp_id
      |
      |where t.env='#env#' and t.dt='#dt#'
      |group by t.company_id,t.merchant_id,t.warehouse_id,t.first_category_id,t.merchant_product_id
    """.stripMargin

  /**
   * One aggregated stock row holding four measures. turnover_age_with_tax is a Long, so its
   * fractional part is dropped when a row is built.
   */
  case class MpStock(company_id: Long,merchant_id: Long,warehouse_id: Long,first_category_id: Long,first_category_name: String,
                     merchant_product_id: Long, merchant_product_name: String,merchant_product_type: String,
                     purchase_price_with_tax_total: BigDecimal,stock_num: BigDecimal,turnover_age_with_tax: Long,stock_age:Long)
  /**
   * One output row: a product at one dimension level with a single metric value in data.
   * time_type, data_type and ranking_type carry the codes set by calcAndSave and
   * convertMpStockToMpStockRanking; -99 in an id means that dimension was rolled up.
   */
  case class MpStockRanking(company_id: Long,merchant_id: Long,warehouse_id: Long,
                            first_category_id: Long,first_category_name: String, merchant_product_id: Long,
                            merchant_product_name: String,merchant_product_type: String,
                            time_type: String,data_type: String,ranking_type: String,
                            data: BigDecimal,data_dt: String)

  /**
   * Runs the pipeline once per day in the request range. Each day reads five snapshots, builds
   * five rankings and writes them together under that day's dt.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit ={
    // Top-N size for every ranking, read from the request properties with a default of 1000; a
    // non-numeric value makes parseInt throw before any Spark work starts.
    val stockRankingDataCount = Integer.parseInt(dataSetRequest.properties.getProperty(dataSetRequest.getKey("stock_ranking_data_count",dataSetRequest.env,-1L,-1L),"1000"))

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Steps one day at a time through DateUtil.dateRange; each iteration is independent of the
    // others and writes its own dt.
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt = DateUtil.getDateDayString(day)
      // Baseline days for the four soaring windows, counted back from the current day: for a dt on
      // the 31st they fall on the 30th, 28th, 24th and 1st.
      val yesterdayDt: String = DateUtil.getDaysBefore(new Date(day.getMillis), 1)
      val threeDaysAgoDt: String = DateUtil.getDaysBefore(new Date(day.getMillis), 3)
      val sevenDaysAgoDt: String = DateUtil.getDaysBefore(new Date(day.getMillis), 7)
      val thirtyDaysAgoDt: String = DateUtil.getDaysBefore(new Date(day.getMillis), 30)

      // The same template is run for every date, so all five DataFrames have identical column
      // names, which calcSoaringStock relies on when it joins two of them.
      val todayDataDF :DataFrame = spark.sql(dataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      val yesterdayDataDF :DataFrame = spark.sql(dataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", yesterdayDt))
      val threeDaysAgoDataDF :DataFrame = spark.sql(dataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", threeDaysAgoDt))
      val sevenDaysAgoDataDF :DataFrame = spark.sql(dataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", sevenDaysAgoDt))
      val thirtyDaysAgoDataDF:DataFrame = spark.sql(dataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", thirtyDaysAgoDt))

      // calcStock returns an Array already collected on the driver, so it is parallelized back
      // into an RDD. The warning ranking uses time type 0 and ranking type 1; the soaring rankings
      // use time types 1 to 4 for the 1, 3, 7 and 30-day windows, with ranking type 2.
      val warningStockRankingRdd: RDD[MpStockRanking] = spark.sparkContext.parallelize(calcStock(calcWarningStock(todayDataDF), "0", "1", dt, stockRankingDataCount))
      val oneDayAgoSoaringStockRankingRdd: RDD[MpStockRanking] = spark.sparkContext.parallelize(calcStock(calcSoaringStock(todayDataDF, yesterdayDataDF), "1", "2", dt, stockRankingDataCount))
      val threeDayAgoSoaringStockRankingRdd: RDD[MpStockRanking] = spark.sparkContext.parallelize(calcStock(calcSoaringStock(todayDataDF, threeDaysAgoDataDF), "2", "2", dt, stockRankingDataCount))
      val sevenDayAgoSoaringStockRankingRdd: RDD[MpStockRanking] = spark.sparkContext.parallelize(calcStock(calcSoaringStock(todayDataDF, sevenDaysAgoDataDF), "3", "2", dt, stockRankingDataCount) )
      val thirtyDayAgoSoaringStockRankingRdd: RDD[MpStockRanking] = spark.sparkContext.parallelize(calcStock(calcSoaringStock(todayDataDF, thirtyDaysAgoDataDF), "4", "2", dt, stockRankingDataCount))

      // Concatenates the five rankings without deduplication. With N = 1000, each calcStock result
      // holds at most 8 levels × 4 metrics × 1000 = 32,000 rows, so one day writes at most 160,000
      // rows.
      val resultRdd: RDD[Row] = warningStockRankingRdd.union(oneDayAgoSoaringStockRankingRdd).union(threeDayAgoSoaringStockRankingRdd).union(sevenDayAgoSoaringStockRankingRdd).union(thirtyDayAgoSoaringStockRankingRdd).map(line => {
        // Field order must match the schema below position by position, because createDataFrame on
        // an RDD[Row] maps values by position, not by name.
        Row(line.company_id, line.merchant_id, line.warehouse_id,
          line.first_category_id, line.first_category_name, line.merchant_product_id,
          line.merchant_product_name, line.merchant_product_type, line.time_type, line.data_type, line.ranking_type,
          line.data, line.data_dt)
      })

      // Every metric shares the single data column as DecimalType(18, 2), including stock age and
      // turnover age, which were converted from Long to BigDecimal.
      val schema = StructType(Array(
        StructField("company_id", LongType, true),
        StructField("merchant_id", LongType, true),
        StructField("warehouse_id", LongType, true),
        StructField("first_category_id", LongType, true),
        StructField("first_category_name", StringType, true),
        StructField("merchant_product_id", LongType, true),
        StructField("merchant_product_name", StringType, true),
        StructField("merchant_product_type", StringType, true),
        StructField("time_type", StringType, true),
        StructField("data_type", StringType, true),
        StructField("ranking_type", StringType, true),
        StructField("data", DecimalType(18, 2), true),
        StructField("data_dt", StringType, true)
      ))
      val resultDF = spark.createDataFrame(resultRdd,schema)
      // Writes the day's combined rows for this env and dt through SQLUtil.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)
    }
  }

  //warningStock
  def calcWarningStock(df: DataFrame) : RDD[MpStock] = {
    // Converts the snapshot as it stands, so the warning ranking ranks current levels rather than
    // changes. longValue truncates the turnover quotient, so 2.9 becomes 2.
    df.rdd.map(line => {
      MpStock(line.getAs[Long]("company_id"),line.getAs[Long]("merchant_id"),line.getAs[Long]("warehouse_id"),
        line.getAs[Long]("first_category_id"),line.getAs[String]("first_category_name"),line.getAs[Long]("merchant_product_id"),
        line.getAs[String]("merchant_product_name"),line.getAs[String]("merchant_product_type"),line.getAs[java.math.BigDecimal]("purchase_price_with_tax_total"),
        line.getAs[java.math.BigDecimal]("stock_num"),line.getAs[java.math.BigDecimal]("turnover_age_with_tax").longValue(),line.getAs[Long]("stock_age"))
    })
  }

  //soaringStock
  def calcSoaringStock(endDf: DataFrame,startDf:DataFrame) : RDD[MpStock] = {
    // Prefixes the baseline's name and measure columns with start_ so that both snapshots stay
    // addressable after the join; only the five key columns keep their names.
    val startDfNew = startDf
      .withColumnRenamed("first_category_name", "start_first_category_name")
      .withColumnRenamed("merchant_product_name", "start_merchant_product_name")
      .withColumnRenamed("merchant_product_type", "start_merchant_product_type")
      .withColumnRenamed("purchase_price_with_tax_total", "start_purchase_price_with_tax_total")
      .withColumnRenamed("stock_num", "start_stock_num")
      .withColumnRenamed("turnover_age_with_tax", "start_turnover_age_with_tax")
      .withColumnRenamed("stock_age", "start_stock_age")

    // A full outer join on the five grouping keys keeps products present in only one snapshot, and
    // names come from the end snapshot when it has them. Each measure is end minus start, with a
    // missing side read as 0. Stock of 50 now and 20 at the baseline gives 30; a product present
    // only at the baseline with 20 gives -20; one present only now with 50 gives 50.
    endDf.join(startDfNew,Seq("company_id","merchant_id","warehouse_id","first_category_id","merchant_product_id"),"full")
      .selectExpr("company_id","merchant_id","warehouse_id","first_category_id","merchant_product_id",
        "COALESCE(first_category_name, start_first_category_name) as first_category_name",
        "COALESCE(merchant_product_name, start_merchant_product_name) as merchant_product_name",
        "COALESCE(merchant_product_type, start_merchant_product_type) as merchant_product_type",
        "NVL(purchase_price_with_tax_total,0) - NVL(start_purchase_price_with_tax_total,0) as purchase_price_with_tax_total",
        "NVL(stock_num,0) - NVL(start_stock_num,0) as stock_num",
        "NVL(turnover_age_with_tax,0) - NVL(start_turnover_age_with_tax,0) as turnover_age_with_tax",
        "NVL(stock_age,0) - NVL(start_stock_age,0) as stock_age")
      .rdd.map(line => {
      // stock_age is narrowed to Int before being widened back into the Long field, and longValue
      // truncates the turnover difference.
      MpStock(line.getAs[Long]("company_id"),line.getAs[Long]("merchant_id"),line.getAs[Long]("warehouse_id"),
        line.getAs[Long]("first_category_id"),line.getAs[String]("first_category_name"),line.getAs[Long]("merchant_product_id"),
        line.getAs[String]("merchant_product_name"),line.getAs[String]("merchant_product_type"),line.getAs[java.math.BigDecimal]("purchase_price_with_tax_total"),
        line.getAs[java.math.BigDecimal]("stock_num"),line.getAs[java.math.BigDecimal]("turnover_age_with_tax").longValue(),line.getAs[Long]("stock_age").toInt)
    })
  }

  /**
   * Ranks the given rows at their own detail level and at seven coarser levels, each ranked
   * separately, and concatenates all results into one driver-side array.
   */
  def calcStock(exquisiteRankingRdd: RDD[MpStock], timeType: String, rankingType: String, dt: String,stockRankingDataCount : Int): Array[MpStockRanking] = {
    //generate virtual data for union all ranking
    val virtualExquisiteRankingRdd = exquisiteRankingRdd.map(line =>{
      // reduceByKey only calls its function when a key has two or more values, and this
      // zero-measure copy gives every key a second value. Without it, a product held in one
      // warehouse would keep that warehouse_id at platform level instead of -99. With it, a stock
      // of 10 becomes 10 + 0 = 10 under -99 ids.
      MpStock(line.company_id,line.merchant_id,line.warehouse_id,line.first_category_id,line.first_category_name,line.merchant_product_id,line.merchant_product_name,line.merchant_product_type,
        new BigDecimal(0),new BigDecimal(0),0,0)
    })
    // The copies add zero to every sum, so totals are unchanged; this unioned RDD feeds only the
    // seven rollups.
    val calcExquisiteRankingRdd = exquisiteRankingRdd.union(virtualExquisiteRankingRdd)

    // Platform level: one row per company and product, summed across merchants, warehouses and
    // categories. The merchant, warehouse and category ids become -99 and the category name
    // becomes null. Product name and type come from whichever row reduceByKey passes as a.
    val platformWarningRankingRdd = calcExquisiteRankingRdd.map(line => (genKey(line.company_id,line.merchant_product_id),line))
      .reduceByKey((a, b) => {
        (MpStock(a.company_id,-99L,-99L,-99L,null,a.merchant_product_id,a.merchant_product_name,a.merchant_product_type,
          a.purchase_price_with_tax_total.add(b.purchase_price_with_tax_total),a.stock_num.add(b.stock_num),
          a.turnover_age_with_tax + b.turnover_age_with_tax,a.stock_age + b.stock_age))
      }).map(_._2)

    // Merchant level, keyed by company, merchant and product; warehouse and category are rolled
    // up.
    val merchantWarningRankingRdd = calcExquisiteRankingRdd.map(line => (genKey(line.company_id,line.merchant_id,line.merchant_product_id),line))
      .reduceByKey((a, b) => {
        (MpStock(a.company_id,a.merchant_id,-99L,-99L,null,a.merchant_product_id,a.merchant_product_name,a.merchant_product_type,
          a.purchase_price_with_tax_total.add(b.purchase_price_with_tax_total),a.stock_num.add(b.stock_num),
          a.turnover_age_with_tax + b.turnover_age_with_tax,a.stock_age + b.stock_age))
      }).map(_._2)

    // Warehouse level, keyed by company, warehouse and product, so stock of one product held by
    // several merchants in the same warehouse is summed.
    val warehouseWarningRankingRdd = calcExquisiteRankingRdd.map(line => (genKey(line.company_id,line.warehouse_id,line.merchant_product_id),line))
      .reduceByKey((a, b) => {
        (MpStock(a.company_id,-99L,a.warehouse_id,-99L,null,a.merchant_product_id,a.merchant_product_name,a.merchant_product_type,
          a.purchase_price_with_tax_total.add(b.purchase_price_with_tax_total),a.stock_num.add(b.stock_num),
          a.turnover_age_with_tax + b.turnover_age_with_tax,a.stock_age + b.stock_age))
      }).map(_._2)

    // Category level: first_category_name is kept, taken from a, because the category is part of
    // the key.
    val categoryWarningRankingRdd = calcExquisiteRankingRdd.map(line => (genKey(line.company_id,line.first_category_id,line.merchant_product_id),line))
      .reduceByKey((a, b) => {
        (MpStock(a.company_id,-99L,-99L,a.first_category_id,a.first_category_name,a.merchant_product_id,a.merchant_product_name,a.merchant_product_type,
          a.purchase_price_with_tax_total.add(b.purchase_price_with_tax_total),a.stock_num.add(b.stock_num),
          a.turnover_age_with_tax + b.turnover_age_with_tax,a.stock_age + b.stock_age))
      }).map(_._2)

    // Merchant-and-warehouse level; only the category is rolled up, and its name is nulled along
    // with its id.
    val merchantWarehouseWarningRankingRdd = calcExquisiteRankingRdd.map(line => (genKey(line.company_id,line.merchant_id,line.warehouse_id,line.merchant_product_id),line))
      .reduceByKey((a, b) => {
        (MpStock(a.company_id,a.merchant_id,a.warehouse_id,-99L,null,a.merchant_product_id,a.merchant_product_name,a.merchant_product_type,
          a.purchase_price_with_tax_total.add(b.purchase_price_with_tax_total),a.stock_num.add(b.stock_num),
          a.turnover_age_with_tax + b.turnover_age_with_tax,a.stock_age + b.stock_age))
      }).map(_._2)

    // Warehouse-and-category level; the merchant id becomes -99.
    val warehouseCategoryWarningRankingRdd = calcExquisiteRankingRdd.map(line => (genKey(line.company_id,line.warehouse_id,line.first_category_id,line.merchant_product_id),line))
      .reduceByKey((a, b) => {
        (MpStock(a.company_id,-99L,a.warehouse_id,a.first_category_id,a.first_category_name,a.merchant_product_id,a.merchant_product_name,a.merchant_product_type,
          a.purchase_price_with_tax_total.add(b.purchase_price_with_tax_total),a.stock_num.add(b.stock_num),
          a.turnover_age_with_tax + b.turnover_age_with_tax,a.stock_age + b.stock_age))
      }).map(_._2)

    // Merchant-and-category level; the warehouse id becomes -99. genKey joins the ids with
    // underscores, so 1, 2, 3, 4 give the key 1_2_3_4.
    val merchantCategoryWarningRankingRdd = calcExquisiteRankingRdd.map(line => (genKey(line.company_id,line.merchant_id,line.first_category_id,line.merchant_product_id),line))
      .reduceByKey((a, b) => {
        (MpStock(a.company_id,a.merchant_id,-99L,a.first_category_id,a.first_category_name,a.merchant_product_id,a.merchant_product_name,a.merchant_product_type,
          a.purchase_price_with_tax_total.add(b.purchase_price_with_tax_total),a.stock_num.add(b.stock_num),
          a.turnover_age_with_tax + b.turnover_age_with_tax,a.stock_age + b.stock_age))
      }).map(_._2)

    // The detail ranking uses the input RDD without the zero copies, so its ids are the query's
    // own. Array.union appends, so rows from all eight levels are kept even when two levels
    // produce identical rows.
    convertMpStockToMpStockRanking(exquisiteRankingRdd, timeType, rankingType, dt,stockRankingDataCount)
      .union(convertMpStockToMpStockRanking(platformWarningRankingRdd, timeType, rankingType, dt,stockRankingDataCount))
      .union(convertMpStockToMpStockRanking(merchantWarningRankingRdd, timeType, rankingType, dt,stockRankingDataCount))
      .union(convertMpStockToMpStockRanking(warehouseWarningRankingRdd, timeType, rankingType, dt,stockRankingDataCount))
      .union(convertMpStockToMpStockRanking(categoryWarningRankingRdd, timeType, rankingType, dt,stockRankingDataCount))
      .union(convertMpStockToMpStockRanking(merchantWarehouseWarningRankingRdd, timeType, rankingType, dt,stockRankingDataCount))
      .union(convertMpStockToMpStockRanking(warehouseCategoryWarningRankingRdd, timeType, rankingType, dt,stockRankingDataCount))
      .union(convertMpStockToMpStockRanking(merchantCategoryWarningRankingRdd, timeType, rankingType, dt,stockRankingDataCount))
  }

  //0 --> warning
  //1 --> oneDayAgoSoaring
  //2 --> threeDayAgoSoaring
  //3 --> sevenDayAgoSoaring
  //4 --> thirtyDayAgoSoaring
  def convertMpStockToMpStockRanking(rdd: RDD[MpStock], timeType: String, rankingType: String, dt: String,stockRankingDataCount : Int): Array[MpStockRanking] ={
    // data_type 1 ranks by stock quantity, highest first. take(N) cuts across the whole RDD, so
    // the N rows may come from any company or group at this level rather than N per company.
    val stockNumArray = rdd.map(line => {
      MpStockRanking(line.company_id, line.merchant_id, line.warehouse_id, line.first_category_id, line.first_category_name, line.merchant_product_id,
        line.merchant_product_name, line.merchant_product_type, timeType, "1", rankingType, line.stock_num, dt
      )
    }).sortBy(line => line.data,false).take(stockRankingDataCount)

    // data_type 2 ranks by total purchase amount with tax.
    val purchasePriceWithTaxTotalArray = rdd.map(line => {
      MpStockRanking(line.company_id, line.merchant_id, line.warehouse_id, line.first_category_id, line.first_category_name, line.merchant_product_id,
        line.merchant_product_name, line.merchant_product_type, timeType, "2", rankingType, line.purchase_price_with_tax_total, dt
      )
    }).sortBy(line => line.data,false).take(stockRankingDataCount)

    // data_type 3 ranks by stock age, wrapped in BigDecimal so that all four metrics fit the same
    // data field.
    val stockAgeArray =  rdd.map(line => {
      MpStockRanking(line.company_id, line.merchant_id, line.warehouse_id, line.first_category_id, line.first_category_name, line.merchant_product_id,
        line.merchant_product_name, line.merchant_product_type, timeType, "3", rankingType, new BigDecimal(line.stock_age), dt
      )
    }).sortBy(line => line.data,false).take(stockRankingDataCount)

    // data_type 4 ranks by turnover age. For soaring input every metric is a difference, so the
    // largest increases come first and decreases sort last.
    val turnoverAgeWithTaxArray = rdd.map(line => {
      MpStockRanking(line.company_id, line.merchant_id, line.warehouse_id, line.first_category_id, line.first_category_name, line.merchant_product_id,
        line.merchant_product_name, line.merchant_product_type, timeType, "4", rankingType, new BigDecimal(line.turnover_age_with_tax), dt
      )
    }).sortBy(line => line.data,false).take(stockRankingDataCount)

    // Returns up to 4 × N rows ordered by metric 1 to 4; a metric contributes fewer than N rows
    // when the RDD has fewer than N rows.
    stockNumArray.union(purchasePriceWithTaxTotalArray).union(stockAgeArray).union(turnoverAgeWithTaxArray)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Builds a reduceByKey key from two ids; for example, 7 and 42 give 7_42.
   */
  def genKey(data1: Long, data2: Long): String = {
    data1.toString + "_" + data2.toString
  }

  /**
   * Three-id key, used by the merchant, warehouse and category levels.
   */
  def genKey(data1: Long, data2: Long, data3: Long): String = {
    data1.toString + "_" + data2.toString + "_" + data3.toString
  }

  /**
   * Four-id key for the three two-dimension levels.
   */
  def genKey(data1: Long, data2: Long, data3: Long, data4: Long): String = {
    data1.toString + "_" + data2.toString + "_" + data3.toString + "_" + data4.toString
  }

  /**
   * Entry point: EnvUtil.convert turns the command-line arguments into the request that
   * calcAndSave consumes.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
