/*
 * Rebuilds daily partitions of the dw merchant-product incremental table. calcAndSave walks from
 * startDate to endDate in one-day steps. For each day it fills the #dt# and #env# placeholders of
 * the SQL template and hands the query, target table, env and day to
 * SQLUtil.doInsertNewDirectorySQLAtomic. The template joins merchant_product_inc to product,
 * category, brand and merchant on id plus company_id, all within the same env. main builds the
 * request from command-line arguments and runs calcAndSave.
 */
package com.calvatro.horse.spark.dw.mp

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.model.BIMerchantProduct
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIMerchantProductInc extends DataSetCalcTrait[BIMerchantProduct]{

  /**
   * The left joins keep merchant products that have no matching product, category, brand or
   * merchant row, leaving those columns null. first_category_id and first_category_name take
   * element 1 of the "-"-split path; Spark arrays are zero-based, so "a-b-c" yields "b".
   */
  val bi_mp_inc_calc_sql =
    """select mp.id,mp.merchant_id,m.merchant_code,m.name as merchant_name,mp.product_id,mp.chinese_name,mp.english_name,
                       |        p.chinese_name as product_chinese_name,p.english_name as product_english_name,p.ean_no,p.code as product_code,mp.first_shelf_time,mp.create_time,
                       |        mp.company_id,mp.code,mp.management_state,
                       |        mp.bar_code,p.category_tree_node_id as category_id,c.name as category_name,c.code as category_code,c.full_id_path,c.full_name_path,
                       |        split(full_id_path,"-")[1] as first_category_id,split(full_name_path,"-")[1] as first_category_name,
                       |        p.brand_id,b.name as brand_name,b.alias as brand_alias,b.code as brand_code,mp.type_of_product, '' as pic_url
                       |        from ds.merchant_product_inc mp
                       |        left join ds.product p on p.id=mp.product_id and mp.company_id=p.company_id  and p.env = '#env#'
                       |        left join ds.category c on p.category_tree_node_id=c.id and p.company_id=c.company_id  and p.env = '#env#' and c.env = '#env#'
                       |        left join ds.brand b on p.brand_id=b.id and p.company_id=b.company_id  and p.env = '#env#' and b.env = '#env#'
                       |        left join ds.merchant m on mp.merchant_id = m.id  and mp.company_id=m.company_id and m.env = '#env#'
                       |    where  mp.dt = '#dt#' and mp.env = '#env#' """.stripMargin

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[BIMerchantProduct] = {
    ???
  }

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build()
    //增量更新表，一天日期周期,不扩大日期范围,有什么输输入什么
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(dt => {
      // The same day string drives the mp.dt filter and the partition argument of the insert,
      // keeping the two aligned.
      val day: String = DateUtil.getDateDayString(dt)
      val table = DataBaseNameConstants.DW + "." + TableNameContants.BI_MP_INC
      // replaceAll substitutes every occurrence, including the repeated #env# in each join
      // condition.
      SQLUtil.doInsertNewDirectorySQLAtomic(table, bi_mp_inc_calc_sql.replaceAll("#dt#", day).replaceAll("#env#", dataSetRequest.env), dataSetRequest.env, day, spark)
    })
  }

  def main(args: Array[String]): Unit = {
    // EnvUtil.convert turns the raw arguments into the DataSetRequest that supplies the dates and
    // env.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
