/*
 * For each day in the request's range, builds the daily order summary and writes it to the ADS
 * order daily table. It gathers keyed OrderModel records from five part calculators (order,
 * return, item, item repeat and order repeat), merges the records that share a key, and turns them
 * into a DataFrame. Only one Spark session is created, and it is reused across days.
 */
package com.calvatro.horse.spark.dr.order

import com.calvatro.horse.spark.common.{CombineUtil, DataBaseNameConstants, DateUtil, EnvUtil, SQLUtil, SparkSessionBuilder, TableNameContants}
import com.calvatro.horse.spark.dr.model.OrderModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset

import org.joda.time.{DateTime, Period}

object BIOrderDaily extends DataSetCalcTrait[Product]{

  val tableName = s"${DataBaseNameConstants.ADS}.${TableNameContants.ADS_ORDER_DAILY}"

  override def calcAndSave(dataSetRequest: DataSetRequest) = {

    val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)

    for(day <- DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate),DateTime.parse(dataSetRequest.endDate),Period.days(1))) {

      val dt = DateUtil.getDateDayString(day)

      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)
      newDataSetRequest.setStartDate(dt)
      newDataSetRequest.setEndDate(dt)

      // Each part returns pairs of a key and an OrderModel. BIOrderPartItem, for example, keys by
      // company, merchant, store, channel code and terminal source and fills only the purchase
      // total.
      val orderResultRDD=BIOrderPartOrder.calc(spark,newDataSetRequest.env,dt)

      val returnResultRDD = BIOrderPartReturn.calc(spark, newDataSetRequest.env, dt)

      val orderItemResultRDD = BIOrderPartItem.calc(spark, newDataSetRequest.env, dt)

      val orderItemRepeatResultRDD = BIOrderPartItemRepeat.calc(spark, newDataSetRequest.env, dt)

      val orderRepeatResultRDD = BIOrderPartRepeat.calc(spark, newDataSetRequest.env, dt)

      // groupByKey collects the models from all five parts that share a key,
      // CombineUtil.sameClassCombine merges each group, and only the second element of its result
      // is kept.
      val resultRDD = orderResultRDD.union(returnResultRDD).union(orderItemRepeatResultRDD).union(orderItemResultRDD).union(orderRepeatResultRDD)
        .groupByKey().map(source => CombineUtil.sameClassCombine(source)).map(_._2)
      // createDataFrame reads OrderModel as a bean, so the columns are named after its properties,
      // such as orderAmount.
      val resultDF = spark.sqlContext.createDataFrame(resultRDD, classOf[OrderModel])
      // Sets the output columns in a fixed order and adds the day as a literal column. Zero
      // amounts are replaced with the string '0', and staffNums, businessArea and rent also map
      // null to '0'.
      val resultCovertDF = resultDF.selectExpr("companyId", "merchantId", "merchantName", "storeId", "storeName", "channelCode", "channelName", "terminalSource",
        "orderNum", "if(orderAmount=0,'0',orderAmount)", "saleOrderNum", "if(saleAmount=0,'0',saleAmount)", "saleMpNum", "returnOrderNum", "if(returnOrderAmount=0,'0',returnOrderAmount)",
        "cancelOrderNum", "if(cancelOrderAmount=0,'0',cancelOrderAmount)", "newUserPayOrderNum", "if(newSaleUserSaleAmount=0,'0',newSaleUserSaleAmount)",
        "orderItemNum", "orderRepeatNum", "if(orderRepeatAmount=0,'0',orderRepeatAmount)", "orderItemRepeatNum", "if(orderItemRepeatAmount=0,'0',orderItemRepeatAmount)",
        "orderItemRepeatMpNum", s"'${dt}'", "if(purchaseTotalAmount=0,'0',purchaseTotalAmount)",
        "if(staffNums=0 or staffNums is null,'0',staffNums)", "if(businessArea=0 or businessArea is null,'0',businessArea)", "if(rent=0 or rent is null,'0',rent)")
      SQLUtil.doInsertNewDirectoryDFAtomic(tableName, resultCovertDF, dataSetRequest.env, dt, spark)

    }

  }

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Product] = ???

  def main(args: Array[String]) {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
