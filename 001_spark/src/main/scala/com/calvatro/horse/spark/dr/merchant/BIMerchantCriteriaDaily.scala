/*
 * Builds a daily table of per-company traffic and order metrics at three levels (platform, shop
 * and merchant) and writes it to tableName once for each day of the requested range. For each day,
 * calcAndSave fills the #name# placeholders in the SQL templates below and registers per-visitor
 * behavior rows and raw order rows as temp views. It then runs each level's template with four
 * dimension fragments (totals, by member_type, by terminal_source, by both) and unions the twelve
 * results per side. The two results are full-joined by resultSql and inserted for that day, then
 * all four temp views are dropped. Templates unioned together must keep the same column order,
 * since Spark's union matches columns by position.
 */
package com.calvatro.horse.spark.dr.merchant

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.joda.time.{DateTime, Period}

/**
 * main turns the arguments into a DataSetRequest and calcAndSave does all the work; the templates
 * are plain strings until calcAndSave fills their placeholders.
 */
object BIMerchantCriteriaDaily extends DataSetCalcTrait[Object] {

  /**
   * Target table, written once per day by SQLUtil.doInsertNewDirectorySQLAtomic with the request's
   * env and that day's dt.
   */
  val tableName = DataBaseNameConstants.DR + "." +TableNameContants.BI_MERCHANT_CRITERIA_DAILY

  /**
   * One row per visitor per company, merchant_id, terminal_source, member_type and outer_source
   * for one env and dt, with pv counting that visitor's behavior rows. The visitor is user_id, or
   * guid when user_id is null, so rows from the same person with and without user_id count as two
   * visitors. collect_set(...)[0] takes one non-null value of a column that is not grouped.
   * Example: a user with two rows for merchant 5 and one for merchant 7 gives two rows, with pv 2
   * and pv 1.
   */
  val behaviorSql =
    """select a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |NVL(a.merchant_id,-1) as merchant_id,
      |collect_set(a.merchant_name)[0] as merchant_name,
      |collect_set(a.merchant_flag)[0] as merchant_flag,
      |a.terminal_source,
      |NVL(a.member_type,-1) as member_type,
      |NVL(a.outer_source,'-1') as outer_source,
      |NVL(a.user_id,a.guid) as identification_id,
      |count(1) as pv
      |from dw.bi_user_behavior_inc a
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,NVL(a.merchant_id,-1),a.terminal_source,a.member_type,a.outer_source,NVL(a.user_id,a.guid)""".stripMargin

  /**
   * Raw order rows for one env and dt, with no aggregation; nulls in merchant_id,
   * parent_merchant_id and member_type become -1 and in outer_source '-1', the same defaults as
   * behaviorSql, so both sides produce matching keys for resultSql.
   */
  val orderSql =
    """select
      |company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |merchant_flag,
      |terminal_source,
      |NVL(member_type,-1) as member_type,
      |NVL(outer_source,'-1') as outer_source,
      |user_id,
      |is_create_order,
      |is_pay_order,
      |is_logistics_order,
      |is_leaf,
      |is_new_user_order,
      |order_amount,
      |product_item_num
      |from dw.bi_order_inc
      |where env='#env#' and dt='#dt#'""".stripMargin

  /**
    * 用户总体日指标
    */
  val behaviorPlatformSelectSql =
    """select
      |company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |#sourceSelectSql#
      |count(distinct(identification_id)) as uv,
      |sum(pv) as pv
      |from #behaviorTempview#""".stripMargin

  /**
   * Shop level: only rows with merchant_flag 1, one result row per merchant_id and kept
   * dimensions. Its three collect_set columns have no alias, which does no harm because the
   * unioned result takes its column names from the first, platform query.
   */
  val behaviorShopSelectSql =
    """select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0],
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0],
      |collect_set(merchant_flag)[0],
      |#sourceSelectSql#
      |count(distinct(identification_id)) as uv,
      |sum(pv) as pv
      |from #behaviorTempview#
      |where merchant_flag = 1""".stripMargin

  /**
   * Input rows for the merchant level. Rows with merchant_flag 0 pass through; rows with
   * merchant_flag 1 are moved to their parent: merchant_id becomes the old parent_merchant_id, the
   * new parent is that merchant's parent_id in dw.bi_merchant, and the flag becomes 0. Example: a
   * flag-1 row for merchant 12 with parent 5 counts toward merchant 5; if dw.bi_merchant has no
   * row 5 for the env, the left join still keeps the row, with parent -1. #env# must be filled
   * before this fragment goes into behaviorMerchantSelectSql.
   */
  val behaviorMerchantDataSql =
    """(select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |merchant_flag,
      |#sourceSelectSql#
      |identification_id,
      |pv
      |from #behaviorTempview#
      |where merchant_flag = 0)
      |union all
      |(select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |0 as merchant_flag,
      |#sourceSelectSql#
      |identification_id,
      |pv
      |from #behaviorTempview# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)""".stripMargin

  /**
   * Aggregates behaviorMerchantDataSql per merchant with a fixed group by that always includes
   * terminal_source and member_type. This works with all four fragments because a dimension a
   * fragment drops is the constant 0 and forms one group. uv is counted after the union, so a
   * visitor seen on a merchant and on one of its children counts once.
   */
  val behaviorMerchantSelectSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |collect_set(c.merchant_flag)[0] as merchant_flag,
      |c.terminal_source,
      |c.member_type,
      |collect_set(c.outer_source)[0] as outer_source,
      |count(distinct(c.identification_id)) as uv,
      |sum(c.pv) as pv
      |from (#behaviorMerchantDataSql#) c
      |group by c.company_id, c.merchant_id, c.terminal_source, c.member_type""".stripMargin

  /**
   * The four #sourceSelectSql# fragments each yield terminal_source, member_type and outer_source
   * in that order, with 0 standing for a dimension summed over. Each ends in a comma so the
   * template's next column follows. outer_source is '0' in every fragment, so no result row is
   * split by it.
   */
  val totalSourceSelectSql =
    """0 as terminal_source,0 as member_type,'0' as outer_source,""".stripMargin

  val memberTypeSelectSql =
    """0 as terminal_source,member_type,'0' as outer_source,""".stripMargin

  val terminalSourceSelectSql =
    """terminal_source,0 as member_type,'0' as outer_source,""".stripMargin

  val terminalSourceAndMemberTypeSelectSql =
    """terminal_source,member_type,'0' as outer_source,""".stripMargin

  /**
   * Group suffixes are appended after the from clause and start with a space so they do not fuse
   * with the view name. Suffix N must go with the Nth fragment (1 totals, 2 member_type, 3
   * terminal_source, 4 both), because every non-aggregated column a fragment keeps must be
   * grouped.
   */
  val behaviorPlatformGroupSql1 =
    """ group by company_id""".stripMargin

  val behaviorPlatformGroupSql2 =
    """ group by company_id, member_type""".stripMargin

  val behaviorPlatformGroupSql3 =
    """ group by company_id, terminal_source""".stripMargin

  val behaviorPlatformGroupSql4 =
    """ group by company_id, terminal_source, member_type""".stripMargin

  /**
   * Shop suffixes keep the same pairing, add merchant_id, and follow the where clause of
   * behaviorShopSelectSql.
   */
  val behaviorShopGroupSql1 =
    """ group by company_id, merchant_id""".stripMargin

  val behaviorShopGroupSql2 =
    """ group by company_id, merchant_id, member_type""".stripMargin

  val behaviorShopGroupSql3 =
    """ group by company_id, merchant_id, terminal_source""".stripMargin

  val behaviorShopGroupSql4 =
    """ group by company_id, merchant_id, terminal_source, member_type""".stripMargin

  /**
   * merchant_flag 2 marks platform rows, 1 shop rows and 0 merchant rows; resultSql joins on
   * merchant_flag, so rows of different levels sharing merchant_id -1 never pair. Counts sum the
   * flags, and amounts sum order_amount only where the flag is 1; distinct user counts skip the
   * nulls that if(...) yields. Example: one user's paid orders of 30 and 20 plus an unpaid one of
   * 10 give pay_order_num 2, pay_order_amount 50 and pay_user_num 1.
   */
  val orderPlatformSelectSql =
    """select
      |company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |#sourceSelectSql#
      |is_leaf,
      |sum(is_create_order) as create_order_num,
      |sum(if(is_create_order==1,order_amount,0)) as create_order_amount,
      |sum(is_pay_order) as pay_order_num,
      |sum(if(is_pay_order==1,order_amount,0)) as pay_order_amount,
      |sum(is_logistics_order) as logistics_order_num,
      |sum(if(is_logistics_order==1,order_amount,0)) as logistics_order_amount,
      |count(distinct(if(is_new_user_order==1,user_id,null))) as new_user_count,
      |count(distinct(if(is_pay_order==1,user_id,null))) as pay_user_num,
      |sum(if(is_pay_order==1,product_item_num,0)) as pay_order_mp_num,
      |sum(if(is_new_user_order==1,order_amount,0)) as new_order_amount
      |from #orderTempview#""".stripMargin

  /**
   * Same metrics for merchant_flag 1 rows, per merchant_id, paired with orderShopGroupSql1 to 4.
   */
  val orderShopSelectSql =
    """select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0],
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0],
      |collect_set(merchant_flag)[0],
      |#sourceSelectSql#
      |is_leaf,
      |sum(is_create_order) as create_order_num,
      |sum(if(is_create_order==1,order_amount,0)) as create_order_amount,
      |sum(is_pay_order) as pay_order_num,
      |sum(if(is_pay_order==1,order_amount,0)) as pay_order_amount,
      |sum(is_logistics_order) as logistics_order_num,
      |sum(if(is_logistics_order==1,order_amount,0)) as logistics_order_amount,
      |count(distinct(if(is_new_user_order==1,user_id,null))) as new_user_count,
      |count(distinct(if(is_pay_order==1,user_id,null))) as pay_user_num,
      |sum(if(is_pay_order==1,product_item_num,0)) as pay_order_mp_num,
      |sum(if(is_new_user_order==1,order_amount,0)) as new_order_amount
      |from #orderTempview#
      |where merchant_flag = 1""".stripMargin

  /**
   * Same move of flag-1 rows to their parent as behaviorMerchantDataSql, passing the raw order
   * columns through so orderMerchantSelectSql computes the metrics after the union.
   */
  val orderMerchantDataSql =
    """(select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |merchant_flag,
      |#sourceSelectSql#
      |is_leaf,
      |is_create_order,
      |is_pay_order,
      |is_logistics_order,
      |is_new_user_order,
      |order_amount,
      |product_item_num,
      |user_id
      |from #orderTempview#
      |where merchant_flag = 0)
      |union all
      |(select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |0 as merchant_flag,
      |#sourceSelectSql#
      |is_leaf,
      |is_create_order,
      |is_pay_order,
      |is_logistics_order,
      |is_new_user_order,
      |order_amount,
      |product_item_num,
      |user_id
      |from #orderTempview# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)
    """.stripMargin

  /**
   * Fixed group by that includes is_leaf; as with uv on the behavior side, pay_user_num and
   * new_user_count count a user once across a merchant and its moved children.
   */
  val orderMerchantSelectSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |collect_set(c.merchant_flag)[0] as merchant_flag,
      |c.terminal_source,
      |c.member_type,
      |collect_set(c.outer_source)[0] as outer_source,
      |c.is_leaf,
      |sum(c.is_create_order) as create_order_num,
      |sum(if(c.is_create_order==1,c.order_amount,0)) as create_order_amount,
      |sum(c.is_pay_order) as pay_order_num,
      |sum(if(c.is_pay_order==1,c.order_amount,0)) as pay_order_amount,
      |sum(c.is_logistics_order) as logistics_order_num,
      |sum(if(c.is_logistics_order==1,c.order_amount,0)) as logistics_order_amount,
      |count(distinct(if(c.is_new_user_order==1,c.user_id,null))) as new_user_count,
      |count(distinct(if(c.is_pay_order==1,c.user_id,null))) as pay_user_num,
      |sum(if(c.is_pay_order==1,c.product_item_num,0)) as pay_order_mp_num,
      |sum(if(c.is_new_user_order==1,c.order_amount,0)) as new_order_amount
      |from (#orderMerchantDataSql#) c
      |group by c.company_id, c.merchant_id, c.is_leaf, c.terminal_source, c.member_type""".stripMargin

  /**
   * Every order suffix groups by is_leaf as well, so order results can hold several rows per key,
   * one for each is_leaf value.
   */
  val orderPlatformGroupSql1 =
    """ group by company_id, is_leaf""".stripMargin

  val orderPlatformGroupSql2 =
    """ group by company_id, is_leaf, member_type""".stripMargin

  val orderPlatformGroupSql3 =
    """ group by company_id, is_leaf, terminal_source""".stripMargin

  val orderPlatformGroupSql4 =
    """ group by company_id, is_leaf, terminal_source, member_type""".stripMargin

  val orderShopGroupSql1 =
    """ group by company_id, merchant_id, is_leaf""".stripMargin

  val orderShopGroupSql2 =
    """ group by company_id, merchant_id, is_leaf, member_type""".stripMargin

  val orderShopGroupSql3 =
    """ group by company_id, merchant_id, is_leaf, terminal_source""".stripMargin

  val orderShopGroupSql4 =
    """ group by company_id, merchant_id, is_leaf, terminal_source, member_type""".stripMargin

  /**
   * The join keys are company, merchant, merchant_flag, terminal_source and member_type, but not is_leaf. So pv
   * and uv are repeated on each is_leaf row of the same key. A row whose key has a null on either
   * side never matches and comes out unpaired, with the other side's columns null.
   */
  val resultSql =
    """select
      |COALESCE(a.company_id,b.company_id) as company_id,
      |COALESCE(a.merchant_id,b.merchant_id) as merchant_id,
      |COALESCE(a.merchant_name,b.merchant_name) as merchant_name,
      |COALESCE(a.merchant_flag,b.merchant_flag) as merchant_flag,
      |COALESCE(a.parent_merchant_id,b.parent_merchant_id) as parent_merchant_id,
      |COALESCE(a.terminal_source,b.terminal_source) as terminal_source,
      |COALESCE(a.member_type,b.member_type) as member_type,
      |COALESCE(a.outer_source,b.outer_source) as outer_source,
      |a.is_leaf,
      |a.create_order_num,
      |a.create_order_amount,
      |a.pay_order_num,
      |a.pay_order_amount,
      |a.logistics_order_num,
      |a.logistics_order_amount,
      |a.new_user_count,
      |a.pay_user_num,
      |a.pay_order_mp_num,
      |a.new_order_amount,
      |b.pv,
      |b.uv,
      |'#dt#' as data_dt
      |from #orderResultTempview# a
      |full join #behaviorResultTempview# b
      |on a.company_id=b.company_id and a.merchant_id=b.merchant_id and a.merchant_flag=b.merchant_flag and a.terminal_source=b.terminal_source and a.member_type=b.member_type
    """.stripMargin

  /**
   * Runs the pipeline for each day that DateUtil.dateRange yields between startDate and endDate,
   * parsed with DateTime.parse; each day is turned back into the string that fills #dt#
   * everywhere.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    SparkSessionBuilder.build()

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1)).foreach(day =>{

      val dt = DateUtil.getDateDayString(day)
      val spark = SparkSessionBuilder.build()
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // replaceAll treats its arguments as regex pattern and replacement, so a '$' or backslash in
      // env would be read as a group reference or escape instead of copied.
      val behaviorCalcSql = behaviorSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      val orderCalcSql = orderSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)

      // The millisecond suffix keeps these names apart from views left by earlier days in the same
      // session; the different prefixes keep the two views apart even when both calls return the
      // same millisecond.
      val behaviorTempview = "bi_merchant_criteria_daily_behavior_tempview" + System.currentTimeMillis()
      val orderTempview = "bi_merchant_criteria_daily_order_tempview" + System.currentTimeMillis()

      //用户行为临时表
      spark.sql(behaviorCalcSql).createOrReplaceTempView(behaviorTempview)

      //订单临时表
      spark.sql(orderCalcSql).createOrReplaceTempView(orderTempview)

      //用户行为平台临时结果表
      val behaviorPlatformCalcSql1 = behaviorPlatformSelectSql.replaceAll("#sourceSelectSql#", totalSourceSelectSql).replaceAll("#behaviorTempview#", behaviorTempview) + behaviorPlatformGroupSql1
      // Template, fragment and suffix share the same number in every query here; mixing them would
      // select a column the group by does not hold.
      val behaviorPlatformCalcSql2 = behaviorPlatformSelectSql.replaceAll("#sourceSelectSql#", memberTypeSelectSql).replaceAll("#behaviorTempview#", behaviorTempview) + behaviorPlatformGroupSql2
      val behaviorPlatformCalcSql3 = behaviorPlatformSelectSql.replaceAll("#sourceSelectSql#", terminalSourceSelectSql).replaceAll("#behaviorTempview#", behaviorTempview) + behaviorPlatformGroupSql3
      val behaviorPlatformCalcSql4 = behaviorPlatformSelectSql.replaceAll("#sourceSelectSql#", terminalSourceAndMemberTypeSelectSql).replaceAll("#behaviorTempview#", behaviorTempview) + behaviorPlatformGroupSql4

      //用户行为店铺临时结果表
      val behaviorShopCalcSql1 = behaviorShopSelectSql.replaceAll("#sourceSelectSql#", totalSourceSelectSql).replaceAll("#behaviorTempview#", behaviorTempview) + behaviorShopGroupSql1
      val behaviorShopCalcSql2 = behaviorShopSelectSql.replaceAll("#sourceSelectSql#", memberTypeSelectSql).replaceAll("#behaviorTempview#", behaviorTempview) + behaviorShopGroupSql2
      val behaviorShopCalcSql3 = behaviorShopSelectSql.replaceAll("#sourceSelectSql#", terminalSourceSelectSql).replaceAll("#behaviorTempview#", behaviorTempview) + behaviorShopGroupSql3
      val behaviorShopCalcSql4 = behaviorShopSelectSql.replaceAll("#sourceSelectSql#", terminalSourceAndMemberTypeSelectSql).replaceAll("#behaviorTempview#", behaviorTempview) + behaviorShopGroupSql4

      //用户行为商家临时结果表
      val behaviorMerchantCalcSql1 = behaviorMerchantSelectSql.replaceAll("#behaviorMerchantDataSql#",
        behaviorMerchantDataSql.replaceAll("#sourceSelectSql#", totalSourceSelectSql).replaceAll("#behaviorTempview#", behaviorTempview)
          .replaceAll("#env#",dataSetRequest.env))
      // Each merchant query fills the data fragment completely, #env# included, before putting it
      // into the select template, which has no #env# of its own and needs no group suffix.
      val behaviorMerchantCalcSql2 = behaviorMerchantSelectSql.replaceAll("#behaviorMerchantDataSql#",
        behaviorMerchantDataSql.replaceAll("#sourceSelectSql#", memberTypeSelectSql).replaceAll("#behaviorTempview#", behaviorTempview)
          .replaceAll("#env#",dataSetRequest.env))
      val behaviorMerchantCalcSql3 = behaviorMerchantSelectSql.replaceAll("#behaviorMerchantDataSql#",
        behaviorMerchantDataSql.replaceAll("#sourceSelectSql#", terminalSourceSelectSql).replaceAll("#behaviorTempview#", behaviorTempview)
          .replaceAll("#env#",dataSetRequest.env))
      val behaviorMerchantCalcSql4 = behaviorMerchantSelectSql.replaceAll("#behaviorMerchantDataSql#",
        behaviorMerchantDataSql.replaceAll("#sourceSelectSql#", terminalSourceAndMemberTypeSelectSql).replaceAll("#behaviorTempview#", behaviorTempview)
          .replaceAll("#env#",dataSetRequest.env))

      //订单平台临时结果表
      val orderPlatformCalcSql1 = orderPlatformSelectSql.replaceAll("#sourceSelectSql#", totalSourceSelectSql).replaceAll("#orderTempview#", orderTempview) + orderPlatformGroupSql1
      val orderPlatformCalcSql2 = orderPlatformSelectSql.replaceAll("#sourceSelectSql#", memberTypeSelectSql).replaceAll("#orderTempview#", orderTempview) + orderPlatformGroupSql2
      val orderPlatformCalcSql3 = orderPlatformSelectSql.replaceAll("#sourceSelectSql#", terminalSourceSelectSql).replaceAll("#orderTempview#", orderTempview) + orderPlatformGroupSql3
      val orderPlatformCalcSql4 = orderPlatformSelectSql.replaceAll("#sourceSelectSql#", terminalSourceAndMemberTypeSelectSql).replaceAll("#orderTempview#", orderTempview) + orderPlatformGroupSql4

      //订单店铺临时结果表
      val orderShopCalcSql1 = orderShopSelectSql.replaceAll("#sourceSelectSql#", totalSourceSelectSql).replaceAll("#orderTempview#", orderTempview) + orderShopGroupSql1
      val orderShopCalcSql2 = orderShopSelectSql.replaceAll("#sourceSelectSql#", memberTypeSelectSql).replaceAll("#orderTempview#", orderTempview) + orderShopGroupSql2
      val orderShopCalcSql3 = orderShopSelectSql.replaceAll("#sourceSelectSql#", terminalSourceSelectSql).replaceAll("#orderTempview#", orderTempview) + orderShopGroupSql3
      val orderShopCalcSql4 = orderShopSelectSql.replaceAll("#sourceSelectSql#", terminalSourceAndMemberTypeSelectSql).replaceAll("#orderTempview#", orderTempview) + orderShopGroupSql4

      //订单商家临时结果表
      val orderMerchantCalcSql1 = orderMerchantSelectSql.replaceAll("#orderMerchantDataSql#",
        orderMerchantDataSql.replaceAll("#sourceSelectSql#", totalSourceSelectSql).replaceAll("#orderTempview#", orderTempview)
          .replaceAll("#env#",dataSetRequest.env))
      val orderMerchantCalcSql2 = orderMerchantSelectSql.replaceAll("#orderMerchantDataSql#",
        orderMerchantDataSql.replaceAll("#sourceSelectSql#", memberTypeSelectSql).replaceAll("#orderTempview#", orderTempview)
          .replaceAll("#env#",dataSetRequest.env))
      val orderMerchantCalcSql3 = orderMerchantSelectSql.replaceAll("#orderMerchantDataSql#",
        orderMerchantDataSql.replaceAll("#sourceSelectSql#", terminalSourceSelectSql).replaceAll("#orderTempview#", orderTempview)
          .replaceAll("#env#",dataSetRequest.env))
      val orderMerchantCalcSql4 = orderMerchantSelectSql.replaceAll("#orderMerchantDataSql#",
        orderMerchantDataSql.replaceAll("#sourceSelectSql#", terminalSourceAndMemberTypeSelectSql).replaceAll("#orderTempview#", orderTempview)
          .replaceAll("#env#",dataSetRequest.env))

      // Named like the input views; resultSql reaches these two views only through its
      // #behaviorResultTempview# and #orderResultTempview# placeholders.
      val behaviorResultTempview="bi_merchant_criteria_daily_behavior_result_tempview" + System.currentTimeMillis()
      val orderResultTempview="bi_merchant_criteria_daily_order_result_tempview" + System.currentTimeMillis()

      //用户行为结果表
      val behaviorResultDF = spark.sql(behaviorPlatformCalcSql1).union(spark.sql(behaviorPlatformCalcSql2)).union(spark.sql(behaviorPlatformCalcSql3)).union(spark.sql(behaviorPlatformCalcSql4))
        .union(spark.sql(behaviorShopCalcSql1)).union(spark.sql(behaviorShopCalcSql2)).union(spark.sql(behaviorShopCalcSql3)).union(spark.sql(behaviorShopCalcSql4))
        .union(spark.sql(behaviorMerchantCalcSql1)).union(spark.sql(behaviorMerchantCalcSql2)).union(spark.sql(behaviorMerchantCalcSql3)).union(spark.sql(behaviorMerchantCalcSql4))

      // Registered under a name so resultSql can read it; the twelve unioned queries only run when
      // the insert below executes.
      behaviorResultDF.createOrReplaceTempView(behaviorResultTempview)

      //订单结果表
      val orderResultDF = spark.sql(orderPlatformCalcSql1).union(spark.sql(orderPlatformCalcSql2)).union(spark.sql(orderPlatformCalcSql3)).union(spark.sql(orderPlatformCalcSql4))
        .union(spark.sql(orderShopCalcSql1)).union(spark.sql(orderShopCalcSql2)).union(spark.sql(orderShopCalcSql3)).union(spark.sql(orderShopCalcSql4))
        .union(spark.sql(orderMerchantCalcSql1)).union(spark.sql(orderMerchantCalcSql2)).union(spark.sql(orderMerchantCalcSql3)).union(spark.sql(orderMerchantCalcSql4))

      orderResultDF.createOrReplaceTempView(orderResultTempview)

      //保存结果
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName, resultSql.replaceAll("#dt#",dt).replaceAll("#behaviorResultTempview#",behaviorResultTempview).replaceAll("#orderResultTempview#",orderResultTempview), dataSetRequest.env, dt, spark)
      // Dropped only after the insert, whose query reads the two result views and through them the
      // behavior and order views.
      SQLUtil.dropTempTable(spark,Seq(behaviorTempview,orderTempview,behaviorResultTempview,orderResultTempview): _*)

    })
  }

  /**
   * Converts the command-line arguments with EnvUtil.convert; the request must carry env and dates
   * that DateTime.parse accepts.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Nothing = ???
}
