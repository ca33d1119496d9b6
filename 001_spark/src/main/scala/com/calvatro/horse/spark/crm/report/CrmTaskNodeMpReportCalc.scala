/*
 * Computes, for one env and one dt, per-node per-product (mp) counts of add-to-cart, favorites,
 * created and paid order items and returns. It then writes them to an ADS table. Four queries each
 * feed a converter that sets one metric on a fresh CrmNodeMpAnalysisModel keyed by node and mp.
 * The keyed models are unioned, grouped by key and merged with CombineUtil.sameClassCombine, then
 * turned into a temp view. That view is joined with dim.dim_mp and inserted through SQLUtil, and
 * the view is dropped afterwards.
 */
package com.calvatro.horse.spark.crm.report

import com.calvatro.horse.spark.common.{CombineUtil, DataBaseNameConstants, SQLUtil, TableNameContants}
import com.calvatro.horse.spark.dr.model.CrmNodeMpAnalysisModel
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.{Row, SparkSession}

object CrmTaskNodeMpReportCalc {

  def calcAnalysisNodeMpReport(spark: SparkSession, dataSetRequest: DataSetRequest, dt: String): Unit = {
    // Each query has its #env# and #dt# placeholders filled in before it runs, and each result row
    // is mapped to a (key, model) pair.
    val rdd1 = spark.sql(addCartDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => convertAddCart(r))
    val rdd2 = spark.sql(favoriteDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => convertFavorite(r))
    val rdd3 = spark.sql(userOrderDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => convertUserOrder(r))
    val rdd4 = spark.sql(userReturnOrderDataSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).rdd.map(r => convertUserReturnOrder(r))

    // union keeps every pair, so groupByKey gathers all models for one key, e.g. an add-cart model
    // and an order model both keyed "10_205", into one group for merging.
    val resultRdd = rdd1
      .union(rdd2)
      .union(rdd3)
      .union(rdd4)
      .groupByKey()
      .map(CombineUtil.sameClassCombine(_))
      .map(_._2)

    // Columns are taken from the model bean's properties; selectExpr then fixes the exact set and
    // order of columns the result SQL reads.
    val resultDF = spark.sqlContext.createDataFrame(resultRdd, classOf[CrmNodeMpAnalysisModel])
    val resultCovertDF = resultDF.selectExpr(
      "node_id",
      "mp_id",
      "create_order_mp_num",
      "pay_order_mp_num",
      "add_cart_num",
      "favorite_sku_num",
      "return_order_mp_num"
    )
    // The millisecond suffix keeps this run's view name apart from views made by other calls at a
    // different moment in the same session.
    val crmNodeMpAnalysisTempView = "crmNodeMpAnalysisTempView" + System.currentTimeMillis()
    resultCovertDF.createOrReplaceTempView(crmNodeMpAnalysisTempView)

    // '#dt#' becomes a literal column after substitution. The inner join on dim_mp drops any mp_id
    // with no matching row for this env.
    val resultSql =
      """
        |select t.node_id, t.mp_id, mp.code, mp.chinese_name, mp.sale_price_with_tax,
        |t.create_order_mp_num, t.pay_order_mp_num, t.add_cart_num, t.favorite_sku_num, t.return_order_mp_num, '#dt#', mp.company_id
        |from #crmNodeMpAnalysisTempView# t
        |join dim.dim_mp mp on mp.env = '#env#' and t.mp_id = mp.id
      """.stripMargin
    val tableName = DataBaseNameConstants.ADS + "." + TableNameContants.ADS_CRM_NODE_MP_ANALYSIS
    SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#crmNodeMpAnalysisTempView#", crmNodeMpAnalysisTempView), dataSetRequest.env, dt, spark)
    // Dropped only after the insert, because the insert SQL reads from this view.
    SQLUtil.dropTempTable(spark, crmNodeMpAnalysisTempView)
  }

  /**
   * Sets only add_cart_num; the other metrics for the same key come from the other converters and
   * are joined in by the grouping step.
   */
  def convertAddCart(r: Row): (String, CrmNodeMpAnalysisModel) = {
    val node_id = r.getAs[Long]("node_id")
    val mp_id = r.getAs[Long]("mp_id")
    val add_cart_num = r.getAs[Long]("add_cart_num")

    val model = new CrmNodeMpAnalysisModel(node_id, mp_id)
    model.setAdd_cart_num(add_cart_num)

    val key = genKey(node_id, mp_id)
    (key, model)
  }

  def convertFavorite(r: Row): (String, CrmNodeMpAnalysisModel) = {
    val node_id = r.getAs[Long]("node_id")
    val mp_id = r.getAs[Long]("mp_id")
    val favorite_sku_num = r.getAs[Long]("favorite_sku_num")

    val model = new CrmNodeMpAnalysisModel(node_id, mp_id)
    model.setFavorite_sku_num(favorite_sku_num)

    val key = genKey(node_id, mp_id)
    (key, model)
  }

  def convertUserOrder(r: Row): (String, CrmNodeMpAnalysisModel) = {
    val node_id = r.getAs[Long]("node_id")
    val mp_id = r.getAs[Long]("mp_id")
    // Both sums are null for a group with no flagged items, because the SQL turns unflagged rows
    // into null.
    val create_order_mp_num = r.getAs[Long]("create_order_mp_num")
    val pay_order_mp_num = r.getAs[Long]("pay_order_mp_num")

    val model = new CrmNodeMpAnalysisModel(node_id, mp_id)
    model.setCreate_order_mp_num(create_order_mp_num)
    model.setPay_order_mp_num(pay_order_mp_num)

    val key = genKey(node_id, mp_id)
    (key, model)
  }

  def convertUserReturnOrder(r: Row): (String, CrmNodeMpAnalysisModel) = {
    val node_id = r.getAs[Long]("node_id")
    val mp_id = r.getAs[Long]("mp_id")
    val return_order_mp_num = r.getAs[Long]("return_order_mp_num")

    val model = new CrmNodeMpAnalysisModel(node_id, mp_id)
    model.setReturn_order_mp_num(return_order_mp_num)

    val key = genKey(node_id, mp_id)
    (key, model)
  }

  /**
   * Node 12 with mp 345 gives "12_345". The separator keeps pairs such as (1, 23) and (12, 3)
   * apart.
   */
  def genKey(node_id: Long, mp_id: Long): String = {
    node_id + "_" + mp_id
  }

  /**
   * Differs from favoriteDataSql only in data_type = 1 and the output column name. count(1) counts
   * every joined row per node and mp.
   */
  val addCartDataSql =
    """
      |select t1.node_id, t2.mp_id, count(1) add_cart_num
      |from dwd.dwd_user_crm_task_analysis_node t
      |join dwd.dwd_user_mkt_node_user_record t1 on t.env = '#env#' and t1.env = '#env#' and t.node_id = t1.node_id
      |join dwd.dwd_user_addcart_favorite_mp  t2 on t2.env = '#env#' and t2.dt = '#dt#' and t2.data_type = 1 and t1.env = '#env#' and t2.user_id = t1.user_id
      |group by t1.node_id, t2.mp_id
    """.stripMargin

  val favoriteDataSql =
    """
      |select t1.node_id, t2.mp_id, count(1) favorite_sku_num
      |from dwd.dwd_user_crm_task_analysis_node t
      |join dwd.dwd_user_mkt_node_user_record t1 on t.env = '#env#' and t1.env = '#env#' and t.node_id = t1.node_id
      |join dwd.dwd_user_addcart_favorite_mp  t2 on t2.env = '#env#' and t2.dt = '#dt#' and t2.data_type = 2 and t1.env = '#env#' and t2.user_id = t1.user_id
      |group by t1.node_id, t2.mp_id
    """.stripMargin

  /**
   * if(..., null) leaves unflagged items out of each sum, so one query yields both created and
   * paid item totals.
   */
  val userOrderDataSql =
    """
      |select t.node_id, t1.store_mp_id as mp_id, sum(if(t1.is_create_order = 1, t1.product_item_num, null)) as create_order_mp_num, sum(if(t1.is_pay_order = 1, t1.product_item_num, null)) as pay_order_mp_num
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |join dwd.dwd_trade_order_item_inc t1 on t.env = '#env#' and t1.env = '#env#' and t.dt = '#dt#' and t1.dt = '#dt#' and t.order_code = t1.order_code
      |where t.env = '#env#' and t.dt = '#dt#'
      |group by t.node_id, t1.store_mp_id
    """.stripMargin

  /**
   * count(distinct return_id) counts one return once per node and mp, even when it has several
   * item rows.
   */
  val userReturnOrderDataSql =
    """
      |select t.node_id, r.store_mp_id as mp_id, count(distinct r.return_id) as return_order_mp_num
      |from dwd.dwd_user_crm_task_analysis_user_order t
      |join dwd.dwd_trade_order_return_item_inc r on t.env = '#env#' and r.env = '#env#' and t.dt = '#dt#' and r.dt = '#dt#' and r.order_code = t.order_code
      |where t.env = '#env#' and t.dt = '#dt#'
      |group by t.node_id, r.store_mp_id
    """.stripMargin
}
