/*
 * Rebuilds the user-profile Elasticsearch index from HBase. index reads ES, HDFS and ZooKeeper
 * settings from the JobContext and creates a new index from a mapping JSON stored on HDFS. It then
 * loads profiles from the HBase user-profile table and writes them with SparkES.writeBean. Finally
 * it updates the alias and closes and deletes old indexes. The alias update runs only after the
 * write returns, and old indexes are removed last. main builds the JobContext from args and hands
 * this session's conf to index.
 */
package com.calvatro.horse.spark.es

import com.calvatro.horse.api.model.original.UserProfilePO
import com.calvatro.horse.api.model.request.SparkESRequest
import com.calvatro.horse.api.search.UserProfileIndexService
import com.calvatro.horse.spark.common.{EnvUtil, GsonUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.hbase.{HBaseReadRequest, UserProfileHBaseStore}
import com.calvatro.horse.spark.model.{JobContext, JobContextKey}
import com.calvatro.horse.store.hdfs.HDFSUtil
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkConf
import org.apache.spark.rdd.RDD

object UserProfileIndexer {

  def index(sparkConf: SparkConf, jobContext: JobContext): Unit = {
    jobContext.injectSparkConf(sparkConf);//某些参数可能没设置在sparkConf中，在此注入

    val spark = SparkSessionBuilder.build(sparkConf)
    val sparkContext = spark.sparkContext
    val esAdminUrl = jobContext.getProperties(JobContextKey.es_admin_url)
    val esNodes = jobContext.getProperties(JobContextKey.es_nodes)
    val esPort = jobContext.getProperties(JobContextKey.es_port)
    println("jobContext esAdminUrl is  !!!" + esAdminUrl)
    println("jobContext esNodes is  !!!" + esNodes)
    println("jobContext esPort is  !!!" + esPort)
    // Without an admin URL the job stops after printing the settings, creating and writing
    // nothing. A missing es_nodes or es_port does not stop it.
    if (esAdminUrl == null) {
      return
    }
    val hdfsurl = jobContext.getProperties("fs.defaultFS")
    val hDFSUtil = new HDFSUtil(hdfsurl)
    // The mapping is read from a fixed path under fs.defaultFS and passed unchanged to
    // createIndex.
    val userProfileMapping = hDFSUtil.readFile(new Path(hdfsurl+"/user/mapred/config/user_profile_mapping.json"))
    //create new index
    val userProfileIndexService = new UserProfileIndexService(esAdminUrl, jobContext.env)
    userProfileIndexService.createIndex(userProfileMapping)
    //query from hbase
    val hbaseReadRequest = new HBaseReadRequest(jobContext.env, null, UserProfileHBaseStore.tableName)
    hbaseReadRequest.setSparkSession(spark)
    val zookeeper = jobContext.getProperties(JobContextKey.hbase_zookeeper_quorum)
    println("zookeeper is " + zookeeper)
    // The quorum is placed on this SparkContext's shared Hadoop configuration before the HBase
    // read below is started.
    sparkContext.hadoopConfiguration.set("hbase.zookeeper.quorum",zookeeper)
    val userProfileRDD: RDD[UserProfilePO] = UserProfileHBaseStore.read_user_profile_aggs_userid(hbaseReadRequest)
    //write into es
    val sparkESRequest = new SparkESRequest(userProfileIndexService.getIndexName(), UserProfileIndexService.indexType_user)
    SparkES.writeBean(sparkESRequest, userProfileRDD)
    //update alias
    userProfileIndexService.updateAlias()
    //close and delete old indexs
    userProfileIndexService.closeAndDeleteOldIndex()
  }

  /**
   * 重建索引
   */
  def main(args: Array[String]): Unit = {
    val jobContext  = EnvUtil.convertToJobContext(args)
    // A JobContext that could not be built from the args ends the job before any Spark session is
    // created.
    if (jobContext == null) {
      println("jobContext is null  !!!" )
      return
    }
    println("params:"+GsonUtil.getInstance().toJson(jobContext))
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    val sparkConf = spark.sparkContext.getConf
    index(sparkConf,jobContext)
  }
}
