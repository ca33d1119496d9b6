/*
 * Refreshes disease and symptom labels in the relational table bi.label. Rows of label types 2 and
 * 3 are deleted over plain JDBC, then rebuilt from the CDSS label source and appended through
 * Spark's JDBC writer. calcAndSave calls connectMysql first, then reads one company id that is
 * stamped on every rebuilt row. The connection field is opened and closed only inside
 * connectMysql.
 */
package com.calvatro.horse.spark.dim

import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds.DataSetRequest
import org.apache.spark.sql.{Dataset, SaveMode}
import java.sql.{Connection, DriverManager}

object DimDisease extends DataSetCalcTrait[Object] {

  val table = "bi.label"

  val disease_code = "01001"

  val symptom_code = "01002"
  var connection:Connection = _


  val delete_old_data =
    """
      |delete from bi.label where label_type in(2,3)
      |""".stripMargin

  /**
   * Library code '01001' rows become label_type 2 and '01002' rows become label_type 3, the two
   * types the delete clears; rows whose delte_status is not 0 are left out.
   */
  val dim_disease_sql =
    """
      |select
      |lable_code as label_classify_code ,lable_name as label_name, #company_id# as company_id, 2 as label_type
      |from ods.ods_ddjk_cdss_lable where env = '#env#' and delte_status = 0 and lable_libary_code ='01001'
      |union all
      |select
      |lable_code as label_classify_code ,lable_name as label_name, #company_id# as company_id, 3 as label_type
      |from ods.ods_ddjk_cdss_lable where env = '#env#' and delte_status = 0 and lable_libary_code ='01002'
      |""".stripMargin

  /**
   * limit 1 has no ordering, so the id is whichever matching row Spark returns first; with several
   * companies, the chosen id is not fixed.
   */
  val company_id_sql =
    """
      |select company_id from ods.ods_ouser_u_user_identity where env = '#env#' and company_id is not null limit 1
      |""".stripMargin


  /**
   * The delete in connectMysql runs before the Append write, so a rerun replaces label types 2 and
   * 3 instead of adding copies. If the delete throws, the error is printed and rethrown, so the
   * append does not run.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val jdbc = dataSetRequest.getJdbcUrl
    val username = dataSetRequest.getUsername
    val password = dataSetRequest.getPassword
    connectMysql(dataSetRequest)
    // first() throws when the query returns no row. By then the delete has already run, so types 2
    // and 3 stay empty until a later run succeeds.
    val companyId:Long = spark.sql(company_id_sql.replaceAll("#env#", dataSetRequest.getEnv)).first().getAs[Long]("company_id")

    val resultDF = spark.sql(dim_disease_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#company_id#", companyId.toString))

    resultDF.write.mode(SaveMode.Append).format("jdbc")
      .option("url",jdbc)              //数据库链接地址
      .option("dbtable",table)         //数据库表名
      .option("user",username)             //数据库的用户名
      .option("password",password)         //数据库的密码
      .option("numPartitions",10)        //写数的最大分区/并行度
      .option("batchsize",10000)         //批写数据条数，就是spark中多少条数据进行一次数据库写操作
      .option("queryTimeout",60)         //写入超时设置
      .option("truncate","false")          //不截断表
      .save()

  }

  def connectMysql(dataSetRequest: DataSetRequest): Unit = {
    val driver = dataSetRequest.getDriver
    val url = dataSetRequest.getJdbcUrl
    val username = dataSetRequest.getUsername
    val password = dataSetRequest.getPassword

    try{
      Class.forName(driver)
      connection=DriverManager.getConnection(url,username,password)
      val statement= connection.createStatement()
      try statement.executeUpdate(delete_old_data) finally statement.close()
      println("删除数据完成！")
    }catch{
      case e:Exception =>e.printStackTrace
        throw e
    }finally{
      // The connection is closed here on success and on failure; the Spark write below opens its
      // own connections from the same url and credentials.
      if (connection != null) connection.close()
    }
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }
}
