/*
 * Computes daily user-status counts per company, channel and terminal for each day in a request's
 * date range, and writes one result set per day. Indicator definitions and the channel map are
 * loaded once and shared by every day. For each day, order records and user data are read and
 * turned into three keyed result sets: order-based, user-based and seven-day. These are merged by
 * key into one UserStatusModel per key, projected to the output columns with the day string added,
 * and written to the target table for that day.
 */
package com.calvatro.horse.spark.dr.user

import com.calvatro.horse.spark.common._
import com.calvatro.horse.spark.dr.model.UserStatusModel
import com.calvatro.horse.spark.ds.DataSetRequest
import com.calvatro.horse.spark.dw.DataSetCalcTrait
import org.apache.spark.sql.Dataset
import org.joda.time.{DateTime, Period}

object BIUserStatusDaily extends DataSetCalcTrait[Object] {

  /**
   * Fully qualified target table, formed by joining the database and table constants with a dot.
   */
  val table = DataBaseNameConstants.DWS + "." + TableNameContants.DWS_USER_STATUS_DAILY

  override def loadDS(dataSetRequest: DataSetRequest): Dataset[Object] = {
    ???
  }

  override def calcAndSave(dataSetRequest: DataSetRequest): Unit = {

    // Read once, outside the day loop, so every day is calculated against the same definitions and
    // channels.
    val indicatorDefinitionMap = IndicatorUtil.readIndicatorDefinition(dataSetRequest.env)
    val sysChannelMap = SysChannelUtil.readChannel(dataSetRequest.env)

    // Each day is handled on its own, from reading through writing, so one day's output never
    // depends on another day's.
    DateUtil.dateRange(DateTime.parse(dataSetRequest.startDate), DateTime.parse(dataSetRequest.endDate), Period.days(1)).foreach(day => {
      val dt = DateUtil.getDateDayString(day)
      val spark = SparkSessionBuilder.build(this.getClass.getSimpleName)
      val newDataSetRequest = new DataSetRequest
      newDataSetRequest.setEnv(dataSetRequest.env)

      val userOrderRecordRdd = BIUserStatusPartRecord.getUserOrderRecordRdd(spark, dataSetRequest.env, dt)

      val userOrderResultRdd = BIUserStatusPartRecord.calcUserOrderResultRdd(userOrderRecordRdd, indicatorDefinitionMap, day, dt)

      val userRdd = BIUserStatusPartUser.getUserRdd(spark, dataSetRequest.env, dt, sysChannelMap)

      val userResultRdd = BIUserStatusPartUser.calcUserResultRdd(userRdd, indicatorDefinitionMap, day)

      // Reuses the order records already read for this day rather than reading them again.
      val sevenDayCreateOrderUserRdd = BIUserStatusPartRecord.calcSevenDayCreateOrderUserRdd(userOrderRecordRdd, indicatorDefinitionMap, day)

      val sevenDayResultRdd = BIUserStatusPartUser.calcSevenDayUserRdd(spark, userRdd, sevenDayCreateOrderUserRdd, indicatorDefinitionMap, day)

      // The three inputs are keyed the same way, so groupByKey gathers every partial model for a
      // key and sameClassCombine folds them into one; the key is then dropped.
      val resultRDD = userOrderResultRdd
        .union(userResultRdd)
        .union(sevenDayResultRdd)
        .groupByKey()
        .map(CombineUtil.sameClassCombine)
        .map(_._2)

      // Spark infers the schema from the UserStatusModel bean's properties.
      val resultDF = spark.sqlContext.createDataFrame(resultRDD, classOf[UserStatusModel])
      // The order of this list fixes the output column positions; the day is added as a string
      // literal between totalUserNum and newUserNum.
      val resultCovertDF = resultDF.selectExpr(
        "companyId",
        "channelCode",
        "channelName",
        "terminalSource",
        "activeUserNum",
        "silenceUserNum",
        "loseUserNum",
        "rouseUserNum",
        "redeemUserNum",
        "silenceRegistUserNum",
        "loseRegistUserNum",
        "rouseRegistUserNum",
        "redeemRegistUserNum",
        "sleepUserNum",
        "newAddUserNum",
        "totalUserNum",
        s"'${dt}'",
        "newUserNum",
        "newSleepUserNum",
        "newUserToActiveUserNum",
        "newActiveUserNum",
        "newLoseActiveNum",
        "newIncreaseSilenceUserNum",
        "newSilenceToActiveUserNum",
        "newIncreaseSleepUserNum",
        "newIncreaseLoseUserNum",
        "registerNoOrderNum",
        "newActiveToSilenceUserNum"
      )
      // Writes this day's rows to the table, passing the day string dt with them.
      SQLUtil.doInsertNewDirectoryDFAtomic(table, resultCovertDF, dataSetRequest.env, dt, spark)
    })

  }

  case class UserLastOrder(companyId: Long,
                           userId: Long,
                           channelCode: String,
                           channelName: String,
                           terminalSource: Int,
                           lastCreateOrderTime: String,
                           lastPayOrderTime: String,
                           firstPayOrderTime: String,
                           lastSecondPayOrderTime: String,
                           lastLogisticsOrderTime: String,
                           registerTime: String
                          )

  /**
   * Command-line arguments are converted into a request that carries the env, start date and end
   * date.
   */
  def main(args: Array[String]): Unit = {
    val dataSetRequest = EnvUtil.convert(args)
    calcAndSave(dataSetRequest)
  }

}
