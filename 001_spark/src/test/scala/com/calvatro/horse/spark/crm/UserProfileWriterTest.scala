package com.calvatro.horse.spark.crm

import com.calvatro.horse.spark.LocalHBase
import com.calvatro.horse.spark.LocalSpark.rows
import com.calvatro.horse.spark.hbase.HBaseStoresTest.record
import org.apache.hadoop.hbase.util.Bytes
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * UserProfileWriter through its main on HBase profile rows as dr.user's jobs write them: purchase_level a 4-byte int
 * (UserBehaviorCount) or '' (BIUserProfileResultMerge).
 */
class UserProfileWriterTest {

  @Test def writerFlattensTheEnvsProfilesIntoTheExportTable(): Unit = {
    LocalHBase.store("user_profile").put(java.util.Arrays.asList(record("uw_7_139", "user_id" -> Bytes.toBytes(21L), "company_id" -> Bytes.toBytes(7L),
      "gender" -> Bytes.toBytes(1), "purchase_level" -> Bytes.toBytes(2), "recent_trade_time" -> Bytes.toBytes("2024-3-1 7:00:00"),
      "recent_trade_store_id" -> Bytes.toBytes(5L), "total_unit_price" -> Bytes.toBytes(9.5), "category_label" -> Bytes.toBytes("""{"c1":0.5}"""),
      "user_topic3" -> Bytes.toBytes("t3"), "medical_desease" -> Bytes.toBytes("d1")),
      record("uw_7_140", "user_id" -> Bytes.toBytes(22L), "company_id" -> Bytes.toBytes(7L), "purchase_level" -> Bytes.toBytes(""))))
    UserProfileWriter.main(Array("""{"env":"uw","properties":{}}"""))
    // id from user and company, gender as a double, the trade time padded, the label's weights as JSON
    assertEquals(Seq("21_7|21|7|1.0|2|2024-03-01 07:00:00|5|9.5|c1 |[{\"label\":\"c1\",\"weight\":0.5}]|t3|d1|null",
      "22_7|22|7|null|null||null|null|null|null|null|null|null"),
      rows("select user_profile_id, user_id, company_id, gender, purchase_level, recent_trade_time, recent_trade_store_id, " +
        "total_unit_price, category_label, category_label_weight, user_topic3, medical_desease, user_topic1 " +
        "from ads.ads_temp_user_profile_export where env = 'uw'"))
  }
}
