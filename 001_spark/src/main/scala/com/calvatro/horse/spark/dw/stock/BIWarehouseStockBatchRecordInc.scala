/*
 * Produces a daily batch-level stock journal. It reads each day's warehouse stock journal rows,
 * splits them into the batch quantities recorded for them, and adds product attributes and signed
 * quantity and value changes. calcAndSave runs calcSql once per day with env and dt filled in and
 * writes the result into tableName.
 */
package com.calvatro.horse.spark.dw.stock

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
  * 批次流水表
  */
object BIWarehouseStockBatchRecordInc extends DataSetCalcTrait[Object]{
  /**
   * Destination table for each day's batch journal rows.
   */
  val tableName = s"${DataBaseNameConstants.DWD}.${TableNameContants.DWD_STOCK_BATCH_RECORD_INC}"

  /**
   * The left join can yield several rows per journal entry, one per matching batch record, each
   * carrying that batch's target_stock_num. Entries without batches keep their own stock_num and
   * batch_id -99. The inner join drops entries with no channel '-1' product. process_type 4 is
   * positive, 3 or 5 negative, and any other type gives null changes. A type-3 entry of 6 units at
   * tax price 2 gives -6 and -12.
   */
  val calcSql =
    """
      |select
      |t.warehouse_id,t.warehouse_name,t.warehouse_code,t.product_id,t.process_type,t.bill_type,t.bill_code,
      |if(t1.id is null,t.stock_num,t1.target_stock_num) stock_num,t.merchant_id,t.merchant_product_id,t.im_warehouse_real_stock_id,nvl(t1.batch_id, -99),t1.batch_code,t.company_id,t1.produce_time,t1.due_date,t1.manufacturer,t1.produce_batch,to_date(t1.batch_create_time),
      |mp.merchant_code as target_merchant_code, mp.merchant_name as target_merchant_name, mp.first_category_id, mp.first_category_name, mp.brand_id, mp.brand_name, mp.parent_id, mp.purchase_price_with_tax,mp.purchase_price_without_tax,
      |case
      |when t.process_type = 4 then if(t1.id is null, t.stock_num, t1.target_stock_num)
      |when t.process_type in(3,5) then -1*if(t1.id is null, t.stock_num, t1.target_stock_num)
      |end as change_stock_num,
      |case
      |when t.process_type = 4 then if(t1.id is null, t.stock_num, t1.target_stock_num)*mp.purchase_price_with_tax
      |when t.process_type in(3,5) then -1*if(t1.id is null, t.stock_num, t1.target_stock_num)*mp.purchase_price_with_tax
      |end as change_stock_amount_with_tax,
      |case
      |when t.process_type = 4 then if(t1.id is null, t.stock_num, t1.target_stock_num)*mp.purchase_price_without_tax
      |when t.process_type in(3,5) then -1*if(t1.id is null, t.stock_num, t1.target_stock_num)*mp.purchase_price_without_tax
      |end as change_stock_amount_without_tax
      |from ods.ods_product_im_warehouse_stock_journal_record_inc t
      |left join ads.im_warehouse_stock_batch_journal_record_inc t1 on t1.env='#env#' and t1.dt='#dt#' and t1.im_warehouse_stock_journal_record_id = t.id
      |join adw.bi_merchant_product mp on mp.env='#env#' and mp.channel_code = '-1' and t.merchant_product_id = mp.id and t.company_id = mp.company_id
      |where t.env = '#env#' and t.dt = '#dt#'
    """.stripMargin

  /**
    * 按天计算库存批次流水并写入结果表
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // One session is shared by every day.
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // Each day is computed independently of the others.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // Fills #env# and #dt# and writes the day's rows into tableName for that env and dt.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, calcSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt), dataSetRequest.env, dt, spark)
    })
  }

  /**
    * 读取数据表的数据为DS(后面如许需要用到ＤＳ的开发的话）
    */
  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Parses the arguments into a request and processes its date range.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)

  }
}
