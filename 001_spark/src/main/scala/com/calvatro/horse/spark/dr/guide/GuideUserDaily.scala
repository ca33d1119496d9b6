/*
 * Builds a daily summary for each shopping guide over the request's date range and writes it to an
 * ADS table, one day at a time. For each day it registers temp views in a fixed order: employee
 * guides, commission rules parsed from JSON into a percent per company and merchant, order
 * aggregates joined to those rules, return aggregates, and user counts per guide. A final left
 * join over these views is passed to SQLUtil with the env and day, and then the views are dropped.
 * The rule view must exist before the order SQL runs, and the guide view before the user count
 * SQL.
 */
package com.calvatro.horse.spark.dr.guide

import com.calvatro.horse.spark.common.{DataBaseNameConstants, DateUtil, TableNameContants}
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import com.calvatro.horse.spark.common.EnvUtil
import com.calvatro.horse.spark.common.SQLUtil
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.common.SparkSessionBuilder
import com.calvatro.horse.spark.model.Comission
import org.apache.spark.sql.{Dataset, SparkSession}
import org.joda.time.{DateTime, Period}

import org.apache.spark.sql.types.{LongType, StringType, StructField, StructType}

object GuideUserDaily extends DataSetCalcTrait[Object] {

  /**
   * Target table for every day's write, built from the ADS database name and the table constant.
   */
  val tableName = DataBaseNameConstants.ADS + "." +TableNameContants.ADS_GUIDEUSER_DAILY

  /**
   * One row per employee with a user_id, with merchant fixed at -1 and a null merchant_name.
   * create_time is the bind time, which userNumSql uses for the day's new-user count.
   */
  val guideUserSql =
    """
		  |SELECT a.guide_user_id ,a.username,a.identity_card_name as nickname,a.company_id,a.head_pic_url,-1 as merchant_id,null as merchant_name,a.user_id,a.employee_bind_create_time as create_time
		  |FROM dim.dim_employee a
		  |WHERE a.env='#env#' and a.user_id is not null
    """.stripMargin
  /**
   * Groups by company, guide, store and channel. Sale columns count only rows with is_pay_order=1,
   * but order_user_num counts every user. Brokerage is order_amount * commission_percent / 100
   * when a rule row matched, else 0; for example, an amount of 200 with a percent of 5 gives 10.
   * Online and offline columns use on_or_off_line values 1 and 2.
   */
  val orderIncSql =
    """
		  |select
		  |a.company_id,
		  |-1 as merchant_id,
		  |null as merchant_name,
		  |a.guide_user_id,
		  |count(distinct if(a.is_pay_order=1 , a.order_code , null)) as sale_order_num,
		  |sum(if(a.is_pay_order=1 , a.order_amount , null)) as sale_amount,
		  |count(distinct if(a.is_pay_order=1 , user_id , null)) as sale_user_num,
		  |sum(if(a.is_pay_order=1 , a.product_item_num , null)) as sale_mp_num,
		  |sum(if(a.is_pay_order=1 , if(b.company_id is not null,a.order_amount * (b.commission_percent/100),0) , null)) as brokerage,
		  |count(distinct if(a.is_pay_order=1 , if(c.on_or_off_line=1,a.order_code,null) , null)) as online_order_num,
		  |count(distinct if(a.is_pay_order=1 , if(c.on_or_off_line=2,a.order_code,null) , null)) as offline_order_num,
		  |sum(if(a.is_pay_order=1 ,if(c.on_or_off_line=1,a.order_amount,null) , null)) as online_order_amount,
		  |sum(if(a.is_pay_order=1 ,if(c.on_or_off_line=2,a.order_amount,null) , null)) as offline_order_amount,
      |count(distinct user_id) as order_user_num,
      |a.store_id,a.channel_code
		  |from dwd.dwd_trade_order_inc a
		  |left join #brokerageTempView# b on a.company_id = b.company_id and a.merchant_id = b.merchant_id
		  |left join dim.dim_sys_channel c on c.env = '#env#' and a.channel_code = c.channel_code
		  |where a.env='#env#' and a.dt='#dt#' and a.is_leaf = 1 and a.guide_user_id is not null
		  |group by a.company_id,a.guide_user_id,a.store_id,a.channel_code
    """.stripMargin
  /**
   * Collapses the guide view to one row per company and guide. collect_set(...)[0] keeps one of
   * the distinct values. user_num_inc counts only users whose create_time falls between the string
   * bounds built from dt.
   */
  val userNumSql =
    """
		  |select company_id,merchant_id,merchant_name,guide_user_id,collect_set(head_pic_url)[0] as head_pic_url,
		  |collect_set(username)[0] as username,collect_set(nickname)[0] as nickname,
		  |count(distinct user_id) as user_num,
		  |count(distinct if(create_time >='#dt# 00:00:00' and create_time<='#dt# 23:59:59',user_id,null)) as user_num_inc
		  |from #guideUserTempView#
		  |group by company_id,merchant_id,merchant_name,guide_user_id
    """.stripMargin
  /**
   * Keeps rules of the filtered type that are in effect on dt. collect_set(...)[0] leaves a single
   * rule string for each company and merchant, which the code after this parses as JSON.
   */
  val brokerageSql =
    """
		  |select c.company_id,c.merchant_id,collect_set(c.sale_commission_type_rule)[0] as sale_commission_type_rule
      |from (select a.sale_commission_type_rule,a.audit_time,a.company_id,a.merchant_id
		  |      from dim.dim_sale_commission_rule a where a.env='#env#' and a.position_code = 'shoppingGuider'
		  |      and a.commission_type = 3 and a.mp_scope_type = 1 and a.sale_commission_type = 2 and a.status = 3
		  |      and a.effective_date <= '#dt#' and a.expire_date >= '#dt#'
		  |      order by a.audit_time desc) c
		  |group by c.company_id,c.merchant_id
    """.stripMargin

  /**
   * Completed refunds (refund_status=2) of paid leaf orders, with the order and return rows both
   * taken from dt. return_deal_time sums whole minutes per return. For example, created at
   * 10:00:00 and completed at 11:30:30 gives 5430 s / 60 = 90.5, cast to 90.
   */
  val returnIncSql =
    """
		  |select
		  |b.company_id,
		  |b.merchant_id,
		  |collect_set(b.merchant_name)[0] as merchant_name,
		  |b.store_id,
		  |collect_set(b.store_name)[0] as store_name,
		  |b.guide_user_id,
		  |b.channel_code,
		  |count(distinct a.return_code) as return_order_num,
		  |sum(a.actual_return_amount) as return_order_amount,
		  |sum(cast((unix_timestamp(a.completion_time) - unix_timestamp(a.create_time) )/60 as int)) as return_deal_time
		  |from dwd.dwd_trade_order_return_inc a
		  |join dwd.dwd_trade_order_inc b on a.env = '#env#' and b.env = '#env#' and a.dt = '#dt#' and b.dt = '#dt#' and a.company_id=b.company_id
|              and a.order_code = b.order_code and a.refund_status = 2 and b.is_pay_order=1 and b.is_leaf = 1
		  |where a.env = '#env#' and a.dt = '#dt#' and a.refund_status = 2 and b.guide_user_id > 0
		  |group by b.company_id,b.merchant_id,b.store_id,b.guide_user_id,b.channel_code
    """.stripMargin

  /**
   * The whole pipeline runs once per day from the range, reusing one SparkSession; each day writes
   * its own dt.
   */
  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark: SparkSession = SparkSessionBuilder.build(this.getClass.getSimpleName)

    // startDate and endDate go through DateTime.parse, so both must be in a format Joda accepts.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day =>{

      val dt = DateUtil.getDateDayString(day)
      // The millisecond suffix gives each day's views fresh names, and the distinct prefixes keep
      // the five views apart.
      val guideUserTempView = "guideUserTempView" + System.currentTimeMillis()
      // replaceAll reads its replacement as a regex replacement string, so a '$' or '\' in env
      // would be interpreted rather than inserted.
      spark.sql(guideUserSql.replaceAll("#env#",dataSetRequest.env)).createOrReplaceTempView(guideUserTempView)

      val brokerageDF = spark.sql(brokerageSql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt))
      // one commission rule row per company/merchant
      val brokerageRDD = brokerageDF.rdd.map(row => {
        var companyId= row.getAs[Long]("company_id")
        var merchantId= row.getAs[Long]("merchant_id")
        var saleCommissionTypeRuleStr = row.getAs[String]("sale_commission_type_rule")
        // Only the first element of each rule JSON array becomes a Row, and the flatMap after this map
        // flattens it into a single rule per row. A null or malformed string makes parseArray
        // fail the job.
        val saleCommissionTypeRule = com.alibaba.fastjson.JSON.parseArray(saleCommissionTypeRuleStr, classOf[Comission]).toArray().take(1).map(item =>{
          val rule = item.asInstanceOf[Comission]
          var commissionPercent = rule.getCommissionPercent
          var singleAmount = rule.getSingleAmount
          // Fields are positional and must stay in the same order as the schema below.
          org.apache.spark.sql.Row(companyId,commissionPercent,singleAmount,merchantId)
        })
        saleCommissionTypeRule
      }).flatMap(row => row)
      // Percent and amount are declared as strings. orderIncSql divides commission_percent by 100,
      // which makes Spark cast it to a number.
      val schema = StructType(Array(
        StructField("company_id", LongType, true),
        StructField("commission_percent", StringType, true),
        StructField("single_amount", StringType, true),
        StructField("merchant_id", LongType, true)
      ))
      val brokerageTempView = "brokerageTempView" + System.currentTimeMillis()
      // This view must be registered before orderIncSql is built, because that SQL has this view's
      // name substituted in.
      spark.createDataFrame(brokerageRDD,schema).createOrReplaceTempView(brokerageTempView)

      val guideOrderTempView = "guideOrderTempView" + System.currentTimeMillis()
      spark.sql(orderIncSql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt).replaceAll("#brokerageTempView#",brokerageTempView)).createOrReplaceTempView(guideOrderTempView)

      val guideReturnOrderTempView = "guideReturnOrderTempView" + System.currentTimeMillis()
      spark.sql(returnIncSql.replaceAll("#env#",dataSetRequest.env).replaceAll("#dt#",dt)).createOrReplaceTempView(guideReturnOrderTempView)

      val userNumTempView = "userNumTempView" + System.currentTimeMillis()
      // Reads guideUserTempView, so it depends on the view registered at the start of the
      // iteration.
      spark.sql(userNumSql.replaceAll("#guideUserTempView#",guideUserTempView).replaceAll("#dt#",dt)).createOrReplaceTempView(userNumTempView)

      // The guide user list drives this join, so guides with no orders or returns still appear
      // with null order and return columns. Returns are also matched on store_id and channel_code,
      // so they attach only to the order row of the same store and channel.
      var resultSql =
        """
						  |select a.guide_user_id,a.username,a.nickname,a.head_pic_url,a.user_num,a.user_num_inc,
						  |b.sale_user_num,b.sale_order_num,b.sale_amount,b.sale_mp_num,
						  |c.return_order_num,c.return_order_amount,b.brokerage as brokerage,
						  |a.merchant_id,a.merchant_name,a.company_id,'#dt#' as data_dt,
						  |b.online_order_num,b.offline_order_num,b.online_order_amount,b.offline_order_amount,c.return_deal_time,b.order_user_num,b.store_id,b.channel_code
						  |from #userNumTempView# a
						  |left join #guideOrderTempView# b on a.company_id = b.company_id and a.guide_user_id = b.guide_user_id
						  |left join #guideReturnOrderTempView# c on a.company_id = c.company_id and a.guide_user_id = c.guide_user_id and b.store_id=c.store_id and b.channel_code=c.channel_code
          """.stripMargin

      // Puts the three view names of this iteration into the final SQL.
      resultSql = resultSql.replaceAll("#userNumTempView#",userNumTempView).replaceAll("#guideOrderTempView#",guideOrderTempView).replaceAll("#guideReturnOrderTempView#",guideReturnOrderTempView)

      // Writes the joined rows for this env and dt to tableName.
      SQLUtil.doInsertNewDirectorySQLAtomic(tableName,resultSql,dataSetRequest.env,dt,spark)

      // Drops all five views after the write so they do not build up over a long date range.
      SQLUtil.dropTempTable(spark,guideUserTempView,guideOrderTempView,userNumTempView,brokerageTempView,guideReturnOrderTempView)

    })
  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = ???

  /**
   * Entry point: EnvUtil turns the command-line args into the request, and calcAndSave then
   * processes every day in it.
   */
  def main(args: Array[String]): Unit = {

    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)

  }

}
