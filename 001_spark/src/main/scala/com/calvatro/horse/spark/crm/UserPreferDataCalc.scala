/*
 * Computes per-company user preference metrics (brand, category, an entry-count total, terminal
 * source and payment channel) over a trailing 180-day window, and writes each into a middle table
 * partitioned by env and a numeric reference type. calcAndSave walks the requested days. For each
 * day it runs the five calc methods with fixed rt codes 1 to 5, then copies that day's
 * middle-table rows into the result table. The calc methods share one SparkSession and pass data
 * between SQL steps through temp views, which they drop afterwards. Each calc overwrites its own
 * (env, rt) partition, so the copy to the result table has to run before the next day's calcs
 * replace the data.
 */
package com.calvatro.horse.spark.crm

import com.calvatro.horse.spark.common.{DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.ds._
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable.ArrayBuffer

object UserPreferDataCalc extends DataSetCalcTrait[Product] {

  /**
   * Shared target of every calc method: each writes company_id, ref_name, ref_value and data_dt
   * into the partition env, rt=refType.
   */
  val data_middle_table = "dwd.dwd_user_user_prefer_calc"
  /**
   * Filled only by calcAndSave, from the middle-table rows whose data_dt matches the day being
   * processed.
   */
  val data_result_table = "ads.ads_user_prefer_count"

  /**
   * Sums counts per tag for the tag_type given by calcType, turns each into a share of the company
   * total, keeps the 50 largest per env and company, and stores the share as a percentage.
   * Example: tags A=30 and B=10 give a total of 40, shares 0.75 and 0.25, and stored values 75.00
   * and 25.00.
   */
  def calcBrandAndCategoryPrefer(spark:SparkSession,calcType:String,refType:Int,env:String,startDt:String,endDt:String): Unit ={

    val data_source_table = "ads.ads_user_behavior_count"
      // Rows with a null company or a null or empty tag are excluded before summing, so they never
      // count toward the totals used for shares.
      val sql =
        s"""
           |select company_id,tag,sum(count) count,env
           |from ${data_source_table}
           |where env='${env}' and dt>='${startDt}' and dt<='${endDt}' and company_id is not null and tag_type='${calcType}' and tag!='' and tag is not null
           |group by env,company_id,tag
        """.stripMargin
    println("bran_category_sql:" + sql)
      spark.sql(sql).createOrReplaceTempView("bi_user_behavior_pv_count")

    // The totals subquery is built from the same view, so every row finds a matching total and per
    // is never null from the join.
    val pv_per_sql =
      """
        |select b.company_id,b.tag,b.count,b.count/t.total as per,b.env
        |from bi_user_behavior_pv_count b
        |left join (select company_id,sum(count) total,env from bi_user_behavior_pv_count group by env,company_id) t
        |on b.company_id = t.company_id and b.env = t.env
      """.stripMargin

    spark.sql(pv_per_sql).createOrReplaceTempView("bi_user_behavior_pv_per")

    // ROW_NUMBER assigns distinct ranks, so at most 50 rows survive per env and company even when
    // shares tie; which tied rows are kept is not defined.
    val top50_sql =
      """
        |select company_id,tag,count,cast(per*100 as decimal(18,2)) as per,env
        |from
        |(select company_id,tag,count,per,env,
        |ROW_NUMBER() OVER(PARTITION BY env,company_id ORDER BY per DESC) rank
        |from bi_user_behavior_pv_per) t
        |where t.rank <= 50
      """.stripMargin

    spark.sql(top50_sql).createOrReplaceTempView("bi_user_behavior_pv_top")

    // Insert overwrite replaces the whole (env, rt) partition, so only the rows from the latest
    // call for this refType remain.
    val writeToMidTabSQL =
      s"""
         |insert overwrite table ${data_middle_table} partition(env='${env}',rt='${refType}')
         |select company_id,tag as ref_name,per as ref_value,'${endDt}' as data_dt
         |from bi_user_behavior_pv_top
      """.stripMargin

    spark.sql(writeToMidTabSQL)

    // Dropping the views frees their names for the next day's iteration on the same session.
    SQLUtil.dropTempTable(spark,Seq("bi_user_behavior_pv_count",
      "bi_user_behavior_pv_per",
      "bi_user_behavior_pv_top"
    ): _*)

  }

  /**
    * 计算偏好支付方式
    */
  def calcPayTypePreferBak(spark:SparkSession,refType:Int,env:String,startDt:String,endDt:String): Unit ={

    val data_source_table = "dwd.dwd_trade_order_inc"

    // The #env# placeholder appears in both the join condition and the filter, and is replaced
    // with env before the query runs.
    val pay_type_sql =
      s"""
         |select a.company_id,a.user_id,b.payment_channel,a.env
         |from ${data_source_table} a
         |left join ads.so_orderpay_fllow_inc b on a.company_id = b.company_id and a.order_code = b.order_code and b.env = '#env#'
         |where a.env='#env#' and a.company_id is not null and order_payment_status = 3
      """.stripMargin

    println("prefer_paytype_sql: " + pay_type_sql.replaceAll("#env#",env))

      // Each row becomes the string company=user=env=label. The string is split back on "=", so
      // the four parts come out in the order company_id, user_id, env, label that the schema below
      // expects.
      val covertDataRDD = spark.sql(pay_type_sql.replaceAll("#env#",env)).rdd.map { r =>
        val key = r(0) + "=" + r(1) + "=" + r(3)
        val pay_type = r.getAs[Int]("payment_channel")
        val ab = ArrayBuffer[String]()
        // Several raw channel codes collapse onto each of three labels; every other code,
        // unmatched ones included, gets the catch-all label.
        val pt = pay_type match {
          case 1 => "支付宝"
          case 11 => "支付宝"
          case 18 => "支付宝"
          case 12 => "支付宝"
          case 9 => "微信支付"
          case 8 => "微信支付"
          case 21 => "微信支付"
          case 22 => "微信支付"
          case 6 => "银联支付"
          case 57 => "银联支付"
          case 56 => "银联支付"
          case 51 => "银联支付"
          case _ => "其它"
        }
        ab += key + "=" + pt
        ab.toArray
      }.flatMap(r => r).map(_.split("="))

    //将covertDataRDD 转换成Dataframe
    val rowRDD = covertDataRDD.map(p => Row(p(0), p(1),p(2),p(3)))

    // All four columns are strings, and their order must follow the key built above, not the
    // column order of the source query.
    val schema =
      StructType(
        List(StructField("company_id",StringType,true)
          ,StructField("user_id",StringType,true)
          ,StructField("env",StringType,true)
          ,StructField("payment_channel",StringType,true)))

    val dataFrame = spark.createDataFrame(rowRDD,schema)

    dataFrame.createOrReplaceTempView("ds_so_pay_type")

    val sql =
      """
        |select company_id,payment_channel,count(payment_channel) count,env
        |from ds_so_pay_type
        |group by company_id,payment_channel,env
      """.stripMargin

    spark.sql(sql).createOrReplaceTempView("ds_so_pay_type_count")
    // Totals here are grouped by company only, not by env.
    val pv_per_sql =
      """
        |select b.company_id,b.payment_channel,b.count,b.count/t.total as per,b.env from
        |ds_so_pay_type_count b
        |left join (select company_id,sum(count) total from ds_so_pay_type_count group by company_id) t
        |on b.company_id = t.company_id
      """.stripMargin
    spark.sql(pv_per_sql).createOrReplaceTempView("ds_so_pay_type_count_per")
    val top50_sql =
      """
        |select company_id,payment_channel,count,cast(per*100 as decimal(18,2)) as per,env
        |from
        |(select company_id,payment_channel,count,per,env,
        |ROW_NUMBER() OVER(PARTITION BY company_id ORDER BY per DESC) rank
        |from ds_so_pay_type_count_per) t
        |where t.rank <= 50
      """.stripMargin
    spark.sql(top50_sql).createOrReplaceTempView("ds_so_pay_type_count_per_top")

    // Unlike the brand and category path, ref_value here is the raw order count, not the
    // percentage.
    val insertSQL =
      s"""
         |insert overwrite table ${data_middle_table} partition(env='${env}',rt='${refType}')
         |select company_id,payment_channel as ref_name,count as ref_value,'${endDt}' as data_dt
         |from ds_so_pay_type_count_per_top
      """.stripMargin

    spark.sql(insertSQL)

    SQLUtil.dropTempTable(spark,Seq("ds_so_pay_type",
            "ds_so_pay_type_count",
            "ds_so_pay_type_count_per",
            "ds_so_pay_type_count_per_top"
          ): _*)
  }

  /**
   * Counts orders per payment label for each company over the window and writes the raw counts.
   * The innermost query groups by company, channel and order_code, so each order-channel pair
   * counts once. The middle query counts those pairs per raw channel, and the outer query sums
   * them per label. Example: orders o1 and o2 on channel 1 and o3 on channel 8 give channel counts
   * 2 and 1, which become one row per label with values 2 and 1.
   */
  def calcPayTypePrefer(spark:SparkSession,refType:Int,env:String,startDt:String,endDt:String): Unit ={

    val data_source_table = "ods.ods_oms_so_orderpay_fllow_inc"

    val data_sql =
      s"""
        |select
        |        tmp.company_id,
        |       tmp.pm as payment_channel,
        |       sum(num) as count
        |from(
        |select
        |company_id,
        |case payment_channel
        |when 1 then '支付宝'
        |           when 4 then '支付宝'
        |           when 11 then '支付宝'
        |           when 12 then '支付宝'
        |           when 1203 then '支付宝'
        |           when 18 then '支付宝'
        |           when 8 then '微信支付'
        |           when 9 then '微信支付'
        |           when 10 then '微信支付'
        |           when 13 then '微信支付'
        |           when 19 then '微信支付'
        |           when 41 then '微信支付'
        |           when 21 then '微信支付'
        |           when 22 then '微信支付'
        |           when 1202 then '微信支付'
        |           when 5 then '银联支付'
        |           when 6 then '银联支付'
        |           when 51 then '银联支付'
        |           when 56 then '银联支付'
        |           when 57 then '银联支付'
        |           else '其他'
        |           end as pm,count(1) as num
        |from (select company_id,first(payment_channel) as payment_channel from ${data_source_table} where env='${env}' and dt>='${startDt}' and dt<='${endDt}' group by company_id,payment_channel,order_code) a
        |group by a.company_id,a.payment_channel
        |) tmp group by tmp.company_id,tmp.pm
      """.stripMargin

    spark.sql(data_sql).createOrReplaceTempView("data_view")

    // No share or top-50 step is applied, so every label found for a company is written with its
    // summed count.
    val insertSQL =
      s"""
         |insert overwrite table ${data_middle_table} partition(env='${env}',rt='${refType}')
         |select company_id,payment_channel as ref_name,count as ref_value,'${endDt}' as data_dt
         |from data_view
      """.stripMargin

    spark.sql(insertSQL)

    SQLUtil.dropTempTable(spark,Seq("ds_so_pay_type",
      "ds_so_pay_type_count",
      "ds_so_pay_type_count_per",
      "ds_so_pay_type_count_per_top"
    ): _*)
  }

  /**
   * Counts behavior rows per terminal_source for each company, converts the counts to shares,
   * keeps the top 50 and stores percentages. Codes are mapped to names only at insert time, after
   * ranking. So codes 2 and 5 both appear as h5 but stay separate rows, each with its own share.
   */
  def calcTerminalSource(spark:SparkSession,refType:Int,env:String,startDt:String,endDt:String): Unit ={

    val data_source_table = "dwd.dwd_user_behavior_inc"

    // count(terminal_source) ignores nulls, so a null source forms its own group with count 0 and
    // share 0.
    val sql =
      s"""
         |select t.company_id,t.terminal_source,count(t.terminal_source) count,t.env
         |from (select company_id,terminal_source,env from ${data_source_table} where env='${env}' and dt>='${startDt}' and dt<='${endDt}' and company_id is not null) t
         |group by env,company_id,terminal_source
        """.stripMargin

    spark.sql(sql).createOrReplaceTempView("bi_global_flow_daily_source_count")

    val pv_per_sql =
      """
        |select b.company_id,b.terminal_source,b.count,b.count/t.total as per,b.env from
        |bi_global_flow_daily_source_count b
        |left join (select env,company_id,sum(count) total from bi_global_flow_daily_source_count group by env,company_id) t
        |on b.company_id = t.company_id and b.env = t.env
      """.stripMargin

    spark.sql(pv_per_sql).createOrReplaceTempView("bi_global_flow_daily_source_per")

    val top50_sql =
      """
        |select company_id,terminal_source,count,cast(per*100 as decimal(18,2)) as per,env
        |from
        |(select company_id,terminal_source,count,per,env,
        |ROW_NUMBER() OVER(PARTITION BY env,company_id ORDER BY per DESC) rank
        |from bi_global_flow_daily_source_per) t
        |where t.rank <= 50
      """.stripMargin

    spark.sql(top50_sql).createOrReplaceTempView("bi_global_flow_daily_source_per_top")
    // Any code outside the listed ones, null included, is written with the catch-all name.
    val insertSQL =
      s"""
         |insert overwrite table ${data_middle_table} partition(env='${env}',rt='${refType}')
         |select company_id,
         |case terminal_source
         |when '1' then 'pc'
         |when '2' then 'h5'
         |when '8' then 'android'
         |when '4' then 'ios'
         |when '5' then 'h5'
         |when '9' then 'applet'
         |else '其他' end as ref_name,per as ref_value,'${endDt}' as data_dt
         |from bi_global_flow_daily_source_per_top
      """.stripMargin

    spark.sql(insertSQL)

    SQLUtil.dropTempTable(spark,Seq("bi_global_flow_daily_source_count",
      "bi_global_flow_daily_source_per",
      "bi_global_flow_daily_source_per_top"): _*)
  }

  /**
   * Sums entry counts for one fixed entity_type per company and entity, with no share or ranking,
   * and writes the sums as ref_value.
   */
  def userBuyPower(spark:SparkSession,refType:Int,env:String,startDt:String,endDt:String): Unit ={
    val data_source_table = "ads.ads_user_entry_count"

    val sql =
      s"""
         |select entity,sum(count) as sum,company_id,env
         |from ${data_source_table}
         |where env='${env}' and dt>='${startDt}' and dt<='${endDt}' and entity_type='购买力' and company_id is not null
         |group by env,company_id,entity
        """.stripMargin

    spark.sql(sql).createOrReplaceTempView("user_entry_count_sum")

    val insertSQL =
      s"""
         |insert overwrite table ${data_middle_table} partition(env='${env}',rt='${refType}')
         |select company_id,entity as ref_name,sum as ref_value,'${endDt}' as data_dt
         |from user_entry_count_sum
      """.stripMargin

    spark.sql(insertSQL)

    SQLUtil.dropTempTable(spark,Seq("user_entry_count_sum"): _*)
  }

  /**
   * Builds one SparkSession and reuses it for every day and every calc.
   */
  def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // for each day, compute the preferences over the preceding 180 days
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach { day =>

      val endDt = DateUtil.getDateDayString(day)
      // For each processed day, startDt lies 180 days before endDt, and the calc filters take both
      // ends inclusively (>= and <=).
      val startDt = DateUtil.getDaysBefore(DateUtil.getDateTime(endDt),180)

      val env = dataSetRequest.env

      // The rt codes 1 to 5 identify each metric in the middle table, and the result query exposes
      // them as ref_type.
      calcBrandAndCategoryPrefer(spark,"brand",1,env,startDt,endDt)

      calcBrandAndCategoryPrefer(spark,"category",2,env,startDt,endDt)

      userBuyPower(spark,3,env,startDt,endDt)

      calcTerminalSource(spark,4,env,startDt,endDt)

      calcPayTypePrefer(spark,5,env,startDt,endDt)

      // Only rows stamped with the current endDt are selected, so rows left in any partition from
      // an earlier day are skipped.
      val writeToResTabSQL =
        s"""
           |select company_id,ref_name,ref_value,rt as ref_type,data_dt
           |from ${data_middle_table}
           |where data_dt='${endDt}' and env= '#env#'
          """.stripMargin

      // Runs inside the loop because the next day's calcs overwrite the same middle-table
      // partitions.
      SQLUtil.doInsertNewDirectorySQLAtomic(data_result_table,writeToResTabSQL,env,endDt,spark)
    }

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]): Unit = {

    // The command-line arguments are turned into the request that supplies env and the start and
    // end dates.
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)

  }
}
