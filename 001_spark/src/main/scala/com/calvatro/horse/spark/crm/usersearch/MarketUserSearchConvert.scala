/*
 * Finds the user ids that belong to one node of a marketing flow run and writes them as
 * CRMNodeUser records through writeNodeUser, keyed by env, company, run, node and sometimes a
 * seqId. dealMarketSearch takes one source: a static group id or a dynamic profile condition, both
 * queried from the Elasticsearch resource user_alias/user. Otherwise it runs a set operation
 * (join, pick, sub, switch, union, split) over users that readNodeUser returns for predecessor
 * nodes of the same runId, so those nodes must have been written first. Node-code records in Mongo
 * or the first predecessor's stored users can then be narrowed by an Elasticsearch profile query
 * before saving.
 */
package com.calvatro.horse.spark.crm.usersearch

import com.calvatro.horse.model.crm._
import com.calvatro.horse.spark.common.MongoContants
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.hbase.CRMNodeUserHBaseStore._
import com.calvatro.horse.spark.model.crm.{CRMNode, CRMNodeUser}
import com.calvatro.horse.spark.mongo.SparkLoadMongoData
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.elasticsearch.index.query.{BoolQueryBuilder, TermQueryBuilder}
import org.elasticsearch.spark.rdd.EsSpark

import scala.collection.JavaConversions._

/**
  *圈人条件ES转换类
  */
object MarketUserSearchConvert {
  /**
    * 营销场景用户圈人
    */
  def dealMarketSearch(spark:SparkSession, dataSetRequest: DataSetRequest): Unit = {
    val resource = "user_alias/user"
    val request:MarketUserProfileSearchRequest = dataSetRequest.request
    val companyId = request.getCompanyId
    val condition: MarketUserProfileSearchCondition = request.getMarketUserProfileSearchCondition
    val env:String = request.getEnv
    // Returns without writing anything when the company id, the condition or the env is missing.
    if(companyId ==null || condition==null || env ==null){
      return
    }
    val curNode:MarketSaleNodeDTO = condition.getCurMarketSaleNode
    val runId:java.lang.Long = condition.getRunId
    val preNodes:java.util.List[MarketSaleNodeDTO] = condition.getPreMarketSaleNodes
    val nodeId:java.lang.Long = curNode.getNodeId
    val statisDTOList:java.util.List[StatisDTO] = curNode.getStatisDTOList
    var statisDTO:StatisDTO = new StatisDTO
    if(statisDTOList!=null && !statisDTOList.isEmpty){
      // Only the first StatisDTO is used here. If the list is null or empty, an empty StatisDTO stands in,
      // so its seqId is null.
      statisDTO = statisDTOList.get(0)
    }

    // The exclude node is read only by the "sub" operation.
    val excludeNodeId:java.lang.Long = curNode.getExcludeNodeId

    // Every write made directly by this method goes to the current node and run, with no seqId
    // set.
    val saveDataNode = new CRMNode
    saveDataNode.setEnv(env)
    saveDataNode.setCompanyId(companyId)
    saveDataNode.setNodeId(nodeId)
    saveDataNode.setRunId(runId)
    //统一取第一个节点的数据集
    var beforeDataNode:MarketSaleNodeDTO = null
    var getDataNode:CRMNode = null
    // Only the first predecessor feeds the node-code and stored-user branches below; when preNodes
    // is null, getDataNode stays null and the stored-user branch is skipped.
    if(preNodes != null){
      beforeDataNode = preNodes.get(0)
      getDataNode = new CRMNode
      getDataNode.setEnv(env)
      getDataNode.setCompanyId(companyId)
      getDataNode.setNodeId(beforeDataNode.getNodeId)
      getDataNode.setRunId(runId)
    }

    val staticGroupId:java.lang.Long = condition.getGroupId()
    val dynamicGroupCondition:UserProfileSearchCondition = condition.getUserProfileSearchCondition

    // The sources are exclusive: a static group id wins over a dynamic condition, and both win
    // over the operation and node-code path.
    if(staticGroupId != null){
      val groupIdQB = new BoolQueryBuilder
      // A single term clause on the group field; its JSON string is the query es-hadoop runs, and
      // each hit becomes a user of this node.
      groupIdQB.must(new TermQueryBuilder(UserProfileField.group_id_search.get,staticGroupId))

      val query = groupIdQB.toString
      val crmNodeUserRDDs = generateCRMNodeUserRDDs(spark, resource, companyId, env, runId, nodeId, query)
      writeNodeUser(spark,saveDataNode,crmNodeUserRDDs)
    }else if (dynamicGroupCondition !=null){
      // The converter turns the profile condition into a query string scoped to the company.
      val dynamicQuery = UserProfileSearchRequestConverter.convertRequest(dynamicGroupCondition, companyId)
      val crmNodeUserRDDs = generateCRMNodeUserRDDs(spark, resource, companyId, env, runId, nodeId, dynamicQuery)
      writeNodeUser(spark,saveDataNode,crmNodeUserRDDs)
    }else{
      val operation:String = curNode.getOperation
      if(operation !=null ){
        // The match has no default case, so an operation string other than these six throws a
        // MatchError.
        operation match {
          case "join" => dealJoinOperation(spark,env,companyId,preNodes,runId,nodeId)
          case "pick" => dealPickOperation(spark,env,companyId,beforeDataNode,runId,nodeId,statisDTOList.get(0))
          case "sub" => dealSubOperation(spark,env,companyId,preNodes,runId,nodeId,excludeNodeId)
          case "switch" => dealSwitchOperation(spark,env,companyId,preNodes,runId,nodeId)
          case "union" => dealUnionOperation(spark,env,companyId,preNodes,runId,nodeId)
          case "split" => dealSplitOperation(spark,env,companyId,beforeDataNode,runId,nodeId,statisDTOList)
        }
      }
      // Execution continues after an operation. With operation non-null, both branches below are
      // skipped and beforeUserIdRDDs stays empty, so the save at the end adds no users.
      val nodeCodeEnum:NodeCodeEnum = curNode.getNodeCodeEnum
      var nodeCodeValue:String = null
      if(nodeCodeEnum!=null){
        nodeCodeValue=nodeCodeEnum.getValue
      }

      var beforeUserIdRDDs: RDD[Long] = spark.sparkContext.emptyRDD[Long]
      var esUserIdRDDs:RDD[Long] = spark.sparkContext.emptyRDD[Long]
      var joinUserIdRDDs:RDD[Long] = spark.sparkContext.emptyRDD[Long]

      // Records are taken from Mongo only when no operation is set and the node carries a code.
      if(operation ==null && nodeCodeValue!=null){
        var dataType: Int = curNode.getDataType
        // dataType -1 disables the status filter; any other value must equal the record's status.
        if(dataType == 0){//dataType 为 0 时按 2 处理
          dataType = 2
        }

        //从 mongo 的节点记录中取用户
        val nodeRecordDf = SparkLoadMongoData.loadMongoData(spark,dataSetRequest.mongoUrl,MongoContants.CrmMongoDb,MongoContants.TaskNodeRecordCollection)

        // Numeric fields are read as Double and truncated to Long before comparing, so a stored
        // runId of 12.0 matches runId 12. The stored nodeCode must equal the enum value
        // lower-cased.
        beforeUserIdRDDs = nodeRecordDf.filter((doc:org.apache.spark.sql.Row) => {
          if(dataType == -1){
            doc.getAs[String]("nodeCode") == nodeCodeValue.toLowerCase() &&
              doc.getAs[Double]("runId").toLong == runId &&
              doc.getAs[Double]("nodeId").toLong == beforeDataNode.getNodeId &&
              doc.getAs[Double]("companyId").toLong == companyId
          }else{
            // Scala's == compares the boxed status numerically with dataType, and a null status
            // never matches.
            doc.getAs[Integer]("status") == dataType &&
              doc.getAs[String]("nodeCode") == nodeCodeValue.toLowerCase() &&
              doc.getAs[Double]("runId").toLong == runId &&
              doc.getAs[Double]("nodeId").toLong == beforeDataNode.getNodeId &&
              doc.getAs[Double]("companyId").toLong == companyId
          }
        }).rdd.map(row=>row.getAs[Double]("userId").toLong)

      }else if(operation ==null && nodeCodeValue==null && getDataNode != null){
        // A seqId from the first StatisDTO limits the read to that sequence's users, for example
        // one branch written by split or switch. Without one, the predecessor is read without a
        // seqId.
        val seqId = statisDTO.getSeqId
        if(seqId != null){
          getDataNode.setSeqId(seqId)
        }
        val userRDD = readNodeUser(spark,getDataNode)
        beforeUserIdRDDs = userRDD.map(user=>user.getUserId.toLong)

      }

      val userProfileFieldCompareList:java.util.List[UserProfileFieldCompare] = curNode.getUserProfileFieldCompareList
      val relation:SearchRelation = curNode.getSearchRelation
      // Narrowing happens only when both a relation and a compare list are present. Otherwise the
      // earlier ids pass through unchanged, duplicates included.
      if(relation !=null && userProfileFieldCompareList != null){
         val query = buildUserProfileFieldQuery(spark, userProfileFieldCompareList, relation, companyId)
         val esRDDs = EsSpark.esRDD(spark.sparkContext, resource, query)
         // The Elasticsearch document id is taken as the user id, so a non-numeric id fails with
         // NumberFormatException when the job runs.
         esUserIdRDDs = esRDDs.map(line=>line._1.toLong)
         // Spark's intersection also removes duplicates. For example, earlier {1,2,2,5} and
         // profile matches {2,5,9} give {2,5}.
         joinUserIdRDDs = beforeUserIdRDDs.intersection(esUserIdRDDs)
      }else{
        joinUserIdRDDs = beforeUserIdRDDs
      }
      saveCRMNodeUserRDDs(spark,env,companyId,runId,nodeId,saveDataNode,joinUserIdRDDs)
    }

  }

  /**
    * 第一个前置节点的用户与其后各前置节点的用户取交集
    */
  def dealJoinOperation(spark: SparkSession,env:String,companyId:Long,preNodes:java.util.List[MarketSaleNodeDTO],runId:Long,nodeId:Long): Unit = {
    var joinUserIdRDDs:RDD[Long] =spark.sparkContext.emptyRDD[Long]
    // Each predecessor is read without a seqId. With only one predecessor, its users are saved as
    // stored, without deduplication.
    val firstPreNode = preNodes.get(0)
    val getDataNode = new CRMNode
    getDataNode.setEnv(env)
    getDataNode.setCompanyId(companyId)
    getDataNode.setNodeId(firstPreNode.getNodeId)
    getDataNode.setRunId(runId)
    val userRDD = readNodeUser(spark,getDataNode)
    val firstUserIdRDDs = userRDD.map(user=>user.getUserId.toLong)
    joinUserIdRDDs = firstUserIdRDDs

    // The intersection is folded across the remaining predecessors. For example, A {1,2,3}, B
    // {2,3,4} and C {3,5} give {3}.
    for(i <- 1 until preNodes.size()){
      val orderNode = preNodes.get(i)
      val getDataNode = new CRMNode
      getDataNode.setEnv(env)
      getDataNode.setCompanyId(companyId)
      getDataNode.setNodeId(orderNode.getNodeId)
      getDataNode.setRunId(runId)
      val userRDD = readNodeUser(spark,getDataNode)
      val otherUserIdRDDs = userRDD.map(user=>user.getUserId.toLong)
      joinUserIdRDDs = joinUserIdRDDs.intersection(otherUserIdRDDs)
    }
    val saveDataNode = new CRMNode
    saveDataNode.setEnv(env)
    saveDataNode.setCompanyId(companyId)
    saveDataNode.setNodeId(nodeId)
    saveDataNode.setRunId(runId)
    saveCRMNodeUserRDDs(spark,env,companyId,runId,nodeId,saveDataNode,joinUserIdRDDs)
  }

  def dealUnionOperation(spark: SparkSession,env:String,companyId:Long,preNodes:java.util.List[MarketSaleNodeDTO],runId:Long,nodeId:Long): Unit = {
    var unionUserIdRDDs:RDD[Long] =spark.sparkContext.emptyRDD[Long]
    // Distinct runs after each union, so the result has no duplicates. An empty preNodes leaves
    // the empty RDD, and nothing is written.
    for(i <- 0 until preNodes.size()){
      val orderNode = preNodes.get(i)
      val getDataNode = new CRMNode
      getDataNode.setEnv(env)
      getDataNode.setCompanyId(companyId)
      getDataNode.setNodeId(orderNode.getNodeId)
      getDataNode.setRunId(runId)
      val userRDD = readNodeUser(spark,getDataNode)
      val otherUserIdRDDs = userRDD.map(user=>user.getUserId.toLong)
      unionUserIdRDDs = unionUserIdRDDs.union(otherUserIdRDDs).distinct()
    }
    val saveDataNode = new CRMNode
    saveDataNode.setEnv(env)
    saveDataNode.setCompanyId(companyId)
    saveDataNode.setNodeId(nodeId)
    saveDataNode.setRunId(runId)
    saveCRMNodeUserRDDs(spark,env,companyId,runId,nodeId,saveDataNode,unionUserIdRDDs)
  }

  //按照百分比先算出条数,再抽取数据.
  def dealPickOperation(spark: SparkSession,env:String,companyId:Long,beforeDataNode:MarketSaleNodeDTO,runId:Long,nodeId:Long,statisDTO:StatisDTO): Unit = {
    var pickUserIdRDDs:RDD[Long] =spark.sparkContext.emptyRDD[Long]
    val percent= statisDTO.getPercent()
    // count is used as given unless percent is set, in which case it is recomputed from the
    // predecessor size.
    var count= statisDTO.getCount()
    val getDataNode = new CRMNode
    getDataNode.setEnv(env)
    getDataNode.setCompanyId(companyId)
    getDataNode.setNodeId(beforeDataNode.getNodeId)
    getDataNode.setRunId(runId)
    val userRDD = readNodeUser(spark,getDataNode)
    val preUserIdRDDs = userRDD.map(user=>user.getUserId.toLong)
    if(percent != null){
      // toInt truncates. 1000 users at 0.1 gives 100, while 15 users at 0.1 gives 1.
      count = (preUserIdRDDs.count()*percent).toInt
    }
    // takeSample without replacement collects the ids to the driver. Asking for more than exist
    // returns all of them, and a negative count throws IllegalArgumentException.
    val userIdsArray = preUserIdRDDs.takeSample(false,count)
    pickUserIdRDDs = spark.sparkContext.parallelize(userIdsArray)
    val saveDataNode = new CRMNode
    saveDataNode.setEnv(env)
    saveDataNode.setCompanyId(companyId)
    saveDataNode.setNodeId(nodeId)
    saveDataNode.setRunId(runId)
    saveCRMNodeUserRDDs(spark,env,companyId,runId,nodeId,saveDataNode,pickUserIdRDDs)
  }

  //每个前置节点的用户去掉之前节点已出现的用户后, 以前置节点id为seqId保存
  def dealSwitchOperation(spark: SparkSession,env:String,companyId:Long,preNodes:java.util.List[MarketSaleNodeDTO],runId:Long,nodeId:Long): Unit = {
    var switchUserIdRDDs:RDD[Long] = spark.sparkContext.emptyRDD[Long]
    var excludeUserIdRDDs:RDD[Long] = spark.sparkContext.emptyRDD[Long]
    // Each predecessor is saved under seqId = its node id, minus users already seen in earlier
    // predecessors. For example, P1 {1,2}, P2 {2,3} and P3 {3,4} give P1 {1,2}, P2 {3} and P3 {4}.
    for(i <- 0 until preNodes.size()){
      val preNode = preNodes.get(i)
      val getDataNode = new CRMNode
      getDataNode.setEnv(env)
      getDataNode.setCompanyId(companyId)
      getDataNode.setNodeId(preNode.getNodeId)
      getDataNode.setRunId(runId)
      val saveDataNode = new CRMNode
      saveDataNode.setEnv(env)
      saveDataNode.setCompanyId(companyId)
      saveDataNode.setNodeId(nodeId)
      saveDataNode.setRunId(runId)
      saveDataNode.setSeqId(preNode.getNodeId.toString)
      if(i==0){
        val userRDD=readNodeUser(spark,getDataNode)
        val beforeUserIdRDDs = userRDD.map(user=>user.getUserId.toLong)
        saveCRMNodeUserRDDs(spark,env,companyId,runId,nodeId,saveDataNode,beforeUserIdRDDs)
        excludeUserIdRDDs = excludeUserIdRDDs.union(beforeUserIdRDDs)
      }else{
        val userRDD = readNodeUser(spark,getDataNode)
        val tmpUserIdRDDs = userRDD.map(user=>user.getUserId.toLong)
        val dataUserIdRDDs = tmpUserIdRDDs.subtract(excludeUserIdRDDs)
        saveCRMNodeUserRDDs(spark,env,companyId,runId,nodeId,saveDataNode,dataUserIdRDDs)
        // The exclusion set grows by the full predecessor list, not the subtracted one. The result
        // is the same, and the RDD lineage lengthens with each predecessor.
        excludeUserIdRDDs = excludeUserIdRDDs.union(tmpUserIdRDDs)
      }
    }

  }

  //按各seqId的百分比依次从前置节点用户中抽取, 已抽取的用户不再参与后续抽取
  def dealSplitOperation(spark: SparkSession,env:String,companyId:Long,beforeDataNode:MarketSaleNodeDTO,runId:Long,nodeId:Long,statisDTOList:java.util.List[StatisDTO]): Unit = {
    // Shares are computed from the original total, but each round samples only from users not yet
    // taken. With 100 users and percents 0.5, 0.3 and 0.2, the rounds take 50, 30 and 20.
    var splitUserIdRDDs:RDD[Long] = spark.sparkContext.emptyRDD[Long]
    val getDataNode = new CRMNode
    getDataNode.setEnv(env)
    getDataNode.setCompanyId(companyId)
    getDataNode.setNodeId(beforeDataNode.getNodeId)
    getDataNode.setRunId(runId)
    val userRDD = readNodeUser(spark,getDataNode)
    var beforeUserIdRDDs= userRDD.map(user=>user.getUserId.toLong)
    val beforeUserIdCount = beforeUserIdRDDs.count()
    var tmpUserIdRDDs:RDD[Long] = spark.sparkContext.emptyRDD[Long]
    for(statisDTO <- statisDTOList){
      val seqId = statisDTO.getSeqId
      val percent = statisDTO.getPercent
      // When the percents add up to more than 1, later rounds get only what remains, because
      // takeSample stops at the remaining size.
      var currentCount = (beforeUserIdCount * percent).toInt

      val tmpUserIdArrays = beforeUserIdRDDs.takeSample(false,currentCount)
      // Sampled ids are parallelized into a fixed RDD, so the same ids that were saved are the
      // ones removed for the next round.
      tmpUserIdRDDs = spark.sparkContext.parallelize(tmpUserIdArrays)
      val saveDataNode = new CRMNode
      saveDataNode.setEnv(env)
      saveDataNode.setCompanyId(companyId)
      saveDataNode.setNodeId(nodeId)
      saveDataNode.setRunId(runId)
      saveDataNode.setSeqId(seqId)
      saveCRMNodeUserRDDs(spark,env,companyId,runId,nodeId,saveDataNode,tmpUserIdRDDs)
      beforeUserIdRDDs = beforeUserIdRDDs.subtract(tmpUserIdRDDs)
    }

  }

  def dealSubOperation(spark: SparkSession,env:String,companyId:Long,preNodes:java.util.List[MarketSaleNodeDTO],runId:Long,nodeId:Long,excludeNodeId:Long): Unit = {
    var subUserIdRDDs:RDD[Long] = spark.sparkContext.emptyRDD[Long]
    var unionUserIdRDDs:RDD[Long] = spark.sparkContext.emptyRDD[Long]
    // All predecessors are unioned and deduplicated, then the exclude node's users are removed.
    // For example, {1,2} ∪ {2,3} minus {3} gives {1,2}.
    for(i <- 0 until preNodes.size()){
      val orderNode = preNodes.get(i)
      val getDataNode = new CRMNode
      getDataNode.setEnv(env)
      getDataNode.setCompanyId(companyId)
      getDataNode.setNodeId(orderNode.getNodeId)
      getDataNode.setRunId(runId)
      val userRDD = readNodeUser(spark,getDataNode)
      val otherUserIdRDDs = userRDD.map(user=>user.getUserId.toLong)
      unionUserIdRDDs = unionUserIdRDDs.union(otherUserIdRDDs).distinct()
    }
    val getDataNode = new CRMNode
    getDataNode.setEnv(env)
    getDataNode.setCompanyId(companyId)
    getDataNode.setNodeId(excludeNodeId)
    getDataNode.setRunId(runId)
    val excludeUserRDD = readNodeUser(spark,getDataNode)
    val excludeUserIdRDDs = excludeUserRDD.map(user=>user.getUserId.toLong)
    subUserIdRDDs = unionUserIdRDDs.subtract(excludeUserIdRDDs)

    val saveDataNode = new CRMNode
    saveDataNode.setEnv(env)
    saveDataNode.setCompanyId(companyId)
    saveDataNode.setNodeId(nodeId)
    saveDataNode.setRunId(runId)
    saveCRMNodeUserRDDs(spark,env,companyId,runId,nodeId,saveDataNode,subUserIdRDDs)

  }

  /**
   * Each record carries the node and run ids. Any seqId reaches writeNodeUser only through
   * saveDataNode, not through the user records.
   */
  private def saveCRMNodeUserRDDs(spark: SparkSession,env:String,companyId:Long,runId:Long,nodeId:Long,saveDataNode:CRMNode,dataUserIdRDDs:RDD[Long]): Unit = {
    val crmNodeUserRDDs = dataUserIdRDDs.map(userId => {
      val crmNodeUser = new CRMNodeUser()
      crmNodeUser.setEnv(env)
      crmNodeUser.setCompanyId(companyId)
      crmNodeUser.setNodeId(nodeId)
      crmNodeUser.setRunId(runId)
      crmNodeUser.setUserId(userId)
      crmNodeUser
    })
    writeNodeUser(spark,saveDataNode,crmNodeUserRDDs)
  }
  //user_profile的查询条件
  def buildUserProfileFieldQuery(spark: SparkSession,userProfileFieldCompareList:java.util.List[UserProfileFieldCompare],relation:SearchRelation,companyId: Long) = {

    // Every compare is added to one bool query, using the relation value given to the converter to
    // combine the clauses. The JSON string form is what esRDD accepts as a query.
    val queryBuilder = new BoolQueryBuilder()
    for(userProfieldCompare<-userProfileFieldCompareList){
      UserProfileSearchRequestConverter.buildFieldCompare(queryBuilder,relation.get,userProfieldCompare,companyId)
    }
    queryBuilder.toString
  }

  /**
   * Each Elasticsearch hit becomes one CRMNodeUser whose user id is the document id parsed as
   * Long. The hit's source fields are ignored.
   */
  private def generateCRMNodeUserRDDs(spark: SparkSession, resource: String, companyId: Long, env: String, runId: Long, nodeId: Long, query: String): RDD[CRMNodeUser] = {
    val esRDD: RDD[(String, collection.Map[String, AnyRef])] = EsSpark.esRDD(spark.sparkContext, resource, query)
    val crmNodeUserRDDs = esRDD.map(line => {
      val userId = line._1.toLong
      val user = new CRMNodeUser
      user.setEnv(env)
      user.setCompanyId(companyId)
      user.setRunId(runId)
      user.setNodeId(nodeId)
      user.setUserId(userId)
      user
    })
    crmNodeUserRDDs
  }
}
