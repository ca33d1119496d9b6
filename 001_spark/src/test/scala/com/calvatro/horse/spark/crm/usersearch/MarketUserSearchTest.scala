package com.calvatro.horse.spark.crm.usersearch

import java.util.Arrays.asList

import com.calvatro.horse.model.crm._
import com.calvatro.horse.spark.common.GsonUtil
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.hbase.CRMNodeUserHBaseStore
import com.calvatro.horse.spark.model.crm.{CRMNode, CRMNodeUser}
import com.calvatro.horse.spark.{LocalEs, LocalHBase, LocalMongo, LocalSpark}
import org.apache.http.HttpHost
import org.apache.http.entity.{ContentType, StringEntity}
import org.elasticsearch.client.{Request, RestClient}
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * MarketUserSearchCalcMain through its main, and the node kinds of MarketUserSearchConvert: users of earlier nodes in
 * the tests' HBase (crm_task_node_user), node records in the tests' MongoDB, profiles in the tests' Elasticsearch
 * (user_alias/user, _id the user id). Each test has its own run id, so their rows do not meet.
 */
class MarketUserSearchTest {
  import MarketUserSearchTest._

  @Test def mainKeepsThePreviousNodesRecordedUsersThatMatchTheProfileFilter(): Unit = {
    // run 1, node 10's records in Mongo: users 1, 2 and 3 reached (status 2); 4 with status 1; 5 of another node
    LocalMongo.put("crm", "mkt_task_node_record",
      record(1, 10, 1, 2), record(1, 10, 2, 2), record(1, 10, 3, 2), record(1, 10, 4, 1), record(1, 11, 5, 2))
    val cur = node(20)
    cur.setNodeCodeEnum(NodeCodeEnum.USER)
    cur.setDataType(0)
    cur.setSearchRelation(SearchRelation.must)
    cur.setUserProfileFieldCompareList(asList(compare(UserProfileField.gender, SearchCompare.et, 1)))
    val json = GsonUtil.getInstance.toJson(request(1, cur, node(10)))
    LocalHBase.quorum
    indexed
    MarketUserSearchCalcMain.main(Array(s"""{"env":"crm","mongoUrl":"${LocalMongo.url}",""" +
      s""""properties":{"es.nodes":"127.0.0.1","es.port":"9200"},"request":$json}"""))
    // gender 1 in company 7: users 1 and 6 (6 not recorded); user 3 is of company 8, user 2 of gender 2
    assertEquals(Seq(1L), users(1, 20))
  }

  @Test def staticGroupAndDynamicConditionSearchTheProfiles(): Unit = {
    val group = request(2, node(30))
    group.getMarketUserProfileSearchCondition.setGroupId(9L)
    search(group)
    // the group alone decides: user 3 of company 8 is in it too
    assertEquals(Seq(2L, 3L, 6L), users(2, 30))

    val leaf = new UserProfileSearchCondition(compare(UserProfileField.gender, SearchCompare.in, 1, 2))
    val dynamic = request(2, node(31))
    dynamic.getMarketUserProfileSearchCondition.setUserProfileSearchCondition(
      new UserProfileSearchCondition(new java.util.ArrayList(asList(leaf)), SearchRelation.must))
    search(dynamic)
    assertEquals(Seq(1L, 2L, 6L), users(2, 31))
  }

  @Test def joinUnionSubAndSwitchCombineThePreviousNodesUsers(): Unit = {
    write(3, 1, null, 1, 2, 3)
    write(3, 2, null, 2, 3, 4)
    write(3, 3, null, 3)
    search(request(3, operation(40, "join"), node(1), node(2)))
    assertEquals(Seq(2L, 3L), users(3, 40))
    search(request(3, operation(41, "union"), node(1), node(2)))
    assertEquals(Seq(1L, 2L, 3L, 4L), users(3, 41))
    val sub = operation(42, "sub")
    sub.setExcludeNodeId(3L)
    search(request(3, sub, node(1), node(2)))
    assertEquals(Seq(1L, 2L, 4L), users(3, 42))
    // switch: each previous node's users under its node id, less those of the nodes before it
    search(request(3, operation(43, "switch"), node(1), node(2)))
    assertEquals(Seq(1L, 2L, 3L), users(3, 43, "1"))
    assertEquals(Seq(4L), users(3, 43, "2"))
    // a later node reads one branch by the seqId of its first StatisDTO
    val branch = node(44)
    branch.setStatisDTOList(asList(statis("2", null, null)))
    search(request(3, branch, node(43)))
    assertEquals(Seq(4L), users(3, 44))
  }

  @Test def joinIntersectsEveryPreviousNodeAndPassesASingleOnesUsers(): Unit = {
    write(5, 1, null, 1, 2, 3)
    write(5, 2, null, 2, 3, 4)
    write(5, 3, null, 1, 3)
    search(request(5, operation(60, "join"), node(1), node(2), node(3)))
    assertEquals(Seq(3L), users(5, 60))
    search(request(5, operation(61, "join"), node(1)))
    assertEquals(Seq(1L, 2L, 3L), users(5, 61))
  }

  @Test def pickTakesACountOrAShareAndSplitGivesEachSeqIdItsShareOnce(): Unit = {
    write(4, 1, null, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)
    val count = operation(50, "pick")
    count.setStatisDTOList(asList(statis(null, null, 3)))
    search(request(4, count, node(1)))
    assertEquals(3, users(4, 50).size)
    val share = operation(51, "pick")
    share.setStatisDTOList(asList(statis(null, 0.25, 9)))
    search(request(4, share, node(1)))
    assertEquals(2, users(4, 51).size)
    val split = operation(52, "split")
    split.setStatisDTOList(asList(statis("a", 0.3, null), statis("b", 0.5, null)))
    search(request(4, split, node(1)))
    val (a, b) = (users(4, 52, "a"), users(4, 52, "b"))
    assertEquals((3, 5, 8), (a.size, b.size, (a ++ b).distinct.size))
  }
}

object MarketUserSearchTest {

  // the profiles: (user, company, gender, group)
  lazy val indexed: Unit = {
    val client = RestClient.builder(HttpHost.create(LocalEs.url)).build()
    try for ((user, company, gender, group) <- Seq((1, 7, 1, 0), (2, 7, 2, 9), (3, 8, 1, 9), (6, 7, 1, 9))) {
      val put = new Request("PUT", s"/user_alias/user/$user?refresh=true")
      put.setEntity(new StringEntity(s"""{"company_id":$company,"gender":$gender,"group_id_search":$group}""", ContentType.APPLICATION_JSON))
      client.performRequest(put)
    } finally client.close()
  }

  def record(run: Int, node: Int, user: Int, status: Int): String =
    s"""{"nodeCode": "user", "runId": $run.0, "nodeId": $node.0, "companyId": 7.0, "userId": $user.0, "status": $status}"""

  def node(id: Long): MarketSaleNodeDTO = new MarketSaleNodeDTO(id)

  def operation(id: Long, operation: String): MarketSaleNodeDTO = {
    val n = node(id)
    n.setOperation(operation)
    n
  }

  def statis(seqId: String, percent: java.lang.Double, count: Integer): StatisDTO = {
    val s = new StatisDTO
    s.setSeqId(seqId)
    s.setPercent(percent)
    s.setCount(count)
    s
  }

  def compare(field: UserProfileField, searchCompare: SearchCompare, values: Any*): UserProfileFieldCompare = {
    val c = new UserProfileFieldCompare(new java.util.ArrayList[Object](asList(values.map(_.asInstanceOf[Object]): _*)), searchCompare)
    c.setUserProfileField(field)
    c
  }

  def request(run: Long, cur: MarketSaleNodeDTO, pre: MarketSaleNodeDTO*): MarketUserProfileSearchRequest = {
    val condition = new MarketUserProfileSearchCondition
    condition.setRunId(run)
    condition.setCurMarketSaleNode(cur)
    if (pre.nonEmpty) condition.setPreMarketSaleNodes(asList(pre: _*))
    val r = new MarketUserProfileSearchRequest
    r.setCompanyId(7L)
    r.setEnv("crm")
    r.setMarketUserProfileSearchCondition(condition)
    r
  }

  def search(request: MarketUserProfileSearchRequest): Unit = {
    LocalHBase.quorum
    indexed
    val dataSetRequest = new DataSetRequest
    dataSetRequest.request = request
    MarketUserSearchConvert.dealMarketSearch(LocalSpark.spark, dataSetRequest)
  }

  private def crmNode(run: Long, node: Long, seqId: String): CRMNode = {
    val n = new CRMNode
    n.setEnv("crm")
    n.setCompanyId(7L)
    n.setRunId(run)
    n.setNodeId(node)
    n.setSeqId(seqId)
    n
  }

  def write(run: Long, node: Long, seqId: String, userIds: Long*): Unit = {
    LocalHBase.quorum
    val users = userIds.map { id =>
      val u = new CRMNodeUser
      u.setEnv("crm")
      u.setCompanyId(7L)
      u.setRunId(run)
      u.setNodeId(node)
      u.setUserId(id)
      u
    }
    CRMNodeUserHBaseStore.writeNodeUser(LocalSpark.spark, crmNode(run, node, seqId), LocalSpark.spark.sparkContext.parallelize(users))
  }

  def users(run: Long, node: Long, seqId: String = null): Seq[Long] =
    CRMNodeUserHBaseStore.readNodeUser(LocalSpark.spark, crmNode(run, node, seqId)).collect().map(_.getUserId.longValue).toSeq.sorted
}
