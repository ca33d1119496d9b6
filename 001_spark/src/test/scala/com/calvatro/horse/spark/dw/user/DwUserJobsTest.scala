package com.calvatro.horse.spark.dw.user

import java.io.File
import java.time.Year

import com.calvatro.horse.spark.LocalSpark
import com.calvatro.horse.spark.LocalSpark.rows
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dw.user jobs, each run through its main on the rows of dw/user.sql (env 'dw7', company 7). */
class DwUserJobsTest {

  DwUserJobsTest.input

  private val job = """{"env":"dw7","startDate":"2024-03-01","endDate":"2024-03-02"}"""

  /** The columns BIUser writes (readers may add more to dim.dim_user). */
  private val userColumns = "id, name, mobile, email, company_id, create_time, entity_type, membership_level_type, " +
    "membership_level_code, membership_level_name, member_type, member_type_name, nick_name, age, country_code, country_name, " +
    "province_code, province_name, city_code, city_name, region_code, region_name, head_pic_url, sex, channel_code, " +
    "update_time, u_employee_id, u_employee_bind_time, source_type, bound_store_id, is_available, is_deleted"

  @Test def userDropsUsersWithoutLevelAndStripsEmoji(): Unit = {
    BIUser.main(Array(job))
    // the code's AES key is a placeholder, so no mobile decrypts and every mobile is written empty
    val age = Year.now.getValue - 1990
    assertEquals(Seq(
      s"1|ann||a@x|7|2024-01-01 10:00:00|2|1|11|gold|2|vip|Annie|$age|CN|China|11|Beijing|1101|Beijing|110101|Dongcheng|" +
        "h1|2|45|2024-02-01 00:00:00|70|2024-01-05 00:00:00|1|30|1|0|dw7",
      "2|bob||null|7|2024-01-02 10:00:00|null|1|12|silver|null|null|null|null|null|null|null|null|null|null|null|null|" +
        "null|1|7|2024-02-02 00:00:00|null|null|2|null|1|0|dw7"),
      rows(s"select $userColumns, env from dim.dim_user where env = 'dw7'"))
  }

  @Test def membershipLevelRangesReachTheNextLevel(): Unit = {
    BIUserMembershipLevel.main(Array(job))
    assertEquals(Seq("11|gold|100|100~500|7|dw7", "12|silver|0|0~100|7|dw7", "13|diamond|500|500~-1|7|dw7",
      "14|basic|0|0~-1|8|dw7"), rows("select * from dim.dim_user_membership_level where env = 'dw7'"))
  }

  @Test def accountKeepsAUserWithoutIdentity(): Unit = {
    BIUserAccount.main(Array(job))
    assertEquals(Seq("7|1|900|1|0|1|Annie|13800000000|11|gold|10.00|2.00|8.00|10.00|dw7",
      "null|4|901|1|0|1|null|null|null|null|5.00|0.00|5.00|5.00|dw7"),
      rows("select * from dwd.dwd_user_account where env = 'dw7'"))
  }

  @Test def accountRecordsOneDayEachNamedByTheirConfig(): Unit = {
    BIUserAccountRecordDaily.main(Array(job))
    assertEquals(Seq(
      "7|1|900|null|1|0|1|9|3|gold|-3.00|15.00|12.00|10.00|5.00|refund|2024-03-02",
      "7|1|900|order reward|1|0|1|2|3|gold|5.00|15.00|15.00|13.00|2.00|order SO1|2024-03-01"),
      rows("select company_id, user_id, user_account_id, type_name, type, sub_type, entity_type, process_type, " +
        "account_process_type, member_level_name, change_amount, cumulate_amount, total_amount, balance_amount, used_amount, " +
        "change_detail, dt from dwd.dwd_user_account_record_inc where env = 'dw7'"))
  }

  @Test def userIncMapsPlatformAndCompanyOfIdentityType(): Unit = {
    // identity type 7 belongs to company 70; the setting's backslashes stand for double quotes
    BIUserInc.main(Array("""{"env":"dw7","startDate":"2024-03-01","endDate":"2024-03-01","properties":""" +
      """{"dw7_-1_-1_user_identity_type_company":"[{\\identity_type_code\\:\\7\\,\\company_id\\:\\70\\}]"}}"""))
    assertEquals(Seq(
      "1|ann|138|010|a@x|addr|7|1|2024-03-01 09:00:00|1|2|L1|50|L1|gold|5|vip|annie|0|45|shop|1|49|parent|1|dw7|2024-03-01",
      "2|bob|139|null|null|null|70|99|2024-03-01 10:00:00|null|null|null|51|null|null|null|null|null|0|7|null|0|null|null|0|" +
        "dw7|2024-03-01"),
      rows("select * from dw.bi_user_inc where env = 'dw7'"))
  }
}

object DwUserJobsTest {
  lazy val input: Unit = LocalSpark.statements(new File(getClass.getResource("/dw/user.sql").toURI)).foreach(LocalSpark.sql)
}
