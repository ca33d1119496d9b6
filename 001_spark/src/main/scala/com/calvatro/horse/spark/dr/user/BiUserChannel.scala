/*
 * Builds a per-user profile of channel names, topic names grouped under up to twenty top-level
 * topics, and medical disease terms, then hands it to UserIdUserInfoHBaseStore for writing.
 * calcAndSave first reads the top-level topic ids and writes them into the #1#..#20# placeholders
 * of sql. It then runs sql with the environment filled in and registers the result as a temporary
 * view. result_sql left-joins that view onto dim.dim_user, and each row becomes a UserChannel with
 * a key built from environment, company and user id or mobile. The placeholder substitution is
 * stored back into the object's sql field, so it has to happen before sql is executed.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.hbase.UserIdUserInfoHBaseStore
import com.calvatro.horse.spark.model.UserIdChannelClass.UserChannel
import org.apache.commons.lang3.StringUtils
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Dataset

object BiUserChannel  extends DataSetCalcTrait[Object] {

  /**
   * Template with #env# and #1#..#20# placeholders. Subquery a merges each user's distinct channel
   * names into one space-separated string. Subquery c groups content topics by parent topic and
   * user, so each of its rows fills only the column whose parent id matches and leaves '' in the
   * other columns. ct then collapses those rows per user with collect_list, which keeps the empty
   * strings and can leave extra spaces. md adds diseases from purchased products, and b adds
   * patient diseases, which are appended after a space when b has a row.
   */
  var sql =
    """
      |select a.third_user_no, a.user_id, a.channel_name,
      |ct.user_topic1,
      |ct.user_topic2,
      |ct.user_topic3,
      |ct.user_topic4,
      |ct.user_topic5,
      |ct.user_topic6,
      |ct.user_topic7,
      |ct.user_topic8,
      |ct.user_topic9,
      |ct.user_topic10,
      |ct.user_topic11,
      |ct.user_topic12,
      |ct.user_topic13,
      |ct.user_topic14,
      |ct.user_topic15,
      |ct.user_topic16,
      |ct.user_topic17,
      |ct.user_topic18,
      |ct.user_topic19,
      |ct.user_topic20,
      |if( b.patient_disease_name is not null ,concat(md.medical_desease, ' ', b.patient_disease_name), md.medical_desease) as medical_desease
      | from (select uc.third_user_no, uc.user_id, concat_ws(' ', collect_set(sc.channel_name)) as channel_name
      |      from ods.ods_u_user_channel uc
      |      left join ods.ods_bi_sys_channel sc on uc.channel_id = sc.channel_code and uc.env = sc.env
      |      where uc.env = '#env#' group by uc.user_id, uc.third_user_no) a
      |
      | left join
      |    (select
      |    c.user_id,
      |    concat_ws(' ',collect_list(c.user_topic1))  as user_topic1,
      |    concat_ws(' ',collect_list(c.user_topic2))  as user_topic2,
      |    concat_ws(' ',collect_list(c.user_topic3))  as user_topic3,
      |    concat_ws(' ',collect_list(c.user_topic4))  as user_topic4,
      |    concat_ws(' ',collect_list(c.user_topic5))  as user_topic5,
      |    concat_ws(' ',collect_list(c.user_topic6))  as user_topic6,
      |    concat_ws(' ',collect_list(c.user_topic7))  as user_topic7,
      |    concat_ws(' ',collect_list(c.user_topic8))  as user_topic8,
      |    concat_ws(' ',collect_list(c.user_topic9))  as user_topic9,
      |    concat_ws(' ',collect_list(c.user_topic10))  as user_topic10,
      |    concat_ws(' ',collect_list(c.user_topic11))  as user_topic11,
      |    concat_ws(' ',collect_list(c.user_topic12))  as user_topic12,
      |    concat_ws(' ',collect_list(c.user_topic13))  as user_topic13,
      |    concat_ws(' ',collect_list(c.user_topic14))  as user_topic14,
      |    concat_ws(' ',collect_list(c.user_topic15))  as user_topic15,
      |    concat_ws(' ',collect_list(c.user_topic16))  as user_topic16,
      |    concat_ws(' ',collect_list(c.user_topic17))  as user_topic17,
      |    concat_ws(' ',collect_list(c.user_topic18))  as user_topic18,
      |    concat_ws(' ',collect_list(c.user_topic19))  as user_topic19,
      |    concat_ws(' ',collect_list(c.user_topic20))  as user_topic20
      | from (select
      |        a.user_id,
      |        if( b.parent_topic_id = '#1#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic1,
      |        if( b.parent_topic_id = '#2#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic2,
      |        if( b.parent_topic_id = '#3#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic3,
      |        if( b.parent_topic_id = '#4#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic4,
      |        if( b.parent_topic_id = '#5#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic5,
      |        if( b.parent_topic_id = '#6#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic6,
      |        if( b.parent_topic_id = '#7#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic7,
      |        if( b.parent_topic_id = '#8#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic8,
      |        if( b.parent_topic_id = '#9#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic9,
      |        if( b.parent_topic_id = '#10#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic10,
      |        if( b.parent_topic_id = '#11#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic11,
      |        if( b.parent_topic_id = '#12#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic12,
      |        if( b.parent_topic_id = '#13#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic13,
      |        if( b.parent_topic_id = '#14#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic14,
      |        if( b.parent_topic_id = '#15#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic15,
      |        if( b.parent_topic_id = '#16#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic16,
      |        if( b.parent_topic_id = '#17#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic17,
      |        if( b.parent_topic_id = '#18#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic18,
      |        if( b.parent_topic_id = '#19#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic19,
      |        if( b.parent_topic_id = '#20#', concat_ws(' ',collect_set(b.topic_name)),'') as user_topic20
      |       from
      |        ods.ods_ddjk_content_content_topic a
      |        left join ods.ods_ddjk_content_standard_topic b on a.env = b.env and a.topic_id = b.id
      |        where a.env = '#env#'  group by  b.parent_topic_id ,a.user_id
      |        ) c group by c.user_id
      |    ) ct on ct.user_id = a.third_user_no
      |
      | left join
      |    (select
      |           toi.third_user_id, concat_ws(' ', collect_set(pmp.medical_disease)) as medical_desease
      |     from
      |           dwd.dwd_trade_order_item_inc toi
      |           left join ods.ods_product_merchant_product pmp on   pmp.data_type = 1 and toi.sku_id = pmp.code  and toi.env = pmp.env
      |     where toi.env = '#env#' group by toi.third_user_id) md on md.third_user_id = a.third_user_no
      |
      | left join
      |    (select
      |          hp.customer_user_id, concat_ws(' ', collect_set(hpd.disease_name)) as patient_disease_name
      |     from ods.ods_ddjk_health_patient hp
      |     left join ods.ods_ddjk_health_patient_disease hpd on hp.id = hpd.patient_id
      |     where hp.env='#env#' and hpd.env='#env#' group by hp.customer_user_id
      |     ) b on a.third_user_no = b.customer_user_id
      |""".stripMargin

  /**
   * Starts from every dim.dim_user row of the environment, so users with no row in the temp view
   * still appear, with null profile columns. #sqlTempView# is replaced by the per-run view name.
   */
  val result_sql =
    """
      |select
      |cn.channel_name,
      |cn.user_topic1,
      |cn.user_topic2,
      |cn.user_topic3,
      |cn.user_topic4,
      |cn.user_topic5,
      |cn.user_topic6,
      |cn.user_topic7,
      |cn.user_topic8,
      |cn.user_topic9,
      |cn.user_topic10,
      |cn.user_topic11,
      |cn.user_topic12,
      |cn.user_topic13,
      |cn.user_topic14,
      |cn.user_topic15,
      |cn.user_topic16,
      |cn.user_topic17,
      |cn.user_topic18,
      |cn.user_topic19,
      |cn.user_topic20,
      |cn.medical_desease, ui.id as user_id, ui.company_id, ui.mobile
      |
      |from dim.dim_user ui
      |left join
      |#sqlTempView#  cn on cn.user_id = ui.id
      |where ui.env = '#env#'
      |""".stripMargin

  /**
   * Ids of top-level topics that are not deleted, in ascending order. Each id's position in this
   * list decides which user_topicN column its child topics land in.
   */
  val topic_level_sql =
    """
      |select id
      |from ods.ods_ddjk_content_standard_topic where env = '#env#' and topic_level = 1 and delete_status = 0 order by id asc
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // The ids are sorted again before collect, which brings them to the driver as an array of
    // Long.
    val topicIdList = spark.sql(topic_level_sql.replaceAll("#env#", dataSetRequest.getEnv)).sort("id").rdd.map(e => {
      e.getAs[Long]("id")
    }).collect()

    // fill the #N# placeholders with the ids of the top-level topics
    var num = 0
    // Position i+1 receives the i-th id: ids [7, 12, 30] turn #1# into 7, #2# into 12 and #3# into
    // 30. With fewer than twenty ids the remaining #N# stay literal, match no parent_topic_id, and
    // those columns hold only empty strings. Ids beyond the twentieth find no placeholder. The
    // closing # keeps #1# from matching inside #10#.
    for (i <-  0 to  topicIdList.length - 1 ) {
      val id = topicIdList(i)
      num = (i + 1)
      sql = sql.replaceAll("#" + num + "#", id.toString)
    }
    // The timestamp suffix gives each run its own view name within the session.
    val sqlTempView = "sql"+System.currentTimeMillis()
    // #env# is filled in only after the topic ids, and this replaces it in every subquery of sql.
    spark.sql(sql.replaceAll("#env#", dataSetRequest.env)).createOrReplaceTempView(sqlTempView)
    val df = spark.sql(result_sql.replaceAll("#env#", dataSetRequest.env).replaceAll("#sqlTempView#", sqlTempView))

    // map is lazy, so rows become UserChannel objects only when an action runs on this RDD.
    val userChannelRDD: RDD[UserChannel] = df.rdd.map(e=>{
        val companyId = e.getAs[Long]("company_id")
        val mobile = e.getAs[String]("mobile")
        val userId =e.getAs[Long]("user_id")
        // The default key is env_companyId_userId, for example "test_5_42". A non-empty mobile
        // replaces the user id, giving "test_5_<mobile>". Users who share a mobile within one
        // company therefore get the same key.
        var rowKey = dataSetRequest.env + "_" + companyId +"_"+ userId
        // A mobile of null or "" keeps the user-id form of the key.
        if(mobile != null && !mobile.isEmpty){
          rowKey = dataSetRequest.env + "_" + companyId + "_" +  mobile
        }
        // Null columns, from users missing in the view or from empty aggregations, become empty
        // strings, so UserChannel receives no null text fields.
        val channelName = if(e.getAs[String]("channel_name") == null) "" else e.getAs[String]("channel_name")
        val user_topic1 = if(e.getAs[String]("user_topic1") == null) "" else e.getAs[String]("user_topic1")
        val user_topic2 = if(e.getAs[String]("user_topic2") == null) "" else e.getAs[String]("user_topic2")
        val user_topic3 = if(e.getAs[String]("user_topic3") == null) "" else e.getAs[String]("user_topic3")
        val user_topic4 = if(e.getAs[String]("user_topic4") == null) "" else e.getAs[String]("user_topic4")
        val user_topic5 = if(e.getAs[String]("user_topic5") == null) "" else e.getAs[String]("user_topic5")
        val user_topic6 = if(e.getAs[String]("user_topic6") == null) "" else e.getAs[String]("user_topic6")
        val user_topic7 = if(e.getAs[String]("user_topic7") == null) "" else e.getAs[String]("user_topic7")
        val user_topic8 = if(e.getAs[String]("user_topic8") == null) "" else e.getAs[String]("user_topic8")

        val user_topic9 = if(e.getAs[String]("user_topic9") == null) "" else e.getAs[String]("user_topic9")
        val user_topic10 = if(e.getAs[String]("user_topic10") == null) "" else e.getAs[String]("user_topic10")
        val user_topic11 = if(e.getAs[String]("user_topic11") == null) "" else e.getAs[String]("user_topic11")
        val user_topic12 = if(e.getAs[String]("user_topic12") == null) "" else e.getAs[String]("user_topic12")
        val user_topic13 = if(e.getAs[String]("user_topic13") == null) "" else e.getAs[String]("user_topic13")
        val user_topic14 = if(e.getAs[String]("user_topic14") == null) "" else e.getAs[String]("user_topic14")
        val user_topic15 = if(e.getAs[String]("user_topic15") == null) "" else e.getAs[String]("user_topic15")
        val user_topic16 = if(e.getAs[String]("user_topic16") == null) "" else e.getAs[String]("user_topic16")
        val user_topic17 = if(e.getAs[String]("user_topic17") == null) "" else e.getAs[String]("user_topic17")
        val user_topic18 = if(e.getAs[String]("user_topic18") == null) "" else e.getAs[String]("user_topic18")
        val user_topic19 = if(e.getAs[String]("user_topic19") == null) "" else e.getAs[String]("user_topic19")
        val user_topic20 = if(e.getAs[String]("user_topic20") == null) "" else e.getAs[String]("user_topic20")
        var medicalDesease = if(e.getAs[String]("medical_desease") == null) "" else e.getAs[String]("medical_desease")

        // Blank values skip the clean-up and are passed on as they are.
        if (StringUtils.isNotBlank(medicalDesease)) {
          // ^ and , are treated as extra separators before the terms are split. For example,
          // "flu^cold,flu" becomes "flu cold flu".
          medicalDesease = medicalDesease.replaceAll("\\^", " ").replaceAll(",", " ")
          val disease = medicalDesease.split(" ")
          // toSet removes duplicate terms, so the example gives "flu cold" or "cold flu", because
          // a Set does not promise to keep the original order. Adjacent separators leave one empty
          // term in the set.
          medicalDesease = disease.toSet.mkString(" ")
        }

        // userId is stored as its own field even when rowKey was built from the mobile.
        UserChannel(rowKey, userId, channelName, user_topic1, user_topic2, user_topic3, user_topic4, user_topic5, user_topic6,
          user_topic7, user_topic8, user_topic9, user_topic10, user_topic11, user_topic12, user_topic13, user_topic14, user_topic15,
          user_topic16, user_topic17,user_topic18,user_topic19,user_topic20, medicalDesease)

    })

      // The HBase store receives the lazily defined RDD, and the map above runs on executors only
      // once an action is taken on it.
      UserIdUserInfoHBaseStore.writeUserChannel(userChannelRDD)
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???
}
