package com.calvatro.horse.spark.dw.mp

import java.io.File

import com.calvatro.horse.spark.LocalSpark
import com.calvatro.horse.spark.LocalSpark.{insert, rows}
import com.calvatro.horse.spark.dw.merchant.BIMerchant
import com.calvatro.horse.spark.dw.opms.{BIPurchaseOrderInc, BIPurchaseOrderProductInc}
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dw.mp, dw.opms and dw.merchant jobs, each run through its main on the rows of dw/product.sql (env 'dw7'). */
class DwProductJobsTest {

  DwProductJobsTest.input

  private val job = """{"env":"dw7","startDate":"2024-03-01","endDate":"2024-03-01"}"""
  // the jobs that read settings need the properties the web launcher always sends
  private val withProperties = """{"env":"dw7","properties":{}}"""

  private def nulls(n: Int) = Seq.fill(n)("null").mkString("|")

  @Test def categoryLevelSplitsWideSpreadsInThirds(): Unit = {
    BICategoryLevel.main(Array(job))
    // drugs (10, 10, 10, 35, 100) spread wider than their mean: three bands of (100 - 10) / 3; food (50, 60) is one
    // band from 0, middle as it straddles the company's common price level 55
    assertEquals(Seq("3|0.00|40.00|low|7", "3|40.00|70.00|middle|7", "3|70.00|100.00|high|7", "4|0.00|60.00|middle|7"),
      rows("select category_id, min_price, max_price, level_flag, company_id from dwd.dwd_mp_category_level where env = 'dw7'"))
  }

  @Test def merchantProductTakesCategoryBrandAndPriceOfItsRef(): Unit = {
    insert("dwd.dwd_mp_category_level", "env='dw7'", "category_id, min_price, max_price, level_flag, company_id",
      "(3, 0, 40, 'low', 7)", "(3, 40, 70, 'middle', 7)")
    BIMerchantProduct.main(Array(withProperties))
    val shared = "感冒药|cold||cold|690100|M100"
    val category = "7|3|drugs|C3|1>3|all>drugs|3|drugs|8|B8|b8|BC8|1"
    assertEquals(Seq(
      s"100|10|O10|merchant10|500|$shared|2024-01-02|2024-01-01 00:00:00|$category|0|low|C1|5.00|4.50|10|8|30|1|10|红|XL|" +
        "store30|null|null|null|null|99|1|shop|35.00|31.00|http://img/100.jpg|dw7",
      s"101|10|O10|merchant10|500|$shared|null|2024-01-03 00:00:00|$category|100|low|C1|5.00|4.50|null|null|31|0|null|红|XL|" +
        "store31|null|null|null|null|98|null|shop|35.00|31.00|http://img/100.jpg|dw7"),
      rows("select * from dim.dim_mp where env = 'dw7' and id in (100, 101)"))
    // 102 refers to no merchant product
    assertEquals(Seq("8"), rows("select count(*) from dim.dim_mp where env = 'dw7'"))
  }

  @Test def merchantProductBakWalksTheCategoryTree(): Unit = {
    // the configured bands (backslashes stand for double quotes) win over adw.bi_category_level's
    BIMerchantProductBak.main(Array("""{"env":"dw7","properties":{"-1_-1_-1_category_level":""" +
      """"[{\\category_name\\:\\drugs\\,\\category_price\\:\\0,50\\,\\category_level\\:\\low\\}]"}}"""))
    assertEquals(Seq("200|10|O10|merchant10|600|药|med||med-en|null|P600|2024-01-01|2024-01-01 00:00:00|7|M200|5|cold|C5|" +
      "3-5-|drugs-cold-|3|drugs|8|B8|b8|BC8|1|0|1|low|C1|5.00|4.50|4|3|30|1|30.00|4|白|M|store30|dw7"),
      rows("select * from adw.bi_merchant_product where env = 'dw7'"))
  }

  @Test def merchantProductBakUsesTheBuiltInBandsWithoutSettings(): Unit = {
    BIMerchantProductBak.main(Array(withProperties))
    // no built-in band is for drugs, so the level comes from adw.bi_category_level
    assertEquals(Seq("200|3|drugs|middle|白|M"), rows("select id, first_category_id, first_category_name, level_flag, color, size " +
      "from adw.bi_merchant_product where env = 'dw7'"))
  }

  @Test def merchantProductIncKeepsProductsWithoutJoins(): Unit = {
    BIMerchantProductInc.main(Array(job))
    assertEquals(Seq(
      "300|10|MC10|merchant10|700|片|tab|片剂|tablet|EAN700|P700|2024-03-01|2024-03-01 08:00:00|7|M300|1|690300|5|cold|C5|" +
        "0-3-5|all-drugs-cold|3|drugs|8|B8|b8|BC8|1||dw7|2024-03-01",
      s"301|11|null|null|999|y|y|${nulls(5)}|2024-03-01 09:00:00|7|M301|0|${nulls(12)}|1||dw7|2024-03-01"),
      rows("select * from dw.bi_merchant_product_inc where env = 'dw7'"))
  }

  @Test def userProductAttributeKeepsTheFirstPurchaseOfNewProducts(): Unit = {
    BIUserProductAttributeInc.main(Array(job))
    // 700 bought twice on the day (the cash-on-delivery order first), 701 already bought the day before
    assertEquals(Seq("1|700|2024-03-01 08:00:00|7|SO8|C1|dw7|2024-03-01"),
      rows("select * from dwd.dwd_user_first_pay_mp_inc where env = 'dw7' and dt = '2024-03-01'"))
  }

  @Test def purchaseOrderFlagsAuditedAndCompleted(): Unit = {
    BIPurchaseOrderInc.main(Array(job))
    assertEquals(Seq("PO1|O10|3|1|0|1|7|100.00|2024-03-01", "PO2|O10|5|0|1|2|7|50.00|2024-03-01"),
      rows("select purchase_code, purchase_merchant_code, order_status, is_audited, is_completed, purchase_status, company_id, " +
        "cost_with_tax_amt, dt from dwd.dwd_trade_purchase_order_inc where env = 'dw7'"))
  }

  @Test def purchaseOrderProductSplitsTheCategoryPath(): Unit = {
    BIPurchaseOrderProductInc.main(Array(job))
    // lines without a category or in a deleted one keep empty category levels
    assertEquals(Seq("PO1|100|M100|感冒药|1|all|3|drugs|null|3|10.0000|7|2024-03-01",
      "PO1|102|M102|x|null|null|null|null|null|9|1.0000|7|2024-03-01", "PO2|114|M114|e|null|null|null|null|null|6|2.0000|7|2024-03-01"),
      rows("select purchase_code, mp_id, code, mp_name, first_category_id, first_category_name, second_category_id, " +
        "second_category_name, third_category_id, category_id, purchase_count, company_id, dt " +
        "from dwd.dwd_trade_purchase_order_mp_inc where env = 'dw7'"))
  }

  @Test def merchantJoinsMerchantAndStoreInfoToEachOrg(): Unit = {
    BIMerchant.main(Array(job))
    val storeInfo = "2|1|6|1|logo|5|CN|China|11|Beijing|1101|Beijing|110101|Dongcheng|street 1|open late|1|lic|sign|116.4|39.9|1|" +
      "2024-01-02 00:00:00|10"
    assertEquals(Seq(
      s"10|P0|O10|1|0|merchant10|T10|1|2024-01-01 00:00:00|1|1|1|2024-01-01|2030-01-01|1000.00|5|2024-01-01 00:00:00|7|${nulls(25)}|dw7",
      s"30|O10|S30|2|0|store30|null|1|2024-01-02 00:00:00|${nulls(8)}|7|$storeInfo|null|dw7",
      s"31|O10|S31|2|0|store31|null|1|2024-01-03 00:00:00|${nulls(9)}|${nulls(25)}|dw7"),
      rows("select * from dim.dim_merchant where env = 'dw7'"))
  }
}

object DwProductJobsTest {
  lazy val input: Unit = LocalSpark.statements(new File(getClass.getResource("/dw/product.sql").toURI)).foreach(LocalSpark.sql)
}
