package com.calvatro.horse.spark.dr.guide

import java.io.File

import com.calvatro.horse.spark.LocalSpark.{sql, statements}
import com.calvatro.horse.spark.dr.DrJobs.{job, written}
import org.junit.Assert.assertEquals
import org.junit.Test

/** dr.guide.GuideUserDaily through its main on the rows of dr/guide.sql (env 'gd', 2024-03-01). */
class GuideJobsTest {

  @Test def guideUserDailySumsEachGuidesPaidOrdersPerStoreWithReturnsAndCommission(): Unit = {
    statements(new File(getClass.getResource("/dr/guide.sql").toURI)).foreach(sql)
    GuideUserDaily.main(job("gd", "2024-03-01", "2024-03-01"))
    // store 5: order A online, 5 % commission, its refunded return in 90 minutes, B unpaid counts as an ordering user;
    // store 6: order C offline under an expired rule (no commission); 502 has no bound user, 503 no orders
    assertEquals(Seq(
      "501|u501|Ann|p501|2|1|1|1|200.00|2|1|20.00|10.00|-1|null|1|2024-03-01|1|0|200.00|null|90|2|5|C1",
      "501|u501|Ann|p501|2|1|1|1|50.00|1|null|null|0.00|-1|null|1|2024-03-01|0|1|null|50.00|null|1|6|C2",
      "503|u503|Cid|p503|1|0|null|null|null|null|null|null|null|-1|null|1|2024-03-01|null|null|null|null|null|null|null|null"),
      written("ads.ads_guideuser_daily", "gd", "2024-03-01"))
  }
}
