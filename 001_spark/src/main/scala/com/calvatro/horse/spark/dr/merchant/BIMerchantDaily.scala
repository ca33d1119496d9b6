/*
 * Builds a daily per-merchant BI table. For each day in a request's range, calcAndSave turns
 * order, behavior, return and user tables into session temp views. It then runs one SQL template
 * per metric family at three levels: platform (merchant_flag 2, test merchants excluded), shop
 * (flag 1), and merchant (flag 0, with shop rows re-keyed to their parent through dw.bi_merchant).
 * Each level comes per terminal_source and as an all-terminals row with terminal_source 0.
 * Templates hold #env#, #dt# and view-name placeholders filled by replaceAll, so a view must be
 * registered before a query naming it reaches spark.sql. Family unions are full-joined on company,
 * merchant, terminal and flag, written for the day, then the views are dropped.
 */
package com.calvatro.horse.spark.dr.merchant

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, IndicatorUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{DataFrame, Dataset}
import org.joda.time.{DateTime, Period}

/**
 * Implements DataSetCalcTrait with element type Object. The work runs through calcAndSave, reached
 * from main, and every SQL template below is a plain string that calcAndSave fills in and hands to
 * spark.sql.
 */
object BIMerchantDaily  extends DataSetCalcTrait[Object] {

  /**
   * Destination of every write in calcAndSave: the DR database constant and the BI_MERCHANT_DAILY
   * table constant joined by a dot. Each processed day is written with its own dt through
   * SQLUtil.doInsertNewDirectoryDFAtomic.
   */
  val tableName = s"${DataBaseNameConstants.DR}.${TableNameContants.BI_MERCHANT_DAILY}"

  /**
   * One row per visitor (uid, exposed as identification_id) per company, merchant and terminal for
   * the day. event_name 13 rows count into pv, 2 into detail_pv, 1 into search_pv, 7 into
   * pay_order_pv. URL substrings feed cart_pv and category_pv, a null pre_page feeds
   * direct_access_pv, and guide_source 1 or 2 with event_name 7 feeds the order-source counts.
   * two_hop_num_pv is pv minus one, floored at 0: 5 pv rows give 4, none give 0. A null
   * merchant_id is grouped and reported as -1.
   */
  val uvSql =
    """select a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |NVL(a.merchant_id,-1) as merchant_id,
      |collect_set(a.merchant_name)[0] as merchant_name,
      |collect_set(a.merchant_flag)[0] as merchant_flag,
      |a.terminal_source,
      |a.uid as identification_id,
      |count(if(event_name=13,id,null)) as pv,
      |count(if(cur_page like '%cart.html%',id,null)) as cart_pv,
      |count(if(event_name=2,id,null)) as detail_pv,
      |count(if(pre_page is null,id,null)) as direct_access_pv,
      |count(if(cur_page like '%categoryTreeNodeId%',id,null)) as category_pv,
      |count(if(event_name=1,id,null)) as search_pv,
      |count(if(guide_source=1 and event_name=7,id,null)) as search_order_pv,
      |count(if(guide_source=2 and event_name=7,id,null)) as category_order_pv,
      |if(count(if(event_name=13,id,null))>0,count(if(event_name=13,id,null))-1,0) as two_hop_num_pv,
      |count(if(event_name=7,id,null)) as pay_order_pv,collect_set(a.is_test_merchant)[0] as is_test_merchant
      |from dw.bi_user_behavior_inc a
      |where a.env='#env#' and a.dt='#dt#'
      |group by a.company_id,NVL(a.merchant_id,-1),a.terminal_source,uid""".stripMargin

  /**
   * Order measures per user, per company, merchant, terminal and is_leaf, from the day's
   * dw.bi_order_inc rows. Created and paid amounts add order_amount only on rows flagged 1.
   * Cancellations are rows with order_status 34 and cancel type 0 or 2. Each group holds one user,
   * so pay_user_num and new_user_count are 0 or 1 here and become user counts only when level
   * queries sum them. Example: three orders, two paid at 10 and 20, give pay_order_num 2,
   * pay_order_amount 30, pay_user_num 1.
   */
  val orderUserTerminalSql =
    """
      |select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |NVL(collect_set(merchant_id)[0],-1) as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |NVL(collect_set(merchant_flag)[0],-1) as merchant_flag,
      |terminal_source,
      |user_id,
      |is_leaf,
      |sum(is_create_order) as create_order_num,
      |sum(if(is_create_order==1,order_amount,0)) as create_order_amount,
      |sum(is_pay_order) as pay_order_num,
      |sum(if(is_pay_order==1,order_amount,0)) as pay_order_amount,
      |sum(if(is_pay_order==1,product_item_num,0)) as pay_order_mp_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as pay_user_num,
      |count(distinct(if(is_new_user_order==1,user_id,null))) as new_user_count,
      |sum(if(order_status==34 and (order_cance_operate_type==0 or order_cance_operate_type==2),1,0)) as cancel_order_num,
      |sum(if(order_status==34 and (order_cance_operate_type==0 or order_cance_operate_type==2),order_amount,0)) as cancel_order_amount,
      |sum(is_new_user_order) as new_user_pay_order_num,
      |sum(if(is_new_user_order==1,order_amount,0)) as new_user_pay_order_amount,
      |NVL(sum(order_item_num),0) as order_item_num,collect_set(is_test_merchant)[0] as is_test_merchant
      |from dw.bi_order_inc
      |where env='#env#' and dt='#dt#'
      |group by company_id,merchant_id,terminal_source,user_id,is_leaf
    """.stripMargin

  /**
   * Same measures as orderUserTerminalSql, but terminal_source is left out of the grouping. A
   * user's orders on all terminals therefore merge into one row carrying terminal_source 0, the
   * all-terminals marker used throughout. calcAndSave registers this as orderTempview, which feeds
   * the terminal-0 order and rouse/redeem queries; the per-terminal ones read the view built from
   * orderUserTerminalSql.
   */
  val orderUserSql =
    """
      |select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |NVL(collect_set(merchant_id)[0],-1) as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |NVL(collect_set(merchant_flag)[0],-1) as merchant_flag,
      |0 terminal_source,
      |user_id,
      |is_leaf,
      |sum(is_create_order) as create_order_num,
      |sum(if(is_create_order==1,order_amount,0)) as create_order_amount,
      |sum(is_pay_order) as pay_order_num,
      |sum(if(is_pay_order==1,order_amount,0)) as pay_order_amount,
      |sum(if(is_pay_order==1,product_item_num,0)) as pay_order_mp_num,
      |count(distinct(if(is_pay_order==1,user_id,null))) as pay_user_num,
      |count(distinct(if(is_new_user_order==1,user_id,null))) as new_user_count,
      |sum(if(order_status==34 and (order_cance_operate_type==0 or order_cance_operate_type==2),1,0)) as cancel_order_num,
      |sum(if(order_status==34 and (order_cance_operate_type==0 or order_cance_operate_type==2),order_amount,0)) as cancel_order_amount,
      |sum(is_new_user_order) as new_user_pay_order_num,
      |sum(if(is_new_user_order==1,order_amount,0)) as new_user_pay_order_amount,
      |NVL(sum(order_item_num),0) as order_item_num,collect_set(is_test_merchant)[0] as is_test_merchant
      |from dw.bi_order_inc
      |where env='#env#' and dt='#dt#'
      |group by company_id,merchant_id,user_id,is_leaf
    """.stripMargin

  /**
   * Refund count and summed actual_return_amount per company and merchant for the day, from
   * dw.bi_order_return_inc. The result has no terminal_source, so every return query emits
   * terminal_source 0. Refund columns therefore stay null on the per-terminal rows of the final
   * table.
   */
  val returnSql: String =
    """select company_id,NVL(merchant_id,-1) as merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,collect_set(merchant_flag)[0] as merchant_flag,
      |collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |count(1) as refund_order_num,
      |sum(actual_return_amount) as refund_order_amount,collect_set(is_test_merchant)[0] as is_test_merchant
      |from dw.bi_order_return_inc
      |where env='#env#' and dt='#dt#'
      |group by company_id,merchant_id""".stripMargin

  /**
   * Platform traffic per company and terminal from the uv view, skipping test-merchant rows. uv
   * and the *_uv columns count distinct visitors whose counter is positive, so a visitor seen
   * under two merchants counts once. two_hop_num_uv counts rows with pv above 1 without distinct,
   * so that same visitor, with pv 2 under both merchants, adds 2. The -1 ids and flag 2 form the
   * fixed platform key that fullJoin matches across families.
   */
  val platformTerminalUvCalcSql =
    """select
      |company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |terminal_source,
      |count(distinct(identification_id)) as uv,
      |NVL(sum(pv),0) as pv,
      |count(distinct if(detail_pv>0,identification_id,null)) as detail_uv,
      |count(distinct if(cart_pv>0,identification_id,null)) as cart_uv,
      |count(distinct if(direct_access_pv>0,identification_id,null)) as direct_access_uv,
      |count(distinct if(category_pv>0,identification_id,null)) as category_uv,
      |count(distinct if(search_pv>0,identification_id,null)) as search_uv,
      |count(distinct if(search_order_pv>0,identification_id,null)) as search_order_uv,
      |count(distinct if(category_order_pv>0,identification_id,null)) as category_order_uv,
      |NVL(sum(two_hop_num_pv),0) as two_hop_num_pv,
      |count(if(pv>1,identification_id,null)) as two_hop_num_uv,
      |count(distinct if(pay_order_pv>0,identification_id,null)) as pay_order_uv
      |from #uvTempview#
      |where is_test_merchant=0
      |group by company_id,terminal_source
    """.stripMargin

  /**
   * All-terminals platform traffic. Grouping by company only makes uv a distinct count across
   * terminals, not the sum of the per-terminal rows. Example: one visitor on terminals 1 and 2
   * yields uv 1 in each terminal row and uv 1, not 2, in this terminal-0 row. pv and
   * two_hop_num_pv are plain sums and do add up.
   */
  val platformUvCalcSql =
    """select
      |company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |0 terminal_source,
      |count(distinct(identification_id)) as uv,
      |NVL(sum(pv),0) as pv,
      |count(distinct if(detail_pv>0,identification_id,null)) as detail_uv,
      |count(distinct if(cart_pv>0,identification_id,null)) as cart_uv,
      |count(distinct if(direct_access_pv>0,identification_id,null)) as direct_access_uv,
      |count(distinct if(category_pv>0,identification_id,null)) as category_uv,
      |count(distinct if(search_pv>0,identification_id,null)) as search_uv,
      |count(distinct if(search_order_pv>0,identification_id,null)) as search_order_uv,
      |count(distinct if(category_order_pv>0,identification_id,null)) as category_order_uv,
      |NVL(sum(two_hop_num_pv),0) as two_hop_num_pv,
      |count(if(pv>1,identification_id,null)) as two_hop_num_uv,
      |count(distinct if(pay_order_pv>0,identification_id,null)) as pay_order_uv
      |from #uvTempview#
      |where is_test_merchant=0
      |group by company_id
    """.stripMargin

  /**
   * Shop traffic for merchant_flag 1 rows per merchant and terminal, with no test-merchant filter.
   * Three collect_set columns carry no alias. They still land under merchant_name and its
   * neighbours because Dataset.union in calcAndSave matches columns by position and takes names
   * from the first query. The column order here must therefore stay identical to
   * platformUvCalcSql.
   */
  val shopTerminalUvCalcSql =
    """select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0],
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0],
      |collect_set(merchant_flag)[0],
      |terminal_source,
      |count(distinct(identification_id)) as uv,
      |NVL(sum(pv),0) as pv,
      |count(distinct if(detail_pv>0,identification_id,null)) as detail_uv,
      |count(distinct if(cart_pv>0,identification_id,null)) as cart_uv,
      |count(distinct if(direct_access_pv>0,identification_id,null)) as direct_access_uv,
      |count(distinct if(category_pv>0,identification_id,null)) as category_uv,
      |count(distinct if(search_pv>0,identification_id,null)) as search_uv,
      |count(distinct if(search_order_pv>0,identification_id,null)) as search_order_uv,
      |count(distinct if(category_order_pv>0,identification_id,null)) as category_order_uv,
      |NVL(sum(two_hop_num_pv),0) as two_hop_num_pv,
      |count(if(pv>1,identification_id,null)) as two_hop_num_uv,
      |count(distinct if(pay_order_pv>0,identification_id,null)) as pay_order_uv
      |from #uvTempview#
      |where merchant_flag = 1
      |group by company_id, merchant_id,terminal_source
    """.stripMargin

  /**
   * Shop traffic over all terminals, stamped terminal_source 0. uv is distinct across terminals
   * for each shop, and the unaliased columns again take their names by position in the union.
   */
  val shopUvCalcSql =
    """select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0],
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0],
      |collect_set(merchant_flag)[0],
      |0 as terminal_source,
      |count(distinct(identification_id)) as uv,
      |NVL(sum(pv),0) as pv,
      |count(distinct if(detail_pv>0,identification_id,null)) as detail_uv,
      |count(distinct if(cart_pv>0,identification_id,null)) as cart_uv,
      |count(distinct if(direct_access_pv>0,identification_id,null)) as direct_access_uv,
      |count(distinct if(category_pv>0,identification_id,null)) as category_uv,
      |count(distinct if(search_pv>0,identification_id,null)) as search_uv,
      |count(distinct if(search_order_pv>0,identification_id,null)) as search_order_uv,
      |count(distinct if(category_order_pv>0,identification_id,null)) as category_order_uv,
      |NVL(sum(two_hop_num_pv),0) as two_hop_num_pv,
      |count(if(pv>1,identification_id,null)) as two_hop_num_uv,
      |count(distinct if(pay_order_pv>0,identification_id,null)) as pay_order_uv
      |from #uvTempview#
      |where merchant_flag = 1
      |group by company_id, merchant_id
    """.stripMargin

  /**
   * Merchant-level traffic per terminal. The inner union keeps flag-0 rows unchanged and rewrites
   * each flag-1 row so its parent becomes merchant_id and merchant_name. That parent's own parent
   * and name come from the dw.bi_merchant row whose id equals it. Grouping then adds a merchant's
   * traffic to all its shops' traffic: a visitor seen on shop 11 and on its parent merchant 5
   * counts once in merchant 5's uv. A null parent becomes -1, and the left join keeps shop rows
   * without a dw.bi_merchant match, leaving the looked-up name null.
   */
  val merchantTerminalUvCalcSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |collect_set(c.merchant_flag)[0] as merchant_flag,
      |collect_set(c.terminal_source)[0] as terminal_source,
      |count(distinct(c.identification_id)) as uv,
      |NVL(sum(c.pv),0) as pv,
      |count(distinct if(c.detail_pv>0,identification_id,null)) as detail_uv,
      |count(distinct if(c.cart_pv>0,identification_id,null)) as cart_uv,
      |count(distinct if(direct_access_pv>0,identification_id,null)) as direct_access_uv,
      |count(distinct if(c.category_pv>0,identification_id,null)) as category_uv,
      |count(distinct if(c.search_pv>0,identification_id,null)) as search_uv,
      |count(distinct if(c.search_order_pv>0,identification_id,null)) as search_order_uv,
      |count(distinct if(c.category_order_pv>0,identification_id,null)) as category_order_uv,
      |NVL(sum(two_hop_num_pv),0) as two_hop_num_pv,
      |count(if(pv>1,identification_id,null)) as two_hop_num_uv,
      |count(distinct if(c.pay_order_pv>0,identification_id,null)) as pay_order_uv
      |from
      |(
      |(select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |merchant_flag,
      |terminal_source,
      |identification_id,
      |pv,
      |cart_pv,
      |detail_pv,
      |direct_access_pv,
      |category_pv,
      |search_pv,
      |search_order_pv,
      |category_order_pv,
      |two_hop_num_pv,
      |pay_order_pv
      |from #uvTempview#
      |where merchant_flag = 0)
      |union all
      |(select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |0 as merchant_flag,
      |a.terminal_source,
      |a.identification_id,
      |a.pv,
      |a.cart_pv,
      |a.detail_pv,
      |a.direct_access_pv,
      |a.category_pv,
      |a.search_pv,
      |a.search_order_pv,
      |a.category_order_pv,
      |a.two_hop_num_pv,
      |a.pay_order_pv
      |from #uvTempview# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)
      |)c
      |group by c.company_id, c.merchant_id,c.terminal_source
    """.stripMargin

  /**
   * Same parent roll-up as merchantTerminalUvCalcSql, but terminal_source is forced to 0 on both
   * union branches, so visitors are distinct across terminals within each merchant.
   */
  val merchantUvCalcSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |collect_set(c.merchant_flag)[0] as merchant_flag,
      |collect_set(c.terminal_source)[0] as terminal_source,
      |count(distinct(c.identification_id)) as uv,
      |NVL(sum(c.pv),0) as pv,
      |count(distinct if(c.detail_pv>0,identification_id,null)) as detail_uv,
      |count(distinct if(c.cart_pv>0,identification_id,null)) as cart_uv,
      |count(distinct if(direct_access_pv>0,identification_id,null)) as direct_access_uv,
      |count(distinct if(c.category_pv>0,identification_id,null)) as category_uv,
      |count(distinct if(c.search_pv>0,identification_id,null)) as search_uv,
      |count(distinct if(c.search_order_pv>0,identification_id,null)) as search_order_uv,
      |count(distinct if(c.category_order_pv>0,identification_id,null)) as category_order_uv,
      |NVL(sum(c.two_hop_num_pv),0) as two_hop_num_pv,
      |count(if(c.pv>1,c.identification_id,null)) as two_hop_num_uv,
      |count(distinct if(c.pay_order_pv>0,identification_id,null)) as pay_order_uv
      |from
      |(
      |(select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |merchant_flag,
      |0 terminal_source,
      |identification_id,
      |pv,
      |cart_pv,
      |detail_pv,
      |direct_access_pv,
      |category_pv,
      |search_pv,
      |search_order_pv,
      |category_order_pv,
      |two_hop_num_pv,
      |pay_order_pv
      |from #uvTempview#
      |where merchant_flag = 0)
      |union all
      |(select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |0 as merchant_flag,
      |0 terminal_source,
      |a.identification_id,
      |a.pv,
      |a.cart_pv,
      |a.detail_pv,
      |a.direct_access_pv,
      |a.category_pv,
      |a.search_pv,
      |a.search_order_pv,
      |a.category_order_pv,
      |a.two_hop_num_pv,
      |a.pay_order_pv
      |from #uvTempview# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)
      |)c
      |group by c.company_id, c.merchant_id
    """.stripMargin

  /**
   * Platform order totals per company, terminal and is_leaf from the per-terminal user view, test
   * merchants excluded. Sums of the per-user 0/1 columns act as user counts. create_user_num and
   * repeat_user_num count user rows with create_order_num above 0 or pay_order_num above 1.
   * Because the view is per user and merchant, a user buying at two merchants is counted under
   * each. A user with pay_order_num 3 at one merchant adds 1 to repeat_user_num.
   */
  val platformTerminalOrderCalcSql =
    """select
      |company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |terminal_source,
      |is_leaf,
      |count(if(create_order_num>0,user_id,null)) as create_user_num,
      |sum(create_order_num) as create_order_num,
      |sum(create_order_amount) as create_order_amount,
      |sum(pay_order_num) as pay_order_num,
      |sum(pay_order_amount) as pay_order_amount,
      |sum(pay_order_mp_num) as pay_order_mp_num,
      |sum(pay_user_num) as pay_user_num,
      |sum(new_user_count) as new_user_count,
      |sum(cancel_order_num) as cancel_order_num,
      |sum(cancel_order_amount) as cancel_order_amount,
      |sum(new_user_pay_order_num) as new_user_pay_order_num,
      |sum(new_user_pay_order_amount) as new_user_pay_order_amount,
      |count(if(pay_order_num>1,user_id,null)) as repeat_user_num,
      |NVL(sum(order_item_num),0) as order_item_num
      |from #orderTerminalTempview#
      |where is_test_merchant=0
      |group by company_id, is_leaf,terminal_source
    """.stripMargin

  /**
   * All-terminals platform order totals from orderTempview, where a user's terminals are already
   * merged. repeat_user_num here can therefore count a user whose paid orders were on different
   * terminals. Example: one paid order on terminal 1 and one on terminal 2 gives repeat_user_num 0
   * in each terminal row and 1 here.
   */
  val platformOrderCalcSql =
    """select
      |company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |0 as terminal_source,
      |is_leaf,
      |count(if(create_order_num>0,user_id,null)) as create_user_num,
      |sum(create_order_num) as create_order_num,
      |sum(create_order_amount) as create_order_amount,
      |sum(pay_order_num) as pay_order_num,
      |sum(pay_order_amount) as pay_order_amount,
      |sum(pay_order_mp_num) as pay_order_mp_num,
      |sum(pay_user_num) as pay_user_num,
      |sum(new_user_count) as new_user_count,
      |sum(cancel_order_num) as cancel_order_num,
      |sum(cancel_order_amount) as cancel_order_amount,
      |sum(new_user_pay_order_num) as new_user_pay_order_num,
      |sum(new_user_pay_order_amount) as new_user_pay_order_amount,
      |count(if(pay_order_num>1,user_id,null)) as repeat_user_num,
      |NVL(sum(order_item_num),0) as order_item_num
      |from #orderTempview#
      |where is_test_merchant=0
      |group by company_id, is_leaf
    """.stripMargin

  /**
   * Shop order totals per merchant, terminal and is_leaf for flag-1 rows, without a test-merchant
   * filter. The unaliased collect_set columns take their names by position from
   * platformOrderCalcSql, the first member of the order union in calcAndSave.
   */
  val shopTerminalOrderCalcSql =
    """select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0],
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0],
      |collect_set(merchant_flag)[0],
      |terminal_source,
      |is_leaf,
      |count(if(create_order_num>0,user_id,null)) as create_user_num,
      |sum(create_order_num) as create_order_num,
      |sum(create_order_amount) as create_order_amount,
      |sum(pay_order_num) as pay_order_num,
      |sum(pay_order_amount) as pay_order_amount,
      |sum(pay_order_mp_num) as pay_order_mp_num,
      |sum(pay_user_num) as pay_user_num,
      |sum(new_user_count) as new_user_count,
      |sum(cancel_order_num) as cancel_order_num,
      |sum(cancel_order_amount) as cancel_order_amount,
      |sum(new_user_pay_order_num) as new_user_pay_order_num,
      |sum(new_user_pay_order_amount) as new_user_pay_order_amount,
      |count(if(pay_order_num>1,user_id,null)) as repeat_user_num,
      |NVL(sum(order_item_num),0) as order_item_num
      |from #orderTerminalTempview#
      |where merchant_flag = 1
      |group by company_id, merchant_id, is_leaf,terminal_source
    """.stripMargin

  /**
   * Shop order totals over all terminals, read from orderTempview and stamped terminal_source 0.
   */
  val shopOrderCalcSql =
    """select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0],
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0],
      |collect_set(merchant_flag)[0],
      |0 as terminal_source,
      |is_leaf,
      |count(if(create_order_num>0,user_id,null)) as create_user_num,
      |sum(create_order_num) as create_order_num,
      |sum(create_order_amount) as create_order_amount,
      |sum(pay_order_num) as pay_order_num,
      |sum(pay_order_amount) as pay_order_amount,
      |sum(pay_order_mp_num) as pay_order_mp_num,
      |sum(pay_user_num) as pay_user_num,
      |sum(new_user_count) as new_user_count,
      |sum(cancel_order_num) as cancel_order_num,
      |sum(cancel_order_amount) as cancel_order_amount,
      |sum(new_user_pay_order_num) as new_user_pay_order_num,
      |sum(new_user_pay_order_amount) as new_user_pay_order_amount,
      |count(if(pay_order_num>1,user_id,null)) as repeat_user_num,
      |NVL(sum(order_item_num),0) as order_item_num
      |from #orderTempview#
      |where merchant_flag = 1
      |group by company_id, merchant_id, is_leaf
    """.stripMargin

  /**
   * Merchant-level order totals per terminal and is_leaf, using the same parent re-keying union as
   * the merchant traffic query. Flag-1 rows count toward their parent merchant and take the
   * grandparent from dw.bi_merchant. A user buying at a merchant and at one of its shops supplies
   * two rows to the same group. create_user_num, pay_user_num and repeat_user_num therefore count
   * that user twice.
   */
  val merchantTerminalOrderCalcSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |collect_set(c.merchant_flag)[0] as merchant_flag,
      |collect_set(c.terminal_source)[0] as terminal_source,
      |c.is_leaf,
      |count(if(c.create_order_num>0,c.user_id,null)) as create_user_num,
      |sum(c.create_order_num) as create_order_num,
      |sum(c.create_order_amount) as create_order_amount,
      |sum(c.pay_order_num) as pay_order_num,
      |sum(c.pay_order_amount) as pay_order_amount,
      |sum(c.pay_order_mp_num) as pay_order_mp_num,
      |sum(c.pay_user_num) as pay_user_num,
      |sum(c.new_user_count) as new_user_count,
      |sum(c.cancel_order_num) as cancel_order_num,
      |sum(c.cancel_order_amount) as cancel_order_amount,
      |sum(c.new_user_pay_order_num) as new_user_pay_order_num,
      |sum(c.new_user_pay_order_amount) as new_user_pay_order_amount,
      |count(if(c.pay_order_num>1,c.user_id,null)) as repeat_user_num,
      |NVL(sum(c.order_item_num),0) as order_item_num
      |from
      |(
      |(select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |merchant_flag,
      |terminal_source,
      |is_leaf,
      |create_order_num,
      |create_order_amount,
      |pay_order_num,
      |pay_order_amount,
      |pay_order_mp_num,
      |pay_user_num,
      |new_user_count,
      |cancel_order_num,
      |cancel_order_amount,
      |new_user_pay_order_num,
      |new_user_pay_order_amount,
      |user_id,
      |order_item_num
      |from #orderTerminalTempview#
      |where merchant_flag = 0)
      |union all
      |(select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |0 as merchant_flag,
      |a.terminal_source,
      |a.is_leaf,
      |create_order_num,
      |create_order_amount,
      |pay_order_num,
      |pay_order_amount,
      |pay_order_mp_num,
      |pay_user_num,
      |new_user_count,
      |cancel_order_num,
      |cancel_order_amount,
      |new_user_pay_order_num,
      |new_user_pay_order_amount,
      |a.user_id,
      |order_item_num
      |from #orderTerminalTempview# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)
      |)c
      |group by c.company_id, c.merchant_id, c.is_leaf,c.terminal_source
    """.stripMargin

  /**
   * All-terminals version of merchantTerminalOrderCalcSql over orderTempview, with terminal_source
   * 0 in both branches and in the output.
   */
  val merchantOrderCalcSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |collect_set(c.merchant_flag)[0] as merchant_flag,
      |0 terminal_source,
      |c.is_leaf,
      |count(if(c.create_order_num>0,c.user_id,null)) as create_user_num,
      |sum(c.create_order_num) as create_order_num,
      |sum(c.create_order_amount) as create_order_amount,
      |sum(c.pay_order_num) as pay_order_num,
      |sum(c.pay_order_amount) as pay_order_amount,
      |sum(c.pay_order_mp_num) as pay_order_mp_num,
      |sum(c.pay_user_num) as pay_user_num,
      |sum(c.new_user_count) as new_user_count,
      |sum(c.cancel_order_num) as cancel_order_num,
      |sum(c.cancel_order_amount) as cancel_order_amount,
      |sum(c.new_user_pay_order_num) as new_user_pay_order_num,
      |sum(c.new_user_pay_order_amount) as new_user_pay_order_amount,
      |count(if(c.pay_order_num>1,c.user_id,null)) as repeat_user_num,
      |NVL(sum(c.order_item_num),0) as order_item_num
      |from
      |(
      |(select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |merchant_flag,
      |0 terminal_source,
      |is_leaf,
      |create_order_num,
      |create_order_amount,
      |pay_order_num,
      |pay_order_amount,
      |pay_order_mp_num,
      |pay_user_num,
      |new_user_count,
      |cancel_order_num,
      |cancel_order_amount,
      |new_user_pay_order_num,
      |new_user_pay_order_amount,
      |user_id,
      |order_item_num
      |from #orderTempview#
      |where merchant_flag = 0)
      |union all
      |(select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |0 as merchant_flag,
      |0 terminal_source,
      |a.is_leaf,
      |a.create_order_num,
      |a.create_order_amount,
      |a.pay_order_num,
      |a.pay_order_amount,
      |a.pay_order_mp_num,
      |a.pay_user_num,
      |a.new_user_count,
      |a.cancel_order_num,
      |a.cancel_order_amount,
      |a.new_user_pay_order_num,
      |a.new_user_pay_order_amount,
      |a.user_id,
      |a.order_item_num
      |from #orderTempview# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)
      |)c
      |group by c.company_id, c.merchant_id, c.is_leaf
    """.stripMargin
  /**
   * Platform refund totals per company, test merchants excluded. Rows exist only at
   * terminal_source 0, because the return view has no terminal column.
   */
  val platformReturnCalcSql =
    """select
      |company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |0 as terminal_source,
      |sum(refund_order_num) as refund_order_num,
      |sum(refund_order_amount) as refund_order_amount
      |from #returnTempview#
      |where is_test_merchant=0
      |group by company_id
    """.stripMargin
  /**
   * Shop refund totals for flag-1 rows. The unaliased columns are named by position from
   * platformReturnCalcSql, which comes first in the union.
   */
  val shopReturnCalcSql =
    """select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0],
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0],
      |collect_set(merchant_flag)[0],
      |0 terminal_source,
      |sum(refund_order_num) as refund_order_num,
      |sum(refund_order_amount) as refund_order_amount
      |from #returnTempview#
      |where merchant_flag = 1
      |group by company_id, merchant_id
    """.stripMargin
  /**
   * Merchant refund totals: flag-0 rows plus flag-1 rows re-keyed to their parent merchant, with
   * counts and amounts summed. Example: merchant 5 with 2 refunds and its shop 11 with 3 give
   * refund_order_num 5 on merchant 5's row. Shop 11 keeps 3 in its own flag-1 row from
   * shopReturnCalcSql.
   */
  val merchantReturnCalcSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |collect_set(c.merchant_flag)[0] as merchant_flag,
      |collect_set(c.terminal_source)[0] as terminal_source,
      |sum(c.refund_order_num) as refund_order_num,
      |sum(c.refund_order_amount) as refund_order_amount
      |from
      |(
      |(select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |merchant_flag,
      |0 terminal_source,
      |refund_order_num,
      |refund_order_amount
      |from #returnTempview#
      |where merchant_flag = 0)
      |union all
      |(select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |0 as merchant_flag,
      |0 terminal_source,
      |refund_order_num,
      |refund_order_amount
      |from #returnTempview# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)
      |)c
      |group by c.company_id, c.merchant_id
    """.stripMargin

  /**
   * Users registered on the day, one row per dw.bi_user_inc row with id exposed as user_id. Every
   * level's new_register_num is counted from this view.
   */
  val registUserSql =
    """select
      |company_id,
      |merchant_id,
      |merchant_name,
      |parent_merchant_id,
      |parent_merchant_name,
      |terminal_source,
      |id as user_id,
      |merchant_flag,is_test_merchant
      |from dw.bi_user_inc
      |where env='#env#' and dt='#dt#'""".stripMargin

  /**
   * Platform registrations per terminal. total_register_num counts distinct non-test users in
   * dw.bi_user created on or before dt; new_register_num counts distinct users in the day's view.
   * The left join starts from the totals, so new_register_num is null for a company and terminal
   * with no registration that day. Example: 100 users through dt, 3 of them on dt, give 100 and 3.
   */
  val registUserPlatformTerminalCalcSql =
    """select
      |a.company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |a.terminal_source,
      |a.total_register_num,
      |b.new_register_num
      |from
      |(select company_id,terminal_source,count(distinct id) as total_register_num
      |from dw.bi_user
      |where env='#env#' and to_date(create_time)<='#dt#' and is_test_merchant=0
      |group by company_id,terminal_source) a
      |left join
      |(select company_id,
      |terminal_source,count(distinct user_id) as new_register_num
      |from #registUserTempView#
      |where is_test_merchant=0
      |group by company_id,terminal_source) b on a.company_id=b.company_id and a.terminal_source=b.terminal_source
    """.stripMargin

  /**
   * Same as the per-terminal platform registration query, but grouped by company only and stamped
   * terminal_source 0.
   */
  val registUserPlatformCalcSql =
    """select
      |a.company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |0 as terminal_source,
      |a.total_register_num,
      |b.new_register_num
      |from
      |(select company_id,count(distinct id) as total_register_num
      |from dw.bi_user
      |where env='#env#' and to_date(create_time)<='#dt#' and is_test_merchant=0
      |group by company_id) a
      |left join
      |(select company_id,
      |count(distinct user_id) as new_register_num
      |from #registUserTempView#
      |where is_test_merchant=0
      |group by company_id) b on a.company_id=b.company_id
    """.stripMargin

  /**
   * Shop registrations per merchant and terminal for flag-1 users, with no test-merchant filter.
   * Both sides apply NVL(merchant_id,-1) before the join, so users without a merchant meet on -1.
   */
  val registUserShopTerminalCalcSql =
    """select
      |a.company_id,
      |a.parent_merchant_id,
      |a.parent_merchant_name,
      |a.merchant_id,
      |a.merchant_name,
      |1 as merchant_flag,
      |a.terminal_source,
      |a.total_register_num,
      |b.new_register_num
      |from
      |(select company_id,NVL(merchant_id,-1) as merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |terminal_source,count(distinct id) as total_register_num
      |from dw.bi_user where merchant_flag=1 and env='#env#' and to_date(create_time)<='#dt#'
      |group by company_id,merchant_id,terminal_source) a
      |left join
      |(select company_id,NVL(merchant_id,-1) as merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |terminal_source,count(distinct user_id) as new_register_num
      |from #registUserTempView# where merchant_flag=1
      |group by company_id,merchant_id,terminal_source) b
      |on a.company_id=b.company_id and a.merchant_id=b.merchant_id and a.terminal_source=b.terminal_source
    """.stripMargin

  /**
   * Shop registrations over all terminals. The join key leaves out terminal_source and the output
   * carries 0.
   */
  val registUserShopCalcSql =
    """select
      |a.company_id,
      |a.parent_merchant_id,
      |a.parent_merchant_name,
      |a.merchant_id,
      |a.merchant_name,
      |1 as merchant_flag,
      |0 as terminal_source,
      |a.total_register_num,
      |b.new_register_num
      |from
      |(select company_id,NVL(merchant_id,-1) as merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |count(distinct id) as total_register_num
      |from dw.bi_user where merchant_flag=1 and env='#env#' and to_date(create_time)<='#dt#'
      |group by company_id,merchant_id) a
      |left join
      |(select company_id,NVL(merchant_id,-1) as merchant_id,collect_set(merchant_name)[0] as merchant_name,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |count(distinct user_id) as new_register_num
      |from #registUserTempView# where merchant_flag=1
      |group by company_id,merchant_id) b
      |on a.company_id=b.company_id and a.merchant_id=b.merchant_id
    """.stripMargin

  /**
   * Merchant-level registrations per terminal. The running total d (from dw.bi_user up to dt) and
   * the day's count e (from the registration view) each first union flag-0 users with flag-1 users
   * re-keyed to their parent merchant. A merchant's figures therefore include users registered at
   * its shops. Only groups present in d appear; e supplies new_register_num or null.
   */
  val registUserMerchantTerminalCalcSql =
    """select
      |d.company_id,
      |d.parent_merchant_id,
      |d.parent_merchant_name,
      |d.merchant_id,
      |d.merchant_name,
      |0 as merchant_flag,
      |d.terminal_source,
      |d.total_register_num,
      |e.new_register_num
      |from
      |(select c.company_id,c.merchant_id,collect_set(c.merchant_name)[0] as merchant_name,collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,c.terminal_source,count(distinct(c.user_id)) as total_register_num
      |from
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,id as user_id
      |from dw.bi_user
      |where merchant_flag=0 and env='#env#' and to_date(create_time)<='#dt#')
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name as parent_merchant_name,a.terminal_source,a.id as user_id
      |from dw.bi_user a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag=1
      |where a.merchant_flag=1 and a.env='#env#' and to_date(a.create_time)<='#dt#')) c
      |group by c.company_id,c.merchant_id,c.terminal_source) d
      |left join
      |(select c.company_id,c.merchant_id,collect_set(c.merchant_name)[0] as merchant_name,collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,c.terminal_source,count(distinct(c.user_id)) as new_register_num
      |from
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,user_id
      |from #registUserTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name as parent_merchant_name,a.terminal_source,a.user_id
      |from #registUserTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag=1
      |where a.merchant_flag=1)) c
      |group by c.company_id,c.merchant_id,c.terminal_source) e
      |on d.company_id=e.company_id and d.merchant_id=e.merchant_id and d.terminal_source=e.terminal_source
    """.stripMargin
  /**
   * All-terminals version of the merchant registration query, joining d and e on company and
   * merchant only.
   */
  val registUserMerchantCalcSql =
    """select
      |d.company_id,
      |d.parent_merchant_id,
      |d.parent_merchant_name,
      |d.merchant_id,
      |d.merchant_name,
      |0 as merchant_flag,
      |0 as terminal_source,
      |d.total_register_num,
      |e.new_register_num
      |from
      |(select c.company_id,c.merchant_id,collect_set(c.merchant_name)[0] as merchant_name,collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,count(distinct(c.user_id)) as total_register_num
      |from
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,id as user_id
      |from dw.bi_user
      |where merchant_flag=0 and env='#env#' and to_date(create_time)<='#dt#')
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name as parent_merchant_name,a.id as user_id
      |from dw.bi_user a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag=1
      |where a.merchant_flag=1 and a.env='#env#' and to_date(a.create_time)<='#dt#')) c
      |group by c.company_id,c.merchant_id) d
      |left join
      |(select c.company_id,c.merchant_id,collect_set(c.merchant_name)[0] as merchant_name,collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,count(distinct(c.user_id)) as new_register_num
      |from
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,user_id
      |from #registUserTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name as parent_merchant_name,a.user_id
      |from #registUserTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag=1
      |where a.merchant_flag=1)) c
      |group by c.company_id,c.merchant_id) e
      |on d.company_id=e.company_id and d.merchant_id=e.merchant_id
    """.stripMargin

  //使用订单子单
  val activeUserSql =
    """select
       |company_id,
       |NVL(parent_merchant_id,-1) as parent_merchant_id,
       |parent_merchant_name,
       |NVL(merchant_id,-1) as merchant_id,
       |merchant_name,
       |merchant_flag,
       |terminal_source,
       |order_code,
       |user_id,
       |dt,is_test_merchant
       |from dw.bi_order_inc
       |where env='#env#' and dt<='#dt#' and is_pay_order=1 and is_leaf=1
     """.stripMargin
  /**
   * Platform active users per company and terminal: distinct users in the active-user view with a
   * positive order_num. That view holds paid leaf orders inside the configured active_user_days
   * window ending on dt.
   */
  val activeUserPlatformTerminalCalcSql =
    """
      |select
      |company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |terminal_source,
      |count(distinct if(order_num>0,user_id,null)) as active_user_num
      |from
      |#activeUserTempView#
      |where is_test_merchant=0
      |group by company_id,terminal_source
    """.stripMargin
  /**
   * All-terminals platform active users. A user active on two terminals counts once here and once
   * in each terminal row.
   */
  val activeUserPlatformCalcSql =
    """
      |select
      |company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |0 terminal_source,
      |count(distinct if(order_num>0,user_id,null)) as active_user_num
      |from
      |#activeUserTempView#
      |where is_test_merchant=0
      |group by company_id
    """.stripMargin
  /**
   * Shop active users per merchant and terminal for flag-1 rows. Two descriptive columns have no
   * alias and take their names from activeUserPlatformTerminalCalcSql, which comes first in the
   * union.
   */
  val activeUserShopTerminalCalcSql =
    """
      |select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0],
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0],
      |1 merchant_flag,
      |terminal_source,
      |count(distinct if(order_num>0,user_id,null)) as active_user_num
      |from
      |#activeUserTempView#
      |where merchant_flag=1
      |group by company_id,merchant_id,terminal_source
    """.stripMargin
  /**
   * Shop active users over all terminals for flag-1 rows.
   */
  val activeUserShopCalcSql =
    """
      |select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |1 merchant_flag,
      |0 terminal_source,
      |count(distinct if(order_num>0,user_id,null)) as active_user_num
      |from
      |#activeUserTempView#
      |where merchant_flag=1
      |group by company_id,merchant_id
    """.stripMargin
  /**
   * Merchant active users per terminal after re-keying flag-1 rows to their parent merchant. The
   * count is distinct, so a user active at both a merchant and its shop counts once for that
   * merchant.
   */
  val activeUserMerchantTerminalCalcSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |0 merchant_flag,
      |collect_set(c.terminal_source)[0] as terminal_source,
      |count(distinct if(c.order_num>0,c.user_id,null)) as active_user_num
      |from
      |(
      |select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |0 merchant_flag,
      |terminal_source,
      |order_num,
      |user_id
      |from #activeUserTempView#
      |where merchant_flag = 0
      |union all
      |select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |0 merchant_flag,
      |a.terminal_source,
      |a.order_num,
      |a.user_id
      |from #activeUserTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1
      |)c
      |group by c.company_id, c.merchant_id, c.terminal_source
    """.stripMargin
  /**
   * Merchant active users over all terminals, with the same parent re-keying.
   */
  val activeUserMerchantCalcSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |0 merchant_flag,
      |0 terminal_source,
      |count(distinct if(c.order_num>0,c.user_id,null)) as active_user_num
      |from
      |(
      |(select company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |0 merchant_flag,
      |0 terminal_source,
      |order_num,
      |user_id
      |from #activeUserTempView#
      |where merchant_flag = 0)
      |union all
      |(select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |0 merchant_flag,
      |0 terminal_source,
      |a.order_num,
      |a.user_id
      |from #activeUserTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)
      |)c
      |group by c.company_id, c.merchant_id
    """.stripMargin

  /**
   * Paid order items of the day from dw.bi_order_item_inc, with the first-product flag, order
   * code, amounts and item counts. Registered as userRepeatNumTempView, it also feeds
   * orderRepeatSql.
   */
  val userRepeatNumSql =
    """
       |select
       |company_id,
       |NVL(parent_merchant_id,-1) as parent_merchant_id,
       |parent_merchant_name,
       |NVL(merchant_id,-1) as merchant_id,
       |merchant_name,
       |merchant_flag,
       |terminal_source,
       |is_user_first_product,
       |order_code,
       |product_item_amount,
       |product_item_num,
       |user_id,
       |is_test_merchant
       |from
       |dw.bi_order_item_inc
       |where env='#env#' and dt='#dt#' and is_pay_order = 1
     """.stripMargin

  /**
   * Platform repeat-purchase measures per terminal, using only item rows whose
   * is_user_first_product is 0 and skipping test merchants. user_repeat_purchase_num counts such
   * item rows, not distinct orders, so an order with three such items adds 3. The amount and mp
   * sums add item values, and the user number is distinct.
   */
  val userRepeatNumPlatformTerminalSql =
    """
      |select
      |company_id,
      |-1 parent_merchant_id,
      |null parent_merchant_name,
      |-1 merchant_id,
      |null merchant_name,
      |2 merchant_flag,
      |terminal_source,
      |count(if(is_user_first_product=0,order_code,null)) as user_repeat_purchase_num,
      |sum(if(is_user_first_product=0,product_item_amount,0)) as user_repeat_purchase_amount,
      |sum(if(is_user_first_product=0,product_item_num,0)) as user_repeat_purchase_mp_num,
      |count(distinct(if(is_user_first_product=0,user_id,null))) as user_repeat_purchase_user_num
      |from
      |#userRepeatNumTempView#
      |where is_test_merchant=0
      |group by company_id,terminal_source
    """.stripMargin

  /**
   * All-terminals platform repeat-purchase measures, grouped by company only.
   */
  val userRepeatNumPlatformSql =
    """
    |select
    |company_id,
    |-1 parent_merchant_id,
    |null parent_merchant_name,
    |-1 merchant_id,
    |null merchant_name,
    |2 merchant_flag,
    |0 terminal_source,
    |count(if(is_user_first_product=0,order_code,null)) as user_repeat_purchase_num,
    |sum(if(is_user_first_product=0,product_item_amount,0)) as user_repeat_purchase_amount,
    |sum(if(is_user_first_product=0,product_item_num,0)) as user_repeat_purchase_mp_num,
    |count(distinct(if(is_user_first_product=0,user_id,null))) as user_repeat_purchase_user_num
    |from
    |#userRepeatNumTempView#
    |where is_test_merchant=0
    |group by company_id
  """.stripMargin

  /**
   * Shop repeat-purchase measures per merchant and terminal for flag-1 item rows. merchant_id here
   * already went through NVL(...,-1) in userRepeatNumSql.
   */
  val userRepeatNumShopTerminalSql =
    """
    |select
    |company_id,
    |collect_set(parent_merchant_id)[0] as parent_merchant_id,
    |collect_set(parent_merchant_name)[0] as parent_merchant_name,
    |collect_set(merchant_id)[0] as merchant_id,
    |collect_set(merchant_name)[0] as merchant_name,
    |1 merchant_flag,
    |terminal_source,
    |count(if(is_user_first_product=0,order_code,null)) as user_repeat_purchase_num,
    |sum(if(is_user_first_product=0,product_item_amount,0)) as user_repeat_purchase_amount,
    |sum(if(is_user_first_product=0,product_item_num,0)) as user_repeat_purchase_mp_num,
    |count(distinct(if(is_user_first_product=0,user_id,null))) as user_repeat_purchase_user_num
    |from
    |#userRepeatNumTempView#
    |where merchant_flag=1
    |group by company_id,merchant_id,terminal_source
  """.stripMargin

  /**
   * Shop repeat-purchase measures over all terminals.
   */
  val userRepeatNumShopSql =
    """
    |select
    |company_id,
    |collect_set(parent_merchant_id)[0] as parent_merchant_id,
    |collect_set(parent_merchant_name)[0] as parent_merchant_name,
    |collect_set(merchant_id)[0] as merchant_id,
    |collect_set(merchant_name)[0] as merchant_name,
    |1 merchant_flag,
    |0 terminal_source,
    |count(if(is_user_first_product=0,order_code,null)) as user_repeat_purchase_num,
    |sum(if(is_user_first_product=0,product_item_amount,0)) as user_repeat_purchase_amount,
    |sum(if(is_user_first_product=0,product_item_num,0)) as user_repeat_purchase_mp_num,
    |count(distinct(if(is_user_first_product=0,user_id,null))) as user_repeat_purchase_user_num
    |from
    |#userRepeatNumTempView#
    |where merchant_flag=1
    |group by company_id,merchant_id
  """.stripMargin
  
  /**
   * Merchant repeat-purchase measures per terminal: flag-0 items plus flag-1 items re-keyed to
   * their parent merchant.
   */
  val userRepeatNumMerchantTerminalSql =
    """
    |select
    |c.company_id,
    |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
    |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
    |c.merchant_id,
    |collect_set(c.merchant_name)[0] as merchant_name,
    |0 merchant_flag,
    |collect_set(c.terminal_source)[0] as terminal_source,
    |count(if(c.is_user_first_product=0,c.order_code,null)) as user_repeat_purchase_num,
    |sum(if(c.is_user_first_product=0,c.product_item_amount,0)) as user_repeat_purchase_amount,
    |sum(if(c.is_user_first_product=0,c.product_item_num,0)) as user_repeat_purchase_mp_num,
    |count(distinct(if(c.is_user_first_product=0,c.user_id,null))) as user_repeat_purchase_user_num
    |from
    |(
    |select company_id,
    |NVL(parent_merchant_id,-1) as parent_merchant_id,
    |parent_merchant_name,
    |NVL(merchant_id,-1) as merchant_id,
    |merchant_name,
    |0 merchant_flag,
    |terminal_source,
    |is_user_first_product,
    |order_code,
    |product_item_amount,
    |product_item_num,
    |user_id
    |from #userRepeatNumTempView#
    |where merchant_flag = 0
    |union all
    |select a.company_id,
    |NVL(b.parent_id,-1) as parent_merchant_id,
    |b.parent_merchant_name,
    |NVL(a.parent_merchant_id,-1) as merchant_id,
    |a.parent_merchant_name as merchant_name,
    |0 merchant_flag,
    |a.terminal_source,
    |a.is_user_first_product,
    |a.order_code,
    |a.product_item_amount,
    |a.product_item_num,
    |user_id
    |from #userRepeatNumTempView# a
    |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
    |where a.merchant_flag = 1
    |)c
    |group by c.company_id, c.merchant_id, c.terminal_source
  """.stripMargin

  /**
   * Merchant repeat-purchase measures over all terminals, with the same re-keying.
   */
  val userRepeatNumMerchantSql =
    """
   |select
   |c.company_id,
   |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
   |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
   |c.merchant_id,
   |collect_set(c.merchant_name)[0] as merchant_name,
   |0 merchant_flag,
   |0 terminal_source,
   |count(if(c.is_user_first_product=0,c.order_code,null)) as user_repeat_purchase_num,
   |sum(if(c.is_user_first_product=0,c.product_item_amount,0)) as user_repeat_purchase_amount,
   |sum(if(c.is_user_first_product=0,c.product_item_num,0)) as user_repeat_purchase_mp_num,
   |count(distinct(if(c.is_user_first_product=0,c.user_id,null))) as user_repeat_purchase_user_num
   |from
   |(
   |select company_id,
   |NVL(parent_merchant_id,-1) as parent_merchant_id,
   |parent_merchant_name,
   |NVL(merchant_id,-1) as merchant_id,
   |merchant_name,
   |0 merchant_flag,
   |0 terminal_source,
   |is_user_first_product,
   |order_code,
   |product_item_amount,
   |product_item_num,
   |user_id
   |from #userRepeatNumTempView#
   |where merchant_flag = 0
   |union all
   |select a.company_id,
   |NVL(b.parent_id,-1) as parent_merchant_id,
   |b.parent_merchant_name,
   |NVL(a.parent_merchant_id,-1) as merchant_id,
   |a.parent_merchant_name as merchant_name,
   |0 merchant_flag,
   |0 terminal_source,
   |a.is_user_first_product,
   |a.order_code,
   |a.product_item_amount,
   |a.product_item_num,
   |user_id
   |from #userRepeatNumTempView# a
   |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
   |where a.merchant_flag = 1
   |)c
   |group by c.company_id, c.merchant_id
 """.stripMargin

  /**
   * Every user of the env, with create_time. calcAndSave filters it in Scala by per-company
   * cutoffs to build the four register-before views, then removes create_time.
   */
  var registerUserByStartTimeSql =
    s"""select company_id,merchant_id,merchant_name,parent_merchant_id,parent_merchant_name,terminal_source,merchant_flag,id as user_id,is_test_merchant,create_time
      |from dw.bi_user
      |where env='#env#'
    """.stripMargin

  /**
   * Users from dw.bi_user_inc with their registration dt. company_id is cast to bigint so that the
   * getAs[Long] read in calcAndSave's filter gets a Long. That filter keeps a single dt, and the
   * result feeds the sleep-user counts.
   */
  var registerUserByCertainTimeSql =
    s"""select cast(company_id as bigint) as company_id,merchant_id,merchant_name,parent_merchant_id,parent_merchant_name,terminal_source,merchant_flag,id as user_id,dt,is_test_merchant
      |from dw.bi_user_inc
      |where env='#env#'
    """.stripMargin

  /**
   * Platform count of registered users with no row in the pay view: the left join plus "b.user_id
   * is null" keeps only users absent from it. Matching is on company and user only, so a payment
   * on any terminal removes the user. calcAndSave reuses this template for silence, lose and sleep
   * counts by swapping in different register and pay views. Example: 10 registered non-test users,
   * 4 of whom paid in the window, give 6.
   */
  var silenceLoseUserPlatformSql =
    """select
      |a.company_id,
      |-1 parent_merchant_id,
      |null parent_merchant_name,
      |-1 merchant_id,
      |null merchant_name,
      |2 merchant_flag,
      |0 terminal_source,
      |count(distinct a.user_id) as user_num
      |from #registerUserByStartTimeTempView# a
      |left join #payUserByStartTimeTempView# b on a.company_id=b.company_id and a.user_id=b.user_id
      |where b.user_id is null and a.is_test_merchant=0
      |group by a.company_id
    """.stripMargin

  /**
   * Per-terminal variant: the pay row must also have the same terminal_source. A user registered
   * on terminal 1 who paid only on terminal 2 therefore counts in terminal 1's row, but not in the
   * terminal-0 row from silenceLoseUserPlatformSql.
   */
  var silenceLoseUserPlatformTerminalSql =
    """select
      |a.company_id,
      |-1 parent_merchant_id,
      |null parent_merchant_name,
      |-1 merchant_id,
      |null merchant_name,
      |2 merchant_flag,
      |a.terminal_source,
      |count(distinct a.user_id) as user_num
      |from #registerUserByStartTimeTempView# a
      |left join #payUserByStartTimeTempView# b on a.company_id=b.company_id and a.terminal_source=b.terminal_source and a.user_id=b.user_id
      |where b.user_id is null and a.is_test_merchant=0
      |group by a.company_id,a.terminal_source
    """.stripMargin

  /**
   * Shop variant for flag-1 users, matching pay rows on company, merchant and user. A payment at
   * another merchant therefore leaves the user in this shop's count. Test merchants are not
   * excluded.
   */
  var silenceLoseUserShopSql =
    """select
      |a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |NVL(a.merchant_id,-1) as merchant_id,
      |collect_set(a.merchant_name)[0] as merchant_name,
      |1 as merchant_flag,
      |0 terminal_source,
      |count(distinct a.user_id) as user_num
      |from #registerUserByStartTimeTempView# a
      |left join #payUserByStartTimeTempView# b on a.company_id=b.company_id and a.merchant_id=b.merchant_id and a.user_id=b.user_id
      |where a.merchant_flag=1 and b.user_id is null
      |group by a.company_id,a.merchant_id
    """.stripMargin

  /**
   * Shop variant per terminal, matching pay rows also on terminal_source.
   */
  var silenceLoseUserShopTerminalSql =
    """select
      |a.company_id,
      |NVL(collect_set(a.parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(a.parent_merchant_name)[0] as parent_merchant_name,
      |NVL(a.merchant_id,-1) as merchant_id,
      |collect_set(a.merchant_name)[0] as merchant_name,
      |1 as merchant_flag,
      |a.terminal_source,
      |count(distinct a.user_id) as user_num
      |from #registerUserByStartTimeTempView# a
      |left join #payUserByStartTimeTempView# b on a.company_id=b.company_id and a.merchant_id=b.merchant_id and a.terminal_source=b.terminal_source and a.user_id=b.user_id
      |where a.merchant_flag=1 and b.user_id is null
      |group by a.company_id,a.merchant_id,a.terminal_source
    """.stripMargin

  /**
   * Merchant variant. The register side c and the pay side d are each re-keyed so flag-1 rows
   * count under their parent merchant, then joined on company, merchant and user. A user who paid
   * at the merchant itself or at any of its shops is therefore not counted for that merchant.
   */
  var silenceLoseUserMerchantSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |0 as merchant_flag,
      |0 as terminal_source,
      |count(distinct c.user_id) as user_num
      |from
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,merchant_flag,user_id
      |from #registerUserByStartTimeTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name,a.terminal_source,a.merchant_flag,a.user_id
      |from #registerUserByStartTimeTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)) c
      |left join
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,merchant_flag,user_id
      |from #payUserByStartTimeTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name,a.terminal_source,a.merchant_flag,a.user_id
      |from #payUserByStartTimeTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)) d
      |on c.company_id=d.company_id and c.merchant_id=d.merchant_id and c.user_id=d.user_id
      |where d.user_id is null
      |group by c.company_id,c.merchant_id
    """.stripMargin

  /**
   * Merchant variant per terminal; the anti join also requires the same terminal_source on both
   * sides.
   */
  var silenceLoseUserMerchantTerminalSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |0 as merchant_flag,
      |c.terminal_source,
      |count(distinct c.user_id) as user_num
      |from
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,merchant_flag,user_id
      |from #registerUserByStartTimeTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name,a.terminal_source,a.merchant_flag,a.user_id
      |from #registerUserByStartTimeTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)) c
      |left join
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,merchant_flag,user_id
      |from #payUserByStartTimeTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name,a.terminal_source,a.merchant_flag,a.user_id
      |from #payUserByStartTimeTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)) d
      |on c.company_id=d.company_id and c.merchant_id=d.merchant_id and c.terminal_source=d.terminal_source and c.user_id=d.user_id
      |where d.user_id is null
      |group by c.company_id,c.merchant_id,c.terminal_source
    """.stripMargin

  /**
   * Platform count of distinct non-test users in a register view. Fed with the four
   * register-before views, it yields the silence, lose, rouse and redeem registered-user bases.
   */
  var previousRegistUserPlatformSql =
    """select
      |company_id,
      |-1 parent_merchant_id,
      |null parent_merchant_name,
      |-1 merchant_id,
      |null merchant_name,
      |2 merchant_flag,
      |0 terminal_source,
      |count(distinct user_id) as user_num
      |from #registerUserByStartTimeTempView#
      |where is_test_merchant=0
      |group by company_id
    """.stripMargin

  /**
   * Per-terminal platform registered-user base.
   */
  var previousRegistUserPlatformTerminalSql =
    """select
      |company_id,
      |-1 parent_merchant_id,
      |null parent_merchant_name,
      |-1 merchant_id,
      |null merchant_name,
      |2 merchant_flag,
      |terminal_source,
      |count(distinct user_id) as user_num
      |from #registerUserByStartTimeTempView#
      |where is_test_merchant=0
      |group by company_id,terminal_source
    """.stripMargin

  /**
   * Shop registered-user base for flag-1 users over all terminals.
   */
  var previousRegistUserShopSql =
    """select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |1 as merchant_flag,
      |0 terminal_source,
      |count(distinct user_id) as user_num
      |from #registerUserByStartTimeTempView#
      |where merchant_flag=1
      |group by company_id,merchant_id
    """.stripMargin

  /**
   * Shop registered-user base per terminal.
   */
  var previousRegistUserShopTerminalSql =
    """select
      |company_id,
      |NVL(collect_set(parent_merchant_id)[0],-1) as parent_merchant_id,
      |collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |1 as merchant_flag,
      |terminal_source,
      |count(distinct user_id) as user_num
      |from #registerUserByStartTimeTempView#
      |where merchant_flag=1
      |group by company_id,merchant_id,terminal_source
    """.stripMargin

  /**
   * Merchant registered-user base: the merchant's own users plus its shops' users after parent
   * re-keying.
   */
  var previousRegistUserMerchantSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |0 as merchant_flag,
      |0 as terminal_source,
      |count(distinct c.user_id) as user_num
      |from
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,merchant_flag,user_id
      |from #registerUserByStartTimeTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name,a.terminal_source,a.merchant_flag,a.user_id
      |from #registerUserByStartTimeTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)) c
      |group by c.company_id,c.merchant_id
    """.stripMargin

  /**
   * Merchant registered-user base per terminal.
   */
  var previousRegistUserMerchantTerminalSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |0 as merchant_flag,
      |c.terminal_source,
      |count(distinct c.user_id) as user_num
      |from
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,merchant_flag,user_id
      |from #registerUserByStartTimeTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name,a.terminal_source,a.merchant_flag,a.user_id
      |from #registerUserByStartTimeTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)) c
      |group by c.company_id,c.merchant_id,c.terminal_source
    """.stripMargin


  /**
   * One row per order of the day holding at least one repeat item (is_user_first_product 0).
   * Distinct company and order_code come from userRepeatNumTempView; merchant, terminal and
   * order_amount come from the day's dw.bi_order_inc. Repeating the env and dt tests in WHERE
   * drops orders with no match there, so the left join behaves as an inner join. The view must be
   * registered before calcAndSave passes this text to spark.sql.
   */
  val orderRepeatSql =
    """select
      |a.company_id,
      |NVL(b.parent_merchant_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(b.merchant_id,-1) as merchant_id,
      |b.merchant_name,
      |b.merchant_flag,
      |b.terminal_source,
      |a.order_code,
      |b.order_amount,
      |a.is_test_merchant
      |from
      |(select
      |company_id,
      |order_code,
      |collect_set(is_test_merchant)[0] as is_test_merchant
      |from
      |#userRepeatNumTempView#
      |where is_user_first_product=0
      |group by company_id,order_code) a
      |left join dw.bi_order_inc b on a.company_id=b.company_id and a.order_code=b.order_code and b.env='#env#' and b.dt='#dt#'
      |where b.env='#env#' and b.dt='#dt#'
    """.stripMargin

  /**
   * Platform repeat-order count and amount per company, test merchants excluded: rows of the
   * repeat-order view are counted and order_amount is summed.
   */
  val orderRepeatPlatformSql =
    """
      |select
      |company_id,
      |-1 parent_merchant_id,
      |null parent_merchant_name,
      |-1 merchant_id,
      |null merchant_name,
      |2 merchant_flag,
      |0 terminal_source,
      |count(1) as order_repeat_num,
      |sum(order_amount) as order_repeat_amount
      |from
      |#orderRepeatTempView#
      |where is_test_merchant=0
      |group by company_id
    """.stripMargin
  /**
   * Per-terminal platform repeat orders.
   */
  val orderRepeatPlatformTerminalSql =
    """
      |select
      |company_id,
      |-1 parent_merchant_id,
      |null parent_merchant_name,
      |-1 merchant_id,
      |null merchant_name,
      |2 merchant_flag,
      |terminal_source,
      |count(1) as order_repeat_num,
      |sum(order_amount) as order_repeat_amount
      |from
      |#orderRepeatTempView#
      |where is_test_merchant=0
      |group by company_id,terminal_source
    """.stripMargin
  /**
   * Shop repeat orders for flag-1 rows over all terminals.
   */
  val orderRepeatShopSql =
    """
      |select
      |company_id,
      |collect_set(parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |1 merchant_flag,
      |0 terminal_source,
      |count(1) as order_repeat_num,
      |sum(order_amount) as order_repeat_amount
      |from
      |#orderRepeatTempView#
      |where merchant_flag=1
      |group by company_id,merchant_id
    """.stripMargin
  /**
   * Shop repeat orders per terminal.
   */
  val orderRepeatShopTerminalSql =
    """
      |select
      |company_id,
      |collect_set(parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(parent_merchant_name)[0] as parent_merchant_name,
      |merchant_id,
      |collect_set(merchant_name)[0] as merchant_name,
      |1 merchant_flag,
      |terminal_source,
      |count(1) as order_repeat_num,
      |sum(order_amount) as order_repeat_amount
      |from
      |#orderRepeatTempView#
      |where merchant_flag=1
      |group by company_id,merchant_id,terminal_source
    """.stripMargin
  /**
   * Merchant repeat orders. Flag-0 rows keep their columns unchanged; flag-1 rows move to their
   * parent merchant, with the grandparent taken from dw.bi_merchant. The output flag is fixed at
   * 0.
   */
  val orderRepeatMerchantSql =
    """
      |select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |0 merchant_flag,
      |0 terminal_source,
      |count(1) as order_repeat_num,
      |sum(c.order_amount) as order_repeat_amount
      |from
      |(
      |(select company_id,
      |parent_merchant_id,
      |parent_merchant_name,
      |merchant_id,
      |merchant_name,
      |merchant_flag,
      |terminal_source,
      |order_code,
      |order_amount
      |from #orderRepeatTempView#
      |where merchant_flag = 0)
      |union all
      |(select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |a.merchant_flag,
      |a.terminal_source,
      |a.order_code,
      |a.order_amount
      |from #orderRepeatTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)
      |)c
      |group by c.company_id, c.merchant_id
    """.stripMargin
  /**
   * Merchant repeat orders per terminal, with the same re-keying.
   */
  val orderRepeatMerchantTerminalSql =
    """
      |select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |0 merchant_flag,
      |c.terminal_source,
      |count(1) as order_repeat_num,
      |sum(c.order_amount) as order_repeat_amount
      |from
      |(
      |(select company_id,
      |parent_merchant_id,
      |parent_merchant_name,
      |merchant_id,
      |merchant_name,
      |merchant_flag,
      |terminal_source,
      |order_code,
      |order_amount
      |from #orderRepeatTempView#
      |where merchant_flag = 0)
      |union all
      |(select a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |a.merchant_flag,
      |a.terminal_source,
      |a.order_code,
      |a.order_amount
      |from #orderRepeatTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)
      |)c
      |group by c.company_id, c.merchant_id, c.terminal_source
    """.stripMargin

  /**
   * Platform rouse/redeem users per terminal. It counts distinct non-test users who paid on the
   * day (pay_order_num above 0) and also appear in d: users registered before the cutoff with no
   * row in the pay view. calcAndSave fills #orderTempview# with the per-terminal order view and
   * uses pay views ending the day before. Example: a user registered long ago, with no paid order
   * in the window up to yesterday and a paid order today, is counted.
   */
  val rouseRedeemPlatformTerminalSql =
    """select
      |c.company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |c.terminal_source,
      |count(distinct c.user_id) as user_num
      |from #orderTempview# c
      |left join
      |(select
      |a.company_id,
      |-1 parent_merchant_id,
      |null parent_merchant_name,
      |-1 merchant_id,
      |null merchant_name,
      |2 merchant_flag,
      |a.terminal_source,
      |a.user_id
      |from #registerUserByStartTimeTempView# a
      |left join #payUserByStartTimeTempView# b on a.company_id=b.company_id and a.terminal_source=b.terminal_source and a.user_id=b.user_id
      |where b.user_id is null and a.is_test_merchant=0) d
      |on c.company_id=d.company_id and c.terminal_source=d.terminal_source and c.user_id=d.user_id
      |where c.pay_order_num>0 and d.user_id is not null and c.is_test_merchant=0
      |group by c.company_id,c.terminal_source
    """.stripMargin

  /**
   * All-terminals version. d is still built with terminal matching, but c joins it on company and
   * user only. A qualifying user is therefore counted once per company, whatever terminal the
   * day's order used.
   */
  val rouseRedeemPlatformSql =
    """select
      |c.company_id,
      |-1 as parent_merchant_id,
      |null as parent_merchant_name,
      |-1 as merchant_id,
      |null as merchant_name,
      |2 as merchant_flag,
      |0 as terminal_source,
      |count(distinct c.user_id) as user_num
      |from #orderTempview# c
      |left join
      |(select
      |a.company_id,
      |-1 parent_merchant_id,
      |null parent_merchant_name,
      |-1 merchant_id,
      |null merchant_name,
      |2 merchant_flag,
      |a.terminal_source,
      |a.user_id
      |from #registerUserByStartTimeTempView# a
      |left join #payUserByStartTimeTempView# b on a.company_id=b.company_id and a.terminal_source=b.terminal_source and a.user_id=b.user_id
      |where b.user_id is null and a.is_test_merchant=0) d
      |on c.company_id=d.company_id and c.user_id=d.user_id
      |where c.pay_order_num>0 and d.user_id is not null and c.is_test_merchant=0
      |group by c.company_id
    """.stripMargin

  /**
   * Shop rouse/redeem users per merchant and terminal. Both the register/pay anti join and the
   * join to the day's orders match on company, terminal and user, not on merchant. A shop
   * therefore counts a paying user registered at any flag-1 merchant who had no payment in the
   * company on that terminal during the window.
   */
  val rouseRedeemShopTerminalSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |1 as merchant_flag,
      |c.terminal_source,
      |count(distinct c.user_id) as user_num
      |from #orderTempview# c
      |left join
      |(select
      |a.company_id,
      |NVL(a.parent_merchant_id,-1) as parent_merchant_id,
      |a.parent_merchant_name,
      |NVL(a.merchant_id,-1) as merchant_id,
      |a.merchant_name,
      |1 as merchant_flag,
      |a.terminal_source,
      |a.user_id
      |from #registerUserByStartTimeTempView# a
      |left join #payUserByStartTimeTempView# b on a.company_id=b.company_id and a.terminal_source=b.terminal_source and a.user_id=b.user_id
      |where a.merchant_flag=1 and b.user_id is null) d
      |on c.company_id=d.company_id and c.terminal_source=d.terminal_source and c.user_id=d.user_id
      |where c.merchant_flag=1 and c.pay_order_num>0 and d.user_id is not null
      |group by c.company_id,c.merchant_id,c.terminal_source
    """.stripMargin

  /**
   * Shop rouse/redeem users over all terminals; c meets d on company and user only.
   */
  val rouseRedeemShopSql =
    """select
      |c.company_id,
      |collect_set(c.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(c.parent_merchant_name)[0] as parent_merchant_name,
      |c.merchant_id,
      |collect_set(c.merchant_name)[0] as merchant_name,
      |1 as merchant_flag,
      |0 as terminal_source,
      |count(distinct c.user_id) as user_num
      |from #orderTempview# c
      |left join
      |(select
      |a.company_id,
      |NVL(a.parent_merchant_id,-1) as parent_merchant_id,
      |a.parent_merchant_name,
      |NVL(a.merchant_id,-1) as merchant_id,
      |a.merchant_name,
      |1 as merchant_flag,
      |a.terminal_source,
      |a.user_id
      |from #registerUserByStartTimeTempView# a
      |left join #payUserByStartTimeTempView# b on a.company_id=b.company_id and a.terminal_source=b.terminal_source and a.user_id=b.user_id
      |where a.merchant_flag=1 and b.user_id is null) d
      |on c.company_id=d.company_id and c.user_id=d.user_id
      |where c.merchant_flag=1 and c.pay_order_num>0 and d.user_id is not null
      |group by c.company_id,c.merchant_id
    """.stripMargin

  /**
   * Merchant rouse/redeem users per terminal. e holds users who paid on the day, with flag-1 rows
   * re-keyed to their parent merchant. f holds users registered under a merchant, after the same
   * re-keying, who have no pay row for that merchant in the window. Joining on company, merchant,
   * terminal and user and keeping matches counts users who came back to the merchant or one of its
   * shops.
   */
  val rouseRedeemMerchantTerminalSql =
    """select
      |e.company_id,
      |collect_set(e.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(e.parent_merchant_name)[0] as parent_merchant_name,
      |e.merchant_id,
      |collect_set(e.merchant_name)[0] as merchant_name,
      |0 as merchant_flag,
      |e.terminal_source,
      |count(distinct e.user_id) as user_num
      |from
      |((select
      |company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |0 as merchant_flag,
      |terminal_source,
      |user_id
      |from #orderTempview# where pay_order_num>0 and merchant_flag=0)
      |union all
      |(select
      |a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |a.merchant_flag,
      |a.terminal_source,
      |a.user_id
      |from #orderTempview# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.pay_order_num>0 and a.merchant_flag=1))e
      |left join
      |(select
      |c.company_id,
      |c.parent_merchant_id,
      |c.parent_merchant_name,
      |c.merchant_id,
      |c.merchant_name,
      |0 as merchant_flag,
      |c.terminal_source,
      |c.user_id
      |from
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,merchant_flag,user_id
      |from #registerUserByStartTimeTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name,a.terminal_source,a.merchant_flag,a.user_id
      |from #registerUserByStartTimeTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)) c
      |left join
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,merchant_flag,user_id
      |from #payUserByStartTimeTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name,a.terminal_source,a.merchant_flag,a.user_id
      |from #payUserByStartTimeTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)) d
      |on c.company_id=d.company_id and c.merchant_id=d.merchant_id and c.user_id=d.user_id where d.user_id is null) f
      |on e.company_id=f.company_id and e.merchant_id=f.merchant_id and e.terminal_source=f.terminal_source and e.user_id=f.user_id
      |where f.user_id is not null
      |group by e.company_id,e.merchant_id,e.terminal_source
    """.stripMargin

  /**
   * Merchant rouse/redeem users over all terminals. f sets terminal_source to 0, and e reads it
   * from orderTempview, where it is also 0, so the terminal condition in the final join compares 0
   * with 0.
   */
  val rouseRedeemMerchantSql =
    """select
      |e.company_id,
      |collect_set(e.parent_merchant_id)[0] as parent_merchant_id,
      |collect_set(e.parent_merchant_name)[0] as parent_merchant_name,
      |e.merchant_id,
      |collect_set(e.merchant_name)[0] as merchant_name,
      |0 as merchant_flag,
      |0 as terminal_source,
      |count(distinct e.user_id) as user_num
      |from
      |((select
      |company_id,
      |NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,
      |NVL(merchant_id,-1) as merchant_id,
      |merchant_name,
      |0 as merchant_flag,
      |terminal_source,
      |user_id
      |from #orderTempview# where pay_order_num>0 and merchant_flag=0)
      |union all
      |(select
      |a.company_id,
      |NVL(b.parent_id,-1) as parent_merchant_id,
      |b.parent_merchant_name,
      |NVL(a.parent_merchant_id,-1) as merchant_id,
      |a.parent_merchant_name as merchant_name,
      |a.merchant_flag,
      |a.terminal_source,
      |a.user_id
      |from #orderTempview# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.pay_order_num>0 and a.merchant_flag=1))e
      |left join
      |(select
      |c.company_id,
      |c.parent_merchant_id,
      |c.parent_merchant_name,
      |c.merchant_id,
      |c.merchant_name,
      |0 as merchant_flag,
      |0 as terminal_source,
      |c.user_id
      |from
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,merchant_flag,user_id
      |from #registerUserByStartTimeTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name,a.terminal_source,a.merchant_flag,a.user_id
      |from #registerUserByStartTimeTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)) c
      |left join
      |((select company_id,NVL(merchant_id,-1) as merchant_id,merchant_name,NVL(parent_merchant_id,-1) as parent_merchant_id,
      |parent_merchant_name,terminal_source,merchant_flag,user_id
      |from #payUserByStartTimeTempView# where merchant_flag=0)
      |union all
      |(select a.company_id,NVL(a.parent_merchant_id,-1) as merchant_id,a.parent_merchant_name as merchant_name,
      |NVL(b.parent_id,-1) as parent_merchant_id,b.parent_merchant_name,a.terminal_source,a.merchant_flag,a.user_id
      |from #payUserByStartTimeTempView# a
      |left join dw.bi_merchant b on a.parent_merchant_id=b.id and b.env='#env#' and a.merchant_flag = 1
      |where a.merchant_flag = 1)) d
      |on c.company_id=d.company_id and c.merchant_id=d.merchant_id and c.user_id=d.user_id where d.user_id is null) f
      |on e.company_id=f.company_id and e.merchant_id=f.merchant_id and e.terminal_source=f.terminal_source and e.user_id=f.user_id
      |where f.user_id is not null
      |group by e.company_id,e.merchant_id
    """.stripMargin

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  /**
   * Processes each day of the request independently, in five steps: build source views, build
   * look-back views from per-company indicator settings, assemble the metric families, full-join
   * them and write the day, then drop the views. An exception on any day propagates out of
   * foreach, and the remaining days are not processed.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    // Indicator definitions are read once per call for the request's env. IndicatorUtil.getValue
    // is then called with a company id, the keys "user" and "b2b", a setting name and a trailing
    // number (60, 120, 180 or 7 below). Each company can therefore have its own window lengths.
    val indicatorDefinitionMap = IndicatorUtil.readIndicatorDefinition(dataSetRequest.env)
    // DateUtil.dateRange walks from startDate to endDate in one-day steps. Both bounds are parsed
    // with Joda's DateTime.parse, so they must be ISO-style date strings.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      // dt is the day as a string. It fills #dt# in the templates and becomes both data_dt and the
      // partition of the write.
      val dt = DateUtil.getDateDayString(day)
      // The session is obtained inside the loop; all of the day's views are registered on it and
      // dropped from it at the end of the iteration.
      val spark = SparkSessionBuilder.build()
      val newDataSetRequest = new DataSetRequest()
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)
      // start1Dt is the day before. It replaces #dt# in activeUserSql for the rouse, redeem and
      // seven-day pay views, so those windows end the day before and the day's own orders stay
      // outside them.
      val start1Dt = DateUtil.getDaysBefore(new java.util.Date(day.getMillis),1)

      // Each view name ends with the current time in milliseconds, so names do not repeat across
      // days of the loop. The distinct prefixes keep the same day's views apart even when the
      // clock returns the same value.
      val uvTempview = s"bi_merchant_daily_uv_tempview${System.currentTimeMillis()}"
      val orderTempview = s"bi_merchant_daily_order_tempview${System.currentTimeMillis()}"
      val orderTerminalTempView = s"bi_merchant_daily_order_terminal_tempview${System.currentTimeMillis()}"
      val returnTempview = s"bi_merchant_daily_return_tempview${System.currentTimeMillis()}"
      val registUserTempView = s"bi_merchant_daily_regist_user_tempview${System.currentTimeMillis()}"
      val activeUserTempView = s"bi_merchant_daily_active_user_tempview${System.currentTimeMillis()}"
      val userRepeatNumTempView = s"bi_merchant_daily_user_repeat_num_tempview${System.currentTimeMillis()}"

      // These views hold the look-back populations. Their actual window lengths come from the
      // indicator settings read in the filters below.
      val registerUserBy120DayTempView = s"bi_merchant_daily_registerUserBy120Day_tempview${System.currentTimeMillis()}"
      val registerUserBy180DayTempView = s"bi_merchant_daily_registerUserBy180Day_tempview${System.currentTimeMillis()}"
      val registerUserBy121DayTempView = s"bi_merchant_daily_registerUserBy121Day_tempview${System.currentTimeMillis()}"
      val registerUserBy181DayTempView = s"bi_merchant_daily_registerUserBy181Day_tempview${System.currentTimeMillis()}"
      val payUserBy120DayTempView = s"bi_merchant_daily_payUserBy120Day_tempview${System.currentTimeMillis()}"
      val payUserBy180DayTempView = s"bi_merchant_daily_payUserBy180Day_tempview${System.currentTimeMillis()}"
      val payUserBy121DayTempView = s"bi_merchant_daily_payUserBy121Day_tempview${System.currentTimeMillis()}"
      val payUserBy181DayTempView = s"bi_merchant_daily_payUserBy181Day_tempview${System.currentTimeMillis()}"
      val orderRepeatDayTempView = s"bi_merchant_daily_orderRepeatSql_tempview${System.currentTimeMillis()}"
      val registerUserByCertainTimeTempView = s"bi_merchant_daily_certainTime_tempview${System.currentTimeMillis()}"
      val payUserBy7DayTempView = s"bi_merchant_daily_payUserBy7Day_tempview${System.currentTimeMillis()}"

      // replaceAll takes a regular expression, but the #...# placeholders contain no regex
      // metacharacters, so each occurrence is replaced literally. Every placeholder a template
      // mentions must be filled before spark.sql parses it.
      val uvCalcSql = uvSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      val orderUserCalcSql = orderUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      val orderUserTerminalCalcSql = orderUserTerminalSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      val returnCalcSql = returnSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      val registUserCalcSql = registUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      val userRepeatNumCalcSql = userRepeatNumSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)
      // orderRepeatSql also needs the userRepeatNumTempView name, so its text can reach spark.sql
      // only after that view is registered.
      val orderRepeatCalcSql = orderRepeatSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt).replaceAll("#userRepeatNumTempView#", userRepeatNumTempView)


      // spark.sql analyzes each query as soon as it is called, so these source views are
      // registered first. orderRepeatDayTempView comes last because its query reads
      // userRepeatNumTempView. Execution itself waits until the write pulls the final DataFrame.
      spark.sql(uvCalcSql).createOrReplaceTempView(uvTempview)
      spark.sql(orderUserCalcSql).createOrReplaceTempView(orderTempview)
      spark.sql(orderUserTerminalCalcSql).createOrReplaceTempView(orderTerminalTempView)
      spark.sql(returnCalcSql).createOrReplaceTempView(returnTempview)
      spark.sql(registUserCalcSql).createOrReplaceTempView(registUserTempView)
      spark.sql(userRepeatNumCalcSql).createOrReplaceTempView(userRepeatNumTempView)
      spark.sql(orderRepeatCalcSql).createOrReplaceTempView(orderRepeatDayTempView)


      //活跃客户配置天数
      //用户流失状态
      spark.sql(activeUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).filter(r => {
        // Active-user view: paid leaf orders up to dt whose dt falls after the cutoff are grouped
        // per user and merchant, and order_code counts become order_num. With active_user_days 60
        // the cutoff is day D minus 60, so rows from D-59 through D, sixty days, remain.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val dataDt = r.getAs[String](r.fieldIndex("dt"))
        // Dates are compared as strings, so the order is correct only when the partition dt and
        // the string returned by DateUtil.getDaysBefore share the same zero-padded format.
        dataDt > DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
          IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "active_user_days", 60))
      }).groupBy("company_id", "merchant_id", "merchant_flag", "terminal_source", "user_id", "parent_merchant_id", "parent_merchant_name", "merchant_name","is_test_merchant")
        .agg("order_code" -> "count").withColumnRenamed("count(order_code)", "order_num").createOrReplaceTempView(activeUserTempView)

      spark.sql(registerUserByStartTimeSql.replaceAll("#env#", dataSetRequest.env)).filter(r => {
        // Register-before view for silence: users whose create_time is earlier than D minus
        // (silence_user_days - 1). With 120 the cutoff is D-119, the first day of the 120-day pay
        // window built below, so only users registered before that window are tested. A
        // create_time on the cutoff day itself has a longer string and compares greater, so it is
        // excluded.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val createTime = r.getAs[String](r.fieldIndex("create_time"))
        // A null create_time cannot be compared with the cutoff; calling < on a null String would
        // throw a NullPointerException, so such rows are dropped here.
        if (createTime == null) {
          false
        } else {
          createTime < DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
            IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "silence_user_days", 120) - 1)
        }
      }).drop("create_time").createOrReplaceTempView(registerUserBy120DayTempView)

      spark.sql(registerUserByStartTimeSql.replaceAll("#env#", dataSetRequest.env)).filter(r => {
        // Same rule with lose_user_days. With 180 the cutoff is D-179, the first day of the
        // 180-day lose pay window built below.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val createTime = r.getAs[String](r.fieldIndex("create_time"))
        if (createTime == null) {
          false
        } else {
          createTime < DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
            IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "lose_user_days", 180) - 1)
        }
      }).drop("create_time").createOrReplaceTempView(registerUserBy180DayTempView)

      spark.sql(registerUserByStartTimeSql.replaceAll("#env#", dataSetRequest.env)).filter(r => {
        // Register-before view for rouse. The cutoff is D minus rouse_user_days, without the minus
        // one, because its pay window ends the day before D. With 120, users created before D-120
        // are kept, and the matching pay window runs from D-120 through D-1.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val createTime = r.getAs[String](r.fieldIndex("create_time"))
        if (createTime == null) {
          false
        } else {
          createTime < DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
            IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "rouse_user_days", 120))
        }
      }).drop("create_time").createOrReplaceTempView(registerUserBy121DayTempView)

      spark.sql(registerUserByStartTimeSql.replaceAll("#env#", dataSetRequest.env)).filter(r => {
        // Register-before view for redeem with redeem_user_days. With 180, users created before
        // D-180 are kept, matching a pay window from D-180 through D-1.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val createTime = r.getAs[String](r.fieldIndex("create_time"))
        if (createTime == null) {
          false
        } else {
          createTime < DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
            IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "redeem_user_days", 180))
        }
      }).drop("create_time").createOrReplaceTempView(registerUserBy181DayTempView)

      spark.sql(activeUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).filter(r => {
        // Pay view for silence: users with a paid leaf order dated after D minus silence_user_days
        // and at most D, so with 120 it covers D-119 through D. The groupBy followed by dropping
        // the count leaves one row per distinct user, merchant, terminal and descriptive values.
        // The anti joins only test that row for presence.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val dataDt = r.getAs[String](r.fieldIndex("dt"))
        dataDt > DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
          IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "silence_user_days", 120))
      }).groupBy("company_id", "merchant_id", "merchant_flag", "terminal_source", "user_id", "parent_merchant_id", "parent_merchant_name", "merchant_name","is_test_merchant")
        .agg("order_code" -> "count").drop("count(order_code)").createOrReplaceTempView(payUserBy120DayTempView)

      spark.sql(activeUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)).filter(r => {
        // Pay view for lose, built the same way with lose_user_days; with 180 it covers D-179
        // through D.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val dataDt = r.getAs[String](r.fieldIndex("dt"))
        dataDt > DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
          IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "lose_user_days", 180))
      }).groupBy("company_id", "merchant_id", "merchant_flag", "terminal_source", "user_id", "parent_merchant_id", "parent_merchant_name", "merchant_name","is_test_merchant")
        .agg("order_code" -> "count").drop("count(order_code)").createOrReplaceTempView(payUserBy180DayTempView)

      spark.sql(activeUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", start1Dt)).filter(r => {
        // Pay view for rouse. The upper bound is start1Dt and the lower bound is D minus
        // (rouse_user_days + 1), so with 120 it covers D-120 through D-1: 120 days ending the day
        // before.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val dataDt = r.getAs[String](r.fieldIndex("dt"))
        dataDt > DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
          IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "rouse_user_days", 120)+1)
      }).groupBy("company_id", "merchant_id", "merchant_flag", "terminal_source", "user_id", "parent_merchant_id", "parent_merchant_name", "merchant_name","is_test_merchant")
        .agg("order_code" -> "count").drop("count(order_code)").createOrReplaceTempView(payUserBy121DayTempView)

      spark.sql(activeUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", start1Dt)).filter(r => {
        // Pay view for redeem, using redeem_user_days plus one; with 180 it covers D-180 through
        // D-1.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val dataDt = r.getAs[String](r.fieldIndex("dt"))
        dataDt > DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
          IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "redeem_user_days", 180)+1)
      }).groupBy("company_id", "merchant_id", "merchant_flag", "terminal_source", "user_id", "parent_merchant_id", "parent_merchant_name", "merchant_name","is_test_merchant")
        .agg("order_code" -> "count").drop("count(order_code)").createOrReplaceTempView(payUserBy181DayTempView)

      spark.sql(registerUserByCertainTimeSql.replaceAll("#env#", dataSetRequest.env)).filter(r => {
        // Users registered on exactly one day: dt equal to D minus (register_seven_days - 1),
        // which is D-6 for 7. The view has no create_time, and the silence templates it is fed to
        // read only company, merchant, parent, terminal, flag, user and test columns.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val dataDt = r.getAs[String](r.fieldIndex("dt"))
        dataDt == DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
          IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "register_seven_days", 7)-1)
      }).drop("dt").createOrReplaceTempView(registerUserByCertainTimeTempView)

      spark.sql(activeUserSql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", start1Dt)).filter(r => {
        // Seven-day pay view: paid leaf orders dated after D minus register_seven_days and at most
        // D-1, which is D-6 through D-1 for 7. Combined with the view above, sleep users are those
        // registered on D-6 with no paid order from then through D-1.
        val companyId = r.getAs[Long](r.fieldIndex("company_id"))
        val dataDt = r.getAs[String](r.fieldIndex("dt"))
        dataDt > DateUtil.getDaysBefore(new java.util.Date(day.getMillis),
          IndicatorUtil.getValue(indicatorDefinitionMap, companyId, "user", "b2b", "register_seven_days", 7))
      }).groupBy("company_id", "merchant_id", "merchant_flag", "terminal_source", "user_id", "parent_merchant_id", "parent_merchant_name", "merchant_name","is_test_merchant")
        .agg("order_code" -> "count").drop("count(order_code)").createOrReplaceTempView(payUserBy7DayTempView)

      // Traffic family: six queries, three levels each with and without terminal, unioned by
      // position. Every branch must list the same columns in the same order, and the first query
      // supplies the names. The merchant-level templates also need #env# for their dw.bi_merchant
      // join.
      val uvResultDF = spark.sql(platformUvCalcSql.replaceAll("#uvTempview#", uvTempview))
        .union(spark.sql(shopUvCalcSql.replaceAll("#uvTempview#", uvTempview)))
        .union(spark.sql(merchantUvCalcSql.replaceAll("#uvTempview#", uvTempview).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(platformTerminalUvCalcSql.replaceAll("#uvTempview#", uvTempview)))
        .union(spark.sql(shopTerminalUvCalcSql.replaceAll("#uvTempview#", uvTempview)))
        .union(spark.sql(merchantTerminalUvCalcSql.replaceAll("#uvTempview#", uvTempview).replaceAll("#env#", dataSetRequest.env)))
      // Order family. Terminal-0 queries read orderTempview and per-terminal queries read
      // orderTerminalTempView, so each query's user rows are merged at the same terminal grain as
      // its grouping.
      val orderResultDF = spark.sql(platformOrderCalcSql.replaceAll("#orderTempview#", orderTempview))
        .union(spark.sql(shopOrderCalcSql.replaceAll("#orderTempview#", orderTempview)))
        .union(spark.sql(merchantOrderCalcSql.replaceAll("#orderTempview#", orderTempview).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(platformTerminalOrderCalcSql.replaceAll("#orderTerminalTempview#", orderTerminalTempView)))
        .union(spark.sql(shopTerminalOrderCalcSql.replaceAll("#orderTerminalTempview#", orderTerminalTempView)))
        .union(spark.sql(merchantTerminalOrderCalcSql.replaceAll("#orderTerminalTempview#", orderTerminalTempView).replaceAll("#env#", dataSetRequest.env)))
      // Refund family, with only three branches because returns have no terminal split.
      val returnResultDF = spark.sql(platformReturnCalcSql.replaceAll("#returnTempview#", returnTempview))
        .union(spark.sql(shopReturnCalcSql.replaceAll("#returnTempview#", returnTempview)))
        .union(spark.sql(merchantReturnCalcSql.replaceAll("#returnTempview#", returnTempview).replaceAll("#env#", dataSetRequest.env)))
      // Registration family. Each template also reads dw.bi_user directly, so it needs #env# and
      // #dt# besides the registration view name.
      val registUserResultDF = spark.sql(registUserPlatformTerminalCalcSql.replaceAll("#registUserTempView#", registUserTempView).replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt))
        .union(spark.sql(registUserPlatformCalcSql.replaceAll("#registUserTempView#", registUserTempView).replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
        .union(spark.sql(registUserShopTerminalCalcSql.replaceAll("#registUserTempView#", registUserTempView).replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
        .union(spark.sql(registUserShopCalcSql.replaceAll("#registUserTempView#", registUserTempView).replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
        .union(spark.sql(registUserMerchantTerminalCalcSql.replaceAll("#registUserTempView#", registUserTempView).replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
        .union(spark.sql(registUserMerchantCalcSql.replaceAll("#registUserTempView#", registUserTempView).replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt)))
      // Active-user family, one result per level and terminal grouping, all read from the active
      // view.
      val activeUserResultDF = spark.sql(activeUserPlatformTerminalCalcSql.replaceAll("#activeUserTempView#", activeUserTempView))
        .union(spark.sql(activeUserPlatformCalcSql.replaceAll("#activeUserTempView#", activeUserTempView)))
        .union(spark.sql(activeUserShopTerminalCalcSql.replaceAll("#activeUserTempView#", activeUserTempView)))
        .union(spark.sql(activeUserShopCalcSql.replaceAll("#activeUserTempView#", activeUserTempView)))
        .union(spark.sql(activeUserMerchantTerminalCalcSql.replaceAll("#activeUserTempView#", activeUserTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(activeUserMerchantCalcSql.replaceAll("#activeUserTempView#", activeUserTempView).replaceAll("#env#", dataSetRequest.env)))

      // Repeat-purchase family, built from the day's paid item view.
      val userRepeatNumResultDF = spark.sql(userRepeatNumPlatformTerminalSql.replaceAll("#userRepeatNumTempView#", userRepeatNumTempView))
        .union(spark.sql(userRepeatNumPlatformSql.replaceAll("#userRepeatNumTempView#", userRepeatNumTempView)))
        .union(spark.sql(userRepeatNumShopTerminalSql.replaceAll("#userRepeatNumTempView#", userRepeatNumTempView)))
        .union(spark.sql(userRepeatNumShopSql.replaceAll("#userRepeatNumTempView#", userRepeatNumTempView)))
        .union(spark.sql(userRepeatNumMerchantTerminalSql.replaceAll("#userRepeatNumTempView#", userRepeatNumTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(userRepeatNumMerchantSql.replaceAll("#userRepeatNumTempView#", userRepeatNumTempView).replaceAll("#env#", dataSetRequest.env)))
      // Silence family, built from the register and pay views cut with silence_user_days. user_num
      // is renamed on the union result because several families return a user_num column, and a
      // shared name would be ambiguous after fullJoin.
      val silenceUserResultDF = spark.sql(silenceLoseUserPlatformSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy120DayTempView))
        .union(spark.sql(silenceLoseUserPlatformTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy120DayTempView)))
        .union(spark.sql(silenceLoseUserShopSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy120DayTempView)))
        .union(spark.sql(silenceLoseUserShopTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy120DayTempView)))
        .union(spark.sql(silenceLoseUserMerchantSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy120DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(silenceLoseUserMerchantTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy120DayTempView).replaceAll("#env#", dataSetRequest.env))).withColumnRenamed("user_num", "silence_user_num")
      // Lose family: the same templates, fed with the lose_user_days views.
      val loseUserResultDF = spark.sql(silenceLoseUserPlatformSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy180DayTempView))
        .union(spark.sql(silenceLoseUserPlatformTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy180DayTempView)))
        .union(spark.sql(silenceLoseUserShopSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy180DayTempView)))
        .union(spark.sql(silenceLoseUserShopTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy180DayTempView)))
        .union(spark.sql(silenceLoseUserMerchantSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy180DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(silenceLoseUserMerchantTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy180DayTempView).replaceAll("#env#", dataSetRequest.env))).withColumnRenamed("user_num", "lose_user_num")
      // Registered-user base for silence. The same templates feed the lose, rouse and redeem bases
      // below, each with its own register view.
      val silenceRegistUserResultDF = spark.sql(previousRegistUserPlatformSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView))
        .union(spark.sql(previousRegistUserPlatformTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView)))
        .union(spark.sql(previousRegistUserShopSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView)))
        .union(spark.sql(previousRegistUserShopTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView)))
        .union(spark.sql(previousRegistUserMerchantSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(previousRegistUserMerchantTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy120DayTempView).replaceAll("#env#", dataSetRequest.env))).withColumnRenamed("user_num", "silence_regist_user_num")
      // Registered-user base for lose, from the lose register view.
      val loseRegistUserResultDF = spark.sql(previousRegistUserPlatformSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView))
        .union(spark.sql(previousRegistUserPlatformTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView)))
        .union(spark.sql(previousRegistUserShopSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView)))
        .union(spark.sql(previousRegistUserShopTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView)))
        .union(spark.sql(previousRegistUserMerchantSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(previousRegistUserMerchantTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy180DayTempView).replaceAll("#env#", dataSetRequest.env))).withColumnRenamed("user_num", "lose_regist_user_num")
      // Registered-user base for rouse, from the register view cut at rouse_user_days.
      val rouseRegistUserResultDF = spark.sql(previousRegistUserPlatformSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView))
        .union(spark.sql(previousRegistUserPlatformTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView)))
        .union(spark.sql(previousRegistUserShopSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView)))
        .union(spark.sql(previousRegistUserShopTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView)))
        .union(spark.sql(previousRegistUserMerchantSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(previousRegistUserMerchantTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView).replaceAll("#env#", dataSetRequest.env))).withColumnRenamed("user_num", "rouse_regist_user_num")
      // Registered-user base for redeem, from the register view cut at redeem_user_days.
      val redeemRegistUserResultDF = spark.sql(previousRegistUserPlatformSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView))
        .union(spark.sql(previousRegistUserPlatformTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView)))
        .union(spark.sql(previousRegistUserShopSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView)))
        .union(spark.sql(previousRegistUserShopTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView)))
        .union(spark.sql(previousRegistUserMerchantSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(previousRegistUserMerchantTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView).replaceAll("#env#", dataSetRequest.env))).withColumnRenamed("user_num", "redeem_regist_user_num")
      // Repeat-order family, from orderRepeatDayTempView.
      val orderRepeatResultDF = spark.sql(orderRepeatPlatformSql.replaceAll("#orderRepeatTempView#", orderRepeatDayTempView))
        .union(spark.sql(orderRepeatPlatformTerminalSql.replaceAll("#orderRepeatTempView#", orderRepeatDayTempView)))
        .union(spark.sql(orderRepeatShopSql.replaceAll("#orderRepeatTempView#", orderRepeatDayTempView)))
        .union(spark.sql(orderRepeatShopTerminalSql.replaceAll("#orderRepeatTempView#", orderRepeatDayTempView)))
        .union(spark.sql(orderRepeatMerchantSql.replaceAll("#orderRepeatTempView#", orderRepeatDayTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(orderRepeatMerchantTerminalSql.replaceAll("#orderRepeatTempView#", orderRepeatDayTempView).replaceAll("#env#", dataSetRequest.env)))
        .withColumnRenamed("user_num", "lose_regist_user_num")

      // Rouse family. Per-terminal templates get orderTerminalTempView and all-terminals templates
      // get orderTempview for #orderTempview#, each paired with the rouse register and pay views.
      val rouseResultDF = spark.sql(rouseRedeemPlatformTerminalSql.replaceAll("#orderTempview#", orderTerminalTempView).replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy121DayTempView))
        .union(spark.sql(rouseRedeemPlatformSql.replaceAll("#orderTempview#", orderTempview).replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy121DayTempView)))
        .union(spark.sql(rouseRedeemShopTerminalSql.replaceAll("#orderTempview#", orderTerminalTempView).replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy121DayTempView)))
        .union(spark.sql(rouseRedeemShopSql.replaceAll("#orderTempview#", orderTempview).replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy121DayTempView)))
        .union(spark.sql(rouseRedeemMerchantTerminalSql.replaceAll("#orderTempview#", orderTerminalTempView).replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy121DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(rouseRedeemMerchantSql.replaceAll("#orderTempview#", orderTempview).replaceAll("#registerUserByStartTimeTempView#", registerUserBy121DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy121DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .withColumnRenamed("user_num", "rouse_user_num")
      // Redeem family: the same pairing, with the redeem register and pay views.
      val redeemResultDF = spark.sql(rouseRedeemPlatformTerminalSql.replaceAll("#orderTempview#", orderTerminalTempView).replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy181DayTempView))
        .union(spark.sql(rouseRedeemPlatformSql.replaceAll("#orderTempview#", orderTempview).replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy181DayTempView)))
        .union(spark.sql(rouseRedeemShopTerminalSql.replaceAll("#orderTempview#", orderTerminalTempView).replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy181DayTempView)))
        .union(spark.sql(rouseRedeemShopSql.replaceAll("#orderTempview#", orderTempview).replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy181DayTempView)))
        .union(spark.sql(rouseRedeemMerchantTerminalSql.replaceAll("#orderTempview#", orderTerminalTempView).replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy181DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(rouseRedeemMerchantSql.replaceAll("#orderTempview#", orderTempview).replaceAll("#registerUserByStartTimeTempView#", registerUserBy181DayTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy181DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .withColumnRenamed("user_num", "redeem_user_num")

      // Sleep family: the silence templates reused with the single-day registration view and the
      // seven-day pay view.
      val sleepUserDF = spark.sql(silenceLoseUserPlatformSql.replaceAll("#registerUserByStartTimeTempView#", registerUserByCertainTimeTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy7DayTempView))
        .union(spark.sql(silenceLoseUserPlatformTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserByCertainTimeTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy7DayTempView)))
        .union(spark.sql(silenceLoseUserShopSql.replaceAll("#registerUserByStartTimeTempView#", registerUserByCertainTimeTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy7DayTempView)))
        .union(spark.sql(silenceLoseUserShopTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserByCertainTimeTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy7DayTempView)))
        .union(spark.sql(silenceLoseUserMerchantSql.replaceAll("#registerUserByStartTimeTempView#", registerUserByCertainTimeTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy7DayTempView).replaceAll("#env#", dataSetRequest.env)))
        .union(spark.sql(silenceLoseUserMerchantTerminalSql.replaceAll("#registerUserByStartTimeTempView#", registerUserByCertainTimeTempView).replaceAll("#payUserByStartTimeTempView#", payUserBy7DayTempView).replaceAll("#env#", dataSetRequest.env))).withColumnRenamed("user_num", "sleep_user_num")

      // Families are full-joined one at a time on company, merchant, terminal and flag. After each
      // join, COALESCE keeps a merchant name and parent id from whichever side has them;
      // parent_merchant_name is not carried forward. A measure absent on one side stays null.
      val resultDF1 = fullJoin(userRepeatNumResultDF, activeUserResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source","user_repeat_purchase_num", "active_user_num", "user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num")

      // Adds registration counts. Each selectExpr re-lists all earlier measures and appends the
      // new family's, so a column left out of any list is lost for every later step.
      val resultDF2 = fullJoin(resultDF1, registUserResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "total_register_num", "user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num")

      // Adds refund measures. They exist only at terminal_source 0, so per-terminal rows keep null
      // refunds.
      val resultDF3 = fullJoin(resultDF2, returnResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num", "refund_order_amount", "total_register_num", "user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num")

      // Adds traffic measures, including pay_order_uv, which is carried through to the final
      // select.
      val resultDF4 = fullJoin(resultDF3, uvResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num","pay_order_uv")

      // Adds silence_user_num.
      val resultDF5 = fullJoin(resultDF4, silenceUserResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "silence_user_num", "user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num","pay_order_uv")

      // Adds lose_user_num.
      val resultDF6 = fullJoin(resultDF5, loseUserResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "silence_user_num", "lose_user_num", "user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num","pay_order_uv")

      // Adds the silence registered-user base.
      val resultDF7 = fullJoin(resultDF6, silenceRegistUserResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "silence_user_num", "lose_user_num", "silence_regist_user_num","user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num","pay_order_uv")

      // Adds the lose registered-user base.
      val resultDF8 = fullJoin(resultDF7, loseRegistUserResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "silence_user_num", "lose_user_num", "silence_regist_user_num", "lose_regist_user_num","user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num","pay_order_uv")

      // Adds repeat-order count and amount.
      val resultDF9 = fullJoin(resultDF8, orderRepeatResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "silence_user_num", "lose_user_num", "silence_regist_user_num", "lose_regist_user_num","user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num", "order_repeat_num", "order_repeat_amount","pay_order_uv")

      // Adds the rouse registered-user base.
      val resultDF10 = fullJoin(resultDF9, rouseRegistUserResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "silence_user_num", "lose_user_num", "silence_regist_user_num", "lose_regist_user_num","user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num", "order_repeat_num", "order_repeat_amount", "rouse_regist_user_num","pay_order_uv")

      // Adds the redeem registered-user base.
      val resultDF11 = fullJoin(resultDF10, redeemRegistUserResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "silence_user_num", "lose_user_num", "silence_regist_user_num", "lose_regist_user_num","user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num", "order_repeat_num", "order_repeat_amount", "rouse_regist_user_num", "redeem_regist_user_num","pay_order_uv")

      // Adds rouse_user_num.
      val resultDF12 = fullJoin(resultDF11, rouseResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "silence_user_num", "lose_user_num", "silence_regist_user_num", "lose_regist_user_num","user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num", "order_repeat_num", "order_repeat_amount", "rouse_user_num", "rouse_regist_user_num", "redeem_regist_user_num","pay_order_uv")

      // Adds redeem_user_num.
      val resultDF13 = fullJoin(resultDF12, redeemResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "silence_user_num", "lose_user_num", "silence_regist_user_num", "lose_regist_user_num","user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num", "order_repeat_num", "order_repeat_amount", "rouse_user_num", "redeem_user_num", "rouse_regist_user_num", "redeem_regist_user_num","pay_order_uv")

      // Adds sleep_user_num.
      val resultDF14 = fullJoin(resultDF13, sleepUserDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "user_repeat_purchase_num", "active_user_num", "new_register_num", "refund_order_num",
          "refund_order_amount", "uv", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv", "category_order_uv",
          "two_hop_num_pv", "two_hop_num_uv", "total_register_num", "silence_user_num", "lose_user_num", "silence_regist_user_num", "lose_regist_user_num","user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num", "order_repeat_num", "order_repeat_amount", "rouse_user_num", "redeem_user_num", "rouse_regist_user_num", "redeem_regist_user_num", "sleep_user_num","pay_order_uv")

      // Joins the order measures last. orderResultDF has one row per is_leaf value of a key, and
      // fullJoin does not key on is_leaf, so every is_leaf row receives the same values from the
      // other families. data_dt is the literal day. potential_user_num is uv minus pay_user_num
      // floored at 0: 50 and 8 give 42. If either is null, the if condition is null and the result
      // is 0.
      val resultDF15 = fullJoin(resultDF14, orderResultDF)
        .selectExpr("company_id", "merchant_id", "COALESCE(merchant_name,merchant_name2) as merchant_name",
          "merchant_flag", "COALESCE(parent_merchant_id,parent_merchant_id2) as parent_merchant_id",
          "terminal_source", "is_leaf", "create_order_num", "create_order_amount", "pay_order_num", "pay_order_amount", "pay_order_mp_num", "pay_user_num",
          "uv", "new_user_count", "refund_order_num", "refund_order_amount", "cancel_order_num", "cancel_order_amount",
          "new_user_pay_order_num", "new_user_pay_order_amount", s"'$dt' as data_dt", "user_repeat_purchase_num", "active_user_num",
          "new_register_num", "pv", "detail_uv", "cart_uv", "direct_access_uv", "category_uv", "search_uv", "search_order_uv",
          "category_order_uv", "two_hop_num_pv", "two_hop_num_uv", "repeat_user_num", "if((uv-pay_user_num)>=0,uv-pay_user_num,0) as potential_user_num",
          "create_user_num", "order_item_num", "total_register_num", "silence_user_num", "lose_user_num", "silence_regist_user_num", "lose_regist_user_num","user_repeat_purchase_amount", "user_repeat_purchase_mp_num", "user_repeat_purchase_user_num", "order_repeat_num", "order_repeat_amount", "rouse_user_num", "redeem_user_num", "rouse_regist_user_num", "redeem_regist_user_num", "sleep_user_num","pay_order_uv")

      // The write triggers execution of every lazy plan of the day and sends resultDF15 to
      // tableName for the request's env and dt through SQLUtil.
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultDF15, dataSetRequest.env, dt, spark)
      // Drops all the day's views, but only after the write returns; an exception earlier leaves
      // them registered on the session.
      SQLUtil.dropTempTable(spark, uvTempview, orderTempview, orderTerminalTempView, returnTempview, registUserTempView, activeUserTempView, userRepeatNumTempView,
        registerUserBy120DayTempView, registerUserBy180DayTempView, payUserBy120DayTempView, payUserBy180DayTempView, registerUserByCertainTimeTempView, payUserBy7DayTempView,
        registerUserBy121DayTempView, registerUserBy181DayTempView, payUserBy121DayTempView, payUserBy181DayTempView, orderRepeatDayTempView)
    })
  }

  // Full outer join on the merchant dimension keys; df2's name columns get a "2" suffix so callers can COALESCE them
  def fullJoin(df1: DataFrame, df2: DataFrame): DataFrame = {
    // Renames the right side's descriptive columns, because the join merges only key columns and
    // duplicate names would otherwise be ambiguous. parent_merchant_name2 travels along, but no
    // caller selects it.
    val newDf2 = df2.withColumnRenamed("merchant_name", "merchant_name2").withColumnRenamed("parent_merchant_id", "parent_merchant_id2").withColumnRenamed("parent_merchant_name", "parent_merchant_name2")
    // A full outer join on a Seq of column names outputs each key once, taking it from whichever
    // side has the row, so unmatched keys from either family survive. A row with a null key never
    // matches and stays on its own. merchant_flag in the key keeps platform (2), shop (1) and
    // merchant (0) rows apart even when their ids coincide, such as the -1 ids.
    df1.join(newDf2, Seq("company_id", "merchant_id", "terminal_source","merchant_flag"), "full")
  }

  def main(args: Array[String]): Unit = {
    // EnvUtil.convert builds the request from the command-line arguments, and calcAndSave then
    // processes every day of its date range.
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
