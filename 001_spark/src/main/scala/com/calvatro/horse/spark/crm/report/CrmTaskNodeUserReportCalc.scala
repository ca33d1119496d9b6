/*
 * Builds three daily reports for marketing task nodes from dwd and dim tables, for one env and one
 * dt. The per-user report runs six aggregate queries and turns each row into a model keyed by
 * node, user, user type and new-user flag. It merges models that share a key, adds user details
 * from dim.dim_user and writes the result to an ads table. The area report unions four regional
 * queries that already share one column layout and writes them as they are. The level-up report
 * full-joins today's calculation with yesterday's stored snapshot, writes it to a dwd table and
 * exports it over JDBC.
 */
package com.calvatro.horse.spark.crm.report

import java.math.BigDecimal

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dr.model.CrmNodeUserAnalysisModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.sparksql.SparkExportData
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SaveMode, SparkSession}

/**
 * Holds the query texts as immutable vals and the three calc methods, which share nothing but the
 * SparkSession passed in. Every query gets its values by filling #env#, #dt# and similar
 * placeholders in the text before it runs.
 */
object CrmTaskNodeUserReportCalc {

  // 加购用户数和种草用户数
  val addCartDataSql =
    """
      |select t1.node_id, t1.user_id, t1.company_id, '1' as user_type, 0 as is_new_user, count(distinct t2.mp_id) add_cart_num
      |from dwd.dwd_user_crm_task_analysis_node t
      |join dwd.dwd_user_mkt_node_user_record t1 on t.env = '#env#' and t1.env = '#env#' and t.node_id = t1.node_id
      |join dwd.dwd_user_addcart_favorite_mp  t2 on t2.env = '#env#' and t2.dt = '#dt#' and t2.data_type = 1 and t1.env = '#env#' and t2.user_id = t1.user_id
      |group by t1.node_id, t1.user_id, t1.company_id
    """.stripMargin

  /**
   * Uses the same join as the add-cart query but with data_type = 2. Both queries fix user_type to
   * '1' and is_new_user to 0, so a node user's add-cart and favorite counts fall under one key and
   * merge into one model.
   */
  val favoriteDataSql =
    """
      |select t1.node_id, t1.user_id, t1.company_id, '1' as user_type, 0 as is_new_user, count(distinct t2.mp_id) favorite_sku_num
      |from dwd.dwd_user_crm_task_analysis_node t
      |join dwd.dwd_user_mkt_node_user_record t1 on t.env = '#env#' and t1.env = '#env#' and t.node_id = t1.node_id
      |join dwd.dwd_user_addcart_favorite_mp  t2 on t2.env = '#env#' and t2.dt = '#dt#' and t2.data_type = 2 and t1.env = '#env#' and t2.user_id = t1.user_id
      |group by t1.node_id, t1.user_id, t1.company_id
    """.stripMargin

  // 创单用户数,创单订单数,创单商品数创单金额
  val userCreateOrderDataSql =
    """
      |select t.node_id, t.user_id, t.company_id, '0' as user_type, t.is_new_user_order as is_new_user, sum(t.product_item_num) as create_order_mp_num, count(distinct t.order_code) as create_order_num, sum(t.order_amount) as create_order_amount
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |join dwd.dwd_trade_order_inc t1 on t.env = '#env#' and t1.env = '#env#' and t1.dt = '#dt#' and t.order_code = t1.order_code and t1.is_create_order = 1
      |where t.env = '#env#' and t.dt = '#dt#'
      |group by t.node_id, t.user_id, t.is_new_user_order, t.company_id
    """.stripMargin

  // 未支付用户数,未支付订单数,未支付商品数,未支付金额
  val userUnPayOrderDataSql =
    """
      |select t.node_id, t.user_id, t.company_id, '1' as user_type, t.is_new_user_order as is_new_user, sum(t.product_item_num) as unpay_order_mp_num, count(distinct t.order_code) as unpay_order_num, sum(t.order_amount) as unpay_order_amount
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |where t.env = '#env#' and t.dt = '#dt#' and t.is_pay_order = 0
      |group by t.node_id, t.user_id, t.is_new_user_order, t.company_id
    """.stripMargin

  // 支付用户数,支付订单数,支付商品数,支付金额
  val userPayOrderDataSql =
    """
      |select t.node_id, t.user_id, t.company_id, '2' as user_type, t.is_new_user_order as is_new_user, sum(t.product_item_num) as pay_order_mp_num, count(distinct t.order_code) as pay_order_num, sum(t.order_amount) as pay_order_amount
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |where t.env = '#env#' and t.dt = '#dt#' and t.is_pay_order = 1
      |group by t.node_id, t.user_id, t.is_new_user_order, t.company_id
    """.stripMargin

  // 退货用户数,退货订单数,退货商品数,退货金额
  val userReturnOrderDataSql =
    """
      |select t.node_id, t.user_id, t.company_id, '3' as user_type, t.is_new_user_order as is_new_user, sum(ri.return_product_item_num) as return_order_mp_num, count(distinct r.id) as return_order_num, sum(ri.actual_return_amount) as return_order_amount
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |join dwd.dwd_trade_order_return_inc r on t.env = '#env#' and r.env = '#env#' and t.dt = '#dt#' and r.dt = '#dt#' and t.order_code = r.order_code and r.return_status = 4099
      |join dwd.dwd_trade_order_return_item_inc ri on r.env = '#env#' and ri.env = '#env#' and r.dt = '#dt#' and ri.dt = '#dt#' and ri.return_id = r.id
      |where t.env = '#env#' and t.dt = '#dt#'
      |group by t.node_id, t.user_id, t.is_new_user_order, t.company_id
    """.stripMargin

  /**
   * Fills each of the six queries and maps every row to a (key, model) pair that has only that
   * query's metrics set. It then merges models per key, so each output row carries all metrics for
   * one node, user, user type and new-user flag. The merged models become a DataFrame, are
   * registered as a temp view, get user columns from dim.dim_user and are inserted into the ads
   * node-user table.
   */
  def calcAnalysisNodeUser(spark: SparkSession, dataSetRequest: DataSetRequest, dt: String): Unit = {

    import spark.implicits._

    // Rows go through the RDD API so that each can be mapped by a converter that reads its columns
    // by name.
    val rdd1 = spark.sql(addCartDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
      .map(convertAddCart)

    val rdd2 = spark.sql(favoriteDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd
      .map(convertFavorite)

    // The order queries all read dwd_user_crm_task_analysis_user_order for the dt and group by
    // node, user, new-user flag and company. Unpaid, paid and returned rows are tagged user_type
    // '1', '2' and '3'.
    val rdd3 = spark.sql(userUnPayOrderDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      .rdd.map(convertUserUnPayOrder)

    val rdd4 = spark.sql(userPayOrderDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      .rdd.map(convertUserPayOrder)

    // Return metrics count distinct return ids and sum item counts and amounts from the return
    // item table. Only returns with return_status 4099 in the same dt are counted, and an order
    // with several return items adds each item's values.
    val rdd5 = spark.sql(userReturnOrderDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      .rdd.map(convertUserReturnOrder)

    // Created orders come only from order codes that the dt's trade-order table marks
    // is_create_order = 1. They are tagged user_type '0', so they never share a key with the same
    // user's paid or unpaid rows.
    val rdd6 = spark.sql(userCreateOrderDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
      .rdd.map(convertUserCreateOrder)

    // For node 5 and user 9, the add-cart rows, favorite rows and unpaid orders flagged 0 all key
    // to "5_9_1_0" and collapse into one model. The same user's paid orders key to "5_9_2_0" and
    // stay a separate row. groupByKey gathers every model for a key before
    // CombineUtil.sameClassCombine merges them, and the last map drops the key.
    val resultRdd = rdd1.union(rdd2).union(rdd3).union(rdd4).union(rdd5).union(rdd6)
      .groupByKey().map(CombineUtil.sameClassCombine[CrmNodeUserAnalysisModel]).map((x: Tuple2[String, CrmNodeUserAnalysisModel]) => x._2)

    //保存计算结果
    val resultDF = spark.sqlContext.createDataFrame(resultRdd, classOf[CrmNodeUserAnalysisModel])
    // Columns are taken by name from the bean-derived DataFrame. company_id from the model is not
    // taken, because the final query reads company_id from dim.dim_user instead.
    val resultCovertDF = resultDF.selectExpr(
      "node_id", "user_id", "is_new_user", "user_type", "create_order_num", "create_order_amount", "create_order_mp_num",
      "pay_order_num", "pay_order_amount", "pay_order_mp_num", "add_cart_num", "favorite_sku_num",
      "return_order_num", "return_order_amount", "return_order_mp_num", "unpay_order_num", "unpay_order_amount", "unpay_order_mp_num")

    // The millisecond suffix keeps this view name apart from views of other runs in the same
    // session, unless two runs start in the same millisecond.
    val crmNodeUserAnalysisTempView = "crmNodeUserAnalysisTempView" + System.currentTimeMillis()
    // 注册为临时表
    resultCovertDF.createOrReplaceTempView(crmNodeUserAnalysisTempView)

    // This is an inner join on dim.dim_user for the env, so a merged row whose user_id has no dim
    // row is dropped. The create_* columns are renamed order_* and the pay_* columns sale_*. The
    // '#dt#' literal becomes a plain string column that holds the run date.
    val resultSql =
      """
        |select t.node_id, t.user_id, bu.nick_name, bu.mobile, t.user_type, bu.membership_level_code, bu.sex, t.is_new_user,
        |t.create_order_num as order_num,
		    |t.create_order_amount as order_amount,
		    |t.create_order_mp_num as order_mp_num,
		    |t.pay_order_num as sale_order_num,
		    |t.pay_order_amount as sale_amount,
		    |t.pay_order_mp_num as sale_mp_num,
        |t.add_cart_num, t.favorite_sku_num, t.return_order_num, t.return_order_amount, t.return_order_mp_num, '#dt#', bu.company_id,
        |t.unpay_order_num, t.unpay_order_amount, t.unpay_order_mp_num
        |from #crmNodeUserAnalysisTempView# t
        |join dim.dim_user bu on bu.env = '#env#' and t.user_id = bu.id
      """.stripMargin

    // insert overwrite into ads.xxx
    val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_CRM_NODE_USER_ANALYSIS
    // The insert is what evaluates the query over the temp view, so the view must still exist here
    // and the drop has to follow.
    SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      .replaceAll("#crmNodeUserAnalysisTempView#", crmNodeUserAnalysisTempView), dataSetRequest.env, dt, spark)

    // 删除临时表
    SQLUtil.dropTempTable(spark, crmNodeUserAnalysisTempView)
  }

  /**
   * Each converter follows one pattern: it reads node, user, type, flag and company, builds a
   * model from them, sets only its own query's metrics and pairs the model with the genKey key.
   * is_new_user is read as Any and turned into text because the literal 0 here and
   * is_new_user_order in the order queries need not share a column type. The key and the model
   * need a string either way.
   */
  def convertAddCart(r: Row): Tuple2[String, CrmNodeUserAnalysisModel] = {
    val node_id = r.getAs[Long]("node_id")
    val user_id = r.getAs[Long]("user_id")
    val user_type = r.getAs[String]("user_type")
    val is_new_user = r.getAs[Any]("is_new_user").toString
    val add_cart_num = r.getAs[Long]("add_cart_num")
    val company_id = r.getAs[Long]("company_id")
    val model = new CrmNodeUserAnalysisModel(node_id, user_id, user_type, is_new_user, company_id)
    model.setAdd_cart_num(add_cart_num)
    val key = genKey(node_id, user_id, user_type, is_new_user)
    (key, model)
  }

  /**
   * Sets only favorite_sku_num. When this model merges with an add-cart model of the same key, the
   * combined model carries both counts.
   */
  def convertFavorite(r: Row): Tuple2[String, CrmNodeUserAnalysisModel] = {
    val node_id = r.getAs[Long]("node_id")
    val user_id = r.getAs[Long]("user_id")
    val user_type = r.getAs[String]("user_type")
    val is_new_user = r.getAs[Any]("is_new_user").toString
    val favorite_sku_num = r.getAs[Long]("favorite_sku_num")
    val company_id = r.getAs[Long]("company_id")
    val model = new CrmNodeUserAnalysisModel(node_id, user_id, user_type, is_new_user, company_id)
    model.setFavorite_sku_num(favorite_sku_num)
    val key = genKey(node_id, user_id, user_type, is_new_user)
    (key, model)
  }

  /**
   * Sets the created-order item count, order count and amount. Amounts are read as
   * java.math.BigDecimal, the class Spark returns for decimal columns.
   */
  def convertUserCreateOrder(r: Row): Tuple2[String, CrmNodeUserAnalysisModel] = {
    val node_id = r.getAs[Long]("node_id")
    val user_id = r.getAs[Long]("user_id")
    val user_type = r.getAs[String]("user_type")
    val is_new_user = r.getAs[Any]("is_new_user").toString
    val create_order_mp_num = r.getAs[Long]("create_order_mp_num")
    val create_order_num = r.getAs[Long]("create_order_num")
    val create_order_amount = r.getAs[BigDecimal]("create_order_amount")
    val company_id = r.getAs[Long]("company_id")
    val model = new CrmNodeUserAnalysisModel(node_id, user_id, user_type, is_new_user, company_id)
    model.setCreate_order_mp_num(create_order_mp_num)
    model.setCreate_order_num(create_order_num)
    model.setCreate_order_amount(create_order_amount)
    val key = genKey(node_id, user_id, user_type, is_new_user)
    (key, model)
  }

  /**
   * Sets the unpaid-order metrics. With user_type '1', these land on the same key as the add-cart
   * and favorite rows when the flag text is "0".
   */
  def convertUserUnPayOrder(r: Row): Tuple2[String, CrmNodeUserAnalysisModel] = {
    val node_id = r.getAs[Long]("node_id")
    val user_id = r.getAs[Long]("user_id")
    val user_type = r.getAs[String]("user_type")
    val is_new_user = r.getAs[Any]("is_new_user").toString
    val unpay_order_mp_num = r.getAs[Long]("unpay_order_mp_num")
    val unpay_order_num = r.getAs[Long]("unpay_order_num")
    val unpay_order_amount = r.getAs[BigDecimal]("unpay_order_amount")
    val company_id = r.getAs[Long]("company_id")
    val model = new CrmNodeUserAnalysisModel(node_id, user_id, user_type, is_new_user, company_id)
    model.setUnpay_order_mp_num(unpay_order_mp_num)
    model.setUnpay_order_num(unpay_order_num)
    model.setUnpay_order_amount(unpay_order_amount)
    val key = genKey(node_id, user_id, user_type, is_new_user)
    (key, model)
  }

  /**
   * Sets the paid-order metrics, keyed with user_type '2'.
   */
  def convertUserPayOrder(r: Row): Tuple2[String, CrmNodeUserAnalysisModel] = {
    val node_id = r.getAs[Long]("node_id")
    val user_id = r.getAs[Long]("user_id")
    val user_type = r.getAs[String]("user_type")
    val is_new_user = r.getAs[Any]("is_new_user").toString
    val pay_order_mp_num = r.getAs[Long]("pay_order_mp_num")
    val pay_order_num = r.getAs[Long]("pay_order_num")
    val pay_order_amount = r.getAs[BigDecimal]("pay_order_amount")
    val company_id = r.getAs[Long]("company_id")
    val model = new CrmNodeUserAnalysisModel(node_id, user_id, user_type, is_new_user, company_id)
    model.setPay_order_mp_num(pay_order_mp_num)
    model.setPay_order_num(pay_order_num)
    model.setPay_order_amount(pay_order_amount)
    val key = genKey(node_id, user_id, user_type, is_new_user)
    (key, model)
  }

  /**
   * Sets the return metrics, keyed with user_type '3'. The order count here is the number of
   * distinct return ids, not of order codes.
   */
  def convertUserReturnOrder(r: Row): Tuple2[String, CrmNodeUserAnalysisModel] = {
    val node_id = r.getAs[Long]("node_id")
    val user_id = r.getAs[Long]("user_id")
    val user_type = r.getAs[String]("user_type")
    val is_new_user = r.getAs[Any]("is_new_user").toString
    val return_order_mp_num = r.getAs[Long]("return_order_mp_num")
    val return_order_num = r.getAs[Long]("return_order_num")
    val return_order_amount = r.getAs[BigDecimal]("return_order_amount")
    val company_id = r.getAs[Long]("company_id")
    val model = new CrmNodeUserAnalysisModel(node_id, user_id, user_type, is_new_user, company_id)
    model.setReturn_order_mp_num(return_order_mp_num)
    model.setReturn_order_num(return_order_num)
    model.setReturn_order_amount(return_order_amount)
    val key = genKey(node_id, user_id, user_type, is_new_user)
    (key, model)
  }

  /**
   * Joins the four parts with underscores. For example, node 5, user 9, type "2" and flag "1" give
   * "5_9_2_1".
   */
  def genKey(node_id: Long, user_id: Long, user_type: String, is_new_user: String): String = {
    node_id + "_" + user_id + "_" + user_type + "_" + is_new_user
  }

  //---------------------------------------------触达地域分布-----------------------------------

  val userCreateOrderAreaDataSql =
    """
      |select t.node_id, '2' as user_type, t.province_name, t.city_name, t.area_name, null as user_num, null as order_num, null as order_amount, null as order_mp_num, '#dt#' as data_dt, collect_set(t.company_id)[0] as company_id, count(distinct t.order_code) as create_order_num, sum(t.order_amount) as create_order_amount, sum(t.product_item_num) as create_order_mp_num
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |join dwd.dwd_trade_order_inc t1 on t.env = '#env#' and t1.env = '#env#' and t1.dt = '#dt#' and t.order_code = t1.order_code and t1.is_create_order = 1
      |where t.env = '#env#' and t.dt = '#dt#'
      |group by t.node_id, t.province_name, t.city_name, t.area_name
    """.stripMargin

  /**
   * The area queries group by node and by province, city and area names rather than by user.
   * collect_set(company_id)[0] takes one of the group's company ids.
   */
  val userUnPayOrderAreaDataSql =
    """
      |select t.node_id, '1' as user_type, t.province_name, t.city_name, t.area_name, count(distinct t.user_id) as user_num, count(distinct t.order_code) as order_num, sum(t.order_amount) as order_amount, sum(t.product_item_num) as order_mp_num, '#dt#' as data_dt, collect_set(t.company_id)[0] as company_id, null as create_order_num, null as create_order_amount, null as create_order_mp_num
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |where t.env = '#env#' and t.dt = '#dt#' and t.is_pay_order = 0
      |group by t.node_id, t.province_name, t.city_name, t.area_name
    """.stripMargin

  /**
   * Matches the unpaid area query except for is_pay_order = 1 and user_type '2'.
   */
  val userPayOrderAreaDataSql =
    """
      |select t.node_id, '2' as user_type, t.province_name, t.city_name, t.area_name, count(distinct t.user_id) as user_num, count(distinct t.order_code) as order_num, sum(t.order_amount) as order_amount, sum(t.product_item_num) as order_mp_num, '#dt#' as data_dt, collect_set(t.company_id)[0] as company_id, null as create_order_num, null as create_order_amount, null as create_order_mp_num
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |where t.env = '#env#' and t.dt = '#dt#' and t.is_pay_order = 1
      |group by t.node_id, t.province_name, t.city_name, t.area_name
    """.stripMargin

  /**
   * Counts distinct users and return ids per region and sums returned items and amounts. Only
   * returns with return_status 4099 in the dt are counted.
   */
  val userReturnOrderAreaDataSql =
    """
      |select t.node_id, '3' as user_type, t.province_name, t.city_name, t.area_name, count(distinct t.user_id) as user_num, count(distinct r.id) as order_num, sum(ri.actual_return_amount) as order_amount, sum(ri.return_product_item_num) as order_mp_num, '#dt#' as data_dt, collect_set(t.company_id)[0] as company_id, null as create_order_num, null as create_order_amount, null as create_order_mp_num
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |join dwd.dwd_trade_order_return_inc r on t.env = '#env#' and r.env = '#env#' and t.dt = '#dt#' and r.dt = '#dt#' and t.order_code = r.order_code and r.return_status = 4099
      |join dwd.dwd_trade_order_return_item_inc ri on r.env = '#env#' and ri.env = '#env#' and r.dt = '#dt#' and ri.dt = '#dt#' and ri.return_id = r.id
      |where t.env = '#env#' and t.dt = '#dt#'
      |group by t.node_id, t.province_name, t.city_name, t.area_name
    """.stripMargin

  /**
    * 触达分布计算
    */
  def calcAnalysisNodeUserArea(spark: SparkSession, dataSetRequest: DataSetRequest, dt: String): Unit = {

    // The area results stay as generic rows with no converter, since each query already outputs
    // the final columns.
    val rdd1 = spark.sql(userUnPayOrderAreaDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd

    val rdd2 = spark.sql(userPayOrderAreaDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd

    val rdd3 = spark.sql(userReturnOrderAreaDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd

    // The created-order query fills the create_* columns and leaves user_num, order_num,
    // order_amount and order_mp_num null, the reverse of the other three. It also uses user_type
    // '2', the same type as the paid-order rows of the same region.
    val rdd4 = spark.sql(userCreateOrderAreaDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd

    // union matches columns by position, not name. All four area queries select the same 14
    // columns in the order of the schema below, and any edit must keep that order.
    val rdd = rdd1.union(rdd2).union(rdd3).union(rdd4)

    // Moving through RDDs drops each query's own schema, so this schema restores the names and
    // types. Every field is nullable because each query leaves either the create_* fields or the
    // order fields null.
    val schema = StructType(List(
      StructField("node_id", org.apache.spark.sql.types.LongType, true),
      StructField("user_type", StringType, true),
      StructField("province_name", StringType, true),
      StructField("city_name", StringType, true),
      StructField("area_name", StringType, true),
      StructField("user_num", org.apache.spark.sql.types.LongType, true),
      StructField("order_num", org.apache.spark.sql.types.LongType, true),
      StructField("order_amount", org.apache.spark.sql.types.DecimalType(18, 2), true),
      StructField("order_mp_num", org.apache.spark.sql.types.LongType, true),
      StructField("data_dt", StringType, true),
      StructField("company_id", org.apache.spark.sql.types.LongType, true),
      StructField("create_order_num", org.apache.spark.sql.types.LongType, true),
      StructField("create_order_amount", org.apache.spark.sql.types.DecimalType(18, 2), true),
      StructField("create_order_mp_num", org.apache.spark.sql.types.LongType, true)
    ))
    // The rows are not checked against the schema at this point. A value of the wrong type fails
    // only when the write runs.
    val resultDf = spark.createDataFrame(rdd, schema)

    // insert overwrite into ads.xxx
    val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_CRM_NODE_USER_AREA_ANALYSIS
    // Writes the union with no per-key merge, so one node and region can have up to four rows,
    // one per query.
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDf, dataSetRequest.env, dt, spark)

  }

  //---------------------------------------------会员等级提升分析-------------------------------------------

  val analysisNodeLevelUpSql =
    """
      |select t1.node_id, t1.company_id, t1.user_id, collect_set(bu.nick_name)[0] as nickname, collect_set(bu.mobile)[0] as mobile, collect_set(bu.member_level_id)[0] as user_level_code, count(distinct o.user_id) as is_level_up, cast(collect_set(bu.total_amount)[0] AS bigint) as growth_value
      |from dwd.dwd_user_crm_task_analysis_node t
      |join dwd.dwd_user_mkt_node_user_record t1 on t.env = '#env#' and t1.env = '#env#' and t.node_id = t1.node_id
      |join dwd.dwd_user_account bu on bu.env = '#env#' and bu.type=2 and bu.entity_type=1 and t1.user_id = bu.user_id
      |left join ods.ods_bi_user_level_change_log o on t1.env = '#env#' and o.env = '#env#' and o.dt = '#dt#' and t1.user_id = o.user_id
      |where t.env = '#env#' and to_date(t.exec_start_time) <= '#dt#' and to_date(t.exec_end_time) >= '#dt#' and t.analysis_temp = 'growth'
      |group by t1.node_id, t1.company_id, t1.user_id
    """.stripMargin

  /**
   * Reads the snapshot this method stored for the previous day. When no rows exist for that day,
   * the result holds only today's calculation.
   */
  val formerGrowthLevelUpSql =
    """
      |select node_id, company_id, user_id, nickname, mobile, user_level_code, is_level_up, growth_value
      |from dwd.dwd_user_crm_user_level_up_analysis
      |where env = '#env#' and dt = '#yesterdayDt#'
    """.stripMargin

  //合并昨天的结果与今天的计算,得到用户达成的会员等级提升
  val resultSql =
    """
      |select NVL(a.node_id,b.node_id) as node_id, NVL(a.user_id,b.user_id) as user_id, NVL(a.nickname,b.nickname) as nickname, NVL(a.mobile,b.mobile) as mobile, NVL(b.user_level_code,a.user_level_code) as user_level_code,
      |IF(NVL(a.is_level_up, 0) = 0, nvl(b.is_level_up, 0), nvl(a.is_level_up, 0)) as is_level_up, NVL(a.company_id,b.company_id) as company_id, NVL(b.growth_value,a.growth_value) as growth_value
      |from #formerGrowthLevelUpTempView# a
      |full join #analysisNodeLevelUpTempView# b on a.node_id = b.node_id and a.user_id = b.user_id and a.company_id = b.company_id
    """.stripMargin

  /**
   * Keeps a running level-up record per node, company and user. Today's calculation is full-joined
   * with yesterday's snapshot, and the merged rows are written as today's dwd snapshot and copied
   * to a reporting table over JDBC. Runs must go in date order, because each day's output is the
   * next day's input.
   */
  def calcAnalysisNodeUserLevelUp(spark: SparkSession, dataSetRequest: DataSetRequest, dt: String): Unit ={
    val table = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_USER_CRM_USER_LEVEL_UP_ANALYSIS
    val mysqlTable = "bi.ads_crm_analysis_user_level_up"
    // yesterdayDt is dt moved back one day and only picks which snapshot rows to read.
    val yesterdayDt = DateUtil.getDaysBefore(DateUtil.getDateTime(dt), 1)
    val analysisNodeLevelUpTempView = "analysisNodeLevelUpTempView" + System.currentTimeMillis()
    // The two prefixes differ, so these view names cannot clash with each other even when both
    // clock reads return the same millisecond.
    val formerGrowthLevelUpTempView = "formerGrowthLevelUpTempView" + System.currentTimeMillis()

    // Today's calculation covers users recorded on nodes whose analysis_temp is 'growth' and whose
    // execution window includes dt. Each group holds one user, so the left join to the level
    // change log gives count(distinct o.user_id) = 1 for a user with a change row on dt and 0
    // otherwise. collect_set(...)[0] picks one value when the account join returns several rows
    // for a user.
    spark.sql(analysisNodeLevelUpSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).createOrReplaceTempView(analysisNodeLevelUpTempView)
    // Yesterday's query takes only the #env# and #yesterdayDt# placeholders and no #dt#.
    spark.sql(formerGrowthLevelUpSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#yesterdayDt#", yesterdayDt)).createOrReplaceTempView(formerGrowthLevelUpTempView)

    // resultSql prefers yesterday's (a) node, user, nickname, mobile and company, but today's (b)
    // level code and growth value. is_level_up keeps yesterday's value unless it is 0 or missing,
    // so once it is 1 it stays 1. Yesterday 1 and today 0 gives 1, yesterday 0 and today 1 gives
    // 1, and no yesterday row with today 0 gives 0. Rows match on node, user and company together.
    val df = spark.sql(
      resultSql.replaceAll("#analysisNodeLevelUpTempView#", analysisNodeLevelUpTempView).replaceAll("#formerGrowthLevelUpTempView#", formerGrowthLevelUpTempView)
    )

    // insert overwrite into dwd.xxx
    SQLUtil.doInsertNewDirectoryDFAtomic(table, df, dataSetRequest.env, dt, spark)

    // df is a lazy query over the two temp views, so this export runs it a second time after the
    // insert. The views must therefore live until this point, which is why they are dropped last.
    // SaveMode.Overwrite replaces the JDBC table's contents on each run.
    SparkExportData.exportData(df, SaveMode.Overwrite, dataSetRequest.getJdbcUrl, mysqlTable, dataSetRequest.getUsername, dataSetRequest.getPassword)

    SQLUtil.dropTempTable(spark, analysisNodeLevelUpTempView, formerGrowthLevelUpTempView)
  }
}
