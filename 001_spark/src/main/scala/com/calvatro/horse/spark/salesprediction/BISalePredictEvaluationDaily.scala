/*
 * Scores daily sales-volume predictions against actual sales and writes the results to two ADS
 * tables. calcAndSave walks the requested date range one day at a time. For yesterday it only
 * copies the raw predictions through calcTotalData. For any other day, calcEvaluationData joins
 * the predictions made on that day with the next day's summed sales, labels each product and
 * attaches per-product regression metrics. Each evaluation pass then calls totalEvaluation on the
 * same cached DataFrame to get overall and per-company metrics. Every iteration also re-scores the
 * previous day, so a partition first written raw is overwritten with scored rows when the
 * following day is processed.
 */
package com.calvatro.horse.spark.salesprediction

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ml.evaluation.{RegressionModelEvaluation, RegressionModelEvaluationInput}
import org.apache.spark.sql.types.{DoubleType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}
import org.joda.time.{DateTime, Period}

/**
  * bi商品销量按天预估和评估
  */
object BISalePredictEvaluationDaily extends DataSetCalcTrait[Object] {

  /**
   * The #env# and #dt# placeholders are filled by replaceAll. The evaluation columns are null
   * literals so raw rows fit the evaluation table before actual sales exist. Unlike
   * needEvaluationSql, this query keeps every predict_dt found in the dt partition.
   */
  val predictSql =
    """
      |select a.company_id,a.mp_id,b.merchant_id,b.merchant_name,b.store_id,b.store_name,b.channel_code,null as channel_name,
      |b.category_id,b.category_name,b.brand_id,b.brand_name,b.code,b.bar_code,a.sale_num as predict_sales_num, a.arithmetic,
      |from_unixtime(unix_timestamp(),'yyyy-MM-dd HH:mm:ss') as predict_finish_time,a.predict_dt,'#dt#' as data_dt,
      |null as actual_sales_num, null as label, null as mse, null as rmse, null as mae, null as r_squared, null as explained_variance
      |from ads.ads_sale_num_predict_result a
      |left join dim.dim_mp b on b.env='#env#' and a.company_id=b.company_id and a.mp_id=b.id
      |where a.env='#env#' and a.dt='#dt#'
    """.stripMargin

  /**
   * Same projection without the evaluation columns, limited to the one predict_dt being scored.
   * calcEvaluationData fills #predictDt# with dt plus one day.
   */
  val needEvaluationSql =
    """
      |select a.company_id,a.mp_id,b.merchant_id,b.merchant_name,b.store_id,b.store_name,b.channel_code,null as channel_name,
      |b.category_id,b.category_name,b.brand_id,b.brand_name,b.code,b.bar_code,a.sale_num as predict_sales_num, a.arithmetic,
      |from_unixtime(unix_timestamp(),'yyyy-MM-dd HH:mm:ss') as predict_finish_time,a.predict_dt,'#dt#' as data_dt
      |from ads.ads_sale_num_predict_result a
      |left join dim.dim_mp b on b.env='#env#' and a.company_id=b.company_id and a.mp_id=b.id
      |where a.env='#env#' and a.dt='#dt#' and a.predict_dt='#predictDt#'
    """.stripMargin

  /**
   * Companies that have predictions for the (dt, predictDt) pair; totalEvaluation computes one
   * metric row for each company returned.
   */
  val needEvaluationCompanySql =
    """
      |select distinct company_id
      |from ads.ads_sale_num_predict_result
      |where env='#env#' and dt='#dt#' and predict_dt='#predictDt#'
    """.stripMargin

  /**
   * Actual sales of the predicted day, summed per company and product id, so each product matches
   * at most one sales row in the join.
   */
  val orderSql =
    """
      |select company_id,id,dt,sum(sale_mp_num) as sale_mp_num
      |from ads.ads_merchant_product_daily
      |where env='#env#' and dt='#predictDt#'
      |group by company_id,id,dt
    """.stripMargin

  /**
   * Written per env and dt partition; it receives both raw predictions and scored rows.
   */
  val tableName: String = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_SALE_NUM_PREDICT_RESULT_EVALUATION_DAILY
  /**
   * Receives the overall row (company_id -1) and one row per company, under the predicted day's
   * partition.
   */
  val totalEvaluationTableName: String = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_TOTAL_PREDICT_RESULT_EVALUATION_DAILY

  /**
    * 计算并保存结果
    *
    * @param dataSetRequest
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))
      .foreach(day => {
        // Recomputed from the wall clock on every iteration, so a run that crosses midnight can
        // take different branches within one range.
        val yesterdayString = DateUtil.getDateDayString(new DateTime().withTimeAtStartOfDay().minusDays(1))
        val dayString = DateUtil.getDateDayString(day)
        // For yesterday the following day's sales are today's and not yet final, so only raw
        // predictions are stored; the pass on day-1 below still runs either way.
        if (yesterdayString == dayString) {
          calcTotalData(spark, day, dataSetRequest)
        } else {
          //计算day的评价数据
          calcEvaluationData(spark, day, dataSetRequest)
        }
        //评估day-1的数据
        calcEvaluationData(spark, day.minusDays(1), dataSetRequest)
      })

  }

  def calcTotalData(spark: SparkSession, day: DateTime, dataSetRequest: DataSetRequest): Unit = {
    val dt = DateUtil.getDateDayString(day)

    // Atomically replaces partition dt of the evaluation table with the raw predictions.
    SQLUtil.doInsertNewDirectorySQLAtomic(tableName, predictSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt), dataSetRequest.env, dt, spark)
  }

  def calcEvaluationData(spark: SparkSession, day: DateTime, dataSetRequest: DataSetRequest): Unit = {
    val dt = DateUtil.getDateDayString(day)
    // Predictions stored under dt target the next day, so that day's sales serve as the actuals.
    val predictDt = DateUtil.getDateDayString(day.plusDays(1))
    // The millisecond suffix keeps view names distinct across the repeated passes in one session.
    val evaluationTempView = TableNameContants.ADS_SALE_NUM_PREDICT_RESULT_EVALUATION_DAILY + "_valuation_temp_view_" + System.currentTimeMillis()
    val orderTempView = TableNameContants.ADS_SALE_NUM_PREDICT_RESULT_EVALUATION_DAILY + "_order_temp_view_" + System.currentTimeMillis()

    // 获取当天需要评价的数据 和 dt+1的动销数据
    spark.sql(needEvaluationSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#predictDt#", predictDt)).createTempView(evaluationTempView)
    spark.sql(orderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#predictDt#", predictDt)).createTempView(orderTempView)

    // 评估分段1
    val evaluationSectionLowKey = dataSetRequest.getKey("evaluation_section_low", dataSetRequest.env, -1L, -1L)
    // 评估分段2
    val evaluationSectionHighKey = dataSetRequest.getKey("evaluation_section_high", dataSetRequest.env, -1L, -1L)
    // 评估倍数1
    val evaluationMultipleLowKey = dataSetRequest.getKey("evaluation_multiple_low", dataSetRequest.env, -1L, -1L)
    // 评估倍数2
    val evaluationMultipleHighKey = dataSetRequest.getKey("evaluation_multiple_high", dataSetRequest.env, -1L, -1L)

    val evaluationSectionLow = dataSetRequest.properties.getProperty(evaluationSectionLowKey, "2").toInt
    val evaluationSectionHigh = dataSetRequest.properties.getProperty(evaluationSectionHighKey, "5").toInt
    val evaluationMultipleLow = dataSetRequest.properties.getProperty(evaluationMultipleLowKey, "0.5").toDouble
    val evaluationMultipleHigh = dataSetRequest.properties.getProperty(evaluationMultipleHighKey, "1").toDouble

    // Label 0/1/2 grades accuracy. With no sales, it depends only on how high the prediction is.
    // Otherwise, an absolute error within the low section gives 0; else the relative error is
    // compared against multiple/log10(actual). Example with the defaults, actual 100 and predict
    // 140: the error 40 is above 2, the relative error is 0.4, log10 is 2, so the thresholds are
    // 0.25 and 0.5, and the label is 1.
    val evaluationResultSql =
      s"""
         |select a.company_id,a.mp_id,a.merchant_id,a.merchant_name,a.store_id,a.store_name,a.channel_code,a.channel_name,
         |a.category_id,a.category_name,a.brand_id,a.brand_name,a.code,a.bar_code,a.predict_sales_num, a.arithmetic,
         |a.predict_finish_time,a.predict_dt,a.data_dt,NVL(b.sale_mp_num,0) as actual_sales_num,
         |if(NVL(b.sale_mp_num,0)<=0,
         |	if(a.predict_sales_num<=$evaluationSectionLow,
         |		0,
         |		if(a.predict_sales_num<=$evaluationSectionHigh,1,2)),
         |  if(abs(NVL(b.sale_mp_num,0)-a.predict_sales_num)<=$evaluationSectionLow or abs(NVL(b.sale_mp_num,0)-a.predict_sales_num)/b.sale_mp_num<$evaluationMultipleLow/log10(NVL(b.sale_mp_num,0)),
         |    0,
         |    if(abs(NVL(b.sale_mp_num,0)-a.predict_sales_num)/b.sale_mp_num<$evaluationMultipleHigh/log10(NVL(b.sale_mp_num,0)),1,2))
         |) as label
         |from $evaluationTempView a
         |left join $orderTempView b on a.company_id=b.company_id and a.mp_id=b.id and a.predict_dt=b.dt
          """.stripMargin

    // Cached because it is read by the per-product metrics, the final join, and totalEvaluation's
    // overall and per-company passes.
    val evaluationDF = spark.sql(evaluationResultSql).cache()

    // 各商品计算评估值
    val evaluationRdd = RegressionModelEvaluation.getMpEvaluationRow(evaluationDF.rdd.map(line => {
      // getAs[Long] requires bigint columns; actual_sales_num is never null because NVL turns
      // missing sales into 0.
      RegressionModelEvaluationInput(line.getAs[Long]("company_id"), line.getAs[Long]("mp_id"),
        line.getAs[Long]("predict_sales_num"), line.getAs[Long]("actual_sales_num"), line.getAs[String]("predict_dt"))
    }))

    // Must match the field order of the rows that getMpEvaluationRow produces.
    val evaluationSchema = StructType(Seq(StructField("company_id", LongType, true)
      , StructField("mp_id", LongType, true)
      , StructField("mse", DoubleType, true)
      , StructField("rmse", DoubleType, true)
      , StructField("mae", DoubleType, true)
      , StructField("r_squared", DoubleType, true)
      , StructField("explained_variance", DoubleType, true)
      , StructField("predict_dt", StringType, true)
    ))

    val evaluationDFTempView = "evaluationDFTempView" + System.currentTimeMillis()
    val resultTempView = "resultTempView" + System.currentTimeMillis()

    spark.createDataFrame(evaluationRdd, evaluationSchema).createOrReplaceTempView(evaluationDFTempView)
    evaluationDF.createOrReplaceTempView(resultTempView)

    val resultSql =
      s"""
        |select
        |a.company_id,a.mp_id,a.merchant_id,a.merchant_name,a.store_id,a.store_name,a.channel_code,a.channel_name,
        |a.category_id,a.category_name,a.brand_id,a.brand_name,a.code,a.bar_code,a.predict_sales_num, a.arithmetic,
        |a.predict_finish_time,a.predict_dt,a.data_dt,a.actual_sales_num,a.label,b.mse,b.rmse,b.mae,b.r_squared,b.explained_variance
        |from $resultTempView a left join $evaluationDFTempView b
        |on a.company_id = b.company_id and a.mp_id = b.mp_id and a.predict_dt = b.predict_dt
        |""".stripMargin
    // The left join keeps products that have no metric row, with their metrics null.
    val resultDF = spark.sql(resultSql)

    // Replaces the dt partition, including any raw rows calcTotalData wrote there earlier.
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)

    // Drops the two input views; evaluationDF stays cached and usable.
    SQLUtil.dropTempTable(spark, evaluationTempView, orderTempView)

    // 总数据计算评估值
    totalEvaluation(spark, dataSetRequest.env, dt, predictDt, evaluationDF)

    // Released only after totalEvaluation has finished with it.
    evaluationDF.unpersist()

  }

  /**
    * 总数据计算评估值
    *
    * @param spark
    * @param env
    * @param yesterdayDt
    * @param dt
    * @param evaluationDF
    */
  def totalEvaluation(spark: SparkSession, env: String, yesterdayDt: String, dt: String, evaluationDF: DataFrame): Unit = {

    // 总数据计算评估值
    val totalEvaluation = RegressionModelEvaluation.getEvaluation(evaluationDF.rdd.map(line => {
      // The caller passes dt as yesterdayDt and the predicted day as dt, so the total table is
      // partitioned by the predicted day. Company and mp ids of -1 make this a single evaluation
      // over every row.
      RegressionModelEvaluationInput(-1L, -1L,
        line.getAs[Long]("predict_sales_num"), line.getAs[Long]("actual_sales_num"), "")
    }))
    // A var that grows by appending per-company results; the overall result always stays first.
    var totalEvaluationArray = Array(totalEvaluation)

    // 查找需要评估的company列表
    val companyIds = spark.sql(needEvaluationCompanySql.replaceAll("#env#", env).replaceAll("#dt#", yesterdayDt).replaceAll("#predictDt#", dt)).collect()
    // Each company filters the cached DataFrame and runs its own Spark job, so cost grows with the
    // number of companies.
    companyIds.foreach(row => {
      val companyEvaluation = RegressionModelEvaluation.getEvaluation(evaluationDF.where(s"company_id=${row.get(0)}").rdd.map(line => {
        RegressionModelEvaluationInput(line.getAs[Long]("company_id"), -1L,
          line.getAs[Long]("predict_sales_num"), line.getAs[Long]("actual_sales_num"), "")
      }))
      // Results whose companyId is 0 are left out of the output.
      if (companyEvaluation.companyId != 0L) {
        totalEvaluationArray = totalEvaluationArray ++ Array(companyEvaluation)
      }
    })

    // The driver-side array becomes rows in the same field order as totalEvaluationSchema.
    val totalEvaluationRdd = spark.sparkContext.parallelize(totalEvaluationArray.toSeq)
      .map(line => {
        Row(line.companyId, line.mse, line.rmse, line.mae, line.rSquared, line.explainedVariance)
      })

    val totalEvaluationSchema = StructType(Seq(StructField("company_id", LongType, true)
      , StructField("mse", DoubleType, true)
      , StructField("rmse", DoubleType, true)
      , StructField("mae", DoubleType, true)
      , StructField("r_squared", DoubleType, true)
      , StructField("explained_variance", DoubleType, true)
    ))

    // Atomically replaces partition dt of the total table.
    SQLUtil.doInsertNewDirectoryDFAtomic(totalEvaluationTableName, spark.createDataFrame(totalEvaluationRdd, totalEvaluationSchema), env, dt, spark)
  }

  /**
    * 加载ds
    *
    * @param dataSetRequest
    * @return
    */
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    // EnvUtil builds the request from the arguments; the whole date range is then processed in one
    // session.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
