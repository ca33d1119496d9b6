/*
 * Builds the merchant dimension table from the org info table for one environment. Each org row is
 * left-joined to its merchant info and its store info, so an org can carry merchant columns, store
 * columns, both or neither. main parses the arguments through EnvUtil and calls calcAndSave.
 * calcAndSave runs the query and rebuilds the rows against the query's own schema. It then writes
 * the whole result through SQLUtil's Full atomic insert.
 */
package com.calvatro.horse.spark.dw.merchant

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.{Dataset, Row}

object BIMerchant extends DataSetCalcTrait[com.calvatro.horse.spark.model.BIMerchant]{

  /**
   * The env filters sit in the join conditions for b and c rather than in the where clause, so
   * orgs without merchant or store info are still kept. COALESCE takes company_id from the
   * merchant info and falls back to the store info; an org that is only a store gets c.company_id.
   */
  val bi_merchant_store_calc_sql =
    """
      |select a.id as org_id,a.parent_org_code,a.org_code,a.org_type,a.org_sub_type,a.org_name,a.third_org_code,a.data_source,a.create_time as org_create_time,
      |b.id as merchant_org_info_id,b.audit_status as merchant_audit_status,b.business_status,b.business_period_begin,b.business_period_end,b.registered_deposit,b.accounting_unit_id as merchant_accounting_unit_id,b.create_time as merchant_create_time,COALESCE(b.company_id,c.company_id) as company_id,
      |c.id as store_org_info_id,c.audit_status as store_audit_status,c.accounting_unit_id as store_accounting_unit_id,c.store_type,c.logo_url,c.staff_nums,c.country_code,c.country_name,c.province_code,c.province_name,c.city_code,c.city_name,c.region_code,c.region_name,c.detail_address,c.desc,c.business_state,c.business_license_url,c.sign_url,c.longitude,c.latitude,c.service_type,c.create_time as store_create_time,c.merchant_id
      |from ods.ods_ouser_org_info a
      |left join ods.ods_ouser_merchant_org_info b on a.id=b.org_id and b.env='#env#'
      |left join ods.ods_ouser_store_org_info c on a.id=c.org_id and c.env='#env#'
      |where a.env='#env#'
    """.stripMargin


  val table = DataBaseNameConstants.DIM + "." + TableNameContants.DIM_MERCHANT

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[com.calvatro.horse.spark.model.BIMerchant] = ???

  /**
    * 逻辑：
    * 直接从ouser的org_info表取出数据
    * @param dataSetRequest
    */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    // The dates are only printed; the query depends on env alone, so the full table is rebuilt
    // whatever range is passed.
    println(s"env: ${dataSetRequest.env}, startDate: ${dataSetRequest.startDate}, endDate: ${dataSetRequest.endDate}")
    val merchantDF = spark.sql(bi_merchant_store_calc_sql.replaceAll("#env#",dataSetRequest.env))
    val merchantSchema = merchantDF.schema
    // Indices 0 through 41 cover all 42 selected columns. The Row must match merchantSchema in
    // length and order, so any change to the select list must be mirrored here.
    val calcResultRdd = merchantDF.rdd.map(line => {
      Row(line(0),line(1),line(2),line(3),line(4),line(5),line(6),line(7),line(8),
        line(9),line(10),line(11),line(12),line(13),line(14),
        line(15),line(16),line(17),line(18),line(19),line(20),
        line(21),line(22),line(23),line(24),line(25),line(26),
        line(27),line(28),line(29),line(30),line(31),line(32),
        line(33),line(34),line(35),line(36),line(37),line(38),
        line(39),line(40),line(41))
    })
    val resultDF = spark.createDataFrame(calcResultRdd,merchantSchema)
    // This uses the Full variant of the atomic insert, unlike the other jobs here.
    SQLUtil.doInsertNewDirectoryDFAtomicFull(table,resultDF,dataSetRequest.env,spark)
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
