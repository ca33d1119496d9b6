/*
 * Builds the promotion-to-store dimension by resolving promotion_merchant rows into (promotion_id,
 * company_id, merchant_id, store_id) tuples through dim.dim_merchant. calcAndSave runs three SQL
 * texts in order and registers the first two results as temp views that the next query reads. It
 * then unions the three results and writes them atomically to the table field for the requested
 * env.
 */
package com.calvatro.horse.spark.dw.promotion

import com.calvatro.horse.spark.common.{DataBaseNameConstants, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.Dataset

object BIPromotionMerchant  extends DataSetCalcTrait[Object]  {

  val table = DataBaseNameConstants.DIM + "." + TableNameContants.DIM_PROMOTION_MERCHANT

  /**
   * Store-level entries (merchant_type 2) whose id matches a dim org_id. They are output with the
   * owning merchant as merchant_id and the original id as store_id, and rows with no resolvable
   * owner are dropped.
   */
  val promotionStoreSql =
    """
      |select
      |t.promotion_id, t.company_id, m.merchant_id as merchant_id, t.merchant_id as store_id
      |from ods.ods_promotion_promotion_merchant t
      |join dim.dim_merchant m on m.env = '#env#' and t.merchant_id = m.org_id and t.company_id = m.company_id
      |where t.env = '#env#' and t.merchant_type = 2 and m.merchant_id is not null
    """.stripMargin

  /**
   * Merchant-level entries (merchant_type 1) for merchants that have no store-level row in the
   * same company. The left join plus the is-null test acts as an anti-join. For example, if
   * merchant 5 also owns a listed store, its type-1 row is skipped. Rows that are kept get
   * store_id -99.
   */
  val promotionMerchantSql =
    """
      |select
      |t.promotion_id, t.company_id, t.merchant_id, -99 as store_id
      |from ods.ods_promotion_promotion_merchant t
      |left join #promotionStoreTempView# m on t.merchant_id = m.merchant_id and t.company_id = m.company_id
      |where t.env = '#env#' and t.merchant_type = 1 and m.merchant_id is null
    """.stripMargin

  /**
   * Expands each kept merchant-level row into one row per dim_merchant org_id of that merchant, so
   * the merchant's stores are listed explicitly.
   */
  val promotionMerchantStoreSql =
    """
      |select t.promotion_id, t.company_id, t.merchant_id, m.org_id as store_id
      |from #promotionMerchantTempView# t
      |join dim.dim_merchant m on m.env = '#env#' and t.merchant_id = m.merchant_id and t.company_id = m.company_id
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // Store-level, merchant-level and merchant-store rows are written to the table.
    val promotionStoreDF = spark.sql(promotionStoreSql.replaceAll("#env#", dataSetRequest.env))
    val promotionStoreTempView = "promotionStoreTempView"
    // The view must be registered before the next spark.sql call, because that query's text refers
    // to it by name.
    promotionStoreDF.createOrReplaceTempView(promotionStoreTempView)

    val promotionMerchantDF = spark.sql(promotionMerchantSql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#promotionStoreTempView#", promotionStoreTempView))
    val promotionMerchantTempView = "promotionMerchantTempView"
    promotionMerchantDF.createOrReplaceTempView(promotionMerchantTempView)

    val promotionMerchantStoreDF = spark.sql(promotionMerchantStoreSql.replaceAll("#env#", dataSetRequest.env)
      .replaceAll("#promotionMerchantTempView#", promotionMerchantTempView))

    // Dataset.union matches columns by position and keeps duplicates. All three selects output
    // promotion_id, company_id, merchant_id, store_id in that order.
    val resultDF = promotionStoreDF.union(promotionMerchantDF).union(promotionMerchantStoreDF)

    SQLUtil.doInsertNewDirectoryDFAtomic(table, resultDF, dataSetRequest.env, spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
