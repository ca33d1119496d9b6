package com.calvatro.horse.spark.hbase

import java.util

import com.calvatro.horse.api.model.original.UserProfilePO
import com.calvatro.horse.spark.LocalHBase.{clear, row, store}
import com.calvatro.horse.spark.model.GuUserInfoClass.GuIdUserIdRelation
import com.calvatro.horse.spark.model.InsightUserMergeClass.{FaceIdUserIdInsightUserMerge, UserIdFaceIdInsightUserMerge}
import com.calvatro.horse.spark.model.UserIdChannelClass.UserChannel
import com.calvatro.horse.spark.model.UserIdUserInfoClass.{UserIdGuIdRelation, UserIdUserInfoRelation}
import com.calvatro.horse.spark.model.UserProfile.{UserIdentity, UserPrefer, UserTrade}
import com.calvatro.horse.spark.model.crm.{CRMNode, CRMNodeUser}
import com.calvatro.horse.spark.{LocalHBase, LocalSpark}
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.hadoop.hbase.util.Bytes
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

object HBaseStoresTest {
  def record(key: String, cells: (String, Array[Byte])*) = new HBaseRecord(key, Map("f" -> cells.toMap.asJava).asJava)
}

/** The hbase package's stores and dev mains on the tests' HBase; each test clears the tables it reads whole. */
class HBaseStoresTest {
  import HBaseStoresTest.record

  private val spark = LocalSpark.spark
  private val sc = spark.sparkContext
  LocalHBase.quorum

  private def keys(records: Seq[HBaseRecord]) = records.map(_.getKey).sorted

  private def read(env: String, companyId: java.lang.Long, table: String)(set: HBaseReadRequest => Unit = _ => ()) = {
    val request = new HBaseReadRequest(env, companyId, table)
    request.setSparkSession(spark)
    set(request)
    HBaseRDDStore.read(request).collect().toSeq
  }

  private def writeRequest(env: String, table: String) = {
    val request = new HBaseWriteRequest(env, null, table)
    request.setSparkSession(spark)
    request
  }

  @Test def rddStoreReadsItsPrefixFromStartToBeforeStopRow(): Unit = {
    HBaseRDDStore.write(writeRequest("rd", "crawler_store_mp"), sc.parallelize(Seq("rd_5_1", "rd_5_2", "rd_6_1"))
      .map(key => record(key, "name" -> Bytes.toBytes("n" + key), "size" -> Bytes.toBytes(key.length))))
    assertEquals(Seq("rd_5_1", "rd_5_2"), keys(read("rd", 5L, "crawler_store_mp")()))
    assertEquals(Seq("rd_5_2"), keys(read("rd", 5L, "crawler_store_mp")(_.setStartRow("2"))))
    assertEquals(Seq("rd_5_1"), keys(read("rd", 5L, "crawler_store_mp")(_.setStopRow("2"))))
    val onlyName = read("rd", 5L, "crawler_store_mp")(_.setColumns(util.Arrays.asList("f:name")))
    assertEquals(Set("name"), onlyName.flatMap(_.getQualifierDatas.get("f").asScala.keys).toSet)

    val scan = new HBaseReadRequest(null, null, "crawler_store_mp")
    scan.setSparkSession(spark)
    scan.setStartRow("rd_6")
    scan.setStopRow("rd_7")
    assertEquals(Seq("rd_6_1"), HBaseRDDStore.readByScan(scan).map(r => Bytes.toString(r.getRow)).collect().toSeq)
  }

  @Test def directWritesPutAndIncrementWritesAdd(): Unit = {
    HBaseRDDStore.writeDirect(writeRequest("wd", "crawler_store_mp"), sc.parallelize(Seq(record("wd_1", "pay_1" -> Bytes.toBytes(0L)))))
    val inc = sc.parallelize(Seq("wd_1=pay_1:2", "wd_1=pay_1:3", "wd_1=tag_1:1")).map(HBaseRecord.fromString("f", _))
    HBaseRDDStore.writeInc(writeRequest("wd", "crawler_store_mp"), inc)
    val results = HBaseRDDStore.getByColPrefix(LocalHBase.quorum, new HBaseReadRequest("wd", null, "crawler_store_mp"),
      Array("wd_1"), "f", "pay_")
    assertEquals(Seq("pay_1" -> 5L), results.flatMap(_.rawCells()).map(c =>
      Bytes.toString(c.getQualifierArray, c.getQualifierOffset, c.getQualifierLength) ->
        Bytes.toLong(c.getValueArray, c.getValueOffset)).toSeq)
  }

  @Test def accountStoreAddsTheDaysIncrementToYesterdaysTotal(): Unit = {
    store("crawler_store_category").put(record("acc_x", "cnt_20240229_total" -> Bytes.toBytes(10), "id" -> Bytes.toBytes("x")))
    store("crawler_store_category").put(record("acc_z", "cnt_20240229_total" -> Bytes.toBytes(4), "id" -> Bytes.toBytes("z")))
    val types = new util.HashMap[String, String]()
    types.put("cnt", HBaseAccountRequest.INT_TYPE)
    types.put("amt", HBaseAccountRequest.DOUBLE_TYPE)
    val request = new HBaseAccountRequest("acc", "crawler_store_category", spark, "f", DateTime.parse("2024-03-01"), types)
    val increments = sc.parallelize(Seq("acc_x" -> Map("cnt" -> Bytes.toBytes(3), "amt" -> Bytes.toBytes(1.5)),
      "acc_y" -> Map("cnt" -> Bytes.toBytes(2)))).map { case (key, cells) => (key, new util.HashMap[String, Array[Byte]](cells.asJava)) }
    HBaseAccountStore.write(request, increments)
    def cnt(key: String, column: String) = Bytes.toInt(row("crawler_store_category", key)(column))
    assertEquals(Seq(3, 13, 13), Seq(cnt("acc_x", "cnt_20240301_inc"), cnt("acc_x", "cnt_20240301_total"), cnt("acc_x", "cnt")))
    assertEquals(1.5, Bytes.toDouble(row("crawler_store_category", "acc_x")("amt_20240301_total")), 0)
    assertEquals(Seq(2, 0, 4), Seq(cnt("acc_y", "cnt"), cnt("acc_z", "cnt_20240301_inc"), cnt("acc_z", "cnt")))
  }

  @Test def userProfileStoreKeepsIdentityTradeAndPreferColumnsOfOneRow(): Unit = {
    clear("user_profile")
    UserProfileHBaseStore.write_user_identity(sc.parallelize(Seq(UserIdentity("u1", 1L, "g1", "138", "a@x", 2, 1, "hz", 30, "f1", 7L))))
    UserProfileHBaseStore.write_user_trade(sc.parallelize(Seq(UserTrade("u1", "2024-03-01", 1, 9.5, 2, 19.0, 3, 29.5, 4, 39.0, "2"))))
    UserProfileHBaseStore.write_user_prefer_gu_user_info(sc.parallelize(Seq(UserPrefer("u1", "c", "b", "c1", "b1"))))
    UserProfileHBaseStore.main(Array())
    assertEquals(Seq(UserIdentity("u1", 1L, "g1", "138", "a@x", 2, 1, "hz", 30, "f1", 7L)),
      UserProfileHBaseStore.read_user_identity(spark).collect().toSeq)
    assertEquals(Seq(UserTrade("u1", "2024-03-01", 1, 9.5, 2, 19.0, 3, 29.5, 4, 39.0, "2")), UserProfileHBaseStore.read_user(spark).collect().toSeq)
    assertEquals(Seq(UserPrefer("u1", "c", "b", "c1", "b1")), UserProfileHBaseStore.read_user_prefer(spark).collect().toSeq)

    val profile = new UserProfilePO
    profile.setGuid("g2")
    profile.setCompany_id(7L)
    profile.setBrand_label("""{"acme":0.5,"zeta":0.25}""")
    HBaseRDDStore.write(writeRequest("pg", "user_profile"), sc.parallelize(Seq(new HBaseRecord("pg_7_g2", profile))))
    val request = new HBaseReadRequest("pg", 7L, "user_profile")
    request.setSparkSession(spark)
    val byGuid = UserProfileHBaseStore.read_user_profile_aggs_guid(request).collect().toSeq
    assertEquals(Seq("g2_7|acme zeta |acme:0.5,zeta:0.25"), byGuid.map(p =>
      p.getId + "|" + p.getBrand_label + "|" + p.getBrand_label_weight.asScala.map(w => w.getLabel + ":" + w.getWeight).mkString(",")))
  }

  @Test def userIdStoreWritesRelationsAndChannelsAndReadsThemBack(): Unit = {
    clear("user_profile")
    UserIdUserInfoHBaseStore.write_userid_guid_relation(sc.parallelize(Seq(UserIdGuIdRelation("prod_branch_76_1651062500007981", 1L, "g1", "g1 g2"))))
    UserIdUserInfoHBaseStore.write_userid_userinfo_relation(sc.parallelize(Seq(
      UserIdUserInfoRelation("prod_branch_76_1651062500007981", 1L, "138", "a@x", 2, 1, "hz", 30L, 76L, "zj", "zj hz", 1))))
    UserIdUserInfoHBaseStore.writeUserChannel(sc.parallelize(Seq(UserChannel("prod_branch_76_1651062500007981", 1L, "c1",
      "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9", "t10", "t11", "t12", "t13", "t14", "t15", "t16", "t17", "t18", "t19", "t20", "flu"))))
    UserIdUserInfoHBaseStore.main(Array())
    assertEquals(Seq(UserIdGuIdRelation("prod_branch_76_1651062500007981", 1L, "g1", "g1 g2")),
      UserIdUserInfoHBaseStore.read_userid_guid_relation1(spark).collect().toSeq)
    assertEquals(Seq(76L), UserIdUserInfoHBaseStore.read_userid_userinfo_relation(spark).collect().map(_.company_id).toSeq)
    val request = new HBaseReadRequest("prod_branch", 76L, UserIdUserInfoHBaseStore.tableName)
    request.setSparkSession(spark)
    assertEquals(Seq("prod_branch_76_1651062500007981|1|g1 g2|c1|flu"), UserIdUserInfoHBaseStore.read_userid_guid_relation(request)
      .collect().map(p => Seq(p.getId, p.getUser_id, p.getGuid_relation, p.getChannel, p.getMedical_desease).mkString("|")).toSeq)
  }

  @Test def insightMergeStoreWritesBothDirections(): Unit = {
    clear("insight_user_merge")
    clear("user_profile")
    InsightUserMergeHBaseStore.main(Array())
    InsightUserMergeHBaseStore.write_faceId_userId(sc.parallelize(Seq(FaceIdUserIdInsightUserMerge("f1", "7_1", "138", 1.0, 2, "7_f1_1"))))
    InsightUserMergeHBaseStore.write_userId_faceId(sc.parallelize(Seq(UserIdFaceIdInsightUserMerge("e_7_1", "f1", "138", 1.0, 2, "7_f1_1"))))
    assertEquals(Seq(FaceIdUserIdInsightUserMerge("f1", "7_1", "138", 1.0, 2, "7_f1_1")),
      InsightUserMergeHBaseStore.read_faceId_userId(spark).collect().toSeq)
    assertEquals(Seq(UserIdFaceIdInsightUserMerge("e_7_1", "f1", "138", 1.0, 2, "7_f1_1")),
      InsightUserMergeHBaseStore.read_userId_faceId(spark).collect().toSeq)
  }

  @Test def recommendStoreReadsResultsAsBeansAndSkipsRowsWithoutGuid(): Unit = {
    clear("recommend_result")
    RecommenHBaseStore.main(Array())
    RecommenHBaseStore.write_user_prefer(sc.parallelize(Seq(UserPrefer("rc_1", "c", "b", "c1", "b1"))))
    RecommenHBaseStore.write_user_prefer_gu_user_info(sc.parallelize(Seq(UserPrefer("rc_1", "c", "b", "c1", "b1"))))
    assertEquals(Seq(UserPrefer("rc_1", "c", "b", "c1", "b1")), RecommenHBaseStore.read_user_prefer(spark).collect().toSeq)
    assertEquals("c", Bytes.toString(row("ads_recommend_result", "rc_1")("category_label")))
    store("recommend_result").put(record("rc_7_2", "guid" -> Bytes.toBytes("g2"), "items" -> Bytes.toBytes("i1 i2")))
    store("recommend_result").put(record("rc_7_3", "items" -> Bytes.toBytes("i3")))
    val request = new HBaseReadRequest("rc", 7L, "recommend_result")
    request.setSparkSession(spark)
    assertEquals(Seq("g2|i1 i2"), RecommenHBaseStore.read_recommen_aggs_userid(request).collect().map(p => p.getGuid + "|" + p.getItems).toSeq)
  }

  @Test def guidStoreReadsTheRelationsInItsRowRange(): Unit = {
    clear("gu_user_info")
    GuUserInfoHBaseStore.write_guid_userid_relation(sc.parallelize(Seq(GuIdUserIdRelation("g1", "g1", 1L, "1 2", 7L),
      GuIdUserIdRelation("g2", "g2", 2L, "2", 7L))))
    val request = new HBaseReadRequest("x", null, GuUserInfoHBaseStore.tableName)
    request.setSparkSession(spark)
    request.setStartRow("g2")
    assertEquals(Seq(GuIdUserIdRelation("g2", "g2", 2L, "2", 7L)), GuUserInfoHBaseStore.read_guid_userid_relation(request).collect().toSeq)
  }

  @Test def crmNodeUsersAreReadBackPerNodeRunAndSequence(): Unit = {
    def node(seqId: String) = {
      val node = new CRMNode
      node.setEnv("crm")
      node.setCompanyId(7L)
      node.setNodeId(3L)
      node.setRunId(9L)
      node.setSeqId(seqId)
      node
    }
    def users(ids: Long*) = sc.parallelize(ids.map { id =>
      val user = new CRMNodeUser
      user.setEnv("crm")
      user.setCompanyId(7L)
      user.setNodeId(3L)
      user.setRunId(9L)
      user.setUserId(id)
      user
    })
    CRMNodeUserHBaseStore.writeNodeUser(spark, node(null), users(1L, 2L))
    CRMNodeUserHBaseStore.writeNodeUser(spark, node("s1"), users(3L))
    assertEquals(Seq(1L, 2L), CRMNodeUserHBaseStore.readNodeUser(spark, node(null)).collect().map(_.getUserId.longValue).toSeq.sorted)
    assertEquals(Seq(3L), CRMNodeUserHBaseStore.readNodeUser(spark, node("s1")).collect().map(_.getUserId.longValue).toSeq)
  }

  @Test def crmTaskNodeAnalysisStoreReturnsTheRowsItReads(): Unit = {
    store("crm_task_node_analysis").put(record("ct_1", "order_num" -> Bytes.toBytes(2L)))
    val request = new HBaseReadRequest("ct", null, CrmTaskNodeAnalysisHBaseStore.tableName)
    request.setSparkSession(spark)
    assertEquals(Seq("ct_1"), keys(CrmTaskNodeAnalysisHBaseStore.read_crm_task_report(request).collect()))
  }

  @Test def rddStoreMainCopiesTheDevProfilesUnderRandomKeys(): Unit = {
    clear("user_profile")
    val profile = new UserProfilePO
    profile.setUser_id(9L)
    HBaseRDDStore.write(writeRequest("ones1.1-prod_dev", "user_profile"), sc.parallelize(Seq(new HBaseRecord("ones1.1-prod_dev_9", profile))))
    HBaseRDDStore.main(Array())
    val copies = (0 to 9).map(_.toString).map(key => row("user_profile", key)).filter(_.nonEmpty)
    assertEquals(Seq("2233|9"), copies.map(c => Bytes.toString(c("mobile")) + "|" + Bytes.toLong(c("user_id"))))
  }
}
