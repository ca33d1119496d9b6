package com.calvatro.horse.spark.dr.growth

import com.alibaba.fastjson.JSON
import com.calvatro.horse.spark.LocalSpark.insert
import com.calvatro.horse.spark.dr.DrJobs.{job, written}
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

/**
 * The dr.growth jobs run through their mains for 2024-03-01 on the same rows (env 'gr'): users 500, 501 and 502 of
 * company 1; 500 gains 10 growth on 02-29 and 5 on 03-01 (balance 15), 501 uses 3 on 03-01 (balance 70); 502's only
 * record is of another account type. Level L1 spans 0~60, L2 60 and up.
 */
class GrowthJobsTest {

  private val day = job("gr", "2024-03-01", "2024-03-01")

  private def growthRows(): Unit = {
    insert("dim.dim_user", "env='gr'", "id, company_id", "(500, 1)", "(501, 1)", "(502, 1)")
    insert("dim.dim_user_membership_level", "env='gr'", "id, level_name, growth_value, growth_range, company_id",
      "(1, 'L1', 0, '0~60', 1)", "(2, 'L2', 60, '60~-1', 1)")
    val columns = "company_id, user_id, type_name, type, sub_type, entity_type, account_process_type, member_level_name, " +
      "change_amount, balance_amount, create_time"
    insert("dwd.dwd_user_account_record_inc", "env='gr', dt='2024-02-29'", columns,
      "(1, 500, 'sign', 2, 1, 1, 1, 'L1', 10, 10, '2024-02-29 08:00:00')")
    insert("dwd.dwd_user_account_record_inc", "env='gr', dt='2024-03-01'", columns,
      "(1, 500, 'order', 2, 1, 1, 7, 'L1', 5, 15, '2024-03-01 08:00:00')",
      "(1, 501, 'redeem', 2, 1, 1, 4, 'L2', 3, 70, '2024-03-01 09:00:00')",
      "(1, 502, 'points', 1, 1, 1, 1, 'L1', 99, 99, '2024-03-01 10:00:00')")
  }

  @Test def growthDailySumsGainedAndUsedGrowthToDateAndOfTheDay(): Unit = {
    growthRows()
    BIGrowthDaily.main(day)
    assertEquals(Seq("1|15.00|5.00|3.00|3.00|3|1|1|2024-03-01"), written("dws.dws_user_growth_daily", "gr", "2024-03-01"))
  }

  @Test def growthTypeDailySumsTheDayPerGainedAndUsedType(): Unit = {
    growthRows()
    BIGrowthTypeDaily.main(day)
    assertEquals(Seq("1|1|order|5.00|1|2024-03-01", "1|2|redeem|3.00|1|2024-03-01"),
      written("dws.dws_user_growth_type_daily", "gr", "2024-03-01"))
  }

  @Test def memberLevelGrowthDistributionCountsUsersPerBalanceBucketOfEachLevel(): Unit = {
    growthRows()
    // company 2 has its own L1 (0~30) and user 600
    insert("dim.dim_user", "env='gr'", "id, company_id", "(500, 1)", "(501, 1)", "(502, 1)", "(600, 2)")
    insert("dim.dim_user_membership_level", "env='gr'", "id, level_name, growth_value, growth_range, company_id",
      "(1, 'L1', 0, '0~60', 1)", "(2, 'L2', 60, '60~-1', 1)", "(3, 'L1', 0, '0~30', 2)")
    BIMemberLevelGrowthDistributionDaily.main(day)
    // six buckets per level: a sixth of the range, 50 wide from the top level's start; 502 and 600 have no record, so balance 0
    val counts = written("dws.dws_user_growth_distribution_daily", "gr", "2024-03-01").map(_.split('|')).map(r =>
      Seq(r(0), r(1), r(2), JSON.parseObject(r(3)).asScala.toSeq.sortBy(_._1.split('~')(0).toInt).mkString(","), r(4))
        .mkString("|"))
    assertEquals(Seq(
      "1|L1|0~60|(0~10,1),(10~20,1),(20~30,0),(30~40,0),(40~50,0),(50~60,0)|2024-03-01",
      "1|L2|60~-1|(60~110,1),(110~160,0),(160~210,0),(210~260,0),(260~310,0),(310~-1,0)|2024-03-01",
      "2|L1|0~30|(0~5,1),(5~10,0),(10~15,0),(15~20,0),(20~25,0),(25~30,0)|2024-03-01"), counts)
  }

  @Test def growthAndMemberLevelDistributionAveragesBalancesAndDaysToLevelUp(): Unit = {
    growthRows()
    insert("dwd.dwd_user_account", "env='gr'", "company_id, user_id, type, member_level_name, balance_amount",
      "(1, 500, 2, 'L1', 10)", "(1, 501, 2, 'L1', 60)")
    insert("dws.dws_user_level_change_daily", "env='gr', dt='2024-03-01'", "company_id, user_id, register_dt, " +
      "member_level_id, member_level_name, update_dt, before_update_dt, is_change",
      "(1, 500, date'2024-01-01', 1, 'L1', date'2024-01-11', date'2024-01-06', 1)",
      "(1, 501, date'2024-01-01', 2, 'L2', date'2024-01-21', date'2024-01-11', 1)")
    insert("dws.dws_user_level_change_daily", "env='gr', dt='2024-03-02'", "company_id, user_id, member_level_id, member_level_name, is_change",
      "(1, 503, 1, 'L1', 1)")
    BIGrowthAndMemberLevelDistirbutionDaily.main(day)
    // balances and levels of the latest record (15, 70; 501's account still says L1); days from registering (10, 20)
    // and from the level before (5, 10)
    assertEquals(Seq("1|0~60|1|L1|15.00|1|15.0000|10.0|5.0|2024-03-01", "1|60~-1|2|L2|70.00|1|70.0000|20.0|10.0|2024-03-01"),
      written("ads.ads_growth_member_level_distribution_daily", "gr", "2024-03-01"))
  }
}
