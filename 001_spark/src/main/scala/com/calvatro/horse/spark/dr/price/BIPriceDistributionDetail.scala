/*
 * Counts distinct items at each sale price, computing the count twenty ways over dim.dim_mp and
 * stacking all results into one table. Each query picks a scope (company; merchant; merchant and
 * channel; merchant and store; merchant, store and channel) and a category form (the full path
 * with category_id -1, or level one, two or three). Every dimension a query does not group by is
 * filled with -1, '-1' or null, so all twenty share one column list. calc fills the env
 * placeholder in each query, unions the frames by column position, shrinks the result to at most
 * three partitions and hands it to SQLUtil along with tableName.
 */
package com.calvatro.horse.spark.dr.price

import com.calvatro.horse.spark.common.{DataBaseNameConstants, SQLUtil, TableNameContants}
import org.apache.spark.sql.SparkSession

/**
  * 售价分布明细   20个维度
  */
object BIPriceDistributionDetail {
  /**
   * Target table name, built from the DWS database constant, a dot and the price-distribution
   * table constant; calc passes it to SQLUtil as the write target.
   */
  val tableName = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_PRICE_DISTRIBUTION_DETAIL

  /**
   * Company-wide rows over the full category path: merchant, store, channel and category_id are
   * fixed at their -1 markers, and groups are split by all three category ids plus price. Example:
   * item 7 priced 9.9 under categories 10/20/30 at two stores of company 1 gives one row (1, ...,
   * 10, 20, 30, 9.9) with mp_sku_num 1, because count(distinct(id)) counts the id once across
   * stores. The filter store_id != -1 also drops rows whose store_id is null, since that
   * comparison yields null.
   */
  val sql1 =
    """
      |select
      |company_id,
      |-1L as merchant_id,
      |null as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1L as category_id,
      |null as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |third_category_id,
      |first(third_category_name) as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,first_category_id,second_category_id,third_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Company-wide rows at category level one: category_id and category_name repeat the first-level
   * id and name, and the second and third levels are blanked to -1 and null. Grouping only by
   * first_category_id puts same-priced items from every sub-category beneath it into one count.
   */
  val sql2 =
    """
      |select
      |company_id,
      |-1L as merchant_id,
      |null as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |first_category_id as category_id,
      |first(first_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |-1L as second_category_id,
      |null as second_category_name,
      |-1L as third_category_id,
      |null as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,first_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Company-wide rows at category level two: category_id mirrors second_category_id, the third
   * level is blanked, and groups are split by the first and second category ids plus price.
   */
  val sql3 =
    """
      |select
      |company_id,
      |-1L as merchant_id,
      |null as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |second_category_id as category_id,
      |first(second_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |-1L as third_category_id,
      |null as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,first_category_id,second_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Company-wide rows at category level three: category_id mirrors third_category_id. This query
   * groups by exactly the keys of sql1, so its counts match sql1 row for row. Only category_id and
   * category_name differ: here they hold third-level values, in sql1 they hold -1 and null.
   */
  val sql4 =
    """
      |select
      |company_id,
      |-1L as merchant_id,
      |null as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |third_category_id as category_id,
      |first(third_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |third_category_id,
      |first(third_category_name) as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,first_category_id,second_category_id,third_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant scope, full path: the same shape as sql1, with merchant_id added to the group keys
   * and merchant_name taken by first(). first() returns one value from the group, so if rows with
   * the same merchant_id carry different names, which name appears is not fixed.
   */
  val sql5 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1L as category_id,
      |null as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |third_category_id,
      |first(third_category_name) third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,first_category_id,second_category_id,third_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant scope at category level one; the counterpart of sql2 with merchant_id added to the
   * group keys.
   */
  val sql6 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |first_category_id as category_id,
      |first(first_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |-1L as second_category_id,
      |null as second_category_name,
      |-1L as third_category_id,
      |null as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,first_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant scope at category level two; the counterpart of sql3 with merchant_id added to the
   * group keys.
   */
  val sql7 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |second_category_id as category_id,
      |first(second_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |-1L as third_category_id,
      |null as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,first_category_id,second_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant scope at category level three; it has the same keys as sql5, so only category_id and
   * category_name separate its rows from that query's rows.
   */
  val sql8 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |third_category_id as category_id,
      |first(third_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |third_category_id,
      |first(third_category_name) as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,first_category_id,second_category_id,third_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant and channel scope, full path: channel_code joins the group keys and channel_name
   * comes from first(), while the store stays at -1 and null. Every channel query keeps
   * merchant_id in its keys, so no row adds up one channel across several merchants.
   */
  val sql9 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |channel_code,
      |first(channel_name) as channel_name,
      |-1L as category_id,
      |null as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |third_category_id,
      |first(third_category_name) as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,channel_code,first_category_id,second_category_id,third_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant and channel scope at category level one; only first_category_id, channel_code and
   * merchant_id split the groups below company.
   */
  val sql10 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |channel_code,
      |first(channel_name) as channel_name,
      |first_category_id as category_id,
      |first(first_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |-1L as second_category_id,
      |null as second_category_name,
      |-1L as third_category_id,
      |null as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,channel_code,first_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant and channel scope at category level two, with the third level blanked to -1 and null.
   */
  val sql11 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |channel_code,
      |first(channel_name) as channel_name,
      |second_category_id as category_id,
      |first(second_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |-1L as third_category_id,
      |null as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,channel_code,first_category_id,second_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant and channel scope at category level three; it has the same keys as sql9 but carries
   * the third-level id and name in category_id and category_name.
   */
  val sql12 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |-1L as store_id,
      |null as store_name,
      |channel_code,
      |first(channel_name) as channel_name,
      |third_category_id as category_id,
      |first(third_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |third_category_id,
      |first(third_category_name) as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,channel_code,first_category_id,second_category_id,third_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant and store scope, full path: store_id and first(store_name) carry real values and the
   * channel is fixed at '-1' and null. Because store_id is grouped, an item sold at two stores
   * counts once in each store's row. For example, item 7 at stores 3 and 4 yields two rows, each
   * with mp_sku_num 1, where sql1 gave a single row.
   */
  val sql13 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |store_id,
      |first(store_name) as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1L as category_id,
      |null as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |third_category_id,
      |first(third_category_name) as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,first_category_id,second_category_id,third_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant and store scope at category level one, with the second and third levels blanked.
   */
  val sql14 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |store_id,
      |first(store_name) as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |first_category_id as category_id,
      |first(first_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |-1L as second_category_id,
      |null as second_category_name,
      |-1L as third_category_id,
      |null as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,first_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant and store scope at category level two, with the third level blanked.
   */
  val sql15 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |store_id,
      |first(store_name) as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |second_category_id as category_id,
      |first(second_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |-1L as third_category_id,
      |null as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,first_category_id,second_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant and store scope at category level three; it has the same keys as sql13 but fills
   * category_id and category_name from the third level.
   */
  val sql16 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |store_id,
      |first(store_name) as store_name,
      |'-1' as channel_code,
      |null as channel_name,
      |third_category_id as category_id,
      |first(third_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |third_category_id,
      |first(third_category_name) as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,first_category_id,second_category_id,third_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Finest scope, with merchant, store and channel all real and the full category path. Its group
   * keys cover every id column plus price, so mp_sku_num counts the distinct ids that share one
   * exact combination.
   */
  val sql17 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |store_id,
      |first(store_name) as store_name,
      |channel_code,
      |first(channel_name) as channel_name,
      |-1L as category_id,
      |null as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |third_category_id,
      |first(third_category_name) as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,channel_code,first_category_id,second_category_id,third_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant, store and channel scope at category level one; second and third levels are -1 and
   * null.
   */
  val sql18 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |store_id,
      |first(store_name) as store_name,
      |channel_code,
      |first(channel_name) as channel_name,
      |first_category_id as category_id,
      |first(first_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |-1L as second_category_id,
      |null as second_category_name,
      |-1L as third_category_id,
      |null as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,channel_code,first_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant, store and channel scope at category level two; the third level is -1 and null.
   */
  val sql19 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |store_id,
      |first(store_name) as store_name,
      |channel_code,
      |first(channel_name) as channel_name,
      |second_category_id as category_id,
      |first(second_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |-1L as third_category_id,
      |null as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,channel_code,first_category_id,second_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Merchant, store and channel scope at category level three; it has the same keys as sql17, with
   * the third-level id and name copied into category_id and category_name.
   */
  val sql20 =
    """
      |select
      |company_id,
      |merchant_id,
      |first(merchant_name) as merchant_name,
      |store_id,
      |first(store_name) as store_name,
      |channel_code,
      |first(channel_name) as channel_name,
      |third_category_id as category_id,
      |first(third_category_name) as category_name,
      |first_category_id,
      |first(first_category_name) as first_category_name,
      |second_category_id,
      |first(second_category_name) as second_category_name,
      |third_category_id,
      |first(third_category_name) as third_category_name,
      |sale_price_with_tax,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,channel_code,first_category_id,second_category_id,third_category_id,sale_price_with_tax
    """.stripMargin

  /**
   * Builds and writes the whole table for one env value. spark.sql on a select only analyzes and
   * plans the query, so the twenty scans of dim.dim_mp run only when the combined frame is
   * evaluated during the write.
   */
  def calc(spark:SparkSession,env:String): Unit ={
    // Each query text holds one #env# placeholder, inside the quoted env filter. replaceAll puts
    // env there before Spark parses the text, so the same twenty templates serve every
    // environment.
    val df1 = spark.sql(sql1.replaceAll("#env#",env)).toDF
    val df2 = spark.sql(sql2.replaceAll("#env#",env)).toDF
    val df3 = spark.sql(sql3.replaceAll("#env#",env)).toDF
    val df4 = spark.sql(sql4.replaceAll("#env#",env)).toDF
    val df5 = spark.sql(sql5.replaceAll("#env#",env)).toDF
    val df6 = spark.sql(sql6.replaceAll("#env#",env)).toDF
    val df7 = spark.sql(sql7.replaceAll("#env#",env)).toDF
    val df8 = spark.sql(sql8.replaceAll("#env#",env)).toDF
    val df9 = spark.sql(sql9.replaceAll("#env#",env)).toDF
    val df10 = spark.sql(sql10.replaceAll("#env#",env)).toDF
    val df11 = spark.sql(sql11.replaceAll("#env#",env)).toDF
    val df12 = spark.sql(sql12.replaceAll("#env#",env)).toDF
    val df13 = spark.sql(sql13.replaceAll("#env#",env)).toDF
    val df14 = spark.sql(sql14.replaceAll("#env#",env)).toDF
    val df15 = spark.sql(sql15.replaceAll("#env#",env)).toDF
    val df16 = spark.sql(sql16.replaceAll("#env#",env)).toDF
    val df17 = spark.sql(sql17.replaceAll("#env#",env)).toDF
    val df18 = spark.sql(sql18.replaceAll("#env#",env)).toDF
    val df19 = spark.sql(sql19.replaceAll("#env#",env)).toDF
    val df20 = spark.sql(sql20.replaceAll("#env#",env)).toDF

    // union pairs columns by position, not by name, so all twenty select lists must keep the same
    // 17 columns in the same order: company, merchant, store, channel, category, the three
    // category levels, price and mp_sku_num. Reordering or adding a column in one query alone
    // would shift values into the wrong columns or fail the union. union keeps every row from
    // every frame. coalesce(3) merges down to at most three partitions without a shuffle and
    // leaves a frame that already has fewer as it is.
    val df = df1.union(df2).union(df3).union(df4).union(df5).union(df6)
      .union(df7).union(df8).union(df9).union(df10).union(df11).union(df12)
      .union(df13).union(df14).union(df15).union(df16).union(df17).union(df18)
      .union(df19).union(df20).coalesce(3)

    // Passes the table name, the combined frame, env and the session to SQLUtil, which carries out
    // the write; this is the only place in calc where the frame is used.
    SQLUtil.doInsertNewDirectoryDFAtomicFull(tableName,df,env,spark)
  }
}
