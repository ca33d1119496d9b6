/*
 * Builds daily merchant and category statistics per company from paid orders, behaviour events and
 * product tables, and writes each day into the table named by tableName. For each day, calcAndSave
 * fills the #env#, #dt# and #start_dt# placeholders of four source queries and registers each
 * result as a temporary view. Six roll-ups then run over each view: per flag-1 merchant
 * (merchant_flag 1), platform-wide over non-test merchants (flag 2), and per shop (flag 0, where
 * flag-1 rows are moved onto their parent merchant). Each roll-up comes in two forms, one by first
 * category and one as an all-category total with category id 0. The six outputs of each source are
 * unioned into a result view, and the four result views are full-joined on company, merchant id,
 * category id and merchant_flag to give the rows inserted for that day. Every view must exist
 * before a query naming it is passed to spark.sql, and all eight are dropped only after that day's
 * insert.
 */
package com.calvatro.horse.spark.dr.mp

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, TableNameContants}
import org.apache.spark.sql.{Dataset, SparkSession}
import org.joda.time.{DateTime, Period}

/**
 * The only field the object holds besides the templates is tableName. Every template is an
 * immutable string, and calcAndSave makes per-day copies with the placeholders filled, so a run
 * never changes the shared fields.
 */
object BIMerchantCategoryDaily extends DataSetCalcTrait[Object]{

  /**
   * Gives one row per company, merchant, first category, paying user and order code, for paid
   * order items (is_pay_order=1) of dt matched to products through b.mp_id = a.id. Null merchant
   * ids fold into -1 in both the grouping and the output, so all products with no merchant share
   * one bucket. Labels take element 0 of collect_set, which is an arbitrary pick when a group
   * holds several distinct values. order_item_num counts joined item rows: an order with three
   * items of one merchant and category gives one row with 3.
   */
  val orderSql =
    """
      |select a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(a.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(collect_set(a.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(a.merchant_code)[0],"") as merchant_code,
      |NVL(collect_set(a.merchant_flag)[0],-1) as merchant_flag,
      |NVL(a.first_category_id,-1) as first_category_id,
      |NVL(collect_set(a.first_category_name)[0],"") as first_category_name,
      |b.user_id as sales_user_id,
      |b.order_code,
      |count(1) as order_item_num,
      |collect_set(a.is_test_merchant)[0] as is_test_merchant
      |from
      |dw.bi_merchant_product a
      |join dw.bi_order_item_inc b
      |on a.company_id = b.company_id and a.id = b.mp_id and a.env='#env#' and b.env='#env#' and b.dt='#dt#' and b.is_pay_order=1
      |where a.env='#env#'
      |group by a.company_id,NVL(a.merchant_id,-1),a.first_category_id,b.user_id,b.order_code
    """.stripMargin

  /**
   * order_num counts distinct order codes, so it counts orders rather than item rows: one order
   * with 3 items in the same merchant and category adds 1. Only rows flagged 1 are read, so rows whose
   * flag was null (now -1) never reach the merchant level.
   */
  val merchantCategoryOrderCalcSql =
    """
        |select
        |company_id,
        |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
        |collect_set(parent_merchant_name)[0] as parent_merchant_name,
        |collect_set(parent_merchant_code)[0] as parent_merchant_code,
        |NVL(merchant_id,-1) as merchant_id,
        |collect_set(merchant_name)[0] as merchant_name,
        |collect_set(merchant_code)[0] as merchant_code,
        |NVL(first_category_id,-1) as first_category_id,
        |collect_set(first_category_name)[0] as first_category_name,
        |1 as merchant_flag,
        |0 as terminal_source,
        |NVL(count(distinct sales_user_id),0) as sales_user_num,
        |NVL(count(distinct order_code),0) as order_num
        |from #orderTempView#
        |where merchant_flag=1
        |group by company_id,merchant_id,first_category_id
      """.stripMargin

  /**
   * Gives the all-category total for each flag-1 merchant, grouped only by company and merchant,
   * with first_category_id fixed at 0 and an empty name. This keeps these rows apart from the
   * per-category rows in the final joins. Order codes are counted distinct over the whole
   * merchant, so an order spanning two categories counts once here but once in each category row.
   * The category rows therefore need not add up to this total.
   */
  val merchantOrderCalcSql =
    """
        |select
        |company_id,
        |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
        |collect_set(parent_merchant_name)[0] as parent_merchant_name,
        |collect_set(parent_merchant_code)[0] as parent_merchant_code,
        |NVL(merchant_id,-1) as merchant_id,
        |collect_set(merchant_name)[0] as merchant_name,
        |collect_set(merchant_code)[0] as merchant_code,
        |0 as first_category_id,
        |"" as first_category_name,
        |1 as merchant_flag,
        |0 as terminal_source,
        |NVL(count(distinct sales_user_id),0) as sales_user_num,
        |NVL(count(distinct order_code),0) as order_num
        |from #orderTempView#
        |where merchant_flag=1
        |group by company_id,merchant_id
      """.stripMargin

  /**
   * Builds the platform level (merchant_flag 2) from every row of a non-test merchant, whatever
   * its own merchant_flag. This includes rows whose flag was null and became -1, grouped by
   * company and category with all merchant fields set to -1 or empty. A row whose is_test_merchant
   * is null fails the =0 test and is left out.
   */
  val platformCategoryOrderCalcSql =
    """
         |select
         |company_id,
         |-1 as parent_merchant_id,
         |"" as parent_merchant_name,
         |"" as parent_merchant_code,
         |-1 as merchant_id,
         |"" as merchant_name,
         |"" as merchant_code,
         |NVL(first_category_id,-1) as first_category_id,
         |collect_set(first_category_name)[0] as first_category_name,
         |2 as merchant_flag,
         |0 as terminal_source,
         |NVL(count(distinct sales_user_id),0) as sales_user_num,
         |NVL(count(distinct order_code),0) as order_num
         |from #orderTempView#
         |where is_test_merchant=0
         |group by company_id,first_category_id
       """.stripMargin

  /**
   * Gives one platform total per company across all non-test merchants and categories, keyed by
   * merchant_id -1, category 0 and flag 2. A user who paid in two categories adds 1 here and 1 to
   * each of the two category rows from the query above.
   */
  val platformOrderCalcSql =
    """
         |select
         |company_id,
         |-1 as parent_merchant_id,
         |"" as parent_merchant_name,
         |"" as parent_merchant_code,
         |-1 as merchant_id,
         |"" as merchant_name,
         |"" as merchant_code,
         |0 as first_category_id,
         |"" as first_category_name,
         |2 as merchant_flag,
         |0 as terminal_source,
         |NVL(count(distinct sales_user_id),0) as sales_user_num,
         |NVL(count(distinct order_code),0) as order_num
         |from #orderTempView#
         |where is_test_merchant=0
         |group by company_id
       """.stripMargin

  /**
   * Builds the shop level (merchant_flag 0) per category. The inner union keeps flag-0 rows under
   * their own merchant and lifts flag-1 rows to their parent. For lifted rows, the
   * parent_merchant_* columns become the merchant columns, and the parent's own parent comes from
   * dw.bi_merchant in the same env. Example: a flag-1 merchant 7 with parent 3 adds its orders to
   * the shop row for merchant_id 3, alongside merchant 3's own flag-0 rows. A flag-1 row without a
   * parent lands on merchant_id -1, and a parent missing from dw.bi_merchant leaves
   * parent_merchant_id -1 with null names.
   */
  val shopCategoryOrderCalcSql =
    """
           |select
           |c.company_id,
           |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
           |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
           |collect_set(c.parent_merchant_code)[0] as parent_merchant_code,
           |c.merchant_id,
           |collect_set(c.merchant_name)[0] as merchant_name,
           |collect_set(c.merchant_code)[0] as merchant_code,
           |c.first_category_id,
           |collect_set(c.first_category_name)[0] as first_category_name,
           |0 as merchant_flag,
           |0 terminal_source,
           |NVL(count(distinct c.sales_user_id),0) as sales_user_num,
           |NVL(count(distinct c.order_code),0) as order_num
           |from
           |
           |(
           |select
           |company_id,
           |NVL(parent_merchant_id,-1) as parent_merchant_id,
           |parent_merchant_name,
           |parent_merchant_code,
           |NVL(merchant_id,-1) as merchant_id,
           |merchant_name,
           |merchant_code,
           |NVL(first_category_id,-1) as first_category_id,
           |first_category_name,
           |0 as merchant_flag,
           |sales_user_id,
           |order_code,
           |order_item_num
           |from #orderTempView#
           |where merchant_flag=0
           |
           |union all
           |
           |select
           |a.company_id,
           |NVL(b.parent_id,-1) as parent_merchant_id,
           |b.parent_merchant_name,
           |b.parent_merchant_code,
           |NVL(a.parent_merchant_id,-1) as merchant_id,
           |a.parent_merchant_name as merchant_name,
           |a.parent_merchant_code as merchant_code,
           |NVL(a.first_category_id,-1) as first_category_id,
           |a.first_category_name,
           |0 as merchant_flag,
           |a.sales_user_id,
           |a.order_code,
           |a.order_item_num
           |from #orderTempView# a left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
           |where a.merchant_flag=1
           |
           |) c
           |group by c.company_id,c.merchant_id,c.first_category_id
         """.stripMargin

  /**
   * Uses the same two-branch shop roll-up as shopCategoryOrderCalcSql, grouped only by company and
   * resulting merchant id, with category 0. Order codes are counted distinct, so one order code
   * containing items of a child merchant and of its parent adds 1 to the parent's row, not 2.
   */
  val shopOrderCalcSql =
    """
           |select
           |c.company_id,
           |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
           |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
           |collect_set(c.parent_merchant_code)[0] as parent_merchant_code,
           |c.merchant_id,
           |collect_set(c.merchant_name)[0] as merchant_name,
           |collect_set(c.merchant_code)[0] as merchant_code,
           |0 first_category_id,
           |"" first_category_name,
           |0 as merchant_flag,
           |0 terminal_source,
           |NVL(count(distinct sales_user_id),0) as sales_user_num,
           |NVL(count(distinct c.order_code),0) as order_num
           |from
           |
           |(
           |select
           |company_id,
           |NVL(parent_merchant_id,-1) as parent_merchant_id,
           |parent_merchant_name,
           |parent_merchant_code,
           |NVL(merchant_id,-1) as merchant_id,
           |merchant_name,
           |merchant_code,
           |NVL(first_category_id,-1) as first_category_id,
           |first_category_name,
           |0 as merchant_flag,
           |sales_user_id,
           |order_code,
           |order_item_num
           |from #orderTempView#
           |where merchant_flag=0
           |
           |union all
           |
           |select
           |a.company_id,
           |NVL(b.parent_id,-1) as parent_merchant_id,
           |b.parent_merchant_name,
           |b.parent_merchant_code,
           |NVL(a.parent_merchant_id,-1) as merchant_id,
           |a.parent_merchant_name as merchant_name,
           |a.parent_merchant_code as merchant_code,
           |NVL(a.first_category_id,-1) as first_category_id,
           |a.first_category_name,
           |0 as merchant_flag,
           |a.sales_user_id,
           |a.order_code,
           |a.order_item_num
           |from #orderTempView# a left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
           |where a.merchant_flag=1
           |
           |) c
           |group by c.company_id,c.merchant_id
         """.stripMargin

  /**
   * Gives one row per company, merchant, first category and visitor, for behaviour events with
   * event_name 2 or 16 on dt, matched to products by mp_id. The visitor id is user_id, or guid
   * when user_id is null, and the same NVL appears in the grouping. As a result, each visitor id
   * occurs once per bucket, and the later distinct counts work on these ids. A user_id value and a
   * guid value are never merged into one id.
   */
  val behaviorSql =
    """
      |select
      |a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(a.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(collect_set(a.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(a.merchant_code)[0],"") as merchant_code,
      |NVL(collect_set(a.merchant_flag)[0],-1) as merchant_flag,
      |NVL(a.first_category_id,-1) as first_category_id,
      |NVL(collect_set(a.first_category_name)[0],"") as first_category_name,
      |NVL(b.user_id,b.guid) as behavior_user_id,
      |collect_set(a.is_test_merchant)[0] as is_test_merchant
      |from
      |dw.bi_merchant_product a
      |join dw.bi_user_behavior_inc b
      |on a.company_id = b.company_id and a.id = b.mp_id and a.env='#env#' and b.env='#env#' and b.dt='#dt#' and (b.event_name=2 or b.event_name=16)
      |where a.env='#env#'
      |group by a.company_id,NVL(a.merchant_id,-1),a.first_category_id,NVL(b.user_id,b.guid)
    """.stripMargin

  /**
   * uv per flag-1 merchant and category counts distinct visitor ids. The six behaviour queries put
   * merchant_flag before first_category_id, unlike the order queries, and they must all keep one
   * column order among themselves. This is because Dataset.union pairs columns by position, not by
   * name.
   */
  val merchantCategoryBehaviorCalcSql =
    """
      |select
      |a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(a.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(collect_set(a.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(a.merchant_code)[0],"") as merchant_code,
      |1 as merchant_flag,
      |NVL(a.first_category_id,-1) as first_category_id,
      |NVL(collect_set(a.first_category_name)[0],"") as first_category_name,
      |count(distinct behavior_user_id) as uv
      |from #behaviorTempView# a
      |where a.merchant_flag=1
      |group by a.company_id,NVL(a.merchant_id,-1),a.first_category_id
    """.stripMargin

  /**
   * Counts visitors per flag-1 merchant across all categories, with category 0. A visitor active
   * in three categories of the merchant counts 3 times over the category rows but once here.
   */
  val merchantBehaviorCalcSql =
    """
      |select
      |a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(a.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(collect_set(a.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(a.merchant_code)[0],"") as merchant_code,
      |1 as merchant_flag,
      |0 as first_category_id,
      |"" first_category_name,
      |count(distinct a.behavior_user_id) as uv
      |from #behaviorTempView# a
      |where a.merchant_flag=1
      |group by a.company_id,NVL(a.merchant_id,-1)
    """.stripMargin

  /**
   * Counts non-test visitors per category for the whole company at flag 2. The grouping uses
   * first_category_id as it is, since behaviorSql has already turned null into -1.
   */
  val platformCategoryBehaviorCalcSql =
    """
    |select
    |a.company_id,
    |-1 as parent_merchant_id,
    |"" as parent_merchant_name,
    |"" as parent_merchant_code,
    |-1 merchant_id,
    |"" as merchant_name,
    |"" as merchant_code,
    |2 as merchant_flag,
    |a.first_category_id,
    |NVL(collect_set(a.first_category_name)[0],"") as first_category_name,
    |count(distinct a.behavior_user_id) as uv
    |from #behaviorTempView# a
    |where a.is_test_merchant=0
    |group by a.company_id,a.first_category_id
  """.stripMargin

  /**
   * Counts distinct visitors of non-test merchants across the company. This is the behaviour row
   * keyed by merchant_id -1, category 0 and flag 2.
   */
  val platformBehaviorCalcSql =
    """
    |select
    |a.company_id,
    |-1 as parent_merchant_id,
    |"" as parent_merchant_name,
    |"" as parent_merchant_code,
    |-1 merchant_id,
    |"" as merchant_name,
    |"" as merchant_code,
    |2 as merchant_flag,
    |0 first_category_id,
    |"" as first_category_name,
    |count(distinct a.behavior_user_id) as uv
    |from #behaviorTempView# a
    |where a.is_test_merchant=0
    |group by a.company_id
  """.stripMargin

  /**
   * Counts visitors per shop and category. Flag-0 rows stay under their own merchant, and flag-1
   * rows move to their parent merchant, with the grandparent taken from dw.bi_merchant. Both
   * branches land on the same merchant id before the distinct count. So a visitor who saw products
   * of a child merchant and of its parent in one category counts once in the parent's row.
   */
  val shopCategoryBehaviorCalcSql =
    """
    |select
    |c.company_id,
    |NVL(collect_set(c.parent_merchant_id)[0],-1) as parent_merchant_id,
    |NVL(collect_set(c.parent_merchant_name)[0],"") as parent_merchant_name,
    |NVL(collect_set(c.parent_merchant_code)[0],"") as parent_merchant_code,
    |c.merchant_id,
    |NVL(collect_set(c.merchant_name)[0],"") as merchant_name,
    |NVL(collect_set(c.merchant_code)[0],"") as merchant_code,
    |0 merchant_flag,
    |NVL(c.first_category_id,-1) as first_category_id,
    |NVL(collect_set(c.first_category_name)[0],"") as first_category_name,
    |count(distinct c.behavior_user_id) as uv
    |from
    |(
    |select
    |company_id,
    |NVL(parent_merchant_id,-1) as parent_merchant_id,
    |parent_merchant_name,
    |parent_merchant_code,
    |NVL(merchant_id,-1) as merchant_id,
    |NVL(merchant_name,"") as merchant_name,
    |NVL(merchant_code,"") as merchant_code,
    |0 as merchant_flag,
    |first_category_id,
    |first_category_name as first_category_name,
    |behavior_user_id
    |from #behaviorTempView#
    |where merchant_flag=0
    |union all
    |
    |select
    |a.company_id,
    |NVL(b.parent_id,-1) as parent_merchant_id,
    |b.parent_merchant_name,
    |b.parent_merchant_code,
    |NVL(a.parent_merchant_id,-1) as merchant_id,
    |NVL(a.parent_merchant_name,"") as merchant_name,
    |NVL(a.parent_merchant_code,"") as merchant_code,
    |0 as merchant_flag,
    |a.first_category_id,
    |a.first_category_name as first_category_name,
    |a.behavior_user_id
    |from #behaviorTempView# a left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
    |where a.merchant_flag=1
    |
    |) c
    |group by c.company_id,c.merchant_id,c.first_category_id
  """.stripMargin

  /**
   * Counts shop visitors across all categories. The inner branches still carry category columns,
   * but the outer grouping ignores them and writes category 0.
   */
  val shopBehaviorCalcSql =
    """
      |select
      |c.company_id,
      |NVL(collect_set(c.parent_merchant_id)[0],-1) as parent_merchant_id,
      |NVL(collect_set(c.parent_merchant_name)[0],"") as parent_merchant_name,
      |NVL(collect_set(c.parent_merchant_code)[0],"") as parent_merchant_code,
      |c.merchant_id,
      |NVL(collect_set(c.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(c.merchant_code)[0],"") as merchant_code,
      |0 merchant_flag,
      |0 first_category_id,
      |"" first_category_name,
      |count(distinct c.behavior_user_id) as uv
      |from
      |(
      |select
      |company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |parent_merchant_code,
      |NVL(merchant_id,-1) as merchant_id,
      |NVL(merchant_name,"") as merchant_name,
      |NVL(merchant_code,"") as merchant_code,
      |0 as merchant_flag,
      |NVL(first_category_id,-1) as first_category_id,
      |NVL(first_category_name,"") as first_category_name,
      |behavior_user_id
      |from #behaviorTempView#
      |where merchant_flag=0
      |union all
      |
      |select
      |a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |b.parent_merchant_code,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |NVL(a.parent_merchant_name,"") as merchant_name,
      |NVL(a.parent_merchant_code,"") as merchant_code,
      |0 as merchant_flag,
      |a.first_category_id,
      |a.first_category_name,
      |a.behavior_user_id
      |from #behaviorTempView# a left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag=1
      |
      |) c
      |group by c.company_id,c.merchant_id
    """.stripMargin

  /**
   * Loads the per-product rows of dt for the env from dr.bi_merchant_product_daily. Null merchant,
   * flag and category keys become -1 and null labels become empty strings, so the roll-ups group
   * such rows together. The metrics pass through unchanged for summing later, and is_visited and
   * type_of_product are kept only to derive view_sku_num.
   */
  val merchantProductSql =
    """
      |select a.company_id,
      |NVL(a.parent_merchant_id,-1) as parent_merchant_id,
      |a.parent_merchant_name,
      |a.parent_merchant_code,
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(a.merchant_name,"") as merchant_name,
      |NVL(a.merchant_code,"") as merchant_code,
      |NVL(a.merchant_flag,-1) as merchant_flag,
      |NVL(a.first_category_id,-1) as first_category_id,
      |NVL(a.first_category_name,"") as first_category_name,
      |a.sales_num,
      |a.sales_amount,
      |a.sales_amount_total,
      |a.pv,
      |a.is_visited,
      |a.type_of_product,
      |a.add_cart_num,
      |a.user_repeat_purchase_order_num,
      |a.remove_cart_num,
      |a.favorite_sku_num,
      |a.share_sku_num,
      |a.is_test_merchant
      |from
      |dr.bi_merchant_product_daily a
      |where a.env='#env#' and a.dt='#dt#'
    """.stripMargin

  /**
   * Sums each product metric per flag-1 merchant and category, with NVL turning an all-null sum
   * into 0. view_sku_num counts product rows visited on the day whose type_of_product is 0, 2 or
   * 4. Example: four visited rows of types 0, 3, 2 and 1 give 2.
   */
  val merchantProductMerchantCategoryCalcSql =
    """
      |select a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(a.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(collect_set(a.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(a.merchant_code)[0],"") as merchant_code,
      |1 merchant_flag,
      |NVL(a.first_category_id,-1) as first_category_id,
      |NVL(collect_set(a.first_category_name)[0],"") as first_category_name,
      |NVL(sum(a.sales_num),0) sales_num,
      |NVL(sum(a.sales_amount),0) as sales_amount,
      |NVL(sum(a.sales_amount_total),0) as sales_amount_total,
      |NVL(sum(a.pv),0) as pv,
      |NVL(sum(if((a.is_visited=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4)),1,0)),0) as view_sku_num,
      |NVL(sum(a.add_cart_num),0) as add_cart_num,
      |NVL(sum(a.user_repeat_purchase_order_num),0) as user_repeat_purchase_order_num,
      |NVL(sum(a.remove_cart_num),0) as remove_cart_num,
      |NVL(sum(a.favorite_sku_num),0) as favorite_sku_num,
      |NVL(sum(a.share_sku_num),0) as share_sku_num
      |from #merchantProductTempView# a
      |where a.merchant_flag=1
      |group by a.company_id,a.merchant_id,a.first_category_id
    """.stripMargin

  /**
   * Gives the same sums per flag-1 merchant over all categories, with category 0. Unlike the
   * distinct counts of the order and behaviour queries, these sums are additive, so this row
   * equals the sum of the merchant's category rows from the query above.
   */
  val merchantProductMerchantCalcSql =
    """
      |select a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(a.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(collect_set(a.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(a.merchant_code)[0],"") as merchant_code,
      |1 as merchant_flag,
      |0 first_category_id,
      |"" first_category_name,
      |NVL(sum(a.sales_num),0) sales_num,
      |NVL(sum(a.sales_amount),0) as sales_amount,
      |NVL(sum(a.sales_amount_total),0) as sales_amount_total,
      |NVL(sum(a.pv),0) as pv,
      |NVL(sum(if((a.is_visited=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4)),1,0)),0) as view_sku_num,
      |NVL(sum(a.add_cart_num),0) as add_cart_num,
      |NVL(sum(a.user_repeat_purchase_order_num),0) as user_repeat_purchase_order_num,
      |NVL(sum(a.remove_cart_num),0) as remove_cart_num,
      |NVL(sum(a.favorite_sku_num),0) as favorite_sku_num,
      |NVL(sum(a.share_sku_num),0) as share_sku_num
      |from #merchantProductTempView# a
      |where a.merchant_flag=1
      |group by a.company_id,a.merchant_id
    """.stripMargin

  /**
   * Gives platform-wide sums per category at flag 2, over the product rows of non-test merchants,
   * whatever their merchant_flag.
   */
  val platformCategoryMerchantProductCalcSql =
    """
    |select a.company_id,
    |-1 parent_merchant_id,
    |"" parent_merchant_name,
    |"" parent_merchant_code,
    |-1 merchant_id,
    |"" merchant_name,
    |"" merchant_code,
    |2 as merchant_flag,
    |NVL(a.first_category_id,-1) as first_category_id,
    |NVL(collect_set(a.first_category_name)[0],"") as first_category_name,
    |NVL(sum(a.sales_num),0) sales_num,
    |NVL(sum(a.sales_amount),0) as sales_amount,
    |NVL(sum(a.sales_amount_total),0) as sales_amount_total,
    |NVL(sum(a.pv),0) as pv,
    |NVL(sum(if((a.is_visited=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4)),1,0)),0) as view_sku_num,
    |NVL(sum(a.add_cart_num),0) as add_cart_num,
    |NVL(sum(a.user_repeat_purchase_order_num),0) as user_repeat_purchase_order_num,
    |NVL(sum(a.remove_cart_num),0) as remove_cart_num,
    |NVL(sum(a.favorite_sku_num),0) as favorite_sku_num,
    |NVL(sum(a.share_sku_num),0) as share_sku_num
    |from #merchantProductTempView# a
    |where a.is_test_merchant=0
    |group by a.company_id,a.first_category_id
  """.stripMargin

  /**
   * Gives one all-category platform row per company, totalling every non-test product row of the
   * day.
   */
  val platformMerchantProductCalcSql =
    """
    |select a.company_id,
    |-1 parent_merchant_id,
    |"" parent_merchant_name,
    |"" parent_merchant_code,
    |-1 merchant_id,
    |"" merchant_name,
    |"" merchant_code,
    |2 merchant_flag,
    |0 first_category_id,
    |"" first_category_name,
    |NVL(sum(a.sales_num),0) sales_num,
    |NVL(sum(a.sales_amount),0) as sales_amount,
    |NVL(sum(a.sales_amount_total),0) as sales_amount_total,
    |NVL(sum(a.pv),0) as pv,
    |NVL(sum(if((a.is_visited=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4)),1,0)),0) as view_sku_num,
    |NVL(sum(a.add_cart_num),0) as add_cart_num,
    |NVL(sum(a.user_repeat_purchase_order_num),0) as user_repeat_purchase_order_num,
    |NVL(sum(a.remove_cart_num),0) as remove_cart_num,
    |NVL(sum(a.favorite_sku_num),0) as favorite_sku_num,
    |NVL(sum(a.share_sku_num),0) as share_sku_num
    |from #merchantProductTempView# a
    |where a.is_test_merchant=0
    |group by a.company_id
  """.stripMargin

  /**
   * Gives shop-level sums per category over the union of flag-0 rows, under their own merchant,
   * and flag-1 rows re-keyed to their parent. Example: a flag-1 merchant with parent 3 sold 5
   * units and merchant 3 itself sold 2 in the same category, so the shop row for merchant 3 has
   * sales_num 7. The two branches list the same columns in the same order, which the positional
   * union needs.
   */
  val shopCategoryMerchantProductCalcSql =
    """
    |select c.company_id,
    |NVL(collect_set(c.parent_merchant_id)[0],-1) as parent_merchant_id,
    |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
    |collect_set(c.parent_merchant_code)[0] as parent_merchant_code,
    |NVL(c.merchant_id,-1) as merchant_id,
    |NVL(collect_set(c.merchant_name)[0],"") as merchant_name,
    |NVL(collect_set(c.merchant_code)[0],"") as merchant_code,
    |0 merchant_flag,
    |NVL(c.first_category_id,-1) as first_category_id,
    |NVL(collect_set(c.first_category_name)[0],"") as first_category_name,
    |NVL(sum(c.sales_num),0) sales_num,
    |NVL(sum(c.sales_amount),0) as sales_amount,
    |NVL(sum(c.sales_amount_total),0) as sales_amount_total,
    |NVL(sum(c.pv),0) as pv,
    |NVL(sum(if((c.is_visited=1 and (c.type_of_product=0 or c.type_of_product=2 or c.type_of_product=4)),1,0)),0) as view_sku_num,
    |NVL(sum(c.add_cart_num),0) as add_cart_num,
    |NVL(sum(c.user_repeat_purchase_order_num),0) as user_repeat_purchase_order_num,
    |NVL(sum(c.remove_cart_num),0) as remove_cart_num,
    |NVL(sum(c.favorite_sku_num),0) as favorite_sku_num,
    |NVL(sum(c.share_sku_num),0) as share_sku_num
    |from
    |(
    |select company_id,
    |NVL(parent_merchant_id,-1) as parent_merchant_id,
    |parent_merchant_name,
    |parent_merchant_code,
    |NVL(merchant_id,-1) as merchant_id,
    |NVL(merchant_name,"") as merchant_name,
    |NVL(merchant_code,"") as merchant_code,
    |0 merchant_flag,
    |NVL(first_category_id,-1) as first_category_id,
    |NVL(first_category_name,"") as first_category_name,
    |sales_num,
    |sales_amount,
    |sales_amount_total,
    |pv,
    |is_visited,
    |type_of_product,
    |add_cart_num,
    |user_repeat_purchase_order_num,
    |remove_cart_num,
    |favorite_sku_num,
    |share_sku_num
    |from #merchantProductTempView#
    |where merchant_flag=0
    |union all
    |
    |select a.company_id,
    |NVL(b.parent_id,-1) as parent_merchant_id,
    |b.parent_merchant_name,
    |b.parent_merchant_code,
    |NVL(a.parent_merchant_id,-1) as merchant_id,
    |NVL(a.parent_merchant_name,"") as merchant_name,
    |NVL(a.parent_merchant_code,"") as merchant_code,
    |0 merchant_flag,
    |NVL(a.first_category_id,-1) as first_category_id,
    |NVL(a.first_category_name,"") as first_category_name,
    |a.sales_num,
    |a.sales_amount,
    |a.sales_amount_total,
    |a.pv,
    |a.is_visited,
    |a.type_of_product,
    |a.add_cart_num,
    |a.user_repeat_purchase_order_num,
    |a.remove_cart_num,
    |a.favorite_sku_num,
    |a.share_sku_num
    |from #merchantProductTempView# a left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
    |where a.merchant_flag=1
    |
    |) c
    |group by c.company_id,c.merchant_id,c.first_category_id
  """.stripMargin

  /**
   * Gives shop sums across all categories. Here the inner branches pass the source merchant_flag
   * through instead of writing 0, but the outer select fixes flag 0. The output therefore has the
   * same key shape as the other shop queries.
   */
  val shopMerchantProductCalcSql =
    """
      |select c.company_id,
      |NVL(collect_set(c.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(c.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(c.merchant_id,-1) as merchant_id,
      |NVL(collect_set(c.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(c.merchant_code)[0],"") as merchant_code,
      |0 merchant_flag,
      |0 first_category_id,
      |"" first_category_name,
      |NVL(sum(c.sales_num),0) sales_num,
      |NVL(sum(c.sales_amount),0) as sales_amount,
      |NVL(sum(c.sales_amount_total),0) as sales_amount_total,
      |NVL(sum(c.pv),0) as pv,
      |NVL(sum(if((c.is_visited=1 and (c.type_of_product=0 or c.type_of_product=2 or c.type_of_product=4)),1,0)),0) as view_sku_num,
      |NVL(sum(c.add_cart_num),0) as add_cart_num,
      |NVL(sum(c.user_repeat_purchase_order_num),0) as user_repeat_purchase_order_num,
      |NVL(sum(c.remove_cart_num),0) as remove_cart_num,
      |NVL(sum(c.favorite_sku_num),0) as favorite_sku_num,
      |NVL(sum(c.share_sku_num),0) as share_sku_num
      |from
      |(
      |select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |parent_merchant_code,
      |NVL(merchant_id,-1) as merchant_id,
      |NVL(merchant_name,"") as merchant_name,
      |NVL(merchant_code,"") as merchant_code,
      |NVL(merchant_flag,-1) as merchant_flag,
      |NVL(first_category_id,-1) as first_category_id,
      |NVL(first_category_name,"") as first_category_name,
      |sales_num,
      |sales_amount,
      |sales_amount_total,
      |pv,
      |is_visited,
      |type_of_product,
      |add_cart_num,
      |user_repeat_purchase_order_num,
      |remove_cart_num,
      |favorite_sku_num,
      |share_sku_num
      |from #merchantProductTempView# a
      |where a.merchant_flag=0
      |
      |union all
      |
      |select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |b.parent_merchant_code,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |NVL(a.parent_merchant_name,"") as merchant_name,
      |NVL(a.parent_merchant_code,"") as merchant_code,
      |NVL(a.merchant_flag,-1) as merchant_flag,
      |NVL(a.first_category_id,-1) as first_category_id,
      |NVL(a.first_category_name,"") as first_category_name,
      |a.sales_num,
      |a.sales_amount,
      |a.sales_amount_total,
      |a.pv,
      |a.is_visited,
      |a.type_of_product,
      |a.add_cart_num,
      |a.user_repeat_purchase_order_num,
      |a.remove_cart_num,
      |a.favorite_sku_num,
      |a.share_sku_num
      |from #merchantProductTempView# a left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag=1
      |
      |) c
      |group by c.company_id,c.merchant_id
    """.stripMargin

  /**
   * Pairs every product of the env in dw.bi_merchant_product with each
   * dr.bi_merchant_product_daily row, from start_dt to dt, on which it had sales_order_num above
   * 0. total_id is the product id, and sales_id repeats it only when such a row exists; otherwise
   * it is null. A product with sales on several days yields one row per such day. The filters on b
   * sit in the ON clause, so products with no sale in the window are kept with a null sales_id.
   */
  val unsalableProductSql =
    """
      |select a.company_id,
      |NVL(a.parent_merchant_id,-1) as parent_merchant_id,
      |NVL(a.parent_merchant_name,"") as parent_merchant_name,
      |NVL(a.parent_merchant_code,"") as parent_merchant_code,
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(a.merchant_name,"") as merchant_name,
      |NVL(a.merchant_code,"") as merchant_code,
      |NVL(a.merchant_flag,-1) as merchant_flag,
      |NVL(a.first_category_id,-1) as first_category_id,
      |NVL(a.first_category_name,"") as first_category_name,
      |a.management_state,
      |a.type_of_product,
      |a.first_shelf_time,
      |a.id as total_id,
      |b.id as sales_id,
      |a.is_test_merchant
      |from
      |dw.bi_merchant_product a
      |left join
      |dr.bi_merchant_product_daily b
      |on a.company_id = b.company_id and a.id = b.id and a.env='#env#' and b.env='#env#' and b.dt>='#start_dt#' and b.dt<='#dt#' and b.sales_order_num>0
      |where a.env='#env#'
    """.stripMargin

  /**
   * put_on_sale_sku_num counts distinct products with management_state=1 and type_of_product 0, 2
   * or 4; the spu count uses types 0, 3 or 4. unsalable_product_num subtracts the distinct sold
   * ids of on-sale products of types 0, 2 or 4 from that sku count. For 10 such products on sale, 4 of which sold in
   * the window, the result is 6. first_put_on_sale_sku_num sums the rows whose first_shelf_time
   * falls on dt.
   */
  val merchantCategoryUnsalableProductCalcSql =
    """
      |select a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(a.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(collect_set(a.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(a.merchant_code)[0],"") as merchant_code,
      |1 as merchant_flag,
      |first_category_id,
      |NVL(collect_set(a.first_category_name)[0],"") as first_category_name,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.total_id,null)) as put_on_sale_sku_num,
      |NVL(sum(if(to_date(a.first_shelf_time)='#dt#',1,0)),0) as first_put_on_sale_sku_num,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=3 or a.type_of_product=4),a.total_id,null)) as put_on_sale_spu_num,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.total_id,null)) - count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.sales_id,null)) as unsalable_product_num
      |from #unsalableProductTempView# a
      |where a.merchant_flag=1
      |group by a.company_id,a.merchant_id,a.first_category_id
      |
    """.stripMargin

  /**
   * Gives product counts for each flag-1 merchant across categories, with category 0, using the
   * same formulas as the category query above. A product counted as on sale in any of the
   * merchant's category rows counts once here.
   */
  val merchantUnsalableProductCalcSql =
    """
      |select a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(a.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(a.merchant_id,-1) as merchant_id,
      |NVL(collect_set(a.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(a.merchant_code)[0],"") as merchant_code,
      |1 as merchant_flag,
      |0 as first_category_id,
      |"" as first_category_name,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.total_id,null)) as put_on_sale_sku_num,
      |NVL(sum(if(to_date(a.first_shelf_time)='#dt#',1,0)),0) as first_put_on_sale_sku_num,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=3 or a.type_of_product=4),a.total_id,null)) as put_on_sale_spu_num,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.total_id,null)) - count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.sales_id,null)) as unsalable_product_num
      |from #unsalableProductTempView# a
      |where a.merchant_flag=1
      |group by a.company_id,a.merchant_id
      |
    """.stripMargin

  /**
   * Gives platform product counts per category over non-test merchants, at flag 2.
   * first_category_id is used as it is, already -1 where the source was null.
   */
  val platformCategoryUnsalableProductCalcSql =
    """
      |select a.company_id,
      |-1 as parent_merchant_id,
      |"" as parent_merchant_name,
      |"" as parent_merchant_code,
      |-1 as merchant_id,
      |"" as merchant_name,
      |"" as merchant_code,
      |2 merchant_flag,
      |a.first_category_id,
      |NVL(collect_set(a.first_category_name)[0],"") as first_category_name,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.total_id,null)) as put_on_sale_sku_num,
      |NVL(sum(if(to_date(a.first_shelf_time)='#dt#',1,0)),0) as first_put_on_sale_sku_num,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=3 or a.type_of_product=4),a.total_id,null)) as put_on_sale_spu_num,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.total_id,null)) - count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.sales_id,null)) as unsalable_product_num
      |from #unsalableProductTempView# a
      |where a.is_test_merchant=0
      |group by a.company_id,a.first_category_id
      |
    """.stripMargin

  /**
   * Gives one platform row per company with the on-sale, first-shelved and unsold product counts
   * over every non-test product.
   */
  val platformUnsalableProductCalcSql =
    """
      |select a.company_id,
      |-1 as parent_merchant_id,
      |"" as parent_merchant_name,
      |"" as parent_merchant_code,
      |-1 as merchant_id,
      |"" as merchant_name,
      |"" as merchant_code,
      |2 merchant_flag,
      |0 first_category_id,
      |"" first_category_name,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.total_id,null)) as put_on_sale_sku_num,
      |NVL(sum(if(to_date(a.first_shelf_time)='#dt#',1,0)),0) as first_put_on_sale_sku_num,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=3 or a.type_of_product=4),a.total_id,null)) as put_on_sale_spu_num,
      |count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.total_id,null)) - count(distinct if(a.management_state=1 and (a.type_of_product=0 or a.type_of_product=2 or a.type_of_product=4),a.sales_id,null)) as unsalable_product_num
      |from #unsalableProductTempView# a
      |where a.is_test_merchant=0
      |group by a.company_id
      |
    """.stripMargin

  /**
   * Gives shop product counts per category: flag-0 products under their own merchant, and flag-1
   * products under their parent merchant with the grandparent from dw.bi_merchant. Example: parent
   * 3 has 4 on-sale type-0 products, 1 of them sold in the window. A flag-1 child adds 2 further
   * on-sale products, none sold. The row for merchant 3 then has put_on_sale_sku_num 6 and
   * unsalable_product_num 5.
   */
  val shopCategoryUnsalableProductCalcSql =
    """
      |select c.company_id,
      |NVL(collect_set(c.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(c.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(c.merchant_id,-1) as merchant_id,
      |NVL(collect_set(c.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(c.merchant_code)[0],"") as merchant_code,
      |0 as merchant_flag,
      |NVL(c.first_category_id,-1) as first_category_id,
      |NVL(collect_set(c.first_category_name)[0],"") as first_category_name,
      |count(distinct if(c.management_state=1 and (c.type_of_product=0 or c.type_of_product=2 or c.type_of_product=4),c.total_id,null)) as put_on_sale_sku_num,
      |NVL(sum(if(to_date(c.first_shelf_time)='#dt#',1,0)),0) as first_put_on_sale_sku_num,
      |count(distinct if(c.management_state=1 and (c.type_of_product=0 or c.type_of_product=3 or c.type_of_product=4),c.total_id,null)) as put_on_sale_spu_num,
      |count(distinct if(c.management_state=1 and (c.type_of_product=0 or c.type_of_product=2 or c.type_of_product=4),c.total_id,null)) - count(distinct if(c.management_state=1 and (c.type_of_product=0 or c.type_of_product=2 or c.type_of_product=4),c.sales_id,null)) as unsalable_product_num
      |from
      |(
      |select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name as parent_merchant_name,
      |parent_merchant_code as parent_merchant_code,
      |NVL(merchant_id,-1) as merchant_id,
      |NVL(merchant_name,"") as merchant_name,
      |NVL(merchant_code,"") as merchant_code,
      |0 as merchant_flag,
      |NVL(first_category_id,-1) as first_category_id,
      |NVL(first_category_name,"") as first_category_name,
      |management_state,
      |type_of_product,
      |first_shelf_time,
      |total_id,
      |sales_id
      |from
      |#unsalableProductTempView#
      |where merchant_flag=0
      |
      |union all
      |
      |select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |b.parent_merchant_code,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |NVL(a.parent_merchant_name,"") as merchant_name,
      |NVL(a.parent_merchant_code,"") as merchant_code,
      |0 as merchant_flag,
      |NVL(a.first_category_id,-1) as first_category_id,
      |NVL(a.first_category_name,"") as first_category_name,
      |a.management_state,
      |a.type_of_product,
      |a.first_shelf_time,
      |a.total_id,
      |a.sales_id
      |from #unsalableProductTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag=1
      |
      |)c
      |group by c.company_id,c.merchant_id,c.first_category_id
    """.stripMargin

  /**
   * Gives shop product counts across all categories. Both branches set category 0 before the
   * union, and the first branch passes merchant_flag through, which is 0 there because of its
   * filter.
   */
  val shopUnsalableProductCalcSql =
    """
      |select c.company_id,
      |NVL(collect_set(c.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |collect_set(c.parent_merchant_code)[0] as parent_merchant_code,
      |NVL(c.merchant_id,-1) as merchant_id,
      |NVL(collect_set(c.merchant_name)[0],"") as merchant_name,
      |NVL(collect_set(c.merchant_code)[0],"") as merchant_code,
      |0 as merchant_flag,
      |0 first_category_id,
      |"" as first_category_name,
      |count(distinct if((c.management_state=1 and (c.type_of_product=0 or c.type_of_product=2 or c.type_of_product=4)),c.total_id,null)) as put_on_sale_sku_num,
      |NVL(sum(if(to_date(c.first_shelf_time)='#dt#',1,0)),0) as first_put_on_sale_sku_num,
      |count(distinct if((c.management_state=1 and (c.type_of_product=0 or c.type_of_product=3 or c.type_of_product=4)),c.total_id,null)) as put_on_sale_spu_num,
      |count(distinct if(c.management_state=1 and (c.type_of_product=0 or c.type_of_product=2 or c.type_of_product=4),c.total_id,null)) - count(distinct if(c.management_state=1 and (c.type_of_product=0 or c.type_of_product=2 or c.type_of_product=4),c.sales_id,null)) as unsalable_product_num
      |from
      |(
      |select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |parent_merchant_code,
      |NVL(merchant_id,-1) as merchant_id,
      |NVL(merchant_name,"") as merchant_name,
      |NVL(merchant_code,"") as merchant_code,
      |merchant_flag,
      |0 first_category_id,
      |"" first_category_name,
      |management_state,
      |type_of_product,
      |first_shelf_time,
      |total_id,
      |sales_id
      |from
      |#unsalableProductTempView#
      |where merchant_flag=0
      |union all
      |
      |select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |b.parent_merchant_code,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |NVL(a.parent_merchant_name,"") as merchant_name,
      |NVL(a.parent_merchant_code,"") as merchant_code,
      |0 as merchant_flag,
      |0  first_category_id,
      |"" first_category_name,
      |a.management_state,
      |a.type_of_product,
      |a.first_shelf_time,
      |a.total_id,
      |a.sales_id
      |from #unsalableProductTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag=1
      |
      |)c
      |group by c.company_id,c.merchant_id
    """.stripMargin

  /**
   * Holds the target table, qualified as database.table from the shared constants. calcAndSave
   * passes it to the insert helper for every day.
   */
  var tableName = DataBaseNameConstants.DR + "." + TableNameContants.BI_MERCHANT_CATEGORY_DAILY

  /**
   * Runs the whole pipeline once per day of the request's range, each day on its own. For each day
   * it builds the SQL for that dt, registers the source views, unions the roll-ups, joins them,
   * inserts the result and drops the views. No view carries over from one day to the next.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    // One session serves every day of the range, and all temporary views below are registered in
    // it.
    val spark: SparkSession = SparkSessionBuilder.build()

    // Steps from startDate to endDate one day at a time. Both dates must parse as joda DateTime
    // strings, or parse throws before any day is processed. Each step's day drives dt and the
    // sales window.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),
      DateTime.parse(dataSetRequest.endDate),
      Period.days(1))
      .foreach((day: DateTime) => {

        // dt is the day as a string. It replaces #dt# in every template and becomes data_dt in the
        // output.
        val dt = DateUtil.getDateDayString(day)

        // Copies env and the original range into a fresh request. Only env is read from it
        // afterwards, both for the SQL and for the insert.
        val newDataSetRequest: DataSetRequest = new DataSetRequest
        newDataSetRequest.setEnv(dataSetRequest.env)
        newDataSetRequest.setStartDate(dataSetRequest.startDate)
        newDataSetRequest.setEndDate(dataSetRequest.endDate)

        // Sets the start of the sales window for unsalable products, 60 days before the current
        // day. With b.dt>=start_dt and b.dt<=dt, a product counts as sold if it had a paid day
        // anywhere in those 61 days. Because b.dt is compared as a string, startDt and dt must
        // share one format.
        val startDt = DateUtil.getDaysBefore(
          new java.util.Date(day.getMillis), 60)

        // Fills #env# and #dt# in the order query. replaceAll treats its first argument as a
        // regular expression, and these placeholders hold no special characters, so they match
        // literally.
        val orderCalcSql = orderSql.replaceAll("#env#", newDataSetRequest.env)
          .replaceAll("#dt#", dt)

        val behaviorCalcSql = behaviorSql.replaceAll("#env#", newDataSetRequest.env)
          .replaceAll("#dt#", dt)

        val merchantProductCalcSql = merchantProductSql.replaceAll("#env#", newDataSetRequest.env)
          .replaceAll("#dt#", dt)

        // Only the unsalable query also takes #start_dt#, which bounds the sales window on b.dt.
        val unsalableProductCalcSql = unsalableProductSql.replaceAll("#env#", newDataSetRequest.env)
          .replaceAll("#dt#", dt).replaceAll("#start_dt#", startDt)

        // Each source view name gets a millisecond time suffix. The four prefixes differ, so names
        // within one day never clash. The roll-up templates receive these exact names through
        // their #...TempView# placeholders.
        val orderTempView = "bi_merchant_category_daily_order" + System.currentTimeMillis()
        val behaviorTempView = "bi_merchant_category_daily_behavior" + System.currentTimeMillis()
        val merchantProductTempView = "bi_merchant_category_daily_merchant_product" + System.currentTimeMillis()
        val unsalableProductTempView = "bi_merchant_category_daily_unsalable_product" + System.currentTimeMillis()

        // These registrations must come before the spark.sql calls below, which resolve view names
        // when each query is analysed. Nothing here caches the views, so each query that reads one
        // evaluates it again.
        spark.sql(orderCalcSql).createOrReplaceTempView(orderTempView)
        spark.sql(behaviorCalcSql).createOrReplaceTempView(behaviorTempView)
        spark.sql(merchantProductCalcSql).createOrReplaceTempView(merchantProductTempView)
        spark.sql(unsalableProductCalcSql).createOrReplaceTempView(unsalableProductTempView)

        // Stacks the six order roll-ups with Dataset.union, which keeps duplicates and pairs
        // columns by position. Every order query must therefore list the same columns in the same
        // order. Category rows and category-0 totals sit together in this DataFrame, told apart
        // only by first_category_id.
        val orderResultDF = spark.sql(merchantCategoryOrderCalcSql.replaceAll("#orderTempView#", orderTempView))
          .union(spark.sql(platformCategoryOrderCalcSql.replaceAll("#orderTempView#", orderTempView)))
          .union(spark.sql(shopCategoryOrderCalcSql.replaceAll("#orderTempView#", orderTempView)))
          .union(spark.sql(merchantOrderCalcSql.replaceAll("#orderTempView#", orderTempView)))
          .union(spark.sql(platformOrderCalcSql.replaceAll("#orderTempView#", orderTempView)))
          .union(spark.sql(shopOrderCalcSql.replaceAll("#orderTempView#", orderTempView)))

        // Registers the result as a view so that resultSql, which is a plain SQL string, can refer
        // to the unioned DataFrame by name.
        val orderResultTempView = "bi_merchant_category_daily_result_order" + System.currentTimeMillis()

        orderResultDF.createOrReplaceTempView(orderResultTempView)

        // Stacks the six behaviour roll-ups in the same way, giving uv keyed by company,
        // merchant_id, first_category_id and merchant_flag like the order rows, so the full joins
        // can match them.
        val behaviorResultDF =
          spark.sql(merchantCategoryBehaviorCalcSql.replaceAll("#behaviorTempView#", behaviorTempView))
            .union(spark.sql(platformCategoryBehaviorCalcSql.replaceAll("#behaviorTempView#", behaviorTempView)))
            .union(spark.sql(shopCategoryBehaviorCalcSql.replaceAll("#behaviorTempView#", behaviorTempView)))
            .union(spark.sql(merchantBehaviorCalcSql.replaceAll("#behaviorTempView#", behaviorTempView)))
            .union(spark.sql(platformBehaviorCalcSql.replaceAll("#behaviorTempView#", behaviorTempView)))
            .union(spark.sql(shopBehaviorCalcSql.replaceAll("#behaviorTempView#", behaviorTempView)))

        val behaviorResultTempView = "bi_merchant_category_daily_result_behavior" + System.currentTimeMillis()

        behaviorResultDF.createOrReplaceTempView(behaviorResultTempView)

        // Stacks the product-metric roll-ups in the same order of levels. Each query groups by its
        // own key, so within one query a key appears at most once.
        val merchantProductResultDF = spark.sql(merchantProductMerchantCategoryCalcSql.replaceAll("#merchantProductTempView#", merchantProductTempView))
          .union(spark.sql(platformCategoryMerchantProductCalcSql.replaceAll("#merchantProductTempView#", merchantProductTempView)))
          .union(spark.sql(shopCategoryMerchantProductCalcSql.replaceAll("#merchantProductTempView#", merchantProductTempView)))
          .union(spark.sql(merchantProductMerchantCalcSql.replaceAll("#merchantProductTempView#", merchantProductTempView)))
          .union(spark.sql(platformMerchantProductCalcSql.replaceAll("#merchantProductTempView#", merchantProductTempView)))
          .union(spark.sql(shopMerchantProductCalcSql.replaceAll("#merchantProductTempView#", merchantProductTempView)))

        val merchantProductResultTempView = "bi_merchant_category_daily_result_merchant_product" + System.currentTimeMillis()

        merchantProductResultDF.createOrReplaceTempView(merchantProductResultTempView)

        // The unsalable roll-ups also need #dt# filled in, because first_put_on_sale_sku_num
        // compares to_date(first_shelf_time) with that day.
        val unsalableProductResultDF =
          spark.sql(merchantCategoryUnsalableProductCalcSql.replaceAll("#unsalableProductTempView#", unsalableProductTempView).replaceAll("#dt#", dt))
          .union(spark.sql(platformCategoryUnsalableProductCalcSql.replaceAll("#unsalableProductTempView#", unsalableProductTempView).replaceAll("#dt#", dt)))
          .union(spark.sql(shopCategoryUnsalableProductCalcSql.replaceAll("#unsalableProductTempView#", unsalableProductTempView).replaceAll("#dt#", dt)))
          .union(spark.sql(merchantUnsalableProductCalcSql.replaceAll("#unsalableProductTempView#", unsalableProductTempView).replaceAll("#dt#", dt)))
          .union(spark.sql(platformUnsalableProductCalcSql.replaceAll("#unsalableProductTempView#", unsalableProductTempView).replaceAll("#dt#", dt)))
          .union(spark.sql(shopUnsalableProductCalcSql.replaceAll("#unsalableProductTempView#", unsalableProductTempView).replaceAll("#dt#", dt)))

        val unsalableProductResultTempView = "bi_merchant_category_daily_result_unsalable_product" + System.currentTimeMillis()

        unsalableProductResultDF.createOrReplaceTempView(unsalableProductResultTempView)

        // Merges the four result views with three nested full joins on company_id, merchant_id,
        // first_category_id and merchant_flag, so a key present in any source yields a row. Orders
        // with behaviour give c, c with product metrics gives e, and e with unsalable counts gives
        // the final row. COALESCE takes each key and label from the first side that has it. A
        // metric from a side without the key stays null, except view_sku_num, which defaults to 0.
        // Example: a merchant with visitors but no paid orders gets uv and a null order_num.
        var resultSql =
          """
            |select
            |COALESCE(e.merchant_id,f.merchant_id) as merchant_id,
            |COALESCE(e.merchant_code,f.merchant_code) as merchant_code,
            |COALESCE(e.merchant_name,f.merchant_name) as merchant_name,
            |COALESCE(e.parent_merchant_id,f.parent_merchant_id) as parent_merchant_id,
            |COALESCE(e.parent_merchant_code,f.parent_merchant_code) as parent_merchant_code,
            |COALESCE(e.parent_merchant_name,f.parent_merchant_name) as parent_merchant_name,
            |COALESCE(e.first_category_id,f.first_category_id) as first_category_id,
            |COALESCE(e.first_category_name,f.first_category_name) as first_category_name,
            |e.sales_amount,
            |e.sales_amount_total,
            |e.sales_num,
            |COALESCE(e.company_id,f.company_id) as company_id,
            |'#dt#' as data_dt,
            |e.sales_user_num,
            |e.pv,
            |e.uv,
            |f.put_on_sale_sku_num,
            |NVL(e.view_sku_num,0),
            |e.add_cart_num,
            |e.user_repeat_purchase_order_num,
            |e.order_num,
            |f.first_put_on_sale_sku_num,
            |f.put_on_sale_spu_num,
            |e.remove_cart_num,
            |e.favorite_sku_num,
            |e.share_sku_num,
            |f.unsalable_product_num,
            |COALESCE(e.merchant_flag,f.merchant_flag) as merchant_flag,
            |0 terminal_source
            |from
            |(
            |select
            |COALESCE(c.company_id,d.company_id) as company_id,
            |COALESCE(c.merchant_id,d.merchant_id) as merchant_id,
            |COALESCE(c.merchant_name,d.merchant_name) as merchant_name,
            |COALESCE(c.merchant_code,d.merchant_code) as merchant_code,
            |COALESCE(c.parent_merchant_id,d.parent_merchant_id) as parent_merchant_id,
            |COALESCE(c.parent_merchant_name,d.parent_merchant_name) as parent_merchant_name,
            |COALESCE(c.parent_merchant_code,d.parent_merchant_code) as parent_merchant_code,
            |COALESCE(c.first_category_id,d.first_category_id) as first_category_id,
            |COALESCE(c.first_category_name,d.first_category_name) as first_category_name,
            |COALESCE(c.merchant_flag,d.merchant_flag) as merchant_flag,
            |c.sales_user_num,
            |c.order_num,
            |c.uv,
            |d.sales_num,
            |d.sales_amount,
            |d.sales_amount_total,
            |d.pv,
            |d.view_sku_num,
            |d.add_cart_num,
            |d.user_repeat_purchase_order_num,
            |d.remove_cart_num,
            |d.favorite_sku_num,
            |d.share_sku_num
            |from
            |(
            |select
            |COALESCE(a.company_id,b.company_id) as company_id,
            |COALESCE(a.merchant_id,b.merchant_id) as merchant_id,
            |COALESCE(a.merchant_name,b.merchant_name) as merchant_name,
            |COALESCE(a.merchant_code,b.merchant_code) as merchant_code,
            |COALESCE(a.parent_merchant_id,b.parent_merchant_id) as parent_merchant_id,
            |COALESCE(a.parent_merchant_name,b.parent_merchant_name) as parent_merchant_name,
            |COALESCE(a.parent_merchant_code,b.parent_merchant_code) as parent_merchant_code,
            |COALESCE(a.first_category_id,b.first_category_id) as first_category_id,
            |COALESCE(a.first_category_name,b.first_category_name) as first_category_name,
            |COALESCE(a.merchant_flag,b.merchant_flag) as merchant_flag,
            |a.sales_user_num,
            |a.order_num,
            |b.uv
            |from
            |#orderResultTempView# a
            |full join
            |#behaviorResultTempView# b
            |on a.company_id = b.company_id and a.merchant_id = b.merchant_id
            |and a.first_category_id = b.first_category_id and a.merchant_flag=b.merchant_flag
            |) c full join #merchantProductResultTempView# d
            |on c.company_id = d.company_id and c.merchant_id = d.merchant_id
            |and c.first_category_id = d.first_category_id and c.merchant_flag=d.merchant_flag
            |) e full join #unsalableProductResultTempView# f
            |on e.company_id = f.company_id and e.merchant_id = f.merchant_id
            |and e.first_category_id = f.first_category_id and e.merchant_flag = f.merchant_flag
          """.stripMargin

        // The view names exist only at run time, so the placeholders are filled after the string
        // is built. #dt# becomes the literal data_dt on each row. The join keys are all non-null:
        // the source and roll-up queries turned missing ids into -1, and a null key would never
        // match.
        resultSql = resultSql.replaceAll("#orderResultTempView#", orderResultTempView)
          .replaceAll("#behaviorResultTempView#", behaviorResultTempView)
          .replaceAll("#merchantProductResultTempView#", merchantProductResultTempView)
          .replaceAll("#unsalableProductResultTempView#", unsalableProductResultTempView)
          .replaceAll("#dt#", dt)

        // Writes the joined rows for this env and dt into tableName through the shared helper. The
        // temporary views must still exist while it runs, because the query reads them by name.
        SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql, newDataSetRequest.env, dt, spark)

        // Drops all eight views once the day is written, so the next day's pass starts with none
        // of them. An exception thrown earlier in the day skips this call and leaves them
        // registered in the session.
        SQLUtil.dropTempTable(spark,
          orderTempView, behaviorTempView,
          merchantProductTempView,
          unsalableProductTempView,
          orderResultTempView,
          behaviorResultTempView,
          merchantProductResultTempView,
          unsalableProductResultTempView)

      })

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * Command-line entry point. EnvUtil.convert turns the arguments into a request, which must carry
   * env, startDate and endDate, since calcAndSave reads all three.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    this.calcAndSave(dataSetRequest)
  }

}
