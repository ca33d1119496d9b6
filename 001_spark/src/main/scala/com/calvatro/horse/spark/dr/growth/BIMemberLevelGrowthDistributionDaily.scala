/*
 * Computes, for each day in a requested range, how each company's users are spread across
 * growth-value buckets inside every membership level, and writes one row per level and company per
 * day. calcAndSave loads the level ranges on the driver. For each day and level it builds a query
 * whose leading columns count users per bucket. convertGrowthModelRDD reads those counts back by
 * position into a JSON string on a GrowthModel, and the unioned per-level rows are inserted under
 * that day's dt.
 */
package com.calvatro.horse.spark.dr.growth

import java.util

import com.alibaba.fastjson.JSONObject
import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dr.model.GrowthModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, SparkSession}
import org.joda.time.{DateTime, Period}

import scala.collection.mutable

object BIMemberLevelGrowthDistributionDaily extends DataSetCalcTrait[Product]{

  val result_table = s"${DataBaseNameConstants.DWS}.${TableNameContants.DWS_USER_GROWTH_DISTRIBUTION_DAILY}"

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    val env = dataSetRequest.env

    //在内存中记录当前会员等级(key),以及该级别的成长值范围(随时记录要更新)
    var memberLevelMap  = mutable.Map[(String,Long),String]()

    //查询会员等级及其成长值范围
    val memberLevelSql =
      s"""
			   |select level_name,growth_range,company_id from dim.dim_user_membership_level where env='${env}' order by growth_value asc
			   |""".stripMargin

    val memberLevelDF = spark.sql(memberLevelSql)
    // Rows are collected to the driver, and a later row with the same level name and company
    // replaces the earlier range. The mutable Map is hash-based, so iteration does not keep the
    // growth_value order of the query.
    memberLevelDF.collect().foreach(row =>{
      val levelName = row.getAs[String]("level_name")
      val growthRange = row.getAs[String]("growth_range")
      // Keyed by level name and company, so each company's level keeps its own range.
      memberLevelMap += ((levelName, row.getAs[Long]("company_id")) -> growthRange)
    })

    //6级
    val growthPeriodNum = 6
    //广播区间数量(分布级别数量)
    val bcGrowthPeriodNum : Broadcast[Int] = spark.sparkContext.broadcast(growthPeriodNum)
    //广播当前会员等级和该级别的成长值范围
    val bcMemberLevelMap : Broadcast[mutable.Map[(String,Long),String]] = spark.sparkContext.broadcast(memberLevelMap)

    // Each day is computed and written separately, and balances for a day come only from account
    // records with dt up to and including it.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      var unionRDD = spark.sparkContext.emptyRDD[GrowthModel]
      bcMemberLevelMap.value.foreach(level =>{
        val levelName = level._1._1
        val memberGrowthRange = level._2
        // growth_range must look like "min~max" with both parts parseable as Long, otherwise the
        // split index or toLong throws.
        val growthPeriods = memberGrowthRange.split("~")
        val minGrowth = growthPeriods(0).toLong
        //maxGrowth可能等于-1(最后一个级别)
        val maxGrowth = growthPeriods(1).toLong

        //区间分布
        val keys = new util.ArrayList[String]
        var range =0L
        // The bucket width splits the level evenly, rounded up: for "0~100" it is ceil(100/6) =
        // 17, while an open-ended level ("1000~-1") gets a fixed width of 50.
        if (maxGrowth < 0) { //如果是最后一个级别,区间跨度为50
          range = 50L
        }
        else range = scala.math.ceil((maxGrowth - minGrowth)*1.0 / growthPeriodNum).toLong
        var periodMin = 0L
        var periodMax = 0L

        val sqlBuilder = new StringBuilder
        val loopValue = bcGrowthPeriodNum.value
        // Trace for "100~400" with width 50: the buckets are 100~150, 150~200, 200~250, 250~300,
        // 300~350 and 350~400, each counting balances with lower bound inclusive and upper bound
        // exclusive.
        for (i <- 1 to loopValue){
          if(i==1){
            periodMin = minGrowth
            periodMax = periodMin + range
            val key = periodMin + "~" + periodMax
            sqlBuilder ++= s"count(if(balance_amount >= ${periodMin} and  balance_amount < ${periodMax}, user_id, null)) as `${key}`,"
            keys.add(key)
          }else{
            periodMin = periodMax
            periodMax = periodMin + range
            // A bucket starting above a bounded maximum is not emitted, so keys can hold fewer
            // than six entries.
            if (periodMin > maxGrowth && maxGrowth != -1) { //periodMin > maxGrowth(-1), 会跳出本次for循环,进入下一次for循环
            }
            else {
              //最后要拼接的key
              val key = if ((periodMax >= maxGrowth && maxGrowth != -1) || i == loopValue) periodMin + "~" + maxGrowth
              else periodMin + "~" + periodMax
              // For "1000~-1", the sixth bucket is keyed "1250~-1" and counts every balance at or
              // above 1250.
              if (i == loopValue && maxGrowth == -1) { //最后一个区间的sql,和中间的sql不同, 这里单独处理
                sqlBuilder ++= s"count(if(balance_amount >= ${periodMin}, user_id, null)) as `${key}`,"
              }
              else {
                // The top bucket is clipped to the level maximum: for "0~100" the sixth bucket
                // would end at 102, so its key and bound both become 85~100.
                if (periodMax > maxGrowth && maxGrowth != -1) periodMax = maxGrowth
                sqlBuilder ++= s"count(if(balance_amount >= ${periodMin} and  balance_amount < ${periodMax}, user_id, null)) as `${key}`,"
              }
              keys.add(key)
            }
          }
        }

        //循环结束,去掉拼接字符串中的最后一个逗号
        val sqlStr =  sqlBuilder.toString
        // Removes the trailing comma; the string is never empty because the first iteration always
        // appends.
        val countSql = sqlStr.substring(0,sqlStr.length - 1)
        // Lists every user of the level's company, taking the balance from the most recent
        // matching account record per user and using 0 for users with none.
        val dataSql =
        s"""
								|
								| select
								|u.company_id,u.id as user_id,ifnull(ua.balance_amount, 0) as balance_amount
								|from dim.dim_user u
								|left join 
								|(
								|	select
								|	tmp.company_id,tmp.user_id,tmp.balance_amount
								|	from
								|	(
								|	select
								|	       ua.company_id,
								|	       ua.balance_amount,
								|	       ua.user_id,
								|	       rank() over (partition by ua.company_id,ua.user_id order by ua.create_time desc) rank
								|	from dwd.dwd_user_account_record_inc ua
								|	where ua.env='${env}' and ua.dt<='${dt}' and ua.type = 2 and ua.sub_type = 1 and ua.entity_type = 1
								|
								|	) tmp where tmp.rank = 1
								|
								|) ua on u.id = ua.user_id and u.company_id = ua.company_id
								|where u.env='${env}' and u.company_id = ${level._1._2}
								|""".stripMargin

        // The count columns come first, in the same order as keys, because convertGrowthModelRDD
        // reads them by position.
        val originDataSql =
          s"""
							   |select
							   |${countSql},
							   |company_id,
							   |'${memberGrowthRange}' as member_growth_range,
							   |'${dt}' as data_dt
							   |from
								 | (${dataSql})
								 | group by company_id
							   |""".stripMargin

        println(s"origin_data_sql: ${originDataSql}")

        val jsonObj = new JSONObject
        val  value = convertGrowthModelRDD(spark,originDataSql,keys,jsonObj,levelName)
        // Chains each level's rows into one RDD for the day.
        unionRDD = unionRDD.union(value)
      })

      //写入df
      val resultDF = spark.sqlContext.createDataFrame(unionRDD,classOf[GrowthModel])
      // The column names are the GrowthModel bean properties produced by createDataFrame.
      val resultConvertDF = resultDF.selectExpr("companyId",
        "memberLevelName",
        "memberGrowthRange",
        "growthRangeStr",
        "dataDt"
      )
      resultConvertDF.show(1000,false)
      // With no levels loaded, the frame is empty and is still passed to the insert for that dt.
      SQLUtil.doInsertNewDirectoryDFAtomic(result_table,resultConvertDF,dataSetRequest.env,dt,spark)
    })
    spark.close()

  }

  /**
   * 将查询sql的结果转换为rdd
   */
  def convertGrowthModelRDD(spark:SparkSession,sql:String,keys :util.ArrayList[String],jsonObj:JSONObject,levelName:String):RDD[GrowthModel]={
    val value = spark.sql(sql).rdd.map(row => {
      // Column i holds the count for keys(i), which relies on the select order built in
      // calcAndSave.
      for (i <- 0 to keys.size() - 1){
        val key = keys.get(i)
        val count = row.getAs[Long](i)
        // The JSONObject is shared by the closure, so every key is overwritten for each row rather
        // than accumulating.
        jsonObj.put(key,count)
      }
      val growthRangeStr = jsonObj.toString
      val companyId = row.getAs[Long]("company_id")
      val memberGrowthRange = row.getAs[String]("member_growth_range")
      val dataDt = row.getAs[String]("data_dt")
      val growthModesl = new GrowthModel
      growthModesl.setCompanyId(companyId)
      growthModesl.setMemberLevelName(levelName)
      growthModesl.setMemberGrowthRange(memberGrowthRange)
      growthModesl.setGrowthRangeStr(growthRangeStr)
      growthModesl.setDataDt(dataDt)
      growthModesl
    })
    value
  }


  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = {
    ???
  }

  def main(args: Array[String]): Unit = {
    // Turns the command-line arguments into the env and date range used by calcAndSave.
    val dataSetRequest: DataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
