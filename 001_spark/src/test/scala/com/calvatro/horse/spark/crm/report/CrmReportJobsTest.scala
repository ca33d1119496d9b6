package com.calvatro.horse.spark.crm.report

import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.sparksql.SparkSqlJobsTest.{mysql, url}
import com.calvatro.horse.spark.{LocalMongo, LocalSpark}
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The crm.report jobs through their mains: task 1's coupon node 11 (coupon theme 5) feeds analysis node 12 (orders
 * of 2024-03-01); MySQL ouser and bi.user_add_cart_mp in the tests' MariaDB, node user records in the tests' MongoDB.
 */
class CrmReportJobsTest {

  private val mongo = LocalMongo.url

  private def input(): Unit = {
    mysql("delete from ouser.mkt_task", "delete from ouser.mkt_task_node", "delete from ouser.mkt_task_run_flow",
      "delete from ouser.mkt_task_node_data", "delete from ouser.mkt_task_statistics", "delete from bi.user_add_cart_mp",
      "insert into ouser.mkt_task values (1, 'spring', 3, 1, 0, 7, '2024-02-28 09:00:00', null, '{\"oneTimeDate\":\"2024-03-01 00:00:00\"}')",
      "insert into ouser.mkt_task_node values (11, 1, 'coupon', '2024-03-01 00:00:00', '2024-03-02 00:00:00', 7, 0), " +
        "(12, 1, 'analysis', '2024-03-01 00:00:00', '2024-03-02 00:00:00', 7, 0)",
      "insert into ouser.mkt_task_run_flow (node_id, depend_node_ids) values (11, null), (12, '11')",
      "insert into ouser.mkt_task_node_data (node_id, json_values) values (11, '{\"couponThemeId\":5}'), (12, '{\"analysisTemp\":\"common\"}')",
      "insert into ouser.mkt_task_statistics values (1, 1, 11, 0, 0, 0, 0, 0, 0, 2, 0, 7)",
      "insert into bi.user_add_cart_mp values (21, '31 32', 7)")()
    // users 21 and 22 reached the analysis node; 21 got coupon CP1 at node 11
    LocalMongo.put("crm", "mkt_task_node_record",
      """{"nodeId": 12, "nodeCode": "analysis", "userId": 21, "status": 1, "sendTime": "2024-03-01 08:00:00"}""",
      """{"nodeId": 12, "nodeCode": "analysis", "userId": 22}""",
      """{"nodeId": 11, "nodeCode": "coupon", "userId": 21, "refValue": "CP1", "status": 1, "sendTime": "2024-03-01 07:00:00"}""")
    // user 21 orders O1 with coupon CP1 and O2 without; user 23 was not reached
    insert("dwd.dwd_trade_order_inc", "env='cr', dt='2024-03-01'", "order_code, user_id, order_amount, is_create_order, " +
      "is_pay_order, is_new_user_order, product_item_num, create_time, company_id, order_source, city_name",
      "('O1', 21, 100, 1, 1, 1, 2, '2024-03-01 10:00:00', 7, 1, 'hz')", "('O2', 21, 40, 1, 0, 0, 1, '2024-03-01 11:00:00', 7, 1, 'hz')",
      "('O3', 23, 50, 1, 1, 0, 1, '2024-03-01 12:00:00', 7, 1, 'hz')")
    insert("ods.ods_oms_so_coupon_inc", "env='cr', dt='2024-03-01'", "order_code, user_id, coupon_id, coupon_code, company_id",
      "('O1', 21, 5, 'CP1', 7)")
    insert("dim.dim_user", "env='cr'", "id, nick_name, mobile, company_id", "(21, 'ann', '139', 7)")
  }

  @Test def taskReportMainImportsTheTasksAndRecordsAndCountsTheAnalysisNodesOrders(): Unit = {
    input()
    CrmTaskReportMain.main(Array(s"""{"env":"cr","startDate":"2024-03-01","endDate":"2024-03-01","jdbcUrl":"$url",""" +
      s""""username":"root","password":"","mongoUrl":"$mongo","properties":{}}"""))
    assertEquals(Seq("1|spring|3|7|2024-03-01 00:00:00"),
      rows("select id, task_name, status, company_id, exec_start_time from ods.ods_ouser_mkt_task where env = 'cr'"))
    assertEquals(Seq("1|11|2|7"), rows("select task_id, node_id, coupon_count, company_id from ods.ods_ouser_mkt_task_statistics where env = 'cr'"))
    assertEquals(Seq("7|21|31", "7|21|32"), rows("select * from ods.ods_bi_user_add_cart_mp where env = 'cr'").map(_.stripSuffix("|cr")))
    assertEquals(Seq("1|11|coupon|21|CP1|1|2024-03-01 07:00:00|7", "1|12|analysis|21|null|1|2024-03-01 08:00:00|7", "1|12|analysis|22|null|1||7"),
      rows("select task_id, node_id, node_code, user_id, ref_value, status, send_time, company_id from ods.ods_mongo_mkt_node_user_record where env = 'cr'"))
    // the analysis node takes its coupon parent; the coupon's order O1 is the node's only order
    assertEquals(Seq("1|12|11|coupon|5.0|common"), rows("select task_id, node_id, analysis_node_id, analysis_node_code, " +
      "analysis_node_value, analysis_temp from dwd.dwd_user_crm_task_analysis_node where env = 'cr'"))
    assertEquals(Seq("12|21|O1|100.00|1|2|7"), rows("select node_id, user_id, order_code, order_amount, is_pay_order, " +
      "product_item_num, company_id from dwd.dwd_user_crm_task_analysis_user_order where env = 'cr' and dt = '2024-03-01'"))
    assertEquals(Seq("12|O1|7|2024-03-01"), rows("select node_id, order_code, company_id, data_dt from ads.ads_crm_analysis_node_order where env = 'cr'"))
    // user 21's order at the node: created (user type 0, the sale columns empty) and paid (2)
    assertEquals(Seq("12|21|ann|0|1|null|null|null", "12|21|ann|2|1|1|100.00|2"), rows("select node_id, user_id, nick_name, user_type, is_new_user, " +
      "sale_order_num, sale_amount, sale_mp_num from ads.ads_crm_node_user_analysis where env = 'cr' and dt = '2024-03-01'"))
  }

  @Test def areaReportCountsTheNodesCreatedOrders(): Unit = {
    insert("dwd.dwd_user_crm_task_analysis_user_order", "env='ca', dt='2024-03-01'", "node_id, user_id, order_code, " +
      "order_amount, is_pay_order, product_item_num, city_name, company_id", "(12, 21, 'O1', 100, 1, 2, 'hz', 7)")
    insert("dwd.dwd_trade_order_inc", "env='ca', dt='2024-03-01'", "order_code, is_create_order, company_id", "('O1', 1, 7)")
    val request = new DataSetRequest
    request.setEnv("ca")
    CrmTaskNodeUserReportCalc.calcAnalysisNodeUserArea(LocalSpark.spark, request, "2024-03-01")
    // the paid order's row and the created order's
    assertEquals(Seq("12|2|hz|1|null|null", "12|2|hz|null|1|100.00"), rows("select node_id, user_type, city_name, order_num, " +
      "create_order_num, create_order_amount from ads.ads_crm_node_user_area_analysis where env = 'ca' and dt = '2024-03-01'"))
  }

  @Test def nodeUserReportCopiesTheEnvsRecords(): Unit = {
    insert("ods.ods_mongo_mkt_node_user_record", "env='cn'", "task_id, node_id, node_code, user_id, ref_value, status, send_time, company_id",
      "(1, 11, 'coupon', 21, 'CP1', 1, '2024-03-01 07:00:00', 7)", "(1, 12, 'analysis', 22, null, 0, null, 7)")
    DwdCrmTaskNodeUserReport.main(Array("""{"env":"cn","properties":{}}"""))
    assertEquals(Seq("1|11|coupon|21|CP1|1|2024-03-01 07:00:00|7", "1|12|analysis|22|null|0|null|7"),
      rows("select task_id, node_id, node_code, user_id, ref_value, status, send_time, company_id from dwd.dwd_user_mkt_node_user_record where env = 'cn'"))
  }
}
