/*
 * Moves user-profile rows between Spark RDDs and HBase. The small read_ and write_ methods map
 * case-class RDDs straight onto one table and column family through the Spark-HBase connector. The
 * two read_user_profile_aggs_ methods instead load generic HBaseRecord rows through HBaseRDDStore
 * and rebuild each one as a UserProfilePO. That rebuild sets a composite id and turns JSON label
 * maps into a space-joined label string plus a weight list. It also splits promotion price
 * statuses, copies the province into its keyword field and, on the user-id path, rounds trade
 * amounts. Rows that lack the key id are dropped after mapping.
 */
package com.calvatro.horse.spark.hbase

import com.google.gson.{JsonElement, JsonObject, JsonParser}
import com.calvatro.horse.api.model.original.UserProfilePO
import com.calvatro.horse.api.model.{DownBalancePriceDTO, LabelWeight}
import com.calvatro.horse.common.util.LocalConfigUtil
import com.calvatro.horse.spark.model.UserProfile._
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import com.calvatro.horse.spark.common.{SparkSessionBuilder, TableNameContants}
import it.nerdammer.spark.hbase._
import org.apache.commons.lang3.StringUtils
import org.apache.spark.SparkConf

import scala.collection.JavaConversions._

object UserProfileHBaseStore {

  /**
   * Column family used by every connector read and write below; defaultColumnFamilyBytes holds the
   * same name as bytes.
   */
  val defaultColumnFamily = "f"
  val defaultColumnFamilyBytes = "f".getBytes()
  val tableName = "user_profile"
  val preferUidColumn = "uid"
  val preferCategoryColumn = "category_label"
  val preferBrandColumn = "brand_label"
  val companyIdColumn = "company_id"
  val envColumn = "env"

  /**
   * The connector maps the UserIdentity fields onto the row key and the columns of family f in
   * tableName.
   */
  def write_user_identity(rdd: RDD[UserIdentity]): Unit = {
    rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
  }

  def read_user_identity(spark: SparkSession): RDD[UserIdentity] = {
    spark.sparkContext.hbaseTable[UserIdentity](tableName).inColumnFamily(defaultColumnFamily)
  }

  def write_user_trade(rdd: RDD[UserTrade]): Unit = {
    rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
  }

  /**
   * Reads the shared table back as UserTrade rows, so only the columns that UserTrade declares
   * make up this view.
   */
  def read_user(spark: SparkSession): RDD[UserTrade] = {
    spark.sparkContext.hbaseTable[UserTrade](tableName).inColumnFamily(defaultColumnFamily)
  }

  def write_user_prefer(rdd: RDD[UserPrefer]): Unit = {
    rdd.toHBaseTable(tableName).inColumnFamily(defaultColumnFamily).save()
  }

  /**
   * Same save as write_user_prefer, but it targets the table named by
   * TableNameContants.USER_PROFILE rather than tableName.
   */
  def write_user_prefer_gu_user_info(rdd: RDD[UserPrefer]): Unit = {
    rdd.toHBaseTable(TableNameContants.USER_PROFILE).inColumnFamily(defaultColumnFamily).save()
  }

  def read_user_prefer(spark: SparkSession): RDD[UserPrefer] = {
    spark.sparkContext.hbaseTable[UserPrefer](tableName).inColumnFamily(defaultColumnFamily)
  }

  /**
    * 修改user_profile数据为画像数据。
    */
  def read_user_profile_aggs_guid(hBaseReadRequest: HBaseReadRequest): RDD[UserProfilePO] = {
    // Reads with the request exactly as given; unlike the user-id variant, an empty column list is
    // not replaced with the full column set here.
    val hBaseRecords: RDD[HBaseRecord] = HBaseRDDStore.read(hBaseReadRequest)
    // Rows without a guid still pass through the bean conversion and parsing, and are only removed
    // by the filter after the map.
    hBaseRecords.map {
      (hbaseRecord: HBaseRecord) => {
        var userProfilePO: UserProfilePO = new UserProfilePO()
        try {
          // If bean mapping throws IllegalArgumentException, the fresh empty UserProfilePO is kept
          // and the task goes on instead of failing.
          userProfilePO = hbaseRecord.toJavaBean(userProfilePO.getClass)
        } catch {
          case e: IllegalArgumentException => {
          }
        }
        // Both parts default to empty, so guid g1 with company 7 gives id g1_7, and a missing
        // company gives g1_.
        var gu, companyId: String = ""
        if (userProfilePO.getGuid != null) {
          gu = userProfilePO.getGuid
        }
        if (userProfilePO.getCompany_id != null) {
          companyId = userProfilePO.getCompany_id.toString
        }
        userProfilePO.setId(gu + "_" + companyId)

        val category_label = userProfilePO.getCategory_label
        if (StringUtils.isNotBlank(category_label)) {
          // Replaces the JSON text with its space-joined keys and stores the parsed weights beside
          // it.
          val category_label_tuple = parseLabelWeight(category_label)
          userProfilePO.setCategory_label(category_label_tuple._1)
          userProfilePO.setCategory_label_weight(category_label_tuple._2)
        }
        val brand_label: String = userProfilePO.getBrand_label
        if (StringUtils.isNotBlank(brand_label)) {
          val brand_label_tuple = parseLabelWeight(brand_label)
          userProfilePO.setBrand_label(brand_label_tuple._1)
          userProfilePO.setBrand_label_weight(brand_label_tuple._2)
        }

        val province: String = userProfilePO.getProvince
        if (StringUtils.isNotBlank(province)) {
          userProfilePO.setProvince_keyword(province)
        }
        userProfilePO
      }
    }.filter(_.getGuid != null)
  }

  /**
    * 修改user_profile数据为画像数据。
    */
  def read_user_profile_aggs_userid(hBaseReadRequest: HBaseReadRequest): RDD[UserProfilePO] = {
    // When no columns are requested, every column from UserProfileColumns is read, so callers may
    // pass an empty request.
    if(hBaseReadRequest.getColumns == null || hBaseReadRequest.getColumns.size() == 0){
      hBaseReadRequest.setColumns(UserProfileColumns.getAllColumns())
    }
    val hBaseRecords: RDD[HBaseRecord] = HBaseRDDStore.read(hBaseReadRequest)
    // Logs the partition count of the raw read, which the final coalesce divides by four.
    println("增加分区后的分区数：" + hBaseRecords.partitions.size)

    // The mapped RDD is later coalesced without a shuffle to a quarter of the source partitions,
    // so 40 partitions become 10.
    val userProfileRDD: RDD[UserProfilePO] = hBaseRecords.map {
      (hbaseRecord: HBaseRecord) => {
        var userProfilePO: UserProfilePO = new UserProfilePO()
        try {
          userProfilePO = hbaseRecord.toJavaBean(userProfilePO.getClass)
        } catch {
          case e: IllegalArgumentException => {

          }
        }
        var userId, companyId: String = ""
        if (userProfilePO.getUser_id != null) {
          userId = userProfilePO.getUser_id.toString
        }
        if (userProfilePO.getCompany_id != null) {
          companyId = userProfilePO.getCompany_id.toString
        }
        // User id 42 with company 7 gives 42_7; the filter below still drops rows whose user id is
        // null, even though their id was built.
        userProfilePO.setId(userId + "_" + companyId)

        val down_balance_price_status = userProfilePO.getDown_balance_price_status
        if (StringUtils.isNotBlank(down_balance_price_status)) {
          // Only well-formed triples survive parsing, so the list can be shorter than the number
          // of space-separated tokens.
          val dataList = parseDownBalancePriceStatus(down_balance_price_status)
          userProfilePO.setDown_balance_price_status_list(dataList)
        }


        val category_label = userProfilePO.getCategory_label
        if (StringUtils.isNotBlank(category_label)) {
          val category_label_tuple = parseLabelWeight(category_label)
          userProfilePO.setCategory_label(category_label_tuple._1)
          userProfilePO.setCategory_label_weight(category_label_tuple._2)
        }
        val categoryId_label = userProfilePO.getCategoryId_label
        if(StringUtils.isNotBlank(categoryId_label)){
          // For id-keyed labels only the label string is replaced, and the parsed weights are
          // discarded.
          val categoryId_label_tuple = parseLabelWeight(categoryId_label)
          userProfilePO.setCategoryId_label(categoryId_label_tuple._1)
        }

        val brand_label: String = userProfilePO.getBrand_label
        if (StringUtils.isNotBlank(brand_label)) {
          val brand_label_tuple = parseLabelWeight(brand_label)
          userProfilePO.setBrand_label(brand_label_tuple._1)
          userProfilePO.setBrand_label_weight(brand_label_tuple._2)
        }
        val brandId_label: String = userProfilePO.getBrandId_label
        if (StringUtils.isNotBlank(brandId_label)) {
          val brandId_label_tuple = parseLabelWeight(brandId_label)
          userProfilePO.setBrandId_label(brandId_label_tuple._1)
        }


        val province: String = userProfilePO.getProvince
        if (StringUtils.isNotBlank(province)) {
          userProfilePO.setProvince_keyword(province)
        }

        // Each amount that is present gets a rounded copy, so 12.5 becomes 13; an absent amount
        // leaves its rounded field unset.
        if(userProfilePO.getRec_one_week_tra_mon != null){
          userProfilePO.setRec_one_week_tra_mon_round(Math.round(userProfilePO.getRec_one_week_tra_mon))
        }
        if(userProfilePO.getRec_one_mon_tra_mon != null){
          userProfilePO.setRec_one_mon_tra_mon_round(Math.round(userProfilePO.getRec_one_mon_tra_mon))
        }
        if(userProfilePO.getRec_thr_mon_tra_mon != null){
          userProfilePO.setRec_thr_mon_tra_mon_round(Math.round(userProfilePO.getRec_thr_mon_tra_mon))
        }
        if(userProfilePO.getRec_six_mon_tra_mon != null){
          userProfilePO.setRec_six_mon_tra_mon_round(Math.round(userProfilePO.getRec_six_mon_tra_mon))
        }
        if(userProfilePO.getRec_one_year_tra_mon != null){
          userProfilePO.setRec_one_year_tra_mon_round(Math.round(userProfilePO.getRec_one_year_tra_mon))
        }
        if(userProfilePO.getTotal_tra_mon != null){
          userProfilePO.setTotal_tra_mon_round(Math.round(userProfilePO.getTotal_tra_mon))
        }
        userProfilePO
      }
    }.filter(_.getUser_id != null)

    // keep at least one partition when the source has fewer than four
    userProfileRDD.coalesce(math.max(hBaseRecords.partitions.size / 4, 1))
  }

  /**
   * Expects a JSON object whose values are numbers, and returns the trimmed keys joined by spaces
   * together with a LabelWeight per key. Input that is not an object, or a non-numeric value,
   * makes Gson throw out of the map task.
   */
  private def parseLabelWeight(labelWeight: String): Tuple2[String, java.util.ArrayList[LabelWeight]] = {
    val labelWeightJson: JsonObject = new JsonParser().parse(labelWeight).getAsJsonObject
    val labelWeightIterable: java.util.Iterator[java.util.Map.Entry[String, JsonElement]] = labelWeightJson.entrySet().iterator()
    val labelStringBuffer: StringBuffer = new StringBuffer()
    val labelWeightList: java.util.ArrayList[LabelWeight] = new java.util.ArrayList[LabelWeight]()
    var flag = 0
    // Keeps at most 20 entries, taken in the object's iteration order, so larger maps are cut off.
    while (labelWeightIterable.hasNext && flag < 20) {
      val ele: java.util.Map.Entry[String, JsonElement] = labelWeightIterable.next()
      // Each key is followed by a space, so {"shoes":0.8,"bags":0.5} yields "shoes bags " with its
      // trailing space, plus two weights.
      labelStringBuffer.append(ele.getKey().trim)
      labelStringBuffer.append(" ")
      labelWeightList.add(new LabelWeight(ele.getKey().trim, ele.getValue().getAsDouble()))
      flag += 1
    }
    new Tuple2(labelStringBuffer.toString, labelWeightList)
  }


  /**
   * Splits on single spaces, then splits each token on underscores and keeps only tokens with
   * exactly three parts. For example, 12_1_0 x 34_0_1 yields two DTOs, with promotion ids 12 and
   * 34.
   */
  private def parseDownBalancePriceStatus(str: String): java.util.ArrayList[DownBalancePriceDTO] = {
    val  dataList = new java.util.ArrayList[DownBalancePriceDTO]();
    val strings: Array[String] = str.split(" ")
    for(s <- strings){
      val values: Array[String] = s.split("_")
      if(values.length == 3){
        val promotionId: String = values(0)
        val downPriceStatus: String = values(1)
        val balancePriceStatus: String = values(2)
        // toLong throws NumberFormatException for a non-numeric first part, and nothing here
        // catches it.
        dataList.add(new DownBalancePriceDTO(promotionId.toLong,downPriceStatus,balancePriceStatus))
      }
    }
    dataList
  }

  /**
   * Builds a local two-thread Spark session with the HBase host taken from local config, and does
   * nothing further.
   */
  def main(args: Array[String]): Unit = {
    val sparkConf: SparkConf = new SparkConf()
    sparkConf.set("spark.master", "local[2]")
    sparkConf.set("spark.hbase.host", LocalConfigUtil.get("spark.hbase.host"))
    SparkSessionBuilder.build(sparkConf)
  }
}
