/*
 * Builds one profile document per user and store from the order, product and user tables of one
 * environment, and writes them to a new Elasticsearch index behind an environment-specific alias.
 * The disease names are queried once and broadcast. Each day in the request's date range then runs
 * the same pipeline: read the index mapping, build temp views (base info, past-year order counts,
 * top-ten products), join them with the profile export table, turn each row into a
 * UserBaseInfoBean and index it. All days share one ES client, which is closed after the loop.
 */
package com.calvatro.horse.spark.dr.callback

import com.alibaba.fastjson.JSON
import com.calvatro.horse.api.model.request.SparkESRequest
import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.util.EsUtil
import org.apache.spark.SparkConf
import org.apache.spark.sql.Dataset
import org.elasticsearch.spark.rdd.EsSpark
import org.joda.time.{DateTime, Period}

object BIUserOrderCalc extends DataSetCalcTrait[Object]{

  /**
   * Collects the distinct range names of atlas entries tied to the D0316002 code table; '#env#' is
   * replaced with the request's env before the query runs.
   */
  private val chronicDiseaseSql =
    """
      |SELECT
      |a.range_name
      |from
      |ods.ods_atlas a
      |left JOIN ods.ods_atlas_attribute atr on a.id = atr.atlas_id and a.env = atr.env
      |left JOIN ods.ods_ddjk_d0316002 d on atr.field_value = d.`code` and a.env = d.env
      |where a.env = '#env#' and a.directory_entity_model_id = 70 and atr.field_name = 'FH_B09019' and atr.code_table_name = 'D0316002'
      |and atr.delete_status = 0
      |group by a.range_name
      |""".stripMargin

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {
    val MAPPING_PATH = "/user/mapred/esMapping/user_information.json"

    val esNodes = dataSetRequest.properties.getProperty("es.nodes")
    val esPort = dataSetRequest.properties.getProperty("es.port")
    val esUser = dataSetRequest.properties.getProperty("es.net.http.auth.user")
    val esPass = dataSetRequest.properties.getProperty("es.net.http.auth.pass")
    val env = dataSetRequest.env
    val esUtil = EsUtil(s"${esNodes}:${esPort}")

    val sparkConf = new SparkConf()
    // SparkConf rejects null values, so the credentials are set only when the properties supply
    // them.
    if (null != esUser) {
      sparkConf.set("es.net.http.auth.user", esUser)
    }
    if (null != esPass) {
      sparkConf.set("es.net.http.auth.pass", esPass)
    }
    sparkConf.set("es.nodes", esNodes)
    sparkConf.set("es.port", esPort)
    // These two settings make the ES connector talk only to the nodes named here, without
    // discovering the others.
    sparkConf.set("es.nodes.discovery", "false")
    sparkConf.set("es.nodes.wan.only", "true")

    val spark = SparkSessionBuilder.build(sparkConf)
    // The disease names are gathered on the driver and broadcast, so every executor can match them
    // in the row mapping below.
    var disease = spark.sql(chronicDiseaseSql.replaceAll("#env#",env)).collect().toList.map(_.getAs[String](0))
    val medicalDisease = spark.sparkContext.broadcast(disease)

    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1)).foreach( day => {
      // The mapping is read again on every day of the range, then parsed and re-serialized as
      // compact JSON; invalid JSON makes parseObject throw.
      var mapping = spark.read.textFile(MAPPING_PATH).collect().mkString
      mapping = JSON.parseObject(mapping).toString
      println(mapping)

      /**
       * 用户下单基础数据
       */
      val baseInfoSQL =
        // One row per user, channel and store; order_total_amount comes out of format_number as a
        // string with thousands separators, so it is stripped of commas further down.
        s"""
           |select
           |uc.user_id as user_id, ou.mobile, uc.channel_id, i.service_shop_id as store_id, uc.name, uc.third_user_no as third_user_id,
           |i.order_total_count, order_total_amount, latest_order_time,uc.env
           |from
           |ods.ods_u_user_channel uc
           |left join dim.dim_user ou on ou.id = uc.user_id and uc.env = ou.env
           |left join(
           |select
           |oi.service_shop_id, o.third_user_id, count(distinct o.order_code) as order_total_count, format_number(sum(o.order_amount), 2) as order_total_amount,
           |max(o.create_time) as latest_order_time,o.channel_code
           |from
           |dwd.dwd_trade_order_inc o
           |left join dwd.dwd_trade_order_item_inc oi on o.order_code = oi.order_code and o.env = oi.env
           |where o.env = '${env}'
           |group by oi.service_shop_id, o.third_user_id, o.channel_code
           |) i
           |on i.third_user_id = uc.third_user_no and i.channel_code = uc.channel_id
           |where uc.env = '${env}' and uc.user_id is not null and uc.user_id != 0 and i.third_user_id is not null and service_shop_id is not null
           |group by uc.user_id,ou.mobile,uc.channel_id,i.service_shop_id, uc.name,i.order_total_count,  order_total_amount, latest_order_time,uc.env,uc.third_user_no
           |""".stripMargin

      val baseInfoDF = spark.sql(baseInfoSQL)
      baseInfoDF.createOrReplaceTempView("base_info_view")

      /**
       * 一年内购买数据
       */

      val past_year = DateUtil.getDaysBefore(day,365)
      // The inner query reduces item rows to one row per order_code, so count(1) counts orders,
      // not items, with dt strictly after the date 365 days before the current day.
      val past_year_order_count_sql =
        s"""
           |select
           |third_user_id, store_id as store_id, count(1) as past_year_order_count from
           |(select first(third_user_id) as third_user_id ,first(service_shop_id) as store_id ,order_code
           |from dwd.dwd_trade_order_item_inc
           |where dt > "${past_year}" and env = '${env}' group by order_code) a
           |group by third_user_id, store_id
           |""".stripMargin

      val pastYearOrderCountDF = spark.sql(past_year_order_count_sql)
      pastYearOrderCountDF.createOrReplaceTempView("past_year_order_count_view")

      /**
       * 购买最多的十种商品列表
       */
      val product_list_sql =
        // product_avg is rounded to a whole number before formatting, e.g. 25 spent over 3 items
        // gives 8.33, then 8, then "8.00"; r < 11 keeps each user's ten largest buy_count rows.
        s"""
           |select * from (
           |select
           |mp_id, third_user_id, medical_name, medical_standard, small_dose_unit, product_avg, buy_count,
           |row_number() over(partition by a.third_user_id order by buy_count desc) as r,store_id
           |from (
           |select
           |oi.sku_id as mp_id ,oi.third_user_id,
           |collect_set(p.medical_name)[0] as medical_name,
           |collect_set(p.medical_standard)[0] as medical_standard,
           |collect_set(ps.small_dose_unit)[0] as small_dose_unit,
           |format_number(round(sum(product_item_amount) / sum(product_item_num)), 2) as product_avg,
           |sum(oi.product_item_num) as buy_count, oi.service_shop_id as store_id
           |from dwd.dwd_trade_order_item_inc oi
           |left join ods.ods_product_merchant_product p on p.data_type = 1 and oi.sku_id = p.code and oi.env = p.env
           |left join ods.ods_product_spu_specs ps on ps.id = p.spu_id
           |where oi.env = '${env}' and p.env = '${env}' and ps.env = '${env}'
           |group by oi.third_user_id, oi.sku_id, oi.service_shop_id) a
           |) c
           |where c.r < 11
           |""".stripMargin

      import spark.implicits._
      // Rows are keyed by "thirdUserId_storeId", and the beans of one key are joined with ", "
      // into a single string; the result query wraps that string in brackets.
      val rdd = spark.sql(product_list_sql).rdd
        .filter(row => row.getAs[Any]("third_user_id") != null && row.getAs[Any]("store_id") != null)
        .map(e => {
          (s"${e.getAs[String]("third_user_id")}_${e.getAs[Any]("store_id")}",
            ProductListBean(
              e.getAs[String]("medical_name"),
              e.getAs[String]("medical_standard"),
              e.getAs[String]("small_dose_unit"),
              e.getAs[String]("product_avg"),
              e.getAs[Long]("buy_count")
            ))
        }).groupByKey().map(x => (x._1,x._2.mkString(", "))).map(row => {
        val value = row._1
        // Splitting "u12_45" gives ("u12", "45"); when the split does not give exactly two parts,
        // the store id falls back to "0".
        val strings = value.split("_")
        var storeId = "0"
        if (strings.length == 2)
          storeId =  strings(1)

        (strings(0), storeId, row._2)
      })

      val productInfoDF = rdd
        .toDF("third_user_id", "store_id", "product_list")

      productInfoDF.createOrReplaceTempView("product_list_view")

      /**
       * 结果数据
       */
      val result_sql =
        """
          |select
          |bi.mobile, bi.store_id, bi.user_id, py.past_year_order_count, bi.latest_order_time, bi.order_total_count,bi.channel_id,
          |bi.order_total_amount, concat("[", p.product_list, "]") as product_list,
          |lb.medical_desease, bi.name
          |from base_info_view bi
          |left join past_year_order_count_view py on py.third_user_id = bi.third_user_id and py.store_id = bi.store_id
          |left join product_list_view p on p.third_user_id = bi.third_user_id and p.store_id = bi.store_id
          |left join ads.ads_temp_user_profile_export lb on lb.user_id = bi.user_id and lb.env = bi.env
          |""".stripMargin

      var r = spark.sql(result_sql)
      val resultDF = r.rdd.filter(e => e.getAs[Any]("user_id") != null && e.getAs[Any]("mobile") != null).map(e => {
        // Average order value, e.g. "1,234.50" over 3 orders gives 411.50, formatted "411.50"; a
        // null amount gives 0.
        val order_pct = if (e.getAs[String]("order_total_amount") == null) 0
        else
          (BigDecimal.apply(e.getAs[String]("order_total_amount").replace(",","")) / BigDecimal.apply(e.getAs[Long]("order_total_count"))).formatted("%.2f")

        var disease = e.getAs[String]("medical_desease")
        val sb = new StringBuffer()
        // Each broadcast disease contained in the row's medical_desease text is appended, followed
        // by a space, in the order of the broadcast list.
        for (r <- medicalDisease.value) {
          if(disease != null && disease.contains(r)) sb.append(r).append(" ")
        }

        var medicalDesease = sb.toString
        val userName = if (e.getAs[String]("name") == null) ""
        else {
          // Puts a space after every character, e.g. "Li" becomes "L i "; the bean gets this
          // spaced form and, through replace, a form with all spaces removed.
          var sb = new StringBuilder()
          for (c <- e.getAs[String]("name").toCharArray) {
            sb.append(c).append(" ")
          }
          sb.toString()
        }

        val order_total_amount = if (e.getAs[String]("order_total_amount") == null) "0"
        else e.getAs[String]("order_total_amount").replace(",","")

        // Rows without user_id or mobile were dropped above, so each document has both.
        UserBaseInfoBean(
          e.getAs[Long]("store_id"),e.getAs[Long]("user_id"), e.getAs[Long]("past_year_order_count"),e.getAs[String]("latest_order_time"),
          e.getAs[String]("mobile"),e.getAs[Long]("order_total_count"),order_total_amount ,order_pct.toString, e.getAs[String]("product_list"),
          userName.replace(" ",""), userName, medicalDesease,e.getAs[Long]("channel_id"))
      })

      // The index name combines the alias, the env and DateUtil.now(); any index already under
      // that name is deleted before it is created with the file's mapping.
      val index = TableNameContants.USER_INFORMATION_ALIAS + "_" + dataSetRequest.env +  DateUtil.now()
      esUtil.deleteIndex(index)
      esUtil.createIndex(index,mapping,2,0,null)

      // a fresh index a run, so the documents take generated ids (the beans have no "id" for writeBean)
      EsSpark.saveToEs(resultDF, new SparkESRequest(index, "_doc").getESIndexType)
      // After the write, the alias for this env is removed and then added on the new index, and
      // deleteExcludeLatestIndex is called with the alias name.
      esUtil.removeAlias(TableNameContants.USER_INFORMATION_ALIAS + "_"+dataSetRequest.env)
      esUtil.addAlias( index, TableNameContants.USER_INFORMATION_ALIAS + "_"+dataSetRequest.env)
      esUtil.deleteExcludeLatestIndex(TableNameContants.USER_INFORMATION_ALIAS + "_"+dataSetRequest.env)
    })
    // Closed only after the last day, because every iteration uses this client.
    esUtil.client.close()

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  def main(args: Array[String]): Unit = {
    // Turns the command-line arguments into the request that carries env, date range and ES
    // properties.
    var dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
