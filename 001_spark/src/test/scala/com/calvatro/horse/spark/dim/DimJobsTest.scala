package com.calvatro.horse.spark.dim

import java.sql.DriverManager

import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import org.junit.Assert.assertEquals
import org.junit.Test

/** Each dim job run through its main on rows put into its ods input tables (env 'test'), then its output read back. */
class DimJobsTest {

  private val job = """{"env":"test","startDate":"2024-03-01","endDate":"2024-03-02"}"""
  private val env = "env='test'"

  @Test def merchantPointProductKeepsEveryPricePoint(): Unit = {
    insert("ods.ods_product_merchant_product_price_point", env,
      "company_id, merchant_product_id, date_type, total_num, point, amount, start_date, end_date",
      "(1, 10, 2, 5, 300, 9.90, '2024-03-01', '2024-03-31')", "(1, 99, 1, 1, 50, 1.00, '2024-03-01', '2024-03-02')")
    insert("ods.ods_product_merchant_product", env,
      "id, company_id, merchant_product_id, parent_id, brand_id, category_id, can_sale, data_type, store_id",
      "(10, 1, 20, 7, 3, 4, 1, 0, 30)")
    insert("ods.ods_ouser_store_org_info", env, "company_id, org_id, pricing_mode", "(1, 30, 2)")
    BIMerchantPointProduct.main(Array(job))
    assertEquals(Seq(
      "1|10|7|3|4|1|2|2|0|5|300|9.90|2024-03-01|2024-03-31|test",
      "1|99|null|null|null|null|null|1|null|1|50|1.00|2024-03-01|2024-03-02|test"),
      rows("select * from dim.dim_point_mp where env = 'test'"))
  }

  @Test def cmsPageIncWritesOnePartitionPerDay(): Unit = {
    for (dt <- Seq("2024-02-29", "2024-03-01", "2024-03-02"))
      insert("ods.ods_cms_cms_page_inc", s"env='test', dt='$dt'", "id, name, type, create_time, company_id",
        s"(${dt.takeRight(1)}, 'p', 1, '$dt 08:00:00', 1)")
    DimCmsPageInc.main(Array(job))
    assertEquals(Seq("1|p|1|2024-03-01 08:00:00|1|test|2024-03-01", "2|p|1|2024-03-02 08:00:00|1|test|2024-03-02"),
      rows("select * from dim.dim_cms_page_inc where env = 'test'"))
  }

  @Test def diseaseReplacesLabelTypesTwoAndThreeInMysql(): Unit = {
    insert("ods.ods_ddjk_cdss_lable", env, "lable_code, lable_name, lable_libary_code, delte_status",
      "('D1', 'flu', '01001', 0)", "('S1', 'cough', '01002', 0)", "('D2', 'gone', '01001', 1)", "('X1', 'other', '09999', 0)")
    insert("ods.ods_ouser_u_user_identity", env, "user_id, company_id, u_employee_id, u_employee_bind_time",
      "(500, 8, 70, '2024-01-01 00:00:00')")
    val url = "jdbc:mysql://127.0.0.1:3306/bi"
    val labels = "from bi.label where label_type in (2, 3) or label_classify_code = 'M1'"
    val mysql = DriverManager.getConnection(url, "root", "")
    try {
      mysql.createStatement().executeUpdate(s"delete $labels")
      mysql.createStatement().executeUpdate("insert into bi.label (label_classify_code, label_name, company_id, label_type) " +
        "values ('OLD', 'old', 8, 2), ('M1', 'manual', 8, 1)")
      DimDisease.main(Array(s"""{"env":"test","jdbcUrl":"$url","username":"root","password":""}"""))
      val rs = mysql.createStatement().executeQuery(s"select label_classify_code, label_name, company_id, label_type $labels")
      val written = Iterator.continually(rs).takeWhile(_.next()).map(r => (1 to 4).map(r.getString).mkString("|")).toSeq
      assertEquals(Seq("D1|flu|8|2", "M1|manual|8|1", "S1|cough|8|3"), written.sorted)
    } finally mysql.close()
  }

  @Test def employeeKeepsEmployeesWithoutIdentity(): Unit = {
    insert("ods.ods_ouser_employee", env, "id, mobile, username, password, identity_card_name, email, remarks, sex, " +
      "head_pic_url, birthday, employe_num, create_time, company_id",
      "(70, '138', 'ann', 'pw', 'Ann', 'a@x', 'r', 1, 'h', '1990-01-01', 'E1', '2024-01-01 00:00:00', 8)",
      "(71, '139', 'bob', 'pw', 'Bob', 'b@x', 'r', 0, 'h', '1991-01-01', 'E2', '2024-01-02 00:00:00', 8)")
    insert("ods.ods_ouser_u_user_identity", env, "user_id, company_id, u_employee_id, u_employee_bind_time",
      "(500, 8, 70, '2024-02-01 00:00:00')")
    DimEmployee.main(Array(job))
    assertEquals(Seq(
      "70|138|ann|pw|Ann|a@x|r|1|h|1990-01-01|E1|500|2024-02-01 00:00:00|2024-01-01 00:00:00|8|test",
      "71|139|bob|pw|Bob|b@x|r|0|h|1991-01-01|E2|null|null|2024-01-02 00:00:00|8|test"),
      rows("select * from dim.dim_employee where env = 'test'"))
  }

  @Test def productCategoryCopiesTheEnv(): Unit = {
    val columns = "id, company_id, code, name, full_id_path, full_name_path"
    insert("ods.ods_product_category", env, columns, "(3, 1, 'C3', 'drugs', '1/3', 'all/drugs')")
    insert("ods.ods_product_category", "env='other'", columns, "(4, 1, 'C4', 'food', '1/4', 'all/food')")
    ProductCategory.main(Array(job))
    assertEquals(Seq("3|1|C3|drugs|1/3|all/drugs|test"), rows("select * from dim.dim_product_category where env = 'test'"))
  }

  @Test def rfmConfigCopiesTheEnv(): Unit = {
    insert("ods.ods_bi_bi_rfm_config", env,
      "recency_days, frequency, frequency_time_type, monetary, monetary_time_type, company_id", "(30, 2, 1, 100.50, 1, 1)")
    RFMConfig.main(Array(job))
    assertEquals(Seq("30|2|1|100.50|1|1|test"), rows("select * from dim.dim_user_rfm_config where env = 'test'"))
  }

  @Test def saleCommissionRuleJoinsPositionsToRules(): Unit = {
    insert("ods.ods_finance_sale_commission_position", env, "company_id, rule_code, position_code",
      "(1, 'R1', 'P1')", "(1, 'R1', 'P2')", "(1, 'R9', 'P3')")
    insert("ods.ods_finance_sale_commission_rule", env, "company_id, merchant_id, status, rule_code, " +
      "sale_commission_type_rule, mp_scope_type, commission_type, sale_commission_type, audit_time, effective_date, expire_date",
      "(1, 5, 1, 'R1', 'x', 1, 2, 3, '2024-01-01', '2024-01-02', '2024-12-31')")
    SaleCommissionRuleWide.main(Array(job))
    assertEquals(Seq(
      "1|5|1|R1|P1|x|1|2|3|2024-01-01|2024-01-02|2024-12-31|test",
      "1|5|1|R1|P2|x|1|2|3|2024-01-01|2024-01-02|2024-12-31|test"),
      rows("select * from dim.dim_sale_commission_rule where env = 'test'"))
  }

  @Test def sysChannelCopiesTheEnv(): Unit = {
    insert("ods.ods_bi_sys_channel", env,
      "company_id, channel_code, channel_name, channel_type, channel_status, on_or_off_line, create_time, update_time",
      "(1, 'C1', 'shop', 1, 1, 0, '2024-01-01 00:00:00', '2024-01-02 00:00:00')")
    SysChannel.main(Array(job))
    assertEquals(Seq("1|C1|shop|1|1|0|2024-01-01 00:00:00|2024-01-02 00:00:00|test"),
      rows("select * from dim.dim_sys_channel where env = 'test'"))
  }
}
