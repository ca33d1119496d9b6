package com.calvatro.horse.spark.dim

import java.sql.DriverManager

import com.calvatro.horse.spark.LocalSpark.{rows, sql}
import org.junit.Assert.assertEquals
import org.junit.Test

/** Each dim job run through its main on rows put into its ods input tables (env 'test'), then its output read back. */
class DimJobsTest {

  private val job = """{"env":"test","startDate":"2024-03-01","endDate":"2024-03-02"}"""

  @Test def merchantPointProductKeepsEveryPricePoint(): Unit = {
    sql("insert overwrite table ods.ods_product_merchant_product_price_point partition (env='test') values " +
      "(1, 10, 2, 5, 300, 9.90, '2024-03-01', '2024-03-31'), (1, 99, 1, 1, 50, 1.00, '2024-03-01', '2024-03-02')")
    sql("insert overwrite table ods.ods_product_merchant_product partition (env='test') values (10, 1, 20, 7, 3, 4, 1, 0, 30, null, null, null, null)")
    sql("insert overwrite table ods.ods_ouser_store_org_info partition (env='test') values (1, 30, 2)")
    BIMerchantPointProduct.main(Array(job))
    assertEquals(Seq(
      "1|10|7|3|4|1|2|2|0|5|300|9.90|2024-03-01|2024-03-31|test",
      "1|99|null|null|null|null|null|1|null|1|50|1.00|2024-03-01|2024-03-02|test"),
      rows("select * from dim.dim_point_mp where env = 'test'"))
  }

  @Test def cmsPageIncWritesOnePartitionPerDay(): Unit = {
    for (dt <- Seq("2024-02-29", "2024-03-01", "2024-03-02"))
      sql(s"insert overwrite table ods.ods_cms_cms_page_inc partition (env='test', dt='$dt') values (${dt.takeRight(1)}, 'p', 1, '$dt 08:00:00', 1)")
    DimCmsPageInc.main(Array(job))
    assertEquals(Seq("1|p|1|2024-03-01 08:00:00|1|test|2024-03-01", "2|p|1|2024-03-02 08:00:00|1|test|2024-03-02"),
      rows("select * from dim.dim_cms_page_inc where env = 'test'"))
  }

  @Test def diseaseReplacesLabelTypesTwoAndThreeInMysql(): Unit = {
    sql("insert overwrite table ods.ods_ddjk_cdss_lable partition (env='test') values " +
      "('D1', 'flu', '01001', 0), ('S1', 'cough', '01002', 0), ('D2', 'gone', '01001', 1), ('X1', 'other', '09999', 0)")
    sql("insert overwrite table ods.ods_ouser_u_user_identity partition (env='test') values (500, 8, 70, '2024-01-01 00:00:00')")
    val url = "jdbc:mysql://127.0.0.1:3306/bi"
    val mysql = DriverManager.getConnection(url, "root", "")
    try {
      mysql.createStatement().executeUpdate("delete from bi.label where label_type in (2, 3) or label_classify_code = 'M1'")
      mysql.createStatement().executeUpdate("insert into bi.label (label_classify_code, label_name, company_id, label_type) " +
        "values ('OLD', 'old', 8, 2), ('M1', 'manual', 8, 1)")
      DimDisease.main(Array(s"""{"env":"test","jdbcUrl":"$url","username":"root","password":""}"""))
      val rs = mysql.createStatement().executeQuery(
        "select label_classify_code, label_name, company_id, label_type from bi.label where label_type in (2, 3) or label_classify_code = 'M1'")
      val labels = Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to 4).map(r.getString).mkString("|")).toSeq.sorted
      assertEquals(Seq("D1|flu|8|2", "M1|manual|8|1", "S1|cough|8|3"), labels)
    } finally mysql.close()
  }

  @Test def employeeKeepsEmployeesWithoutIdentity(): Unit = {
    sql("insert overwrite table ods.ods_ouser_employee partition (env='test') values " +
      "(70, '138', 'ann', 'pw', 'Ann', 'a@x', 'r', 1, 'h', '1990-01-01', 'E1', '2024-01-01 00:00:00', 8), " +
      "(71, '139', 'bob', 'pw', 'Bob', 'b@x', 'r', 0, 'h', '1991-01-01', 'E2', '2024-01-02 00:00:00', 8)")
    sql("insert overwrite table ods.ods_ouser_u_user_identity partition (env='test') values (500, 8, 70, '2024-02-01 00:00:00')")
    DimEmployee.main(Array(job))
    assertEquals(Seq(
      "70|138|ann|pw|Ann|a@x|r|1|h|1990-01-01|E1|500|2024-02-01 00:00:00|2024-01-01 00:00:00|8|test",
      "71|139|bob|pw|Bob|b@x|r|0|h|1991-01-01|E2|null|null|2024-01-02 00:00:00|8|test"),
      rows("select * from dim.dim_employee where env = 'test'"))
  }

  @Test def productCategoryCopiesTheEnv(): Unit = {
    sql("insert overwrite table ods.ods_product_category partition (env='test') values (3, 1, 'C3', 'drugs', '1/3', 'all/drugs')")
    sql("insert overwrite table ods.ods_product_category partition (env='other') values (4, 1, 'C4', 'food', '1/4', 'all/food')")
    ProductCategory.main(Array(job))
    assertEquals(Seq("3|1|C3|drugs|1/3|all/drugs|test"), rows("select * from dim.dim_product_category where env = 'test'"))
  }

  @Test def rfmConfigCopiesTheEnv(): Unit = {
    sql("insert overwrite table ods.ods_bi_bi_rfm_config partition (env='test') values (30, 2, 1, 100.50, 1, 1)")
    RFMConfig.main(Array(job))
    assertEquals(Seq("30|2|1|100.50|1|1|test"), rows("select * from dim.dim_user_rfm_config where env = 'test'"))
  }

  @Test def saleCommissionRuleJoinsPositionsToRules(): Unit = {
    sql("insert overwrite table ods.ods_finance_sale_commission_position partition (env='test') values " +
      "(1, 'R1', 'P1'), (1, 'R1', 'P2'), (1, 'R9', 'P3')")
    sql("insert overwrite table ods.ods_finance_sale_commission_rule partition (env='test') values " +
      "(1, 5, 1, 'R1', 'x', 1, 2, 3, '2024-01-01', '2024-01-02', '2024-12-31')")
    SaleCommissionRuleWide.main(Array(job))
    assertEquals(Seq(
      "1|5|1|R1|P1|x|1|2|3|2024-01-01|2024-01-02|2024-12-31|test",
      "1|5|1|R1|P2|x|1|2|3|2024-01-01|2024-01-02|2024-12-31|test"),
      rows("select * from dim.dim_sale_commission_rule where env = 'test'"))
  }

  @Test def sysChannelCopiesTheEnv(): Unit = {
    sql("insert overwrite table ods.ods_bi_sys_channel partition (env='test') values " +
      "(1, 'C1', 'shop', 1, 1, 0, '2024-01-01 00:00:00', '2024-01-02 00:00:00')")
    SysChannel.main(Array(job))
    assertEquals(Seq("1|C1|shop|1|1|0|2024-01-01 00:00:00|2024-01-02 00:00:00|test"),
      rows("select * from dim.dim_sys_channel where env = 'test'"))
  }
}
