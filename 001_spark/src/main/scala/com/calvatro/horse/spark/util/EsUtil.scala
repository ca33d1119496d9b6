/*
 * Wraps an Elasticsearch high-level REST client for a versioned-index workflow. A Spark RDD of
 * JSON strings is written into a new index named by a prefix plus a timestamp. An alias is then
 * moved onto that index, and older indices sharing the prefix are pruned. The companion object
 * builds the client from a comma-separated host:port list, and every method of an instance shares
 * that one client, which the caller must close. The latest-index and keep-two-newest helpers rely
 * on the timestamp suffix sorting by string in the same order as by time.
 */
package com.calvatro.horse.spark.util

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util
import java.util.Comparator

import com.alibaba.fastjson.JSON
import com.calvatro.horse.common.util.LocalConfigUtil
import org.apache.http.HttpHost
import org.apache.spark.rdd.RDD
import org.elasticsearch.action.admin.indices.alias.Alias
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest.AliasActions
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest
import org.elasticsearch.client.{RequestOptions, RestClient, RestClientBuilder, RestHighLevelClient}
import org.elasticsearch.client.indices.{CloseIndexRequest, GetIndexRequest}
import org.elasticsearch.common.settings.Settings
import org.elasticsearch.common.xcontent.XContentType
import org.elasticsearch.spark._

import scala.io.Source

/**
 * ES client
 */
class EsUtil(restClientBuilder: RestClientBuilder) {

  /**
   * One client per instance, used by every method below; it holds connections until close() is
   * called, as main does.
   */
  val client = new RestHighLevelClient(restClientBuilder)


  /**
   * 创建 Index
   */
  def createIndex(indexName: String, jsonStr: String, shards: Int , replicas: Int , alias : String): Boolean = {
    // An existing index is left untouched and reported as false, so this never overwrites settings
    // or mappings.
    if (isExistsIndex(indexName)) {
      return false;
    }
    val request = new CreateIndexRequest(indexName)
    // The read_only_allow_delete block is cleared explicitly, and max_result_window is raised so
    // deep from/size paging is not rejected by the default limit.
    val settings = Settings.builder()
      .put("index.number_of_shards", shards)
      .put("index.number_of_replicas", replicas)
      .put("index.blocks.read_only_allow_delete", false)
      .put("index.max_result_window",2000000000)
      .build()
    request.settings(settings)
    // The mapping JSON is registered under the "_doc" type, matching the "/_doc" suffix used by
    // writeRddToEs.
    request.mapping("_doc", jsonStr, XContentType.JSON);
    // A null alias means the index is created without any alias.
    if (alias != null) {
      request.alias(new Alias(alias));
    }
    val createIndexResponse = client.indices().create(request, RequestOptions.DEFAULT)
    createIndexResponse.isAcknowledged
  }

  /**
   * 判断索引是否存在
   *
   * @param indexName
   * @return java.lang.Boolean
   */
  def isExistsIndex(indexName: String): Boolean = {
    val request = new GetIndexRequest(indexName);
    client.indices().exists(request, RequestOptions.DEFAULT)
  }

  /**
   * 删除索引
   */
  def deleteIndex(indexName: String): Boolean = {
    // Missing indices yield false without a delete call, so deleting twice is harmless.
    if (isExistsIndex(indexName)) {
      val response = client.indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT)
      return response.isAcknowledged();
    }
    return false
  }

  /**
   * 删除别名
   * @return
   */
  def removeAlias(alias: String): Boolean = {
    if (isExistsAlias(alias)) {
      val request: IndicesAliasesRequest = new IndicesAliasesRequest()
      val getAliases: GetAliasesRequest = new GetAliasesRequest(alias)
      val aliasActions: AliasActions = AliasActions.remove()
      // The response maps each index holding the alias to its alias metadata.
      val aliases = client.indices().getAlias(getAliases,RequestOptions.DEFAULT).getAliases
      if (!aliases.isEmpty) {
        // Only the first index in the map loses the alias; if several indices share it, the others
        // keep it.
        val index: String = aliases.keySet().iterator().next()
        aliasActions.alias(alias)
        aliasActions.index(index)
        request.addAliasAction(aliasActions)
        val response = client.indices().updateAliases(request, RequestOptions.DEFAULT)
        return response.isAcknowledged
      }
    }
    false
  }

  /**
   * 添加别名
   * @param index
   * @param alias
   * @return
   */
  def addAlias(index: String, alias: String): Boolean = {
    // The alias is added only when the target index exists; otherwise nothing is sent and false is
    // returned.
    if(isExistsIndex(index)) {
        val request: IndicesAliasesRequest = new IndicesAliasesRequest()
        val aliasActions: AliasActions = AliasActions.add()
        aliasActions.alias(alias)
        aliasActions.index(index)
        request.addAliasAction(aliasActions)
        val response = client.indices().updateAliases(request, RequestOptions.DEFAULT)
        return response.isAcknowledged
      }
    false
  }

  /**
   * 判断别名是否存在
   *
   * @param aliasName
   * @return
   */
  def isExistsAlias(aliasName: String): Boolean = {
    val response = client.indices().getAlias(new GetAliasesRequest(aliasName), RequestOptions.DEFAULT)
    val map = response.getAliases
    client.indices().existsAlias(new GetAliasesRequest(aliasName), RequestOptions.DEFAULT)
  }

  /**
   * 判断索引别名是否存在
   * @param aliasName
   * @param indexName
   * @return
   */
  def isExistsIndexAlias(aliasName: String, indexName: String): Boolean = {
    // False when the index is missing; otherwise every alias list on the index is scanned for an
    // exact name match.
    var result = false
    if (isExistsIndex(indexName)) {
      val request = new GetIndexRequest(indexName);
      val aliases = client.indices().get(request, RequestOptions.DEFAULT).getAliases.values().iterator()
      while (aliases.hasNext) {
        val aliasList = aliases.next()
        val aliasArr = aliasList.toArray(new Array[org.elasticsearch.cluster.metadata.AliasMetadata](aliasList.size()))
        for (arr <- aliasArr) {
          if (aliasName.equals(arr.alias())) result = true
        }
      }
    }
    result
  }

  /**
   * 写入数据
   */
  def writeRddToEs(dataRdd: RDD[String], indexName: String): Boolean = {
    try {
      // The target is indexName plus the current time as yyyy-MM-dd_HH-mm-ss plus "/_doc", so each call
      // writes into a freshly named index. Failures are printed and reported as false rather than
      // thrown.
      dataRdd.saveJsonToEs(indexName + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + "/_doc")
      return true
    } catch {
      case e: Exception => e.printStackTrace()
    }

    return false;
  }

  /**
   *
   * @param prefix 索引前缀
   */
  def getIndexByPrefix(prefix: String): Array[String] = {
    // The trailing wildcard matches every index whose name starts with the prefix, e.g. "users"
    // matches "users2024_01" and "users_archive".
    val indicesStatsRequest = new GetIndexRequest(prefix + "*")
    client.indices().get(indicesStatsRequest, RequestOptions.DEFAULT).getIndices
  }

  /**
   * 根据前缀获取最新的index
   *
   * @param prefix
   * @return
   */
  def getLatestIndexByPrefix(prefix: String): String = {
    val indices = getIndexByPrefix(prefix: String)
    val arr = new util.LinkedList[String]
    if (indices != null && indices.length > 0) {
      for (i <- indices) {
        arr.add(i)
      }
      // Names are sorted as plain strings, so the last one is the newest only when all share the
      // zero-padded yyyy-MM-dd_HH-mm-ss suffix from writeRddToEs.
      arr.sort(Comparator.naturalOrder())
      arr.getLast
    } else {
      // Null rather than an exception when no index matches the prefix.
      null
    }

  }

  /**
   * 读取mapping文件
   * @param filePath
   * @return
   */
  def getMapping(filePath: String): String = {
    // Returns the empty string when the file does not exist; content that is not a JSON object
    // makes parseObject throw.
    var mappingString = ""
    val resource = new File(filePath)
    if (resource.exists()) {
      val source = Source.fromFile(resource, "utf-8")
      val mapping = try source.mkString finally source.close()
      // Parsing and re-serialising with fastjson turns the file's pretty-printed JSON into a
      // compact string for createIndex.
      mappingString = JSON.parseObject(mapping).toString
    }
    mappingString
  }
  /**
   * 原子更新索引别名
   */
  def zeroUpdate(oldIndexName: String, aliasName: String, newIndexName: String): Unit = {

    // The add and the optional remove go into one request, so the alias switches in a single call
    // and queries never see it on neither index.
    val request: IndicesAliasesRequest = new IndicesAliasesRequest()
    val addAliasAction: AliasActions = AliasActions.add()
    addAliasAction.alias(aliasName)
    addAliasAction.index(newIndexName)
    request.addAliasAction(addAliasAction)

    // The remove action is included only if the old index actually holds the alias; removing an
    // alias that is not there would fail the whole request.
    val oldHasAlias = isExistsIndexAlias(aliasName, oldIndexName)
    if (oldHasAlias) {
      val removeAliasAction: AliasActions = AliasActions.remove()
      removeAliasAction.alias(aliasName)
      removeAliasAction.index(oldIndexName)
      request.addAliasAction(removeAliasAction)
    }

    client.indices.updateAliases(request, RequestOptions.DEFAULT).isAcknowledged
    // The old index is closed only after the alias has moved away from it; an old index that never
    // held the alias stays open.
    if (oldHasAlias) {
      client.indices.close(new CloseIndexRequest(oldIndexName), RequestOptions.DEFAULT).isAcknowledged
    }

  }

  /**
   * 根据前缀删除index，保留最新两个版本的索引
   * @param prefix
   * @return
   */
  def deleteExcludeLatestIndex(prefix: String): Boolean = {
    val indices = getIndexByPrefix(prefix: String)
    val arr = new util.LinkedList[String]
    // With two or fewer matching indices nothing is deleted and false is returned.
    if (indices != null && indices.length > 2) {
      for (i <- indices) {
        arr.add(i)
      }
      arr.sort(Comparator.naturalOrder())
      // Dropping the two greatest names keeps the newest two versions; e.g. five matches leave
      // three to delete.
      arr.removeLast()
      arr.removeLast()

      for (i <- arr.toArray()) {
        println(i)
        // Each remaining older index is printed, then deleted.
        deleteIndex(i.toString)
      }
      return true
    }
    false
  }

}

object EsUtil {

  /**
   * Example: "h1:9200,h2:9201" gives two HttpHost entries, both using plain http. An empty or null
   * string throws, and an entry without ":port" fails at hostPort(1).
   */
  def apply(connectionStr: String): EsUtil = {
    if (connectionStr == "" || connectionStr == null) {
      throw new RuntimeException("EsClient 初始化异常")
    }
    val brokers = connectionStr.split(",")
    var hostArr = new Array[HttpHost](brokers.size)
    for (i <- 1 to brokers.size) {
      val hostPort = brokers(i - 1).split(":")
      hostArr(i - 1) = new HttpHost(hostPort(0), hostPort(1).toInt, "http")
    }
    new EsUtil(RestClient.builder(hostArr: _*))
  }

  def main(args: Array[String]): Unit = {
    // Builds a single-node connection from the es.nodes and es.port config values. It then creates
    // one index with an inline mapping, one shard, one replica and no alias.
    val util: EsUtil = EsUtil(LocalConfigUtil.get("es.nodes") + ":" + LocalConfigUtil.get("es.port"))
    util.createIndex("user_information_jzt-296_dev2021-05-27_21-34-33", "{\n  \"properties\": {\n    \"merchantId\": {\n      \"type\": \"long\",\n      \"index\": true,\n      \"store\": true\n    },\n    \"userId\": {\n      \"type\": \"long\",\n      \"index\": true,\n      \"store\": true\n    },\n    \"userName\": {\n      \"type\": \"text\",\n      \"store\": false,\n      \"term_vector\": \"no\",\n      \"norms\": false,\n      \"index_options\": \"docs\",\n      \"analyzer\": \"whitespace\",\n      \"search_analyzer\": \"whitespace\",\n      \"fielddata\": true\n    },\n    \"usernameSearch\": {\n      \"type\": \"text\",\n      \"store\": false,\n      \"term_vector\": \"no\",\n      \"norms\": false,\n      \"index_options\": \"docs\",\n      \"analyzer\": \"whitespace\",\n      \"search_analyzer\": \"whitespace\",\n      \"fielddata\": true\n    },\n    \"diseaseLabel\": {\n      \"type\": \"text\",\n      \"store\": false,\n      \"term_vector\": \"no\",\n      \"norms\": false,\n      \"index_options\": \"docs\",\n      \"analyzer\": \"whitespace\",\n      \"search_analyzer\": \"whitespace\",\n      \"fielddata\": true\n    },\n    \"orderTotalCount\": {\n      \"type\": \"long\",\n      \"index\": true,\n      \"store\": true\n    },\n    \"orderTotalAmount\": {\n      \"type\": \"long\",\n      \"index\": true,\n      \"store\": true\n    },\n    \"orderPct\": {\n      \"type\": \"text\",\n      \"store\": false,\n      \"term_vector\": \"no\",\n      \"norms\": false,\n      \"index_options\": \"docs\",\n      \"analyzer\": \"whitespace\",\n      \"search_analyzer\": \"whitespace\",\n      \"fielddata\": true\n    },\n    \"latestOrderTime\": {\n      \"type\": \"text\",\n      \"store\": false,\n      \"term_vector\": \"no\",\n      \"norms\": false,\n      \"index_options\": \"docs\",\n      \"analyzer\": \"whitespace\",\n      \"search_analyzer\": \"whitespace\",\n      \"fielddata\": true\n    },\n    \"pastYearOrderCount\": {\n      \"type\": \"long\",\n      \"index\": true,\n      \"store\": true\n    },\n    \"productList\": {\n      \"type\": \"text\",\n      \"store\": false,\n      \"term_vector\": \"no\",\n      \"norms\": false,\n      \"index_options\": \"docs\",\n      \"analyzer\": \"whitespace\",\n      \"search_analyzer\": \"whitespace\",\n      \"fielddata\": true\n    },\n    \"mobile\": {\n      \"type\": \"text\",\n      \"store\": false,\n      \"term_vector\": \"no\",\n      \"norms\": false,\n      \"index_options\": \"docs\",\n      \"analyzer\": \"whitespace\",\n      \"search_analyzer\": \"whitespace\",\n      \"fielddata\": true\n    }\n  }\n}", 1, 1, null)
    util.client.close()

  }
}
