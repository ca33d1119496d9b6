/*
 * Computes one day's user-behaviour statistics for a given env and dt at twelve grains. The grains
 * are company, merchant and store level (org_flag 1, 2 and 3), each either rolled up over
 * channel_code and terminal_source or split by one or both of them. A rolled-up dimension is
 * filled with -1 ('-1' for channel_code) and its name with null. calc loads the partition into a
 * temporary view, builds the twelve aggregations on it, turns each result row into a key and a
 * UserDistinctModel through convertUserBehavior, and returns their union. The view has to exist
 * while the queries are built and is dropped before the RDDs are evaluated.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.{CombineUtil, SQLUtil}
import com.calvatro.horse.spark.dr.model.UserDistinctModel
import org.apache.spark.sql.{Row, SparkSession}

object BIUserDistinctPartBehavior {

  /**
   * Returns an RDD of (key, UserDistinctModel) pairs with one pair per aggregated row. The view is
   * created and the twelve queries are analysed when calc runs, but no counting happens until an
   * action is called on the result.
   */
  def calc(spark: SparkSession,env: String,dt: String) ={

    // replaceAll treats env and dt as regex replacement strings, so a '$' or '\' in them is
    // interpreted rather than copied. createTempView throws if a view with this name already
    // exists in the session, which happens if calc runs a second time before the first view is
    // gone.
    spark.sql(user_behavior_sql
      .replaceAll("#env#",env)
      .replaceAll("#dt#",dt)
    ).createTempView(userBehaviorTempView)

    // Nothing is cached, so each of the twelve queries reads the dt partition again when its
    // result is evaluated. In all twelve queries, uv counts every distinct uid.
    val rdd1 = spark.sql(sql1.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Company level split by terminal_source only. A uid seen on two terminals counts once in
    // sql1's uv but once in each sql2 row, so summing split rows can exceed the rolled-up figure.
    // That is why each roll-up is its own query.
    val rdd2 = spark.sql(sql2.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Company level split by channel_code, with terminal_source rolled up to -1. channel_name is
    // one element of the collected set; if every name in the group is null the set is empty and,
    // under Spark's default settings, the name comes back null.
    val rdd3 = spark.sql(sql3.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Company level split by both channel_code and terminal_source.
    val rdd4 = spark.sql(sql4.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Merchant level (org_flag 2) with both dimensions rolled up. Rows with merchant_id -1 are
    // excluded, but a null merchant_id arrives as -99 from the view and so forms its own merchant
    // group.
    val rdd5 = spark.sql(sql5.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Merchant level split by terminal_source.
    val rdd6 = spark.sql(sql6.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Merchant level split by channel_code.
    val rdd7 = spark.sql(sql7.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Merchant level split by channel_code and terminal_source.
    val rdd8 = spark.sql(sql8.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Store level (org_flag 3). Groups by store_id without merchant_id, so merchant_id is taken
    // from the collected set. If one store_id appears under several merchants, which one is
    // returned is not fixed by the query.
    val rdd9 = spark.sql(sql9.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Store level split by terminal_source. Rows need both merchant_id and store_id different from
    // -1.
    val rdd10 = spark.sql(sql10.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Store level split by channel_code.
    val rdd11 = spark.sql(sql11.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Store level split by channel_code and terminal_source.
    val rdd12 = spark.sql(sql12.replaceAll("#userBehaviorTempView#",userBehaviorTempView)).rdd.map(convertUserBehavior(_))
    // Every query above must be built before this line. spark.sql resolves the view name when it
    // is called, so the twelve plans no longer need the name, while a query built after the drop
    // would not find the view.
    SQLUtil.dropTempTable(spark,userBehaviorTempView)
    // union only concatenates the twelve RDDs, so pairs with equal keys are neither merged nor
    // deduplicated. repartition(3) then shuffles the whole result into three partitions.
    rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)
      .union(rdd7).union(rdd8).union(rdd9).union(rdd10).union(rdd11)
      .union(rdd12).repartition(3)
  }

  /**
   * Maps one aggregated row to (key, model). It reads columns by name, so it works for all twelve
   * queries because each selects the same column names.
   */
  def convertUserBehavior(r: Row) ={
    // getAs[Long] unboxes, so a null company_id would read as 0 rather than null.
    val companyId = r.getAs[Long]("company_id")
    // Read through toString because the type varies by query: an int literal -1 at company level,
    // the view's column at merchant level, and a collect_set element at store level. getAs[Long]
    // would fail on an Integer. A null here would throw, but NVL in user_behavior_sql keeps the
    // column non-null.
    val merchantId = r.get(r.fieldIndex("merchant_id")).toString.toLong
    val storeId = r.get(r.fieldIndex("store_id")).toString.toLong
    val channelCode = r.getAs[String]("channel_code")
    // Boxed Integer lets a null terminal_source group come through as null instead of 0. Both the
    // literal -1 and the grouped column must arrive as int values for the cast to succeed.
    val terminalSource = r.getAs[java.lang.Integer]("terminal_source")
    val orgFlag = r.getAs[java.lang.Integer]("org_flag")

    // The key is built from the same six dimension values that identify the row's grain, org_flag
    // included.
    val key = CombineUtil.genKey(companyId,merchantId,storeId,channelCode,terminalSource,orgFlag)

    // All eleven metrics come from count aggregates, which are never null, so unboxing with
    // getAs[Long] does not hit a null.
    val pv = r.getAs[Long]("pv")
    val uv = r.getAs[Long]("uv")
    val cartUv = r.getAs[Long]("cart_uv")
    val directAccessUv = r.getAs[Long]("direct_access_uv")
    val categoryUv = r.getAs[Long]("category_uv")
    val searchUv = r.getAs[Long]("search_uv")
    val detailPv = r.getAs[Long]("detail_pv")
    val detailUv = r.getAs[Long]("detail_uv")
    val searchOrderUv = r.getAs[Long]("search_order_uv")
    val categoryOrderUv = r.getAs[Long]("category_order_uv")
    val saleOrderUv = r.getAs[Long]("sale_order_uv")

    // The three names can be null: the rolled-up queries select null literals, and collect_set of
    // only null names is empty.
    val merchantName = r.getAs[String]("merchant_name")
    val storeName = r.getAs[String]("store_name")
    val channelName = r.getAs[String]("channel_name")

    // Dimensions go to the constructor and metrics to setters. Traced example for one group: uid A
    // has three events, two with event_name 2, and uid B has one event with an empty pre_page.
    // That gives pv 4, uv 2, detail_pv 2, detail_uv 1 and direct_access_uv 1.
    val userDistinctModel = new UserDistinctModel(companyId,merchantId,merchantName,storeId,storeName,channelCode,channelName,terminalSource,orgFlag)
    userDistinctModel.setPv(pv)
    userDistinctModel.setUv(uv)
    userDistinctModel.setCartUv(cartUv)
    userDistinctModel.setDirectAccessUv(directAccessUv)
    userDistinctModel.setCategoryUv(categoryUv)
    userDistinctModel.setSearchUv(searchUv)
    userDistinctModel.setDetailPv(detailPv)
    userDistinctModel.setDetailUv(detailUv)
    userDistinctModel.setSearchOrderUv(searchOrderUv)
    userDistinctModel.setCategoryOrderUv(categoryOrderUv)
    userDistinctModel.setSaleOrderUv(saleOrderUv)

    (key,userDistinctModel)
  }

  /**
   * Initialised once, when the object is first used, so every call to calc in the same JVM reuses
   * this exact name.
   */
  val userBehaviorTempView = "bi_user_distinct_user_behavior_temp_view_" + System.currentTimeMillis()

  /**
   * Reads a single env/dt partition of dwd.dwd_user_behavior_inc. NVL turns null merchant_id and
   * store_id into -99, a concrete value that groups normally and passes the != -1 filters. In the
   * aggregations, cart_uv, category_uv and direct_access_uv depend on cur_page and pre_page.
   * search_uv, detail and sale_order metrics depend on event_name values 1, 2 and 7. The two order
   * splits further test guide_source 1 or 2. Each conditional count skips the nulls its if yields
   * for non-matching rows.
   */
  val user_behavior_sql =
    """
      |select company_id,
      |NVL(merchant_id, -99) as merchant_id,
      |merchant_name,channel_code,channel_name,
      |NVL(store_id, -99) as store_id,
      |store_name,terminal_source,uid,event_name,cur_page,pre_page,guide_source
      |from dwd.dwd_user_behavior_inc where env='#env#' and dt='#dt#'
    """.stripMargin

  //公司级别  全渠道（channel_code=-1 and terminal_source=-1）
  val sql1: String =
    """
      |select
      |company_id,
      |-1 as merchant_id,
      |null as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |1 as org_flag
      |from #userBehaviorTempView#
      |group by company_id
    """.stripMargin

  //公司级别  分渠道
  val sql2: String =
    """
      |select
      |company_id,
      |-1 as merchant_id,
      |null as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as store_id,
      |null as store_name,
      |terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |1 as org_flag
      |from #userBehaviorTempView#
      |group by company_id,terminal_source
    """.stripMargin

  //公司级别 分渠道
  val sql3: String =
    """
      |select
      |company_id,
      |-1 as merchant_id,
      |null as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |1 as org_flag
      |from #userBehaviorTempView#
      |group by company_id,channel_code
    """.stripMargin

  //公司级别 分渠道
  val sql4: String =
    """
      |select
      |company_id,
      |-1 as merchant_id,
      |null as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as store_id,
      |null as store_name,
      |terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |1 as org_flag
      |from #userBehaviorTempView#
      |group by company_id,channel_code,terminal_source
    """.stripMargin

  //商家级别
  val sql5: String =
    """
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |2 as org_flag
      |from #userBehaviorTempView#
      |where merchant_id != -1
      |group by company_id,merchant_id
    """.stripMargin

  //商家级别
  val sql6: String =
    """
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |-1 as store_id,
      |null as store_name,
      |terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |2 as org_flag
      |from #userBehaviorTempView#
      |where merchant_id != -1
      |group by company_id,merchant_id,terminal_source
    """.stripMargin

  //商家级别
  val sql7: String =
    """
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as store_id,
      |null as store_name,
      |-1 as terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |2 as org_flag
      |from #userBehaviorTempView#
      |where merchant_id != -1
      |group by company_id,merchant_id,channel_code
    """.stripMargin

  //商家级别
  val sql8: String =
    """
      |select
      |company_id,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |-1 as store_id,
      |null as store_name,
      |terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |2 as org_flag
      |from #userBehaviorTempView#
      |where merchant_id != -1
      |group by company_id,merchant_id,channel_code,terminal_source
    """.stripMargin

  //店铺级别
  val sql9: String =
    """
      |select
      |company_id,
      |collect_set(merchant_id)[0] as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |-1 as terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |3 as org_flag
      |from #userBehaviorTempView#
      |where merchant_id != -1 and store_id != -1
      |group by company_id,store_id
    """.stripMargin

  //店铺级别
  val sql10: String =
    """
      |select
      |company_id,
      |collect_set(merchant_id)[0] as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |'-1' as channel_code,
      |null as channel_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |3 as org_flag
      |from #userBehaviorTempView#
      |where merchant_id != -1 and store_id != -1
      |group by company_id,store_id,terminal_source
    """.stripMargin

  //店铺级别
  val sql11: String =
    """
      |select
      |company_id,
      |collect_set(merchant_id)[0] as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |-1 as terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |3 as org_flag
      |from #userBehaviorTempView#
      |where merchant_id != -1 and store_id != -1
      |group by company_id,store_id,channel_code
    """.stripMargin

  //店铺级别
  val sql12: String =
    """
      |select
      |company_id,
      |collect_set(merchant_id)[0] as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |channel_code,
      |collect_set(channel_name)[0] as channel_name,
      |store_id,
      |collect_set(store_name)[0] as store_name,
      |terminal_source,
      |count(1) as pv,
      |count(distinct uid) as uv,
      |count(distinct if(cur_page like '%cart.html%',uid,null)) as cart_uv,
      |count(distinct if(pre_page is null or pre_page = '',uid,null)) as direct_access_uv,
      |count(distinct if(cur_page like '%categoryTreeNodeId%',uid,null)) as category_uv,
      |count(distinct if(event_name=1,uid,null)) as search_uv,
      |count(if(event_name=2,1,null)) as detail_pv,
      |count(distinct if(event_name=2,uid,null)) as detail_uv,
      |count(distinct if(guide_source=1 and event_name=7,uid,null)) as search_order_uv,
      |count(distinct if(guide_source=2 and event_name=7,uid,null)) as category_order_uv,
      |count(distinct if(event_name=7,uid,null)) as sale_order_uv,
      |3 as org_flag
      |from #userBehaviorTempView#
      |where merchant_id != -1 and store_id != -1
      |group by company_id,store_id,channel_code,terminal_source
    """.stripMargin

}
