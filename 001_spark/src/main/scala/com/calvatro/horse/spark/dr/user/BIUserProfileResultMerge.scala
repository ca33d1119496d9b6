/*
 * Builds user profile rows in HBase in two passes that share one Spark session and one write
 * request. The first pass reads per-user records, registers them as a temporary view, and uses SQL
 * to fill missing trade metrics with 0 or empty strings. It then writes one GuidUserInfoPO per
 * user, keyed by env, company and mobile (or user id). The second pass reads guid-level records
 * and left-joins them to that same view to pick up each user's mobile and guid. Records that end
 * up with the same key are merged by summing their label JSON counts, and the results are written
 * to the same profile table, so the view must exist before the second query runs.
 */
package com.calvatro.horse.spark.dr.user

import com.google.gson.JsonObject
import com.calvatro.horse.api.model.original.GuidUserInfoPO
import com.calvatro.horse.spark.common.{EnvUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.hbase.{GuUserInfoHBaseStore, HBaseRDDStore, HBaseReadRequest, HBaseWriteRequest, UserIdUserInfoHBaseStore, UserProfileHBaseStore}
import com.calvatro.horse.store.hbasestore.HBaseRecord
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.sql.types._

object BIUserProfileResultMerge extends DataSetCalcTrait[Object] {

  /**
   * Runs both passes in order against the session created here. The second query joins the view
   * that the first pass registers, so the passes cannot be swapped.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
    /**
     * (1)user_id_user_info:user_id,mobile,email,user_level,user_type,city,age
     */
    val userIdUserInfoSchema = StructType(
      Array(
        StructField("user_id", LongType, true),
        StructField("mobile", StringType, true),
        StructField("email", StringType, true),
        StructField("user_level", IntegerType, true),
        StructField("user_type", IntegerType, true),
        StructField("city", StringType, true),
        StructField("age", IntegerType, true),
        StructField("insight_face_id", StringType, true),
        StructField("company_id", LongType, true),
        StructField("recent_trade_time", StringType, true),
        StructField("recent_trade_mon", DoubleType, true),
        StructField("recent_trade_mp_num", IntegerType, true),
        StructField("rec_one_mon_tra_cou", IntegerType, true),
        StructField("rec_one_mon_tra_mon", DoubleType, true),
        StructField("rec_one_mon_tra_mp_num", IntegerType, true),
        StructField("rec_thr_mon_tra_cou", IntegerType, true),
        StructField("rec_thr_mon_tra_mon", DoubleType, true),
        StructField("rec_thr_mon_tra_mp_num", IntegerType, true),
        StructField("rec_six_mon_tra_cou", IntegerType, true),
        StructField("rec_six_mon_tra_mon", DoubleType, true),
        StructField("rec_six_mon_tra_mp_num", IntegerType, true),
        StructField("rec_one_year_tra_cou", IntegerType, true),
        StructField("rec_one_year_tra_mon", DoubleType, true),
        StructField("rec_one_year_tra_mp_num", IntegerType, true),
        StructField("purchase_level", StringType, true),
        StructField("is_active", IntegerType, true),
        StructField("is_silence", IntegerType, true),
        StructField("total_tra_cou", IntegerType, true),
        StructField("total_tra_mon", DoubleType, true),
        StructField("total_tra_mp_num", IntegerType, true),
        StructField("area_name_search", StringType, true),
        StructField("sex", IntegerType, true),
        StructField("guid", StringType, true),
        StructField("prefer_week", IntegerType, true),
        StructField("prefer_period", IntegerType, true)
      ))

    // Reads the user-id table for the request's environment. The session is attached before the
    // read call below.
    val userIdHbaseReadRequest = new HBaseReadRequest(dataSetRequest.env, null, UserIdUserInfoHBaseStore.tableName)
    userIdHbaseReadRequest.setSparkSession(spark)
    // Each record becomes a Row whose 35 positions follow userIdUserInfoSchema one for one.
    // Adding, removing or reordering a value here without changing the schema makes
    // createDataFrame misalign columns or fail on types.
    val userIdUserInfo = UserIdUserInfoHBaseStore.read_userid_guid_relation(userIdHbaseReadRequest).map(row => {
      // A null insight face id becomes an empty string, so column 7 of the view is never null.
      var insight_user_id = ""
      if (row.getInsight_face_id != null) {
        insight_user_id = row.getInsight_face_id
      }
      Row(row.getUser_id, row.getMobile, row.getEmail, row.getUser_level, row.getUser_type, row.getCity, row.getAge, insight_user_id, row.getCompany_id, row.getRecent_trade_time,
        row.getRecent_trade_mon, row.getRecent_trade_mp_num, row.getRec_one_mon_tra_cou, row.getRec_one_mon_tra_mon, row.getRec_one_mon_tra_mp_num, row.getRec_thr_mon_tra_cou, row.getRec_thr_mon_tra_mon,
        row.getRec_thr_mon_tra_mp_num, row.getRec_six_mon_tra_cou, row.getRec_six_mon_tra_mon, row.getRec_six_mon_tra_mp_num, row.getRec_one_year_tra_cou, row.getRec_one_year_tra_mon, row.getRec_one_year_tra_mp_num,
        row.getPurchase_level, row.getIs_active, row.getIs_silence, row.getTotal_tra_cou, row.getTotal_tra_mon, row.getTotal_tra_mp_num, row.getAreaNameSearch, row.getSex, row.getGuid, row.getPrefer_week, row.getPrefer_period)
    })

    val userIdUserInfoDF = spark.createDataFrame(userIdUserInfo, userIdUserInfoSchema)
    // Suffixing the current epoch milliseconds gives each run its own view name inside the
    // session.
    val userIdUserInfoView = "user_id_user_info" + System.currentTimeMillis()
    // This view is read twice: once by resultSql below and again as the right side of the left
    // join in guResultSql.
    userIdUserInfoDF.createOrReplaceTempView(userIdUserInfoView)
    // NVL turns missing trade metrics into 0 and missing text into empty strings, so the
    // positional reads below see defaults rather than nulls. The identity columns, sex, guid and
    // the prefer columns pass through unchanged and can still be null. The select order must stay
    // aligned with indices 0 to 34 used in the map.
    val resultSql =
      """
        |select
        |t2.user_id, t2.mobile, t2.email, t2.user_level, t2.user_type, t2.city, t2.age, t2.insight_face_id, t2.company_id,
        |NVL(t2.recent_trade_time,""),NVL(t2.recent_trade_mon,0),NVL(t2.recent_trade_mp_num,0),
        |NVL(t2.rec_one_mon_tra_cou,0),NVL(t2.rec_one_mon_tra_mon,0),NVL(t2.rec_one_mon_tra_mp_num,0),
        |NVL(t2.rec_thr_mon_tra_cou,0),NVL(t2.rec_thr_mon_tra_mon,0),NVL(t2.rec_thr_mon_tra_mp_num,0),
        |NVL(t2.rec_six_mon_tra_cou,0),NVL(t2.rec_six_mon_tra_mon,0),NVL(t2.rec_six_mon_tra_mp_num,0),
        |NVL(t2.rec_one_year_tra_cou,0),NVL(t2.rec_one_year_tra_mon,0),NVL(t2.rec_one_year_tra_mp_num,0),
        |NVL(t2.purchase_level,""),NVL(t2.is_active,0),NVL(t2.is_silence,0),NVL(t2.total_tra_cou,0),NVL(t2.total_tra_mon,0),NVL(t2.total_tra_mp_num,0),
        |NVL(t2.area_name_search,"") as area_name_search,t2.sex,t2.guid,
        |t2.prefer_week,
        |t2.prefer_period
        |from #userIdUserInfoView# t2
      """.stripMargin

    // The placeholder is swapped for the timestamped view name before the query runs. Every column
    // is then read by position, not by name.
    val guidUserInfoRelationRdd = spark.sql(resultSql.replaceAll("#userIdUserInfoView#", userIdUserInfoView)).rdd.map(row => {
      val user_id = row.getAs[Long](0)
      val mobile = row.getAs[String](1)
      val email = row.getAs[String](2)
      val user_level = row.getAs[Integer](3)
      val user_type = row.getAs[Integer](4)
      val city = row.getAs[String](5)
      val age = row.getAs[Integer](6)
      val insight_user_id = row.getAs[String](7)
      val company_id = row.getAs[Long](8)
      val recent_trade_time = row.getAs[String](9)
      val recent_trade_mon = row.getAs[Double](10)
      val recent_trade_mp_num = row.getAs[Integer](11)
      val rec_one_mon_tra_cou = row.getAs[Integer](12)
      val rec_one_mon_tra_mon = row.getAs[Double](13)
      val rec_one_mon_tra_mp_num = row.getAs[Integer](14)
      val rec_thr_mon_tra_cou = row.getAs[Integer](15)
      val rec_thr_mon_tra_mon = row.getAs[Double](16)
      val rec_thr_mon_tra_mp_num = row.getAs[Integer](17)
      val rec_six_mon_tra_cou = row.getAs[Integer](18)
      val rec_six_mon_tra_mon = row.getAs[Double](19)
      val rec_six_mon_tra_mp_num = row.getAs[Integer](20)
      val rec_one_year_tra_cou = row.getAs[Integer](21)
      val rec_one_year_tra_mon = row.getAs[Double](22)
      val rec_one_year_tra_mp_num = row.getAs[Integer](23)
      val purchase_level = row.getAs[String](24)
      val is_active = row.getAs[Integer](25)
      val is_silence = row.getAs[Integer](26)
      val total_tra_cou = row.getAs[Integer](27)
      val total_tra_mon = row.getAs[Double](28)
      val total_tra_mp_num = row.getAs[Integer](29)
      val area_name_search = row.getAs[String](30)
      val sex = row.getAs[Int](31)
      val guid = row.getAs[String](32)
      val prefer_week = row.getAs[Integer](33)
      val prefer_period = row.getAs[Integer](34)
      // For example, env "dev", company 5 and mobile "m1" give "dev_5_m1". Mobile is not wrapped
      // in NVL, so a null or empty mobile falls back to the user id, e.g. user 7 gives "dev_5_7".
      val rowKey = dataSetRequest.env + "_" + company_id + "_" + (if (mobile != null && !mobile.isEmpty) mobile else user_id.toString)
      // The row key becomes the PO id, and the map after this block uses getId as the HBase record
      // key.
      val guidUserInfo = new GuidUserInfoPO
      guidUserInfo.setId(rowKey)
      guidUserInfo.setUser_id(user_id)
      guidUserInfo.setMobile(mobile)
      guidUserInfo.setEmail(email)
      guidUserInfo.setUser_level(user_level)
      guidUserInfo.setUser_type(user_type)
      guidUserInfo.setCity(city)
      guidUserInfo.setAge(age)
      guidUserInfo.setInsight_face_id(insight_user_id)
      guidUserInfo.setCompany_id(company_id)
      guidUserInfo.setRecent_trade_time(recent_trade_time)
      guidUserInfo.setRecent_trade_mon(recent_trade_mon)
      guidUserInfo.setRecent_trade_mp_num(recent_trade_mp_num)
      guidUserInfo.setRec_one_mon_tra_cou(rec_one_mon_tra_cou)
      guidUserInfo.setRec_one_mon_tra_mon(rec_one_mon_tra_mon)
      guidUserInfo.setRec_one_mon_tra_mp_num(rec_one_mon_tra_mp_num)
      guidUserInfo.setRec_thr_mon_tra_cou(rec_thr_mon_tra_cou)
      guidUserInfo.setRec_thr_mon_tra_mon(rec_thr_mon_tra_mon)
      guidUserInfo.setRec_thr_mon_tra_mp_num(rec_thr_mon_tra_mp_num)
      guidUserInfo.setRec_six_mon_tra_cou(rec_six_mon_tra_cou)
      guidUserInfo.setRec_six_mon_tra_mon(rec_six_mon_tra_mon)
      guidUserInfo.setRec_six_mon_tra_mp_num(rec_six_mon_tra_mp_num)
      guidUserInfo.setRec_one_year_tra_cou(rec_one_year_tra_cou)
      guidUserInfo.setRec_one_year_tra_mon(rec_one_year_tra_mon)
      guidUserInfo.setRec_one_year_tra_mp_num(rec_one_year_tra_mp_num)
      guidUserInfo.setPurchase_level(purchase_level)
      guidUserInfo.setIs_active(is_active)
      guidUserInfo.setIs_silence(is_silence)
      guidUserInfo.setTotal_tra_cou(total_tra_cou)
      guidUserInfo.setTotal_tra_mon(total_tra_mon)
      guidUserInfo.setTotal_tra_mp_num(total_tra_mp_num)
      guidUserInfo.setGuid(guid)
      guidUserInfo.setPrefer_week(prefer_week)
      guidUserInfo.setPrefer_period(prefer_period)
      guidUserInfo
    }).map(row => new HBaseRecord(row.getId, row))

    //将画像结果写到hbase
    val hBaseWriteRequest = new HBaseWriteRequest(dataSetRequest.env, null, UserProfileHBaseStore.tableName)
    // The same request object is reused for the second write, so both passes land in
    // UserProfileHBaseStore's table.
    hBaseWriteRequest.setSparkSession(spark)
    // A user with a mobile is written here under env_company_mobile. The second pass builds the
    // same key from the joined mobile, so both passes target one row key for that user.
    HBaseRDDStore.write(hBaseWriteRequest, guidUserInfoRelationRdd)

    /**
     * (2)gu_user_info:id,company_id,user_id,guid,category_label,brand_label,purchase_level,user_level,pay_type,terminal_source
     */
    val guUserInfoSchema = StructType(
      Array(
        StructField("id", StringType, true),
        StructField("company_id", LongType, true),
        StructField("user_id", LongType, true),
        StructField("guid", StringType, true),
        StructField("category_label", StringType, true),
        StructField("brand_label", StringType, true),
        StructField("purchase_level", StringType, true),
        StructField("user_level", IntegerType, true),
        StructField("pay_type", IntegerType, true),
        StructField("terminal_source", IntegerType, true)
      ))

    // Guid-level records are read from the gu user info table under the same environment.
    val guHbaseReadRequest = new HBaseReadRequest(dataSetRequest.env, null, GuUserInfoHBaseStore.tableName)
    guHbaseReadRequest.setSparkSession(spark)
    // The ten Row positions follow guUserInfoSchema in order.
    val guUserInfoData = GuUserInfoHBaseStore.read_guid_userinfo_relation(guHbaseReadRequest).map(row => {
      Row(row.getId, row.getCompany_id, row.getUser_id, row.getGuid, row.getCategory_label, row.getBrand_label, row.getPurchase_level, row.getUser_level, row.getPay_type, row.getTerminal_source)
    })
    val guUserInfoDF = spark.createDataFrame(guUserInfoData, guUserInfoSchema)
    // Uses the same timestamp naming as the first view, so the two view names stay distinct by
    // prefix.
    val guUserInfoView = "gu_user_info" + System.currentTimeMillis()
    guUserInfoDF.createOrReplaceTempView(guUserInfoView)
    val guResultSql =
      // The left join keeps every guid record. When no user matches on company and user id, mobile
      // and maxGuid are null, and the record keeps its own id.
      s"""
        |select
        |a.id, a.company_id, a.user_id, a.guid, a.category_label, a.brand_label, a.purchase_level, a.user_level, a.pay_type,
        |a.terminal_source, b.mobile, b.guid as maxGuid
        |from ${guUserInfoView} a
        |left join ${userIdUserInfoView} b on a.company_id=b.company_id and a.user_id=b.user_id
      """.stripMargin
    // Produces (key, PO) pairs so that reduceByKey can merge every guid record that maps to one
    // key.
    val userIdentity = spark.sql(guResultSql).rdd.map(x => {
      val companyId = x.getAs[Long]("company_id")
      val mobile = x.getAs[String]("mobile")
      var id = x.getAs[String]("id")
      // With a mobile, the stored id is replaced by the same env_company_mobile form used in the
      // first pass, so several guid records of one user collapse to one key. Without a mobile, the
      // gu table's id is kept unchanged.
      if (mobile != null && !mobile.isEmpty) {
        id = dataSetRequest.env + "_" + companyId.toString + "_" + mobile
      }
      val guidUserInfoPO: GuidUserInfoPO = new GuidUserInfoPO
      guidUserInfoPO.setId(id)
      guidUserInfoPO.setCompany_id(companyId)
      guidUserInfoPO.setUser_id(x.getAs[Long]("user_id"))
      guidUserInfoPO.setGuid(x.getAs[String]("guid"))
      guidUserInfoPO.setCategory_label(x.getAs[String]("category_label"))
      guidUserInfoPO.setBrand_label(x.getAs[String]("brand_label"))
      guidUserInfoPO.setPurchase_level(x.getAs[String]("purchase_level"))
      guidUserInfoPO.setUser_level(x.getAs[Int]("user_level"))
      guidUserInfoPO.setPay_type(x.getAs[Int]("pay_type"))
      guidUserInfoPO.setTerminal_source(x.getAs[Int]("terminal_source"))
      guidUserInfoPO.setMobile(mobile)
      // maxGuid holds the guid taken from the user-id table for this user, and the reduce step
      // uses it as the guid to prefer.
      guidUserInfoPO.setMaxGuid(x.getAs[String]("maxGuid"))
      (id, guidUserInfoPO)
    }).reduceByKey((a, b) => {
      // The pairwise merge mutates and returns the left record. Category and brand labels are
      // merged by summing per-key counts in mergeJsonString.
      a.setCategory_label(mergeJsonString(a.getCategory_label, b.getCategory_label))
      a.setBrand_label(mergeJsonString(a.getBrand_label, b.getBrand_label))
      // Prefers the record whose guid equals the user's guid. For example, if a has guid g1, b has
      // guid g2, and both maxGuid values are g2, then a takes g2 along with b's purchase level,
      // life cycle, pay type and terminal source. If a already matches, or neither record matches,
      // a's values stay. Spark does not fix the pairing order.
      if (a.getGuid != a.getMaxGuid && b.getGuid == b.getMaxGuid) {
        a.setGuid(b.getMaxGuid)
        a.setPurchase_level(b.getPurchase_level)
        a.setUser_life_cycle(b.getUser_life_cycle)
        a.setPay_type(b.getPay_type)
        a.setTerminal_source(b.getTerminal_source)
      }
      a
    }).map(_._2).map(row => new HBaseRecord(row.getId, row))
    // The merged records go to the profile table through the request created for the first pass.
    HBaseRDDStore.write(hBaseWriteRequest, userIdentity)
  }

  /**
   * Merges two JSON objects of numeric counts. If str1 is blank, str2 is returned as it is, even
   * when str2 is null or blank. If only str2 is blank, str1 is returned.
   */
  def mergeJsonString(str1: String, str2: String): String = {
    var result = "{}"
    if (org.apache.commons.lang3.StringUtils.isBlank(str1)) {
      result = str2
    } else if (org.apache.commons.lang3.StringUtils.isBlank(str2)) {
      result = str1
    } else {
      // The parsed str1 object is modified in place and becomes the result. With Gson, input that
      // is not a JSON object fails at getAsJsonObject.
      var jsonObject = com.calvatro.horse.spark.common.GsonUtil.getParser.parse(str1).getAsJsonObject
      val jsonObject2: JsonObject = com.calvatro.horse.spark.common.GsonUtil.getParser.parse(str2).getAsJsonObject
      import scala.collection.JavaConversions._
      // sum the numeric values of both objects per key
      for (entry <- jsonObject2.entrySet) {
        if (entry != null) {
          // Example: {"a":1,"b":2} merged with {"b":3,"c":4} sets b to the double 5.0 and adds c
          // as 4.0, while a keeps its parsed value. A value that is not numeric fails in
          // getAsDouble.
          val value = jsonObject.get(entry.getKey)
          if (value == null) jsonObject.addProperty(entry.getKey, entry.getValue.getAsDouble)
          else jsonObject.addProperty(entry.getKey, value.getAsDouble + entry.getValue.getAsDouble)
        }
      }
      // Serializes the merged object with the shared Gson instance from GsonUtil.
      result = com.calvatro.horse.spark.common.GsonUtil.getInstance.toJson(jsonObject)
    }
    result
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * EnvUtil turns the command-line arguments into the request. Its env value selects the HBase
   * tables and prefixes every mobile-based row key.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    this.calcAndSave(dataSetRequest)
  }
}
