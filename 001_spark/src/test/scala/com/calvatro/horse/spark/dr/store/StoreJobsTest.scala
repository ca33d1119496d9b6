package com.calvatro.horse.spark.dr.store

import java.io.File

import com.calvatro.horse.spark.LocalSpark.{sql, statements}
import com.calvatro.horse.spark.dr.DrJobs.{job, written}
import org.junit.Assert.assertEquals
import org.junit.Test

/** dr.store.BIStoreDaily through its main on the rows of dr/store.sql (env 'sto', 2024-03-01). */
class StoreJobsTest {

  @Test def storeDailyCountsEachStoresViewsVisitorsAndCartFavouriteAndShareEvents(): Unit = {
    statements(new File(getClass.getResource("/dr/store.sql").toURI)).foreach(sql)
    BIStoreDaily.main(job("sto", "2024-03-01", "2024-03-01"))
    // views are events 2 and 13, cart removals 12 and 17; g5's event 1 and g6's view without a store are not counted
    assertEquals(Seq("1|C1|shop|5|s5|2|4|1|2|1|1|2024-03-01", "1|C2|app|5|s5|1|1|0|0|0|0|2024-03-01"),
      written("dws.dws_store_daily", "sto", "2024-03-01"))
  }
}
