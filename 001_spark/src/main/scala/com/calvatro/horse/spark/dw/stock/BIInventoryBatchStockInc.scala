/*
 * Builds a daily per-batch stock snapshot. For each day in the requested range, it takes the
 * previous day's non-zero batch balances from the output table, adds that day's summed batch stock
 * changes, and writes the totals with a batch age back to the same table. Both queries are turned
 * into keyed InventoryBatchStock records by convertInventoryBatchStock, then merged by batch and
 * company key, summed, and shaped into Rows matching a fixed schema. Each day reads the partition
 * written for the day before, so days must run in ascending order, and a missing earlier partition
 * carries no balances forward.
 */
package com.calvatro.horse.spark.dw.stock

import java.math.BigDecimal
import java.util.Date

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.InventoryBatchStock
import org.apache.spark.sql._
import org.apache.spark.sql.types._
import org.joda.time.{DateTime, Period}

object BIInventoryBatchStockInc extends DataSetCalcTrait[Object] {

  /**
   * Target table. It is also the source read by yesterdayBatchSql, so each day builds on the job's
   * own previous output.
   */
  val tableName = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_STOCK_INVENTORY_STOCK_INC}"

  /**
   * Zero-stock batches are filtered out so exhausted batches stop being carried into later days.
   */
  val yesterdayBatchSql =
    """
      |select
      |batch_id,company_id,batch_code,merchant_id,warehouse_id,merchant_product_id,target_inventory_id,batch_create_time,
      |stock_num,stock_amount_with_tax, stock_amount_without_tax
      |from dwd.dwd_stock_inventory_stock_inc
      |where env = '#env#' and dt = '#yesterdayDt#' and stock_num != 0
    """.stripMargin

  /**
   * Collapses a day's change records to one row per batch and company. collect_set(...)[0] picks
   * one of the distinct values for each descriptive column, and columns are aliased to the names
   * convertInventoryBatchStock reads. Records with a null batch_id or -99 are excluded.
   */
  val todayBatchSql =
    """
      |select
      |t.batch_id, t.company_id,
      |collect_set(t.batch_code)[0] batch_code,collect_set(t.target_merchant_id)[0] merchant_id,collect_set(t.warehouse_id)[0] warehouse_id,collect_set(t.target_merchant_product_id)[0] merchant_product_id,collect_set(t.inventory_id)[0] target_inventory_id,collect_set(t.batch_create_time)[0] batch_create_time,
      |sum(t.change_stock_num) as stock_num, sum(t.change_stock_amount_with_tax) as stock_amount_with_tax, sum(t.change_stock_amount_without_tax) as stock_amount_without_tax
      |from dwd.dwd_stock_batch_record_inc t
      |where t.env='#env#' and t.dt='#dt#' and t.batch_id is not null and t.batch_id != -99
      |group by t.batch_id, t.company_id
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // 日期循环处理
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      val dt: String = DateUtil.getDateDayString(day)

      // Previous day's dt, used to read the prior snapshot partition.
      val yesterdayDt = DateUtil.getDaysBefore(new Date(day.getMillis), 1)
      val yesterdayBatchRdd = spark.sql(yesterdayBatchSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#yesterdayDt#", yesterdayDt)).rdd
        .map(convertInventoryBatchStock)

      val todayBatchRdd = spark.sql(todayBatchSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
        .map(convertInventoryBatchStock)

      // Example: yesterday stock_num 10 plus today's net change -3 gives 7. A batch with no change
      // today keeps its yesterday value, and a new batch has only today's sums. Descriptive fields
      // come from whichever record is first in the group.
      val batchCalcRdd = yesterdayBatchRdd.union(todayBatchRdd).groupByKey().map(line => {
        val list = line._2.toList
        val head = list.head
        val batchCreateTime = head.batch_create_date
        // Age runs from batch creation to the processed day and is stored as stock_age.
        val dateDiff = DateUtil.getDateDiff(DateUtil.getDateTime(batchCreateTime), DateUtil.getDateTime(dt))
        var stockNum: BigDecimal = BigDecimal.ZERO
        var stockAmountWithTax: BigDecimal = BigDecimal.ZERO
        var stockAmountWithoutTax: BigDecimal = BigDecimal.ZERO
        list.foreach(elem => {
          // Null amounts are skipped rather than added.
          if (elem.stock_num != null) stockNum = stockNum.add(elem.stock_num)
          if (elem.stock_amount_with_tax != null) stockAmountWithTax = stockAmountWithTax.add(elem.stock_amount_with_tax)
          if (elem.stock_amount_without_tax != null) stockAmountWithoutTax = stockAmountWithoutTax.add(elem.stock_amount_without_tax)
        })
        Row(
          head.batch_id,
          head.company_id,
          head.batch_code,
          head.merchant_id,
          head.warehouse_id,
          head.merchant_product_id,
          head.target_inventory_id,
          batchCreateTime,
          stockNum,
          stockAmountWithTax,
          stockAmountWithoutTax,
          dateDiff
        )
      })

      // Field order must match the Row built above. Quantities are typed with scale 4 and money
      // amounts with scale 2.
      val inventoryBatchStockSchema = StructType(
        Array(
          StructField("batch_id", LongType, true),
          StructField("company_id", LongType, true),
          StructField("batch_code", StringType, true),
          StructField("merchant_id", LongType, true),
          StructField("warehouse_id", LongType, true),
          StructField("merchant_product_id", LongType, true),
          StructField("target_inventory_id", LongType, true),
          StructField("batch_create_time", StringType, true),
          StructField("stock_num", DecimalType(12, 4), true),
          StructField("stock_amount_with_tax", DecimalType(18, 2), true),
          StructField("stock_amount_without_tax", DecimalType(18, 2), true),
          StructField("stock_age", IntegerType, true)
        )
      )

      val resultDF = spark.sqlContext.createDataFrame(batchCalcRdd, inventoryBatchStockSchema)
      // Writes the day's result for this env and dt before the next iteration reads it as
      // yesterday.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF, dataSetRequest.env, dt, spark)

    }
  }

  /**
   * Shared by both queries, so each must expose these column names. The key string
   * "batchId_companyId" (for example "12_3") is what groupByKey merges on. Age fields are set to
   * zero here and computed later.
   */
  def convertInventoryBatchStock(r: Row): (String, InventoryBatchStock) = {
    val batchId = r.getAs[Long]("batch_id")
    val companyId = r.getAs[Long]("company_id")
    val batchCode = r.getAs[String]("batch_code")
    val merchantId = r.getAs[Long]("merchant_id")
    val warehouseId = r.getAs[Long]("warehouse_id")
    val merchantProductId = r.getAs[Long]("merchant_product_id")
    val targetInventoryId = r.getAs[Long]("target_inventory_id")
    val batchCreateTime = r.getAs[String]("batch_create_time")
    val stockNum = r.getAs[BigDecimal]("stock_num")
    val stockAmountWithTax = r.getAs[BigDecimal]("stock_amount_with_tax")
    val stockAmountWithoutTax = r.getAs[BigDecimal]("stock_amount_without_tax")
    val stockAge = new BigDecimal(0)
    val key = s"${batchId}_${companyId}"
    val batchStock = InventoryBatchStock(
      batchId
      , companyId
      , batchCode
      , merchantId
      , warehouseId
      , merchantProductId
      , targetInventoryId
      , batchCreateTime
      , stockNum
      , stockAmountWithTax
      , stockAmountWithoutTax
      , 0
      , stockAge)
    (key, batchStock)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * Parses command-line arguments into the request and runs the daily calculation.
   */
  def main(args: Array[String]): Unit = {
    var dataSetRequest = EnvUtil.convert(args);
    calcAndSave(dataSetRequest)
  }
}
