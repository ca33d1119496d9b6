package com.calvatro.horse.spark.dr.point

import java.io.File

import com.alibaba.fastjson.JSON
import com.calvatro.horse.spark.LocalSpark.{rows, sql, statements}
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

/** The rows of dr/point.sql (env 'pt', 2024-03-01), loaded once. */
object PointRows {

  val day = Array("""{"env":"pt","startDate":"2024-03-01","endDate":"2024-03-01"}""")

  lazy val loaded: Unit = statements(new File(getClass.getResource("/dr/point.sql").toURI)).foreach(sql)

  def written(table: String): Seq[String] =
    rows(s"select * from $table where env = 'pt' and dt = '2024-03-01'").map(_.stripSuffix("|pt|2024-03-01"))
}

class PointJobsTest {

  import PointRows.{day, written}

  @Test def pointDailyMergesAccountTotalsDayFlowsExpiryAndPointProducts(): Unit = {
    PointRows.loaded
    BIPointDaily.main(day)
    assertEquals(Seq("1|650.00|50.00|450.00|200.00|20.00|5.00|5.00|1|2|1|2|2|-1|2024-03-01"),
      written("dws.dws_user_point_daily"))
  }

  @Test def distributionCountsUsersPerBalanceBand(): Unit = {
    PointRows.loaded
    BIPointDistributionDaily.main(day)
    val bands = written("dws.dws_user_point_distribution_daily").map(_.split('|')).map(r =>
      Seq(r(0), r(1), JSON.parseObject(r(2)).asScala.filter(_._2 != 0).toSeq.sortBy(_._1).mkString(","), r(3)).mkString("|"))
    assertEquals(Seq("1|100|(101~200,1),(201~300,1)|2024-03-01", "1|200|(0~200,1),(201~400,1)|2024-03-01",
      "1|300|(0~300,2)|2024-03-01", "1|500|(0~500,2)|2024-03-01", "1|800|(0~800,2)|2024-03-01"), bands)
  }

  @Test def memberDailyTakesEachUsersLatestRecordPerLevel(): Unit = {
    PointRows.loaded
    BIPointMemberDaily.main(day)
    assertEquals(Seq("1|gold|500.00|220.00|280.00|null|1|2024-03-01", "1|silver|150.00|10.00|145.00|5.00|1|2024-03-01"),
      written("dws.dws_user_point_member_daily"))
  }

  @Test def typeDailySumsGivenAndUsedPointsPerType(): Unit = {
    PointRows.loaded
    BIPointTypeDaily.main(day)
    assertEquals(Seq("1|order|20.00|2|2024-03-01", "1|sign|50.00|1|2024-03-01"), written("dws.dws_user_point_type_daily"))
  }

  @Test def mpTradeListsItemsOfPointPaidOrders(): Unit = {
    PointRows.loaded
    BIPointMPTradeAnalysis.main(day)
    assertEquals(Seq("1|900|cup|40|b40|30|cat|1|food|20|drink|30|cat|1|100.00|100|1.00|1.00|10|2024-03-01"),
      written("ads.ads_point_mp_trade_daily"))
  }
}
