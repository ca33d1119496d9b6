package com.calvatro.horse.spark.dr.promotion

import java.io.File

import com.calvatro.horse.spark.LocalSpark.{rows, sql, statements}
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rows of dr/promotion.sql (env 'pm', 2024-03-01; env 'pd' for the gathering jobs), loaded once. */
object PromotionRows {

  val day = Array("""{"env":"pm","startDate":"2024-03-01","endDate":"2024-03-01"}""")

  lazy val loaded: Unit = statements(new File(getClass.getResource("/dr/promotion.sql").toURI)).foreach(sql)

  /** The env 'pm' rows of dr/promotion.sql put under another env, for a case that adds rows to them. */
  def loadedAs(env: String): Unit = statements(new File(getClass.getResource("/dr/promotion.sql").toURI))
    .filter(_.contains("env='pm'")).map(_.replace("env='pm'", s"env='$env'")).foreach(sql)

  /** The rows a job wrote for 03-01, restricted by a condition. */
  def written(table: String, where: String): Seq[String] =
    rows(s"select * from $table where env = 'pm' and dt = '2024-03-01' and $where").map(_.stripSuffix("|pm|2024-03-01"))

  // the store's rows of the user affect jobs (calc_date_type 0 before, 1 during, 2 after the promotion)
  def userStoreRows(dataType: String): Seq[String] = Seq(
    s"50|5|7|C1|1|1|1|1|5.00|3.00|5.00|0|1|3|$dataType|2024-02-29|0",
    s"50|5|7|C1|1|1|1|0|0.00|0.00|0.00|0|0|3|$dataType|2024-03-02|2")
}

class PromotionJobsTest {

  import PromotionRows.{day, userStoreRows, written}

  private val mpStoreRows = Seq(
    "50|5|7|C1|1|0|0|1|10.00|6.00|0.00|1|1|3|1|2024-03-01|1|2|1|2.00|10.00",
    "50|5|7|C1|1|2|2|1|3.00|2.00|0.00|0|1|3|1|2024-03-02|2|1|1|0.50|0.00",
    "50|5|7|C1|1|4|3|2|8.00|5.00|0.00|0|2|3|1|2024-02-29|0|3|2|1.00|0.00",
    "50|5|7|C1|1|6|5|0|0.00|0.00|0.00|0|0|3|1|2024-03-01|1|0|0|0.00|0.00")

  @Test def mpAffectCalcComparesTheProductBeforeDuringAndAfter(): Unit = {
    PromotionRows.loaded
    BIPromotionMpAffectCalcDaily.main(day)
    // during the promotion the product's own sales and new users come from the promotion's sales only
    assertEquals(mpStoreRows, written("ads.ads_promotion_mp_affect_calc_daily", "org_flag = '3'"))
    assertEquals(Seq("50|-1|-1|C1|1|4|3|2|8.00|5.00|0.00|0|2|1|1|2024-02-29|0|3|2|1.00|0.00"),
      written("ads.ads_promotion_mp_affect_calc_daily", "org_flag = '1' and calc_dt = '2024-02-29'"))
  }

  @Test def mpAffectDailyRunsTheCalcJob(): Unit = {
    PromotionRows.loaded
    BIPromotionMpAffectDaily.main(day)
    assertEquals(mpStoreRows, written("ads.ads_promotion_mp_affect_calc_daily", "org_flag = '3'"))
  }

  @Test def userAffectCalcComparesThePromotionsUsersBeforeDuringAndAfter(): Unit = {
    PromotionRows.loaded
    BIPromotionUserAffectCalcDaily.main(day)
    // other_sales_amount: 12.00 of the day less 10.00 bought in the promotion
    assertEquals((userStoreRows("3") :+ "50|5|7|C1|1|2|1|1|12.00|7.00|2.00|1|1|3|3|2024-03-01|1").sorted,
      written("ads.ads_promotion_user_affect_calc_daily", "org_flag = '3'"))
  }

  @Test def userAffectDailyRunsTheCalcJob(): Unit = {
    PromotionRows.loaded
    BIPromotionUserAffectDaily.main(day)
    assertEquals(Seq("50|-1|-1|C1|1|2|1|1|12.00|7.00|2.00|1|1|1|3|2024-03-01|1"),
      written("ads.ads_promotion_user_affect_calc_daily", "org_flag = '1' and calc_dt = '2024-03-01'"))
  }

  @Test def userMerchantAffectCalcKeepsNewUsersOfThePromotionsStoresApart(): Unit = {
    PromotionRows.loaded
    BIPromotionUserMerchantAffectCalcDaily.main(day)
    assertEquals((userStoreRows("2") ++ Seq("50|5|7|C1|1|2|1|1|12.00|7.00|2.00|0|1|3|2|2024-03-01|1",
      "50|5|7|C1|1|0|0|0|0.00|0.00|0.00|1|0|3|2|2024-03-01|1")).sorted,
      written("ads.ads_promotion_user_merchant_affect_calc_daily", "org_flag = '3'"))
  }

  @Test def userMerchantAffectDailyRunsTheCalcJob(): Unit = {
    PromotionRows.loaded
    BIPromotionUserMerchantAffectDaily.main(day)
    assertEquals(Seq("50|5|-1|C1|1|0|0|0|0.00|0.00|0.00|1|0|2|2|2024-03-01|1"),
      written("ads.ads_promotion_user_merchant_affect_calc_daily", "org_flag = '2' and new_user_num = 1"))
  }

  @Test def totalDailySumsPromotionOrdersItemsAndViewsPerLevelAndType(): Unit = {
    PromotionRows.loaded
    BIPromotionTotalDaily.main(day)
    val company = "channel_code = '-1' and merchant_id = -1 and store_id = -1"
    assertEquals(Seq("1|1|10.00|1|1|10.00|0|0|0.00|1|2|10.00|2|10.00|2.00|2|2|-1|-1|-1|1|2024-03-01"),
      rows(s"select * from ads.ads_promotion_total_daily where env = 'pm' and dt = '2024-03-01' and $company and " +
        "prom_type is null").map(_.split('|').take(22).mkString("|")))
    assertEquals(Seq("1|1|0.00|1|1|10.00|0|0|0.00|0|0|0.00|2|10.00|2.00|2|2|-1|-1|-1|1|2024-03-01|3|1|0.00|1|1"),
      written("ads.ads_promotion_total_daily", s"$company and prom_type = 3"))
  }

  @Test def orgPromotionProductDailyAddsTheProductsSalesWithoutPromotion(): Unit = {
    PromotionRows.loaded
    BIOrgPromotionProductDaily.main(day)
    assertEquals(Seq(
      "-1|900|10.00|null|null|null|null|null|null|null|null|null|null|null|null|C1|5|7|1|2024-03-01|null",
      "50|900|10.00|2|1|2.00|6|5|1|1|1|1|0|0|2|C1|5|7|1|2024-03-01|1"),
      written("ads.ads_org_promotion_product_daily", "true"))
  }

  @Test def orgPromotionProductDailyCountsAnItemOfTwoPromotionTypesOnceWithoutPromotion(): Unit = {
    PromotionRows.loadedAs("pm2")
    sql("insert into table dwd.dwd_promotion_item_inc partition (env='pm2', dt='2024-03-01') (promotion_id, order_code, " +
      "store_mp_id, user_id, company_id, so_item_id, type) values (60, 'A', 900, 100, 1, 11, '2')")
    BIOrgPromotionProductDaily.main(Array("""{"env":"pm2","startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    // item 11 also took part in promotion 60 of type 2; its 10.00 counts once without promotion
    assertEquals(Seq("-1|900|10.00|C1|5|7|1"), rows("select promotion_id, store_mp_id, sale_amount, channel_code, merchant_id, " +
      "store_id, company_id from ads.ads_org_promotion_product_daily where env = 'pm2' and dt = '2024-03-01' and promotion_id = -1"))
  }

  @Test def totalDailyCountsEachViewAndItemOnceForAProductInTwoStoresAndTwoPromotions(): Unit = {
    PromotionRows.loadedAs("pm3")
    sql("insert into table dws.dws_promotion_mp_sale partition (env='pm3', dt='2024-03-01') (promotion_id, mp_id, " +
      "channel_code, merchant_id, store_id, company_id) values (50, '900', 'C1', 5, 8, 1)")
    sql("insert into table dwd.dwd_promotion_item_inc partition (env='pm3', dt='2024-03-01') (promotion_id, order_code, " +
      "store_mp_id, user_id, company_id, so_item_id, type) values (60, 'A', 900, 100, 1, 11, '2')")
    BIPromotionTotalDaily.main(Array("""{"env":"pm3","startDate":"2024-03-01","endDate":"2024-03-01"}"""))
    val company = "env = 'pm3' and dt = '2024-03-01' and channel_code = '-1' and merchant_id = -1 and store_id = -1"
    // promotion 50 sells product 900 in stores 7 and 8; its two views count once each
    assertEquals(Seq("2|2"), rows(s"select prom_mp_pv, uv from ads.ads_promotion_total_daily where $company and prom_type = 3"))
    // item 11 also took part in promotion 60; its 2 pieces, 10.00 and 2.00 discount count once
    assertEquals(Seq("2|10.00|2|10.00|2.00"), rows("select promotion_create_mp_num, promotion_create_mp_amount, prom_mp_sale_num, " +
      s"prom_mp_sale_amount, discount_amount from ads.ads_promotion_total_daily where $company and prom_type is null"))
  }
}

/** The jobs that gather the affect and total tables, on rows of dr/promotion.sql put into those tables (env 'pd'). */
class PromotionGatherJobsTest {

  private val day = Array("""{"env":"pd","startDate":"2024-03-01","endDate":"2024-03-01"}""")

  @Test def promotionDailyGathersAffectAndTotalRows(): Unit = {
    PromotionRows.loaded
    BIPromotionDaily.main(day)
    assertEquals(Seq("-1|null|null|null|2|1|2|3|2", "-1|null|null|null|2|1|2|null|1", "50|1|4|8.00|3|null|null|null|1",
      "50|2|1|6.00|null|null|null|null|1", "50|3|1|5.00|null|null|null|null|1"),
      rows("select promotion_id, data_type, prom_store_pv, prom_store_sale_amount, prom_mp_sale_num, prom_order_num, " +
        "prom_mp_pv, prom_type, statistic_type from ads.ads_promotion_daily where env = 'pd' and dt = '2024-03-01'"))
  }

  @Test def orgPromotionDailyGathersTheAffectRows(): Unit = {
    PromotionRows.loaded
    BIOrgPromotionDaily.main(day)
    assertEquals(Seq("50|1|4|8.00|3|2|2024-03-01", "50|2|1|6.00|null|null|2024-03-01", "50|3|1|5.00|null|null|2024-03-01"),
      rows("select promotion_id, data_type, pv, sales_amount, sales_num, create_order_user_num, data_dt " +
        "from ads.ads_org_promotion_daily where env = 'pd' and dt = '2024-03-01'"))
  }
}
