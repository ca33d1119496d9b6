/*
 * Builds a daily per-store, per-category summary of merchant products: listed SKU/SPU counts,
 * items first shelved that day and items with no sales over the preceding 90 days. For each day in
 * the request range, purchaseSellSql yields one row per store product. Each row's channel code and
 * name are resolved against a channel map read once per run. The rows are registered as a
 * temporary view, which resultSql aggregates and joins with the category table. The result is
 * written to tableName for that day's partition.
 */
package com.calvatro.horse.spark.dr.mp

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.sql.types._
import org.joda.time.{DateTime, Period}

//商家采销存管理概览
object PurchaseSellStockManagementSale extends DataSetCalcTrait[Object] {

  /**
   * Destination table, written once per day through SQLUtil.doInsertNewDirectorySQLAtomic.
   */
  val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_PURCHASE_SELL_STOCK_MANAGEMENT_SALE

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Read once and captured by the row-mapping closure, so every day's rows are resolved against
    // the same channel map.
    val sysChannelMap=SysChannelUtil.readChannel(dataSetRequest.env)

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // Start of the 90-day sales window; purchaseSellSql sums sales from startDt through dt, and
      // resultSql counts unsold items only if first shelved before startDt.
      val startDt = DateUtil.getDaysBefore(DateUtil.getDateTime(dt),90) //3个月动销

      // The millisecond suffix gives each day's temporary view its own name within the session.
      val purchaseSellTempView = "purchase_sell_temp_view" + System.currentTimeMillis()
      // Fills the #env#, #dt# and #startDt# placeholders; the placeholder text has no regex
      // metacharacters, so replaceAll matches it literally.
      var tem_purchaseSellSql = purchaseSellSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#startDt#",startDt)
      println("purchaseSellSql_sql:" + tem_purchaseSellSql)

      val purchaseSellRdd = spark.sql(tem_purchaseSellSql).rdd.map(line => {
        val companyId = line.getAs[Long]("company_id")
        val productId = line.getAs[Long]("product_id")
        val merchantId = line.getAs[Long]("merchant_id")
        val storeId = line.getAs[Long]("store_id")
        var channelCode = line.getAs[String]("channel_code")
        val canSale = line.getAs[Integer]("can_sale")
        val categoryId = line.getAs[Long]("category_id")
        val typeOfProduct = line.getAs[Integer]("type_of_product")
        val isFirstShelf = line.getAs[Integer]("is_first_shelf").toString
        val isUnsalable = line.getAs[Integer]("is_unsalable").toString
        val merchantName = line.getAs[String]("merchant_name")
        val storeName = line.getAs[String]("store_name")
        val firstShelfTime = line.getAs[String]("first_shelf_time")

        // The code is normalised first, so the channel name is looked up with the adjusted code
        // rather than the raw one.
        channelCode=SysChannelUtil.getChannelCode(sysChannelMap,companyId,channelCode)
        val channelName=SysChannelUtil.getChannelName(sysChannelMap,companyId,channelCode)

        // Field order here must match the schema below position by position, because
        // createDataFrame pairs them by index.
        Row(companyId, productId, merchantId, storeId, channelCode, canSale, categoryId, typeOfProduct, isFirstShelf,isUnsalable,merchantName,storeName,channelName,firstShelfTime)
      })

      val schema = StructType(Array(
        StructField("company_id", LongType, true),
        StructField("product_id", LongType, true),
        StructField("merchant_id", LongType, true),
        StructField("store_id", LongType, true),
        StructField("channel_code", StringType, true),
        StructField("can_sale", IntegerType, true),
        StructField("category_id", LongType, true),
        StructField("type_of_product", IntegerType, true),
        StructField("is_first_shelf", StringType, true),
        StructField("is_unsalable", StringType, true),
        StructField("merchant_name", StringType, true),
        StructField("store_name", StringType, true),
        StructField("channel_name", StringType, true),
        StructField("first_shelf_time", StringType, true)

      ))

      spark.createDataFrame(purchaseSellRdd, schema).createOrReplaceTempView(purchaseSellTempView)

      // Codes 0, 2 and 4 of type_of_product count toward SKU totals, and codes 0, 3 and 4 toward
      // SPU totals. sum(if(...,1,null)) yields null rather than 0 when no row in the group
      // matches. The string flags are summed and cast to bigint. Elements 1, 2 and 3 of the
      // '>'-split category paths fill the first, second and third category columns. Only rows with
      // can_sale = 1 are counted.
      val resultSql =
        """
            |select p.company_id,p.merchant_id,p.merchant_name,p.store_id,p.store_name,p.channel_code,p.channel_name,p.category_id,
            |sum(if(type_of_product=0 or type_of_product=2 or type_of_product=4,1,null)) as put_on_sale_sku_num,
            |sum(if(type_of_product=0 or type_of_product=3 or type_of_product=4,1,null)) as put_on_sale_spu_num,
            |cast(sum(if(type_of_product=0 or type_of_product=2 or type_of_product=4,is_first_shelf,null)) as bigint) as first_shelf_sku_num,
            |cast(sum(if(type_of_product=0 or type_of_product=3 or type_of_product=4,is_first_shelf,null)) as bigint) as first_shelf_spu_num,
            |cast(sum(if((type_of_product=0 or type_of_product=2 or type_of_product=4) and to_date(p.first_shelf_time) < '#startDt#',is_unsalable,null)) as bigint) as no_sale_sku_num,
            |cast(sum(if((type_of_product=0 or type_of_product=3 or type_of_product=4) and to_date(p.first_shelf_time) < '#startDt#',is_unsalable,null)) as bigint) as no_sale_spu_num,
            |'#dt#' as data_dt,
            |first(name) as category_name,
            |split(first(c.full_id_path),'>')[2] as second_category_id,
            |split(first(c.full_name_path),'>')[2] as second_category_name,
            |split(first(c.full_id_path),'>')[3] as third_category_id,
            |split(first(c.full_name_path),'>')[3] as third_category_name,
            |split(first(c.full_id_path),'>')[1] as first_category_id,
            |split(first(c.full_name_path),'>')[1] as first_category_name
            |from #purchaseSellTempView# p
            |left join ods.ods_product_category c on c.env='#env#' and p.category_id = c.id
            |where p.can_sale = 1
            |group by p.company_id,p.merchant_id,p.merchant_name,p.store_id,p.store_name,p.channel_code,p.channel_name,p.category_id
          """.stripMargin

      // Same placeholder substitution, plus the name of this day's temporary view.
      var resultSql_tmp = resultSql.replaceAll("#dt#", dt).replaceAll("#env#", dataSetRequest.env).replaceAll("#startDt#", startDt).
        replaceAll("#purchaseSellTempView#", purchaseSellTempView)

      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql_tmp, dataSetRequest.env, dt, spark)

    })

  }

  /**
   * Yields one row per product in dim.dim_mp for each valid store; rows with a null store_id or a
   * store_id of -1 are dropped. A can_sale value from the purchase-control table overrides the
   * product's own value. The sales subquery joins on b.merchant_product_id, so a product with no
   * purchase-control row never matches any sales. It then gets a null sale_mp_num and is flagged
   * is_unsalable = 1. is_first_shelf is 1 only when the product's first shelf date equals dt.
   */
  val purchaseSellSql =
    """
      |select a.company_id,a.product_id,a.merchant_id,a.store_id,a.channel_code,nvl(b.can_sale,a.can_sale) as can_sale,a.category_id,a.type_of_product,
      |if(to_date(a.first_shelf_time) == '#dt#',1,0) as is_first_shelf,
      |if(c.sale_mp_num>0,0,1) as is_unsalable,
      |a.merchant_name,store.org_name as store_name
      |,a.first_shelf_time
      |from dim.dim_mp a
      |left join ods.ods_product_mp_purchase_control b
      |on  b.env='#env#' and a.company_id = b.company_id and a.merchant_id = b.merchant_id and a.channel_code = b.channel_code and b.merchant_product_id=a.id
      |left join
      |(select company_id, merchant_id, channel_code, store_id, product_id, id, sum(sale_mp_num) as sale_mp_num from ads.ads_merchant_product_daily
      |where env='#env#' and dt>='#startDt#' and dt<='#dt#'
      |group by company_id, merchant_id, channel_code, store_id, product_id, id
      |) c
      |on a.company_id = c.company_id and a.merchant_id = c.merchant_id and a.channel_code = c.channel_code and b.merchant_product_id=c.id and a.store_id=c.store_id
      |left join dim.dim_merchant store on store.env='#env#' and a.company_id=store.company_id and a.store_id=store.org_id and a.merchant_id = store.merchant_id
      |where a.env='#env#' and a.store_id is not null and a.store_id != -1
    """.stripMargin

  case class CanSale(company_id: Long, merchant_id: Long, store_id: Long, product_id: Long, channel_code: String, can_sale_flag: Integer)

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Turns the command-line arguments into a DataSetRequest and runs the whole date range.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
