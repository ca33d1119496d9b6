package com.calvatro.horse.spark.dr.mp

import java.io.File

import com.calvatro.horse.spark.LocalSpark.{rows, sql, statements}
import com.calvatro.horse.spark.dr.DrJobs.{job, written}
import com.calvatro.horse.spark.dr.merchant.{BIMerchantCriteriaDaily, BIMerchantDaily}
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rows of dr/merchant.sql (envs 'mc', 'pd' and 'prod_branch'), loaded once. */
object MerchantRows {
  lazy val loaded: Unit = statements(new File(getClass.getResource("/dr/merchant.sql").toURI)).foreach(sql)
}

/** The merchant/category jobs of dr.mp and dr.merchant through their main on the rows of dr/merchant.sql. */
class MerchantJobsTest {

  private val day = job("mc", "2024-03-01", "2024-03-01")

  @Test def criteriaDailyCountsOrdersAndTrafficOfThePlatformTheShopAndTheMerchantWithItsShop(): Unit = {
    MerchantRows.loaded
    BIMerchantCriteriaDaily.main(day)
    val criteria = written("dr.bi_merchant_criteria_daily", "mc", "2024-03-01")
    // in total (terminal 0, member type 0): merchant 10 has its shop's order O1 and visitor too; members of no type
    // are -1, and each level is cut per terminal and member type as well
    assertEquals(Seq("1|-1|null|2|-1|0|0|0|1|2|35.00|1|30.00|0|0.00|1|1|3|5.00|3|2|2024-03-01",
      "1|10|m10|0|-1|0|0|0|1|2|35.00|1|30.00|0|0.00|1|1|3|5.00|3|2|2024-03-01",
      "1|11|s11|1|10|0|0|0|1|1|30.00|1|30.00|0|0.00|0|1|3|0.00|2|1|2024-03-01"),
      criteria.filter(_.split('|').slice(5, 7).sameElements(Seq("0", "0"))))
    assertEquals(18, criteria.size)
  }

  @Test def merchantDailyRollsTheShopIntoItsMerchantAndCountsSilentAndRousedUsers(): Unit = {
    MerchantRows.loaded
    BIMerchantDaily.main(day)
    // user 300 never paid: silent at merchant 10 and on the platform; user 100 paid O1 at shop 11 after no payment in
    // the window: roused on the platform, at merchant 10 and at shop 11, not silent at shop 11
    assertEquals(Seq("1|-1|2|2|30.00|2|2|8.00|1|1|3|1|1|1|20.00|3", "1|10|0|2|30.00|2|2|8.00|1|1|3|1|1|1|20.00|3",
      "1|11|1|1|30.00|1|1|8.00|0|null|1|null|1|0|20.00|2"),
      rows("""select company_id, merchant_id, merchant_flag, create_order_num, pay_order_amount, uv, pv,
        refund_order_amount, cancel_order_num, new_register_num, total_register_num, silence_user_num, rouse_user_num,
        potential_user_num, user_repeat_purchase_amount, order_item_num from dr.bi_merchant_daily
        where env = 'mc' and dt = '2024-03-01' and terminal_source = 0"""))
  }

  @Test def merchantCategoryDailySumsTheShopsProductsIntoTheMerchantPerFirstCategory(): Unit = {
    MerchantRows.loaded
    BIMerchantCategoryDaily.main(day)
    // merchant 10 (flag 0) has its own product 502, on sale and never sold, and shop 11's 500 (shelved that day, sold);
    // the platform (flag 2) has them, but not the product of test merchant 12
    assertEquals(Seq("-1|||-1|||7|food|20.00|22.00|2|1|2024-03-01|1|1|1|2|1|1|0|1|1|1|0|0|0|1|2|0",
      "10|M10|m10|-1|||7|food|20.00|22.00|2|1|2024-03-01|1|1|1|2|1|1|0|1|1|1|0|0|0|1|0|0",
      "11|S11|s11|10|M10|m10|7|food|20.00|22.00|2|1|2024-03-01|1|1|1|1|1|1|0|1|1|1|0|0|0|0|1|0",
      "12|M12|m12|-1|||7|food|null|null|null|1|2024-03-01|null|null|null|1|0|null|null|null|0|1|null|null|null|1|0|0"),
      written("dr.bi_merchant_category_daily", "mc", "2024-03-01").filter(_.contains("|7|food|")))
  }

  @Test def merchantCategoryDailyOldWritesTheFixedDayInTheTablesColumns(): Unit = {
    MerchantRows.loaded
    BIMerchantCategoryDailyOld.main(day)
    // product 500 viewed twice counts its day once, at shop 11 (flag 1) and at merchant 10 (flag 0)
    assertEquals(Seq("10|M10|m10|-1|||0|food|30.00|32.00|3|1|2018-01-09|1|1|1|2|1|1|1|1|0|2|0|0|0|1|0|0",
      "10|M10|m10|-1|||7|food|20.00|22.00|2|1|2018-01-09|1|1|1|2|1|1|0|1|0|1|0|0|0|1|0|0",
      "10|M10|m10|-1|||8|toys|10.00|10.00|1|1|2018-01-09|1|0|0|0|0|0|1|1|0|1|0|0|0|0|0|0",
      "11|S11|s11|10|M10|m10|0|food|30.00|32.00|3|1|2018-01-09|1|1|1|1|1|1|1|1|0|2|0|0|0|0|1|0",
      "11|S11|s11|10|M10|m10|7|food|20.00|22.00|2|1|2018-01-09|1|1|1|1|1|1|0|1|0|1|0|0|0|0|1|0",
      "11|S11|s11|10|M10|m10|8|toys|10.00|10.00|1|1|2018-01-09|1|0|0|0|0|0|1|1|0|1|0|0|0|0|1|0"),
      written("dr.bi_merchant_category_daily", "prod_branch", "2018-01-09").filter(r => r.startsWith("10|") || r.startsWith("11|")))
  }

  @Test def proMerchantProductDailyMergesTheMerchantsOwnProductsWithItsShops(): Unit = {
    MerchantRows.loaded
    BIProMerchantProductDaily.main(job("prod_branch", "2017-12-26", "2017-12-27"))
    // merchant 10 (flag 0): its own 502 and shop 11's 500 (viewed twice) on sale as skus, 501 a spu; 501 and 502 flagged
    // unsalable; the company (flag 2) counts the test merchant's 503 too
    assertEquals(Seq("0|0.00|0|0|0|1|0|0|0|0|0|0|0|0|0|0|12|m12|-1||1|0|0|0|2017-12-26",
      "0|0.00|0|0|0|1|0|0|0|0|0|0|0|0|0|0|12|m12|-1||1|0|7|0|2017-12-26",
      "1|10.00|1|0|0|0|0|0|1|1|0|1|0|0|0|1|-1||-1||1|2|8|0|2017-12-26",
      "1|10.00|1|0|0|0|0|0|1|1|0|1|0|0|0|1|10|m10|-1||1|0|8|0|2017-12-26",
      "1|10.00|1|0|0|0|0|0|1|1|0|1|0|0|0|1|11|s11|10|m10|1|1|8|0|2017-12-26",
      "2|20.00|1|1|1|1|1|1|0|1|0|0|0|0|0|0|11|s11|10|m10|1|1|7|0|2017-12-26",
      "2|20.00|1|1|1|2|1|1|0|1|0|0|0|0|0|1|10|m10|-1||1|0|7|0|2017-12-26",
      "2|20.00|1|1|1|3|1|1|0|1|0|0|0|0|0|1|-1||-1||1|2|7|0|2017-12-26",
      "3|30.00|1|1|1|1|1|1|1|2|0|1|0|0|0|1|11|s11|-1||1|1|0|0|2017-12-26",
      "3|30.00|1|1|1|2|1|1|1|2|0|1|0|0|0|2|10|m10|-1||1|0|0|0|2017-12-26",
      "3|30.00|1|1|1|3|1|1|1|2|0|1|0|0|0|2|-1||-1||1|2|0|0|2017-12-26"),
      written("dr.bi_pro_merchant_product_daily", "prod_branch", "2017-12-26"))
    assertEquals(11, written("dr.bi_pro_merchant_product_daily", "prod_branch", "2017-12-27").size)
  }

  @Test def merchantProductDailyJoinsTheProductsOrdersReturnsTrafficCommentsAndPromotions(): Unit = {
    MerchantRows.loaded
    BIMerchantProductDaily.main(job("pd", "2024-03-01", "2024-03-01"))
    // conversion: 1 paid order / 2 visitors; the follow-up comment is left out; O2 counts as created only; O3 of guide
    // source 1 has its own row
    assertEquals(Seq("500|50|cup|null|null|null|0|20|cups|null|null|null|1|food|7|b7|null|null|10|M10|m10|1|0|1|0|0|" +
      "3|2|20.00|20.00|2|1|0.5|2024-03-01|1|1|1|0|0|0|1|C1|shop|5|s5|12.00|2|1|null|null|null|null|500|3|2|2|11.00|1|" +
      "1|20.00|2|2.00|10.00|1|2|0|49|null", "500|50|cup|null|null|null|0|20|cups|null|null|null|1|food|7|b7|null|null|10|" +
      "M10|m10|1|0|1|0|1|0|0|10.00|10.00|1|1|1.0|2024-03-01|1|1|null|null|null|null|1|C1|shop|5|s5|6.00|2|1|null|null|" +
      "null|null|500|1|1|0|11.00|null|null|0.00|1|null|null|1|2|0|49|null"),
      written("ads.ads_merchant_product_daily", "pd", "2024-03-01"))
  }
}
