/*
 * Builds the membership level dimension: each company's levels are ranked by growth value, each
 * level is paired with the next higher one to form a growth range, and the result is written to
 * the DIM table for the requested environment.
 */
package com.calvatro.horse.spark.dw.user

import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.{Dataset, SparkSession}
import com.calvatro.horse.spark.model.UserJoinItem
import com.calvatro.horse.spark.common._

//用户会员等级表
object BIUserMembershipLevel extends DataSetCalcTrait[UserJoinItem] {

  val table = DataBaseNameConstants.DIM + "." + TableNameContants.DIM_USER_MEMBERSHIP_LEVEL

  val origin_sql = """
    |select id,level_name,growth_value,company_id, dense_rank() over(partition by company_id order by growth_value asc) as dense_rank
	  | from ods.ods_ouser_uc_membership_level
	  | where env='#env#'
	  |""".stripMargin

  /**
   * Example: a company with levels at 0, 100 and 500 gets ranges 0~100, 100~500 and 500~-1; the
   * top level has no next rank, so the left join leaves b null and -1 marks it.
   */
  val sql: String =
    s"""
    |select
    |   a.id,
	  |   a.level_name,
	  |   a.growth_value,
	  |   concat(a.growth_value,'~', ifnull(b.growth_value, -1)) as growth_range,
	  |   a.company_id
    |from (${origin_sql}) a
    |left join (${origin_sql}) b on a.company_id = b.company_id and a.dense_rank + 1 = b.dense_rank
    """.stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)
    var df = spark.sql(sql.replaceAll("#env#", dataSetRequest.env)).toDF.dropDuplicates()
    SQLUtil.doInsertNewDirectoryDFAtomic(table,df,dataSetRequest.env,spark)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[UserJoinItem] = ???

  def main(args: Array[String]): Unit = {
    calcAndSave(EnvUtil.convert(args))
  }

}
