/*
 * Computes daily product metrics for merchants and writes them, one day at a time, to one table at
 * six levels: merchant by first category, merchant overall, parent merchant by category, parent
 * merchant overall, company by category and company overall. For each day two SQL queries run on
 * the same base text, one for merchant_flag 1 and one for merchant_flag 0, and each gives one row
 * per merchant and first category. The flag-1 rows are written as they are, merged per merchant,
 * and rolled up onto their parent merchant, where they join the flag-0 parent's own rows. Counters
 * are summed at each step, while buyer and visitor ids travel as sets until the last step, so one
 * person is counted once per level. All levels share one 24-column row layout, read by position,
 * which must match the schema built before the write.
 */
package com.calvatro.horse.spark.dr.mp

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SparkSessionBuilder, TableNameContants, SQLUtil}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Dataset, Row}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable

/**
 * Holds the SQL fragments as fields; calcAndSave joins them into a query per merchant flag and per
 * day, and main only turns the arguments into a request before calling it.
 */
object BIProMerchantProductDaily extends DataSetCalcTrait[Object]{

  /**
   * Every env/dt filter on the joined day tables sits in the ON clause or inside the joined
   * subquery, so the left joins keep products with no activity that day; placed in WHERE they would
   * drop them. Orders and behaviour are gathered per product before the join, so a product stays
   * one row and the sums and counts are not multiplied by its order items or events. Columns come
   * out in a fixed order, 0 sales_num through 23 first_category_id, and every positional getAs
   * below and the schema depend on that order. User ids go through collect_set rather than
   * count(distinct) so higher levels can merge the sets. collect_set skips nulls, so a merchant with
   * no parent gets -1 and '' instead of null. The #env# and #dt# placeholders are filled with replaceAll,
   * which treats $ and \ in the substituted value as replacement syntax.
   */
  val merchantSql =
    """
      |select NVL(sum(b.sales_num),0) as sales_num,NVL(sum(b.sales_amount),0) as sales_amount,array_distinct(flatten(collect_list(c.user_ids))) as sales_user_num_set,NVL(sum(pv),0) as pv,
      |array_distinct(flatten(collect_list(d.uv_ids))) as uv_set,count(if(a.type_of_product=0 or a.type_of_product=2,a.id,null)) as put_on_sale_sku_num,
      |count(distinct if(b.pv>0,b.mp_id,null)) as view_sku_num,
      |NVL(sum(b.add_cart_num),0) as add_cart_num,NVL(sum(b.repeat_purchase_order_num),0) as repeat_purchase_order_num,
      |cast(size(array_distinct(flatten(collect_list(c.order_codes)))) as bigint) as order_num,count(if((a.type_of_product=0 or a.type_of_product=2) and to_date(a.first_shelf_time)='#dt#',1,null)) as first_put_on_sale_sku_num,
      |count(if(a.type_of_product=1 or a.type_of_product=3,a.id,null)) as put_on_sale_spu_num,NVL(sum(b.remove_cart_num),0) as remove_cart_num,
      |NVL(sum(b.favorite_sku_num),0) as favorite_sku_num,NVL(sum(b.share_sku_num),0) as share_sku_num,
      |count(if(a.is_unsalable_flag=1,a.id,null)) as unsalable_product_num,
      |0 terminal_source,a.merchant_id,a.merchant_name,NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,NVL(collect_set(a.parent_merchant_name)[0],'') as parent_merchant_name,
      |a.company_id,a.merchant_flag,a.first_category_id as first_category_id
      |from
      |dw.bi_merchant_product a left join
      |dr.merchant_product_daily b on a.company_id = b.company_id and a.id = b.mp_id and b.env='#env#' and b.dt='#dt#'
      |left join (select c.company_id,c.mp_id,collect_set(c.user_id) as user_ids,collect_set(c.order_code) as order_codes from dw.bi_order_item_inc c
      |left join dw.bi_order_inc e on c.company_id = e.company_id and c.order_code = e.order_code and e.env='#env#' and e.dt='#dt#'
      |where c.env='#env#' and c.dt='#dt#' group by c.company_id,c.mp_id) c on a.company_id = c.company_id and a.id = c.mp_id
      |left join (select company_id,mp_id,collect_set(if(user_id is not null,user_id,guid)) as uv_ids from dw.bi_user_behavior_inc
      |where env='#env#' and dt='#dt#' group by company_id,mp_id) d on a.company_id = d.company_id and a.id = d.mp_id
      |where a.management_state = 1 and a.env='#env#'
    """.stripMargin

  /**
   * Appended last, after any flag filter, so the query yields one row per merchant and first
   * category. The parent columns are not grouped on, which is why the select reads them through
   * collect_set(...)[0].
   */
  val groupSql=
    """
      | group by a.company_id,a.merchant_id,a.merchant_name,a.merchant_flag,a.first_category_id
    """.stripMargin


   // Begins with "and" because it extends the WHERE clause that closes merchantSql, so it must go
   // between merchantSql and groupSql; after the GROUP BY it would be invalid SQL.
   val merchantFlagSql=
     """
       | and a.merchant_flag=1
     """.stripMargin

   // Same shape as merchantFlagSql but selects merchant_flag 0, the merchants that the flag-1 rows
   // roll up to; used only for the parent query.
   val parentMerchantFlagSql=
     """
       | and a.merchant_flag=0
     """.stripMargin

  /**
   * Runs the whole pipeline once per day from startDate to endDate in steps of one day, each day
   * ending in its own write. Days run one after another inside foreach, so an exception on one day
   * stops the loop, and later days are not written in that call.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // Built once, before the loop, and shared by every day's queries, views and write.
    val spark = SparkSessionBuilder.build()
    //按天循环
    DateUtil.dateRange(
      DateTime.parse(dataSetRequest.startDate),
      DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      // This dt string fills every #dt# placeholder in both queries and the result select, where
      // it also becomes the data_dt column.
      val dt = DateUtil.getDateDayString(day)
      val newDataSetRequest=new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dataSetRequest.startDate)
      newDataSetRequest.setEndDate(dataSetRequest.endDate)

      // The order of concatenation matters: base query ending in WHERE, then the flag condition,
      // then the GROUP BY.
      var newMerchantSql=merchantSql + merchantFlagSql + groupSql

      newMerchantSql = newMerchantSql.replaceAll("#env#", newDataSetRequest.env).replaceAll("#dt#", dt)

      // Rows follow the 24-column order of merchantSql, so row(i) and getAs(i) below refer to
      // those positions.
      val merchantRDD=spark.sql(newMerchantSql).rdd
      // Cached because four pipelines below read merchantRDD (merchant by category, merchant
      // overall and both parent rollups); otherwise each branch would run the query again.
      merchantRDD.cache()

      //计算一级品类店铺

      val newMerchantRDDCategory=merchantRDD.map(row=>{
        // Counters start at zero, so a null set or amount leaves 0 rather than null in the output
        // row.
        var sales_user_num = 0L
        var sales_amount = BigDecimal(0)
        var uv = 0L
        if (row(2) != null) {
          // The distinct user array becomes a count, e.g. [u1,u2,u3] gives 3; this row is already
          // one merchant and one category, so nothing merges with it later.
          sales_user_num = row.getAs[mutable.WrappedArray[String]](2).toSet.size
        }
        if (row(4) != null) {
          uv = row.getAs[mutable.WrappedArray[String]](4).toSet.size
        }
        if(row(1) != null) {
          // The Java decimal is converted to a Scala BigDecimal on assignment; both fit the
          // DecimalType(18, 2) field.
          sales_amount = row.getAs[java.math.BigDecimal](1)
        }
        // Emits a final merchant-by-category row: counts at positions 2 and 4, every other column
        // passed through at the same position.
        Row(row(0),sales_amount,sales_user_num,row(3),uv,row(5),row(6),row(7),row(8),row(9),row(10),row(11),row(12),row(13),row(14),row(15),row(16),row(17),row(18),row(19),row(20),row(21),row(22),row(23))
      })

      //计算全店铺
      val newMerchantRDDAll=merchantRDD.map(line=>(line.getAs[java.math.BigDecimal]("company_id")
        +"_"+line.getAs[java.math.BigDecimal]("merchant_id"),line)).groupByKey().map(line=>{

        // groupByKey never produces an empty group, so head always exists; the key joins
        // company_id and merchant_id with underscores, so the group holds that merchant's rows for
        // all its categories.
        val list = line._2.toList
        val head = list.head

        // Descriptive columns come from the first row of the group, since every row in it belongs
        // to the same company and merchant.
        val terminal_source = head.getAs[Any](16)
        val merchant_id = head.getAs[Any](17)
        val merchant_name = head.getAs[Any](18)
        // The merchant-overall row clears the parent columns to -1L and "", the same values the
        // SQL uses when no parent exists.
        val parent_merchant_id = -1L
        val parent_merchant_name=""
        val company_id = head.getAs[Any](21)
        val merchant_flag = head.getAs[Any](22)
        // A first_category_id of 0 marks the row that spans all categories; 0L rather than 0
        // matches the LongType field.
        val first_category_id = 0L

        //累加各指标，两个set去重合并
        var sales_num=0L
        var sales_amount=BigDecimal(0)
        var pv=0L
        var put_on_sale_sku_num=0L
        var view_sku_num=0L
        var add_cart_num=0L
        var repeat_purchase_order_num=0L
        var order_num=0L
        var first_put_on_sale_sku_num=0L
        var put_on_sale_spu_num=0L
        var remove_cart_num=0L
        var favorite_sku_num=0L
        var share_sku_num=0L
        // Ids are merged as sets rather than counts added, so a buyer active in two categories
        // counts once: {u1,u2} and {u2,u3} give 3, not 4.
        var sales_user_num_set= mutable.Set[String]()
        var sales_user_num=0L
        var unsalable_product_num=0L
        var uv_set= mutable.Set[String]()
        var uv=0L

        list.foreach(elem=>{
          // sales_num comes from NVL(sum(...),0) in the query, so it is a non-null Long here.
          sales_num=sales_num+elem.getAs[Long](0)
          if (elem.getAs[java.math.BigDecimal](1) != null) {
            sales_amount=sales_amount+elem.getAs[java.math.BigDecimal](1)
          }
          if (elem.getAs[mutable.WrappedArray[String]](2) != null) {
            // Read by name here; this works because the rows still carry the schema of the SQL
            // result.
            sales_user_num_set=sales_user_num_set++ elem.getAs[mutable.WrappedArray[String]]("sales_user_num_set").toSet
          }

          pv=pv+elem.getAs[Long](3)

          uv_set=uv_set++ elem.getAs[mutable.WrappedArray[String]]("uv_set").toSet
          put_on_sale_sku_num=put_on_sale_sku_num+elem.getAs[Long](5)
          view_sku_num=view_sku_num+elem.getAs[Long](6)
          add_cart_num=add_cart_num+elem.getAs[Long](7)
          repeat_purchase_order_num=repeat_purchase_order_num+elem.getAs[Long](8)
          order_num=order_num+elem.getAs[Long](9)
          first_put_on_sale_sku_num=first_put_on_sale_sku_num+elem.getAs[Long](10)
          put_on_sale_spu_num=put_on_sale_spu_num+elem.getAs[Long](11)
          remove_cart_num=remove_cart_num+elem.getAs[Long](12)
          favorite_sku_num=favorite_sku_num+elem.getAs[Long](13)
          share_sku_num=share_sku_num+elem.getAs[Long](14)
          unsalable_product_num=unsalable_product_num+elem.getAs[Long](15)
        })
        // Only after every category row is merged are the sets turned into counts, to fit the
        // LongType fields at positions 2 and 4.
        sales_user_num=sales_user_num_set.size
        uv=uv_set.size

        // Same 24-column order as the query rows, with merged counts in place of the id sets.
        Row(sales_num,sales_amount,sales_user_num,pv,uv,put_on_sale_sku_num,view_sku_num,add_cart_num,repeat_purchase_order_num,order_num,first_put_on_sale_sku_num,put_on_sale_spu_num,remove_cart_num,favorite_sku_num,share_sku_num,unsalable_product_num,terminal_source,merchant_id,merchant_name,parent_merchant_id,parent_merchant_name,company_id,merchant_flag,first_category_id)

      })

      //插入父店铺数据
       var newParentMerchantSql=merchantSql +parentMerchantFlagSql +groupSql
      //替换env和dt
       newParentMerchantSql = newParentMerchantSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)

      // Runs the same query for merchant_flag 0 merchants, giving their own product rows in the
      // same column layout as merchantRDD.
      val parentMerchantRDD=spark.sql(newParentMerchantSql).rdd
      // Cached because both the parent-by-category and parent-overall pipelines read it.
      parentMerchantRDD.cache()

     //计算一级品类店铺
      val shopRDDCategory=merchantRDD.map(line=>(line.getAs[java.math.BigDecimal]("company_id")
        +"_"+line.getAs[java.math.BigDecimal]("parent_merchant_id")+"_"+line.getAs[java.math.BigDecimal]("first_category_id"),line)).groupByKey().map(line=>{

        // Groups flag-1 merchant rows by company, parent_merchant_id and category, so all children
        // of one parent in one category merge into one rollup row; children without a parent share
        // the key with -1 and merge into a row whose merchant_id is -1.
        val list = line._2.toList
        val head = list.head

        val terminal_source = head.getAs[Any]("terminal_source")
        // The rollup row takes the parent's id and name as its own merchant_id and merchant_name,
        // so at position 17 it lines up with the parent's own rows when they are grouped later.
        val merchant_id = head.getAs[Any]("parent_merchant_id")
        val merchant_name = head.getAs[String]("parent_merchant_name")
        val parent_merchant_id = -1L
        val parent_merchant_name=""
        val company_id = head.getAs[Any]("company_id")
        // 0.toByte gives the rollup row the flag of a parent row and the Byte type the schema
        // needs at position 22.
        val merchant_flag = 0.toByte
        val first_category_id=head.getAs[Any]("first_category_id")

        //累加各指标，两个set去重合并
        var sales_num=0L
        var sales_amount=BigDecimal(0)
        var pv=0L
        var put_on_sale_sku_num=0L
        var view_sku_num=0L
        var add_cart_num=0L
        var repeat_purchase_order_num=0L
        var order_num=0L
        var first_put_on_sale_sku_num=0L
        var put_on_sale_spu_num=0L
        var remove_cart_num=0L
        var favorite_sku_num=0L
        var share_sku_num=0L
        // Sets stay sets in the rollup rows because they still have to be merged with the parent's
        // own rows before anyone is counted.
        var sales_user_num_set=scala.collection.mutable.Set[String]()
        var unsalable_product_num=0L
        var uv_set=scala.collection.mutable.Set[String]()

        list.foreach(elem=>{
          // Each field is read by name, which the query rows support; null values are skipped and
          // leave the running total unchanged.
          if (elem.getAs[Any]("sales_num") != null) {
            sales_num=sales_num+elem.getAs[Long]("sales_num")
          }
          if (elem.getAs[java.math.BigDecimal]("sales_amount") != null) {
            sales_amount=sales_amount+elem.getAs[java.math.BigDecimal]("sales_amount")
          }
          if (elem.getAs[mutable.WrappedArray[String]]("sales_user_num_set") !=null) {
            sales_user_num_set=sales_user_num_set++elem.getAs[mutable.WrappedArray[String]]("sales_user_num_set").toSet
          }
          pv=pv+elem.getAs[Long]("pv")
          uv_set=uv_set++elem.getAs[mutable.WrappedArray[String]]("uv_set").toSet
          put_on_sale_sku_num=put_on_sale_sku_num+elem.getAs[Long]("put_on_sale_sku_num")
          view_sku_num=view_sku_num+elem.getAs[Long]("view_sku_num")
          add_cart_num=add_cart_num+elem.getAs[Long]("add_cart_num")
          repeat_purchase_order_num=repeat_purchase_order_num+elem.getAs[Long]("repeat_purchase_order_num")
          order_num=order_num+elem.getAs[Long]("order_num")
          first_put_on_sale_sku_num=first_put_on_sale_sku_num+elem.getAs[Long]("first_put_on_sale_sku_num")
          put_on_sale_spu_num=put_on_sale_spu_num+elem.getAs[Long]("put_on_sale_spu_num")
          remove_cart_num=remove_cart_num+elem.getAs[Long]("remove_cart_num")
          favorite_sku_num=favorite_sku_num+elem.getAs[Long]("favorite_sku_num")
          share_sku_num=share_sku_num+elem.getAs[Long]("share_sku_num")
          unsalable_product_num=unsalable_product_num+elem.getAs[Long]("unsalable_product_num")
        })

        // An intermediate row: positions 2 and 4 hold mutable sets, not counts, so it must pass
        // through one more grouping before it reaches the LongType schema.
        Row(sales_num,sales_amount,sales_user_num_set,pv,uv_set,put_on_sale_sku_num,view_sku_num,add_cart_num,repeat_purchase_order_num,order_num,first_put_on_sale_sku_num,put_on_sale_spu_num,remove_cart_num,favorite_sku_num,share_sku_num,unsalable_product_num,terminal_source,merchant_id,merchant_name,parent_merchant_id,parent_merchant_name,company_id,merchant_flag,first_category_id)

      })

      //计算全店铺
      val shopRDDAll=merchantRDD.map(line=>(line.getAs[java.math.BigDecimal]("company_id")
        +"_"+line.getAs[java.math.BigDecimal]("parent_merchant_id"),line)).groupByKey().map(line=>{

        // Same rollup as shopRDDCategory but keyed on company and parent only, merging all
        // categories of all children into one row per parent.
        val list = line._2.toList
        val head = list.head

        val terminal_source = head.getAs[Any]("terminal_source")
        val merchant_id = head.getAs[Any]("parent_merchant_id")
        val merchant_name = head.getAs[String]("parent_merchant_name")
        val parent_merchant_id = -1L
        val parent_merchant_name=""
        val company_id = head.getAs[Any]("company_id")
        val merchant_flag = 0.toByte
        // 0 again marks the all-category row, so these rows merge with parentMerchantRDDAll rows
        // that carry the same marker.
        val first_category_id = 0L

        //累加各指标，两个set去重合并
        var sales_num=0L
        var sales_amount=BigDecimal(0)
        var pv=0L
        var put_on_sale_sku_num=0L
        var view_sku_num=0L
        var add_cart_num=0L
        var repeat_purchase_order_num=0L
        var order_num=0L
        var first_put_on_sale_sku_num=0L
        var put_on_sale_spu_num=0L
        var remove_cart_num=0L
        var favorite_sku_num=0L
        var share_sku_num=0L
        var sales_user_num_set=scala.collection.mutable.Set[String]()
        var unsalable_product_num=0L
        var uv_set=scala.collection.mutable.Set[String]()

        list.foreach(elem=>{

          if (elem.getAs[Any]("sales_num") != null) {
            sales_num=sales_num+elem.getAs[Long]("sales_num")
          }
          if (elem.getAs[java.math.BigDecimal]("sales_amount") != null) {
            sales_amount=sales_amount+elem.getAs[java.math.BigDecimal]("sales_amount")
          }
          if (elem.getAs[mutable.WrappedArray[String]]("sales_user_num_set") !=null) {
            sales_user_num_set=sales_user_num_set++elem.getAs[mutable.WrappedArray[String]]("sales_user_num_set").toSet
          }
          pv=pv+elem.getAs[Long]("pv")
          uv_set=uv_set++elem.getAs[mutable.WrappedArray[String]]("uv_set").toSet
          put_on_sale_sku_num=put_on_sale_sku_num+elem.getAs[Long]("put_on_sale_sku_num")
          view_sku_num=view_sku_num+elem.getAs[Long]("view_sku_num")
          add_cart_num=add_cart_num+elem.getAs[Long]("add_cart_num")
          repeat_purchase_order_num=repeat_purchase_order_num+elem.getAs[Long]("repeat_purchase_order_num")
          order_num=order_num+elem.getAs[Long]("order_num")
          first_put_on_sale_sku_num=first_put_on_sale_sku_num+elem.getAs[Long]("first_put_on_sale_sku_num")
          put_on_sale_spu_num=put_on_sale_spu_num+elem.getAs[Long]("put_on_sale_spu_num")
          remove_cart_num=remove_cart_num+elem.getAs[Long]("remove_cart_num")
          favorite_sku_num=favorite_sku_num+elem.getAs[Long]("favorite_sku_num")
          share_sku_num=share_sku_num+elem.getAs[Long]("share_sku_num")
          unsalable_product_num=unsalable_product_num+elem.getAs[Long]("unsalable_product_num")
        })
        Row(sales_num,sales_amount,sales_user_num_set,pv,uv_set,put_on_sale_sku_num,view_sku_num,add_cart_num,repeat_purchase_order_num,order_num,first_put_on_sale_sku_num,put_on_sale_spu_num,remove_cart_num,favorite_sku_num,share_sku_num,unsalable_product_num,terminal_source,merchant_id,merchant_name,parent_merchant_id,parent_merchant_name,company_id,merchant_flag,first_category_id)

      })

        //计算一级品类父店铺
      val parentMerchantRDDCategory=parentMerchantRDD.map(row=>{
        // Defaults the amount to 0, so every row passed on from here holds a non-null Scala
        // BigDecimal at position 1.
        var sales_amount = BigDecimal(0)
        if(row(1) != null) {
          sales_amount = row.getAs[java.math.BigDecimal](1)
        }
        var sales_user_num_set= mutable.Set[String]()
        var uv_set= mutable.Set[String]()
        // Arrays are copied into mutable sets so these rows hold the same types as the
        // shopRDDCategory rows they are united with, since the later positional reads cast
        // position 2 and 4 to mutable.Set.
        sales_user_num_set=sales_user_num_set++row.getAs[mutable.WrappedArray[String]](2).toSet
        uv_set=uv_set++row.getAs[mutable.WrappedArray[String]](4).toSet

        // The parent's own category row keeps its own merchant_id and flag 0, and keeps its sets
        // for the later merge.
        Row(row(0),sales_amount,sales_user_num_set,row(3),uv_set,row(5),row(6),row(7),row(8),row(9),row(10),row(11),row(12),row(13),row(14),row(15),row(16),row(17),row(18),row(19),row(20),row(21),row(22),row(23))
      })

      //计算父店铺
      val parentMerchantRDDAll=parentMerchantRDD.map(line=>(line.getAs[java.math.BigDecimal]("company_id")
        +"_"+line.getAs[java.math.BigDecimal]("merchant_id"),line)).groupByKey().map(line=>{

        // Groups the flag-0 parent's own rows by company and merchant, merging all its categories
        // into one row with sets kept.
        val list = line._2.toList
        val head = list.head

        val terminal_source = head.getAs[Any]("terminal_source")
        val merchant_id = head.getAs[Any]("merchant_id")
        val merchant_name = head.getAs[String]("merchant_name")
        val parent_merchant_id = -1L
        val parent_merchant_name=""
        val company_id = head.getAs[Any]("company_id")
        // merchant_flag comes from the query row, which the flag-0 filter fixes at 0, matching the
        // 0.toByte of the rollup rows.
        val merchant_flag = head.getAs[Any]("merchant_flag")
        val first_category_id = 0L

        //累加各指标，两个set去重合并
        var sales_num=0L
        var sales_amount=BigDecimal(0)
        var pv=0L
        var put_on_sale_sku_num=0L
        var view_sku_num=0L
        var add_cart_num=0L
        var repeat_purchase_order_num=0L
        var order_num=0L
        var first_put_on_sale_sku_num=0L
        var put_on_sale_spu_num=0L
        var remove_cart_num=0L
        var favorite_sku_num=0L
        var share_sku_num=0L
        var sales_user_num_set=scala.collection.mutable.Set[String]()
        var unsalable_product_num=0L
        var uv_set=scala.collection.mutable.Set[String]()

        list.foreach(elem=>{

          if (elem.getAs[Any]("sales_num") != null) {
            sales_num=sales_num+elem.getAs[Long]("sales_num")
          }
          if (elem.getAs[java.math.BigDecimal]("sales_amount") != null) {
            sales_amount=sales_amount+elem.getAs[java.math.BigDecimal]("sales_amount")
          }
          if (elem.getAs[mutable.WrappedArray[String]]("sales_user_num_set") !=null) {
            sales_user_num_set=sales_user_num_set++elem.getAs[mutable.WrappedArray[String]]("sales_user_num_set").toSet
          }
          pv=pv+elem.getAs[Long]("pv")
          uv_set=uv_set++elem.getAs[mutable.WrappedArray[String]]("uv_set").toSet
          put_on_sale_sku_num=put_on_sale_sku_num+elem.getAs[Long]("put_on_sale_sku_num")
          view_sku_num=view_sku_num+elem.getAs[Long]("view_sku_num")
          add_cart_num=add_cart_num+elem.getAs[Long]("add_cart_num")
          repeat_purchase_order_num=repeat_purchase_order_num+elem.getAs[Long]("repeat_purchase_order_num")
          order_num=order_num+elem.getAs[Long]("order_num")
          first_put_on_sale_sku_num=first_put_on_sale_sku_num+elem.getAs[Long]("first_put_on_sale_sku_num")
          put_on_sale_spu_num=put_on_sale_spu_num+elem.getAs[Long]("put_on_sale_spu_num")
          remove_cart_num=remove_cart_num+elem.getAs[Long]("remove_cart_num")
          favorite_sku_num=favorite_sku_num+elem.getAs[Long]("favorite_sku_num")
          share_sku_num=share_sku_num+elem.getAs[Long]("share_sku_num")
          unsalable_product_num=unsalable_product_num+elem.getAs[Long]("unsalable_product_num")
        })
        Row(sales_num,sales_amount,sales_user_num_set,pv,uv_set,put_on_sale_sku_num,view_sku_num,add_cart_num,repeat_purchase_order_num,order_num,first_put_on_sale_sku_num,put_on_sale_spu_num,remove_cart_num,favorite_sku_num,share_sku_num,unsalable_product_num,terminal_source,merchant_id,merchant_name,parent_merchant_id,parent_merchant_name,company_id,merchant_flag,first_category_id)

      })

      // Each side has rows in the same layout with sets at positions 2 and 4, so the parent's own
      // rows and its children's rollups can be grouped together.
      val totalParentMerchantRDDCategory=shopRDDCategory.union(parentMerchantRDDCategory)
      val totalParentMerchantRDDAll=shopRDDAll.union(parentMerchantRDDAll)

      //计算整个父店铺
      val newTotalParentMerchantRDDCategory=totalParentMerchantRDDCategory.map(line=>(line.getAs[java.math.BigDecimal](21)
        +"_"+line.getAs[java.math.BigDecimal](17)+"_"+line.getAs[java.math.BigDecimal](23),line)).groupByKey().map(line=>{

        // These rows were built with Row(...) and have no schema, so fields are read by position;
        // getAs by name would throw on a row without schema. The key joins company (21), merchant
        // (17) and category (23).
        val list = line._2.toList
        val head = list.head

        val terminal_source = head.getAs[Any](16)
        val merchant_id = head.getAs[Any](17)
        // The name comes from whichever row is first: a rollup row's parent_merchant_name or the
        // parent row's own merchant_name.
        val merchant_name = head.getAs[Any](18)
        val parent_merchant_id = -1L
        val parent_merchant_name=""
        val company_id = head.getAs[Any](21)
        val merchant_flag = head.getAs[Any](22)
        val first_category_id=head.getAs[Any](23)

        //累加各指标，两个set去重合并
        var sales_num=0L
        var sales_amount=BigDecimal(0)
        var pv=0L
        var put_on_sale_sku_num=0L
        var view_sku_num=0L
        var add_cart_num=0L
        var repeat_purchase_order_num=0L
        var order_num=0L
        var first_put_on_sale_sku_num=0L
        var put_on_sale_spu_num=0L
        var remove_cart_num=0L
        var favorite_sku_num=0L
        var share_sku_num=0L
        var sales_user_num_set=scala.collection.mutable.Set[String]()
        var sales_user_num=0L
        var unsalable_product_num=0L
        var uv_set=scala.collection.mutable.Set[String]()
        var uv=0L

        list.foreach(elem=>{
          sales_num=sales_num+elem.getAs[Long](0)
          // Position 1 holds a Scala BigDecimal here, because every upstream row built its amount
          // from BigDecimal(0).
          if (elem.getAs[BigDecimal](1) != null) {
            sales_amount=sales_amount+elem.getAs[BigDecimal](1)
          }
          if (elem.getAs[scala.collection.mutable.Set[String]](2) != null) {
            // Example: a parent's own buyers {u1} and its children's buyers {u1,u4} in one
            // category merge to {u1,u4}, so sales_user_num is 2.
            sales_user_num_set=sales_user_num_set++elem.getAs[scala.collection.mutable.Set[String]](2)
          }

          pv=pv+elem.getAs[Long](3)

          uv_set=uv_set++elem.getAs[scala.collection.mutable.Set[String]](4)
          put_on_sale_sku_num=put_on_sale_sku_num+elem.getAs[Long](5)
          view_sku_num=view_sku_num+elem.getAs[Long](6)
          add_cart_num=add_cart_num+elem.getAs[Long](7)
          repeat_purchase_order_num=repeat_purchase_order_num+elem.getAs[Long](8)
          order_num=order_num+elem.getAs[Long](9)
          first_put_on_sale_sku_num=first_put_on_sale_sku_num+elem.getAs[Long](10)
          put_on_sale_spu_num=put_on_sale_spu_num+elem.getAs[Long](11)
          remove_cart_num=remove_cart_num+elem.getAs[Long](12)
          favorite_sku_num=favorite_sku_num+elem.getAs[Long](13)
          share_sku_num=share_sku_num+elem.getAs[Long](14)
          unsalable_product_num=unsalable_product_num+elem.getAs[Long](15)
        })
        // Sets become counts only now, when the parent's own and children's ids have all been
        // merged.
        sales_user_num=sales_user_num_set.size
        uv=uv_set.size

        // A final parent-by-category row, with counts at positions 2 and 4 for the LongType
        // fields.
        Row(sales_num,sales_amount,sales_user_num,pv,uv,put_on_sale_sku_num,view_sku_num,add_cart_num,repeat_purchase_order_num,order_num,first_put_on_sale_sku_num,put_on_sale_spu_num,remove_cart_num,favorite_sku_num,share_sku_num,unsalable_product_num,terminal_source,merchant_id,merchant_name,parent_merchant_id,parent_merchant_name,company_id,merchant_flag,first_category_id)

      })


      //计算父店铺
      val newTotalParentMerchantRDDAll=totalParentMerchantRDDAll.map(line=>(line.getAs[java.math.BigDecimal](21)
        +"_"+line.getAs[java.math.BigDecimal](17),line)).groupByKey().map(line=>{

        // Same merge as the category version but keyed on company and merchant, giving one
        // parent-overall row.
        val list = line._2.toList
        val head = list.head

        val terminal_source = head.getAs[Any](16)
        val merchant_id = head.getAs[Any](17)
        val merchant_name = head.getAs[Any](18)
        val parent_merchant_id = -1L
        val parent_merchant_name=""
        val company_id = head.getAs[Any](21)
        val merchant_flag = head.getAs[Any](22)
        val first_category_id = 0L

        //累加各指标，两个set去重合并
        var sales_num=0L
        var sales_amount=BigDecimal(0)
        var pv=0L
        var put_on_sale_sku_num=0L
        var view_sku_num=0L
        var add_cart_num=0L
        var repeat_purchase_order_num=0L
        var order_num=0L
        var first_put_on_sale_sku_num=0L
        var put_on_sale_spu_num=0L
        var remove_cart_num=0L
        var favorite_sku_num=0L
        var share_sku_num=0L
        var sales_user_num_set=scala.collection.mutable.Set[String]()
        var sales_user_num=0L
        var unsalable_product_num=0L
        var uv_set=scala.collection.mutable.Set[String]()
        var uv=0L

        list.foreach(elem=>{
          sales_num=sales_num+elem.getAs[Long](0)
          if (elem.getAs[BigDecimal](1) != null) {
            sales_amount=sales_amount+elem.getAs[BigDecimal](1)
          }
          if (elem.getAs[scala.collection.mutable.Set[String]](2) != null) {
            sales_user_num_set=sales_user_num_set++elem.getAs[scala.collection.mutable.Set[String]](2)
          }

          pv=pv+elem.getAs[Long](3)

          uv_set=uv_set++elem.getAs[scala.collection.mutable.Set[String]](4)
          put_on_sale_sku_num=put_on_sale_sku_num+elem.getAs[Long](5)
          view_sku_num=view_sku_num+elem.getAs[Long](6)
          add_cart_num=add_cart_num+elem.getAs[Long](7)
          repeat_purchase_order_num=repeat_purchase_order_num+elem.getAs[Long](8)
          order_num=order_num+elem.getAs[Long](9)
          first_put_on_sale_sku_num=first_put_on_sale_sku_num+elem.getAs[Long](10)
          put_on_sale_spu_num=put_on_sale_spu_num+elem.getAs[Long](11)
          remove_cart_num=remove_cart_num+elem.getAs[Long](12)
          favorite_sku_num=favorite_sku_num+elem.getAs[Long](13)
          share_sku_num=share_sku_num+elem.getAs[Long](14)
          unsalable_product_num=unsalable_product_num+elem.getAs[Long](15)
        })
        sales_user_num=sales_user_num_set.size
        uv=uv_set.size
        Row(sales_num,sales_amount,sales_user_num,pv,uv,put_on_sale_sku_num,view_sku_num,add_cart_num,repeat_purchase_order_num,order_num,first_put_on_sale_sku_num,put_on_sale_spu_num,remove_cart_num,favorite_sku_num,share_sku_num,unsalable_product_num,terminal_source,merchant_id,merchant_name,parent_merchant_id,parent_merchant_name,company_id,merchant_flag,first_category_id)

      })

      //计算整体公司数据--一级品类
      val companyRDDCategory=totalParentMerchantRDDCategory.map(line=>(line.getAs[java.math.BigDecimal](21)+"_"+line.getAs[java.math.BigDecimal](23),line)).groupByKey().map(line=>{

        // Reads the union before the parent merge; sums and set unions give the same totals
        // whether or not the parent rows were merged first. The key is company (21) and category
        // (23).
        val list = line._2.toList
        val head = list.head

        val terminal_source = head.getAs[Any](16)
        // Company rows carry merchant_id -1L, empty names and merchant_flag 2, which sets them
        // apart from merchant (1) and parent (0) rows.
        val merchant_id = -1L
        val merchant_name = ""
        val parent_merchant_id = -1L
        val parent_merchant_name=""
        val company_id = head.getAs[Any](21)
        val merchant_flag = 2.toByte
        val first_category_id=head.getAs[Any](23)

        //累加各指标，两个set去重合并
        var sales_num=0L
        var sales_amount=BigDecimal(0)
        var pv=0L
        var put_on_sale_sku_num=0L
        var view_sku_num=0L
        var add_cart_num=0L
        var repeat_purchase_order_num=0L
        var order_num=0L
        var first_put_on_sale_sku_num=0L
        var put_on_sale_spu_num=0L
        var remove_cart_num=0L
        var favorite_sku_num=0L
        var share_sku_num=0L
        var sales_user_num_set=scala.collection.mutable.Set[String]()
        var sales_user_num=0L
        var unsalable_product_num=0L
        var uv_set=scala.collection.mutable.Set[String]()
        var uv=0L

        list.foreach(elem=>{
          sales_num=sales_num+elem.getAs[Long](0)
          // No null check is needed: every upstream row starts its amount at BigDecimal(0) or the
          // defaulted value, so position 1 is never null here.
          sales_amount=sales_amount+elem.getAs[BigDecimal](1)
          if (elem.getAs[scala.collection.mutable.Set[String]](2) != null) {
            sales_user_num_set=sales_user_num_set++elem.getAs[scala.collection.mutable.Set[String]](2)
          }

          pv=pv+elem.getAs[Long](3)

          // Example: two parents in one company with visitors {g1,g2} and {g2} give a company uv
          // of 2.
          uv_set=uv_set++elem.getAs[scala.collection.mutable.Set[String]](4)
          put_on_sale_sku_num=put_on_sale_sku_num+elem.getAs[Long](5)
          view_sku_num=view_sku_num+elem.getAs[Long](6)
          add_cart_num=add_cart_num+elem.getAs[Long](7)
          repeat_purchase_order_num=repeat_purchase_order_num+elem.getAs[Long](8)
          order_num=order_num+elem.getAs[Long](9)
          first_put_on_sale_sku_num=first_put_on_sale_sku_num+elem.getAs[Long](10)
          put_on_sale_spu_num=put_on_sale_spu_num+elem.getAs[Long](11)
          remove_cart_num=remove_cart_num+elem.getAs[Long](12)
          favorite_sku_num=favorite_sku_num+elem.getAs[Long](13)
          share_sku_num=share_sku_num+elem.getAs[Long](14)
          unsalable_product_num=unsalable_product_num+elem.getAs[Long](15)
        })
        sales_user_num=sales_user_num_set.size
        uv=uv_set.size

        Row(sales_num,sales_amount,sales_user_num,pv,uv,put_on_sale_sku_num,view_sku_num,add_cart_num,repeat_purchase_order_num,order_num,first_put_on_sale_sku_num,put_on_sale_spu_num,remove_cart_num,favorite_sku_num,share_sku_num,unsalable_product_num,terminal_source,merchant_id,merchant_name,parent_merchant_id,parent_merchant_name,company_id,merchant_flag,first_category_id)

      })

      //计算整体公司数据--全部品类
      val companyRDDAll=totalParentMerchantRDDAll.map(line=>(line.getAs[Any](21),line)).groupByKey().map(line=>{

        // The key is the company_id value itself, not a joined string, so each company yields one
        // row across all its merchants and categories.
        val list = line._2.toList
        val head = list.head

        val terminal_source = head.getAs[Any](16)
        val merchant_id = -1L
        val merchant_name = ""
        val parent_merchant_id = -1L
        val parent_merchant_name=""
        val company_id = head.getAs[Any](21)
        val merchant_flag = 2.toByte
        // 0 marks the all-category company row, in line with the other overall levels.
        val first_category_id = 0L

        //累加各指标，两个set去重合并
        var sales_num=0L
        var sales_amount=BigDecimal(0)
        var pv=0L
        var put_on_sale_sku_num=0L
        var view_sku_num=0L
        var add_cart_num=0L
        var repeat_purchase_order_num=0L
        var order_num=0L
        var first_put_on_sale_sku_num=0L
        var put_on_sale_spu_num=0L
        var remove_cart_num=0L
        var favorite_sku_num=0L
        var share_sku_num=0L
        var sales_user_num_set=scala.collection.mutable.Set[String]()
        var sales_user_num=0L
        var unsalable_product_num=0L
        var uv_set=scala.collection.mutable.Set[String]()
        var uv=0L

        list.foreach(elem=>{
          sales_num=sales_num+elem.getAs[Long](0)
          sales_amount=sales_amount+elem.getAs[BigDecimal](1)
          if (elem.getAs[scala.collection.mutable.Set[String]](2) != null) {
            sales_user_num_set=sales_user_num_set++elem.getAs[scala.collection.mutable.Set[String]](2)
          }

          pv=pv+elem.getAs[Long](3)

          uv_set=uv_set++elem.getAs[scala.collection.mutable.Set[String]](4)
          put_on_sale_sku_num=put_on_sale_sku_num+elem.getAs[Long](5)
          view_sku_num=view_sku_num+elem.getAs[Long](6)
          add_cart_num=add_cart_num+elem.getAs[Long](7)
          repeat_purchase_order_num=repeat_purchase_order_num+elem.getAs[Long](8)
          order_num=order_num+elem.getAs[Long](9)
          first_put_on_sale_sku_num=first_put_on_sale_sku_num+elem.getAs[Long](10)
          put_on_sale_spu_num=put_on_sale_spu_num+elem.getAs[Long](11)
          remove_cart_num=remove_cart_num+elem.getAs[Long](12)
          favorite_sku_num=favorite_sku_num+elem.getAs[Long](13)
          share_sku_num=share_sku_num+elem.getAs[Long](14)
          unsalable_product_num=unsalable_product_num+elem.getAs[Long](15)
        })
        // The final company-overall counts: distinct buyers and visitors across every merchant,
        // not sums of their counts.
        sales_user_num=sales_user_num_set.size
        uv=uv_set.size

        Row(sales_num,sales_amount,sales_user_num,pv,uv,put_on_sale_sku_num,view_sku_num,add_cart_num,repeat_purchase_order_num,order_num,first_put_on_sale_sku_num,put_on_sale_spu_num,remove_cart_num,favorite_sku_num,share_sku_num,unsalable_product_num,terminal_source,merchant_id,merchant_name,parent_merchant_id,parent_merchant_name,company_id,merchant_flag,first_category_id)

      })

      // Field order and types must match the Row(...) order used in every final pipeline: Long
      // counters, decimal amount, Int terminal_source and company_id, Byte flag. That is why the
      // constants are written -1L, 0L and 0.toByte/2.toByte.
      var schema = StructType(List(
        //单量
        StructField("sales_num", LongType, true),
        //销售金额
        StructField("sales_amount", DecimalType(18, 2), true),
        //销售人数
        StructField("sales_user_num", LongType, true),
        //商品详情页浏览次数
        StructField("pv", LongType, true),
        //商品详情页浏览人数
        StructField("uv", LongType, true),
        //在售商品数
        StructField("put_on_sale_sku_num", LongType, true),
        //浏览商品数
        StructField("view_sku_num", LongType, true),
        //加购商品件数
        StructField("add_cart_num", LongType, true),
        //重复购买两次及以上的下单客户数
        StructField("repeat_purchase_order_num", LongType, true),
        //下单单量
        StructField("order_num", LongType, true),
        //首次上架商品数
        StructField("first_put_on_sale_sku_num", LongType, true),
        //在售主商品数
        StructField("put_on_sale_spu_num", LongType, true),
        //移除购物车的商品件数
        StructField("remove_cart_num", LongType, true),
        //收藏人数
        StructField("favorite_sku_num", LongType, true),
        //分享次数
        StructField("share_sku_num", LongType, true),
        //滞销商品数
        StructField("unsalable_product_num", LongType, true),
        //终端来源
        StructField("terminal_source", IntegerType, true),
        //店铺ID
        StructField("merchant_id", LongType, true),
        //店铺名称
        StructField("merchant_name", StringType, true),
        //父店铺ID
        StructField("parent_merchant_id", LongType, true),
        //父店铺名称
        StructField("parent_merchant_name", StringType, true),
        //公司ID
        StructField("company_id", IntegerType, true),
        //店铺标识
        StructField("merchant_flag", ByteType, true),
        //一级品类ID
        StructField("first_category_id", LongType, true)

      ))


      // Joins the six final levels; none of the intermediate rows with sets at positions 2 and 4
      // enter here, because the schema types those positions as LongType.
      val mechantAndShopRDD=  newMerchantRDDCategory
                              .union(newMerchantRDDAll)
                              .union(newTotalParentMerchantRDDCategory)
                              .union(newTotalParentMerchantRDDAll)
                              .union(companyRDDCategory)
                              .union(companyRDDAll)

      // Each row is checked against the schema as it is encoded, so a value of the wrong type (an
      // Int for a LongType field, or a set for a count) fails the job at run time.
      val mechantAndShopDF = spark.createDataFrame(mechantAndShopRDD, schema)

      // The millisecond suffix gives each day's view its own name within the shared session.
      val merchantAndShopTempView = TableNameContants.BI_PRO_MERCHANT_PRODUCT_DAILY+System.currentTimeMillis()
      mechantAndShopDF.createOrReplaceTempView(merchantAndShopTempView)

      // The select sets the column order of the written rows: terminal_source moves after
      // first_category_id, and the day is added as the literal data_dt.
      val resultSql =
        """
            |select sales_num,sales_amount,sales_user_num,pv,uv,put_on_sale_sku_num,view_sku_num,add_cart_num,
            |repeat_purchase_order_num,order_num,first_put_on_sale_sku_num,put_on_sale_spu_num,
            |remove_cart_num,favorite_sku_num,share_sku_num,unsalable_product_num,merchant_id,merchant_name,
            |parent_merchant_id,parent_merchant_name,company_id,merchant_flag,first_category_id,terminal_source,'#dt#' as data_dt
            |from #merchantAndShopTempView#
          """.stripMargin

      // Receives the table name, the finished select with view name and day filled in, the env and
      // the dt of this iteration.
      SQLUtil.doInsertNewDirectorySQLAtomic(
        table,
        resultSql.replaceAll("#merchantAndShopTempView#", merchantAndShopTempView).replaceAll("#dt#", dt),
        dataSetRequest.env,dt,spark)

    })

  }

  /**
   * Initialised when the object is constructed, before main can call calcAndSave, so declaring it
   * after that method does not leave it null at use.
   */
  val table=DataBaseNameConstants.DR+"."+TableNameContants.BI_PRO_MERCHANT_PRODUCT_DAILY
  /**
   * Entry point: EnvUtil.convert turns the command-line arguments into the request whose env,
   * startDate and endDate drive the day loop.
   */
  def main(args: Array[String]) {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }
}
