package com.calvatro.horse.spark.common

import org.junit.Assert._
import org.junit.Test

class EnvUtilTest {

  @Test def noArgsOrBadJsonGiveTheRequestDefaults(): Unit = {
    for (args <- Seq(Array[String](), Array("{not json"))) {
      val request = EnvUtil.convert(args)
      assertEquals("prod_branch", request.env)
      assertEquals(DateUtil.yesterday(), request.startDate)
      assertEquals(DateUtil.yesterday(), request.endDate)
      assertEquals("", request.jdbcUrl)
      assertEquals(-1L, request.companyId)
      assertTrue(request.properties.isEmpty)
    }
  }

  @Test def blankDatesKeepTheDefaults(): Unit = {
    val request = EnvUtil.convert(Array("""{"env":"dev","startDate":" ","endDate":""}"""))
    assertEquals("dev", request.env)
    assertEquals(DateUtil.yesterday(), request.startDate)
    assertEquals(DateUtil.yesterday(), request.endDate)
  }

  @Test def copiesEachField(): Unit = {
    val request = EnvUtil.convert(Array(
      """{"env":"dev","startDate":"2024-01-01","endDate":"2024-01-31","jdbcUrl":"jdbc:mysql://127.0.0.1:3306/bi",
        |"username":"u","password":"p","mongoUrl":"mongodb://127.0.0.1:27017","dataQualityRule":[1],
        |"dataQualityTableInfo":[2],"dataQualityJobName":"dq","dataQualityJobId":7,"dataQualityBatchId":"b1",
        |"companyId":5,"crawlerCompanyId":6,"targetPlatform":"tp","crawlerJobId":8,"batchId":"b2","dataDate":"2024-01-02",
        |"redisUrl":"127.0.0.1","redisPort":"6379","redisPassword":"rp","esNodes":"127.0.0.1","esPort":"9200",
        |"esUser":"eu","esPass":"ep","properties":{"k":"v"}}""".stripMargin))
    assertEquals(Seq("dev", "2024-01-01", "2024-01-31", "jdbc:mysql://127.0.0.1:3306/bi", "u", "p", "mongodb://127.0.0.1:27017"),
      Seq(request.env, request.startDate, request.endDate, request.jdbcUrl, request.username, request.password, request.mongoUrl))
    assertEquals(Seq(1.toByte, 2.toByte), Seq(request.dataQualityRule(0), request.dataQualityTableInfo(0)))
    assertEquals(Seq("dq", 7L, "b1", 5L, 6L, "tp", 8L, "b2", "2024-01-02"),
      Seq(request.dataQualityJobName, request.dataQualityJobId, request.dataQualityBatchId, request.companyId,
        request.crawlerCompanyId, request.targetPlatform, request.crawlerJobId, request.batchId, request.dataDate))
    // Redis, ES and Mongo settings reach the request as properties only
    assertNull(request.redisUrl)
    val expected = Map("k" -> "v", "redis.ip" -> "127.0.0.1", "redis.port" -> "6379", "redis.password" -> "rp",
      "es.nodes" -> "127.0.0.1", "es.port" -> "9200", "es.net.http.auth.user" -> "eu", "es.net.http.auth.pass" -> "ep",
      "mongoUrl" -> "mongodb://127.0.0.1:27017")
    expected.foreach { case (k, v) => assertEquals(k, v, request.properties.getProperty(k)) }
    assertEquals(expected.size, request.properties.size)
  }

  @Test def convertToJobContextIsNullOnBadInput(): Unit = {
    assertNull(EnvUtil.convertToJobContext(Array()))
    assertNull(EnvUtil.convertToJobContext(Array("[1,")))
    assertEquals("dev", EnvUtil.convertToJobContext(Array("""{"env":"dev"}""")).env)
  }
}
