/*
 * Computes daily merchant, shop and company metrics, per first category and across all categories,
 * from product, paid order item, user behaviour and daily product snapshot tables, and writes them
 * to one table. calcAndSave loops over the requested days and fills the #name# placeholders of the
 * SQL templates for each day. Four queries aggregate merchantCompanySql at merchant and company
 * grain. Two more aggregate shopSql over a temp view of per-product rows built from selectSql. The
 * six results are unioned by position, renamed into the table's column order and inserted with the
 * day's dt. merchant_flag marks the level of each output row: 1 for merchant rows, 0 for shop rows
 * and 2 for company rows.
 */
package com.calvatro.horse.spark.dr.mp

import java.util.Date

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

/**
 * The SQL templates are fields. calcAndSave fills their placeholders with String.replaceAll for
 * each day, so every placeholder must appear literally as #name# in the template text.
 */
object BIMerchantCategoryDailyOld extends DataSetCalcTrait[Product] {

  /**
   * Target table: the DR database constant joined to the table name constant. It is passed to
   * SQLUtil on every day's insert.
   */
  var tableName = s"${DataBaseNameConstants.DR}.${TableNameContants.BI_MERCHANT_CATEGORY_DAILY}"
  /**
   * Produces one row per product and its daily snapshot: paid order items and behaviour are gathered
   * per product before the join, and the sales window keeps one row per product, so the snapshot's
   * sums are not multiplied. User ids and order codes are kept as sets so that shopSql can count
   * distinct users and orders after re-keying rows to parent merchants.
   */
  var selectSql =
    """
      |select
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(a.merchant_name,"") as merchant_name,
      |NVL(a.merchant_code,"") as merchant_code,
      |NVL(a.parent_merchant_id,-1) as parent_merchant_id,
      |NVL(a.parent_merchant_name,"") as parent_merchant_name,
      |NVL(a.parent_merchant_code,"") as parent_merchant_code,
      |NVL(a.first_category_id,-1) as first_category_id,
      |NVL(a.first_category_name,"") as first_category_name,
      |a.company_id,
      |a.id as total_id,
      |d.id as sales_id,
      |a.first_shelf_time,
      |a.type_of_product,
      |a.merchant_flag,
      |0 terminal_source,
      |e.sales_amount_total,
      |e.sales_num,
      |e.sales_amount,
      |a.management_state,
      |b.user_ids as sales_user_ids,
      |e.pv,
      |c.user_ids as behavior_user_ids,
      |e.is_visited,
      |e.add_cart_num,
      |e.user_repeat_purchase_order_num,
      |b.order_codes,
      |e.remove_cart_num,
      |e.favorite_sku_num,
      |e.share_sku_num
      |from dw.bi_merchant_product a
      |left join (select company_id,mp_id,collect_set(user_id) as user_ids,collect_set(order_code) as order_codes from dw.bi_order_item_inc
      |where env='#env#' and dt='#dt#' and is_pay_order=1 group by company_id,mp_id) b on a.company_id = b.company_id and a.id = b.mp_id
      |left join (select company_id,mp_id,collect_set(user_id) as user_ids from dw.bi_user_behavior_inc
      |where env='#env#' and dt='#dt#' group by company_id,mp_id) c on a.company_id = c.company_id and a.id = c.mp_id
      |left join (select distinct company_id,id from dr.bi_merchant_product_daily
      |where env='#env#' and dt>='#start_dt#' and dt<='#dt#' and sales_order_num>0) d on a.company_id = d.company_id and a.id = d.id
      |left join dr.bi_merchant_product_daily e on a.company_id = e.company_id and a.id = e.id and e.env='#env#' and e.dt='#dt#'
      |where a.env='#env#'
    """.stripMargin

  /**
   * Aggregates the temp view's per-product rows for shops. Products with merchant_flag 0 count
   * under their own merchant. Products with merchant_flag 1 are re-keyed to parent_merchant_id,
   * and that parent's own parent comes from dw.bi_merchant rows with merchant_flag 1; with no such
   * row the id is -1 and the names become "". Rows with any other flag are dropped, and every
   * output row has merchant_flag 0. Example: two products under one parent with user sets [u1,u2]
   * and [u2,u3] flatten to four entries, and array_distinct leaves 3 for sales_user_num.
   */
  var shopSql =
    """
      |select
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(collect_set(a.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(a.merchant_code)[0],"") as merchant_code,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |NVL(collect_set(a.parent_merchant_name)[0],"") as parent_merchant_name,
      |NVL(collect_set(a.parent_merchant_code)[0],"") as parent_merchant_code,
      |#first_category_id#,
      |NVL(collect_set(a.first_category_name)[0],"") as first_category_name,
      |a.company_id,
      |0 merchant_flag,
      |0 terminal_source,
      |NVL(sum(a.sales_amount_total),0) as sales_amount_total,
      |NVL(sum(a.sales_num),0) sales_num,
      |NVL(sum(a.sales_amount),0) as sales_amount,
      |cast(size(array_distinct(flatten(collect_list(a.sales_user_ids)))) as bigint) as sales_user_num,
      |NVL(sum(a.pv),0) as pv,
      |cast(size(array_distinct(flatten(collect_list(a.behavior_user_ids)))) as bigint) as uv,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.total_id,null)) as put_on_sale_sku_num,
      |NVL(sum(if((a.is_visited=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4)),1,0)),0) as view_sku_num,
      |NVL(sum(a.add_cart_num),0) as add_cart_num,
      |NVL(sum(a.user_repeat_purchase_order_num),0) as user_repeat_purchase_order_num,
      |cast(size(array_distinct(flatten(collect_list(a.order_codes)))) as bigint) as order_num,
      |NVL(sum(if(to_date(a.first_shelf_time)='#dt#',1,0)),0) as first_put_on_sale_sku_num,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=3 or a.type_of_product=4),a.total_id,null)) as put_on_sale_spu_num,
      |NVL(sum(a.remove_cart_num),0) as remove_cart_num,
      |NVL(sum(a.favorite_sku_num),0) as favorite_sku_num,
      |NVL(sum(a.share_sku_num),0) as share_sku_num,
      |count(distinct if(a.management_state=1,a.total_id,null)) - count(distinct if(a.management_state=1,a.sales_id,null)) as unsalable_product_num
      |from
      |(
      |(
      |select
      |merchant_id,
      |merchant_name,
      |merchant_code,
      |parent_merchant_id,
      |parent_merchant_name,
      |parent_merchant_code,
      |first_category_id,
      |first_category_name,
      |company_id,
      |total_id,
      |sales_id,
      |first_shelf_time,
      |type_of_product,
      |0 merchant_flag,
      |0 terminal_source,
      |sales_amount_total,
      |management_state,
      |sales_num,
      |sales_amount,
      |sales_user_ids,
      |pv,
      |behavior_user_ids,
      |is_visited,
      |add_cart_num,
      |user_repeat_purchase_order_num,
      |order_codes,
      |remove_cart_num,
      |favorite_sku_num,
      |share_sku_num
      |from #sqlTempView#
      |where merchant_flag=0)
      |union all
      |(
      |select
      |b.parent_merchant_id as merchant_id,
      |b.parent_merchant_name as merchant_name,
      |b.parent_merchant_code as merchant_code,
      |NVL(c.parent_id,-1) as parent_merchant_id,
      |c.parent_merchant_name,
      |c.parent_merchant_code,
      |b.first_category_id,
      |b.first_category_name,
      |b.company_id,
      |b.total_id,
      |b.sales_id,
      |b.first_shelf_time,
      |b.type_of_product,
      |0 merchant_flag,
      |0 terminal_source,
      |b.sales_amount_total,
      |b.management_state,
      |b.sales_num,
      |b.sales_amount,
      |b.sales_user_ids,
      |b.pv,
      |b.behavior_user_ids,
      |b.is_visited,
      |b.add_cart_num,
      |b.user_repeat_purchase_order_num,
      |b.order_codes,
      |b.remove_cart_num,
      |b.favorite_sku_num,
      |b.share_sku_num
      |from #sqlTempView# b
      |left join dw.bi_merchant c on b.parent_merchant_id=c.id and c.env='#env#' and c.merchant_flag = 1
      |where b.merchant_flag = 1
      |)
      |) a
    """.stripMargin

  /**
   * Paid order items and behaviour are gathered per product before the join, and the sales window
   * keeps one row per product, so a product stays one row and the snapshot's sums are not
   * multiplied. Users and orders are counted from the merged sets. collect_set(...)[0] picks one of
   * the group's non-null values, and NVL supplies the default when all are null.
   */
  var merchantCompanySql =
    """
      |select
      |#merchant_id#,
      |NVL(collect_set(a.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(a.merchant_code)[0],"") as merchant_code,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |NVL(collect_set(a.parent_merchant_name)[0],"") as parent_merchant_name,
      |NVL(collect_set(a.parent_merchant_code)[0],"") as parent_merchant_code,
      |#first_category_id#,
      |NVL(collect_set(a.first_category_name)[0],"") as first_category_name,
      |a.company_id,
      |#merchant_flag#,
      |0 terminal_source,
      |NVL(sum(e.sales_amount_total),0) as sales_amount_total,
      |NVL(sum(e.sales_num),0) sales_num,
      |NVL(sum(e.sales_amount),0) as sales_amount,
      |cast(size(array_distinct(flatten(collect_list(b.user_ids)))) as bigint) as sales_user_num,
      |NVL(sum(e.pv),0) as pv,
      |cast(size(array_distinct(flatten(collect_list(c.user_ids)))) as bigint) as uv,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.id,null)) as put_on_sale_sku_num,
      |NVL(sum(if((e.is_visited=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4)),1,0)),0) as view_sku_num,
      |NVL(sum(e.add_cart_num),0) as add_cart_num,
      |NVL(sum(e.user_repeat_purchase_order_num),0) as user_repeat_purchase_order_num,
      |cast(size(array_distinct(flatten(collect_list(b.order_codes)))) as bigint) as order_num,
      |NVL(sum(if(to_date(a.first_shelf_time)='#dt#',1,0)),0) as first_put_on_sale_sku_num,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=3 or a.type_of_product=4),a.id,null)) as put_on_sale_spu_num,
      |NVL(sum(e.remove_cart_num),0) as remove_cart_num,
      |NVL(sum(e.favorite_sku_num),0) as favorite_sku_num,
      |NVL(sum(e.share_sku_num),0) as share_sku_num,
      |count(distinct if(a.management_state=1,a.id,null)) - count(distinct if(a.management_state=1,d.id,null)) as unsalable_product_num
      |from dw.bi_merchant_product a
      |left join (select company_id,mp_id,collect_set(user_id) as user_ids,collect_set(order_code) as order_codes from dw.bi_order_item_inc
      |where env='#env#' and dt='#dt#' and is_pay_order=1 group by company_id,mp_id) b on a.company_id = b.company_id and a.id = b.mp_id
      |left join (select company_id,mp_id,collect_set(user_id) as user_ids from dw.bi_user_behavior_inc
      |where env='#env#' and dt='#dt#' group by company_id,mp_id) c on a.company_id = c.company_id and a.id = c.mp_id
      |left join (select distinct company_id,id from dr.bi_merchant_product_daily
      |where env='#env#' and dt>='#start_dt#' and dt<='#dt#' and sales_order_num>0) d on a.company_id = d.company_id and a.id = d.id
      |left join dr.bi_merchant_product_daily e on a.company_id = e.company_id and a.id = e.id and e.env='#env#' and e.dt='#dt#'
      |where a.env='#env#'
    """.stripMargin

  /**
   * Merchant-by-category grain, used for merchantCategorySql and shopCategorySql. Its keys must
   * match the non-aggregated columns those queries select, so a constant category must not be
   * paired with this clause.
   */
  var groupCategorySql =
    """
      |group by a.merchant_id,a.first_category_id,a.company_id
    """.stripMargin

  /**
   * Merchant grain, used when first_category_id is replaced by the constant 0, so category is not
   * a grouping key.
   */
  var groupSql =
    """
      |group by a.merchant_id,a.company_id
    """.stripMargin

  /**
   * Company-by-category grain, paired with merchant_id -1 and merchant_flag 2.
   */
  val groupCompanyCategorySql = """
                                  |group by a.company_id,a.first_category_id
                                """.stripMargin

  /**
   * Whole-company grain, paired with category 0, merchant_id -1 and merchant_flag 2.
   */
  val groupCompanySql = """
                          |group by a.company_id
                        """.stripMargin

  // Fragments substituted into the #merchant_flag#, #first_category_id# and #merchant_id# placeholders
  val merchantCondition = " and a.merchant_flag=1 "
  /**
   * Merchant rows take the flag from their group. merchantCondition keeps only flag-1 products, so
   * the value and the default are both 1.
   */
  val replaceMerchantFlag = "NVL(collect_set(a.merchant_flag)[0],1) as merchant_flag"
  /**
   * Company rows get the constant 2, which sets them apart from shop rows (0) and merchant rows
   * (1) in the output table.
   */
  val replaceCompanyFlag = "2 as merchant_flag"

  /**
   * Products with a null category are grouped and reported under -1.
   */
  val replaceMerchantFirstCategoryId = "NVL(a.first_category_id,-1) as first_category_id"
  /**
   * A first_category_id of 0 marks a row that covers all of a merchant's or company's categories.
   */
  val replaceCompanyFirstCategoryId = "0 first_category_id"

  /**
   * Products with a null merchant id are grouped under -1, the same id that company rows use;
   * merchant_flag tells the two apart.
   */
  val replaceMerchantId = "NVL(a.merchant_id,-1) as merchant_id"
  /**
   * Company-wide rows carry -1 as merchant id, because the company groupings have no merchant key.
   */
  val replaceCompanyMerchantId = "-1 merchant_id"

  /**
   * Each day is computed on its own, from its own dt and sales window, and written separately. A
   * failure on one day therefore stops the loop after the earlier days have already been inserted.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build()
    // The bounds are parsed with Joda DateTime.parse, so they must be date strings it accepts, and
    // DateUtil.dateRange steps through them one day at a time.
    for (day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1))) {
      // dt fills #dt#: it selects the increment and snapshot partitions, is compared with the date
      // of first_shelf_time, becomes data_dt and is passed to the insert.
      val dt = DateUtil.getDateDayString(day)
      val startDt = DateUtil.getDaysBefore(day.toDate, 60)
      // Only env is read from this copy afterwards; the day being computed comes from the loop
      // variable.
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dataSetRequest.startDate)
      newDataSetRequest.setEndDate(dataSetRequest.endDate)
      // merchantCondition is appended after the template's where clause and before the group by
      // clause. That order is what keeps the SQL valid. It limits merchant rows to flag-1
      // products, while the company queries omit it and cover every product.
      val merchantCategorySql = merchantCompanySql.replaceAll("#env#", newDataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#start_dt#", startDt).replaceAll("#merchant_flag#", replaceMerchantFlag)
        .replaceAll("#first_category_id#", replaceMerchantFirstCategoryId).replaceAll("#merchant_id#", replaceMerchantId) + merchantCondition + groupCategorySql

      // Spark builds this plan lazily; the query runs only when the union below is written.
      val merchantCategoryDF = spark.sql(merchantCategorySql)

      // Same template, with category fixed at 0 and grouping by merchant only. Example: merchant 9
      // with products in categories 5 and 7 gets rows (9,5) and (9,7) above and one row (9,0)
      // here.
      val merchantSql = merchantCompanySql.replaceAll("#env#", newDataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#start_dt#", startDt).replaceAll("#merchant_flag#", replaceMerchantFlag)
        .replaceAll("#first_category_id#", replaceCompanyFirstCategoryId).replaceAll("#merchant_id#", replaceMerchantId) + merchantCondition + groupSql

      val merchantDF = spark.sql(merchantSql)

      // Company-by-category rows: no merchant filter, merchant_id -1 and merchant_flag 2, with one
      // row per company and category.
      val companyCategorySql = merchantCompanySql.replaceAll("#env#", newDataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#start_dt#", startDt).replaceAll("#merchant_flag#", replaceCompanyFlag)
        .replaceAll("#first_category_id#", replaceMerchantFirstCategoryId).replaceAll("#merchant_id#", replaceCompanyMerchantId) + groupCompanyCategorySql
      // Produces one row per company and first category, including -1 for products with no
      // category.
      val companyCategoryDF = spark.sql(companyCategorySql)

      // Company totals: both merchant and category are constants, so each company yields one row.
      val companySql = merchantCompanySql.replaceAll("#env#", newDataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#start_dt#", startDt).replaceAll("#merchant_flag#", replaceCompanyFlag)
        .replaceAll("#first_category_id#", replaceCompanyFirstCategoryId).replaceAll("#merchant_id#", replaceCompanyMerchantId) + groupCompanySql

      val companyDF = spark.sql(companySql)

      // The lower bound startDt, set above, is 60 days before dt. It is used for
      // the sales window behind unsalable_product_num. For example, with 10 products on sale and 3
      // that sold in the window, the value is 7.
      val sql = selectSql.replaceAll("#env#", newDataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#start_dt#", startDt)
        .replaceAll("#merchant_flag#", replaceMerchantFlag)

      // The view name ends in the current milliseconds. shopSql reaches the view only through
      // #sqlTempView#, so the view must be registered before the two shop queries are built and
      // run.
      val sqlTempView = "sqlTempView" + System.currentTimeMillis()
      // The view holds one row per product of the environment, with its sets and snapshot values,
      // ready to be re-keyed by shopSql.
      spark.sql(sql).createOrReplaceTempView(sqlTempView)

      // Shop rows by merchant and category. Here merchant_id is already the parent id for flag-1
      // products, because grouping uses the re-keyed column of subquery a.
      val shopCategorySql = shopSql.replaceAll("#sqlTempView#", sqlTempView).replaceAll("#env#", newDataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#first_category_id#", replaceMerchantFirstCategoryId) + groupCategorySql
      val shopCategoryDF = spark.sql(shopCategorySql)

      // Shop rows per merchant across all categories, with first_category_id 0.
      val shopAllSql = shopSql.replaceAll("#sqlTempView#", sqlTempView).replaceAll("#env#", newDataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#first_category_id#", replaceCompanyFirstCategoryId) + groupSql

      val shopDF = spark.sql(shopAllSql)

      // union matches columns by position, not by name. All six queries select the same 28 columns
      // in the same order, so adding or moving a column in only one template would silently shift
      // values into the wrong columns.
      val resultDF = merchantCategoryDF.union(merchantDF).union(shopCategoryDF).union(shopDF).union(companyCategoryDF).union(companyDF)

      // Registered under a timestamped name so that the insert query can refer to the union as a
      // table.
      val resultSqlTempView = "resultSqlTempView" + System.currentTimeMillis()
      resultDF.createOrReplaceTempView(resultSqlTempView)
      // Picks the union's columns by name in the target table's order, and adds data_dt from dt
      // through the #dt# placeholder.
      val resultSql =
        """
            |select
            |merchant_id,
            |merchant_code,
            |merchant_name,
            |parent_merchant_id,
            |parent_merchant_code,
            |parent_merchant_name,
            |first_category_id,
            |first_category_name,
            |sales_amount,
            |sales_amount_total,
            |sales_num,
            |company_id,
            |'#dt#' as data_dt,
            |sales_user_num,
            |pv,
            |uv,
            |put_on_sale_sku_num,
            |view_sku_num,
            |add_cart_num,
            |user_repeat_purchase_order_num,
            |order_num,
            |first_put_on_sale_sku_num,
            |put_on_sale_spu_num,
            |remove_cart_num,
            |favorite_sku_num,
            |share_sku_num,
            |unsalable_product_num,
            |merchant_flag,
            |terminal_source
            |from
            |#resultSqlTempView#
          """.stripMargin
      // Hands the table name, the filled query, env and dt to SQLUtil, which performs the write
      // for this day.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql.replaceAll("#resultSqlTempView#", resultSqlTempView).replaceAll("#dt#", dt), newDataSetRequest.env, dt, spark)
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  /**
   * Parses the arguments with EnvUtil, then overwrites env and both date bounds with fixed values.
   * Start and end are the same day, so one day is computed whatever the arguments say.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    dataSetRequest.setEnv("prod_branch")
    dataSetRequest.setStartDate("2018-01-09")
    dataSetRequest.setEndDate("2018-01-09")
    calcAndSave(dataSetRequest)
  }

}
