/*
 * Builds the sale-commission rule dimension by pairing each position-to-rule link with its rule
 * for one environment, then writes the rows into the DIM table named by tableName. main turns the
 * arguments into a DataSetRequest. calcAndSave fills the SQL template, runs it in a Spark session
 * and hands the result to SQLUtil for the insert.
 */
package com.calvatro.horse.spark.dim

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds._
import org.apache.spark.sql.Dataset

/**
  * 销售提成提层规则表（在岗位中引用）
  */
object SaleCommissionRuleWide extends DataSetCalcTrait[AnyRef] {

  val tableName = DataBaseNameConstants.DIM +"."+ TableNameContants.DIM_SALE_COMMISSION_RULE

  /**
   * The inner join matches on company_id and rule_code, so a position link whose rule is absent in
   * the same env yields no row. A rule used by three positions yields three rows, one per
   * position_code. The env filter on b sits in the join condition, which gives the same rows as a
   * where filter for an inner join.
   */
  val sale_commission_rule_sql =
    """
      |select
      |b.company_id,b.merchant_id,b.status,b.rule_code,a.position_code,
      |b.sale_commission_type_rule,b.mp_scope_type,b.commission_type,b.sale_commission_type,b.audit_time,b.effective_date,b.expire_date
      |from ods.ods_finance_sale_commission_position a
      |join ods.ods_finance_sale_commission_rule b on b.env='#env#' and a.company_id = b.company_id and a.rule_code = b.rule_code
      |where a.env='#env#'
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val resultDF = spark.sql(sale_commission_rule_sql.replaceAll("#env#",dataSetRequest.env))
    SQLUtil.doInsertNewDirectoryDFAtomic(tableName,resultDF,dataSetRequest.env,spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[AnyRef] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
