package com.calvatro.horse.spark.dr.callback

import com.calvatro.horse.spark.LocalHBase.{row, store}
import com.calvatro.horse.spark.LocalSpark.insert
import com.calvatro.horse.spark.model.UserCallBack
import com.calvatro.horse.spark.{LocalEs, LocalHBase, LocalSpark}
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.hbase.util.Bytes
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The dr.callback jobs through their mains: one member (42, third-party user T1 of channel 76) buying product 1001 at
 * store 5; HBase and Elasticsearch as the tests start them.
 */
class CallbackJobsTest {

  LocalHBase.quorum

  private def diseases(env: String): Unit = {
    insert("ods.ods_atlas", s"env='$env'", "id, range_name, directory_entity_model_id", "(1, 'diabetes', 70)", "(2, 'asthma', 70)")
    insert("ods.ods_atlas_attribute", s"env='$env'", "atlas_id, field_name, field_value, code_table_name, delete_status",
      "(1, 'FH_B09019', 'D1', 'D0316002', 0)", "(2, 'FH_B09019', 'D2', 'D0316002', 0)")
    insert("ods.ods_ddjk_d0316002", s"env='$env'", "code", "('D1')", "('D2')")
  }

  private def member(env: String): Unit = {
    insert("ods.ods_u_user_channel", s"env='$env'", "user_id, third_user_no, channel_id, name, is_deleted", "(42, 'T1', 76, 'ann', 0)")
    insert("dim.dim_user", s"env='$env'", "id, mobile", "(42, '138')")
    insert("ads.ads_temp_user_profile_export", s"env='$env'", "user_id, medical_desease", "(42, 'diabetes,hypertension')")
    insert("ods.ods_product_merchant_product", s"env='$env'", "data_type, code, spu_id, medical_name, medical_standard",
      "(1, '1001', 9, 'pill', '10mg')")
    insert("ods.ods_product_spu_specs", s"env='$env'",
      "id, specification, total_dose, small_dose, interval_time, day_frequency, consumption, small_dose_unit",
      "(9, '10mg', '60', '1', 1, '3', '2', 'tablet')")
  }

  private def order(env: String, dt: String, code: String, time: String, amount: String, itemAmount: String, num: Int): Unit = {
    insert("dwd.dwd_trade_order_inc", s"env='$env', dt='$dt'", "order_code, order_amount, create_time, payment_time, channel_code, third_user_id",
      s"('$code', $amount, '$time', '$time.0', '76', 'T1')")
    insert("dwd.dwd_trade_order_item_inc", s"env='$env', dt='$dt'",
      "order_code, sku_id, product_cname, product_item_num, product_item_amount, service_shop_id, unit, channel_code, third_user_id",
      s"('$code', '1001', 'pill', $num, $itemAmount, 5, 'box', '76', 'T1')")
  }

  @Test def callbackWritesTheCourseEndOfEachPurchase(): Unit = {
    diseases("cb")
    member("cb")
    order("cb", "2024-03-01", "O1", "2024-03-01 10:00:00", "20.00", "20.00", 2)
    BIUserCallback.main(Array("""{"env":"cb","companyId":76,"startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    // 60 doses / 2 a time / 3 times a day * every day * 2 boxes = 20 days
    val guide = new HBaseRecord("k", Map("f" -> row("user_callback_guides", "cb_76_5_2024-03-01_1001_42").asJava).asJava)
      .toJavaBean(classOf[UserCallBack])
    assertEquals(Seq[Any](42L, "diabetes,", "2024-03-01", "2024-03-21", 20L, 0L, "60", "box"), Seq[Any](guide.getMember_id, guide.getMember_label,
      guide.getPurchase_time, guide.getMedicine_end_time, guide.getDrugCycle, guide.getIs_cancel, guide.getTotal_dose_unit, guide.getUnit))
    assertEquals("2024-03-21", Bytes.toString(row("user_callback_remind", "cb_76_5_2024-03-21_1001_42")("medicine_end_time")))
  }

  @Test def consumeKeepsOneRowPerChannelStoreProductDayAndUser(): Unit = {
    insert("dwd.dwd_trade_order_item_inc", "env='uc', dt='2024-03-01'", "service_shop_id, sku_id, channel_code, third_user_id",
      "(5, 'P1', 'C1', 'T1')", "(5, 'P1', 'C1', 'T1')", "(6, 'P2', 'C1', 'T9')")
    insert("ods.ods_u_user_channel", "env='uc'", "user_id, third_user_no, is_deleted", "(42, 'T1', 0)", "(43, 'T1', 1)")
    BIUserConsume.main(Array("""{"env":"uc","startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    val scanner = store("user_consume").getHBaseScanner("uc_", "uc_~")
    val rows = try scanner.next(10).asScala finally scanner.close()
    assertEquals(Seq("uc_C1_5_P1_2024-03-01_42|42|5"), rows.map(r => r.getKey + "|" +
      Bytes.toLong(r.getQualifierDatas.get("f").get("UserId")) + "|" + Bytes.toLong(r.getQualifierDatas.get("f").get("StoreId"))))
  }

  @Test def orderCalcIndexesEachMembersOrdersUnderTheEnvsAlias(): Unit = {
    LocalEs.url
    diseases("oc")
    member("oc")
    order("oc", "2024-03-01", "O1", "2024-03-01 10:00:00", "100.00", "20.00", 2)
    order("oc", "2024-03-02", "O2", "2024-03-02 09:00:00", "50.50", "10.00", 1)
    val mapping = FileSystem.get(LocalSpark.spark.sparkContext.hadoopConfiguration).create(new Path("/user/mapred/esMapping/user_information.json"))
    try mapping.write("""{"properties": {"userId": {"type": "long"}, "mobile": {"type": "keyword"}}}""".getBytes("UTF-8")) finally mapping.close()
    BIUserOrderCalc.main(Array("""{"env":"oc","startDate":"2024-03-01","endDate":"2024-03-02","esNodes":"127.0.0.1","esPort":"9200","properties":{}}"""))
    val hits = LocalEs.get("/user_information_alias_oc/_search")
    for (field <- Seq("\"userId\":42", "\"storeId\":5", "\"orderTotalCount\":2", "\"orderTotalAmount\":\"150.50\"", "\"orderPct\":\"75.25\"",
      "\"pastYearOrderCount\":2", "\"userName\":\"ann\"", "\"diseaseLabel\":\"diabetes \"", "pill", "\"value\":1,"))
      assert(hits.contains(field), field + " not in " + hits)
  }
}
