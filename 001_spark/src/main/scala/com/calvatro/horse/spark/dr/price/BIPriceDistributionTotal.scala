/*
 * Computes price-spread statistics from the dim.dim_mp rows of one env and writes them to a DWS
 * table in one batch. Each of twenty Spark SQL queries keeps only rows whose store_id is set and
 * not -1 and whose sale_price_with_tax is not null. Per group, each query takes the maximum price
 * minus the minimum price, the count of distinct prices and the count of distinct ids. The queries
 * differ only in which of the company, merchant, store, channel and category levels they group by,
 * and they fill the levels they leave out with -1 or null. calc puts env into every query, unions
 * the twenty results by column position and passes the combined frame to SQLUtil for the write.
 */
package com.calvatro.horse.spark.dr.price

import com.calvatro.horse.spark.common.{DataBaseNameConstants, SQLUtil, TableNameContants}
import org.apache.spark.sql.SparkSession

/**
 * Holds the twenty query templates as fields built once, when the object is initialised, and calc
 * is the only method that reads them. Each template contains the literal token #env#, which calc
 * must replace before it runs the query.
 */
object BIPriceDistributionTotal {

  /**
   * Fully qualified target table, built as database.table from the two constant holders, and used
   * only as the table argument of the write at the end of calc.
   */
  val tableName = s"${DataBaseNameConstants.DWS}.${TableNameContants.DWS_PRICE_DISTRIBUTION_TOTAL}"

    // Company-wide rows. Merchant, store, channel and category are all set to -1 or null, and the
    // query groups over the full first/second/third category path. category_id -1 marks these as
    // path-level rows. sql4 groups by the same keys and differs only by filling category_id with
    // the third-level id, so each path yields two rows. Example: prices 10, 12, 12 and 15 on ids
    // a, b, c and d give mp_price_band_width 5, mp_price_line_num 3 and mp_sku_num 4. first()
    // keeps a name from one row of the group, so the name is stable only when every row of the
    // group carries the same name.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,first_category_id,second_category_id,third_category_id
    """.stripMargin

    // Company rows rolled up to the first category only. category_id and category_name take the
    // first-level values, and the second and third levels become -1 or null, so the column layout
    // matches every other query. The distinct counts are taken over the whole first-level group,
    // so they are not sums of the finer rows. Two subcategories that share the price 9.9 add one
    // price line here, not two.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,first_category_id
    """.stripMargin

    // Company rows at the second level, grouped by first and second category id, with category_id
    // set to the second-level id and the third level blanked to -1 or null. The band width is
    // recomputed over the wider group: subcategories spanning 5 to 8 and 6 to 20 give 15 here, not
    // 3 plus 14.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,first_category_id,second_category_id
    """.stripMargin

    // Company rows at the third level, with category_id set to the third-level id. The column
    // order here must match sql1 exactly, because the union in calc pairs columns by position and
    // not by name. If two columns were swapped in one template, values would land in the wrong
    // target columns or the union would fail on a type mismatch.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,first_category_id,second_category_id,third_category_id
    """.stripMargin

    // 商家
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,first_category_id,second_category_id,third_category_id
    """.stripMargin

    // The merchant block (sql5 to sql8) repeats the company pattern, adds merchant_id to every
    // group by and takes merchant_name with first(), while store and channel stay -1 or null. This
    // query is the first-level roll-up per merchant, so a merchant with rows in three first
    // categories yields three rows here.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,first_category_id
    """.stripMargin

    // Second-level roll-up per company and merchant. category_id holds the second-level id, and
    // the third level is -1 or null.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,first_category_id,second_category_id
    """.stripMargin

    // Third-level rows per merchant, with category_id set to the third-level id. It shares its
    // group keys with sql5, which differs only by leaving category_id at -1.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,first_category_id,second_category_id,third_category_id
    """.stripMargin

    // The merchant-and-channel block (sql9 to sql12) adds channel_code to the grouping and picks
    // channel_name with first(), while store stays -1 or null. channel_code holds text, which is
    // why the blocks without a channel use the quoted '-1' in this position. This query keeps the
    // full category path with category_id -1.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,channel_code,first_category_id,second_category_id,third_category_id
    """.stripMargin

    // First-level roll-up per company, merchant and channel. A channel that sells in one first
    // category gives one row here, however many second and third categories lie under it.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,channel_code,first_category_id
    """.stripMargin

    // Second-level roll-up per company, merchant and channel, with the third level blanked to -1
    // or null.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,channel_code,first_category_id,second_category_id
    """.stripMargin

    // Third-level rows per company, merchant and channel. It has the same keys as sql9, but
    // category_id carries the third-level id instead of -1.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,channel_code,first_category_id,second_category_id,third_category_id
    """.stripMargin

    // 商城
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,first_category_id,second_category_id,third_category_id
    """.stripMargin

    // The store block (sql13 to sql16) adds store_id to the merchant grouping and takes store_name
    // with first(), with channel set to -1 or null. The where clause drops rows whose store_id is
    // null or -1, so every row here carries a real store id. The -1 store_id values in the other
    // blocks come only from their literals. This query rolls up to the first category per store.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,first_category_id
    """.stripMargin

    // Second-level roll-up per store, with category_id set to the second-level id and the third
    // level blanked.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,first_category_id,second_category_id
    """.stripMargin

    // Third-level rows per store. It shares its keys with sql13, which leaves category_id at -1.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,first_category_id,second_category_id,third_category_id
    """.stripMargin

    // The finest block (sql17 to sql20) takes company, merchant, store and channel all from the
    // data, so no -1 placeholder remains outside the category columns. This query keeps the whole
    // category path with category_id -1.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,channel_code,first_category_id,second_category_id,third_category_id
    """.stripMargin

    // First-level roll-up per store and channel, with the second and third levels blanked to -1 or
    // null.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,channel_code,first_category_id
    """.stripMargin

    // Second-level roll-up per store and channel, with the third level blanked to -1 or null.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,channel_code,first_category_id,second_category_id
    """.stripMargin

    // Third-level rows per store and channel, with category_id set to the third-level id. This is
    // the last input to the union in calc.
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
      |(max(sale_price_with_tax) - min(sale_price_with_tax)) as mp_price_band_width,
      |count(distinct(sale_price_with_tax)) as mp_price_line_num,
      |count(distinct(id)) as mp_sku_num
      |from dim.dim_mp
      |where env='#env#' and store_id != -1 and sale_price_with_tax is not null
      |group by company_id,merchant_id,store_id,channel_code,first_category_id,second_category_id,third_category_id
    """.stripMargin

  /**
   * 不同公司、商家、商城、渠道分类、品类下商品价格带跨度、价格线数、sku数
   * 不同company_id、merchant_id、store_id、channel_code、category_id
   * 四级品类，一级品类，二级品类，三级品类
   */
  def calc(spark:SparkSession,env:String): Unit ={

    // Each template has #env# replaced by the env argument, so only rows of that env are read, and
    // env is inserted as raw text inside the quoted SQL literal. spark.sql parses and analyses the
    // query at once, so an unknown column fails on these lines. No data is read yet, because
    // execution waits until the combined frame is acted on.
    val df1 = spark.sql(sql1.replaceAll("#env#", env)).toDF()
    val df2 = spark.sql(sql2.replaceAll("#env#", env)).toDF()
    val df3 = spark.sql(sql3.replaceAll("#env#", env)).toDF()
    val df4 = spark.sql(sql4.replaceAll("#env#", env)).toDF()
    val df5 = spark.sql(sql5.replaceAll("#env#", env)).toDF()
    val df6 = spark.sql(sql6.replaceAll("#env#", env)).toDF()
    val df7 = spark.sql(sql7.replaceAll("#env#", env)).toDF()
    val df8 = spark.sql(sql8.replaceAll("#env#", env)).toDF()
    val df9 = spark.sql(sql9.replaceAll("#env#", env)).toDF()
    val df10 = spark.sql(sql10.replaceAll("#env#", env)).toDF()
    val df11 = spark.sql(sql11.replaceAll("#env#", env)).toDF()
    val df12 = spark.sql(sql12.replaceAll("#env#", env)).toDF()
    val df13 = spark.sql(sql13.replaceAll("#env#", env)).toDF()
    val df14 = spark.sql(sql14.replaceAll("#env#", env)).toDF()
    val df15 = spark.sql(sql15.replaceAll("#env#", env)).toDF()
    val df16 = spark.sql(sql16.replaceAll("#env#", env)).toDF()
    val df17 = spark.sql(sql17.replaceAll("#env#", env)).toDF()
    val df18 = spark.sql(sql18.replaceAll("#env#", env)).toDF()
    val df19 = spark.sql(sql19.replaceAll("#env#", env)).toDF()
    val df20 = spark.sql(sql20.replaceAll("#env#", env)).toDF()

    // union keeps duplicate rows and matches the eighteen columns by position, so every template
    // must list the same columns in the same order, as sql5 already does even with its
    // third_category_name alias written without as. coalesce(3) then narrows the result to at most
    // three partitions without a shuffle, so the stage after the aggregation shuffles runs as at
    // most three tasks.
    val df = df1.union(df2).union(df3).union(df4).union(df5).union(df6).union(df7).union(df8)
      .union(df9).union(df10).union(df11).union(df12).union(df13).union(df14).union(df15).union(df16)
      .union(df17).union(df18).union(df19).union(df20).coalesce(3)

    // Passes the unioned frame, the target table and env to SQLUtil. None of the twenty queries
    // has read any data before this point, so failures while scanning or aggregating dim.dim_mp
    // show up during this call.
    SQLUtil.doInsertNewDirectoryDFAtomicFull(table = tableName, df = df, env = env, spark = spark)
  }

}
