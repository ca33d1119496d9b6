package com.calvatro.horse.spark.dr.flowanalysis

import com.calvatro.horse.spark.LocalSpark.insert
import com.calvatro.horse.spark.dr.DrJobs.{job, written}
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dr.flowanalysis jobs run through their mains on a few behaviour rows of 2024-03-01. */
class FlowAnalysisJobsTest {

  @Test def flowAnalysisCountsVisitsPerProvinceAndRowsPerBrowser(): Unit = {
    insert("dwd.dwd_user_behavior_inc", "env='fl', dt='2024-03-01'",
      "company_id, channel_code, channel_name, terminal_source, province_code, province_name, event_name, browser",
      "(1, 'C1', 'shop', 1, 'P1', 'north', 13, 'chrome')", "(1, 'C1', 'shop', 1, 'P1', 'north', 2, 'chrome')",
      "(1, 'C1', 'shop', 1, 'P2', 'south', 2, null)")
    BIFlowAnalysisDaily.main(job("fl", "2024-03-01", "2024-03-01"))
    // dim_type 1: visits (event 13) per province, 0 where none; 4: rows per browser, a missing one as -99 其他
    assertEquals(Seq("1|P1|north|1", "1|P2|south|0", "4|-99|其他|1", "4|chrome|chrome|2")
      .map(dim => "C1|shop|1||2024-03-01|" + dim + "|1").sorted, written("dws.dws_flow_dim_num_daily", "fl", "2024-03-01"))
  }

  @Test def searchKeyWordsFollowsSearchesToDetailAndCartPerTerminalAndChannel(): Unit = {
    insert("dwd.dwd_user_behavior_inc", "env='kw', dt='2024-03-01'",
      "company_id, terminal_source, channel_code, channel_name, uid, event_name, guide_from_keyword, guide_source",
      "(1, 1, 'C1', 'shop', 'u1', 1, 'milk', 0)", "(1, 1, 'C1', 'shop', 'u1', 2, 'milk', 1)",
      "(1, 2, 'C1', 'shop', 'u2', 4, 'milk', 1)", "(1, 1, 'C1', 'shop', 'u3', 2, '', 1)")
    BISerachKeyWords.main(job("kw", "2024-03-01", "2024-03-01"))
    // keyword milk: 3 rows of 2 users; u1 went on to a detail page (pc), u2 to the cart (h5); the empty keyword is left out
    val rollup = "-1|null|-1|null|milk"
    assertEquals(Seq(
      s"1|-1|null|-1|null|$rollup|3|2|1|1|1|1|0|0|0|0|2024-03-01", s"1|-1|null|C1|shop|$rollup|3|2|1|1|1|1|0|0|0|0|2024-03-01",
      s"1|1|pc|-1|null|$rollup|2|1|1|1|0|0|0|0|0|0|2024-03-01", s"1|1|pc|C1|shop|$rollup|2|1|1|1|0|0|0|0|0|0|2024-03-01",
      s"1|2|h5|-1|null|$rollup|1|1|0|0|1|1|0|0|0|0|2024-03-01", s"1|2|h5|C1|shop|$rollup|1|1|0|0|1|1|0|0|0|0|2024-03-01"
    ).sorted, written("ads.ads_search_keyword_daily", "kw", "2024-03-01"))
  }
}
