package com.calvatro.horse.spark.dr.promotion

import java.math.BigDecimal

import com.calvatro.horse.spark.dr.model.OrgPromotion
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.types._
import org.junit.Assert.{assertEquals, assertNull}
import org.junit.Test

/** The rules the promotion affect jobs key, convert and sum their rows with. */
class PromotionRulesTest {

  /** A row of the given columns, each named and typed by its value (Int, Long, String or BigDecimal, null as string). */
  private def row(columns: (String, Any)*): Row = {
    def kind(v: Any): DataType = v match {
      case _: Int => IntegerType
      case _: Long => LongType
      case _: BigDecimal => DecimalType(18, 2)
      case _ => StringType
    }
    new GenericRowWithSchema(columns.map(_._2).toArray, StructType(columns.map(c => StructField(c._1, kind(c._2)))))
  }

  private val sales = Seq("pv" -> 6L, "uv" -> 5L, "sales_order_num" -> 1L, "sales_amount" -> new BigDecimal("9.00"),
    "other_sales_amount" -> null, "purchase_total_amount" -> new BigDecimal("4.00"), "order_user_num" -> 1L,
    "sales_num" -> 2L, "create_order_user_num" -> 1L, "discount_amount" -> new BigDecimal("1.00"))

  private def windowRow(calcDateType: String): Row = row(Seq("company_id" -> 1L, "promotion_id" -> 50L,
    "merchant_id" -> 5L, "store_id" -> 7L, "channel_code" -> "C1", "org_flag" -> "3", "data_type" -> "1",
    "calc_dt" -> "2024-03-01", "calc_date_type" -> calcDateType) ++ sales: _*)

  @Test def keysListTheNineIdentityFieldsWithNullsAsText(): Unit = {
    assertEquals("1_50_5_7_C1_3_1_2024-03-01_1",
      new OrgPromotion(1L, 50L, 5L, 7L, "C1", "3", "1", "2024-03-01", "1").generateKey())
    assertEquals("1_null_5_7_C1_null_null_null_null", new OrgPromotion(1L, 5L, 7L, "C1").generateKey())
  }

  @Test def productSalesOfThePromotionDaysAreLeftToThePromotionsOwnSales(): Unit = {
    val (key, during) = BIPromotionMpAffectCalcDaily.convertOrgPromotionSale(windowRow("1"))
    assertEquals("1_50_5_7_C1_3_1_2024-03-01_1", key)
    assertEquals((6L, 5L), (during.getPv.longValue, during.getUv.longValue))
    assertNull(during.getSalesAmount)
    assertNull(during.getSalesOrderNum)
    val (_, before) = BIPromotionMpAffectCalcDaily.convertOrgPromotionSale(windowRow("0"))
    assertEquals(new BigDecimal("9.00"), before.getSalesAmount)
    assertEquals(2L, before.getSalesNum.longValue)
  }

  @Test def groupsSumTheirMeasuresSkippingNulls(): Unit = {
    val (_, before) = BIPromotionMpAffectCalcDaily.convertOrgPromotionSale(windowRow("0"))
    val (_, during) = BIPromotionMpAffectCalcDaily.convertOrgPromotionSale(windowRow("1"))
    val sum = BIPromotionMpAffectCalcDaily.convertOrgPromotionSaleGroupByKey(("k", Iterable(before, during)))
    assertEquals(Seq(12L, 10L, 1L, 2L), Seq(sum.getPv, sum.getUv, sum.getSalesOrderNum, sum.getSalesNum).map(_.longValue))
    assertEquals(Seq("9.00", "0", "0"), Seq(sum.getSalesAmount, sum.getOtherSalesAmount, sum.getPromotionPayOrderAmount)
      .map(_.toString))
  }

  @Test def theOlderAffectJobsPassTheirNumericFlagsAsText(): Unit = {
    val (key, store) = BIPromotionMpAffectPartCalc.convertOrgPromotionSale(row("company_id" -> 1L, "promotion_id" -> "50",
      "merchant_id" -> 5L, "store_id" -> 7L, "channel_code" -> "C1", "org_flag" -> 3, "data_type" -> 1,
      "calc_dt" -> "2024-02-29", "calc_date_type" -> 0, "pv" -> 4L, "uv" -> 3L, "sales_order_num" -> 2L,
      "sales_amount" -> new BigDecimal("8.00"), "purchase_total_amount" -> new BigDecimal("5.00"), "order_user_num" -> 2L))
    assertEquals("1_50_5_7_C1_3_1_2024-02-29_0", key)
    assertEquals(("3", "1", "0"), (store.getOrgFlag, store.getDataType, store.getCalcDateType))
    assertEquals(new BigDecimal("8.00"), store.getSalesAmount)
  }
}
