/*
 * Builds a daily promotion-item fact table for each day in the requested range. One SQL text
 * unions four order-level sources: plain promotion items, group-buy instances, price-cut instances
 * and seckill items. calcAndSave fills the '#env#' and '#dt#' placeholders for each day and passes
 * the query to SQLUtil for an atomic insert into the table field. main only turns the arguments
 * into a DataSetRequest and calls calcAndSave.
 */
package com.calvatro.horse.spark.dw.promotion

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIPromotionItemInc extends DataSetCalcTrait[Object]  {

    val table = DataBaseNameConstants.DWD + "." + TableNameContants.DWD_PROMOTION_ITEM_INC

    /**
     * Every branch must select the same 14 columns in the same order, and fields a source does not
     * have are null. Promotion type 1012 is split across two branches. The first branch excludes
     * it and keeps rows with a null type, which a bare != alone would drop. The seckill branch
     * takes only 1012 and maps it to the activity id. SQL union removes duplicate rows across
     * branches. Each group-buy order counts as one group, and a joined_members of 0 is reported as
     * 1 user.
     */
    val promotion_item_inc_sql =
      """
      |
      |select
      |promotion_id,
      |order_code,
      |mp_id as store_mp_id,
      |user_id,
      |null as share_num,
      |null as share_user_num,
      |null as spell_group_count,
      |null as spell_group_user_num,
      |null as bargain_count,
      |null as bargain_user_num,
      |company_id,
      |'so_promotion_item' as type,
      |'#dt#' as data_dt,
      |so_item_id
      |
      |from ods.ods_oms_so_promotion_item_inc
      |where env = '#env#' and dt = '#dt#' and (promotion_type != 1012 or promotion_type is null)
      |
      |union
      |
      |select
      |pgi.ref_patch_groupon_theme promotion_id,
      |o.order_code,
      |oi.store_mp_id,
      |o.user_id,
      |null as share_num,
      |null as share_user_num,
      |1 as spell_group_count,
      |if(pgi.joined_members==0,1,pgi.joined_members) as spell_group_user_num,
      |null as bargain_count,
      |null as bargain_user_num,
      |o.company_id,
      |'patch_groupon_inst' as type,
      |'#dt#' as data_dt,
      |oi.id as so_item_id
      |
      |from ods.ods_promotion_patch_groupon_inst pgi
      |join ods.ods_oms_so_inc o on o.source_code = pgi.id and o.env='#env#' and o.dt='#dt#' and o.order_source = 1
      |join ods.ods_oms_so_item_inc oi on o.order_code = oi.order_code and oi.env='#env#' and oi.dt='#dt#'
      | where pgi.env='#env#'
      |
      |union
      |
      |select
      |cpi.ref_theme_id as promotion_id,
      |o.order_code,
      |oi.store_mp_id,
      |o.user_id,
      |null as share_num,
      |null as share_user_num,
      |null as spell_group_count,
      |null as spell_group_user_num,
      |cpi.have_cut_times as bargain_count,
      |null as bargain_user_num,
      |o.company_id,
      |'cut_price_inst' as type,
      |'#dt#' as data_dt,
      |oi.id as so_item_id
      |
      |
      |from ods.ods_promotion_cut_price_inst_inc cpi
      |join ods.ods_oms_so_inc o  on cpi.id = o.source_code and o.env='#env#' and o.dt='#dt#' and o.order_source = 11
      |join ods.ods_oms_so_item_inc oi on o.order_code = oi.order_code and oi.env='#env#' and oi.dt='#dt#'
      |where cpi.env='#env#'
      |
      |union
      |
      |select
      |asr.activity_id as promotion_id,
      |spt.order_code,
      |spt.mp_id as store_mp_id,
      |spt.user_id,
      |null as share_num,
      |null as share_user_num,
      |null as spell_group_count,
      |null as spell_group_user_num,
      |null as bargain_count,
      |null as bargain_user_num,
      |asr.company_id,
      |'seckill' as type,
      |'#dt#' as data_dt,
      |so_item_id
      |
      |from ods.ods_promotion_activity_schedule_ref_inc asr
      |join ods.ods_oms_so_promotion_item_inc spt on spt.env='#env#' and spt.dt='#dt#' and asr.ref_theme= spt.promotion_id and asr.company_id = spt.company_id and spt.promotion_type = 1012
      |where asr.env='#env#'
      |
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // One insert runs per day between startDate and endDate in steps of one day, and each run
    // writes that day's dt.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      // replaceAll reads '#env#' and '#dt#' as regex patterns, but they contain no special
      // characters, so they match literally. Each occurrence in the join conditions and WHERE
      // clauses is replaced, as well as the data_dt literal.
      SQLUtil.doInsertNewDirectorySQLAtomic(table, promotion_item_inc_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#dt#", dt), dataSetRequest.env, dt, spark)
    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
