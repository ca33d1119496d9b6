package com.calvatro.horse.spark.es

import com.calvatro.horse.api.model.original.UserProfilePO
import com.calvatro.horse.spark.hbase.HBaseWriteRequest
import com.calvatro.horse.spark.hbase.HBaseRDDStore
import com.calvatro.horse.spark.{LocalEs, LocalHBase, LocalSpark}
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.Test

/** The es jobs through their mains against the tests' Elasticsearch; the indexer reads the tests' HBase. */
class EsJobsTest {

  private val es = LocalEs.url
  LocalHBase.quorum

  @Test def indexerCopiesTheEnvsProfilesFromHBaseToANewIndexUnderTheAlias(): Unit = {
    val profile = new UserProfilePO
    profile.setUser_id(1L)
    profile.setCompany_id(7L)
    profile.setProvince("zj")
    profile.setCategory_label("""{"phone":0.6}""")
    profile.setRec_one_mon_tra_mon(10.6)
    val write = new HBaseWriteRequest("ix", null, "user_profile")
    write.setSparkSession(LocalSpark.spark)
    HBaseRDDStore.write(write, LocalSpark.spark.sparkContext.parallelize(Seq(new HBaseRecord("ix_7_1", profile))))
    val fs = FileSystem.get(LocalSpark.spark.sparkContext.hadoopConfiguration)
    val mapping = fs.create(new Path("/user/mapred/config/user_profile_mapping.json"))
    try mapping.write("""{"mappings": {"user": {"properties": {"province_keyword": {"type": "keyword"}}}}}""".getBytes("UTF-8"))
    finally mapping.close()
    val properties = s""""es.admin.url":"$es","es.nodes":"127.0.0.1","es.port":"9200","hbase.zookeeper.quorum":"${LocalHBase.quorum}","""" +
      s"""fs.defaultFS":"${fs.getUri}""""
    UserProfileIndexer.main(Array(s"""{"env":"ix","properties":{$properties}}"""))
    val hits = LocalEs.get("/user_profile_ix/_search")
    for (field <- Seq("\"_id\":\"1_7\"", "\"province_keyword\":\"zj\"", "\"category_label\":\"phone \"", "\"rec_one_mon_tra_mon_round\":11",
      "\"label\":\"phone\",\"weight\":0.6", "\"value\":1,"))
      assert(hits.contains(field), field + " not in " + hits)
  }

  @Test def sparkEsMainWritesItsTwoSampleProfiles(): Unit = {
    SparkES.main(Array())
    val hits = LocalEs.get("/user_profile/_search")
    for (field <- Seq("\"user_id\":444", "\"user_id\":555", "\"value\":2,"))
      assert(hits.contains(field), field + " not in " + hits)
  }
}
