package com.calvatro.horse.spark.dr.price

import java.io.File

import com.calvatro.horse.spark.LocalSpark.{rows, sql, statements}
import org.junit.Assert.assertEquals
import org.junit.Test

/** BIPriceAnalysis through its main for March 2024 on the rows of dr/price.sql (env 'pr'). */
class PriceJobsTest {

  private val company = "merchant_id = -1 and store_id = -1 and channel_code = '-1'"

  @Test def priceAnalysisWritesDistributionsAndTheMonthsSalesAndElasticity(): Unit = {
    statements(new File(getClass.getResource("/dr/price.sql").toURI)).foreach(sql)
    BIPriceAnalysis.main(Array("""{"env":"pr","startDate":"2024-03-05","endDate":"2024-03-05"}"""))

    assertEquals(Seq("1|-1|null|-1|null|-1|null|-1|null|1|food|20|drink|30|cat|12.00|1|pr",
      "1|-1|null|-1|null|-1|null|-1|null|1|food|20|drink|30|cat|9.90|2|pr"),
      rows(s"select * from dws.dws_price_distribution_detail where env = 'pr' and $company and category_id = -1"))
    assertEquals(Seq("1|-1|null|-1|null|-1|null|-1|null|1|food|20|drink|30|cat|2.10|2|3|pr"),
      rows(s"select * from dws.dws_price_distribution_total where env = 'pr' and $company and category_id = -1"))
    // the average of the day's sold pieces per original price
    assertEquals(Seq("1|-1|null|-1|null|-1|null|cup|K1|B1|10.00|4|2024-03|pr|2024-03",
      "1|-1|null|-1|null|-1|null|cup|K1|B1|12.00|3|2024-03|pr|2024-03"),
      rows(s"select * from dws.dws_price_sale_num_detail where env = 'pr' and $company"))
    // |((3 - 4) / 4) / ((12 - 10) / 10)| = 1.25 against the day before, 0 for the first day: mean 0.625
    assertEquals(Seq("1|-1|null|-1|null|-1|null|cup|K1|B1|0.625|2024-03|pr|2024-03"),
      rows(s"select * from dws.dws_price_elasticity_total where env = 'pr' and $company"))
  }
}
