package com.calvatro.horse.spark.mongo

import com.calvatro.horse.spark.{LocalMongo, LocalSpark}
import org.junit.Assert.assertEquals
import org.junit.Test

class SparkLoadMongoDataTest {

  @Test def loadsTheCollectionsDocumentsWithTheirInferredFields(): Unit = {
    LocalMongo.put("loadtest", "records", """{"nodeId": 3.0, "userId": 11.0, "status": 1}""", """{"nodeId": 4.0, "userId": 12.0, "refValue": "r"}""")
    val df = SparkLoadMongoData.loadMongoData(LocalSpark.spark, LocalMongo.url, "loadtest", "records")
    assertEquals(Seq("nodeId", "refValue", "status", "userId"), df.schema.fieldNames.filter(_ != "_id").sorted.toSeq)
    assertEquals(Seq("3.0|null|1|11.0", "4.0|r|null|12.0"),
      df.select("nodeId", "refValue", "status", "userId").collect().map(_.mkString("|")).toSeq.sorted)
  }
}
