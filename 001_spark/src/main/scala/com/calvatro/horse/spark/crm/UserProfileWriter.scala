/*
 * Copies aggregated user profiles read from an HBase store into the table named by tableName. save
 * builds a Spark session, reads profile objects through UserProfileHBaseStore, maps each one to a
 * Row whose positional values follow a fixed StructType, and passes the resulting DataFrame to
 * SQLUtil for the write. Of the DataSetRequest, only its env is read, and it is used for both the
 * read and the write. main turns command-line arguments into that request and calls save.
 */
package com.calvatro.horse.spark.crm

import java.text.SimpleDateFormat

import com.calvatro.horse.spark.common.DataBaseNameConstants._
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.hbase.{HBaseReadRequest, UserProfileHBaseStore}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.types._

@Deprecated
object UserProfileWriter {

  /**
   * Runs the whole export in one pass: read, convert to rows, build the frame, write. Nothing is
   * cached, so the HBase read runs when the write forces the frame.
   */
  def save(dataSetRequest: DataSetRequest): Unit = {
    // The app name is the object's runtime class simple name, which for a Scala object ends in
    // "$".
    val spark = SparkSessionBuilder.build(getClass.getSimpleName)

    // Only env and the HBase table name are filled in here. The second argument is passed as null
    // just as written.
    val hbaseReadRequest = new HBaseReadRequest(dataSetRequest.env, null, UserProfileHBaseStore.tableName)
    // The session is attached before the request is handed to the read below, which receives
    // nothing but this request.
    hbaseReadRequest.setSparkSession(spark)

    // Yields an RDD of profile objects whose getters are read one by one in the map below. Each
    // element becomes exactly one output row.
    val userProfileRDD = UserProfileHBaseStore.read_user_profile_aggs_userid(hbaseReadRequest)

    // Column order, names and types here define the output table. Every entry must line up by
    // position with the values in the Row built below, so adding, removing or moving a column
    // means changing both lists in the same order. All columns are nullable, so a getter returning
    // null is stored as null rather than failing.
    val userProfileSchema = StructType(Array(
      StructField("user_profile_id", StringType, true),
      StructField("user_id", LongType, true),
      StructField("insight_face_id", StringType, true),
      StructField("company_id", LongType, true),
      StructField("mobile", StringType, true),
      StructField("weixin", StringType, true),
      StructField("qq", StringType, true),
      StructField("weibo", StringType, true),
      StructField("email", StringType, true),
      StructField("guid", StringType, true),
      StructField("gender", DoubleType, true),
      StructField("age", IntegerType, true),
      StructField("age_level", IntegerType, true),
      StructField("user_level", IntegerType, true),
      StructField("user_type", IntegerType, true),

      StructField("city", StringType, true),
      StructField("province", StringType, true),
      StructField("province_keyword", StringType, true),
      StructField("area_name_search", StringType, true),
      StructField("user_profession", StringType, true),

      StructField("user_identity", StringType, true),
      StructField("user_life_cycle", IntegerType, true),
      StructField("is_active", IntegerType, true),
      StructField("is_silence", IntegerType, true),
      StructField("pay_type", IntegerType, true),

      StructField("all_pay_type", StringType, true),
      StructField("terminal_source", IntegerType, true),
      StructField("all_terminal_source", StringType, true),
      StructField("purchase_level", IntegerType, true),
      StructField("recent_trade_time", StringType, true),

      StructField("recent_trade_mon", DoubleType, true),
      StructField("recent_trade_mp_num", IntegerType, true),
      StructField("recent_trade_store_id", LongType, true),


      StructField("rec_one_week_tra_cou", IntegerType, true),
      StructField("rec_one_week_tra_mon", DoubleType, true),
      StructField("rec_one_week_tra_mon_round", LongType, true),
      StructField("rec_one_week_avg_mon", DoubleType, true),
      StructField("rec_one_week_tra_mp_num", IntegerType, true),


      StructField("rec_one_mon_tra_cou", IntegerType, true),
      StructField("rec_one_mon_tra_mon", DoubleType, true),
      StructField("rec_one_mon_tra_mon_round", LongType, true),
      StructField("rec_one_mon_avg_mon", DoubleType, true),
      StructField("rec_one_mon_tra_mp_num", IntegerType, true),

      StructField("rec_thr_mon_tra_cou", IntegerType, true),
      StructField("rec_thr_mon_tra_mon", DoubleType, true),
      StructField("rec_thr_mon_tra_mon_round", LongType, true),
      StructField("rec_thr_mon_avg_mon", DoubleType, true),
      StructField("rec_thr_mon_tra_mp_num", IntegerType, true),

      StructField("rec_six_mon_tra_cou", IntegerType, true),
      StructField("rec_six_mon_tra_mon", DoubleType, true),
      StructField("rec_six_mon_tra_mon_round", LongType, true),
      StructField("rec_six_mon_avg_mon", DoubleType, true),
      StructField("rec_six_mon_tra_mp_num", IntegerType, true),

      StructField("rec_one_year_tra_cou", IntegerType, true),
      StructField("rec_one_year_tra_mon", DoubleType, true),
      StructField("rec_one_year_tra_mon_round", LongType, true),
      StructField("rec_one_year_avg_mon", DoubleType, true),
      StructField("rec_one_year_tra_mp_num", IntegerType, true),

      StructField("total_tra_cou", IntegerType, true),
      StructField("total_tra_mon", DoubleType, true),
      StructField("total_tra_mon_round", LongType, true),
      StructField("total_avg_mon", DoubleType, true),
      StructField("total_tra_mp_num", IntegerType, true),

      StructField("prefer_week", IntegerType, true),
      StructField("prefer_period", IntegerType, true),

      StructField("category_label", StringType, true),
      StructField("category_label_weight", StringType, true),

      StructField("brand_label", StringType, true),
      StructField("brand_label_weight", StringType, true),

      StructField("other_label", StringType, true),
      StructField("other_label_weight", StringType, true),

      StructField("refund_order_num", IntegerType, true),
      StructField("refund_order_amount", DoubleType, true),
      StructField("refund_reason", StringType, true),
      StructField("refund_type", StringType, true),
      StructField("is_new_customer", IntegerType, true),

      StructField("create_order_num", IntegerType, true),
      StructField("create_order_amount", DoubleType, true),
      StructField("recent_create_order_time", StringType, true),
      StructField("total_unit_price", DoubleType, true),
      StructField("rating_level", StringType, true),
      StructField("is_content_add", IntegerType, true),
      StructField("promotion_id_search", StringType, true),
      StructField("promotion_type_search", StringType, true),
      StructField("create_order_mp_search", StringType, true),
      StructField("pay_order_mp_search", StringType, true),
      StructField("order_payment_status", StringType, true),
      StructField("down_balance_price_status", StringType, true),

      StructField("categoryId_label", StringType, true),
      StructField("brandId_label", StringType, true),
      StructField("pay_categoryId_label", StringType, true),
      StructField("pay_brandId_label", StringType, true),
      StructField("channel", StringType, true),

      StructField("user_topic1", StringType, true),
      StructField("user_topic2", StringType, true),
      StructField("user_topic3", StringType, true),
      StructField("user_topic4", StringType, true),
      StructField("user_topic5", StringType, true),
      StructField("user_topic6", StringType, true),
      StructField("user_topic7", StringType, true),
      StructField("user_topic8", StringType, true),
      StructField("user_topic9", StringType, true),
      StructField("user_topic10", StringType, true),
      StructField("user_topic11", StringType, true),
      StructField("user_topic12", StringType, true),
      StructField("user_topic13", StringType, true),
      StructField("user_topic14", StringType, true),
      StructField("user_topic15", StringType, true),
      StructField("user_topic16", StringType, true),
      StructField("user_topic17", StringType, true),
      StructField("user_topic18", StringType, true),
      StructField("user_topic19", StringType, true),
      StructField("user_topic20", StringType, true),
      StructField("medical_desease", StringType, true)
    ))

    // Converts each profile object to a Row in schema order. Most values are passed through
    // unchanged; only the trade time, gender and the JSON-encoded fields are reshaped.
    val userProfileRows: RDD[Row] = userProfileRDD.map { line =>
      // A new formatter is made per record because SimpleDateFormat holds mutable parse state and
      // is not thread-safe. One instance shared by the closure would be used by several tasks in
      // the same executor.
      val sdf: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

      // an unparsable trade time is written as an empty string
      var parseDT:java.util.Date = new java.util.Date()
      // Stays empty unless the parse and re-format both succeed, so recent_trade_time is either an
      // empty string or a value in exactly the pattern above.
      var dtStr = ""
      // A parse-then-format round trip normalises the text. Because parse(String) stops once the
      // pattern is matched, trailing text such as a fraction of a second is dropped. A date with
      // no time part throws instead of matching.
      try {
        // The formatter is lenient by default, so out-of-range fields roll over rather than fail;
        // an hour of 25, for example, becomes 01 on the following day.
        parseDT = sdf.parse(line.getRecent_trade_time)
        dtStr = sdf.format(parseDT)
      }catch {
        // Any Throwable is swallowed here, including the exception from a null trade time, so one
        // bad value never fails the job; it only leaves dtStr empty.
        case e:Throwable =>
      }

      // Values are positional and must match the schema both in order and in Java type. A boxed
      // Integer placed in a DoubleType column, for example, fails when Spark converts the row, not
      // here. Gender is widened from its numeric form to a Double with null kept as null, and the
      // weight and down-balance fields are serialised by GsonUtil into JSON strings to fit their
      // StringType columns.
      Row(
        line.getId,
        line.getUser_id,
        line.getInsight_face_id,
        line.getCompany_id,
        line.getMobile,
        line.getWeixin,
        line.getQq,
        line.getWeibo,
        line.getEmail,
        line.getGuid,
        Option(line.getGender).map(g => java.lang.Double.valueOf(g.doubleValue)).orNull,
        line.getAge,
        line.getAge_level,
        line.getUser_level,
        line.getUser_type,

        line.getCity,
        line.getProvince,
        line.getProvince_keyword,
        line.getArea_name_search,
        line.getUser_profession,

        line.getUser_identity,
        line.getUser_life_cycle,
        line.getIs_active,
        line.getIs_silence,
        line.getPay_type,

        line.getAll_pay_type,
        line.getTerminal_source,
        line.getAll_terminal_source,
        line.getPurchase_level,
        dtStr,

        line.getRecent_trade_mon,
        line.getRecent_trade_mp_num,
        line.getRecent_trade_store_id,

        line.getRec_one_week_tra_cou,
        line.getRec_one_week_tra_mon,
        line.getRec_one_week_tra_mon_round,
        line.getRec_one_week_avg_mon,
        line.getRec_one_week_tra_mp_num,

        line.getRec_one_mon_tra_cou,
        line.getRec_one_mon_tra_mon,
        line.getRec_one_mon_tra_mon_round,
        line.getRec_one_mon_avg_mon,
        line.getRec_one_mon_tra_mp_num,

        line.getRec_thr_mon_tra_cou,
        line.getRec_thr_mon_tra_mon,
        line.getRec_thr_mon_tra_mon_round,
        line.getRec_thr_mon_avg_mon,
        line.getRec_thr_mon_tra_mp_num,

        line.getRec_six_mon_tra_cou,
        line.getRec_six_mon_tra_mon,
        line.getRec_six_mon_tra_mon_round,
        line.getRec_six_mon_avg_mon,
        line.getRec_six_mon_tra_mp_num,

        line.getRec_one_year_tra_cou,
        line.getRec_one_year_tra_mon,
        line.getRec_one_year_tra_mon_round,
        line.getRec_one_year_avg_mon,
        line.getRec_one_year_tra_mp_num,

        line.getTotal_tra_cou,
        line.getTotal_tra_mon,
        line.getTotal_tra_mon_round,
        line.getTotal_avg_mon,
        line.getTotal_tra_mp_num,

        line.getPrefer_week,
        line.getPrefer_period,

        line.getCategory_label,
        GsonUtil.getInstance.toJson(line.getCategory_label_weight),

        line.getBrand_label,
        GsonUtil.getInstance.toJson(line.getBrand_label_weight),

        line.getOther_label,
        GsonUtil.getInstance.toJson(line.getOther_label_weight),

        line.getRefund_order_num,
        line.getRefund_order_amount,
        line.getRefund_reason,
        line.getRefund_type,
        line.getIs_new_customer,

        line.getCreate_order_num,
        line.getCreate_order_amount,
        line.getRecent_create_order_time,
        line.getTotal_unit_price,
        line.getRating_level,
        line.getIs_content_add,
        line.getPromotion_id_search,
        line.getPromotion_type_search,
        line.getCreate_order_mp_search,
        line.getPay_order_mp_search,
        line.getOrder_payment_status,
        GsonUtil.getInstance.toJson(line.getDown_balance_price_status_list),
        line.getCategoryId_label,
        line.getBrandId_label,
        line.getPay_categoryId_label,
        line.getPay_brandId_label,
        line.getChannel,
        line.getUser_topic1,
        line.getUser_topic2,
        line.getUser_topic3,
        line.getUser_topic4,
        line.getUser_topic5,
        line.getUser_topic6,
        line.getUser_topic7,
        line.getUser_topic8,
        line.getUser_topic9,
        line.getUser_topic10,
        line.getUser_topic11,
        line.getUser_topic12,
        line.getUser_topic13,
        line.getUser_topic14,
        line.getUser_topic15,
        line.getUser_topic16,
        line.getUser_topic17,
        line.getUser_topic18,
        line.getUser_topic19,
        line.getUser_topic20,
        line.getMedical_desease
      )
    }

    // Pairs the rows with the schema. Spark checks the types only when rows are converted during
    // the write, so a mismatch surfaces there.
    val df: DataFrame = spark.createDataFrame(userProfileRows, userProfileSchema)
    // Hands the frame, the target name, env and session to SQLUtil for a full rewrite of the
    // table. This call is what triggers the HBase read and the row mapping above.
    SQLUtil.doInsertNewDirectoryDFAtomicFull(tableName, df, dataSetRequest.env, spark)
  }

  /**
   * Database-qualified target name, built from the ADS constant, a dot and the table constant.
   * Being a val in the object, it is set when UserProfileWriter initialises, before save can run.
   */
  val tableName = ADS + "." + TableNameContants.ADS_TEMP_USER_PROFILE_EXPORT

  /**
   * Command-line entry point. It runs a single export and then returns.
   */
  def main(args: Array[String]): Unit = {
    // EnvUtil turns the raw arguments into the request. Only its env field matters to save.
    val dataSetRequest = EnvUtil.convert(args)
    // Any failure in the read, the session setup or the write propagates out of main. The only
    // error handled inside save is the trade-time parse.
    save(dataSetRequest)
  }
}
